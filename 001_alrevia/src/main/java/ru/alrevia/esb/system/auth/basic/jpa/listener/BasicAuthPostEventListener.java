/*
 * Keeps the generated htpasswd output in step with the stored basic-auth accounts by reacting to
 * Hibernate commits. After each committed insert, update or delete, it reloads every account
 * through BasicAuthService and passes the whole list, with the configured salt, to
 * HtpasswdGenerator, so the output is rebuilt from scratch each time. The service, generator and
 * salt come in through setters and must be set before the first event arrives.
 */
package ru.alrevia.esb.system.auth.basic.jpa.listener;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

import ru.alrevia.esb.system.auth.basic.htpasswd.HtpasswdGenerator;
import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;
import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;

public class BasicAuthPostEventListener
        implements
            PostCommitInsertEventListener,
            PostCommitUpdateEventListener,
            PostCommitDeleteEventListener {

    private static final long serialVersionUID = -6603994118756820823L;

    private static final Log LOG = LogFactory.getLog(BasicAuthPostEventListener.class);

    private BasicAuthService basicAuthService;
    private HtpasswdGenerator htpasswdGenerator;
    /**
     * Passed unchanged to every generator call; it stays null if setEncryptionSalt is never
     * called.
     */
    private String encryptionSalt;

    public void setEncryptionSalt(String encryptionSalt) {
        this.encryptionSalt = encryptionSalt;
    }

    /**
     * Returning true for every persister asks Hibernate to run the onPost callbacks after the
     * transaction commits, so the account list read back already includes the change.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return true;
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        LOG.debug("Delete handler event " + event.getSession());
        LOG.debug("Delete handler event " + event.getEntity());
        // Deletes of other entity types are ignored here, while the insert and update handlers
        // below regenerate for any entity they are notified of.
        if (event.getEntity() instanceof BasicAuthAccount) {
            generateHtpasswd();
        }
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        LOG.debug("Update handler event " + event);
        LOG.debug("Update handler event " + event.getEntity());
        generateHtpasswd();       
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        LOG.debug("Insert handler event " + event);
        LOG.debug("Insert handler event " + event.getEntity());
        generateHtpasswd();
    }

    private void generateHtpasswd() {
        // The full account list is read on each event; an exception from list() is not caught
        // here.
        List<BasicAuthAccount> accounts = this.basicAuthService.list();
        try {
            this.htpasswdGenerator.generateHtpasswd(accounts, this.encryptionSalt);
        } catch (NoSuchAlgorithmException | IOException e) {
            // Only these two checked exceptions are caught; they are logged and not rethrown, so a
            // generation failure does not reach the committing code.
            LOG.error(e);
        }
    }

    /**
     * On a failed commit the handlers only log and never regenerate.
     */
    @Override
    public void onPostDeleteCommitFailed(PostDeleteEvent event) {
        LOG.debug("Delete failed event " + event.getEntity());
    }

    @Override
    public void onPostUpdateCommitFailed(PostUpdateEvent event) {
        LOG.debug("Update failed event " + event.getEntity());
    }

    @Override
    public void onPostInsertCommitFailed(PostInsertEvent event) {
        LOG.debug("Insert failed event " + event.getEntity());
    }

    public BasicAuthService getBasicAuthService() {
        return basicAuthService;
    }

    public void setBasicAuthService(BasicAuthService basicAuthService) {
        this.basicAuthService = basicAuthService;
    }

    public HtpasswdGenerator getHtpasswdGenerator() {
        return htpasswdGenerator;
    }

    public void setHtpasswdGenerator(HtpasswdGenerator htpasswdGenerator) {
        this.htpasswdGenerator = htpasswdGenerator;
    }

}
