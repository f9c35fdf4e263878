/*
 * Singleton component that serves as the JAAS container bean under the security section;
 * JaasMBeanFactory.createMBeans returns it. Each realm operation first resolves an id or name to a
 * realm-typed object through the object service. It then acts on that object's full id through the
 * runtime object manager. Its qualifier and sub-qualifier are the shared constants in JaasMBean.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import javax.management.NotCompliantMBeanException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.object.ContainerMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectContainerMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

/**
 * JAAS MBean Impl
 */
@Component(service = {JaasMbeanImpl.class}, scope = ServiceScope.SINGLETON, immediate = true)
@ContainerMBean(id = "jaas", subQualifierValue = "jaas", subQualifierName = "security")
public class JaasMbeanImpl extends AbstractObjectContainerMBean<JaasMBean> implements JaasMBean {

    // Used only to find realm objects by id or name.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY
    )
    public volatile AlreviaObjectService alreviaObjectService;

    // Carries out start, forced stop and forced uninstall by the object's full id.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY
    )
    private volatile AlreviaRuntimeObjectManager alreviaRuntimeObjectManager;

    public JaasMbeanImpl() throws NotCompliantMBeanException {
        super(JaasMBean.class);
    }



    @Override
    public Qualifier getJMXQualifier() {
        return JaasMBean.QUALIFIER;
    }


    @Override
    public String getJMXSubQualifier() {
        return JaasMBean.SUBQUALIFIER;
    }



    @Override
    public void startJaasRealm(String idOrName) throws Exception {
        // The lookup is restricted to the realm type, and its result is used directly to obtain
        // the full id passed to start.
        alreviaRuntimeObjectManager.start(alreviaObjectService.findObject(idOrName, JaasMBean.TYPE_REALM).getObjectFullId());
    }

    @Override
    public void stopJaasRealm(String idOrName) throws Exception {
        // Same lookup as startJaasRealm, but it calls the manager's forced stop.
        alreviaRuntimeObjectManager.stopForced(alreviaObjectService.findObject(idOrName, JaasMBean.TYPE_REALM).getObjectFullId());
    }

    @Override
    public void uninstallJaasRealm(String idOrName) throws Exception {
        // Same lookup again, ending in a forced uninstall of the realm object.
        alreviaRuntimeObjectManager.uninstallForced(alreviaObjectService.findObject(idOrName, JaasMBean.TYPE_REALM).getObjectFullId());
    }

}
