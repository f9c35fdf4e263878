/*
 * Converts HawtioInterpretedEvent instances into AuditEvents with target auth and IMPORTANT
 * severity. Category, message, suser and src are copied from the interpreted event, and its result
 * flag maps to SUCCESS or FAILURE.
 */
package ru.alrevia.audit.service.hawtio;

import org.osgi.service.component.annotations.Component;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Outcome;
import ru.alrevia.audit.data.Severity;
import ru.alrevia.audit.service.EventConverter;
import ru.alrevia.audit.service.EventConverterInfo;
import ru.alrevia.audit.service.InterpretedEvent;

/**
 * ConverterService keys converters by this exact class, so only HawtioInterpretedEvent instances,
 * not subclasses, reach this converter.
 */
@EventConverterInfo(classes = {HawtioInterpretedEvent.class})
@Component(service = EventConverter.class, immediate = true)
public class HawtioEventConverter implements EventConverter {

    @Override
    public <T extends InterpretedEvent> AuditEvent convert(T event) {
        // Returning null lets ConverterService move on to the next converter registered for the
        // class.
        if(!(event instanceof HawtioInterpretedEvent)) return null;

        HawtioInterpretedEvent hawtioEvent = (HawtioInterpretedEvent) event;

        return AuditEvent.AuditLoggingEventBuilder.getInstance()
                .target("auth")
                .outcome(hawtioEvent.isSuccessful ? Outcome.SUCCESS : Outcome.FAILURE)
                .message(String.format("%s", hawtioEvent.getMessage()))
                .severity(Severity.IMPORTANT)
                .category(hawtioEvent.getAction())
                .suser(hawtioEvent.getUser())
                .src(hawtioEvent.getSrc())
                .build();
    }
}
