/*
 * OSGi component that publishes the JAAS realm named alrevia with a single required entry. The
 * entry names Karaf's ProxyLoginModule and passes the module class name and this bundle's id as
 * options. This lets the proxy load AlreviaLegacyLoginModule from this bundle at login time.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.config.JaasRealm;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The JAAS realm "alrevia": AlreviaLegacyLoginModule, loaded through Karaf's proxy login module.
 */
@Component(service = JaasRealm.class, immediate = true)
public class AlreviaLegacyRealm implements JaasRealm {

    public static final String REALM_NAME = "alrevia";

    private AppConfigurationEntry[] entries;

    @Activate
    public void activate(BundleContext bundleContext) {
        Map<String, Object> options = new HashMap<>();
        // The bundle context is stored under its class name, so it can be read back from the
        // options at login.
        options.put(BundleContext.class.getName(), bundleContext);
        options.put(ProxyLoginModule.PROPERTY_MODULE, AlreviaLegacyLoginModule.class.getName());
        options.put(ProxyLoginModule.PROPERTY_BUNDLE, Long.toString(bundleContext.getBundle().getBundleId()));
        entries = new AppConfigurationEntry[] { new AppConfigurationEntry(ProxyLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
    }

    @Override
    public String getName() {
        return REALM_NAME;
    }

    @Override
    public int getRank() {
        return 0;
    }

    @Override
    public AppConfigurationEntry[] getEntries() {
        // Returns the array built in activate, which is null before activation.
        return entries;
    }
}
