/*
 * Bundle activator that sets up the audit pipeline at bundle start and takes it down at stop. It
 * registers an AuditService and an EventRouter built on the service from AuditServiceFactory. It
 * also registers four EventSubscriber handlers, one per Event Admin topic, all forwarding to that
 * same router. Each registration is kept in a field so that stop can undo it.
 */
package ru.alrevia.audit.service.osgi;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import ru.alrevia.audit.service.AuditService;
import ru.alrevia.audit.service.AuditServiceFactory;
import ru.alrevia.audit.service.EventSubscriber;
import ru.alrevia.audit.service.filter.EventRouter;
import ru.alrevia.audit.service.impl.AuditServiceImpl;

public class Activator implements BundleActivator {

    private static final String LOGS_TOPIC = "org/osgi/service/*";
    private static final String COMMANDS_TOPIC = "org/apache/karaf/shell/console/*";
    /**
     * Covers the same prefix that JMXEventInterpreter accepts.
     */
    private static final String JMX_AUDIT_TOPIC = "javax/management/MBeanServer/*";
    private static final String HAWTIO_AUDIT_TOPIC = "alrevia/hawtio/audit";

    private ServiceRegistration<?> listenerRegistration = null;
    private ServiceRegistration<?> serviceRegistration = null;
    private ServiceRegistration<?> commandRegistration = null;
    private ServiceRegistration<?> jmxRegistration = null;
    private ServiceRegistration<?> hawtioRegistration = null;
    private ServiceRegistration<?> eventRouterRegistration = null;

    private EventRouter eventRouter;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        AuditService auditService = AuditServiceFactory.getAuditService();
        // The router uses the instance from AuditServiceFactory, while the registry receives a
        // separately constructed AuditServiceImpl.
        serviceRegistration = bundleContext.registerService(AuditService.class.getName(), new AuditServiceImpl(), new Hashtable<>());

        eventRouter = new EventRouter(auditService);
        eventRouterRegistration = bundleContext.registerService(EventRouter.class, eventRouter, new Hashtable<>());


        // Each topic gets its own subscriber instance and registration, so each can be
        // unregistered on its own, yet all share one router.
        EventHandler logSubscriber = new EventSubscriber(eventRouter);
        EventHandler commandsSubscriber = new EventSubscriber(eventRouter);
        EventHandler jmxSubscriber = new EventSubscriber(eventRouter);
        EventHandler hawtioSubscriber = new EventSubscriber(eventRouter);

        Dictionary<String, Object> events = new Hashtable<>();
        events.put(EventConstants.EVENT_TOPIC, LOGS_TOPIC);
        listenerRegistration = bundleContext.registerService(EventHandler.class.getName(), logSubscriber, events);

        Dictionary<String, Object> commandEvents = new Hashtable<>();
        commandEvents.put(EventConstants.EVENT_TOPIC, COMMANDS_TOPIC);
        commandRegistration = bundleContext.registerService(EventHandler.class.getName(), commandsSubscriber, commandEvents);

        Dictionary<String, Object> jmxEvents = new Hashtable<>();
        jmxEvents.put(EventConstants.EVENT_TOPIC, JMX_AUDIT_TOPIC);
        jmxRegistration = bundleContext.registerService(EventHandler.class.getName(), jmxSubscriber, jmxEvents);

        Dictionary<String, Object> hawtioEvents = new Hashtable<>();
        hawtioEvents.put(EventConstants.EVENT_TOPIC, HAWTIO_AUDIT_TOPIC);
        hawtioRegistration = bundleContext.registerService(EventHandler.class.getName(), hawtioSubscriber, hawtioEvents);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // The null checks let stop run after a start that failed partway. Handlers are
        // unregistered first so no new events reach the router, then the services, and the router
        // is stopped last.
        if (listenerRegistration != null) listenerRegistration.unregister();
        if (commandRegistration != null) commandRegistration.unregister();
        if (jmxRegistration != null) jmxRegistration.unregister();
        if (hawtioRegistration != null) hawtioRegistration.unregister();
        if (serviceRegistration != null) serviceRegistration.unregister();
        if (eventRouterRegistration != null) eventRouterRegistration.unregister();
        if (eventRouter != null) eventRouter.stop();
    }
}
