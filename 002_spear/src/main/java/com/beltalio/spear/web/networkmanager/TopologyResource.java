package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.model.DeviceEntity;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.topology.model.TopologyLink;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.JsonParser;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Topology layout.
 *
 */
@Path("sc/api/1/topology")
public class TopologyResource extends BaseResource {
    /*
     * Create a node representing a single switch.
     */
    private ObjectNode createSwitchNode(SwitchEntity switchEntity) {
        /* Add switch object */
        ObjectNode switchNode = switchEntity.toJson();
        // "active" means the switch is currently present in the live topology.
        NodeBuilder.put(switchNode, "active", topologyService.hasSwitch(DataPathId.valueOf(switchEntity.getDpid())));

        return switchNode;
    }

    /*
     * Create a node representing a single router.
     */
    private ObjectNode createRouterNode(RouterEntity routerEntity) {
        /* Add router object */
        ObjectNode routerNode = routerEntity.toJson();
        NodeBuilder.put(routerNode, "active", topologyService.isRouterActive(routerEntity));

        return routerNode;
    }

    /*
     * Create a node representing a single link.
     */
    private ObjectNode createLinkNode(LinkEntity linkEntity) {
        /* Add link object */
        ObjectNode linkNode = linkEntity.toJson();
        // Switch-to-switch links are looked up whole in the topology. Router links are judged
        // instead by the switch port they attach to.
        if (!linkEntity.isRouterLink()) {
            NodeBuilder.put(linkNode, "active", topologyService.hasLink(TopologyLink.create(linkEntity)));
        }
        else {
            // For router links the router is always the first device and the switch the second,
            // and getSecondPort is the switch-side port.
            RouterEntity router = (RouterEntity) linkEntity.getFirstDeviceEntity();
            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            NodeBuilder.put(linkNode, "active", topologyService.isPortActive(DataPathId.valueOf(switchEntity.getDpid()), port));
            // This is true only for the link recorded as the router's main link, compared by id.
            NodeBuilder.put(linkNode, "router_main_link", router.getMainLink().getId().equals(linkEntity.getId()));
        }

        return linkNode;
    }

    /*
     * Create a node representing a single topology object.
     */
    private ObjectNode createTopologyItemNode() {
        /* Create topology node */
        ObjectNode topologyNode = mapper.createObjectNode();

        /* Add entry for switches */
        ArrayNode switchesArray = topologyNode.putArray("switches");
        for (SwitchEntity entity : databaseService.getAll(SwitchEntity.class))
            switchesArray.add(createSwitchNode(entity));

        /* Add entry for routers */
        ArrayNode routersArray = topologyNode.putArray("routers");
        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            /* Add router object */
            routersArray.add(createRouterNode(routerEntity));
        }

        /* Add entry for links */
        ArrayNode linksArray = topologyNode.putArray("links");
        for (LinkEntity entity : databaseService.getAll(LinkEntity.class))
            linksArray.add(createLinkNode(entity));

        /* Add entry for trees */
        ObjectNode treeNode = topologyNode.putObject("tree");
        // "current" lists the links of the tree the topology service runs now. "setup" lists the
        // links of the configured main tree and stays empty when none is set.
        ObjectNode currentTreeNode = treeNode.putObject("current");
        ObjectNode setupTreeNode = treeNode.putObject("setup");

        ArrayNode currentTreeLinksArray = currentTreeNode.putArray("links");
        for (TopologyLink topologyLink : topologyService.getAllTreeLinks()) {
            // Live tree links are mapped back to stored links, so both lists hold database link
            // ids.
            LinkEntity linkEntity = databaseService.findLink(topologyLink);
            currentTreeLinksArray.add(linkEntity.getId());
        }

        ArrayNode setupTreeLinksArray = setupTreeNode.putArray("links");
        if (settingsService.getNetworkSettings().getMainTree() != null)
            for (LinkEntity linkEntity : settingsService.getNetworkSettings().getMainTree().getLinks())
                setupTreeLinksArray.add(linkEntity.getId());


        ObjectNode itemNode = mapper.createObjectNode();
        itemNode.put("item", topologyNode);

        return itemNode;
    }

    /**
     * Generate topology.
     * @param id Topology ID (not used)
     * @return Full topology
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTopoology(@PathParam("id") Long id) {
        ObjectNode topologyNode = createTopologyItemNode();

        return ok(topologyNode.toString()).build();
    }

    /**
     * Update topology objects' positions.
     * @param request Object containing all components with their new positions
     * @return An empty response
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTopologyPositions(String request) {
        /* Parse data */
        ObjectNode root = JsonParser.parse(request);
        // Expects {"data": {"objects": [{"type", "id", "x", "y"}, ...]}}. Every id is loaded as a
        // DeviceEntity whatever its type.
        ArrayNode objectsArray = (ArrayNode) root.get("data").get("objects");

        /* Iterate over all objects in topology and reposition them */
        for (JsonNode objectNode : objectsArray) {
            NodeParser.getString(objectNode, "type");
            Long id = NodeParser.getLong(objectNode, "id");
            Double x = NodeParser.getDouble(objectNode, "x");
            Double y = NodeParser.getDouble(objectNode, "y");

            /* Flush changes to the db */
            DeviceEntity deviceEntity = databaseService.get(DeviceEntity.class, id);
            // Coordinates are truncated toward zero, e.g. x 12.7 becomes 12 and -3.9 becomes -3.
            deviceEntity.setX(x.intValue());
            deviceEntity.setY(y.intValue());
            databaseService.update(deviceEntity);
        }

        return ok().build();
    }

    /**
     * Update topology objects' positions.
     * @param request Object containing all components with their new positions
     * @return An empty response
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTopologyPositionsSecond(String request) {
        /* Parse data */
        ObjectNode root = JsonParser.parse(request);
        // Same handling as updateTopologyPositions. The path id is never read.
        ArrayNode objectsArray = (ArrayNode) root.get("data").get("objects");

        /* Iterate over all objects in topology and reposition them */
        for (JsonNode objectNode : objectsArray) {
            NodeParser.getString(objectNode, "type");
            Long id = NodeParser.getLong(objectNode, "id");
            Double x = NodeParser.getDouble(objectNode, "x");
            Double y = NodeParser.getDouble(objectNode, "y");

            /* Flush changes to the db */
            DeviceEntity deviceEntity = databaseService.get(DeviceEntity.class, id);
            deviceEntity.setX(x.intValue());
            deviceEntity.setY(y.intValue());
            databaseService.update(deviceEntity);
        }

        return ok().build();
    }
}
