/*
 * End-to-end tests of the account store, backing engine and login module on a fresh H2 database
 * and htpasswd file for each test. Each test activates BasicAuthServiceImpl in a temporary folder
 * with salt pepper and wires it into a new ServiceHolder. It then drives the engine through its
 * factory, the way Karaf's jaas commands do. The assertions check stored accounts, roles, the
 * generated htpasswd lines and JAAS logins, and deactivate closes the session factory after each
 * test.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.esb.system.auth.basic.jpa.impl.BasicAuthServiceImpl;

class AlreviaLegacyTest {

    @TempDir
    Path folder;
    Path htpasswd;
    BasicAuthServiceImpl service = new BasicAuthServiceImpl();
    /**
     * Built per test instance, so each test gets its own engine from the factory.
     */
    BackingEngineFacade engine = new BackingEngineFacade();

    /** The engine as Karaf's jaas commands reach it: through the factory. */
    static class BackingEngineFacade {
        /**
         * The factory gets no options; the cast exposes the concrete engine so tests can call
         * addUser and addRole directly.
         */
        final AlreviaLegacyBackingEngine engine = (AlreviaLegacyBackingEngine) new AlreviaLegacyBackingEngineFactory().build(Map.of());

        List<String> users() {
            return engine.listUsers().stream().map(UserPrincipal::getName).collect(Collectors.toList());
        }

        List<String> roles(String user) {
            return engine.listRoles(new UserPrincipal(user)).stream().map(RolePrincipal::getName).collect(Collectors.toList());
        }
    }

    @BeforeEach
    void serviceOnATemporaryDatabase() {
        htpasswd = folder.resolve("etc/alrevia.htpasswd");
        // All paths point into the per-test TempDir, so no state carries over between tests; salt
        // pepper feeds the expected htpasswd line below.
        service.activate(Map.of("database.url", "jdbc:h2:file:" + folder.resolve("db"), "htpasswd.file", htpasswd.toString(), "encryption.salt", "pepper"));
        // The service is set directly on a fresh holder, and activate makes that holder the
        // instance the engine and login module reach.
        ServiceHolder holder = new ServiceHolder();
        holder.basicAuthService = service;
        holder.activate();
    }

    @AfterEach
    void close() {
        service.deactivate();
    }

    @Test
    void usersAreAddedListedAndDeleted() {
        engine.engine.addUser("bob", "secret");
        engine.engine.addUser("ann", "pw2");
        // eve is expected to stay absent because saveCommon refuses a blank password.
        engine.engine.addUser("eve", "");
        // ann comes before bob because list orders accounts by login.
        assertEquals(List.of("ann", "bob"), engine.users());
        assertEquals("bob", engine.engine.lookupUser("bob").getName());
        engine.engine.deleteUser("ann");
        assertEquals(List.of("bob"), engine.users());
        assertNull(engine.engine.lookupUser("ann"));
    }

    @Test
    void profileRoleKeepsTheSystemUuid() {
        engine.engine.addUser("bob", "secret");
        // Expected: PROFILE_abc becomes the only role, and its suffix abc becomes the stored
        // systemUUID.
        engine.engine.addRole("bob", "PROFILE_abc");
        assertEquals(List.of("PROFILE_abc"), engine.roles("bob"));
        assertEquals("abc", service.get("bob").get().getSystemUUID());
        // Whatever the engine does with admin and with the unknown user nobody, bob is expected to
        // keep only PROFILE_abc.
        engine.engine.addRole("bob", "admin");
        engine.engine.deleteRole("bob", "admin");
        engine.engine.addRole("nobody", "PROFILE_x");
        assertEquals(List.of("PROFILE_abc"), engine.roles("bob"));
        // Deleting a different PROFILE_ name is still expected to clear bob's profile role.
        engine.engine.deleteRole("bob", "PROFILE_other");
        assertTrue(engine.roles("bob").isEmpty());
    }

    @Test
    void htpasswdHoldsTheCommittedAccounts() throws Exception {
        engine.engine.addUser("bob", "secret");
        // base64 of SHA-1("secretpepper") followed by "pepper", as openssl gives it
        assertEquals(List.of("bob:{SSHA}D4kSuvPIF4rZzl+dW9Km/1788fBwZXBwZXI="), Files.readAllLines(htpasswd));
        engine.engine.addUser("ann", "pw2");
        // After ann is added and then changed, the file is expected to list ann before bob, in
        // login order.
        engine.engine.addRole("ann", "PROFILE_1");
        assertEquals(List.of("ann", "bob"), Files.readAllLines(htpasswd).stream().map(l -> l.split(":")[0]).collect(Collectors.toList()));
        engine.engine.deleteUser("bob");
        // A committed delete also regenerates the file, leaving only ann's line.
        assertEquals(1, Files.readAllLines(htpasswd).size());
        assertTrue(Files.readAllLines(htpasswd).get(0).startsWith("ann:{SSHA}"));
    }

    @Test
    void loginChecksThePasswordAndGivesTheProfileRole() throws Exception {
        engine.engine.addUser("bob", "secret");
        engine.engine.addRole("bob", "PROFILE_abc");
        LoginContext context = login("bob", "secret");
        context.login();
        // Sorted names are the role PROFILE_abc and the user principal bob; uppercase P sorts
        // before lowercase b.
        assertEquals(List.of("PROFILE_abc", "bob"), context.getSubject().getPrincipals().stream().map(p -> p.getName()).sorted().collect(Collectors.toList()));
        // A wrong password and an unknown user both fail; FailedLoginException is a
        // LoginException.
        assertThrows(LoginException.class, () -> login("bob", "wrong").login());
        assertThrows(LoginException.class, () -> login("nobody", "secret").login());
    }

    @Test
    void engineDoesNothingBeforeTheHolderActivates() throws Exception {
        // Clears the static instance by reflection to act as if the holder were never activated;
        // the next @BeforeEach activates a new holder.
        java.lang.reflect.Field instance = ServiceHolder.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        engine.engine.addUser("bob", "secret");
        engine.engine.addRole("bob", "PROFILE_abc");
        assertTrue(engine.users().isEmpty());
        assertTrue(engine.roles("bob").isEmpty());
        assertNull(engine.engine.lookupUser("bob"));
        // Querying the service directly shows that the engine calls wrote nothing while the holder
        // was missing.
        assertTrue(service.list().isEmpty());
        assertThrows(LoginException.class, () -> login("bob", "secret").login());
    }

    static LoginContext login(String user, String password) throws LoginException {
        // This inline Configuration names AlreviaLegacyLoginModule directly, without the proxy
        // AlreviaLegacyRealm uses, and ignores the requested name.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(AlreviaLegacyLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) };
            }
        };
        // A null subject lets LoginContext create one. The handler fills callbacks by position,
        // name at 0 and password at 1, matching the order login passes them.
        return new LoginContext(AlreviaLegacyRealm.REALM_NAME, null, callbacks -> {
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        }, configuration);
    }
}
