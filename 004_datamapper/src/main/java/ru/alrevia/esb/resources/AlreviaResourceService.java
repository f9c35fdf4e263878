package ru.alrevia.esb.resources;

import java.util.List;

/**
 * Answers "&lt;protocol&gt;:&lt;location&gt;" URLs through the provider of that protocol.
 */
public interface AlreviaResourceService {

	/**
	 * Everything after the first ':' goes to the provider as its location.
	 */
	AlreviaResource getResource(String url);

	List<AlreviaResource> getResources(String url);
}
