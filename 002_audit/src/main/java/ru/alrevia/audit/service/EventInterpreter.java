package ru.alrevia.audit.service;

import org.osgi.service.event.Event;

/**
 * Interpreters are tried in turn, and the first non-null result wins.
 */
public interface EventInterpreter {
    /**
     * @return InterpretedEvent in case understand origin event. If interpreter doesn't know what to do with it - return null
     */
    InterpretedEvent interpret(Event origin);
}
