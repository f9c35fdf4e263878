/*
 * Searches the running framework's bundles and services, turning each one into a flat attribute
 * map that callers filter and read. Bundles are listed from the bundle context captured in
 * activate, described with help from Karaf's BundleService, and matched by evaluating the filter
 * against each built map. Services are filtered by the framework itself from the filter's string
 * form, and only the matching references are converted. BundleSearch and ServiceSearch hold the
 * attribute names and descriptions reported as standard attributes.
 */
package ru.alrevia.platform.search.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.karaf.bundle.core.BundleInfo;
import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

import ru.alrevia.platform.search.AbstractSearchProvider;
import ru.alrevia.platform.search.SearchProvider;
import ru.alrevia.platform.search.SearchProviderInfo;

@SearchProviderInfo(id = "osgi", targetTypes = { OsgiSearchProvider.TYPE_BUNDLE, OsgiSearchProvider.TYPE_SERVICE })
@Component(service = SearchProvider.class, immediate = true)
public class OsgiSearchProvider extends AbstractSearchProvider {
	
	public final static String TYPE_BUNDLE = "bundle";
	public final static String TYPE_SERVICE = "service";
	
	// Mandatory, so the component does not activate until a BundleService is available;
	// getBundleEssence uses it to get bundle locations.
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	BundleService bundleService;
	
	// Set in activate; both search paths read it to enumerate bundles and services.
	protected BundleContext bundleContext;
	
	public interface BundleSearch {
		public static final String ATTR_ID = "id";
		public static final String ATTR_LOCATION = "location";
		public static final String ATTR_SYMBOLIC_NAME = "symbolicName";
		public static final String ATTR_LAST_MODIFIED = "lastModified";
		public static final String ATTR_HEADER_PREFIX = "header.";
		/**
		 * Descriptive key for the header attributes; the actual keys are the prefix plus a
		 * manifest header name, e.g. header.Bundle-Version.
		 */
		public static final String ATTR_HEADER = ATTR_HEADER_PREFIX + "*";
		public static final List<String> STANDARD_ATTRIBUTES_LIST = Arrays.asList(ATTR_ID, ATTR_SYMBOLIC_NAME, ATTR_LOCATION, ATTR_LAST_MODIFIED);
		/**
		 * The LinkedHashMap keeps insertion order, which is the order callers see; each inner
		 * array is read as a key followed by its description.
		 */
		@SuppressWarnings("unchecked")
		public static final Map<String,String> STANDARD_ATTRIBUTES = MapUtils.putAll(new LinkedHashMap<String,String>(),
				new String[][] {
			{ATTR_ID, "Bundle Id"},
			{ATTR_LOCATION, "Bundle location"},
			{ATTR_SYMBOLIC_NAME, "Bundle symbolic name"},
			{ATTR_LAST_MODIFIED, "Bundle last modified timestamp"},
			{ATTR_HEADER, "Bundle header value"}
		});
	}
	
	public interface ServiceSearch {
		public static final String ATTR_ID = Constants.SERVICE_ID;
		public static final String ATTR_OBJECT_CLASS = Constants.OBJECTCLASS;
		/**
		 * Derived key, service.id followed by .bundleId, holding the id of the bundle that
		 * registered the service.
		 */
		public static final String ATTR_BUNDLE_ID = Constants.SERVICE_ID + ".bundleId";
		/**
		 * getServiceEssence skips these keys when it copies raw properties, so the values it sets
		 * first are not overwritten.
		 */
		public static final List<String> STANDARD_ATTRIBUTES_LIST = 
			Arrays.asList(ATTR_ID, ATTR_OBJECT_CLASS, ATTR_BUNDLE_ID);
		@SuppressWarnings("unchecked")
		public static final Map<String,String> STANDARD_ATTRIBUTES = MapUtils.putAll(new LinkedHashMap<String,String>(),
				new String[][] {
			{ATTR_ID, "Service Id"},
			{ATTR_OBJECT_CLASS, "Service object class"},
			{ATTR_BUNDLE_ID, "Service bundle id"}
		});
	}
	
	@Activate
	public void activate(ComponentContext componentContext) {
		bundleContext = componentContext.getBundleContext();
	}
	
	@Override
	public List<Map<String, Object>> search(String targetType, Filter filter) throws IllegalArgumentException {
		// Type names match here regardless of case, unlike the exact-match lookups in
		// SearchService and the interface's default search.
		if (TYPE_BUNDLE.equalsIgnoreCase(targetType)) {
			return searchBundles(filter);
		} else if (TYPE_SERVICE.equalsIgnoreCase(targetType)) {
			try {
				return searchServices(filter);
			} catch (InvalidSyntaxException e) {
				// The framework's syntax error is rethrown as IllegalArgumentException because
				// this method's signature does not declare InvalidSyntaxException.
				throw new IllegalArgumentException(String.format("Invalid filter: [%s]", filter.toString()));
			}
		} else {
			throw new IllegalArgumentException(String.format("Provider [%s]: target type [%s] not supported", 
				getProviderId(), targetType));
		}
	}

