/*
 * OSGi component that gathers every registered DataMapper service into a table keyed by getId and
 * answers lookups from that table.
 */
package ru.alrevia.platform.modules.datamapper.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.DataMapperService;

@Component(
	service = {DataMapperService.class},
	immediate = true)
public class DataMapperServiceImpl implements DataMapperService {
	
	// Synchronized because under the dynamic policy, bind and unbind may run while lookups read.
	// Two mappers with the same id overwrite each other, and unbinding either one removes the
	// entry.
	protected Map<String, DataMapper> dataMappers = Collections.synchronizedMap(new HashMap<>());

	@Reference(
			cardinality = ReferenceCardinality.MULTIPLE, 
			policy=ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY,
			unbind = "removeDataMapper")
	public void addDataMapper(DataMapper dataMapper) {
		dataMappers.put(dataMapper.getId(), dataMapper);
	}
	
	public void removeDataMapper(DataMapper dataMapper) {
		dataMappers.remove(dataMapper.getId());
	}
	
	@Override
	public List<DataMapper> getDataMappers() {
		// Returns a copy, so callers can iterate without holding the map's lock.
		return new ArrayList<DataMapper>(dataMappers.values()); 
	}

	@Override
	public DataMapper getDataMapper(String id) {
		return dataMappers.get(id);
	}

}
