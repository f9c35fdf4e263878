/*
 * Checked exception for data mapper failures that carries the id of the mapper involved.
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class DataMapperException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	protected String id;
	protected boolean messageProvided = false;
	
	public DataMapperException(String message, String id) {
		super(message);
		this.id = id;
		messageProvided = true;
	}

	public DataMapperException(String message, Throwable cause, String id) {
		super(message, cause);
		this.id = id;
		messageProvided = true;
	}

	public DataMapperException(Throwable cause, String id) {
		super(cause);
		this.id = id;
	}
	
	@Override
	public String getMessage() {
		if(messageProvided) return super.getMessage();
		// With only a cause given, the message names the id instead of the cause's text.
		return "DetaMapper exception for [" + id + "]";
	}

}
