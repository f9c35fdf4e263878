/*
 * Management bean for a login module without a backing engine. JaasMBeanFactory picks it when the
 * module object has no backendEnabled attribute whose text parses as true. It registers under the
 * module sub-qualifier and adds nothing beyond the inherited runtime-object view.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.jaas.JaasLoginModuleMBean;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * JaasLoginModule MBean Impl
 */
@ObjectMBean(subQualifierName = "module")
@AlreviaRuntimeTyped(name = JaasMBean.TYPE_LOGINMODULE)
public class JaasLoginModuleMBeanImpl extends AbstractObjectMBean<JaasLoginModuleMBean> implements JaasLoginModuleMBean {


    /**
     * Protected constructor; instances are created by JaasMBeanFactory in the same package.
     */
    protected JaasLoginModuleMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(JaasLoginModuleMBean.class, alreviaRuntimeObject);
    }

    @Override
    public boolean isBackingEngineDriven() {
        // The constant false tells clients that no user, group or role operations exist on this
        // bean.
        return false;
    }
}
