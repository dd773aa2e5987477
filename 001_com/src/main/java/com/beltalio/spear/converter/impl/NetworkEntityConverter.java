/*
 * Maps a NetworkEntity to and from a flat JSON object with the keys id, type, name, description,
 * ip, netmask, use_indicated_tree and indicated_tree_id. toJson only reads the entity, while
 * fromJson(entity, node) overwrites the editable fields of an existing entity. The one-argument
 * fromJson runs the same parsing on a fresh NetworkEntity. The injected DatabaseService is used
 * only while parsing, to turn indicated_tree_id into a TreeEntity.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.IpAddress;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getBoolean;
import static com.beltalio.spear.utils.json.NodeParser.getLong;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Network Entity JSON converter.
 */
@Service
public class NetworkEntityConverter implements Converter<NetworkEntity> {

    /**
     * Spring-injected and used only by fromJson to resolve the indicated tree, so it must be wired
     * before any JSON is parsed.
     */
    @Autowired
    private DatabaseService databaseService;

    @Override
    public JsonNode toJson(NetworkEntity networkEntity) {
        ObjectNode networkNode;
        ObjectMapper mapper = new ObjectMapper();
        networkNode = mapper.createObjectNode();
        put(networkNode, "id", networkEntity.getId());
        // The type discriminator is the constant "network" and fromJson never reads it back.
        put(networkNode, "type", "network");
        put(networkNode, "name", networkEntity.getName());
        put(networkNode, "description", networkEntity.getDescription());
        put(networkNode, "ip", networkEntity.getIp());
        put(networkNode, "netmask", networkEntity.getNetmask());
        put(networkNode, "use_indicated_tree", networkEntity.getUseIndicatedTree());
        put(networkNode, "indicated_tree_id", networkEntity.getIndicatedTree());
        return networkNode;
    }

    @Override
    public NetworkEntity fromJson(NetworkEntity networkEntity, JsonNode jsonNode) {
        // The cast throws ClassCastException if the incoming JSON is not an object, such as an
        // array.
        ObjectNode networkNode = (ObjectNode) jsonNode;
        // name
        String name = getString(networkNode, "name");
        // description
        String description = getString(networkNode, "description");
        // ip
        String ip = getString(networkNode, "ip");
        // netmask
        String netmask = getString(networkNode, "netmask");
        // use indicated tree
        boolean useIndicatedTree = getBoolean(networkNode, "use_indicated_tree");
        // indicated tree
        Long indicatedTreeId = getLong(networkNode, "indicated_tree_id");
        // The tree is looked up before any setter runs, so the entity changes only after all reads
        // and the lookup have finished.
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, indicatedTreeId);
        // update fields
        networkEntity.setName(name);
        networkEntity.setDescription(description);
        networkEntity.setIp(IpAddress.valueOf(ip));
        networkEntity.setNetmask(IpAddress.valueOf(netmask));
        networkEntity.setUseIndicatedTree(useIndicatedTree);
        networkEntity.setIndicatedTree(treeEntity);
        // return data
        return networkEntity;
    }

    @Override
    public NetworkEntity fromJson(JsonNode networkNode) {
        // A new entity gets only the fields parsed from JSON, because id is not read from the
        // node.
        return fromJson(new NetworkEntity(), networkNode);
    }
}
