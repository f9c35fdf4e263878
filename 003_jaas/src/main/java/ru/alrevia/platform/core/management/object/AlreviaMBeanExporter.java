/*
 * Bound factories are kept in a set, and what each has registered is kept in a map. Nothing is
 * exported until activate stores the BundleContext, so factories bound earlier get exported by
 * activate's exportAll. The object listener re-exports every factory after each object change, and
 * each export first withdraws that factory's earlier services. The public and listener entry
 * points are synchronized on this instance, and export and unexport run inside them. deactivate
 * removes the listener before unexporting, then clears the context so later bindings are only
 * recorded.
 */
package ru.alrevia.platform.core.management.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.DynamicMBean;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Hands every MBean factory's MBeans to JMX, and again after each change of the runtime objects:
 * each is registered as a service with jmx.objectname set to its qualifier's value, which Karaf's
 * JMX whiteboard exports.
 */
@Component(immediate = true)
public class AlreviaMBeanExporter {

    @Reference
    public AlreviaObjectService alreviaObjectService;

    /**
     * Null before activate and after deactivate, and used as the sign that exporting is allowed.
     */
    protected BundleContext bundleContext;
    protected final Set<AlreviaRuntimeObjectMBeanFactory> factories = new HashSet<>();
    /**
     * Holds each factory's current registrations, so a re-export replaces them instead of adding
     * duplicates.
     */
    protected final Map<AlreviaRuntimeObjectMBeanFactory, List<ServiceRegistration<?>>> registrations = new HashMap<>();
    /**
     * Kept in a field because each evaluation of this::exportAll makes a new object. Removal in
     * deactivate needs the same instance that was added.
     */
    private final Runnable listener = this::exportAll;

    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        alreviaObjectService.addObjectsListener(listener);
        exportAll();
    }

    @Deactivate
    public synchronized void deactivate() {
        alreviaObjectService.removeObjectsListener(listener);
        // Iterates over a copy because unexport removes keys from registrations.
        new ArrayList<>(registrations.keySet()).forEach(this::unexport);
        bundleContext = null;
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeFactory")
    public synchronized void addFactory(AlreviaRuntimeObjectMBeanFactory factory) {
        factories.add(factory);
        if (bundleContext != null) export(factory);
    }

    public synchronized void removeFactory(AlreviaRuntimeObjectMBeanFactory factory) {
        factories.remove(factory);
        unexport(factory);
    }

    protected synchronized void exportAll() {
        if (bundleContext != null) factories.forEach(this::export);
    }

    /**
     * Replaces what the factory exported before with the MBeans of createMBeans() and those of
     * the objects whose types it supports.
     */
    protected void export(AlreviaRuntimeObjectMBeanFactory factory) {
        // Withdrawing first keeps a re-export from registering a second service under the same
        // object name.
        unexport(factory);
        List<AlreviaRuntimeItemMBean> mbeans = new ArrayList<>(factory.createMBeans());
        for (AlreviaRuntimeObject object : alreviaObjectService.getObjects()) {
            // createMBean is asked only for supported types, and null results are skipped.
            AlreviaRuntimeObjectMBean mbean = supports(factory, object.getType()) ? factory.createMBean(object) : null;
            if (mbean != null) mbeans.add(mbean);
        }
        List<ServiceRegistration<?>> list = new ArrayList<>();
        for (AlreviaRuntimeItemMBean mbean : mbeans) {
            Hashtable<String, Object> properties = new Hashtable<>();
            properties.put("jmx.objectname", mbean.getJMXQualifier().getValue());
            // Each MBean must also be a DynamicMBean, or this cast throws ClassCastException.
            list.add(bundleContext.registerService(DynamicMBean.class, (DynamicMBean) mbean, properties));
        }
        registrations.put(factory, list);
    }

    protected void unexport(AlreviaRuntimeObjectMBeanFactory factory) {
        for (ServiceRegistration<?> registration : registrations.getOrDefault(factory, List.of())) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the bundle
            }
        }
        registrations.remove(factory);
    }

    protected static boolean supports(AlreviaRuntimeObjectMBeanFactory factory, String type) {
        // MBeanFactory is not @Inherited, so the annotation must sit on the concrete factory
        // class. A factory without it supports no type.
        MBeanFactory info = factory.getClass().getAnnotation(MBeanFactory.class);
        for (String pattern : info == null ? new String[0] : info.supportedTypes()) {
            // The pattern "realm*" becomes \Qrealm\E.*\Q\E, which matches "realm" and "realmX".
            // Every other character is matched literally.
            if (type.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"))) return true;
        }
        return false;
    }
}
