/*
 * Implements account storage on Hibernate with an H2 file database that is built when the OSGi
 * component activates and closed when it deactivates. Each read opens its own short-lived session,
 * and each write runs in its own transaction. Hibernate calls a BasicAuthPostEventListener after
 * every committed insert, update or delete, so the htpasswd file follows the database. Passwords
 * are stored and compared as salted hex SHA-1 hashes.
 */
package ru.alrevia.esb.system.auth.basic.jpa.impl;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import ru.alrevia.esb.system.auth.basic.htpasswd.HtpasswdGenerator;
import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;
import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;
import ru.alrevia.esb.system.auth.basic.jpa.api.exception.BadPasswordException;
import ru.alrevia.esb.system.auth.basic.jpa.listener.BasicAuthPostEventListener;
import ru.alrevia.platform.base.support.CommonUtils;

/**
 * BasicAuthService on Hibernate over an embedded H2 file database. Settings (PID
 * ru.alrevia.esb.system.auth.basic): database.url (by default data/alrevia/basic-auth of Karaf),
 * htpasswd.file (by default etc/alrevia.htpasswd of Karaf) and encryption.salt.
 */
@Component(service = BasicAuthService.class, immediate = true, configurationPid = "ru.alrevia.esb.system.auth.basic")
public class BasicAuthServiceImpl implements BasicAuthService {

    /**
     * Created in activate; every other method needs activate to have run first.
     */
    protected SessionFactory sessionFactory;
    /**
     * Appended to each password before hashing, so changing it makes every stored hash fail
     * checkPassword.
     */
    protected String salt;

    @Activate
    public void activate(Map<String, Object> properties) {
        // Missing settings fall back to defaults; setting turns any value into text, so a
        // non-string property is used through its toString.
        salt = setting(properties, "encryption.salt", "alrevia");
        Properties settings = new Properties();
        settings.put(AvailableSettings.DRIVER, "org.h2.Driver");
        settings.put(AvailableSettings.URL, setting(properties, "database.url",
                "jdbc:h2:file:" + new File(System.getProperty("karaf.data", "data"), "alrevia/basic-auth").getAbsolutePath()));
        // update lets Hibernate create or alter the BASIC_AUTH_ACCOUNT table at start, so a new
        // database file needs no schema script.
        settings.put(AvailableSettings.HBM2DDL_AUTO, "update");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Hibernate resolves the driver and entity classes through the context class loader, which
        // under OSGi may not see this bundle. The loader is switched for the build and restored in
        // finally, even if the build fails.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            sessionFactory = new MetadataSources(new StandardServiceRegistryBuilder(
                    new BootstrapServiceRegistryBuilder().applyClassLoader(getClass().getClassLoader()).build())
                    .applySettings(settings).build())
                    .addAnnotatedClass(BasicAuthAccount.class).buildMetadata().buildSessionFactory();
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        BasicAuthPostEventListener listener = new BasicAuthPostEventListener();
        listener.setBasicAuthService(this);
        listener.setHtpasswdGenerator(new HtpasswdGenerator(new File(setting(properties, "htpasswd.file",
                System.getProperty("karaf.etc", "etc") + "/alrevia.htpasswd"))));
        listener.setEncryptionSalt(salt);
        EventListenerRegistry listeners = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class);
        // Only post-commit events are registered, so the listener runs for committed changes and
        // never for a rolled-back transaction.
        listeners.appendListeners(EventType.POST_COMMIT_INSERT, listener);
        listeners.appendListeners(EventType.POST_COMMIT_UPDATE, listener);
        listeners.appendListeners(EventType.POST_COMMIT_DELETE, listener);
    }

    @Deactivate
    public void deactivate() {
        sessionFactory.close();
    }

    private static String setting(Map<String, Object> properties, String key, String defaultValue) {
        // getOrDefault falls back only when the key is absent; a key mapped to null gives the text
        // "null".
        return String.valueOf(properties.getOrDefault(key, defaultValue));
    }

    @Override
    public List<BasicAuthAccount> list() {
        try (Session session = sessionFactory.openSession()) {
            return session.createQuery("from BasicAuthAccount order by login", BasicAuthAccount.class).list();
        }
    }

    @Override
    public Optional<BasicAuthAccount> get(String login) {
        try (Session session = sessionFactory.openSession()) {
            // session.get returns null for an unknown login, which becomes an empty Optional; the
            // entity is detached once the session closes.
            return Optional.ofNullable(session.get(BasicAuthAccount.class, login));
        }
    }

    @Override
    public void saveCommon(String login, String password, String systemUUID, String createdBy, String modifiedBy)
            throws NoSuchAlgorithmException, BadPasswordException {
        // Null, empty or blank passwords are rejected before any lookup; for example, "  " fails
        // isValid after trimming.
        if (!CommonUtils.isValid(password)) throw new BadPasswordException("Empty password for [" + login + "]");
        Optional<BasicAuthAccount> stored = get(login);
        BasicAuthAccount account = stored.orElseGet(BasicAuthAccount::new);
        account.setLogin(login);
        // Example: password secret with salt pepper hashes the text secretpepper.
        account.setPasswordHash(HtpasswdGenerator.hash(password, salt));
        if (systemUUID != null) account.setSystemUUID(systemUUID);
        if (stored.isEmpty()) account.setCreatedBy(createdBy);
        account.setModifiedBy(modifiedBy);
        save(account, stored.isPresent());
    }

    @Override
    public void save(BasicAuthAccount account, boolean update) {
        inTransaction(session -> {
            // merge copies a detached account onto its stored row, while persist inserts a login
            // that is not yet stored.
            if (update) session.merge(account);
            else session.persist(account);
        });
    }

    @Override
    public void remove(String login) {
        inTransaction(session -> {
            // Loading inside the same session makes the instance managed so it can be removed; an
            // unknown login leaves the table unchanged.
            BasicAuthAccount account = session.get(BasicAuthAccount.class, login);
            if (account != null) session.remove(account);
        });
    }

    @Override
    public boolean checkPassword(String login, String password) throws NoSuchAlgorithmException {
        Optional<BasicAuthAccount> account = get(login);
        // Returns false for an unknown login or a null password; otherwise it hashes with the
        // current salt and compares with the stored hex text.
        return account.isPresent() && password != null
                && HtpasswdGenerator.hash(password, salt).equals(account.get().getPasswordHash());
    }

    /**
     * Each call opens one session and commits after work returns. If work throws, commit is
     * skipped and the exception propagates once the session closes.
     */
    protected void inTransaction(Consumer<Session> work) {
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            work.accept(session);
            session.getTransaction().commit();
        }
    }
}
