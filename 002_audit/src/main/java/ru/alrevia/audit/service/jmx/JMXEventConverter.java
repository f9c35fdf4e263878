package ru.alrevia.audit.service.jmx;

import org.osgi.service.component.annotations.Component;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.service.EventConverter;
import ru.alrevia.audit.service.EventConverterInfo;
import ru.alrevia.audit.service.InterpretedEvent;

/**
 * Registered for both JMX event classes, since ConverterService looks converters up by the
 * event's exact class.
 */
@EventConverterInfo(classes = {JMXInterpretedEvent.class, JMXInvokeEvent.class})
@Component(service = EventConverter.class, immediate = true)
public class JMXEventConverter implements EventConverter {

    @Override
    public <T extends InterpretedEvent> AuditEvent convert(T event) {
        // Null for an event that is not a JMX event.
        if(!(event instanceof JMXInterpretedEvent)) return null;

        JMXInterpretedEvent jmxEvent = (JMXInterpretedEvent) event;
        // The operation is the subtopic, e.g. INVOKE; an invocation also names the MBean and method.
        String message = jmxEvent.getSubtopic();
        if (jmxEvent instanceof JMXInvokeEvent) {
            JMXInvokeEvent invokeEvent = (JMXInvokeEvent) jmxEvent;
            // For example "INVOKE a:type=b listUsers", the msg that the JMX test expects.
            message = String.format("%s %s %s", message, invokeEvent.getObjectName(), invokeEvent.getMethodName());
        }
        // The category stays the bare subtopic, so the record's action is "INVOKE" while msg
        // carries the MBean and method.
        return AuditEvent.AuditLoggingEventBuilder.getInstance()
                .target("jmx")
                .category(jmxEvent.getSubtopic())
                .message(message)
                .build();
    }
}
