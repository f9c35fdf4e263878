package ru.alrevia.platform.objects.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object of the platform runtime: a type, an id unique within it, attributes, and the
 * subordinate relations in which it is the subordinate. A ghost is an object whose source has
 * left, kept known so that it can come back.
 */
public class AlreviaRuntimeObject {

    protected final String type;
    protected final String id;
    /**
     * A ConcurrentHashMap, so a null name or value throws NullPointerException.
     */
    protected final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Returned as is by the getter; callers add relations through it.
     */
    protected final List<AlreviaRuntimeRelation> incomingSubordRelations = new ArrayList<>();
    /**
     * Volatile, so readers on other threads see the flag that refresh sets.
     */
    protected volatile boolean ghost;

    public AlreviaRuntimeObject(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getObjectFullId() {
        // Type "realm" with id "karaf" gives "realm:karaf", the key under which JaasObjectRuntime
        // keeps the object.
        return type + ":" + id;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public List<AlreviaRuntimeRelation> getIncomingSubordRelations() {
        return incomingSubordRelations;
    }

    public boolean isGhost() {
        return ghost;
    }

    public void setGhost(boolean ghost) {
        this.ghost = ghost;
    }
}
