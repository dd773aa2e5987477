/*
 * Serializes a NetworkSettingsEntity to JSON for output only, writing active, main_tree_id,
 * host_limit and host_limit_per_port. Both fromJson overloads throw UnsupportedOperationException,
 * so callers cannot build or update these settings through this converter.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;

import org.springframework.stereotype.Service;

/**
 * Network settings Entity JSON converter.
 */
@Service
public class NetworkSettingsEntityConverter implements Converter<NetworkSettingsEntity> {

    @Override
    public JsonNode toJson(NetworkSettingsEntity networkSettingsEntity) {
        ObjectNode networkNode;
        ObjectMapper mapper = new ObjectMapper();
        networkNode = mapper.createObjectNode();
        put(networkNode, "active", networkSettingsEntity.isActive());
        // A missing main tree is written as main_tree_id 0 rather than left out, so the key is
        // always present and 0 stands for no tree.
        if (networkSettingsEntity.getMainTree() != null) {
            put(networkNode, "main_tree_id", networkSettingsEntity.getMainTree().getId());
        } else {
            put(networkNode, "main_tree_id", 0);
        }
        put(networkNode, "host_limit", networkSettingsEntity.getHostLimit());
        put(networkNode, "host_limit_per_port", networkSettingsEntity.getHostLimitPerPort());
        return networkNode;
    }

    @Override
    public NetworkSettingsEntity fromJson(NetworkSettingsEntity entity, JsonNode jsonNode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NetworkSettingsEntity fromJson(JsonNode jsonNode) {
        throw new UnsupportedOperationException();
    }
}