	@Override
	public Map<String, String> getStandardAttributes(String targetType) throws IllegalArgumentException {
		if (TYPE_BUNDLE.equalsIgnoreCase(targetType)) {
			return BundleSearch.STANDARD_ATTRIBUTES;
		} else if (TYPE_SERVICE.equalsIgnoreCase(targetType)) {
			return ServiceSearch.STANDARD_ATTRIBUTES;
		} else {
			throw new IllegalArgumentException(String.format("Provider [%s]: target type [%s] not supported", 
				getProviderId(), targetType));
		}
	}

	protected List<Map<String, Object>> searchBundles(Filter filter) {
		List<Map<String, Object>> result = new ArrayList<>();
    	for (Bundle bundle: bundleContext.getBundles()) {
    		Map<String,Object> essence = getBundleEssence(bundle);
    		// The filter is matched against the built map, so it uses this provider's attribute
    		// names, e.g. (symbolicName=org.example.core) or a header.-prefixed manifest header.
    		if (filter.matches(essence)) {
    			result.add(essence);
    		}
    	}
		return result;
	}
	
	protected Map<String,Object> getBundleEssence(Bundle bundle) {
		Map<String,Object> result = new LinkedHashMap<>();
    	BundleInfo bi = bundleService.getInfo(bundle);
    	result.put(BundleSearch.ATTR_ID, bundle.getBundleId());
    	result.put(BundleSearch.ATTR_SYMBOLIC_NAME, bundle.getSymbolicName());
    	// The location comes from Karaf's BundleInfo update location, not from the Bundle itself.
    	result.put(BundleSearch.ATTR_LOCATION, bi.getUpdateLocation());
    	result.put(BundleSearch.ATTR_LAST_MODIFIED, bundle.getLastModified());
    	Dictionary<String,String> headers = bundle.getHeaders();
    	Enumeration<String> keys = headers.keys();
    	while (keys.hasMoreElements()) {
    		String key = keys.nextElement();
    		// Each manifest header is copied under the header. prefix, so Bundle-Name becomes
    		// header.Bundle-Name.
    		result.put(BundleSearch.ATTR_HEADER_PREFIX + key, headers.get(key));
    	}
    	return result;
	}
	
	protected List<Map<String, Object>> searchServices(Filter filter) throws InvalidSyntaxException {
    	// A null class name requests services of every class; the framework evaluates the filter
    	// against each service's registered properties, not against the map built below.
    	ServiceReference<?>[] refs = bundleContext.getAllServiceReferences(null, 
    		filter.toString());
    	List<Map<String, Object>> result = new ArrayList<>();
    	// no matching services yields null references
    	if (refs == null) {
    		return result;
    	}
    	for (ServiceReference<?> ref: refs) {
    		Map<String, Object> essence = getServiceEssence(ref);
    		// null for a service unregistered during the scan
    		if (essence != null) result.add(essence);
    	}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	protected Map<String,Object> getServiceEssence(ServiceReference<?> ref) {
		// A service unregistered during the scan has no bundle any more and is left out.
		Bundle bundle = ref.getBundle();
		if (bundle == null) return null;
		Map<String,Object> result = new LinkedHashMap<>();
		result.put(ServiceSearch.ATTR_ID, ref.getProperty(Constants.SERVICE_ID));
		Object refObjectClass = ref.getProperty(Constants.OBJECTCLASS);
		// objectClass is normally a String array and is turned into a List for the result; any
		// other value is recorded as an empty string.
		if (refObjectClass != null && refObjectClass instanceof String[]) {
			result.put(ServiceSearch.ATTR_OBJECT_CLASS, 
				Arrays.asList((String[])refObjectClass));
		} else {
			result.put(ServiceSearch.ATTR_OBJECT_CLASS, "");
		}
		result.put(ServiceSearch.ATTR_BUNDLE_ID, bundle.getBundleId());
    	String[] keys = ref.getPropertyKeys();
    	// Copies each remaining registered property under its own name; keys already set above are
    	// skipped, so the converted objectClass is kept.
    	for (String key: keys) {
    		if (!ServiceSearch.STANDARD_ATTRIBUTES_LIST.contains(key)) {
        		result.put(key, ref.getProperty(key));
    		}
    	}
    	return result;
	}

}
