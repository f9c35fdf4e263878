/*
 * Records web logins and logouts as audit events, and fills the logging MDC with the request's
 * user and addresses. onLogin and onLogout each build an AuditEvent with target "auth" and pass it
 * to AuditHelper.log. setMDC finds a user name and merges it, the remote address and the server
 * name into the current thread's MDC. Both paths use requestRemoteAddress, so audit records and
 * log context describe the source the same way.
 */
package ru.alrevia.audit.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Outcome;
import ru.alrevia.audit.data.Severity;
import ru.alrevia.audit.utils.AuditHelper;
import ru.alrevia.audit.utils.Constants;

public class WebLoginModule {
    public void onLogin(String userName, HttpServletRequest request, Outcome outcome) {
        String src = requestRemoteAddress(request);

        AuditEvent event = AuditEvent.AuditLoggingEventBuilder.getInstance()
                .suser(userName)
                .outcome(outcome)
                .severity(outcome == Outcome.SUCCESS ? Severity.INFO: Severity.WARNING)
                .src(src)
                .category(outcome == Outcome.SUCCESS ? "Login success": "Login failed")
                .target("auth")
                .build();
        AuditHelper.log(event);
    }

    public void onLogout(String userName, HttpServletRequest request) {
        String src = requestRemoteAddress(request);

        AuditEvent event = AuditEvent.AuditLoggingEventBuilder.getInstance()
                .suser(userName)
                .outcome(Outcome.SUCCESS)
                .severity(Severity.INFO)
                .src(src)
                .category("Logout")
                .target("auth")
                .build();
        AuditHelper.log(event);
    }

    /**
     * The connection's own address; a forwarded-for header is the client's word, so it only
     * follows in brackets, e.g. "10.0.0.5 (X-Forwarded-For: 192.168.1.7)".
     */
    private static String requestRemoteAddress(HttpServletRequest request) {
        // With no forwarded-for header, only the plain remote host is returned; the servlet
        // container may give a host name here rather than an IP.
        return Optional
                .ofNullable(request.getHeader(Constants.X_FORWARDED_FOR))
                .map(forwardedFor -> String.format("%s (%s: %s)", request.getRemoteHost(), Constants.X_FORWARDED_FOR, forwardedFor))
                .orElse(request.getRemoteHost());
    }

    public void setMDC(Subject subject, HttpServletRequest request) {
        String remoteUser = AuditHelper.findRemoteUser(subject);
        saveMDC(remoteUser, request);
    }

    public void setMDC(String userName, HttpServletRequest request) {
        saveMDC(userName, request);
    }

    private void saveMDC(String userName, HttpServletRequest request) {
        // The copy keeps entries that other code has already put in the MDC. setContextMap below
        // replaces the whole map, so starting from an empty map would drop them.
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        // SLF4J may return null when this thread has no MDC entries yet.
        if (contextMap == null) {
            contextMap = new HashMap<>();
        }
        contextMap.put(Constants.HTTP_REQUEST_USER, userName);
        contextMap.put(Constants.HTTP_REQUEST_REMOTE_IP, requestRemoteAddress(request));
        contextMap.put(Constants.HTTP_REQUEST_SERVER_IP, request.getServerName());
        MDC.setContextMap(contextMap);
    }

}
