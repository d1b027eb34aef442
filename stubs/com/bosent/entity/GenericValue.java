/*
 * Stand-in (stubs/) for the entity framework's GenericValue, which cannot be had here: the field
 * values of one entity row.
 */
package com.bosent.entity;

public class GenericValue extends GenericEntity {

	protected GenericValue(ModelEntity modelEntity) {
		super(modelEntity);
	}

	public static GenericValue create(ModelEntity modelEntity) {
		return new GenericValue(modelEntity);
	}
}
