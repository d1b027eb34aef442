/*
 * Stand-in (stubs/) for the entity framework's GenericPK, which cannot be had here: the primary
 * key fields of an entity.
 */
package com.bosent.entity;

public class GenericPK extends GenericEntity {

	protected GenericPK(ModelEntity modelEntity) {
		super(modelEntity);
	}

	public static GenericPK create(ModelEntity modelEntity) {
		return new GenericPK(modelEntity);
	}
}
