/*
 * Derives a provider's id and target types from the SearchProviderInfo annotation on its runtime
 * class, so subclasses only need to annotate themselves; an unannotated class yields a null id and
 * an empty, modifiable type list.
 */
package ru.alrevia.platform.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSearchProvider implements SearchProvider {
	
	@Override
	public String getProviderId() {
		if (this.getClass().isAnnotationPresent(SearchProviderInfo.class)) {
			return this.getClass().getAnnotation(SearchProviderInfo.class).id();
		} else {
			return null;
		}
	}
	
	@Override
	public List<String> getTargetTypes() {
		if (this.getClass().isAnnotationPresent(SearchProviderInfo.class)) {
			return Arrays.asList(this.getClass().getAnnotation(SearchProviderInfo.class).targetTypes());
		} else {
			return new ArrayList<String>();
		}
	}

}
