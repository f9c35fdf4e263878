package ru.alrevia.security.keystore.runtime;

import java.util.List;

/**
 * The keystores known to the platform, each named by its id.
 */
public interface KeystoreManager {

    /**
     * Each name is a keystore id as accepted by addKey and removeKey.
     */
    List<String> getKeystoreNames();

    /**
     * Stores the PEM certificate given as content under the alias; a null alias is derived from
     * the certificate.
     */
    void addKey(String keystoreId, String alias, String content) throws Exception;

    /**
     * An alias not present in the keystore is an error and leaves the file unchanged.
     */
    void removeKey(String keystoreId, String alias) throws Exception;
}
