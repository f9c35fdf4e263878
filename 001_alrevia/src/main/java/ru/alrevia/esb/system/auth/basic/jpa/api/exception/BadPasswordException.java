package ru.alrevia.esb.system.auth.basic.jpa.api.exception;

/**
 * The password cannot be stored, for instance because it is empty.
 */
public class BadPasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by saveCommon for a null, empty or blank password.
     */
    public BadPasswordException(String message) {
        super(message);
    }
}
