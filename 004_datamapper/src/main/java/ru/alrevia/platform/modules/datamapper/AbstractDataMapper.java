package ru.alrevia.platform.modules.datamapper;

/**
 * Base of the data mappers: the id that a subclass sets.
 */
public abstract class AbstractDataMapper implements DataMapper {

	/**
	 * Null until a subclass or same-package code sets it.
	 */
	protected String id;

	@Override
	public String getId() {
		return id;
	}

}
