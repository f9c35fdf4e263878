/*
 * Turns an AuditEvent into one JSON line written at INFO level to the logger named by
 * Constants.LOG_FACILITY_NAME, and pulls a user name or client address out of a JAAS Subject for
 * filling such events. Both finders go through findAndProcessPrincipal, which picks a principal by
 * class-name prefix and then applies a mapping function.
 */
package ru.alrevia.audit.utils;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Severity;

/**
 * Helper class.
 */
public class AuditHelper {

    public static final String TARGET_ACTION = "action";
    /** Default severity level. */
    public static final Severity DEFAULT_SEVERITY = Severity.IMPORTANT;
    /** Default target. */
    public static final String DEFAULT_TARGET = TARGET_ACTION;

    private static final Logger AUDIT = LoggerFactory.getLogger(Constants.LOG_FACILITY_NAME);
    private static final Logger logger = LoggerFactory.getLogger(AuditHelper.class);

    /**
     * Log audit record.
     *
     * @param event event to log
     */
    public static void log(AuditEvent event) {
        // The top level holds the event target, category and source user, and a nested "info"
        // object carries the details.
        JsonObject logRecord = new JsonObject();
        logRecord.addProperty("isEmdevEvents", true);
        logRecord.addProperty("typ", event.getTarget());
        logRecord.addProperty("action", event.getCategory());
        logRecord.addProperty("performedBy", event.getSuser());

        JsonObject info = new JsonObject();

        // Only src and duser are skipped when null; getSeverity() and getOutcome() are
        // dereferenced directly, so an event without them throws NullPointerException here.
        if(event.getSrc() != null) {
            info.addProperty("src", event.getSrc());
        }
        if(event.getDuser() != null) {
            info.addProperty("duser", event.getDuser());
        }
        info.addProperty("suser", event.getSuser());
        info.addProperty("severity", event.getSeverity().getValue());
        info.addProperty("msg", event.getMessage());
        info.addProperty("outcome", event.getOutcome().getLabel());

        logRecord.add("info", info);

        // The record is serialized compactly, so each event takes a single log line.
        AUDIT.info(logRecord.toString());
    }

    /**
     * Find remote user in the subject principals.
     *
     * @param subject subject
     * @return remote user
     */
    public static String findRemoteUser(Subject subject) {
        return findAndProcessPrincipal(subject, "UserPrincipal", Principal::getName);
    }

    /**
     * Takes the first principal whose class simple name starts with the prefix, so
     * "UserPrincipalImpl" matches "UserPrincipal"; with several matches, the set's iteration order
     * decides. Returns null when no principal matches or the mapping yields null.
     */
    private static String findAndProcessPrincipal(Subject subject, String principalName, Function<Principal, String> mapping) {
        Set<Principal> principals = subject.getPrincipals();
        if(principals != null) {
            Optional<String> userName = principals.stream()
                    .filter(p -> p.getClass().getSimpleName().startsWith(principalName))
                    .findFirst()
                    .map(mapping);
            return userName.orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Find address in the subject principals.
     *
     * @param subject subject
     * @return address
     */
    public static String findAddress(Subject subject) {
        return findAndProcessPrincipal(subject, "ClientPrincipal", AuditHelper::getAddress);
    }

    // reads the address through a reflective call to getAddress()
    private static String getAddress(Principal p) {
        try {
            // getMethod sees only public methods, and any failure is logged and turned into null,
            // including a missing method or a non-String result.
            Method m = p.getClass().getMethod("getAddress");
            return (String) m.invoke(p);
        } catch(Throwable t) {
            logger.error("Cannot get address from principal {}:", p, t);
            return null;
        }
    }
}
