/*
 * A runtime-visible type annotation that AlreviaMBeanExporter.supports reads. It is not
 * @Inherited, so it must sit on the concrete factory class.
 */
package ru.alrevia.platform.core.management.object;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanFactory {
    String id();

    /** Object types, "*" matching any text. */
    String[] supportedTypes();
}
