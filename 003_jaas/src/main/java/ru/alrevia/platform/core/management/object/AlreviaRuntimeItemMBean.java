package ru.alrevia.platform.core.management.object;

import ru.alrevia.esb.platform.base.management.core.Qualifier;

/**
 * An MBean of the object runtime, exported under its qualifier's value.
 */
public interface AlreviaRuntimeItemMBean {

    /**
     * Its value becomes jmx.objectname when the exporter registers the MBean.
     */
    Qualifier getJMXQualifier();

    /**
     * The qualifier below the runtime one, e.g. "section=security,security=jaas".
     */
    String getJMXSubQualifier();
}
