package ru.alrevia.esb.resources;

import java.util.List;

/**
 * Serves the resources of one protocol, by location within it.
 */
public interface AlreviaResourceProvider {

	String getProtocol();

	/**
	 * The location is relative to this provider. The returned resource need not exist.
	 */
	AlreviaResource getResource(String location);

	/**
	 * The resources in the folder at the location; empty where it is no folder.
	 */
	List<AlreviaResource> getResources(String location);
}
