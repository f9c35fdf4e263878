package ru.alrevia.platform.base.objects;

import java.util.Collection;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Finds runtime objects and tells of their changes.
 */
public interface AlreviaObjectService {

    /**
     * The object of the type with that full id or id; throws IllegalArgumentException when none.
     */
    AlreviaRuntimeObject findObject(String idOrName, String type);

    /**
     * The known objects, ghosts included.
     */
    Collection<AlreviaRuntimeObject> getObjects();

    /**
     * The listener runs after each change of the objects.
     */
    void addObjectsListener(Runnable listener);

    /**
     * Takes off only the very instance that was added, so callers keep that instance.
     */
    void removeObjectsListener(Runnable listener);
}
