/*
 * Base for the search shell commands: execute runs the subclass's doExecute, prints any
 * exception's class name and message on standard error, and returns null.
 */
package ru.alrevia.platform.search.shell.support;

import org.apache.karaf.shell.api.action.Action;

public abstract class AbstractSearchCommand extends SearchServiceSupport implements Action {

	public static final String COMMAND_SCOPE = "alrevia";

	@Override
	public Object execute() throws Exception {
		try {
			doExecute();
		} catch (Exception e) {
			// errors are reported to the console instead of being propagated
			System.err.println(String.format("ERROR: [%s]\n   --> %s", e.getClass().getName(), e.getMessage()));
		}
		return null;
	}

	protected abstract void doExecute() throws Exception;

}
