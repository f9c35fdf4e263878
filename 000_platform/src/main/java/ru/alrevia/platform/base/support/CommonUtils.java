package ru.alrevia.platform.base.support;

/**
 * Small checks shared by the platform modules.
 */
public class CommonUtils {

    /**
     * A string is valid when it holds at least one character that is not white space.
     */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Null, empty or blank text gives defaultValue. Valid text is returned untrimmed.
     */
    public static String getValid(String value, String defaultValue) {
        return isValid(value) ? value : defaultValue;
    }

    private CommonUtils() {
    }
}
