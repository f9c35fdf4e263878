/*
 * Built-in mapper published as a DataMapper service with id alrevia-default. It keeps its maps
 * under ".data-mapper" on the resource provider whose protocol property is alrevia-file-internal.
 * Both references are mandatory and static, so the component is only active while both services
 * are bound.
 */
package ru.alrevia.platform.modules.datamapper.resource;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.DataMapperService;

@Component(
	service = {DataMapper.class},
	immediate = true,
	property = {
		"isAlreviaEmbedded:Boolean=true"
	}
)
public class DefaultAlreviaDataMapper extends ResourceBasedDataMapper {
	
	@Activate
	public void activate() {
		// Both values must be set before any DataMapper call, because init in the base class
		// builds the root URL from them.
		id = DataMapperService.DEFAULT_MAPPER_ID;
		path = ".data-mapper";
	}
	
	@Override
	@Reference(
			cardinality = ReferenceCardinality.MANDATORY, 
			policy = ReferencePolicy.STATIC,
			unbind = "removeResourceService"
			)
	public void setResourceService(AlreviaResourceService resourceService) {
		this.resourceService = resourceService;
	}
	
	public void removeResourceService(AlreviaResourceService resourceService) {
		this.resourceService = null;
		// Clearing isInited makes init run again if this instance is used after a new service is
		// set.
		isInited = false;
	}

	@Override
	@Reference(
			cardinality = ReferenceCardinality.MANDATORY, 
			policy = ReferencePolicy.STATIC,
			unbind = "removeResourceProvider",
			target = "(protocol=alrevia-file-internal)"
			)
	public void setResourceProvider(AlreviaResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}
	
	public void removeResourceProvider(AlreviaResourceProvider resourceProvider) {
		this.resourceProvider = null;
		isInited = false;
	}

}
