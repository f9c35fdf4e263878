/*
 * Dispatches "<protocol>:<location>" URLs to the provider registered for that protocol, tracking
 * providers in a concurrent map as they bind and unbind dynamically. The text before the first
 * colon picks the provider, and the rest is passed to it unchanged: "alrevia-file-internal:maps/a"
 * reaches the file provider as "maps/a".
 */
package ru.alrevia.esb.resources.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(service = AlreviaResourceService.class, immediate = true)
public class AlreviaResourceServiceImpl implements AlreviaResourceService {

	protected final Map<String, AlreviaResourceProvider> providers = new ConcurrentHashMap<>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeProvider")
	public void addProvider(AlreviaResourceProvider provider) {
		// A later provider with the same protocol replaces the earlier one.
		providers.put(provider.getProtocol(), provider);
	}

	public void removeProvider(AlreviaResourceProvider provider) {
		// Removes the entry only while it still points at this provider, so unbinding a provider
		// that was already replaced keeps its successor.
		providers.remove(provider.getProtocol(), provider);
	}

	@Override
	public AlreviaResource getResource(String url) {
		return provider(url).getResource(url.substring(url.indexOf(':') + 1));
	}

	@Override
	public List<AlreviaResource> getResources(String url) {
		return provider(url).getResources(url.substring(url.indexOf(':') + 1));
	}

	protected AlreviaResourceProvider provider(String url) {
		// A URL with no colon, or with no provider for its prefix, ends in
		// IllegalArgumentException naming the whole URL, so callers never receive null.
		AlreviaResourceProvider provider = url.contains(":") ? providers.get(url.substring(0, url.indexOf(':'))) : null;
		if (provider == null) throw new IllegalArgumentException(String.format("No resource provider for [%s]", url));
		return provider;
	}
}
