/*
 * Renders a LinkEntity for output together with live traffic figures from the topology service and
 * port names from the names service, but accepts only name and description back from JSON. toJson
 * writes the link's own fields, then a traffic block when topology data exists, then one cp1 and
 * one cp2 object for the two endpoints. An endpoint that is a switch also carries its dpid, its
 * port number, and the port name and label looked up by dpid and port; any other device carries
 * only type, id and name.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.businesslogic.names.api.NamesService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The LinkEntity converter.
 */
@Service
public class LinkEntityConverter implements Converter<LinkEntity> {

    /**
     * Both services are used only by toJson; parsing needs neither.
     */
    private final NamesService namesService;
    private final TopologyService topologyService;

    @Autowired
    public LinkEntityConverter(NamesService namesService, TopologyService topologyService) {
        this.namesService = namesService;
        this.topologyService = topologyService;
    }

    @Override
    public JsonNode toJson(LinkEntity object) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();

        NodeBuilder.put(objectNode, "id", object.getId());
        // The type here is fixed at link, unlike the endpoint objects, whose type comes from the
        // device.
        NodeBuilder.put(objectNode, "type", "link");
        NodeBuilder.put(objectNode, "name", object.getName());
        NodeBuilder.put(objectNode, "description", object.getDescription());
        NodeBuilder.put(objectNode, "router_link", object.isRouterLink());
        NodeBuilder.put(objectNode, "nosdnedge_link", object.isNosdnedgeLink());
        NodeBuilder.put(objectNode, "_state_change_count", object.getStateChangeCount());
        // A new formatter per call keeps SimpleDateFormat's mutable state unshared; it formats in
        // the JVM default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        NodeBuilder.put(objectNode, "createdon", df.format(object.getCreatedOn()));

        // When getLinkInfo returns null, _transfer, _max_transfer and _load are all left out.
        LinkInfo linkInfo = topologyService.getLinkInfo(object);
        if (linkInfo != null) {
            NodeBuilder.put(objectNode, "_transfer", linkInfo.getTransfer());
            // A maximum transfer of 0 is reported as -1 for both _max_transfer and _load.
            // Otherwise the maximum is multiplied by the long 1000 and the load by 100, so a
            // maximum of 100 and a load of 0.25 give 100000 and 25.0.
            if (linkInfo.getMaxTransfer() == 0) {
                NodeBuilder.put(objectNode, "_max_transfer", -1);
                NodeBuilder.put(objectNode, "_load", -1);
            } else {
                NodeBuilder.put(objectNode, "_max_transfer", linkInfo.getMaxTransfer() * 1000L);
                NodeBuilder.put(objectNode, "_load", linkInfo.getLoad() * 100f);
            }
        }

        // cp1 and cp2 share one layout. port_name and port_label come from namesService, keyed by
        // the switch dpid and the port number on that side.
        ObjectNode cp1Node = objectNode.putObject("cp1");
        NodeBuilder.put(cp1Node, "type", object.getFirstDeviceEntity().getType());
        NodeBuilder.put(cp1Node, "id", object.getFirstDeviceEntity().getId());
        NodeBuilder.put(cp1Node, "name", object.getFirstDeviceEntity().getName());
        if (object.getFirstDeviceEntity() instanceof SwitchEntity) {
            NodeBuilder.put(cp1Node, "dpid", ((SwitchEntity) object.getFirstDeviceEntity()).getDpid());
            NodeBuilder.put(cp1Node, "port_number", object.getFirstPort());
            NodeBuilder.put(cp1Node, "port_name", namesService.getPortName(((SwitchEntity) object.getFirstDeviceEntity()).getDpid(), object.getFirstPort()));
            NodeBuilder.put(cp1Node, "port_label", namesService.getPortLabel(((SwitchEntity) object.getFirstDeviceEntity()).getDpid(), object.getFirstPort()));
        }

        ObjectNode cp2Node = objectNode.putObject("cp2");
        NodeBuilder.put(cp2Node, "type", object.getSecondDeviceEntity().getType());
        NodeBuilder.put(cp2Node, "id", object.getSecondDeviceEntity().getId());
        NodeBuilder.put(cp2Node, "name", object.getSecondDeviceEntity().getName());
        if (object.getSecondDeviceEntity() instanceof SwitchEntity) {
            NodeBuilder.put(cp2Node, "dpid", ((SwitchEntity) object.getSecondDeviceEntity()).getDpid());
            NodeBuilder.put(cp2Node, "port_number", object.getSecondPort());
            NodeBuilder.put(cp2Node, "port_name", namesService.getPortName(((SwitchEntity) object.getSecondDeviceEntity()).getDpid(), object.getSecondPort()));
            NodeBuilder.put(cp2Node, "port_label", namesService.getPortLabel(((SwitchEntity) object.getSecondDeviceEntity()).getDpid(), object.getSecondPort()));
        }

        return objectNode;
    }

    @Override
    public LinkEntity fromJson(LinkEntity object, JsonNode node) {
        // Only name and description are copied; the endpoints, flags and id on object stay as they
        // were.
        ObjectNode objectNode = (ObjectNode) node;

        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");

        object.setName(name);
        object.setDescription(description);

        return object;
    }

    @Override
    public LinkEntity fromJson(JsonNode node) {
        // A link built this way has only its name and description set.
        return fromJson(new LinkEntity(), node);
    }

}
