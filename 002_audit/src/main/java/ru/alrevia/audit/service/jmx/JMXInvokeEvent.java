/*
 * Interpreted event for JMX invoke topics that unpacks the target MBean, method name and arguments
 * from the event's "params" property. The ObjectName's domain and key properties are held apart
 * and merged only into the copy returned by getEventEssense. The arguments are kept but never
 * enter the essence.
 */
package ru.alrevia.audit.service.jmx;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.ObjectName;

import org.osgi.service.event.Event;

public class JMXInvokeEvent extends JMXInterpretedEvent {

    public static final String PROP_PARAMS = "params";

    protected ObjectName objectName;
    protected String methodName;
    protected Object[] methodParams;
    protected Map<String, Object> objectNameData = new HashMap<>();

    public JMXInvokeEvent(Event origin) {
        super(origin);

        // When present, "params" must be an Object[] holding the ObjectName, method name and
        // argument array at indices 0, 1 and 2. Without it, the fields stay unset.
        if (originalEvent.containsProperty(JMXInvokeEvent.PROP_PARAMS)) {
            Object[] data = (Object[])originalEvent.getProperty(JMXInvokeEvent.PROP_PARAMS);
            setObjectName((ObjectName)data[0]);
            setMethodName((String)data[1]);
            setMethodParams((Object[])data[2]);
        }

    }

    /**
     * For "app:type=Cache,name=main" this gives jmx.domain=app, jmx.property.type=Cache and
     * jmx.property.name=main. Clearing first drops keys left by a previous name.
     */
    protected void parseObjectName() {
        objectNameData.clear();
        objectNameData.put("jmx.domain", objectName.getDomain());
        Hashtable<String, String> properties = objectName.getKeyPropertyList();
        for (Map.Entry<String, String> entry: properties.entrySet())
            objectNameData.put("jmx.property."+entry.getKey(), entry.getValue());
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
        parseObjectName();
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
        eventEssense.put("jmx.methodName", methodName);
    }

    public Object[] getMethodParams() {
        return methodParams;
    }

    public void setMethodParams(Object[] methodParams) {
        this.methodParams = methodParams;
    }

    @Override
    public Map<String, Object> getEventEssense() {
        // Copying into a new map leaves the stored essence untouched. Name entries are added last,
        // so they win over base keys with the same name.
        Map<String, Object> result = new HashMap<>(super.getEventEssense());
        result.putAll(objectNameData);
        return result;
    }
}
