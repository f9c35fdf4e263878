/*
 * Holds the SearchService that Karaf injects, shared by the commands and the completer.
 */
package ru.alrevia.platform.search.shell.support;

import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.search.SearchService;

public class SearchServiceSupport {

	@Reference
	public SearchService searchService;

}
