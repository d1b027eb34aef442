/*
 * Stand-in (stubs/) for the entity framework's GenericDelegator, which cannot be had here: hands
 * out the model of an entity by its name.
 */
package com.bosent.entity;

public class GenericDelegator {

	public ModelEntity getModelEntity(String entityName) {
		return new ModelEntity(entityName);
	}
}
