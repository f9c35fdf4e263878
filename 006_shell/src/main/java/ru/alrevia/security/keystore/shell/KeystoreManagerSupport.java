/*
 * Holds the keystore manager service that the Karaf shell injects into each extending command.
 */
package ru.alrevia.security.keystore.shell;

import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.security.keystore.runtime.KeystoreManager;

public class KeystoreManagerSupport {

    @Reference
    public KeystoreManager keystoreManager;

}
