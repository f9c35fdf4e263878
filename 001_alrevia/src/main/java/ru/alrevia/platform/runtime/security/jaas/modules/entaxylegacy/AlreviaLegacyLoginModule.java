/*
 * JAAS login module that asks the callback handler for a user name and password and checks them
 * through the BasicAuthService returned by ServiceHolder. On success it fills principals with the
 * user and the roles AlreviaLegacyBackingEngine lists for that user. Karaf's base class then adds
 * those principals to the subject on commit.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;

/**
 * Karaf login module over BasicAuthService: the user principal and the roles that
 * AlreviaLegacyBackingEngine lists.
 */
public class AlreviaLegacyLoginModule extends AbstractKarafLoginModule {

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // sharedState is dropped; the base class keeps the subject, callback handler and options.
        super.initialize(subject, callbackHandler, options);
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("Username: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        try {
            // Both prompts go in one handle call with the name first, an order the test's handler
            // relies on by index.
            callbackHandler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        user = name.getName();
        // With no holder instance, login fails with a LoginException rather than a
        // NullPointerException; the test clears the instance to check this.
        if (ServiceHolder.getInstance() == null) throw new LoginException("BasicAuthService is not available");
        try {
            // A null password stays null and checkPassword rejects it. An unknown user and a wrong
            // password raise the same FailedLoginException.
            if (!ServiceHolder.getInstance().getBasicAuthService().checkPassword(user, password.getPassword() == null ? null : new String(password.getPassword()))) {
                throw new FailedLoginException("Login failed for [" + user + "]");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new LoginException(e.getMessage());
        }
        // Principals are built only after the check passes, so a failed login leaves none set.
        principals = new HashSet<>();
        UserPrincipal userPrincipal = new UserPrincipal(user);
        principals.add(userPrincipal);
        principals.addAll(AlreviaLegacyBackingEngine.INSTANCE.listRoles(userPrincipal));
        succeeded = true;
        return true;
    }
}
