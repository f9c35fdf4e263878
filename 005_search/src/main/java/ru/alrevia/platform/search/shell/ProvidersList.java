/*
 * Karaf shell command that prints one table row per search provider known to the search service,
 * showing the provider id and the object types it handles.
 */
package ru.alrevia.platform.search.shell;

import java.util.List;
import java.util.stream.Collectors;

import static ru.alrevia.platform.search.shell.support.AbstractSearchCommand.COMMAND_SCOPE;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.search.SearchProvider;
import ru.alrevia.platform.search.shell.support.AbstractSearchCommand;

@Service
@Command(scope = COMMAND_SCOPE, name = "search-provider-list")
public class ProvidersList extends AbstractSearchCommand {

	@Override
	protected void doExecute() throws Exception {
		List<SearchProvider> list = searchService.getProviders();
		ShellTableExt table = new ShellTableExt();
		table.column("Id");
		table.column("Supported types");
		for (SearchProvider p : list) {
			// The target types are joined with newlines so that each type appears on its own line
			// inside a single table cell.
			table.addRow().addContent(p.getProviderId(), p.getTargetTypes().stream().collect(Collectors.joining("\n")));
		}
		table.print(System.out);
	}

}
