/*
 * Collects EventInterpreter services bound dynamically by OSGi and publishes itself through the
 * static INSTANCE while active. interpret asks each interpreter in binding order and returns the
 * first non-null InterpretedEvent. It returns null when no interpreter recognizes the event.
 */
package ru.alrevia.audit.service.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.event.Event;

import ru.alrevia.audit.service.EventInterpreter;
import ru.alrevia.audit.service.InterpretedEvent;

@Component(service = InterpreterService.class, immediate = true)
public class InterpreterService {

    /**
     * Null until activate and again after deactivate.
     */
    public static InterpreterService INSTANCE = null;

    /**
     * Copy-on-write, so interpret can iterate while an interpreter binds or unbinds on another
     * thread.
     */
    protected List<EventInterpreter> interpreters = new CopyOnWriteArrayList<>();

    /**
     * Guards the contains-then-add in addInterpreter so the same interpreter is not listed twice.
     */
    protected Object interpretersLock = new Object();

    @Activate
    public void activate() {
        INSTANCE = this;
    }

    @Deactivate
    public void deactivate() {
        INSTANCE = null;
    }

    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policyOption = ReferencePolicyOption.GREEDY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "removeInterpreter"
    )
    public void addInterpreter(EventInterpreter interpreter) {
        synchronized (interpretersLock) {
            if (!interpreters.contains(interpreter)) {
                interpreters.add(interpreter);
            }
        }
    }

    public void removeInterpreter(EventInterpreter interpreter) {
        synchronized (interpretersLock) {
            interpreters.remove(interpreter);
        }

    }

    public InterpretedEvent interpret(Event event) {
        InterpretedEvent result = null;

        // Order matters: an earlier interpreter that accepts an event hides it from later ones.
        for (EventInterpreter interpreter : interpreters) {
            try {
                // An exception leaves result null, so the loop continues. For example, a
                // HawtioInterpretedEvent missing a property is skipped this way.
                result = interpreter.interpret(event);
            } catch (Exception e) {
            }
            if (result != null) {
                break;
            }
        }

        return result;
    }
}
