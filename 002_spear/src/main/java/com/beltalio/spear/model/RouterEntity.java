/*
 * Persists a router device, adding MAC and IP text and an optional main LinkEntity to
 * DeviceEntity's name, description and x/y position. toJson writes these under short keys, with
 * main_link holding the link id. fromJson reads back only name, description, ip and mac; the main
 * link and the position change only through setters.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "routers")
public class RouterEntity extends DeviceEntity {

    private String macAddress;
    private String ipAddress;
    /**
     * A JoinColumn without nullable = false leaves the link optional in the schema.
     */
    @ManyToOne
    @JoinColumn
    private LinkEntity mainLink;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public LinkEntity getMainLink() {
        return mainLink;
    }

    public void setMainLink(LinkEntity mainLink) {
        this.mainLink = mainLink;
    }

    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        NodeBuilder.put(json, "id", getId());
        NodeBuilder.put(json, "type", "router");
        NodeBuilder.put(json, "name", getName());
        NodeBuilder.put(json, "description", getDescription());
        NodeBuilder.put(json, "ip", getIpAddress());
        NodeBuilder.put(json, "mac", getMacAddress());
        // The main_link key is left out when no link is set, so readers must treat a missing key
        // as no link.
        if(getMainLink() != null)
            NodeBuilder.put(json, "main_link", getMainLink().getId());
        // x and y come from DeviceEntity. fromJson does not read them, so a JSON round trip does
        // not move the router.
        NodeBuilder.put(json, "x", getX());
        NodeBuilder.put(json, "y", getY());
        return json;
    }

    /**
     * The cast fails for JSON that is not an object. Each value read is set even when null,
     * replacing what was stored.
     */
    public void fromJson(JsonNode json) {
        ObjectNode modified = (ObjectNode) json;
        String name = NodeParser.getString(modified, "name");
        String description = NodeParser.getString(modified, "description");
        String ip = NodeParser.getString(modified, "ip");
        String mac = NodeParser.getString(modified, "mac");
        setName(name);
        setDescription(description);
        setIpAddress(ip);
        setMacAddress(mac);
    }

    /**
     * Lists only MAC and IP, not the inherited fields or the main link.
     */
    @Override
    public String toString() {
        return "RouterEntity{" +
                "macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }
}
