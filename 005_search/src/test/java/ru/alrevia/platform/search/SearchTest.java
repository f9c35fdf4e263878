/*
 * Tests the search module against an OsgiSearchProvider fed by a mocked BundleContext holding
 * three bundles and one service. Setup activates the provider and binds it into SearchServiceImpl.
 * The Karaf shell commands, the completer and the search MBean then get that service injected by
 * reflection. Shell commands run with System.out and System.err captured, so the tests can check
 * printed tables, attribute lists and error lines, as well as provider ranking and the provider's
 * checks on type and filter.
 */
package ru.alrevia.platform.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

import org.apache.karaf.bundle.core.BundleInfo;
import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.shell.api.action.Action;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.platform.search.impl.SearchServiceImpl;
import ru.alrevia.platform.search.jmx.impl.SearchMBeanImpl;
import ru.alrevia.platform.search.provider.OsgiSearchProvider;
import ru.alrevia.platform.search.shell.ProvidersList;
import ru.alrevia.platform.search.shell.Search;
import ru.alrevia.platform.search.shell.StandardAttributes;
import ru.alrevia.platform.search.shell.support.ObjectTypeCompleter;

class SearchTest {

    SearchServiceImpl service = new SearchServiceImpl();
    OsgiSearchProvider provider = new OsgiSearchProvider();
    BundleContext context = mock(BundleContext.class);

    @BeforeEach
    void bindOsgiProvider() throws Exception {
        // Two symbolic names start with org.apache.karaf.shell and one does not, so a wildcard
        // filter separates them; ids run from 1 to 3.
        Bundle[] bundles = { bundle(1, "org.apache.karaf.shell.core"), bundle(2, "org.apache.karaf.shell.ssh"), bundle(3, "other") };
        when(context.getBundles()).thenReturn(bundles);
        ServiceReference<?> ref = mock(ServiceReference.class);
        // The single service has id 7, two object classes and one custom property, and is
        // registered by bundle 1.
        when(ref.getProperty(Constants.SERVICE_ID)).thenReturn(7L);
        when(ref.getProperty(Constants.OBJECTCLASS)).thenReturn(new String[] { "org.osgi.service.event.EventAdmin", "x.Other" });
        when(ref.getPropertyKeys()).thenReturn(new String[] { Constants.SERVICE_ID, Constants.OBJECTCLASS, "custom" });
        when(ref.getProperty("custom")).thenReturn("value");
        when(ref.getBundle()).thenReturn(bundles[0]);
        // Only this exact filter string returns the reference; any other filter gets the mock's
        // default answer.
        when(context.getAllServiceReferences(null, "(objectClass=*EventAdmin)")).thenReturn(new ServiceReference<?>[] { ref });
        BundleService bundleService = mock(BundleService.class);
        BundleInfo info = mock(BundleInfo.class);
        when(info.getUpdateLocation()).thenReturn("mvn:test/test/1");
        // Every bundle reports the same update location, which the bundle search shows as an
        // attribute.
        when(bundleService.getInfo(any())).thenReturn(info);
        // The field is set by reflection rather than through a setter or assignment.
        inject(provider, "bundleService", bundleService);
        ComponentContext componentContext = mock(ComponentContext.class);
        when(componentContext.getBundleContext()).thenReturn(context);
        // The provider takes its BundleContext from the component context at activation, so
        // activation comes before binding.
        provider.activate(componentContext);
        service.bindProvider(provider, Map.of());
    }

