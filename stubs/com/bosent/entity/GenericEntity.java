/*
 * Stand-in (stubs/) for the entity framework's GenericEntity, which cannot be had here: a Map of
 * field values that knows its entity name.
 */
package com.bosent.entity;

import java.util.HashMap;

public class GenericEntity extends HashMap<String, Object> {

	private final String entityName;

	protected GenericEntity(ModelEntity modelEntity) {
		this.entityName = modelEntity.getEntityName();
	}

	public String getEntityName() {
		return entityName;
	}
}
