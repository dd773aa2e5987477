/*
 * Converts a TreeEntity to and from a Jackson JSON tree. toJson writes the id, a fixed type of
 * "switch", the name, the description, a modified flag from the injected TreesService, the ids of
 * the main and backup roots under a nested "root" object, and the ids of the links as an array.
 * fromJson copies only name and description onto an entity; the one-argument form starts from a
 * new TreeEntity.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TreeEntityConverter implements Converter<TreeEntity> {

	@Autowired
	private TreesService treesService;



	@Override
	public JsonNode toJson(TreeEntity treeEntity) {
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode node = objectMapper.createObjectNode();
		NodeBuilder.put(node, "id", treeEntity.getId());
		NodeBuilder.put(node, "type", "switch");
		NodeBuilder.put(node, "name", treeEntity.getName());
		NodeBuilder.put(node, "description", treeEntity.getDescription());
		NodeBuilder.put(node, "modified",treesService.isTreeModified(treeEntity));

		// "root" is written as an object even when neither root is set, so clients then see an
		// empty object; each key appears only when that root exists.
		ObjectNode root = node.putObject("root");
		if (treeEntity.getMainRoot() != null) {
			NodeBuilder.put(root, "main", treeEntity.getMainRoot().getId());
		}
		if (treeEntity.getBackupRoot() != null) {
			NodeBuilder.put(root, "backup", treeEntity.getBackupRoot().getId());
		}

		// The links array holds only link ids in the entity's iteration order, not nested link
		// objects.
		ArrayNode links = node.putArray("links");
		for (LinkEntity linkEntity : treeEntity.getLinks()) {
			links.add(linkEntity.getId());
		}
		return node;
	}

	@Override
	public TreeEntity fromJson(TreeEntity treeEntity, JsonNode node) {
		// The cast throws ClassCastException for non-object nodes. Id, modified, roots and links
		// in the input are ignored, so those can't be changed here.
		ObjectNode objectNode = (ObjectNode)node;
		String name = NodeParser.getString(objectNode, "name");
		String description = NodeParser.getString(objectNode, "description");
		treeEntity.setName(name);
		treeEntity.setDescription(description);
		return treeEntity;
	}

	@Override
	public TreeEntity fromJson(JsonNode node) {
		return fromJson(new TreeEntity(), node);
	}
}
