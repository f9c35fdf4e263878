/*
 * JMX bean registered as a singleton under SearchMBean.JMX_OBJECT_NAME that forwards each
 * operation to the referenced SearchService. The AnnotatedMBean base, built from
 * SearchMBean.class, is exported as DynamicMBean and MBeanRegistration. listAttributes comes from
 * the interface default, so it runs through this class's search.
 */
package ru.alrevia.platform.search.jmx.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.search.SearchService;
import ru.alrevia.platform.search.jmx.SearchMBean;

@Component(
		service = { SearchMBean.class, DynamicMBean.class, MBeanRegistration.class }, 
		property = { "jmx.objectname=" + SearchMBean.JMX_OBJECT_NAME },
		scope = ServiceScope.SINGLETON,
		immediate = true)
public class SearchMBeanImpl extends AnnotatedMBean<SearchMBean> implements SearchMBean {
	
	@Reference
	SearchService searchService;
	
	public SearchMBeanImpl() throws NotCompliantMBeanException {
		super(SearchMBean.class);
	}
	
	@Override
	public List<String> listProviders() {
		// Maps each provider to its id, so an unannotated provider shows as null; only per-type
		// winners appear, because that is what getProviders returns.
		return searchService.getProviders().stream().map(p -> p.getProviderId()).collect(Collectors.toList());
	}

	@Override
	public List<String> listProvidedTypes() {
		return searchService.getProvidedTypes();
	}

	@Override
	public Map<String, String> listStandardAttributes(String type) throws InvalidSyntaxException, IllegalArgumentException {
		return searchService.getStandardAttributes(type);
	}

	@Override
	public List<Map<String, Object>> search(String type, String filter) throws InvalidSyntaxException, IllegalArgumentException {
		// Parses the text filter here and calls the Filter overload, so syntax errors surface as
		// InvalidSyntaxException before any provider is looked up.
		return searchService.search(type, FrameworkUtil.createFilter(filter));
	}

}
