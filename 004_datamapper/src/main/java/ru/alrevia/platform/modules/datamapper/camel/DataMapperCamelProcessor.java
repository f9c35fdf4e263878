/*
 * Camel processor that maps one exchange property through DataMapperService and stores the result
 * in another property. The value, mapper id, map name, trim flag and fallback policy all come from
 * NTX_ exchange properties. A null input skips the lookup and stores null. When the lookup throws
 * or yields null, the chosen NO_DATA_ACTION decides the outcome. dataMapperService must be set
 * through its setter before process runs.
 */
package ru.alrevia.platform.modules.datamapper.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.DataMapperService;

public class DataMapperCamelProcessor implements Processor {
	
	public static final String PROPERTY_DATA_MAPPER_INPUT = "NTX_data_mapper_input";
	public static final String PROPERTY_DATA_MAPPER_ID = "NTX_data_mapper_id";
	public static final String PROPERTY_DATA_MAPPER_MAP_NAME = "NTX_data_mapper_map_name";
	public static final String PROPERTY_DATA_MAPPER_NO_DATA_VALUE = "NTX_data_mapper_no_data_value";
	public static final String PROPERTY_DATA_MAPPER_NO_DATA_ACTION = "NTX_data_mapper_no_data_action";
	public static final String PROPERTY_DATA_MAPPER_RETURN_PROPERTY = "NTX_data_mapper_return_property";
	public static final String PROPERTY_DATA_MAPPER_TRIM_FOR_STRING = "NTX_data_mapper_trim_for_string";
	public static final String PROPERTY_DATA_MAPPER_RETURN_PROPERTY_DEFAULT = "NTX_DATA_MAPPER_RESULT";
	
	public enum NO_DATA_ACTION {
		USE_ORIGIN,
		RETURN_NULL,
		RETURN_VALUE,
		THROW_EXCEPTION;
	}
	
	protected DataMapperService dataMapperService;
	
	
	@Override
	public void process(Exchange exchange) throws Exception {
		Object input = exchange.getProperties().get(PROPERTY_DATA_MAPPER_INPUT);
		Object result = null;
		if(input != null) {
			
			NO_DATA_ACTION action = NO_DATA_ACTION.USE_ORIGIN; 
			
			try {
				// Case-insensitive, so "return_null" selects RETURN_NULL; an absent or
				// unrecognised name leaves USE_ORIGIN.
				action = NO_DATA_ACTION.valueOf(exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_NO_DATA_ACTION, NO_DATA_ACTION.USE_ORIGIN.name()).toString().toUpperCase());
			} catch (Exception e) {}
			
			String mapperId = exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_ID, DataMapperService.DEFAULT_MAPPER_ID).toString();
			String mapName = exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_MAP_NAME, DataMapper.DEFAULT_MAP).toString();
			String noDataValue = exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_NO_DATA_VALUE, "").toString();
			// Trimming defaults to true; any value other than "true", in any case, turns it off.
			boolean isTrimForString = Boolean.parseBoolean(exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_TRIM_FOR_STRING, true).toString());
			
			try {
				result = dataMapperService.getValueUnsafe(mapperId, mapName, input, isTrimForString);
				// A null mapping is treated as a failure so that the fallback policy applies to
				// it.
				if(result == null) throw new IllegalArgumentException("Result is null");
			} catch (Exception e) {
				switch (action) {
				case RETURN_NULL:
					result = null;
					break;
				case RETURN_VALUE:
					// Yields null when that property is not set.
					result = exchange.getProperty(PROPERTY_DATA_MAPPER_NO_DATA_VALUE);
					break;
				case THROW_EXCEPTION:
					// Rethrows the caught exception as is, including the IllegalArgumentException
					// raised for a null result.
					throw e;
				case USE_ORIGIN:
					result = input;
					break;
				}
			}
			
		}
		// The result is always written, even when it is null; without a configured property name
		// it goes to NTX_DATA_MAPPER_RESULT.
		String returnProperty = exchange.getProperties().getOrDefault(PROPERTY_DATA_MAPPER_RETURN_PROPERTY, PROPERTY_DATA_MAPPER_RETURN_PROPERTY_DEFAULT).toString();
		exchange.setProperty(returnProperty, result);
	}

	public DataMapperService getDataMapperService() {
		return dataMapperService;
	}

	public void setDataMapperService(DataMapperService dataMapperService) {
		this.dataMapperService = dataMapperService;
	}

}
