/*
 * Management bean for a single JAAS realm, built by JaasMBeanFactory for realm-typed objects. It
 * places itself beneath the JAAS qualifier with a realm key equal to its object id, and it reports
 * the matching text in its sub-qualifier.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.jaas.JaasRealmMBean;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * JaasRealm MBean Impl
 */

@ObjectMBean(subQualifierName = "realm")
@AlreviaRuntimeTyped(name = JaasMBean.TYPE_REALM)
public class JaasRealmMBeanImpl extends AbstractObjectMBean<JaasRealmMBean> implements JaasRealmMBean {


	/**
	 * Protected constructor; only the factory in this package creates instances.
	 */
	protected JaasRealmMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
		super(JaasRealmMBean.class, alreviaRuntimeObject);
	}




	@Override
	public Qualifier getJMXQualifier() {
		// For example, object id main adds the key realm=main beneath JaasMBean.QUALIFIER.
		return JaasMBean.QUALIFIER.qualifier("realm", getObjectId());
	}


	@Override
	public String getJMXSubQualifier() {
		// Must stay in step with getJMXQualifier: for id main the result is SUBQUALIFIER followed
		// by ",realm=main".
		return JaasMBean.SUBQUALIFIER.concat(",realm=").concat(getObjectId());
	}


}
