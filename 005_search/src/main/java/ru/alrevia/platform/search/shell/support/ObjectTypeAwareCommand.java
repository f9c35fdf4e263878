/*
 * Base for commands taking an object type as the first argument, completed case-insensitively from
 * the search service's provided types.
 */
package ru.alrevia.platform.search.shell.support;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;

public abstract class ObjectTypeAwareCommand extends AbstractSearchCommand {

	@Argument(index = 0, required = true)
	@Completion(value = ObjectTypeCompleter.class, caseSensitive = false)
	public String type;

}
