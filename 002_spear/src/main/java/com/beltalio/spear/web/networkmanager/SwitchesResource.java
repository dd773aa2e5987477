package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.deviceinfoprovider.model.TableInfo;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PortEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Handle Requests related to device switches.
 *
 */
@Path("sc/api/1/switches")
public class SwitchesResource extends BaseResource {
    /*
     * Given an JSON object, this method adds a flag representing if a switch is active.
     */
    private void addStateFlag(SwitchEntity switchEntity, ObjectNode switchNode) {
        // The flag comes from hasSwitch on the live topology, so it shows whether the switch is
        // connected now and not any stored state.
        NodeBuilder.put(switchNode, "active", topologyService.hasSwitch(DataPathId.valueOf(switchEntity.getDpid())));
    }

    /*
     * Create a node representing a single switch.
     */
    private ObjectNode createSwitchItemNode(Long switchId) {
        // Builds {"item": {...switch, "_tables", "ports", "active"}}. "_tables" is added only
        // while the switch is active, but "ports" and "active" are always added.
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);

        /* Create item node */
        ObjectNode node = mapper.createObjectNode();

        /* Add switch object */
        ObjectNode switchNode = switchEntity.toJson();
        DataPathId dpid = DataPathId.valueOf(switchEntity.getDpid());
        if (topologyService.isSwitchActive(dpid)) {
            /* Extend switch JSON object with tables */
            ObjectNode tablesNode = switchNode.putObject("_tables");
            SwitchInfo switchInfo = deviceInfoProvider.getSwitchInfo(dpid);
            for (Map.Entry<Integer, TableInfo> tableInfo : switchInfo.getTables().entrySet()) {
                // Tables that report no supported match fields are left out, so "_tables" can be
                // an empty object. Keys are table numbers as strings, e.g. table 0 becomes "0".
                if (!tableInfo.getValue().getSupportedMatchFields().isEmpty()) {
                    /* This table stores any actual info */
                    ObjectNode tableNode = tablesNode.putObject(String.valueOf(tableInfo.getKey()));
                    ArrayNode match = tableNode.putArray("match");
                    for (OxmBasicFieldType i : tableInfo.getValue().getSupportedMatchFields()) {
                        match.add(i.toString());
                    }
                    ArrayNode actions = tableNode.putArray("actions");
                    for (ActionType i : tableInfo.getValue().getSupportedActions()) {
                        actions.add(i.toString());
                    }
                    ArrayNode instructions = tableNode.putArray("instructions");
                    for (InstructionType i : tableInfo.getValue().getSupportedInstructions()) {
                        instructions.add(i.toString());
                    }
                    tableNode.put("size", tableInfo.getValue().getSize());
                }
            }
        }

        /* Extend switch JSON with ports */
        ArrayNode portsArray = switchNode.putArray("ports");
        // Ports come from the topology service and not the database. A switch with no reported
        // ports gets an empty "ports" array.
        for (Port port : topologyService.getSwitchPorts(dpid)) {
            ObjectNode portNode = portsArray.addObject();
            NodeBuilder.put(portNode, "id", port.getPortNumber().toLong());
            // Names and labels are keyed by the (dpid, port number) pair, the same key that
            // updateSwitch writes with.
            NodeBuilder.put(portNode, "name", namesService.getPortName(dpid, port.getPortNumber().toLong()));
            NodeBuilder.put(portNode, "label", namesService.getPortLabel(dpid, port.getPortNumber().toLong()));
        }

        /* Append helpful flag */
        addStateFlag(switchEntity, switchNode);

        node.put("item", switchNode);

