/*
 * Serves REST endpoints for trees: listing with name search and pagination, fetching one,
 * creating, editing either the name data or the link set with its roots, and deleting. Each
 * handler reads or writes TreeEntity rows through databaseService and mirrors the change into
 * treesService with addTree, refreshTree or removeTree. Handlers that return a tree send the
 * stored row as JSON under "item" through treeEntityConverter. Edit requests carry their fields
 * under "data" and are checked first, and any error returns the ErrorsBuilder JSON before anything
 * is stored. Deletion is refused while treesService reports the tree in use.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/trees")
public class TreesResource extends BaseResource {
    //================================================================================================================
    //	METHODS
    //----------------------------------------------------------------------------------------------------------------

    private ObjectNode createTreeItemNode(Long id) {
        // Reloads the row by id so the response shows what was stored; the converter's JSON is
        // wrapped as {"item": ...}, the same shape getTree builds for id 0.
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode treeNode = (ObjectNode) treeEntityConverter.toJson(treeEntity);
        node.put("item", treeNode);
        return node;
    }

    /**
     * Checks only the "name" field of "data", passed as required, so createTree and the plain
     * update path apply the same rule.
     */
    private ErrorsBuilder validateTreeEditRequest(String request, TreeEntity existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        ObjectNode treeNode = (ObjectNode) root.get("data");
        ValidationHelper.validate(eb, treeNode, "name", true);
        return eb;
    }

    /**
     * Validates an update_links request by rebuilding a Topology from the submitted link ids: each
     * link is loaded and converted, and both of its endpoint switches are added, so the root
     * switches can be looked up by dpid. Every check below runs, and each failure adds its own
     * error to eb.
     */
    private ErrorsBuilder validateTreeLinksEditRequest(String request, TreeEntity existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);

        ObjectNode pathNode = (ObjectNode) root.get("data");
        Topology topology = new Topology();
        for (JsonNode link : pathNode.get("links")) {
            LinkEntity linkEntity = databaseService.get(LinkEntity.class, link.asLong());
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            topology.addSwitch(Switch.create(topologyLink.getFirstConnectionPoint().getDpid()));
            topology.addSwitch(Switch.create(topologyLink.getSecondConnectionPoint().getDpid()));
            topology.addLink(topologyLink);
        }

        // A root counts as given only when the key exists and is not JSON null; a missing main
        // root is an error, while the backup is optional.
        boolean hasMain = pathNode.get("root").has("main") && !pathNode.get("root").get("main").isNull();
        boolean hasBackup = pathNode.get("root").has("backup") && !pathNode.get("root").get("backup").isNull();

        if (!hasMain) {
            eb.addTextError(GeneralError.MISSING_MAIN_ROOT);
        } else {
            long mainId = pathNode.get("root").get("main").asLong();
            SwitchEntity mainSwitch = databaseService.get(SwitchEntity.class, mainId);
            // A root whose switch is not an endpoint of any submitted link lies outside the tree
            // and is rejected.
            if (!topology.hasSwitch(new Switch(mainSwitch.getDpid()))) {
                eb.addTextError(GeneralError.MAIN_ROOT_OUTSIDE_THE_TREE);
            }
        }

        if (hasBackup) {
            long backupId = pathNode.get("root").get("backup").asLong();
            SwitchEntity backupSwitch = databaseService.get(SwitchEntity.class, backupId);
            if (!topology.hasSwitch(new Switch(backupSwitch.getDpid()))) {
                eb.addTextError(GeneralError.BACKUP_ROOT_OUTSIDE_THE_TREE);
            }
        }

        // An empty link list is rejected without asking topologyService; otherwise
        // isConsistentTree judges the shape of the submitted links.
        if (topology.getLinks().isEmpty() || !topologyService.isConsistentTree(topology)) {
            eb.addTextError(GeneralError.INVALID_TREE);
        }

        return eb;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTrees(@QueryParam("pagination") String pagination,
                                @QueryParam("filter") String filter,
                                @QueryParam("custom") String custom) {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        // A non-empty filter is parsed as JSON, and its "search" string becomes a name LIKE match
        // wrapped in %, so "core" matches any name containing "core".
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            String search = NodeParser.getString(filterNode, "search");
            if (search != null) {
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
            }
        }

        // Counted after the filter is added and before pagination, so the total and the page
        // bounds reflect only the filtered rows.
        Long count = databaseService.count(TreeEntity.class, dqd);

        if (pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // Last valid zero-based page, using integer division. With 25 rows and limit 10,
            // max(0, 24) / 10 gives 2; with 0 rows the result is 0, so an empty list still allows
            // page 0.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

            // An out-of-range page is clamped into [0, maxPage] instead of failing; page 7 with
            // maxPage 2 becomes 2.
            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);
            dqd.setPagination(page, limit);
        }

        List<TreeEntity> trees = databaseService.search(TreeEntity.class, dqd);
        for (TreeEntity treeEntity : trees) {
            arrNode.add(treeEntityConverter.toJson(treeEntity));
        }
        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTree(@PathParam("id") Long id) {
        // Id 0 is answered without touching the database, using a fixed item named "AUTO" that has
        // no links and root 0.
        if (id.equals(0L)) {
            ObjectNode node = mapper.createObjectNode();
            ObjectNode treeNode = node.putObject("item");
            NodeBuilder.put(treeNode, "id", 0);
            NodeBuilder.put(treeNode, "name", "AUTO");
            treeNode.putArray("links");
            NodeBuilder.put(treeNode, "root", 0);
            return ok(node.toString()).build();
        }

        ObjectNode treeNode = createTreeItemNode(id);
        return ok(treeNode.toString()).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTree(String request) {
        ErrorsBuilder eb = validateTreeEditRequest(request, null);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        JsonNode root = NodeParser.parse(request);
        TreeEntity treeEntity = treeEntityConverter.fromJson(root.get("data"));
        // The entity is saved first and only then handed to treesService.addTree; the response
        // reloads it by the id it has after saving.
        databaseService.save(treeEntity);
        treesService.addTree(treeEntity);
        ObjectNode treeNode = createTreeItemNode(treeEntity.getId());
        return ok(treeNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTree(String request, @PathParam("id") Long id) {
        JsonNode root = NodeParser.parse(request);
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, id);
        // The "action" field picks the path: "update_links" replaces the link set and the roots,
        // and anything else, including a missing action, merges "data" into the entity after the
        // name check.
        String action = NodeParser.getString(root, "action");
        if (action != null && action.equals("update_links")) {
            ErrorsBuilder eb = validateTreeLinksEditRequest(request, treeEntity);
            if (eb.anyErrors()) {
                return error(eb.buildJson()).build();
            }
            // The old links are cleared and rebuilt from the submitted ids. The main root is read
            // without a presence check because the validator has already required it.
            treeEntity.getLinks().clear();
            ArrayNode links = (ArrayNode) root.get("data").get("links");
            Long mainId = root.get("data").get("root").get("main").asLong();
            boolean hasBackup = root.get("data").get("root").has("backup") && !root.get("data").get("root").get("backup").isNull();
            for (JsonNode link : root.get("data").get("links")) {
                treeEntity.getLinks().add(databaseService.get(LinkEntity.class, link.asLong()));
            }
            treeEntity.setMainRoot(databaseService.get(SwitchEntity.class, mainId));
            if (hasBackup) {
                Long backupId = root.get("data").get("root").get("backup").asLong();
                treeEntity.setBackupRoot(databaseService.get(SwitchEntity.class, backupId));
            } else {
                // Leaving out the backup, or sending it as null, clears any backup root set
                // before.
                treeEntity.setBackupRoot(null);
            }
        } else {
            TreeEntity existingTree = databaseService.get(TreeEntity.class, id);
            ErrorsBuilder eb = validateTreeEditRequest(request, existingTree);
            if (eb.anyErrors()) {
                return error(eb.buildJson()).build();
            }
            // The two-argument converter is given the loaded entity and "data", and its result
            // replaces treeEntity before the update.
            treeEntity = treeEntityConverter.fromJson(treeEntity, root.get("data"));
        }
        // Both paths persist first; treesService.refreshTree then gets the tree's id, and the
        // stored row is returned.
        databaseService.update(treeEntity);
        treesService.refreshTree(treeEntity.getId());
        ObjectNode pathNode = createTreeItemNode(treeEntity.getId());
        return ok(pathNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTree(@PathParam("id") Long id) {
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, id);
        // Cleanup runs only when the tree is unused; otherwise an alert error is returned and
        // nothing is changed.
        if (!treesService.isTreeUsed(treeEntity)) {
            NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
            // If this tree is the main tree in the network settings, that setting is cleared and
            // saved before the tree is deleted, so the settings do not keep pointing at a removed
            // row.
            if (networkSettings.getMainTree() != null && networkSettings.getMainTree().equals(treeEntity)) {
                networkSettings.setMainTree(null);
                settingsService.updateNetworkSettings(networkSettings);
            }
            // Networks, hosts and routers each drop the tree by id before the row is deleted, and
            // treesService drops it last.
            networksService.removeTree(treeEntity.getId());
            hostsService.removeTree(treeEntity.getId());
            routersManager.removeTree(treeEntity.getId());
            databaseService.delete(treeEntity);
            treesService.removeTree(treeEntity.getId());
            return ok("{}").build();
        } else {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
        }
    }
}
