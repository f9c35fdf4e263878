/*
 * Only passes the management interface to AnnotatedMBean. The qualifier methods of
 * AlreviaRuntimeItemMBean are not defined here, so subclasses supply them.
 */
package ru.alrevia.platform.core.management.object.factory;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

/**
 * Base of the container MBeans.
 */
public abstract class AbstractObjectContainerMBean<T> extends AnnotatedMBean<T> implements AlreviaRuntimeObjectContainerMBean {

    protected AbstractObjectContainerMBean(Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }
}
