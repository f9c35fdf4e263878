package ru.alrevia.platform.core.management.object;

/**
 * The MBean of one runtime object.
 */
public interface AlreviaRuntimeObjectMBean extends AlreviaRuntimeItemMBean {

    /**
     * In AbstractObjectMBean, this is the object's id without its type.
     */
    String getObjectId();
}
