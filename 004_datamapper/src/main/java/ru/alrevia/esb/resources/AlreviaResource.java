package ru.alrevia.esb.resources;

import java.io.InputStream;

/**
 * A file or folder reached through an AlreviaResourceProvider.
 */
public interface AlreviaResource {

	String getName();

	boolean exists();

	boolean isFolder();

	/**
	 * Changes whenever the resource changes; empty for a resource that does not exist.
	 */
	String getTimestamp();

	/**
	 * The whole content as text. File resources read it as UTF-8.
	 */
	String getAsString();

	/**
	 * Replaces the content, creating the resource and its folders where missing.
	 */
	@Deprecated
	void save(InputStream content);
}
