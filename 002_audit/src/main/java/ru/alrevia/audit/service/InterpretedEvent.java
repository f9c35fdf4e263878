package ru.alrevia.audit.service;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class InterpretedEvent {

    public enum EventResolution {
        /**
         * NONE is the default. Only IGNORE is checked downstream, so PROCESS and NONE are handled
         * alike.
         */
        IGNORE, PROCESS, NONE;
    }

    public Event originalEvent;
    public EventResolution resolution = EventResolution.NONE;

    protected Map<String, Object> eventEssense = new HashMap<>();

    public InterpretedEvent(Event origin) {
        this.originalEvent = origin;
        // The topic is always stored, so the map is never empty. Origin must not be null.
        this.eventEssense.put("event.topic", origin.getTopic());
    }

    /**
     * Usage of Map<String, Object> allows us to interpret any OSGi event with properties in specific way
     *
     * @return map, containing original event essense in required for this format representation
     */
    public Map<String, Object> getEventEssense() {
        return eventEssense;
    }
}
