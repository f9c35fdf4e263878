/*
 * Karaf shell command that takes the object type given as the first argument and prints a
 * two-column table of the standard attributes the search service reports for it, each name paired
 * with its description.
 */
package ru.alrevia.platform.search.shell;

import java.util.Map;

import static ru.alrevia.platform.search.shell.support.AbstractSearchCommand.COMMAND_SCOPE;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.search.shell.support.ObjectTypeAwareCommand;

@Service
@Command(name = "search-standard-atributes", scope = COMMAND_SCOPE)
public class StandardAttributes extends ObjectTypeAwareCommand {

	@Override
	protected void doExecute() throws Exception {
		ShellTableExt table = new ShellTableExt();
		table.column("Attribute");
		table.column("Description");
		// Rows follow the iteration order of the returned map.
		for (Map.Entry<String, String> entry : searchService.getStandardAttributes(type).entrySet()) {
			table.addRow().addContent(entry.getKey(), entry.getValue());
		}
		table.print(System.out);
	}
}
