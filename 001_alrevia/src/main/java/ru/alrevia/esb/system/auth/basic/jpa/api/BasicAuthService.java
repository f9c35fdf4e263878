package ru.alrevia.esb.system.auth.basic.jpa.api;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;

import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;
import ru.alrevia.esb.system.auth.basic.jpa.api.exception.BadPasswordException;

/**
 * The basic-auth accounts; passwords are kept only as salted hashes.
 */
public interface BasicAuthService {

    List<BasicAuthAccount> list();

    /**
     * Empty when no account has this login.
     */
    Optional<BasicAuthAccount> get(String login);

    /**
     * Creates the account or sets a new password on it; a null systemUUID keeps the stored one.
     */
    void saveCommon(String login, String password, String systemUUID, String createdBy, String modifiedBy)
            throws NoSuchAlgorithmException, BadPasswordException;

    /**
     * Stores an account read before, when update is true, or a new one.
     */
    void save(BasicAuthAccount account, boolean update);

    /**
     * Does nothing when no account has this login.
     */
    void remove(String login);

    /**
     * False for an unknown login or a null password. Otherwise compares the salted hashes.
     */
    boolean checkPassword(String login, String password) throws NoSuchAlgorithmException;
}
