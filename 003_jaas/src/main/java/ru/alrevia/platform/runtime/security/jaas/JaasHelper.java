package ru.alrevia.platform.runtime.security.jaas;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.BackingEngineService;

/**
 * The JAAS realms and backing engine factories of the framework, as JaasObjectRuntime binds them.
 */
public class JaasHelper {

    /**
     * One shared instance, so the realms and factories that JaasObjectRuntime binds are the ones
     * getBackingEngine sees.
     */
    private static final JaasHelper INSTANCE = new JaasHelper();

    protected final Map<String, JaasRealm> realms = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a loop over the factories sees a snapshot while factories bind and unbind.
     */
    protected final List<BackingEngineFactory> factories = new CopyOnWriteArrayList<>();

    public static JaasHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A login module's id: its realm and the simple name of its class, e.g.
     * "karaf.PropertiesLoginModule".
     */
    public static String getModuleId(String realmName, AppConfigurationEntry entry) {
        String moduleClass = getModuleClass(entry);
        // Realm "karaf" with class
        // "org.apache.karaf.jaas.modules.properties.PropertiesLoginModule" gives
        // "karaf.PropertiesLoginModule". A name with no dot is kept whole.
        return realmName + "." + moduleClass.substring(moduleClass.lastIndexOf('.') + 1);
    }

    /**
     * The class of the login module, behind Karaf's proxy login module where there is one.
     */
    public static String getModuleClass(AppConfigurationEntry entry) {
        // Karaf's proxy login module names the real class in this option.
        Object moduleClass = entry.getOptions().get(ProxyLoginModule.PROPERTY_MODULE);
        return moduleClass != null ? moduleClass.toString() : entry.getLoginModuleName();
    }

    /**
     * The backing engine that the factory serving the login module builds with its options.
     */
    public BackingEngine getBackingEngine(String realmName, String moduleId) {
        JaasRealm realm = realms.get(realmName);
        // An unknown realm has no entries, so the call ends in the exception below.
        for (AppConfigurationEntry entry : realm == null ? new AppConfigurationEntry[0] : realm.getEntries()) {
            if (getModuleId(realmName, entry).equals(moduleId)) {
                // A new service per matching entry, built from the factories bound right now.
                BackingEngineService engines = new BackingEngineService();
                engines.setEngineFactories(factories);
                BackingEngine engine = engines.get(entry);
                // Two modules of the same class in one realm share an id; the first one that
                // yields an engine wins.
                if (engine != null) return engine;
            }
        }
        throw new IllegalArgumentException(String.format("No backing engine for module [%s] of realm [%s]", moduleId, realmName));
    }
}
