/*
 * Registered as an OSGi service through the component annotation, it lets Karaf obtain a backing
 * engine for the login module named by getModuleClass().
 */
package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import java.util.Map;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.osgi.service.component.annotations.Component;

/**
 * Binds AlreviaLegacyLoginModule to the shared engine. Options are ignored.
 */
@Component(service = BackingEngineFactory.class)
public class AlreviaLegacyBackingEngineFactory implements BackingEngineFactory {

    @Override
    public String getModuleClass() {
        return AlreviaLegacyLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {
        // Every call returns the one static instance, so all realms share it.
        return AlreviaLegacyBackingEngine.INSTANCE;
    }

}
