package ru.alrevia.esb.platform.base.management.core;

/**
 * A JMX object name built key by key: each step appends ",key=value" to the name so far.
 */
public class Qualifier {

    private final String value;

    public Qualifier(String value) {
        this.value = value;
    }

    /**
     * Returns a new Qualifier and leaves this one as it is; "d:a=1" with ("b", "2") gives
     * "d:a=1,b=2".
     */
    public Qualifier qualifier(String key, String keyValue) {
        return new Qualifier(value + "," + key + "=" + keyValue);
    }

    public Qualifier attribute(String key, String keyValue) {
        return qualifier(key, keyValue);
    }

    public String getValue() {
        return value;
    }
}
