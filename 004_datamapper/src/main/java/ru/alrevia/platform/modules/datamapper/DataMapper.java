/*
 * Contract for a mapper identified by getId that holds named maps and reads, writes and removes
 * single entries in them.
 */
package ru.alrevia.platform.modules.datamapper;

import java.util.List;

import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

public interface DataMapper {
	/**
	 * Map name used when a caller gives none, both in signature parsing and in the Camel
	 * processor.
	 */
	public final static String DEFAULT_MAP = "default";
	
	public String getId();
	
	public List<String> getMaps();
	
	public Object getMapValue(String mapName, Object sourceValue, boolean isTrimForString) throws DataMapperException;
	
	public void putMapValue(String mapName, Object sourceValue, Object mappedValue) throws DataMapperException;
	
	public void removeMapValue(String mapName, Object sourceValue) throws DataMapperException;
}
