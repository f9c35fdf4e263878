package ru.alrevia.esb.platform.base.management.core.api;

/**
 * What AnnotatedMBean shows of its interface.
 */
public enum MBeanExportPolicy {
    /** Only the attributes and operations marked with @Attribute and @Operation. */
    ANNOTATED_ONLY
}
