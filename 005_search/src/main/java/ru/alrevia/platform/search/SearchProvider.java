package ru.alrevia.platform.search;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Model of search service provider. A provider supplies information about <b>searchable entities</b> of one or more <b>types</b>,
 * for example "bundle" or "service".
 * All searchable entity types should be specified in the {@link SearchProviderInfo} annotation as "target types".
 */
public interface SearchProvider {
	
	public String getProviderId();
	public List<String> getTargetTypes();
	/**
	 * Standard searchable attributes for provided target type.
	 * @param targetType target type for which standard attributes list is retrieved
	 * @return map of attribute names and attribute descriptions
	 * @throws IllegalArgumentException if the target type is not supported 
	 */
	public Map<String,String> getStandardAttributes(String targetType) throws IllegalArgumentException;
	
	/**
	 * Checks the type before parsing, so an unsupported type fails with IllegalArgumentException
	 * even when the filter is also malformed.
	 */
	public default List<Map<String,Object>> search(String targetType, String filter) throws InvalidSyntaxException, IllegalArgumentException {
		if (!getTargetTypes().contains(targetType)) 
			throw new IllegalArgumentException(String.format("Provider [%s]: target type [%s] not supported", 
				getProviderId(), targetType));
    	// Throws InvalidSyntaxException for a malformed filter; a null filter also goes to
    	// createFilter unchecked.
    	Filter osgiFilter = FrameworkUtil.createFilter(filter);
		return search(targetType, osgiFilter);
	}

	/**
	 * Implementations receive an already parsed filter; the string overload above is the one that
	 * validates the target type.
	 */
	public List<Map<String,Object>> search(String targetType, Filter filter) throws IllegalArgumentException;
	
}
