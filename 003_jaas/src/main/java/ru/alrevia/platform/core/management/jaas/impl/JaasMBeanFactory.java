/*
 * Declarative-services component that builds management beans for runtime objects matching the
 * factory's jaas type pattern, and supplies the single JAAS container bean. createMBean returns a
 * realm bean, or one of the two login-module beans chosen by the object's backendEnabled
 * attribute. Other types give null, and construction failures are logged and also give null.
 * createMBeans hands out the container component that is injected by reference, so realm and
 * module beans and the container come from one place.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import java.util.Collections;
import java.util.List;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.factory.AbstractMBeanFactory;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * JaasMBean Factory
 */
@Component(service = {AlreviaRuntimeObjectMBeanFactory.class}, immediate = true)
@MBeanFactory(id = "jaas-factory", supportedTypes = "alrevia.security.jaas.*")
public class JaasMBeanFactory extends AbstractMBeanFactory {

    private static final Logger log = LoggerFactory.getLogger(JaasMBeanFactory.class);
    // Read only from login-module objects. Its text goes through Boolean.parseBoolean, so only a
    // case-insensitive "true" selects the backing-engine bean.
    private static final String ATTR_BACKEND_ENABLED = "backendEnabled";

    // Mandatory, dynamic and greedy: the factory stays active only while the container exists, and
    // the volatile field lets a replacement service be swapped in.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY
    )
    protected volatile JaasMbeanImpl jaasMBean;

    public void activate(ComponentContext componentContext) {

    }



    @Override
    @SuppressWarnings("unchecked")
    public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {

        try {
            // Realm
            if (JaasMBean.TYPE_REALM.equals(alreviaRuntimeObject.getType())) {
                return (T) new JaasRealmMBeanImpl(alreviaRuntimeObject);
            }

            // Loginmodule
            if (JaasMBean.TYPE_LOGINMODULE.equals(alreviaRuntimeObject.getType())) {
                boolean withBackend = false;

                if (alreviaRuntimeObject.hasAttribute(ATTR_BACKEND_ENABLED)) {
                    Object value = alreviaRuntimeObject.getAttribute(ATTR_BACKEND_ENABLED);
                    if (value != null) {
                        try {
                            // parseBoolean does not throw on any text, and values such as "yes" or
                            // "1" leave withBackend false.
                            withBackend = Boolean.parseBoolean(value.toString());
                        } catch (Exception ex) {

                        }
                    }
                }

                if (withBackend) {
                    // Both login-module beans carry the same runtime-type annotation, so this flag
                    // alone decides which one is built.
                    return (T) new JaasLoginModuleWithBackingEngineMBeanImpl(alreviaRuntimeObject);

                } else {
                    return (T) new JaasLoginModuleMBeanImpl(alreviaRuntimeObject);
                }
            }

            // unsupported type
            return null;

        } catch (Exception e) {
            // Construction errors, for example NotCompliantMBeanException from a bean constructor,
            // are logged with the object's full id and then fall through to null.
            log.error("Error creating MBean for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
        }

        return null;
    }




    @Override
    public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
        // Returns the container as a one-element list, or an empty list while the reference is
        // unbound.
        if (jaasMBean != null) {
            return Collections.singletonList(jaasMBean);
        }
        return Collections.emptyList();
    }

}