        return node;
    }

    /*
     * Validate edit request with switch data.
     */
    private ErrorsBuilder validateSwitchRequest(String request, SwitchEntity existingObject) {
        // Errors are collected and not thrown. Callers must check anyErrors() before writing
        // anything.
        ErrorsBuilder eb = new ErrorsBuilder();

        /* Parse request */
        JsonNode root = parse(new ObjectMapper(), request, "Switch data");
        ObjectNode switchNode = (ObjectNode) root.get("data");

        /* Make sure required fields are provided */
        ValidationHelper.validate(eb, switchNode, "name", true);

        /* Return error builder */
        return eb;
    }

    /*** REST API ***/

    /**
     * Get all switches.
     * @param pagination Requested pagination
     * @param filter Query filter
     * @param custom Arbitrary field
     * @return An array of all switches
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllSwitches(@QueryParam("pagination") String pagination,
                                   @QueryParam("filter") String filter,
                                   @QueryParam("custom") String custom) {

        /* Create main node */
        ObjectNode node = mapper.createObjectNode();

        /* Create array for switch entries */
        ArrayNode arrNode = node.putArray("items");

        /* Parse filters */
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            // The search text is wrapped in % so that LIKE matches it anywhere in the name, e.g.
            // "core" matches "edge-core-1".
            String search = NodeParser.getString(filterNode, "search");
            if (search != null)
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
        }

        /* Perform a DB lookup */
        Long count = databaseService.count(SwitchEntity.class, dqd);

        /* Parse pagination */
        if (pagination != null && !pagination.isEmpty()) {
            // The count is taken before pagination is applied, so it covers every row that matches
            // the filter, and it drives the page clamping below.
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // (count - 1) / limit is long division and is already floored, e.g. 45 switches with limit
            // 10 give maxPage 4. Out-of-range pages are clamped to 0..maxPage instead of being
            // rejected.
            Integer maxPage = (int) Math.max(0, Math.floor((count - 1) / limit));
            if (page < 0)
                page = 0;
            else if (page > maxPage)
                page = maxPage;
            // The pagination details report the clamped page, which is also the page that gets
            // queried.
            addPaginationNode(node, limit, page, count);

            /* Add pagination details to the query */
            dqd.setPagination(page, limit);
        }

        /* Perform a DB lookup */
        List<SwitchEntity> switches = databaseService.search(SwitchEntity.class, dqd);

        /* Generate switch items */
        for (SwitchEntity switchEntity : switches) {
            /* Add switch object */
            ObjectNode switchNode = switchEntity.toJson();

            /* Append helpful flag */
            addStateFlag(switchEntity, switchNode);

            arrNode.add(switchNode);
        }

        return ok(node.toString()).build();
    }

    /**
     * Get details for a single switch.
     * @param id Switch ID
     * @return Single switch object is returned
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwitch(@PathParam("id") Long id) {
        ObjectNode switchNode = createSwitchItemNode(id);

        return ok(switchNode.toString()).build();
    }

    /**
     * Update an existing switch.
     * @param request Requested switch data
     * @param id Switch ID
     * @return Single switch object is returned
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSwitch(String request, @PathParam("id") Long id) {
         /* Parse request */
        ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Switch data");

        // existingSwitch is read before fromJson, and its dpid is the key for the port name
        // changes below.
        SwitchEntity existingSwitch = databaseService.get(SwitchEntity.class, id);

        /* Check if request is valid */
        ErrorsBuilder eb = validateSwitchRequest(request, existingSwitch);
        // Validation runs before any write, so a request without a name changes nothing.
        if (eb.anyErrors())
            return error(eb.buildJson()).build();

        /* Update fields */
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, id);
        switchEntity.fromJson(root.get("data"));

        /* Update database entry */
        databaseService.update(switchEntity);

        // Each listed port that has a "name" gets that name stored. A listed port without one has
        // any stored name removed. Ports not listed keep their names.
        if (root.get("data").get("ports") != null)
        for (JsonNode portNode : root.get("data").get("ports")) {
            long portNumber = NodeParser.getLong(portNode, "id");
            String name = NodeParser.getString(portNode, "name");

            if (name != null)
                namesService.setPortName(existingSwitch.getDpid(), portNumber, name);
            else
                namesService.removePortName(existingSwitch.getDpid(), portNumber);
        }

        /* Create updated single switch node */
        ObjectNode switchNode = createSwitchItemNode(switchEntity.getId());

        return ok(switchNode.toString()).build();
    }

    /**
     * Remove a single switch.
     * @param id Switch ID
     * @return An empty object ("{}")
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSwitch(@PathParam("id") Long id) {
        // An active or used switch is refused and nothing is deleted. Otherwise its links and
        // ports, found through the switch, are deleted first and the switch last.
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, id);

        /* Check if switch is active or used */
        if (topologyService.isSwitchActive(DataPathId.valueOf(switchEntity.getDpid()))
                || topologyService.isSwitchUsed(switchEntity)) {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.OBJECT_IN_USE_OR_ACTIVE)).build();
        }

        /* Remove switch links */
        for (LinkEntity linkEntity : databaseService.findSwitchLinks(switchEntity))
            databaseService.delete(linkEntity);

        /* Remove switch ports */
        for (PortEntity portEntity : databaseService.findSwitchPorts(switchEntity))
            databaseService.delete(portEntity);

        /* Remove entry from database */
        databaseService.delete(switchEntity);

        return ok("{}").build();
    }
}
