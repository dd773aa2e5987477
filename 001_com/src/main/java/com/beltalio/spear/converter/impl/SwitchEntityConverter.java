/*
 * Converts a SwitchEntity to JSON for display, including its OpenFlow version and a warning flag,
 * and updates the name and description from JSON. toJson decodes the stored OpenFlow version,
 * compares it with the version from SpearConfig, and adds a _warning key when they differ. The
 * dpid, model, coordinates and state change count are output-only.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.ProtocolVersion;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.SwitchEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.stereotype.Service;

/**
 * Switch Entity JSON converter.
 */
@Service
public class SwitchEntityConverter implements Converter<SwitchEntity> {

    @Override
    public JsonNode toJson(SwitchEntity switchEntity) {
        ObjectNode switchNode;
        ObjectMapper mapper = new ObjectMapper();
        switchNode = mapper.createObjectNode();
        put(switchNode, "id", switchEntity.getId());
        put(switchNode, "type", "switch");
        put(switchNode, "name", switchEntity.getName());
        put(switchNode, "dpid", switchEntity.getDpid());
        put(switchNode, "description", switchEntity.getDescription());
        put(switchNode, "model", switchEntity.getModel());
        String ofVersion = "";
        ProtocolVersion version = null;
        // If decoding throws, ofversion is written as the empty string and version stays null.
        try {
            ofVersion = ProtocolVersion.decode(switchEntity.getOpenFlowVersion()).toDisplayString();
            version = ProtocolVersion.decode(switchEntity.getOpenFlowVersion());
        } catch (Exception e){
            // do nothing
        }
        put(switchNode, "ofversion", ofVersion);
        // The warning is also added when decoding failed, because null differs from the configured
        // version unless that version is null too.
        if (SpearConfig.getProtocolVersion() != version){
            put(switchNode, "_warning", "WARNINGS.WRONG_OPEN_FLOW_VERSION");
        }
        put(switchNode, "x", switchEntity.getX());
        put(switchNode, "y", switchEntity.getY());
        put(switchNode, "_state_change_count", switchEntity.getStateChangeCount());
        return switchNode;
    }

    @Override
    public SwitchEntity fromJson(SwitchEntity switchEntity, JsonNode jsonNode) {
        ObjectNode switchNode = (ObjectNode) jsonNode;
        // name
        String name = getString(switchNode, "name");
        // description
        String description = getString(switchNode, "description");

        // update switch fields
        switchEntity.setName(name);
        switchEntity.setDescription(description);

        // return data
        return switchEntity;
    }

    @Override
    public SwitchEntity fromJson(JsonNode switchNode) {
        // Only the name and description are set on the new SwitchEntity.
        return fromJson(new SwitchEntity(), switchNode);
    }
}
