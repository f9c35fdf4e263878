package ru.alrevia.platform.core.management.object;

import java.util.List;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Makes the MBeans of the runtime objects whose types its @MBeanFactory supportedTypes match.
 */
public interface AlreviaRuntimeObjectMBeanFactory {

    /**
     * Null for an object it has no MBean for.
     */
    <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject);

    /**
     * The MBeans that stand for no single object.
     */
    List<? extends AlreviaRuntimeItemMBean> createMBeans();
}
