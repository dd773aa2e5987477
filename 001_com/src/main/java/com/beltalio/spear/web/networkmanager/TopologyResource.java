/*
 * Serves the network topology as one JSON document and stores the on-screen positions of topology
 * objects. A GET walks every stored switch, router, nosdnedge, link and tree entity, plus the
 * hosts flagged for the topology. Each object becomes a node through a per-kind builder that joins
 * the entity converter's JSON with live state from the topology, router, nosdnedge, host and
 * connection-tester services. Trees are listed as a synthetic "AUTO" tree with id 0, then the
 * stored trees, each with "current" and "setup" link-id arrays. Two PUT handlers read data.objects
 * and write x/y coordinates, and differ only in how a server is identified.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.DeviceEntity;
import com.beltalio.spear.domain.entity.HostEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.log.LogHelper;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful URIs to obtain the network topology and update object positions.
 */
@Path("sc/api/1/topology")
public class TopologyResource extends BaseResource {

    private static final Logger log = LoggerFactory.getLogger(TopologyResource.class);

    /**
     * Builds one host's JSON. Both "id" and "mac" carry the MAC address, and "custom_name" falls
     * back to an empty string when unset. "last_connected" is written only when a last-seen time
     * exists. The "cp" object always has type "switch"; its port, name, switch-id and edge fields
     * appear only when the host has a connection point.
     */
    private ObjectNode createServerNode(Host host) {

        ObjectNode serverNode = NodeBuilder.createNode();
        NodeBuilder.put(serverNode, "type", "server");
        NodeBuilder.put(serverNode, "id", host.getMacAddress());
        NodeBuilder.put(serverNode, "x", host.getX());
        NodeBuilder.put(serverNode, "y", host.getY());
        NodeBuilder.put(serverNode, "custom_name", host.getCustomName() == null ? "" : host.getCustomName());

        NodeBuilder.put(serverNode, "name", host.getName());
        NodeBuilder.put(serverNode, "mac", host.getMacAddress());
        NodeBuilder.put(serverNode, "macoui", systemInfoService.macToOUI(host.getMacAddress().toString()));
        // SimpleDateFormat is not thread-safe, and this method runs inside a parallel stream, so
        // each call makes its own formatter. It formats in the JVM's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (host.getLastSeen() != null) {
            NodeBuilder.put(serverNode, "last_connected", df.format(host.getLastSeen()));
        }

        // The "cp" object is created here and filled further down. Because ObjectNode keeps
        // insertion order, "cp" appears in the output before "active", "ip", "implemented" and
        // "pending".
        ObjectNode cpNode = serverNode.putObject("cp");
        NodeBuilder.put(serverNode, "active", host.isConnected());
        NodeBuilder.put(serverNode, "ip", host.getIpAddress());
        NodeBuilder.put(serverNode, "implemented", host.isImplemented());
        NodeBuilder.put(serverNode, "pending", host.isArpPending());


        NodeBuilder.put(cpNode, "type", "switch");

        if (host.getConnectionPoint().isPresent()) {
            ConnectionPoint hostConnectionPoint = host.getConnectionPoint().get();

            DataPathId hostSwitchDpid = hostConnectionPoint.getDpid();
            BigPortNumber hostPort = hostConnectionPoint.getPort();
            Nosdnedge nosdnedge = nosdnedgesRepository.getNosdnedgeByConnectionPoint(hostConnectionPoint);
            // 0 means no nosdnedge sits at the host's connection point; the router lookup below
            // follows the same rule. A host behind router 7 with no nosdnedge gives nosdnedge_id 0
            // and router_id 7.
            Long nosdnedge_id = nosdnedge != null ? nosdnedge.getId().longValue() : 0L;
            Router router = routersRepository.getRouterByConnectionPoint(hostConnectionPoint);
            Long router_id = router != null ? router.getId().longValue() : 0L;

            NodeBuilder.put(cpNode, "port_number", hostPort.toLong());
            NodeBuilder.put(cpNode, "port_label", namesService.getPortLabel(hostSwitchDpid, hostPort.toLong()));
            NodeBuilder.put(cpNode, "port_name", namesService.getPortName(hostSwitchDpid, hostPort.toLong()));
            // "id" is the stored switch entity's database id, found by dpid, not the dpid itself.
            // The client can therefore match it against the "switches" array.
            NodeBuilder.put(cpNode, "id", databaseService.findSwitchByDpid(hostSwitchDpid).getId());
            NodeBuilder.put(cpNode, "nosdnedge_id", nosdnedge_id);
            NodeBuilder.put(cpNode, "router_id", router_id);

        }

