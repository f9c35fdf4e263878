/*
 * Implements AuditService by delegating. Login, logout and request-context calls go to a
 * WebLoginModule, command and file-change events go to an OSGIEventModule, and direct records go
 * to AuditHelper.log. interpret is the generic path: InterpreterService turns the event into an
 * InterpretedEvent, and ConverterService turns that into an AuditEvent. The record is then rebuilt
 * with src and suser filled from the event's subject where the converter left them null, and
 * logged. interpret returns true only when an event is logged.
 */
package ru.alrevia.audit.service.impl;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Outcome;
import ru.alrevia.audit.service.AuditService;
import ru.alrevia.audit.service.InterpretedEvent;
import ru.alrevia.audit.utils.AuditHelper;

public class AuditServiceImpl implements AuditService {
    private static final Logger LOG = LoggerFactory.getLogger(AuditServiceImpl.class);

    private final WebLoginModule webLoginModule = new WebLoginModule();
    private final OSGIEventModule osgiEventModule = new OSGIEventModule();


    @Override
    public void onAudit(AuditEvent record) {
        AuditHelper.log(record);
    }

    @Override
    public void onLogin(String username, HttpServletRequest request, Outcome outcome) {
        webLoginModule.onLogin(username, request, outcome);
    }

    @Override
    public void onLogout(String username, HttpServletRequest request) {
        webLoginModule.onLogout(username, request);
    }

    @Override
    public void onOSGIEvent(Event event) {
        osgiEventModule.onEvent(event);
    }

    @Override
    public void onFileChange(Event event) {
        osgiEventModule.onFileChange(event);
    }


    @Override
    public boolean interpret(Event event) {
        // Each static instance is null while its component is inactive, and the event is then
        // rejected rather than failing.
        if (InterpreterService.INSTANCE == null) return false;
        InterpretedEvent result = InterpreterService.INSTANCE.interpret(event);

        if (result == null) {
            if (LOG.isTraceEnabled()) LOG.trace("Event from topic [{}] not interpreted", event.getTopic());
            return false;
        }

        // An interpreter can mark its result IGNORE to stop the event before conversion.
        if (result.resolution.equals(InterpretedEvent.EventResolution.IGNORE)) {
            if (LOG.isTraceEnabled())
                LOG.trace("Event from topic [{}] IGNORED; interpreted as [{}] -> [{}]", event.getTopic(),
                        result.getClass().getName());
            return false;
        }

        if (ConverterService.INSTANCE == null) return false;

        AuditEvent convertedEvent = ConverterService.INSTANCE.convert(result);

        if (convertedEvent == null) {
            if (LOG.isDebugEnabled()) LOG.debug("NOT CONVERTED: Event from topic [{}] interpreted as [{}]", event.getTopic(),
                    result.getClass().getName());
            return false;
        }

        // Without a subject, the event is attributed to local and localhost.
        Subject subject = (Subject) event.getProperty("subject");

        String suser = "local";
        String address = "localhost";

        if (subject != null) {
            suser = AuditHelper.findRemoteUser(subject);
            address = AuditHelper.findAddress(subject);
        }

        // Values set by the converter take priority. src and suser fall back to the
        // subject-derived values only when the converter left them null. For example, the Hawtio
        // converter sets both from non-null strings, so the subject is not used for them.
        AuditEvent auditEvent = AuditEvent.AuditLoggingEventBuilder.getInstance()
                .category(convertedEvent.getCategory())
                .duser(convertedEvent.getDuser())
                .message(convertedEvent.getMessage())
                .outcome(convertedEvent.getOutcome())
                .severity(convertedEvent.getSeverity())
                .src(convertedEvent.getSrc() != null ? convertedEvent.getSrc() : address)
                .suser(convertedEvent.getSuser() != null ? convertedEvent.getSuser() : suser)
                .target(convertedEvent.getTarget())
                .build();

        AuditHelper.log(auditEvent);
        return true;
    }

    @Override
    public void setRequestAndSubject(Subject subject, HttpServletRequest request) {
        webLoginModule.setMDC(subject, request);
    }

    @Override
    public void setRequestAndUser(String user, HttpServletRequest request) {
        webLoginModule.setMDC(user, request);
    }
}
