/*
 * Turns Event Admin events on JMX MBeanServer topics into interpreted events marked PROCESS or
 * IGNORE. As an OSGi component, it reads two comma-separated prefix lists from optional
 * configuration, on activation and on each change. interpret then checks each event's subtopic
 * against those lists. When the process list is non-empty it acts as an allow-list; the ignore
 * list is applied after it and wins on conflict.
 */
package ru.alrevia.audit.service.jmx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.audit.service.EventInterpreter;
import ru.alrevia.audit.service.InterpretedEvent;

@Component(
        service = EventInterpreter.class,
        immediate = true,
        configurationPid = "ru.alrevia.audit.interpreter.jmx",
        configurationPolicy = ConfigurationPolicy.OPTIONAL
)
public class JMXEventInterpreter implements EventInterpreter {

    private static final Logger LOG = LoggerFactory.getLogger(JMXEventInterpreter.class);

    public static final String JMX_AUDIT_TOPIC_PREFIX = "javax/management/MBeanServer";
    public static final String JMX_AUDIT_INVOKE_SUBTOPIC = "INVOKE";

    protected static final String PROP_IGNORE_TOPICS = "topics.ignore";
    protected static final String PROP_PROCESS_TOPICS = "topics.process";

    /**
     * Both lists hold subtopic prefixes, and parseProperties replaces them rather than editing
     * them. An empty list means no restriction.
     */
    protected List<String> topicsToIgnore = new ArrayList<>();
    protected List<String> topicsToProcess = new ArrayList<>();

    @Activate
    public void activate(Map<String, Object> properties) {
        parseProperties(properties);
    }

    @Modified
    public void modified(Map<String, Object> properties) {
        parseProperties(properties);
    }

    protected void parseProperties(Map<String, Object> properties) {
        // A null map leaves the current lists as they were.
        if (properties == null) return;
        if (LOG.isDebugEnabled()) LOG.debug("\n CONFIGURATION :: \n " + properties.toString());

        if (properties.containsKey(PROP_IGNORE_TOPICS)) {
            String ignoreTopics = (String)properties.get(PROP_IGNORE_TOPICS);
            if (ignoreTopics == null) {
                topicsToIgnore = new ArrayList<>();
            } else {
                // Entries are split on commas without trimming, so "INVOKE, GET" yields the prefix
                // " GET" with its leading space. An empty string yields one empty prefix, which
                // every subtopic starts with: in the ignore list it ignores everything, and in the
                // process list it admits everything.
                topicsToIgnore = Arrays.asList(ignoreTopics.split(","));
            }
        } else {
            topicsToIgnore = new ArrayList<>();
        }

        if (properties.containsKey(PROP_PROCESS_TOPICS)) {
            String processTopics = (String)properties.get(PROP_PROCESS_TOPICS);
            if (processTopics == null) {
                topicsToProcess = new ArrayList<>();
            } else {
                topicsToProcess = Arrays.asList(processTopics.split(","));
            }
        } else {
            topicsToProcess = new ArrayList<>();
        }

    }

    @Override
    public InterpretedEvent interpret(Event origin) {
        // Events outside the JMX prefix do not belong to this interpreter and get null rather than
        // an IGNORE result.
        if (!origin.getTopic().startsWith(JMX_AUDIT_TOPIC_PREFIX)) return null;

        // Skips the prefix and the slash after it, so
        // "javax/management/MBeanServer/INVOKE/setAttribute" gives "INVOKE/setAttribute". That
        // starts with INVOKE, so it becomes a JMXInvokeEvent.
        String subtopic = origin.getTopic().substring(JMX_AUDIT_TOPIC_PREFIX.length() + 1);
        JMXInterpretedEvent result;
        if (subtopic.startsWith(JMX_AUDIT_INVOKE_SUBTOPIC)) {
            result = new JMXInvokeEvent(origin);
        } else {
            result = new JMXInterpretedEvent(origin);
        }
        result.setSubtopic(subtopic);
        // IGNORE is the default, so a non-empty process list with no matching prefix leaves the
        // event ignored.
        result.resolution = InterpretedEvent.EventResolution.IGNORE;

        // Check in process-list
        if (!topicsToProcess.isEmpty()) { // Process-list not empty
            for (String process: topicsToProcess) { // For Each elements of list
                if (result.getSubtopic().startsWith(process)) { // And topics match
                    result.resolution = InterpretedEvent.EventResolution.PROCESS;
                    break;
                }
            }
        } else { // If no process list — set process by default
            result.resolution = InterpretedEvent.EventResolution.PROCESS;
        }

        // Check in ignore-list
        for (String ignore: topicsToIgnore) { // For Each element in ignore-list
            if (result.getSubtopic().startsWith(ignore)) { // And topics match
                result.resolution = InterpretedEvent.EventResolution.IGNORE;
                break;
            }
        }

        return result;
    }

}
