/*
 * Persists a network switch in the switches table, adding a datapath id and a model to the device
 * fields it inherits, and converts the switch to and from Jackson JSON. toJson writes the
 * inherited id, name, description and x/y position, plus dpid and model, under a fixed type tag.
 * fromJson reads back only name and description, so dpid, model and position keep whatever values
 * the entity already holds.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "switches")
public class SwitchEntity extends DeviceEntity {

    /**
     * Declared non-nullable in the mapping, so dpid must be set before the switch is stored.
     */
    @Column(nullable = false)
    private String dpid;
    private String model;

    public String getDpid() {
        return dpid;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Builds a fresh node on each call, and the type field is the constant switch whatever the
     * entity's state.
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode switchNode = mapper.createObjectNode();
        NodeBuilder.put(switchNode, "id", this.getId());
        NodeBuilder.put(switchNode, "type", "switch");
        NodeBuilder.put(switchNode, "name", this.getName());
        NodeBuilder.put(switchNode, "dpid", this.getDpid());
        NodeBuilder.put(switchNode, "description", this.getDescription());
        NodeBuilder.put(switchNode, "model", this.getModel());
        NodeBuilder.put(switchNode, "x", this.getX());
        NodeBuilder.put(switchNode, "y", this.getY());
        return switchNode;
    }

    public void fromJson(JsonNode switchJson) {
        // The cast throws ClassCastException when the input is not a JSON object, for example an
        // array.
        ObjectNode switchNode = (ObjectNode) switchJson;
        String switchName = NodeParser.getString(switchNode, "name");
        String switchDescription = NodeParser.getString(switchNode, "description");
        this.setName(switchName);
        this.setDescription(switchDescription);
    }

    @Override
    public String toString() {
        return "SwitchEntity{" +
                "dpid='" + dpid + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
