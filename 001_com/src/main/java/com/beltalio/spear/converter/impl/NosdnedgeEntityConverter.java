/*
 * Converts a NosdnedgeEntity to a JSON object with its id, type, name, description, main link id
 * and x/y position, and applies JSON back to an entity. Only name and description are read from
 * JSON. The id, main link and coordinates are written out but never parsed, so updates leave them
 * as they were.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.stereotype.Service;

/**
 * Nosdnedge Entity JSON converter.
 */
@Service
public class NosdnedgeEntityConverter implements Converter<NosdnedgeEntity> {

	@Override
	public JsonNode toJson(NosdnedgeEntity nosdnedgeEntity) {
		ObjectNode nosdnedgeNode;
		ObjectMapper mapper = new ObjectMapper();
		nosdnedgeNode = mapper.createObjectNode();
		put(nosdnedgeNode, "id", nosdnedgeEntity.getId());
		put(nosdnedgeNode, "type", "nosdnedge");
		put(nosdnedgeNode, "name", nosdnedgeEntity.getName());
		put(nosdnedgeNode, "description", nosdnedgeEntity.getDescription());
		// The main link is dereferenced without a null check, so the entity must have a main link
		// when serialized or this throws NullPointerException.
		put(nosdnedgeNode, "main_link", nosdnedgeEntity.getMainLink().getId());
		put(nosdnedgeNode, "x", nosdnedgeEntity.getX());
		put(nosdnedgeNode, "y", nosdnedgeEntity.getY());
		return nosdnedgeNode;
	}

	@Override
	public NosdnedgeEntity fromJson(NosdnedgeEntity nosdnedgeEntity, JsonNode jsonNode) {
		ObjectNode nosdnedgeNode = (ObjectNode) jsonNode;
		// name
		String name = getString(nosdnedgeNode, "name");
		// description
		String description = getString(nosdnedgeNode, "description");

		// update nosdnedgeEntity fields
		nosdnedgeEntity.setName(name);
		nosdnedgeEntity.setDescription(description);

		// return data
		return nosdnedgeEntity;
	}

	@Override
	public NosdnedgeEntity fromJson(JsonNode nosdnedgeNode) {
		// Delegates to the two-argument overload with a fresh entity, so the result carries only
		// name and description.
		return fromJson(new NosdnedgeEntity(), nosdnedgeNode);
	}
}
