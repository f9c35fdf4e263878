package ru.alrevia.platform.core.management.object;

/**
 * The MBean over the runtime objects of one kind.
 */
public interface AlreviaRuntimeObjectContainerMBean extends AlreviaRuntimeItemMBean {
}
