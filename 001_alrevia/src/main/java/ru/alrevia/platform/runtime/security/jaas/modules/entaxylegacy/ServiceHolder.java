package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;

/**
 * Immediate, so activation runs as soon as the mandatory BasicAuthService is available. Until then,
 * and again once it is gone and the component deactivated, getInstance() returns null.
 */
@Component(
        immediate = true
        )
public class ServiceHolder {

    private static ServiceHolder INSTANCE;

    public static ServiceHolder getInstance() {
        return INSTANCE;
    }

    @Activate
    public void activate() {
        INSTANCE = this;
    }

    @Deactivate
    public void deactivate() {
        INSTANCE = null;
    }

    /**
     * Dynamic greedy binding may swap in a better-ranked service without reactivation. The field
     * is volatile so readers see the new reference.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile BasicAuthService basicAuthService;

    public BasicAuthService getBasicAuthService() {
        return basicAuthService;
    }
}
