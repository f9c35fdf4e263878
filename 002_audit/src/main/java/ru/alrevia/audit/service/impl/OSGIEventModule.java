/*
 * Turns OSGi shell command events and file-install update messages into audit records, and counts
 * per key what was logged and what was skipped. onEvent splits a command into target, name and
 * arguments. It logs the command only when the target is listed and the event carries a subject,
 * and masks the password of user-add. onFileChange logs bundle and configuration updates with
 * WARNING severity.
 */
package ru.alrevia.audit.service.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.osgi.service.event.Event;

import ru.alrevia.audit.data.AuditEvent;
import ru.alrevia.audit.data.Severity;
import ru.alrevia.audit.utils.AuditHelper;
import ru.alrevia.audit.utils.CommandWeight;

public class OSGIEventModule {

    /**
     * ConcurrentHashMap with LongAdder values lets several threads increment counters without
     * locking.
     */
    private Map<String, LongAdder> processedCommands = new ConcurrentHashMap<>();
    private Map<String, LongAdder> skippedCommands = new ConcurrentHashMap<>();

    private final Set<String> targets = new HashSet<String>(){{
        add("jaas");
    }};

    /**
     * For example, "jaas:user-add bob secret" gives the groups "jaas", "user-add" and "bob
     * secret". A command without arguments leaves group 3 null.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^(.+):([A-Za-z-]+)\\s?+(.+)?$");
    /**
     * The password of "jaas:user-add bob secret" (the argument after the user name), masked in
     * the audit message.
     */
    private static final Pattern USER_ADD_PASSWORD = Pattern.compile("^(\\S+\\s+).+$");
    /**
     * For example, "Updating configuration from x.cfg" gives group 1 "configuration" and group 3
     * "x.cfg"; the word "from" is optional.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("^Updating ([a-zA-Z]+)\\s+(from)?\\s?(.+)$");

    public void onEvent(Event event) {
        String command = (String) event.getProperty("command");
        if (command == null) return;

        Subject subject = (Subject) event.getProperty("subject");
        boolean processed = false;

        Matcher m = checkCommand(command);
        // Commands without a subject are only counted as skipped.
        if (m != null && subject != null) {

            String suser = AuditHelper.findRemoteUser(subject);
            String address = AuditHelper.findAddress(subject);
            String target = m.group(1);
            String commandName = m.group(2);
            String arguments = m.group(3);
            if (targets.contains(target)) {
                // The message is empty without arguments; for user-add it is masked. For example,
                // "bob secret" becomes "bob ******", and "bob" alone stays unchanged.
                AuditEvent auditEvent = AuditEvent.AuditLoggingEventBuilder.getInstance()
                        .target(target)
                        .suser(suser)
                        .src(address)
                        .category(commandName)
                        .severity(CommandWeight.getByTarget(target))
                        .message(arguments == null ? "" : "user-add".equals(commandName)
                                ? USER_ADD_PASSWORD.matcher(arguments).replaceFirst("$1******") : arguments)
                        .build();
                AuditHelper.log(auditEvent);
                processed = true;
            }
        }
        Map<String, LongAdder> target = processed ? processedCommands : skippedCommands;
        // Counters are keyed by the whole command string, arguments included.
        target.computeIfAbsent(command, s -> new LongAdder()).increment();
    }

    private Matcher checkCommand(String command) {
        Matcher m = COMMAND_PATTERN.matcher(command);

        if (m.find())
            return m;

        return null;
    }

    public void onFileChange(Event event) {
        String message = (String) event.getProperty("message");
        Matcher m = FILE_PATTERN.matcher(message);
        if (m.find()) {
            String filename = m.group(3);
            String changeSubject = m.group(1);
            String target = "Update " + changeSubject;
            // Any other word after Updating, for example "Update foo", is counted as skipped
            // rather than logged.
            if (changeSubject.equals("bundle") || changeSubject.equals("configuration")) {
                AuditEvent auditEvent = AuditEvent.AuditLoggingEventBuilder.getInstance()
                        .target(target)
                        .suser("local")
                        .src("localhost")
                        .category(filename)
                        .severity(Severity.WARNING)
                        .message(message)
                        .build();
                AuditHelper.log(auditEvent);
                processedCommands.computeIfAbsent(target, s -> new LongAdder()).increment();
            } else {
                skippedCommands.computeIfAbsent(target, s -> new LongAdder()).increment();
            }
        }
    }
}
