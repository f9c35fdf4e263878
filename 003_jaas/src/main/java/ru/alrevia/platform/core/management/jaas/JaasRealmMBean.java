/*
 * Exposes one JAAS realm as a runtime-object bean whose name attribute is simply its object id.
 */
package ru.alrevia.platform.core.management.jaas;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;

/**
 * JaasRealm MBean Interface
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface JaasRealmMBean extends AlreviaRuntimeObjectMBean {

    @Attribute
    default String getName() {
        // This is the same id that JaasRealmMBeanImpl uses as the realm key in its JMX qualifier.
        return getObjectId();
    }
}
