/*
 * Reports a key missing from a map; key "k", map "m" and mapper "d" give "Key not found [k] in map
 * [m@d]".
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class KeyNotFoundException extends DataMapperException {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_MESSAGE = "Key not found";
	
	protected String mapName;
	protected String key;

	public KeyNotFoundException(String dataMapperId, String mapName, String key) {
		super(String.format("%s [%s] in map [%s@%s]", DEFAULT_MESSAGE, key, mapName, dataMapperId), dataMapperId);
		this.mapName = mapName;
		this.key = key;
	}

}
