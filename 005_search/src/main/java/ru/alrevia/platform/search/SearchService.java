/*
 * Front door for searching: it resolves one provider per target type through getProviderForType
 * and hands attribute listing and searches to that provider. String filters are parsed into OSGi
 * filters first, which throws InvalidSyntaxException on bad syntax, and a type with no provider
 * raises IllegalArgumentException. Implementations only need to supply getProviders and
 * getProviderForType.
 */
package ru.alrevia.platform.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public interface SearchService {
	
	public List<SearchProvider> getProviders();
	public SearchProvider getProviderForType(String targetType);
	/**
	 * Joins every provider's target types and drops duplicates in first-seen order, so a type
	 * offered by two providers appears once.
	 */
	public default List<String> getProvidedTypes() {
		return getProviders()
			.stream()
			.map(p -> p.getTargetTypes())
			.flatMap(t -> t.stream())
			.distinct()
			.collect(Collectors.toList());
	}
	public default Map<String,String> getStandardAttributes(String targetType) throws IllegalArgumentException {
		SearchProvider provider = getProviderForType(targetType);
		if (provider == null) {
			throw new IllegalArgumentException(String.format("Search provider for type [%s] not found", targetType));
		}
		return provider.getStandardAttributes(targetType);
	}
	public default List<String> getAttributes(String targetType, String filter) throws InvalidSyntaxException, IllegalArgumentException {
		return getAttributes(targetType, FrameworkUtil.createFilter(filter));
	}
	/**
	 * Collects the distinct keys across all result maps in first-seen order, e.g. results {a,b}
	 * and {b,c} give [a, b, c]; a null result gives an empty list.
	 */
	public default List<String> getAttributes(String targetType, Filter filter) throws InvalidSyntaxException, IllegalArgumentException {
		List<String> result = new ArrayList<>();
		List<Map<String,Object>> found = search(targetType, filter);
		if (found != null) {
			result.addAll(found.stream().map(m -> m.keySet())
				.flatMap(ks -> ks.stream())
				.distinct()
				.collect(Collectors.toList()));
		}
		return result;
	}
	public default List<Map<String,Object>> search(String targetType, String filter) throws InvalidSyntaxException, IllegalArgumentException {
		Filter osgiFilter = FrameworkUtil.createFilter(filter);
		return search(targetType, osgiFilter);
	}
	public default List<Map<String,Object>> search(String targetType, Filter filter) throws InvalidSyntaxException, IllegalArgumentException {
		SearchProvider provider = getProviderForType(targetType);
		if (provider == null) {
			throw new IllegalArgumentException(String.format("Search provider for type [%s] not found", targetType));
		}
		return provider.search(targetType, filter);
	}

}
