/*
 * Marks an MBean interface method that AnnotatedMBean exports as an operation, with its
 * description and an impact that is UNKNOWN unless given.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String desc();

    int impact() default javax.management.MBeanOperationInfo.UNKNOWN;
}
