/*
 * JMX management interface over search: only the methods annotated with Operation are exported,
 * and each is marked as an informational operation. JMX_OBJECT_NAME appends SEARCH_KEY and
 * SEARCH_KEY_VALUE as the final key-value pair of the object name under which the implementation
 * is registered.
 */
package ru.alrevia.platform.search.jmx;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanOperationInfo;

import org.osgi.framework.InvalidSyntaxException;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface SearchMBean {

	public static final String SEARCH_KEY = "util";
	public static final String SEARCH_KEY_VALUE = "search";
	/**
	 * Built once at class load from the two key constants, so changing either constant changes the
	 * registered name.
	 */
	public static final String JMX_OBJECT_NAME = "ru.alrevia.esb:localNode=0.0.0.0,group=platform," +
			SEARCH_KEY + "=" + SEARCH_KEY_VALUE;
	
	@Operation(desc = "Lists available search providers", impact =
			MBeanOperationInfo.INFO)
	public List<String> listProviders();
	
	@Operation(desc = "Lists types available for search", impact =
			MBeanOperationInfo.INFO)
	public List<String> listProvidedTypes();

	@Operation(desc = "Lists standard attributes for selected type", impact =
			MBeanOperationInfo.INFO)
	public Map<String,String> listStandardAttributes(@Parameter (
			name = "type") String type) throws InvalidSyntaxException, IllegalArgumentException;
	
	@Operation(desc = "Lists attributes available for the target search", impact =
			MBeanOperationInfo.INFO)
	public default List<String> listAttributes(@Parameter (
			name = "type") String type, @Parameter (
			name = "filter") String filter) throws InvalidSyntaxException, IllegalArgumentException {
		// Walks every result map and appends a key only when it is not already present, so each
		// attribute appears once in first-seen order, e.g. maps {id, name} and {id, size} give
		// [id, name, size]; a search with no matches gives an empty list.
		List<String> result = new LinkedList<>();
		for (Map<String,Object> item: search(type, filter)) {
			for (String attr: item.keySet()) {
				if (!result.contains(attr))
					result.add(attr);
			}
		}
		return result;
	}
	
	@Operation(desc = "Executes search", impact =
			MBeanOperationInfo.INFO)
	public List<Map<String,Object>> search(@Parameter (
			name = "type") String type, @Parameter (
			name = "filter") String filter) throws InvalidSyntaxException, IllegalArgumentException;
	
}
