/*
 * Completer that adds every type the search service provides to the candidate list, without
 * filtering the candidates against the typed text itself.
 */
package ru.alrevia.platform.search.shell.support;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;

@Service
public class ObjectTypeCompleter extends SearchServiceSupport implements Completer {

	@Override
	public int complete(Session session, CommandLine commandLine, List<String> candidates) {
		candidates.addAll(searchService.getProvidedTypes());
		return 0;
	}

}
