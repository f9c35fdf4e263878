package ru.alrevia.audit.data;

/**
 * Result of an audited action; the label is what the audit record shows.
 */
public enum Outcome {
    SUCCESS("success"), FAILURE("failure");

    /**
     * The lowercase text that the audit record shows in its outcome field, e.g. "failure".
     */
    private final String label;

    Outcome(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
