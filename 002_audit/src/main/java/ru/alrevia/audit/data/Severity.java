/*
 * Audit severity levels, each carrying the integer returned by getValue.
 */
package ru.alrevia.audit.data;

public enum Severity {
    INFO(3), WARNING(8), IMPORTANT(6);

    private final int value;

    Severity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
