/*
 * Buffers OSGi events in a bounded queue and handles them on three worker threads, counting each
 * result as consumed or rejected. Each accepted event submits one task, and that task polls
 * whatever event is at the head of the queue. processEvent sends command events to onOSGIEvent and
 * file-install update messages to onFileChange. It drops other log events and passes everything
 * else to interpret.
 */
package ru.alrevia.audit.service.filter;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.audit.service.AuditService;

public class EventRouter {

    /**
     * Capacity is 10000; offer returns false instead of blocking once the queue is full.
     */
    private final Queue<Event> events = new LinkedBlockingQueue<Event>(10000);
    private final AtomicLong counter = new AtomicLong(0L);
    private final AtomicLong consumed = new AtomicLong(0L);
    private final AtomicLong rejected = new AtomicLong(0L);
    private final ExecutorService executor =
            Executors.newFixedThreadPool(3, r -> new Thread(r, "audit-logger-helper-thread #" + counter.getAndIncrement()));

    private final AuditService auditService;

    private final static Logger LOGGER = LoggerFactory.getLogger(EventRouter.class);

    public EventRouter(AuditService service) {
        this.auditService = service;
    }

    private boolean processEvent(Event event) {
        if (event == null) return false;
        // An EXECUTED topic without a command property falls through to the later checks.
        if (event.getTopic().contains("EXECUTED") && event.getProperty("command") != null) {
            auditService.onOSGIEvent(event);
            return true;
        }

        // TODO: find solution to track file change another way
        if (event.getTopic().startsWith("org/osgi/service/log")) {
            String bundleSymbolicName = (String) event.getProperty("bundle.symbolicname");
            // A non-String message, or one without Updating, is rejected.
            if (bundleSymbolicName != null && "org.apache.felix.fileinstall".equals(bundleSymbolicName)) {
                Object message = event.getProperty("message");
                if (message instanceof String) {
                    String messageText = (String) message;
                    if (messageText.contains("Updating")) {
                        auditService.onFileChange(event);
                        return true;
                    } else {
                        return false; // ignore other felix events
                    }
                }
            }
            return false;  // ignore all log events
        }

        // AuditServiceImpl returns true here only when the event was interpreted, converted and
        // logged.
        return auditService.interpret(event);
    }


    public String stats() {
        return String.format("Consumed: %d, rejected: %d", consumed.get(), rejected.get());
    }

    /**
     * A full queue drops the event with a warning, and the event is counted in neither statistic.
     */
    public void consumeEvent(Event event) {
        boolean added = events.offer(event);
        if (added) {
            executor.submit(() -> {
                Event evt = events.poll();
                if (processEvent(evt)) consumed.incrementAndGet();
                else {
                    rejected.incrementAndGet();
                }
            });
        } else {
            LOGGER.warn("Cannot consume event {}, queue is probably full", event);
        }
    }

    /**
     * Tasks already submitted still run after shutdown. With the queue cleared they poll null,
     * which processEvent counts as rejected.
     */
    public void stop() {
        executor.shutdown();
        events.clear();
    }
}
