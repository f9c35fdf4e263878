/*
 * Declares the management view of a login module. The one attribute it adds tells clients whether
 * user, group and role administration is available: the plain bean reports false and the
 * backing-engine bean reports true.
 */
package ru.alrevia.platform.core.management.jaas;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;

/**
 * JaasLoginModule MBean Interface
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface JaasLoginModuleMBean extends AlreviaRuntimeObjectMBean {

    /**
     * Fixed per implementation: false in JaasLoginModuleMBeanImpl, true in
     * JaasLoginModuleWithBackingEngineMBeanImpl.
     */
    @Attribute
    boolean isBackingEngineDriven();
}