        return serverNode;
    }

    /**
     * Adds live state to the converter's switch JSON. "active" says whether the topology service
     * currently knows the dpid. "_host_count" is the number of hosts attached to the live switch,
     * or 0 when the switch is not in the live topology.
     */
    private ObjectNode createSwitchNode(SwitchEntity switchEntity) {

        ObjectNode switchNode = (ObjectNode) switchEntityConverter.toJson(switchEntity);

        NodeBuilder.put(switchNode, "active", topologyService.hasSwitch(switchEntity.getDpid()));

        Switch aSwitch = topologyService.getSwitch(switchEntity.getDpid());
        if (aSwitch != null) {
            NodeBuilder.put(switchNode, "_host_count", hostsService.getHostsConnectedToSwitch(aSwitch.getDataPathId()).size());
        } else {
            NodeBuilder.put(switchNode, "_host_count", 0);
        }

        return switchNode;
    }

    /**
     * Adds live router state to the converter's JSON. "active_link" is the id of the stored link
     * whose switch and port equal the router's active connection point, or null when none matches.
     * "wan_cs_quality" is the connection tester's WAN quality value for the router's MAC.
     */
    private ObjectNode createRouterNode(RouterEntity routerEntity) {

        Router router = routersManager.getRouter(routerEntity.getMacAddress());

        ObjectNode routerNode = (ObjectNode) routerEntityConverter.toJson(routerEntity);

        LinkEntity activeLink = null;
        DatabaseQueryDetails dqd1 = new DatabaseQueryDetails();
        dqd1.addFilter("firstDeviceEntity", FilterOperator.EQ, routerEntity);
        List<LinkEntity> linkEntities = databaseService.search(LinkEntity.class, dqd1);
        // Only links whose first device is this router are searched, and the second device is cast
        // to SwitchEntity. The loop does not stop at a match, so when several links match, the
        // last one returned wins.
        for (LinkEntity linkEntity : linkEntities) {

            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(linkEntity.getSecondPort()));

            if (connectionPoint.equals(router.getActiveConnectionPoint())) {
                activeLink = linkEntity;
            }

        }

        NodeBuilder.put(routerNode, "active_link", activeLink == null ? null : activeLink.getId());
        NodeBuilder.put(routerNode, "active", topologyService.isRouterActive(routerEntity));

        int routerWANConnectionQuality = connectionTesterService.getRouterWANConnectionQuality(routerEntity.getMacAddress());

        NodeBuilder.put(routerNode, "wan_cs_quality", routerWANConnectionQuality);

        return routerNode;
    }

    /**
     * Same active-link search as for routers, driven by the nosdnedge manager's active connection
     * point. It adds "active" from the topology service but no WAN quality.
     */
    private ObjectNode createNosdnedgeNode(NosdnedgeEntity nosdnedgeEntity) {

        Nosdnedge nosdnedge = nosdnedgesManager.getNosdnedge(nosdnedgeEntity);

        ObjectNode nosdnedgeNode = (ObjectNode) nosdnedgeEntityConverter.toJson(nosdnedgeEntity);

        LinkEntity activeLink = null;
        DatabaseQueryDetails dqd1 = new DatabaseQueryDetails();
        dqd1.addFilter("firstDeviceEntity", FilterOperator.EQ, nosdnedgeEntity);
        List<LinkEntity> linkEntities = databaseService.search(LinkEntity.class, dqd1);
        for (LinkEntity linkEntity : linkEntities) {

            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(linkEntity.getSecondPort()));

            if (connectionPoint.equals(nosdnedge.getActiveConnectionPoint())) {
                activeLink = linkEntity;
            }
        }

        NodeBuilder.put(nosdnedgeNode, "active_link", activeLink == null ? null : activeLink.getId());

        NodeBuilder.put(nosdnedgeNode, "active", topologyService.isNosdnedgeActive(nosdnedgeEntity));

        return nosdnedgeNode;
    }

    /**
     * Three link kinds are handled. For router and nosdnedge links, the first device is the router
     * or nosdnedge, and the second is a switch whose port forms the connection point. Those links
     * get "active" from that connection point, plus main-link and active-link flags. Any other
     * link is "active" when the live topology contains it.
     */
    private ObjectNode createLinkNode(LinkEntity linkEntity) {
        ObjectNode linkNode = (ObjectNode) linkEntityConverter.toJson(linkEntity);


        if (linkEntity.isRouterLink()) {

            RouterEntity routerEntity = (RouterEntity) linkEntity.getFirstDeviceEntity();
            Router router = routersManager.getRouter(routerEntity.getMacAddress());
            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            LinkEntity routerMainLink = routerEntity.getMainLink();

            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), port);
            NodeBuilder.put(linkNode, "active", topologyService.isConnectionPointActive(connectionPoint));
            // Tri-state: null when the router has no main link. Otherwise true only when the main
            // link's id equals this link's id.
            NodeBuilder.put(linkNode, "router_main_link", routerMainLink == null ? null : routerMainLink.getId().equals(linkEntity.getId()));
            NodeBuilder.put(linkNode, "router_active_link", connectionPoint.equals(router.getActiveConnectionPoint()));

        } else if (linkEntity.isNosdnedgeLink()) {

            NosdnedgeEntity nosdnedgeEntity = (NosdnedgeEntity) linkEntity.getFirstDeviceEntity();
            Nosdnedge nosdnedge = nosdnedgesManager.getNosdnedge(nosdnedgeEntity);
            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            LinkEntity nosdnedgeMainLink = nosdnedgeEntity.getMainLink();

            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), port);
            NodeBuilder.put(linkNode, "active", topologyService.isConnectionPointActive(connectionPoint));
            NodeBuilder.put(linkNode, "nosdnedge_main_link", nosdnedgeMainLink == null ? null : nosdnedgeMainLink.getId().equals(linkEntity.getId()));
            NodeBuilder.put(linkNode, "nosdnedge_active_link", connectionPoint.equals(nosdnedge.getActiveConnectionPoint()));

        } else {

            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            NodeBuilder.put(linkNode, "active", topologyService.hasLink(topologyLink));

        }

        // When no link info is available, "transfer", "max_transfer" and "load" are all left out
        // of the node.
        LinkInfo linkInfo = topologyService.getLinkInfo(linkEntity);

        if (linkInfo != null) {
            NodeBuilder.put(linkNode, "transfer", linkInfo.getTransfer());
            // -1 marks an unknown link capacity
            if (linkInfo.getMaxTransfer() == 0) {
                NodeBuilder.put(linkNode, "max_transfer", -1);
                NodeBuilder.put(linkNode, "load", -1);
            } else {
                // Nonzero capacities are scaled by 1000, so a reported 1000 becomes 1000000 in
                // "max_transfer".
                NodeBuilder.put(linkNode, "max_transfer", linkInfo.getMaxTransfer() * 1000L);
                NodeBuilder.put(linkNode, "load", linkInfo.getLoad());
            }

        }

        return linkNode;
    }

    /**
     * Builds the synthetic "AUTO" tree from tree 0 of the trees service. "current" and "setup" are
     * filled from the same loop, so both arrays hold identical link ids. Each live link in each
     * cluster is mapped to its stored link entity's id.
     */
    private ObjectNode createAutoTreeNode() {

        ObjectNode treeNode = mapper.createObjectNode();

        ClusteredTopology currentTree = treesService.getTree(0L);

        NodeBuilder.put(treeNode, "id", 0);
        NodeBuilder.put(treeNode, "name", "AUTO");

        ObjectNode currentLinksNode = treeNode.putObject("current");
        ArrayNode currentLinksArray = currentLinksNode.putArray("links");


        ObjectNode setupLinksNode = treeNode.putObject("setup");
        ArrayNode setupLinksArray = setupLinksNode.putArray("links");


        currentTree.getClusters().forEach((id, topologyCluster) -> {
            topologyCluster.getTopology().getLinks().forEach(link -> {
                LinkEntity linkEntity = databaseService.findLink(link);
                currentLinksArray.add(linkEntity.getId());
                setupLinksArray.add(linkEntity.getId());
            });

        });

        return treeNode;
    }

    /**
     * Unlike the AUTO tree, "setup" comes from the links saved on the tree entity. "current" comes
     * from the tree the trees service computes for that entity's id, so the two lists can differ.
     */
    private ObjectNode createTreeNode(TreeEntity treeEntity) {

        ObjectNode treeNode = (ObjectNode) treeEntityConverter.toJson(treeEntity);

        ClusteredTopology currentTree = treesService.getTree(treeEntity.getId());

        ObjectNode currentLinksNode = treeNode.putObject("current");
        ArrayNode currentLinksArray = currentLinksNode.putArray("links");


        ObjectNode setupLinksNode = treeNode.putObject("setup");
        ArrayNode setupLinksArray = setupLinksNode.putArray("links");

        treeEntity.getLinks().forEach(linkEntity -> setupLinksArray.add(linkEntity.getId()));

        currentTree.getClusters().forEach((id, topologyCluster) -> {
            topologyCluster.getTopology().getLinks().forEach(link -> {
                LinkEntity linkEntity = databaseService.findLink(link);
                currentLinksArray.add(linkEntity.getId());
            });

        });

        return treeNode;
    }

    /**
     * Assembles the full response body. It contains switches, routers, nosdnedges, links, servers,
     * the tree currently in use and the configured main tree, and all trees. The result is wrapped
     * under a single "item" key. Every array is rebuilt from storage and live services on each
     * call.
     */
    private ObjectNode createTopologyItemNode() {

        ObjectNode topologyNode = mapper.createObjectNode();

        ArrayNode switchesArray = topologyNode.putArray("switches");

        for (SwitchEntity entity : databaseService.getAll(SwitchEntity.class)) {
            switchesArray.add(createSwitchNode(entity));
        }

        ArrayNode routersArray = topologyNode.putArray("routers");

        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            routersArray.add(createRouterNode(routerEntity));
        }

        ArrayNode nosdnedgesArray = topologyNode.putArray("nosdnedges");

        for (NosdnedgeEntity nosdnedgeEntity : databaseService.getAll(NosdnedgeEntity.class)) {
            nosdnedgesArray.add(createNosdnedgeNode(nosdnedgeEntity));
        }

        ArrayNode linksArray = topologyNode.putArray("links");

        for (LinkEntity entity : databaseService.getAll(LinkEntity.class)) {
            linksArray.add(createLinkNode(entity));
        }

        ArrayNode serversArray = topologyNode.putArray("servers");

        // Only hosts flagged to show on the topology are included; the server nodes are built in
        // parallel and added one at a time in the hosts' order.
        hostsService.getHosts().parallelStream().filter(Host::isShowOnTopo).map(host -> createServerNode(host)).forEachOrdered(node -> serversArray.add(node));

        ObjectNode treeNode = topologyNode.putObject("tree");
        ObjectNode currentTreeNode = treeNode.putObject("current");
        ObjectNode setupTreeNode = treeNode.putObject("setup");

        ArrayNode currentTreeLinksArray = currentTreeNode.putArray("links");
        // "current" lists the links the topology service reports as tree links, translated to
        // stored link ids.
        for (TopologyLink topologyLink : topologyService.getAllTreeLinks()) {
            LinkEntity linkEntity = databaseService.findLink(topologyLink);
            currentTreeLinksArray.add(linkEntity.getId());
        }

        ArrayNode setupTreeLinksArray = setupTreeNode.putArray("links");
        // "setup" stays an empty array when no main tree is configured in the network settings.
        if (settingsService.getNetworkSettings().getMainTree() != null) {
            for (LinkEntity linkEntity : settingsService.getNetworkSettings().getMainTree().getLinks()) {
                setupTreeLinksArray.add(linkEntity.getId());
            }
        }

        ArrayNode treesArray = topologyNode.putArray("trees");
        // The AUTO tree is added first, so it is always at index 0 of "trees", ahead of the stored
        // trees.
        treesArray.add(createAutoTreeNode());

        for (TreeEntity treeEntity : databaseService.getAll(TreeEntity.class)) {
            treesArray.add(createTreeNode(treeEntity));
        }

        ObjectNode itemNode = mapper.createObjectNode();
        itemNode.put("item", topologyNode);

        return itemNode;
    }


    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTopoology(@PathParam("id") Long id) {
        // Any exception raised while building the document is logged at debug level. The client
        // then gets a generic error response instead of a partial document.
        try {
            ObjectNode topologyNode = createTopologyItemNode();

            return ok(topologyNode.toString()).build();
        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.TRR01, "logHostChanges exception: {}", e);
            return error("getTopology exception").build();
        }
    }

    /**
     * PUT method for updating the positions of topology objects; servers are identified by host entity id.
     *
     * @param request representation for the resource
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTopologyPositions(String request) {

        // Expects a body of the form {"data":{"objects":[{"type","id","x","y"},...]}}. Coordinates
        // are truncated toward zero by intValue, so 12.7 becomes 12 and -3.9 becomes -3. Objects
        // whose type is not router, switch, nosdnedge or server are skipped.
        ObjectNode root = JsonParser.parse(request);
        ArrayNode objectsArray = (ArrayNode) root.get("data").get("objects");

        for (JsonNode objectNode : objectsArray) {

            String type = NodeParser.getString(objectNode, "type");
            Long id = NodeParser.getLong(objectNode, "id");
            Double x = NodeParser.getDouble(objectNode, "x");
            Double y = NodeParser.getDouble(objectNode, "y");

            if (type.equals("router") || type.equals("switch") || type.equals("nosdnedge")) {
                // All three device types share one lookup on the DeviceEntity base type by numeric
                // id. Each entity is updated as soon as it is reached in the loop.
                DeviceEntity deviceEntity = databaseService.get(DeviceEntity.class, id);
                deviceEntity.setX(x.intValue());
                deviceEntity.setY(y.intValue());
                databaseService.update(deviceEntity);
            } else if (type.equals("server")) {
                // Servers are found by their host entity id. The position is then applied through
                // a HostsChanges keyed by that host's MAC, not by writing the entity directly.
                HostEntity hostEntity = databaseService.get(HostEntity.class, id);

                HostsChanges hostsChanges = new HostsChanges(hostEntity.getMac());
                hostsChanges.setX(x.intValue());
                hostsChanges.setY(y.intValue());
                hostsService.updateHosts(hostsChanges);
            }
        }

        return ok().build();
    }


    /**
     * PUT method for updating the positions of topology objects; servers are identified by MAC address.
     *
     * @param request representation for the resource
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTopologyPositionsSecond(String request) {

        // Same body shape as the other PUT handler. Here "id" is read as a number only for
        // devices.
        ObjectNode root = JsonParser.parse(request);
        ArrayNode objectsArray = (ArrayNode) root.get("data").get("objects");

        for (JsonNode objectNode : objectsArray) {

            String type = NodeParser.getString(objectNode, "type");
            Double x = NodeParser.getDouble(objectNode, "x");
            Double y = NodeParser.getDouble(objectNode, "y");

            if (type.equals("router") || type.equals("switch") || type.equals("nosdnedge")) {
                Long id = NodeParser.getLong(objectNode, "id");
                DeviceEntity deviceEntity = databaseService.get(DeviceEntity.class, id);
                deviceEntity.setX(x.intValue());
                deviceEntity.setY(y.intValue());
                databaseService.update(deviceEntity);
            } else if (type.equals("server")) {
                // For servers, "id" is a MAC address string parsed by MacAddress.valueOf. This
                // matches the "id" that the GET response gives server nodes.
                MacAddress mac = MacAddress.valueOf(NodeParser.getString(objectNode, "id"));
                HostsChanges hostsChanges = new HostsChanges(mac);
                hostsChanges.setX(x.intValue());
                hostsChanges.setY(y.intValue());
                hostsService.updateHosts(hostsChanges);
            }
        }

        return ok().build();
    }
}
