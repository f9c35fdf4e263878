/*
 * Recognizes events on one fixed audit topic and wraps them in a HawtioInterpretedEvent. For any
 * other topic it returns null, so InterpreterService tries the next interpreter.
 */
package ru.alrevia.audit.service.hawtio;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.event.Event;

import ru.alrevia.audit.service.EventInterpreter;
import ru.alrevia.audit.service.InterpretedEvent;

@Component(service = EventInterpreter.class, immediate = true,
        configurationPolicy = ConfigurationPolicy.OPTIONAL)
public class HawtioEventInterpreter implements EventInterpreter {
    private static final String HAWTIO_AUDIT_TOPIC = "alrevia/hawtio/audit";

    @Override
    public InterpretedEvent interpret(Event origin) {
        // The match is exact; subtopics are not accepted.
        if(!HAWTIO_AUDIT_TOPIC.equals(origin.getTopic())) return null;

        return new HawtioInterpretedEvent(origin);
    }
}
