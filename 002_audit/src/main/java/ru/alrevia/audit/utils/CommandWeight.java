/*
 * Associates audit target names with a severity level; getByTarget scans all constants linearly
 * for an exact name match.
 */
package ru.alrevia.audit.utils;

import ru.alrevia.audit.data.Severity;

/**
 * Enumeration of severity for various targets.
 */
public enum CommandWeight {

    JAAS("jaas", Severity.IMPORTANT);

    private final String target;

    private final Severity severity;

    CommandWeight(String target, Severity severity) {
        this.target = target;
        this.severity = severity;
    }

    public String getTarget() {
        return target;
    }

    public Severity getSeverity() {
        return severity;
    }

    public static Severity getByTarget(String target) {
        for(CommandWeight value : values()) {
            if(value.getTarget().equals(target)) {
                return value.severity;
            }
        }
        // A null or unknown target falls back to INFO, so "jaas" gives IMPORTANT while "JAAS"
        // gives INFO.
        return Severity.INFO;
    }
}
