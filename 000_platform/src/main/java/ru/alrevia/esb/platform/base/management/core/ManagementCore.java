package ru.alrevia.esb.platform.base.management.core;

/**
 * Roots of the platform's JMX object names.
 */
public class ManagementCore {

    /** Runtime objects are exported under this name. */
    public static final Qualifier Q_RUNTIME = new Qualifier("ru.alrevia.esb:localNode=0.0.0.0,group=runtime");

    /**
     * Holds constants only, so it is never instantiated.
     */
    private ManagementCore() {
    }
}
