/*
 * Keeps a registry of EventConverter services, indexed by the event classes each one declares. It
 * publishes itself through the static INSTANCE while active, and OSGi binds and unbinds converters
 * dynamically. convert looks up the set for the event's exact runtime class and returns the first
 * non-null result.
 */
package ru.alrevia.audit.service.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.service.EventConverter;
import ru.alrevia.audit.service.InterpretedEvent;

@Component(service = ConverterService.class, immediate = true)
public class ConverterService {

    /**
     * Set on activate and cleared on deactivate; AuditServiceImpl checks it for null before use.
     */
    public static ConverterService INSTANCE = null;

    /**
     * Keyed by exact event class. A subclass event does not match converters registered for its
     * parent. Concurrent, so convert can iterate while a converter binds or unbinds on another
     * thread.
     */
    protected Map<Class<? extends InterpretedEvent>, Set<EventConverter>> converters = new ConcurrentHashMap<>();

    /**
     * Makes add and remove mutually exclusive, so their map updates do not interleave.
     */
    protected Object convertersLock = new Object();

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
            unbind = "removeConverter"
    )
    public void addConverter(EventConverter converter) {
        synchronized (convertersLock) {
            for (Class<? extends InterpretedEvent> clazz : converter.getAllowedClasses()) {
                // Creates the set for a class only once; because it is a set, a converter is
                // stored once per class.
                converters.putIfAbsent(clazz, ConcurrentHashMap.newKeySet());
                converters.get(clazz).add(converter);
            }
        }

    }

    public void removeConverter(EventConverter converter) {
        synchronized (convertersLock) {
            for (Class<? extends InterpretedEvent> clazz : converter.getAllowedClasses()) {
                // Sets emptied by removal stay in the map, so convert can find an empty set and
                // return null.
                if (converters.containsKey(clazz)) {
                    converters.get(clazz).remove(converter);
                }
            }
        }

    }

    public <T extends InterpretedEvent> AuditEvent convert(T event) {
        AuditEvent result = null;

        if (!converters.containsKey(event.getClass())) return result;

        // Set iteration order is unspecified, so when several converters handle one class, any of
        // them may win.
        for (EventConverter converter : converters.get(event.getClass())) {
            try {
                // An exception leaves result null, so the loop moves on to the next converter.
                result = converter.convert(event);
            } catch (Exception e) {
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }
}
