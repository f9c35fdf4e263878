package ru.alrevia.platform.core.management.object.factory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;

/**
 * Base of the MBean factories; the types a factory serves are named by its @MBeanFactory.
 */
public abstract class AbstractMBeanFactory implements AlreviaRuntimeObjectMBeanFactory {
}
