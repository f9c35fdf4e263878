/*
 * Turns interpreted events into AuditEvents. getAllowedClasses reads the event classes from the
 * implementing class's EventConverterInfo annotation, or returns an empty array when the
 * annotation is absent.
 */
package ru.alrevia.audit.service;

import ru.alrevia.audit.data.AuditEvent;

public interface EventConverter {


    default Class<? extends InterpretedEvent>[] getAllowedClasses() {
        if (getClass().isAnnotationPresent(EventConverterInfo.class)) {
            return getClass().getAnnotation(EventConverterInfo.class).classes();
        } else
            return new Class[]{};
    }

    /**
     * @param event - interpreted event
     */
    <T extends InterpretedEvent> AuditEvent convert(T event);
}
