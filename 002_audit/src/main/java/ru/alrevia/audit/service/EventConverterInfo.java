/*
 * Runtime-visible class annotation listing the InterpretedEvent classes a converter handles, read
 * by getAllowedClasses.
 */
package ru.alrevia.audit.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventConverterInfo {
    Class<? extends InterpretedEvent>[] classes();

}
