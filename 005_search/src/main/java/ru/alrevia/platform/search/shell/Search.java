/*
 * Karaf shell command that runs a filter against one object type and prints the matching entries
 * as a table. With -n it prints only the attribute names that the service reports for that type
 * and filter. Each result is a map from attribute name to value. Columns come from the -d list
 * when one is given, and otherwise from the union of keys across all results.
 */
package ru.alrevia.platform.search.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static ru.alrevia.platform.search.shell.support.AbstractSearchCommand.COMMAND_SCOPE;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.RowExt;
import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.search.shell.support.ObjectTypeAwareCommand;

@Service
@Command(scope = COMMAND_SCOPE, name = "search")
public class Search extends ObjectTypeAwareCommand {

	@Option(name = "-d", aliases = "--display-attributes", multiValued = true)
	List<String> attributes = new ArrayList<>();

	@Option(name = "-n", aliases = "--attribute-names-only")
	boolean attributeNamesOnly = false;

	@Option(name = "-s", aliases = "--no-split-lists")
	boolean noSplitLists = false;

	@Argument(index = 1, required = true)
	String filter;

	@Override
	protected void doExecute() throws Exception {
		if (attributeNamesOnly) {
			listAttributeNames();
		} else {
			List<Map<String, Object>> result = searchService.search(type, filter);
			ShellTableExt table = new ShellTableExt();
			table.splitLists(!noSplitLists);
			if (!attributes.isEmpty()) {
				// distinct() drops repeated -d values while keeping first-seen order, so "-d name
				// -d name" gives a single column.
				List<String> attrs = attributes.stream().distinct().collect(Collectors.toList());
				for (String s : attrs) {
					table.column(s);
				}
				for (Map<String, Object> essence : result) {
					RowExt row = table.addRow();
					List<Object> data = new ArrayList<>();
					for (String s : attrs) {
						// A result that lacks a requested attribute gets an empty cell, which
						// keeps every row aligned with the column list.
						data.add(essence.getOrDefault(s, ""));
					}
					row.addContent(data);
				}
			} else {
				// no attributes requested: show every attribute found in any result
				List<String> attrs = result.stream().map(essence -> essence.keySet()).flatMap(keys -> keys.stream()).distinct().collect(Collectors.toList());
				for (String attr : attrs) {
					table.column(attr);
				}
				for (Map<String, Object> essence : result) {
					RowExt row = table.addRow();
					List<Object> data = new ArrayList<>();
					for (String s : attrs) {
						data.add(essence.getOrDefault(s, ""));
					}
					row.addContent(data);
				}
			}
			table.print(System.out);
		}
	}

	protected void listAttributeNames() throws Exception {
		List<String> list = searchService.getAttributes(type, filter);
		for (String s : list) {
			System.out.println(s);
		}
	}

}
