/*
 * Drives the audit pipeline end to end, wired the way the bundle joins it. Events go into
 * EventSubscriber, which passes them to EventRouter, which hands records to AuditService. A
 * ListAppender attached to the AUDIT_LOGFILE logger catches each record so its formatted JSON can
 * be compared. Since handling may finish after handleEvent returns, post() waits on the router's
 * consumed and rejected counters before reading the lines. The last test calls AuditService and
 * reads the MDC directly, with no router involved.
 */
package ru.alrevia.audit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.apache.karaf.jaas.boot.principal.ClientPrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Outcome;
import ru.alrevia.audit.service.AuditService;
import ru.alrevia.audit.service.AuditServiceFactory;
import ru.alrevia.audit.service.EventConverter;
import ru.alrevia.audit.service.EventSubscriber;
import ru.alrevia.audit.service.InterpretedEvent;
import ru.alrevia.audit.service.filter.EventRouter;
import ru.alrevia.audit.service.hawtio.HawtioEventConverter;
import ru.alrevia.audit.service.hawtio.HawtioEventInterpreter;
import ru.alrevia.audit.service.impl.ConverterService;
import ru.alrevia.audit.service.impl.InterpreterService;
import ru.alrevia.audit.service.jmx.JMXEventConverter;
import ru.alrevia.audit.service.jmx.JMXEventInterpreter;
import ru.alrevia.audit.service.jmx.JMXInterpretedEvent;

class AuditTest {

    /**
     * Started and attached in setup. Its list grows across every post() of a test, so each call
     * returns all lines so far, not just the new ones.
     */
    ListAppender<ILoggingEvent> audit = new ListAppender<>();
    AuditService auditService = AuditServiceFactory.getAuditService();
    EventRouter router = new EventRouter(auditService);
    EventSubscriber subscriber = new EventSubscriber(router);
    JMXEventInterpreter jmxInterpreter = new JMXEventInterpreter();
    /**
     * The UserPrincipal "bob" and the ClientPrincipal for "host1" are what the expected records
     * show as performedBy bob and src host1.
     */
    Subject subject = new Subject(false, Set.of(new UserPrincipal("bob"), new ClientPrincipal("ssh", "host1")), Set.of(), Set.of());

    /**
     * Each service is activated before anything is added to it. The JMX interpreter starts from an
     * empty configuration, with no ignore or process topics set.
     */
    @BeforeEach
    void componentsAsTheBundleJoinsThem() {
        audit.start();
        ((Logger) LoggerFactory.getLogger("AUDIT_LOGFILE")).addAppender(audit);
        InterpreterService interpreters = new InterpreterService();
        interpreters.activate();
        interpreters.addInterpreter(new HawtioEventInterpreter());
        jmxInterpreter.activate(new HashMap<>());
        interpreters.addInterpreter(jmxInterpreter);
        ConverterService converters = new ConverterService();
        converters.activate();
        converters.addConverter(new HawtioEventConverter());
        converters.addConverter(new JMXEventConverter());
    }

    @AfterEach
    void stop() {
        // The logger is shared across tests, so detaching keeps this test's appender from
        // collecting the next test's records.
        router.stop();
        ((Logger) LoggerFactory.getLogger("AUDIT_LOGFILE")).detachAppender(audit);
    }

