/*
 * Base interpreted event for JMX topics. It tags the essence map with source "jmx" and keeps the
 * subtopic both as a field and as the "event.subtopic" entry.
 */
package ru.alrevia.audit.service.jmx;

import org.osgi.service.event.Event;

import ru.alrevia.audit.service.InterpretedEvent;

public class JMXInterpretedEvent extends InterpretedEvent {

    protected String subtopic = null;

    public JMXInterpretedEvent(Event origin) {
        super(origin);
        eventEssense.put("event.source", "jmx");
    }

    public JMXInterpretedEvent subtopic(String value) {
        setSubtopic(value);
        return this;
    }

    public String getSubtopic() {
        return subtopic;
    }

    public void setSubtopic(String subtopic) {
        this.subtopic = subtopic;
        eventEssense.put("event.subtopic", this.subtopic);
    }

}
