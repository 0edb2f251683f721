package de.lorlabex.pkv.model;

/**
 * Name and value class of a table column.
 */
public class EntityDescription {

	private final String name;
	private final Class<?> fieldClass;

	public EntityDescription(String name, Class<?> fieldClass) {
		this.name = name;
		this.fieldClass = fieldClass;
	}

	public String getName() {
		return name;
	}

	public Class<?> getFieldClass() {
		return fieldClass;
	}
}
