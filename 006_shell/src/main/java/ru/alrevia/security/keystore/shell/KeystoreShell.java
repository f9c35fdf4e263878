package ru.alrevia.security.keystore.shell;

public class KeystoreShell {

    /**
     * Commands are invoked as alrevia:name, for example alrevia:keystore-list.
     */
    public static final String COMMAND_SCOPE = "alrevia";

}
