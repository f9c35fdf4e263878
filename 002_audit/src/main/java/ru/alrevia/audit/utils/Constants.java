package ru.alrevia.audit.utils;

/**
 * Audit constants class.
 */
public class Constants {

    /** Forwarded-for header name. */
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";

    /** File logger name. */
    public static final String LOG_FACILITY_NAME = "AUDIT_LOGFILE";

    /** Common header for Audit operation users. */
    public static final String HTTP_REQUEST_USER = "Audit-HTTP-Request-User";

    /** Common header for Audit operation remote client IP. */
    public static final String HTTP_REQUEST_REMOTE_IP = "Audit-HTTP-Request-Remote-IP";

    /** Common header for Audit operation server IP. */
    public static final String HTTP_REQUEST_SERVER_IP = "Audit-HTTP-Request-Server-IP";


    /**
     * This class holds only constants and cannot be instantiated. AuditHelper writes audit records
     * to the logger named by LOG_FACILITY_NAME.
     */
    private Constants() {
    }
}
