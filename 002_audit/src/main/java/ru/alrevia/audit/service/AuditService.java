/*
 * Declares the audit entry points. These cover direct logging of a built AuditEvent, web login and
 * logout, OSGi command and file-change events, and generic event interpretation. They also include
 * handing over a request with its Subject or user for the logging context.
 */
package ru.alrevia.audit.service;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.event.Event;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Outcome;

/**
 * Implementation should listen to events and process them.
 */
public interface AuditService {
    /**
     * Implements the audit directly.
     */
    void onAudit(AuditEvent record);

    void onLogin(String username, HttpServletRequest request, Outcome outcome);

    void onLogout(String username, HttpServletRequest request);

    void onOSGIEvent(Event event);

    void onFileChange(Event event);

    boolean interpret(Event event);

    void setRequestAndSubject(Subject subject, HttpServletRequest request);

    void setRequestAndUser(String user, HttpServletRequest request);
}
