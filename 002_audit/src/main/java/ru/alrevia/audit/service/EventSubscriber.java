package ru.alrevia.audit.service;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import ru.alrevia.audit.service.filter.EventRouter;

public class EventSubscriber implements EventHandler {

    private final EventRouter eventRouter;

    public EventSubscriber(EventRouter eventRouter) {
        this.eventRouter = eventRouter;
    }

    /**
     * Called by OSGi to inform the subscriber of an event.
     *
     * @param event the event object
     */
    public void handleEvent(Event event) {
        // Only enqueues the event. The router processes it on its own threads, so this returns
        // without waiting for audit logging.
        eventRouter.consumeEvent(event);
    }

}
