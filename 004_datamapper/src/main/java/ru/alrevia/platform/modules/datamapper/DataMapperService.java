/*
 * Finds DataMapper instances by id and resolves values through them; every default method is built
 * on getDataMappers and getDataMapper alone. A lookup is given either as mapper id plus map name
 * or as one "map@mapper" signature. The getValue variants catch every exception and return null.
 * The getValueUnsafe variants pass on DataMapperException, including DataMapperNotFoundException
 * for an unknown id. getMapSignatures produces the same map@mapper form that the parser reads.
 */
package ru.alrevia.platform.modules.datamapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperNotFoundException;

public interface DataMapperService {
	
	public final static String DEFAULT_MAPPER_ID = "alrevia-default";

	public List<DataMapper> getDataMappers();
	public DataMapper getDataMapper(String dataMapperId);
	
	public default List<String> getDataMapperIds(){
		return getDataMappers().stream().map(dm -> dm.getId()).collect(Collectors.toList());
	}
	
	public default List<String> getMaps(String mapperId) {
		DataMapper mapper = getDataMapper(mapperId);
		// An unknown mapper id gives an empty list, not an exception.
		if(mapper == null) return Collections.emptyList();
		return mapper.getMaps();
	}
	
	/**
	 * Null here means a failed lookup or a mapped value that is itself null; callers cannot tell
	 * the two apart.
	 */
	public default Object getValue(String mapSignature, Object sourceValue, boolean isTrimForString) {
		try {
			return getValueUnsafe(mapSignature, sourceValue, isTrimForString);
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * A signature reads "map@mapper". The last "@" part is always the mapper id, so "orders" alone
	 * means map "default" in mapper "orders"; blank parts fall back to the defaults, so "orders@"
	 * means map "orders" in the default mapper.
	 */
	public default Object getValueUnsafe(String mapSignature, Object sourceValue, boolean isTrimForString) throws DataMapperException {
		String mapName = DataMapper.DEFAULT_MAP;
		String mapperId = DEFAULT_MAPPER_ID;
		
		if(CommonUtils.isValid(mapSignature)) {
			// Limit -1 keeps trailing empty parts, so "orders@" splits into ["orders", ""] and
			// "orders" is read as the map, not as the mapper id. For "a@b@c" the map is "a", the
			// mapper is "c", and "b" is ignored.
			String[] splitted = mapSignature.split("@", -1);
			if(splitted.length > 0) {
				String mapperIdVal = CommonUtils.getValid(splitted[splitted.length - 1], "");
				if(CommonUtils.isValid(mapperIdVal)) {
					mapperId = mapperIdVal;
				}
				if(splitted.length > 1) {
					String mapNameVal = CommonUtils.getValid(splitted[0], "");
					if(CommonUtils.isValid(mapNameVal)) {
						mapName = mapNameVal;
					}
				}
			}
		}
		
		return getValueUnsafe(mapperId, mapName, sourceValue, isTrimForString);
	}
	
	public default Object getValue(String dataMapperId, String mapName, Object sourceValue, boolean isTrimForString) {
		try {
			return getValueUnsafe(dataMapperId, mapName, sourceValue, isTrimForString);
		} catch (Exception e) {}
		return null;
	}
	
	public default Object getValueUnsafe(String dataMapperId, String mapName, Object sourceValue, boolean isTrimForString) throws DataMapperException {
		DataMapper dataMapper = getDataMapper(dataMapperId);
		// Without this check a null mapper would fail with a NullPointerException instead of a
		// DataMapperException.
		if(dataMapper == null) throw new DataMapperNotFoundException(dataMapperId);
		return dataMapper.getMapValue(mapName, sourceValue, isTrimForString);
	}
	
	public default List<String> getMapSignatures(){
		List<String> result = new ArrayList<>();
		for(DataMapper dm: getDataMappers()) {
			result.addAll(dm.getMaps().stream().map(m -> String.format("%s@%s", m, dm.getId())).collect(Collectors.toList()));
		}
		return result;
	}
	
	public default List<String> getMapSignaturesSorted(){
		List<String> result = getMapSignatures();
		// Orders by mapper id first, then by map name, so "b@x" comes before "a@y".
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				String[] o1splitted = o1.split("@");
				String[] o2splitted = o2.split("@");
				int result = o1splitted[1].compareTo(o2splitted[1]);
				if(result != 0) return result;
				return o1splitted[0].compareTo(o2splitted[0]);
			}
		});
		return result;
	}
	
}