    /** Posts the events as EventAdmin does and waits until the router has handled them. */
    List<String> post(Event... events) throws InterruptedException {
        // Expected is the current consumed plus rejected count plus the events being posted. After
        // three seconds the lines are returned anyway, and the assertions then show what is
        // missing.
        long expected = count() + events.length, deadline = System.currentTimeMillis() + 3000;
        for (Event event : events) subscriber.handleEvent(event);
        while (count() < expected && System.currentTimeMillis() < deadline) Thread.sleep(20);
        return audit.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    long count() {
        // For "Consumed: 4, rejected: 2", stripping everything but digits and commas leaves "4,2",
        // which splits to 4 and 2 and sums to 6.
        String[] parts = router.stats().replaceAll("[^0-9,]", "").split(",");
        return Long.parseLong(parts[0]) + Long.parseLong(parts[1]);
    }

    @Test
    void hawtioLoginIsAuditedAndAnIncompleteEventRejected() throws Exception {
        // The first event carries user, src and result, and result false becomes outcome failure.
        // The second lacks those fields and is counted as rejected.
        List<String> lines = post(new Event("alrevia/hawtio/audit", Map.of("category", "login", "message", "Login", "user", "bob", "src", "host1", "result", false)),
                new Event("alrevia/hawtio/audit", Map.of("category", "login", "message", "Login")));
        assertEquals(List.of("{\"isEmdevEvents\":true,\"typ\":\"auth\",\"action\":\"login\",\"performedBy\":\"bob\",\"info\":{\"src\":\"host1\",\"suser\":\"bob\",\"severity\":6,\"msg\":\"Login\",\"outcome\":\"failure\"}}"), lines);
        assertEquals("Consumed: 1, rejected: 1", router.stats());
    }

    @Test
    void jmxInvocationIsAuditedUnlessIgnored() throws Exception {
        // The params are the MBean name, the method name and two empty arrays. The converter turns
        // them into "INVOKE a:type=b listUsers".
        Map<String, Object> properties = Map.of("subject", subject, "params", new Object[] { new ObjectName("a:type=b"), "listUsers", new Object[0], new String[0] });
        List<String> lines = post(new Event("javax/management/MBeanServer/INVOKE", properties));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("{\"isEmdevEvents\":true,\"typ\":\"jmx\",\"action\":\"INVOKE\",\"performedBy\":\"bob\",\"info\":{\"src\":\"host1\""), lines.get(0));
        assertTrue(lines.get(0).contains("\"msg\":\"INVOKE a:type=b listUsers\""), lines.get(0));
        assertEquals("INVOKE", jmxInterpreter.interpret(new Event("javax/management/MBeanServer/INVOKE", properties)).getEventEssense().get("event.subtopic"));

        // With INVOKE ignored, only QUERYNAMES is logged, and since it has no subject it shows
        // performedBy local. Together with the earlier INVOKE line, the list now holds 2.
        jmxInterpreter.modified(Map.of("topics.ignore", "INVOKE,GETATTRIBUTE"));
        lines = post(new Event("javax/management/MBeanServer/INVOKE", properties), new Event("javax/management/MBeanServer/QUERYNAMES", Map.of()));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains("\"action\":\"QUERYNAMES\",\"performedBy\":\"local\""), lines.get(1));
        // With process set to GET, GETMBEANINFO is audited and QUERYNAMES is not. Its line is the
        // third in the list, at index 2.
        jmxInterpreter.modified(Map.of("topics.process", "GET"));
        assertTrue(post(new Event("javax/management/MBeanServer/GETMBEANINFO", Map.of()), new Event("javax/management/MBeanServer/QUERYNAMES", Map.of())).get(2).contains("GETMBEANINFO"));
        // The consumed events are the first INVOKE, the first QUERYNAMES and GETMBEANINFO. The
        // rejected ones are the ignored INVOKE and the unprocessed QUERYNAMES.
        assertEquals("Consumed: 3, rejected: 2", router.stats());
    }

    @Test
    void convertersAndInterpretersBoundWhileAnEventIsHandledBreakNothing() {
        // Each Binding adds a converter from inside convert. Two are registered, so the lookup
        // goes on after a binding has already changed the registered set.
        ConverterService converters = new ConverterService();
        class Binding implements EventConverter {
            public Class<? extends InterpretedEvent>[] getAllowedClasses() { return new Class[] { JMXInterpretedEvent.class }; }
            public <T extends InterpretedEvent> AuditEvent convert(T event) { converters.addConverter(new JMXEventConverter()); return null; }
        }
        converters.addConverter(new Binding());
        converters.addConverter(new Binding());
        assertDoesNotThrow(() -> converters.convert(new JMXInterpretedEvent(new Event("javax/management/MBeanServer/QUERYNAMES", Map.of()))));
        InterpreterService interpreters = new InterpreterService();
        // This interpreter adds another interpreter while interpret is still running over the
        // registered ones.
        interpreters.addInterpreter(origin -> { interpreters.addInterpreter(o -> null); return null; });
        assertDoesNotThrow(() -> interpreters.interpret(new Event("x/y", Map.of())));
    }

    @Test
    void routerAuditsJaasCommandsAndFileInstallUpdatesOnly() throws Exception {
        // Only two of the six events produce records. The lines are sorted before comparing, so
        // arrival order does not matter.
        List<String> lines = post(new Event("org/apache/karaf/shell/console/EXECUTED", Map.of("command", "jaas:user-add ann pw", "subject", subject)),
                new Event("org/apache/karaf/shell/console/EXECUTED", Map.of("command", "jaas:realm-list")),
                new Event("org/apache/karaf/shell/console/EXECUTED", Map.of("command", "bundle:list", "subject", subject)),
                new Event("org/osgi/service/log/LOG_INFO", Map.of("bundle.symbolicname", "org.apache.felix.fileinstall", "message", "Updating configuration from x.cfg")),
                new Event("org/osgi/service/log/LOG_INFO", Map.of("bundle.symbolicname", "org.apache.felix.fileinstall", "message", "Started bundle x")),
                new Event("org/osgi/service/log/LOG_INFO", Map.of("bundle.symbolicname", "other", "message", "Updating bundle from y.jar")));
        // A file-install "Updating configuration from x.cfg" message becomes typ "Update
        // configuration" with action x.cfg. With no subject it shows performedBy local and src
        // localhost. In the jaas record, the password argument is masked.
        assertEquals(List.of("{\"isEmdevEvents\":true,\"typ\":\"Update configuration\",\"action\":\"x.cfg\",\"performedBy\":\"local\",\"info\":{\"src\":\"localhost\",\"suser\":\"local\",\"severity\":8,\"msg\":\"Updating configuration from x.cfg\",\"outcome\":\"success\"}}",
                "{\"isEmdevEvents\":true,\"typ\":\"jaas\",\"action\":\"user-add\",\"performedBy\":\"bob\",\"info\":{\"src\":\"host1\",\"suser\":\"bob\",\"severity\":6,\"msg\":\"ann ******\",\"outcome\":\"success\"}}"),
                lines.stream().sorted().collect(Collectors.toList()));
        assertEquals("Consumed: 4, rejected: 2", router.stats());
    }

    @Test
    void auditServiceCallsLogAndSetTheMdc() {
        // The second login adds an X-Forwarded-For header, and src becomes "host2
        // (X-Forwarded-For: proxied)". Login success has severity 3 and failure has severity 8.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteHost()).thenReturn("host2");
        when(request.getServerName()).thenReturn("server");
        auditService.onLogin("bob", request, Outcome.SUCCESS);
        when(request.getHeader("X-Forwarded-For")).thenReturn("proxied");
        auditService.onLogin("eve", request, Outcome.FAILURE);
        auditService.onLogout("bob", request);
        // Given only suser, category and message, the record gets typ action, severity 6, outcome
        // success and no src.
        auditService.onAudit(AuditEvent.AuditLoggingEventBuilder.getInstance().suser("sys").category("direct").message("m").build());
        List<String> lines = audit.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        assertTrue(lines.get(0).contains("\"action\":\"Login success\",\"performedBy\":\"bob\",\"info\":{\"src\":\"host2\",\"suser\":\"bob\",\"severity\":3,\"msg\":null,\"outcome\":\"success\"}"), lines.get(0));
        assertTrue(lines.get(1).contains("\"action\":\"Login failed\",\"performedBy\":\"eve\",\"info\":{\"src\":\"host2 (X-Forwarded-For: proxied)\",\"suser\":\"eve\",\"severity\":8,\"msg\":null,\"outcome\":\"failure\"}"), lines.get(1));
        assertTrue(lines.get(2).contains("\"typ\":\"auth\",\"action\":\"Logout\",\"performedBy\":\"bob\""), lines.get(2));
        assertEquals("{\"isEmdevEvents\":true,\"typ\":\"action\",\"action\":\"direct\",\"performedBy\":\"sys\",\"info\":{\"suser\":\"sys\",\"severity\":6,\"msg\":\"m\",\"outcome\":\"success\"}}", lines.get(3));

        // The user is taken from the subject's UserPrincipal, and the remote IP is written as it
        // is in the login record. setRequestAndUser then overwrites only the user.
        auditService.setRequestAndSubject(subject, request);
        assertEquals("bob host2 (X-Forwarded-For: proxied) server", MDC.get("Audit-HTTP-Request-User") + " " + MDC.get("Audit-HTTP-Request-Remote-IP") + " " + MDC.get("Audit-HTTP-Request-Server-IP"));
        auditService.setRequestAndUser("ann", request);
        assertEquals("ann", MDC.get("Audit-HTTP-Request-User"));
    }
}
