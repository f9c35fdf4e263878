/*
 * Both name methods read @ObjectMBean from getClass(). Because the annotation is not @Inherited,
 * each concrete subclass must carry it itself, or a NullPointerException follows. The id comes
 * from the wrapped object on every call.
 */
package ru.alrevia.platform.core.management.object.factory;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * The MBean of one runtime object; by default named under the runtime qualifier with the
 * @ObjectMBean subQualifierName as key and the object id as value.
 */
public abstract class AbstractObjectMBean<T> extends AnnotatedMBean<T> implements AlreviaRuntimeObjectMBean {

    protected final AlreviaRuntimeObject alreviaRuntimeObject;

    protected AbstractObjectMBean(Class<T> mbeanInterface, AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(mbeanInterface);
        this.alreviaRuntimeObject = alreviaRuntimeObject;
    }

    @Override
    public String getObjectId() {
        return alreviaRuntimeObject.getId();
    }

    @Override
    public Qualifier getJMXQualifier() {
        return ManagementCore.Q_RUNTIME.qualifier(getClass().getAnnotation(ObjectMBean.class).subQualifierName(), getObjectId());
    }

    @Override
    public String getJMXSubQualifier() {
        // With subQualifierName "realm" and object id "karaf", this returns "realm=karaf".
        return getClass().getAnnotation(ObjectMBean.class).subQualifierName() + "=" + getObjectId();
    }
}
