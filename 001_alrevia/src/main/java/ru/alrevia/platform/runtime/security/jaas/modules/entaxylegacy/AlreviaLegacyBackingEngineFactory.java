package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import java.util.Map;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;

/**
 * Binds AlreviaLegacyLoginModule to the shared engine. Options are ignored.
 */
public class AlreviaLegacyBackingEngineFactory implements BackingEngineFactory {

    @Override
    public String getModuleClass() {
        return AlreviaLegacyLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {
        return AlreviaLegacyBackingEngine.INSTANCE;
    }

}
