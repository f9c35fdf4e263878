/*
 * Declares the JAAS container bean and the naming constants that the JAAS beans share. The
 * qualifier constants place the container, and realm beans beneath it, in the management tree. The
 * type strings are what the factory and the runtime-type annotations use to recognise realms and
 * login modules. The three operations take a realm id or name and drive that realm's lifecycle.
 */
package ru.alrevia.platform.core.management.jaas;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

/**
 * JAAS MBean Interface
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface JaasMBean extends AlreviaRuntimeObjectContainerMBean {

    /**
     * Adds a security section and a jaas security attribute to the runtime qualifier; realm beans
     * add a realm key on top of this.
     */
    Qualifier QUALIFIER = ManagementCore.Q_RUNTIME.qualifier("section", "security").attribute("security", "jaas");
    /**
     * Cuts the runtime qualifier's value plus the one separator character that follows it. For a
     * value of the form runtime prefix, separator, rest, only the rest remains, and both the
     * container and realm sub-qualifiers are built from it.
     */
    String SUBQUALIFIER = QUALIFIER.getValue().substring(ManagementCore.Q_RUNTIME.getValue().length() + 1);

    /**
     * Both type names fall under the factory's "alrevia.security.jaas.*" pattern.
     */
    String TYPE_REALM = "alrevia.security.jaas.realm";
    /**
     * Login modules with and without a backing engine share this single type; the factory
     * distinguishes them by an attribute.
     */
    String TYPE_LOGINMODULE = "alrevia.security.jaas.loginmodule";


    @Operation(desc = "Start realm")
    void startJaasRealm(@Parameter(name = "idOrName", desc = "Id or name of the realm") String idOrName) throws Exception;

    @Operation(desc = "Stop realm")
    void stopJaasRealm(@Parameter(name = "idOrName", desc = "Id or name of the realm") String idOrName) throws Exception;

    /**
     * The implementation uses the manager's forced uninstall, just as stop is forced.
     */
    @Operation(desc = "Uninstall realm")
    void uninstallJaasRealm(@Parameter(name = "idOrName", desc = "Id or name of the realm") String idOrName) throws Exception;
}
