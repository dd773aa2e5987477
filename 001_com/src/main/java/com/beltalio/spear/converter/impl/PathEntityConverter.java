/*
 * Converts a PathEntity to JSON with its id, name, description and the ids of its links, and
 * updates an entity from JSON. fromJson reads only name and description. The links written by
 * toJson are not rebuilt from input, so an existing entity keeps its links.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.stereotype.Service;

/**
 * Path Entity JSON converter.
 */
@Service
public class PathEntityConverter implements Converter<PathEntity> {

	@Override
	public JsonNode toJson(PathEntity pathEntity) {
		ObjectNode pathNode;
		ObjectMapper mapper = new ObjectMapper();
		pathNode = mapper.createObjectNode();
		put(pathNode, "id", pathEntity.getId());
		put(pathNode, "type", "switch");
		put(pathNode, "name", pathEntity.getName());
		put(pathNode, "description", pathEntity.getDescription());
		// putArray adds the links key and returns the new array, which is filled in the iteration
		// order of getLinks(); an empty link collection gives an empty array.
		ArrayNode arrayNode = pathNode.putArray("links");
		for (LinkEntity linkEntity : pathEntity.getLinks()) {
			arrayNode.add(linkEntity.getId());
		}
		return pathNode;
	}

	@Override
	public PathEntity fromJson(PathEntity pathEntity, JsonNode jsonNode) {
		ObjectNode pathNode = (ObjectNode) jsonNode;
		// name
		String name = getString(pathNode, "name");
		// description
		String description = getString(pathNode, "description");

		// update pathEntity fields
		pathEntity.setName(name);
		pathEntity.setDescription(description);

		// return data
		return pathEntity;
	}

	@Override
	public PathEntity fromJson(JsonNode pathNode) {
		// Applies the same name and description parsing to a new PathEntity.
		return fromJson(new PathEntity(), pathNode);
	}
}
