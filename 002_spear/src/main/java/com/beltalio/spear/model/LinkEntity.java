/*
 * Persists a link between two devices, with each end given by a device and a port number. toJson
 * builds a node with the link's own fields and one node per end, cp1 and cp2. When an end is a
 * SwitchEntity, it also adds the switch dpid, the port number, and a port name and label fetched
 * from the NamesService bean in SpearContext. fromJson updates only name and description, so the
 * ends must be set through the setters.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.app.api.NamesService;
import com.beltalio.spear.manager.impl.SpearContext;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Link.
 */
@Entity
@Table(name = "links")
public class LinkEntity extends BaseEntity {

    private String name;

    private String description;

    /**
     * Both ends map to NOT NULL join columns, so a link needs both devices set before it is
     * stored.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private DeviceEntity firstDeviceEntity;

    /**
     * Ports are primitive long, so an unset port reads as 0 rather than null.
     */
    private long firstPort;

    @ManyToOne
    @JoinColumn(nullable = false)
    private DeviceEntity secondDeviceEntity;

    private long secondPort;

    public DeviceEntity getFirstDeviceEntity() {
        return firstDeviceEntity;
    }

    public void setFirstDeviceEntity(DeviceEntity firstDeviceEntity) {
        this.firstDeviceEntity = firstDeviceEntity;
    }

    public long getFirstPort() {
        return firstPort;
    }

    public void setFirstPort(long firstPort) {
        this.firstPort = firstPort;
    }

    public DeviceEntity getSecondDeviceEntity() {
        return secondDeviceEntity;
    }

    public void setSecondDeviceEntity(DeviceEntity secondDeviceEntity) {
        this.secondDeviceEntity = secondDeviceEntity;
    }

    public long getSecondPort() {
        return secondPort;
    }

    public void setSecondPort(long secondPort) {
        this.secondPort = secondPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both device ends are dereferenced without checks, so toJson needs them set.
     */
    public ObjectNode toJson() {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", this.getId());
        NodeBuilder.put(objectNode, "type", "link");
        NodeBuilder.put(objectNode, "name", this.getName());
        NodeBuilder.put(objectNode, "description", this.getDescription());
        // router_link depends only on the first end; see isRouterLink.
        NodeBuilder.put(objectNode, "router_link", this.isRouterLink());

        ObjectNode cp1Node = objectNode.putObject("cp1");
        NodeBuilder.put(cp1Node, "type", this.getFirstDeviceEntity().getType());
        NodeBuilder.put(cp1Node, "id", this.getFirstDeviceEntity().getId());
        NodeBuilder.put(cp1Node, "name", this.getFirstDeviceEntity().getName());
        // Port details are added only for switch ends. Other device types get just type, id and
        // name, and their port number is not output.
        if (this.getFirstDeviceEntity() instanceof SwitchEntity) {
            NodeBuilder.put(cp1Node, "dpid", ((SwitchEntity) this.getFirstDeviceEntity()).getDpid());
            NodeBuilder.put(cp1Node, "port_number", this.getFirstPort());
            // The service bean is looked up through SpearContext on each put, four times per link
            // with two switch ends, and the dpid is parsed with DataPathId.dpid before each
            // lookup.
            NodeBuilder.put(cp1Node, "port_name",
                    SpearContext.getBean(NamesService.class).getPortName(
                            DataPathId.dpid(((SwitchEntity) this.getFirstDeviceEntity()).getDpid()), this.getFirstPort()
                    ));
            NodeBuilder.put(cp1Node, "port_label",
                    SpearContext.getBean(NamesService.class).getPortLabel(
                            DataPathId.dpid(((SwitchEntity) this.getFirstDeviceEntity()).getDpid()), this.getFirstPort()
                    ));
        }

        // Same as cp1, for the second device and port.
        ObjectNode cp2Node = objectNode.putObject("cp2");
        NodeBuilder.put(cp2Node, "type", this.getSecondDeviceEntity().getType());
        NodeBuilder.put(cp2Node, "id", this.getSecondDeviceEntity().getId());
        NodeBuilder.put(cp2Node, "name", this.getSecondDeviceEntity().getName());
        if (this.getSecondDeviceEntity() instanceof SwitchEntity) {
            NodeBuilder.put(cp2Node, "dpid", ((SwitchEntity) this.getSecondDeviceEntity()).getDpid());
            NodeBuilder.put(cp2Node, "port_number", this.getSecondPort());
            NodeBuilder.put(cp2Node, "port_name",
                    SpearContext.getBean(NamesService.class).getPortName(
                            DataPathId.dpid(((SwitchEntity) this.getSecondDeviceEntity()).getDpid()), this.getSecondPort()
                    ));
            NodeBuilder.put(cp2Node, "port_label",
                    SpearContext.getBean(NamesService.class).getPortLabel(
                            DataPathId.dpid(((SwitchEntity) this.getSecondDeviceEntity()).getDpid()), this.getSecondPort()
                    ));
        }

        return objectNode;
    }

    /**
     * The cast throws ClassCastException for non-object input, and devices and ports are left
     * unchanged.
     */
    public void fromJson(JsonNode node) {
        ObjectNode objectNode = (ObjectNode) node;
        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");
        setName(name);
        setDescription(description);
    }

    /**
     * Only the first end is checked, so a link whose second device is a RouterEntity and whose
     * first is not reports false.
     */
    public boolean isRouterLink() {
        return this.getFirstDeviceEntity() instanceof RouterEntity;
    }

    /**
     * Concatenates both devices, so their own toString output is included; description is left
     * out.
     */
    @Override
    public String toString() {
        return "LinkEntity{" +
                "firstDeviceEntity=" + firstDeviceEntity +
                ", firstPort=" + firstPort +
                ", secondDeviceEntity=" + secondDeviceEntity +
                ", secondPort=" + secondPort +
                ", name='" + name + '\'' +
                '}';
    }

}