    static Bundle bundle(long id, String name) {
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleId()).thenReturn(id);
        when(bundle.getSymbolicName()).thenReturn(name);
        // Each bundle carries a Bundle-Version header ending in its id, e.g. "4.4.2" for bundle 2.
        Hashtable<String, String> headers = new Hashtable<>(Map.of("Bundle-Version", "4.4." + id));
        when(bundle.getHeaders()).thenReturn(headers);
        return bundle;
    }

    static void inject(Object target, String name, Object value) throws Exception {
        // Walks from the concrete class up through its superclasses until one declares the field.
        // The name must exist somewhere in the hierarchy; otherwise getSuperclass eventually
        // yields null and the loop fails.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
    }

    /** Runs the command as the Karaf shell does; returns what it printed, stderr after "ERR:". */
    String run(Action command, Object... fields) throws Exception {
        // Every command gets the bound search service; the remaining arguments are name/value
        // pairs for its option fields.
        inject(command, "searchService", service);
        for (int i = 0; i < fields.length; i += 2) {
            inject(command, (String) fields[i], fields[i + 1]);
        }
        // The original streams are kept so the finally block can restore them even when the
        // command throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            command.execute();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Standard output comes first, then "ERR:" and standard error, so a test can detect error
        // output with startsWith.
        return bytes + (errBytes.size() > 0 ? "ERR:" + errBytes : "");
    }

    @Test
    void searchPrintsMatchingBundlesWithEveryAttribute() throws Exception {
        String out = run(new Search(), "type", "bundle", "filter", "(symbolicName=org.apache.karaf.shell*)");
        assertTrue(out.contains("org.apache.karaf.shell.core") && out.contains("org.apache.karaf.shell.ssh"), out);
        assertFalse(out.contains("other"), out);
        // The printed attributes include headers prefixed "header." and the update location from
        // BundleService.
        assertTrue(out.contains("header.Bundle-Version") && out.contains("mvn:test/test/1") && out.contains("4.4.2"), out);
    }

    @Test
    void searchShowsChosenColumnsOrNamesOnly() throws Exception {
        // The duplicated symbolicName is shown once, and the header line lists the columns in
        // first-seen order.
        String out = run(new Search(), "type", "bundle", "filter", "(id=1)", "attributes", new ArrayList<>(List.of("symbolicName", "id", "symbolicName")));
        String[] lines = out.split("\n");
        assertTrue(lines[0].matches("symbolicName\\s+. id\\s*"), lines[0]);
        assertTrue(lines[2].matches("org.apache.karaf.shell.core . 1\\s*"), lines[2]);

        out = run(new Search(), "type", "bundle", "filter", "(id=1)", "attributeNamesOnly", true);
        // Attribute names print one per line, in the provider's order.
        assertEquals(List.of("id", "symbolicName", "location", "lastModified", "header.Bundle-Version"), Arrays.asList(out.split("\n")));
    }

    @Test
    void searchFindsServicesAndSplitsListsUnlessAsked() throws Exception {
        String out = run(new Search(), "type", "service", "filter", "(objectClass=*EventAdmin)");
        // Services show the owning bundle's id as "service.id.bundleId", along with their custom
        // properties.
        assertTrue(out.contains("service.id.bundleId") && out.contains("custom") && out.contains("value"), out);
        // By default a list value is split: the first element stays on the attribute's line and
        // the next one gets a continuation line of its own.
        assertTrue(out.lines().anyMatch(l -> l.contains("org.osgi.service.event.EventAdmin") && !l.contains("x.Other")), out);
        assertTrue(out.lines().anyMatch(l -> l.matches("\\s+. x.Other.*")), out);

        out = run(new Search(), "type", "service", "filter", "(objectClass=*EventAdmin)", "noSplitLists", true);
        // With noSplitLists the whole array prints as one bracketed value.
        assertTrue(out.contains("[org.osgi.service.event.EventAdmin, x.Other]"), out);
    }

    @Test
    void providersTypesAttributesAndErrorsOnTheConsole() throws Exception {
        String out = run(new ProvidersList());
        // Providers are listed with their types, the second type on a continuation line.
        assertTrue(out.matches("(?s).*osgi\\s+. bundle\\s*\n\\s+. service.*"), out);
        out = run(new StandardAttributes(), "type", "service");
        assertTrue(out.contains("service.id ") && out.contains("objectClass") && out.contains("Service bundle id"), out);

        out = run(new Search(), "type", "nothing", "filter", "(a=b)");
        // Failures are printed to standard error as "ERROR: [<exception class>]" followed by the
        // message, instead of propagating.
        assertTrue(out.startsWith("ERR:ERROR: [java.lang.IllegalArgumentException]") && out.contains("[nothing] not found"), out);
        out = run(new Search(), "type", "bundle", "filter", "(broken");
        assertTrue(out.startsWith("ERR:ERROR: [org.osgi.framework.InvalidSyntaxException]"), out);

        ObjectTypeCompleter completer = new ObjectTypeCompleter();
        completer.searchService = service;
        List<String> candidates = new ArrayList<>();
        // The completer receives null for the session and command line here and still offers every
        // provided type.
        completer.complete(null, null, candidates);
        assertEquals(List.of("bundle", "service"), candidates.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void searchMBeanAnswersFromTheProviders() throws Exception {
        SearchMBeanImpl mbean = new SearchMBeanImpl();
        inject(mbean, "searchService", service);
        assertEquals(List.of("osgi"), mbean.listProviders());
        assertEquals(List.of("bundle", "service"), mbean.listProvidedTypes().stream().sorted().collect(Collectors.toList()));
        // The MBean passes the provider's own standard attribute list through.
        assertEquals(OsgiSearchProvider.BundleSearch.STANDARD_ATTRIBUTES, mbean.listStandardAttributes("bundle"));
        // The standard service attributes, including the derived bundle id, come before the custom
        // property.
        assertEquals(List.of("service.id", "objectClass", "service.id.bundleId", "custom"), mbean.listAttributes("service", "(objectClass=*EventAdmin)"));
        // Results are lists of attribute maps, and the bundle id comes back as a Long.
        assertEquals(2L, mbean.search("bundle", "(symbolicName=*ssh)").get(0).get("id"));

        MBeanInfo info = mbean.getMBeanInfo();
        // The MBean has no attributes and five operations; search has INFO impact and takes the
        // filter as its second parameter.
        assertEquals(0, info.getAttributes().length);
        MBeanOperationInfo search = Arrays.stream(info.getOperations()).filter(o -> o.getName().equals("search")).findFirst().get();
        assertEquals("Executes search", search.getDescription());
        assertEquals(MBeanOperationInfo.INFO, search.getImpact());
        assertEquals("filter", search.getSignature()[1].getName());
        assertEquals(5, info.getOperations().length);
    }

    @Test
    void highestRankingServesATypeAndUnbindHandsOver() throws Exception {
        SearchProvider ranked = new OsgiSearchProvider();
        // A ranking given as the string "5" outranks the provider bound with an empty property
        // map, so it takes over the bundle type.
        service.bindProvider(ranked, Map.of(Constants.SERVICE_RANKING, "5"));
        assertSame(ranked, service.getProviderForType("bundle"));
        // Unbinding the ranked provider hands the type back to the earlier one.
        service.unbindProvider(ranked);
        assertSame(provider, service.getProviderForType("bundle"));
        service.unbindProvider(provider);
        assertNull(service.getProviderForType("bundle"));
        // With no providers left, type lookups return null and search throws
        // IllegalArgumentException.
        assertTrue(service.getProviders().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> service.search("bundle", "(id=1)"));
    }

    @Test
    void providerChecksTheTypeBeforeTheFilter() {
        // The type is checked first and case-sensitively, so "BUNDLE" fails before the broken
        // filter is parsed.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> provider.search("BUNDLE", "(broken"));
        assertEquals("Provider [osgi]: target type [BUNDLE] not supported", e.getMessage());
        assertThrows(InvalidSyntaxException.class, () -> provider.search("bundle", "(broken"));
        assertThrows(IllegalArgumentException.class, () -> provider.search("other", (Filter) null));
        assertThrows(IllegalArgumentException.class, () -> provider.getStandardAttributes("other"));
    }
}
