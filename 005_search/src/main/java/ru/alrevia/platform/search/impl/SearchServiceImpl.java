/*
 * Keeps a registry of SearchProvider services that Declarative Services binds dynamically, and
 * answers lookups by target type with the highest-ranked provider. Binding wraps each provider and
 * its service.ranking in a container, files that container under every type the provider declares,
 * and also records it by provider so that unbinding can find the same container. All reads and
 * writes of both maps happen inside providersLock, since binds and unbinds can arrive on other
 * threads while lookups run.
 */
package ru.alrevia.platform.search.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.search.SearchProvider;
import ru.alrevia.platform.search.SearchService;

@Component(service = SearchService.class, immediate = true)
public class SearchServiceImpl implements SearchService {
	
	/**
	 * Maps each target type to every container bound for it, in bind order; a list can become
	 * empty after unbinds, but its key stays.
	 */
	protected final Map<String,List<SearchProviderContainer>> providers = new HashMap<String,List<SearchProviderContainer>>();
	/**
	 * Maps each provider to its container; unbind uses it to remove that exact instance from each
	 * type list.
	 */
	protected final Map<SearchProvider,SearchProviderContainer> containers = new HashMap<SearchProvider,SearchProviderContainer>();
	/**
	 * Bind, unbind and the read methods below all take this lock.
	 */
	protected Object providersLock = new Object();

	protected BundleContext bundleContext;

	@Activate
	public void activate(ComponentContext componentContext) {
		bundleContext = componentContext.getBundleContext();
	}
	
	@Reference(
			unbind = "unbindProvider",
			cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY)
	public void bindProvider(SearchProvider provider, Map<String, Object> properties) {
		synchronized (providersLock) {
			SearchProviderContainer container = new SearchProviderContainer(provider, properties);
			for (String targetType: provider.getTargetTypes()) {
				if (!providers.containsKey(targetType))
					providers.put(targetType, new ArrayList<>());
				providers.get(targetType).add(container);
			}
			containers.put(provider, container);
		}
	}
	
	public void unbindProvider(SearchProvider provider) {
		synchronized (providersLock) {
			// The type lists are walked using the provider's current target types; a provider that
			// was never bound finds no container and changes nothing.
			SearchProviderContainer container = containers.get(provider);
			containers.remove(provider);
			if (container != null) {
				for (String targetType: provider.getTargetTypes()) {
					List<SearchProviderContainer> list = providers.get(targetType);
					if (list != null)
						list.remove(container);
				}
			}
		}
	}
	
	@Override
	public List<SearchProvider> getProviders() {
		synchronized (providersLock) {
			// Each type contributes only its winning provider, so a provider outranked on every
			// type it offers is not listed, and distinct removes repeats of a provider that wins
			// several types. getProviderForType takes the same lock again, which Java monitors
			// allow.
			return providers.keySet().stream().map(t -> getProviderForType(t))
					.filter(p -> p != null)
					.distinct()
					.collect(Collectors.toList());
		}
	}

	@Override
	public SearchProvider getProviderForType(String targetType) {
		synchronized (providersLock) {
			if (providers.containsKey(targetType)) {
				List<SearchProviderContainer> list = providers.get(targetType);
				if (list != null && !list.isEmpty()) {
					// Descending sort by ranking, so the highest ranking wins; equal rankings keep bind
					// order. For rankings 5 and 0 the provider with 5 is returned.
					SearchProviderContainer container = list.stream().sorted(new Comparator<SearchProviderContainer>() {
						@Override
						public int compare(SearchProviderContainer o1, SearchProviderContainer o2) {
							return Integer.compare(o2.ranking, o1.ranking);
						}
					}).findFirst().get();
					return container.provider;
				} else {
					return null;
				}
			} return null;
		}
	}
	
	protected class SearchProviderContainer {
		/**
		 * Stays 0 when service.ranking is absent, null or unparsable; a Number is truncated with
		 * intValue, and any other value is parsed from its text, e.g. the string "7" gives 7.
		 */
		int ranking = 0;
		SearchProvider provider;
		protected SearchProviderContainer (SearchProvider provider, Map<String,Object> properties) {
			this.provider = provider;
			if (properties.containsKey(Constants.SERVICE_RANKING)) {
				Object rankingValue = properties.get(Constants.SERVICE_RANKING);
				if (rankingValue != null) {
					if (rankingValue instanceof Number) {
						ranking = ((Number)rankingValue).intValue();
					} else {
						try {
							ranking = Integer.parseInt(rankingValue.toString());
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

}
