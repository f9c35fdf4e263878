/*
 * Thrown for an unregistered mapper id; for id "x" the message reads "DataMapper not found: [x]".
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class DataMapperNotFoundException extends DataMapperException {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_MESSAGE = "DataMapper not found";
	
	public DataMapperNotFoundException(String id) {
		super(String.format("%s: [%s]", DEFAULT_MESSAGE, id), id);
		this.id = id;
	}

}
