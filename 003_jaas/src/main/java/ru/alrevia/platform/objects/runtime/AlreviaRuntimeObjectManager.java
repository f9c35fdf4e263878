package ru.alrevia.platform.objects.runtime;

/**
 * Acts on runtime objects, named by their full ids.
 */
public interface AlreviaRuntimeObjectManager {

    /**
     * Every method takes the full id "type:id" that getObjectFullId builds.
     */
    void start(String objectFullId) throws Exception;

    void stopForced(String objectFullId) throws Exception;

    void uninstallForced(String objectFullId) throws Exception;
}
