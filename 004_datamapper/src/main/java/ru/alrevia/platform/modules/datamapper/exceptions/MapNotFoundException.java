/*
 * Reports an unknown map name; for map "m" in mapper "d" the message reads "Map not found [m] in
 * mapper [d]".
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class MapNotFoundException extends DataMapperException {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_MESSAGE = "Map not found";
	
	protected String mapName;
	
	public MapNotFoundException(String dataMapperId, String mapName) {
		super(String.format("%s [%s] in mapper [%s]", DEFAULT_MESSAGE, mapName, dataMapperId), dataMapperId);
		this.mapName = mapName;
	}

}
