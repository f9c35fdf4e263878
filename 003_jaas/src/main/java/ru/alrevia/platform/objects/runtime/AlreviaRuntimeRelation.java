package ru.alrevia.platform.objects.runtime;

/**
 * A subordinate relation, seen from its subordinate: the main object it belongs to.
 */
public class AlreviaRuntimeRelation {

    /**
     * The main object, not the subordinate; the subordinate keeps this relation in its own list.
     */
    protected final AlreviaRuntimeObject main;

    public AlreviaRuntimeRelation(AlreviaRuntimeObject main) {
        this.main = main;
    }

    public AlreviaRuntimeObject getMain() {
        return main;
    }
}
