/*
 * Exercises the JMX layer over the JAAS runtime: realm, login-module and container MBeans are
 * built from a JaasObjectRuntime and exported through a mocked OSGi BundleContext. Setup registers
 * one realm backed by a temporary users.properties file, then activates the exporter, whose
 * registrations land in the exported map keyed by JMX object name. The tests then call those
 * MBeans directly, checking the exported names and attributes, user and role management written
 * through to the file, bundle-driven realm lifecycle, the factory's choice of module MBean, and
 * the JMX qualifiers.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Map;
import java.util.TreeMap;

import javax.management.DynamicMBean;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesLoginModule;
import org.apache.karaf.jaas.modules.publickey.PublickeyLoginModule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.platform.core.management.jaas.JaasLoginModuleWithBackingEngineMBean;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.object.AlreviaMBeanExporter;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;
import ru.alrevia.platform.runtime.security.jaas.JaasObjectRuntime;

class JaasMBeanTest {

    /**
     * Object name the tests expect for the container MBean; the realm MBean appends
     * ",realm=<name>" to it.
     */
    static final String JAAS = "ru.alrevia.esb:localNode=0.0.0.0,group=runtime,section=security,security=jaas";

    @TempDir
    Path folder;
    Path users;
    /**
     * Filled by the mocked registerService and emptied by the matching unregister, so it mirrors
     * what is exported at any moment; a TreeMap keeps the keys ordered.
     */
    Map<String, DynamicMBean> exported = new TreeMap<>();
    JaasObjectRuntime runtime = new JaasObjectRuntime();
    JaasMbeanImpl jaas;
    /**
     * Bundle returned by the realm's service reference; the lifecycle test verifies the stop,
     * start and uninstall calls made on it.
     */
    Bundle bundle = mock(Bundle.class);
    JaasRealm karaf;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void runtimeWithTheKarafRealm() throws Exception {
        BundleContext context = mock(BundleContext.class);
        // Captures each DynamicMBean registration: the third argument is the service properties
        // dictionary, and its "jmx.objectname" entry becomes the map key.
        when(context.registerService(eq(DynamicMBean.class), any(DynamicMBean.class), any())).thenAnswer(call -> {
            String name = (String) ((Dictionary<String, Object>) call.getArgument(2)).get("jmx.objectname");
            exported.put(name, call.getArgument(1));
            ServiceRegistration<?> registration = mock(ServiceRegistration.class);
            // Unregistering removes the same name again, so an MBean the exporter drops also
            // disappears from exported, which the uninstall test relies on.
            org.mockito.Mockito.doAnswer(c -> exported.remove(name)).when(registration).unregister();
            return registration;
        });
        // Holds one user line and one group line; the escaped colon keeps "_g_:admingroup" a
        // single properties key. The login modules read this path through their "users" option.
        users = Files.writeString(folder.resolve("users.properties"), "karaf = karaf,_g_:admingroup\n_g_\\:admingroup = group,admin\n");
        karaf = realm("karaf", PropertiesLoginModule.class, PublickeyLoginModule.class);
        ServiceReference<JaasRealm> reference = mock(ServiceReference.class);
        when(reference.getBundle()).thenReturn(bundle);
        // The realm and the properties backing engine factory are added to the runtime before the
        // exporter activates, and the first test expects their MBeans to exist right after setup.
        runtime.addRealm(karaf, reference);
        runtime.addBackingEngineFactory(new PropertiesBackingEngineFactory());

        jaas = new JaasMbeanImpl();
        jaas.alreviaObjectService = runtime;
        // The runtime also serves as the object manager; this field is set through reflection
        // rather than by assignment.
        Field manager = JaasMbeanImpl.class.getDeclaredField("alreviaRuntimeObjectManager");
        manager.setAccessible(true);
        manager.set(jaas, runtime);
        JaasMBeanFactory factory = new JaasMBeanFactory();
        factory.jaasMBean = jaas;
        AlreviaMBeanExporter exporter = new AlreviaMBeanExporter();
        exporter.alreviaObjectService = runtime;
        exporter.addFactory(factory);
        // Activation with the mocked context routes every registration into exported.
        exporter.activate(context);
    }

    JaasRealm realm(String name, Class<?>... modules) {
        // Each module class becomes a ProxyLoginModule entry marked REQUIRED. The entry names the
        // real module under ProxyLoginModule.PROPERTY_MODULE and points "users" at the temporary
        // file, so passing two classes yields two entries and therefore two module MBeans.
        AppConfigurationEntry[] entries = Arrays.stream(modules).map(m -> new AppConfigurationEntry(ProxyLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of(ProxyLoginModule.PROPERTY_MODULE, m.getName(), "users", users.toString())))
                .toArray(AppConfigurationEntry[]::new);
        JaasRealm realm = mock(JaasRealm.class);
        when(realm.getName()).thenReturn(name);
        when(realm.getEntries()).thenReturn(entries);
        return realm;
    }

    @Test
    void containerRealmAndModuleMBeansAreExported() throws Exception {
        // Module MBeans are named by realm and simple class name, e.g.
        // "karaf.PropertiesLoginModule", and sit outside the security section of the container
        // name.
        String modules = "ru.alrevia.esb:localNode=0.0.0.0,group=runtime,module=karaf.";
        assertEquals(Arrays.asList(modules + "PropertiesLoginModule", modules + "PublickeyLoginModule", JAAS, JAAS + ",realm=karaf"),
                exported.keySet().stream().sorted().toList());
        assertEquals("karaf", exported.get(JAAS + ",realm=karaf").getAttribute("Name"));
        assertEquals(1, exported.get(JAAS + ",realm=karaf").getMBeanInfo().getAttributes().length);
        // Only the properties module gets a backing engine from the registered factory, so only it
        // reports BackingEngineDriven as true.
        assertEquals(true, exported.get(modules + "PropertiesLoginModule").getAttribute("BackingEngineDriven"));
        assertEquals(false, exported.get(modules + "PublickeyLoginModule").getAttribute("BackingEngineDriven"));
        assertEquals(3, exported.get(JAAS).getMBeanInfo().getOperations().length);
    }

    @Test
    void propertiesModuleManagesUsersRolesAndProfile() throws Exception {
        JaasLoginModuleWithBackingEngineMBean module = (JaasLoginModuleWithBackingEngineMBean) exported.get("ru.alrevia.esb:localNode=0.0.0.0,group=runtime,module=karaf.PropertiesLoginModule");
        module.addUser("ann", "pw");
        module.addRole("ann", "viewer");
        module.associateProfile("ann", "ops");
        // Users come back as a JSON-like array in file order, with the existing karaf user first.
        assertEquals("[{\"name\":\"karaf\"}, {\"name\":\"ann\"}]", module.listUsers());
        assertEquals("[{\"name\":\"viewer\"}]", module.listRolesForUser("ann"));
        assertEquals("ops", module.getAssociatedProfile("ann"));
        // The profile is stored as a "PROFILE_" role on the user's line, after the password and
        // roles.
        assertTrue(Files.readString(users).contains("ann = pw,viewer,PROFILE_ops"), Files.readString(users));
        module.associateProfile("ann", "dev");
        assertEquals("dev", module.getAssociatedProfile("ann"));
        // An empty profile name clears the association, and reading it back gives an empty string
        // rather than null.
        module.associateProfile("ann", "");
        assertEquals("", module.getAssociatedProfile("ann"));
        module.deleteUser("ann");
        assertFalse(Files.readString(users).contains("ann"));
    }

    @Test
    void realmsStartStopAndUninstallThroughTheirBundle() throws Exception {
        // Stopping goes through the bundle that registered the realm's service reference.
        jaas.stopJaasRealm("karaf");
        verify(bundle).stop();
        // Removing the realm leaves a ghost object in the runtime, which can still be started by
        // name.
        runtime.removeRealm(karaf);
        assertTrue(runtime.findObject("karaf", JaasMBean.TYPE_REALM).isGhost());
        // The name may carry the realm type as a prefix, separated by a colon.
        jaas.startJaasRealm(JaasMBean.TYPE_REALM + ":karaf");
        verify(bundle).start();
        jaas.uninstallJaasRealm("karaf");
        verify(bundle).uninstall();
        // Uninstall drops the realm MBean and both module MBeans, leaving only the container.
        assertEquals(Arrays.asList(JAAS), exported.keySet().stream().toList());
        // After uninstall the realm object is gone rather than ghosted, so starting it fails with
        // the lookup message below.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> jaas.startJaasRealm("karaf"));
        assertEquals("Object [karaf] of type [alrevia.security.jaas.realm] not found", e.getMessage());
    }

    @Test
    void factoryChoosesTheModuleMBeanByBackendEnabled() {
        JaasMBeanFactory factory = new JaasMBeanFactory();
        // Each row pairs a backendEnabled value with the expected choice: the string "TRUE" and
        // Boolean true select the backing-engine variant, while "yes" and an absent attribute do
        // not.
        for (Object[] value : new Object[][] { { "TRUE", true }, { true, true }, { "yes", false }, { null, false } }) {
            AlreviaRuntimeObject module = new AlreviaRuntimeObject(JaasMBean.TYPE_LOGINMODULE, "m");
            if (value[0] != null) module.setAttribute("backendEnabled", value[0]);
            Object mbean = factory.createMBean(module);
            assertEquals(value[1], mbean instanceof JaasLoginModuleWithBackingEngineMBeanImpl, String.valueOf(value[0]));
            // Both variants share the superclass of JaasLoginModuleMBeanImpl.
            assertInstanceOf(JaasLoginModuleMBeanImpl.class.getSuperclass(), mbean);
        }
        // Objects of any other type get no MBean.
        assertNull(factory.createMBean(new AlreviaRuntimeObject("other", "x")));
    }

    @Test
    void moduleWithoutALiveRealmHasNoEngine() throws Exception {
        AlreviaRuntimeObject module = new AlreviaRuntimeObject(JaasMBean.TYPE_LOGINMODULE, "karaf.PropertiesLoginModule");
        JaasLoginModuleWithBackingEngineMBeanImpl mbean = new JaasLoginModuleWithBackingEngineMBeanImpl(module);
        // A module with no incoming relation to a realm has no engine to use.
        assertThrows(UnsupportedOperationException.class, () -> mbean.listUsers());
        AlreviaRuntimeObject ghost = new AlreviaRuntimeObject(JaasMBean.TYPE_REALM, "karaf");
        ghost.setGhost(true);
        // The realm is linked as a subordinate relation, but while it is a ghost the module still
        // reports no bound engine.
        module.getIncomingSubordRelations().add(new AlreviaRuntimeRelation(ghost));
        assertEquals("Backing engine not bound", assertThrows(UnsupportedOperationException.class, () -> mbean.listUsers()).getMessage());
        ghost.setGhost(false);
        // Once the realm is live, the listing matches the setup's users file, which holds only
        // karaf.
        assertEquals("[{\"name\":\"karaf\"}]", mbean.listUsers());
    }

    @Test
    void realmMBeanNestsUnderTheJaasQualifier() throws Exception {
        JaasRealmMBeanImpl realm = new JaasRealmMBeanImpl(runtime.findObject("karaf", JaasMBean.TYPE_REALM));
        assertEquals(JAAS + ",realm=karaf", realm.getJMXQualifier().getValue());
        // The sub-qualifier keeps only the section part of the name and appends the realm to the
        // container's own sub-qualifier.
        assertEquals("section=security,security=jaas,realm=karaf", realm.getJMXSubQualifier());
        assertEquals("section=security,security=jaas", jaas.getJMXSubQualifier());
    }
}
