/*
 * Stand-in (stubs/) for the entity framework's entity model, which cannot be had here: holds
 * the entity name only.
 */
package com.bosent.entity;

public class ModelEntity {

	private final String entityName;

	public ModelEntity(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}
}
