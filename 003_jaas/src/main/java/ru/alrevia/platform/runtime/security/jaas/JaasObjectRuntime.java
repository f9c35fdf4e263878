/*
 * Each bind or unbind of a realm or a backing engine factory updates the shared JaasHelper maps
 * and then calls refresh. refresh rebuilds the object map and then runs the listeners. Realm
 * objects are created once and kept, so a realm whose service is gone is only marked a ghost.
 * Login module objects are built anew on every refresh and replace the earlier ones under the same
 * full id. The bundles map records which bundle supplied each realm name, and start, stop and
 * uninstall look it up there.
 */
package ru.alrevia.platform.runtime.security.jaas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

/**
 * The runtime objects over Karaf's JaasRealm services: each realm, and each of its login modules
 * subordinate to it, with backendEnabled where a BackingEngineFactory serves the module's class.
 * A realm whose service leaves stays as a ghost. Start, stop and uninstall act on the bundle that
 * provides the realm.
 */
@Component(service = { AlreviaObjectService.class, AlreviaRuntimeObjectManager.class }, immediate = true)
public class JaasObjectRuntime implements AlreviaObjectService, AlreviaRuntimeObjectManager {

    // Set true when some bound factory's getModuleClass equals the login module's class, behind
    // Karaf's proxy where one is used.
    public static final String ATTR_BACKEND_ENABLED = "backendEnabled";

    // This is the shared singleton, so JaasHelper.getBackingEngine sees the same realms and
    // factories bound here.
    protected final JaasHelper jaas = JaasHelper.getInstance();
    // Keyed by full id, type:id, which makes ids unique within a type.
    protected final Map<String, AlreviaRuntimeObject> objects = new ConcurrentHashMap<>();
    // Keyed by realm name. removeRealm leaves the entry in place, so a ghost realm can still be
    // started. Only uninstallForced removes it.
    protected final Map<String, Bundle> bundles = new ConcurrentHashMap<>();
    // Copy-on-write, so listeners can be added or removed while refresh is running them.
    protected final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeRealm")
    public void addRealm(JaasRealm realm, ServiceReference<JaasRealm> reference) {
        jaas.realms.put(realm.getName(), realm);
        bundles.put(realm.getName(), reference.getBundle());
        refresh();
    }

    public void removeRealm(JaasRealm realm) {
        // The two-argument remove only drops the entry if it still maps to this instance. If a
        // newer realm of the same name was bound first, that one is kept.
        jaas.realms.remove(realm.getName(), realm);
        refresh();
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeBackingEngineFactory")
    public void addBackingEngineFactory(BackingEngineFactory factory) {
        jaas.factories.add(factory);
        refresh();
    }

    public void removeBackingEngineFactory(BackingEngineFactory factory) {
        jaas.factories.remove(factory);
        refresh();
    }

    protected synchronized void refresh() {
        for (AlreviaRuntimeObject object : objects.values()) {
            // For example, after the "karaf" realm is unbound, its realm object stays with ghost
            // true. The flag goes back to false when a realm of that name is bound again.
            if (JaasMBean.TYPE_REALM.equals(object.getType())) object.setGhost(!jaas.realms.containsKey(object.getId()));
        }
        for (JaasRealm realm : jaas.realms.values()) {
            // computeIfAbsent keeps the same realm object across refreshes, so its ghost flag
            // persists and the module relations point at the object that stays in the map.
            AlreviaRuntimeObject realmObject = objects.computeIfAbsent(JaasMBean.TYPE_REALM + ":" + realm.getName(),
                    fullId -> new AlreviaRuntimeObject(JaasMBean.TYPE_REALM, realm.getName()));
            for (AppConfigurationEntry entry : realm.getEntries()) {
                // For realm "karaf" and a class ending in PropertiesLoginModule, the id is
                // "karaf.PropertiesLoginModule".
                AlreviaRuntimeObject module = new AlreviaRuntimeObject(JaasMBean.TYPE_LOGINMODULE, JaasHelper.getModuleId(realm.getName(), entry));
                module.setAttribute(ATTR_BACKEND_ENABLED, jaas.factories.stream().anyMatch(f -> f.getModuleClass().equals(JaasHelper.getModuleClass(entry))));
                module.getIncomingSubordRelations().add(new AlreviaRuntimeRelation(realmObject));
                objects.put(module.getObjectFullId(), module);
            }
        }
        // The listeners run inside the synchronized refresh, after the map is updated, so they see
        // this refresh's objects.
        listeners.forEach(Runnable::run);
    }

    @Override
    public Collection<AlreviaRuntimeObject> getObjects() {
        // Returns a snapshot, so callers can iterate while refresh changes the map.
        return new ArrayList<>(objects.values());
    }

    @Override
    public void addObjectsListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void removeObjectsListener(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public AlreviaRuntimeObject findObject(String idOrName, String type) {
        return objects.values().stream()
                .filter(o -> o.getType().equals(type) && (o.getId().equals(idOrName) || o.getObjectFullId().equals(idOrName)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Object [%s] of type [%s] not found", idOrName, type)));
    }

    @Override
    public void start(String objectFullId) throws Exception {
        // The lookup goes through bundles by the object's id, which holds realm names. Starting
        // acts on the whole providing bundle.
        bundle(objectFullId).start();
    }

    @Override
    public void stopForced(String objectFullId) throws Exception {
        bundle(objectFullId).stop();
    }

    @Override
    public void uninstallForced(String objectFullId) throws Exception {
        // bundle() throws for an unknown full id before realm is ever dereferenced.
        AlreviaRuntimeObject realm = objects.get(objectFullId);
        bundle(objectFullId).uninstall();
        bundles.remove(realm.getId());
        // Removes the realm and every object whose relation points at that same realm instance,
        // which means its login modules. If the realm's service is still bound, the refresh below
        // creates the objects again.
        objects.values().removeIf(o -> o == realm || o.getIncomingSubordRelations().stream().anyMatch(r -> r.getMain() == realm));
        refresh();
    }

    protected Bundle bundle(String objectFullId) {
        AlreviaRuntimeObject object = objects.get(objectFullId);
        // A missing object or a name with no recorded bundle both end in IllegalArgumentException.
        Bundle bundle = object == null ? null : bundles.get(object.getId());
        if (bundle == null) throw new IllegalArgumentException(String.format("No bundle provides [%s]", objectFullId));
        return bundle;
    }
}
