package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.NetworkSettingsEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.TreeEntity;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.Topology;
import com.beltalio.spear.topology.model.TopologyLink;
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

/**
 * Handle Requests related to SPAR trees.
 *
 */
@Path("sc/api/1/trees")
public class TreesResource extends BaseResource {

    /*
     * Create a node representing SPAR tree.
     */
    private ObjectNode createTreeItemNode(Long treeId) {
        // Wraps the stored tree as {"item": {...}}.
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, treeId);

        /* Create item node */
        ObjectNode node = mapper.createObjectNode();

        /* Add tree object */
        ObjectNode treeNode = treeEntity.toJson();
        node.put("item", treeNode);

        return node;
    }

    /*
     * Validate edit request with SPAR tree data.
     */
    private ErrorsBuilder validateTreeEditRequest(String request, TreeEntity existingObject) {
        // Only checks that "name" is present. Links and roots are checked by
        // validateTreeLinksEditRequest.
        ErrorsBuilder eb = new ErrorsBuilder();

        /* Parse request */
        JsonNode root = parse(new ObjectMapper(), request, "Tree data");
        ObjectNode treeNode = (ObjectNode) root.get("data");

        /* Make sure required fields are provided */
        ValidationHelper.validate(eb, treeNode, "name", true);

        /* Return error builder */
        return eb;
    }

    /*
     * Validate edit request containing tree's links.
     */
    private ErrorsBuilder validateTreeLinksEditRequest(String request, TreeEntity existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();

        /* Parse request */
        JsonNode root = parse(new ObjectMapper(), request, "Tree data");
        // Expects "data" to hold "links" (an array of link ids) and "root" with "main" and an
        // optional "backup" switch id.
        ObjectNode pathNode = (ObjectNode) root.get("data");

        /* Create tree from links */
        Topology topology = new Topology();
        // Builds a throwaway topology from the requested links. Both endpoints of each link become
        // switches in it, so a root counts as inside the tree only if some link touches it.
        for (JsonNode link : pathNode.get("links")) {
            LinkEntity linkEntity = databaseService.get(LinkEntity.class, link.asLong());
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            topology.addLink(topologyLink);
            topology.addSwitch(Switch.create(topologyLink.getFirstConnectionPoint().getDpid()));
            topology.addSwitch(Switch.create(topologyLink.getSecondConnectionPoint().getDpid()));
        }

        /* Check if main root is in the tree */
        boolean hasMain = pathNode.get("root").has("main") && !pathNode.get("root").get("main").isNull();
        boolean hasBackup = pathNode.get("root").has("backup") && !pathNode.get("root").get("backup").isNull();
        // The main root is mandatory and the backup is checked only when given. Every check runs,
        // so all errors are reported together.
        if (!hasMain) {
            eb.addTextError(GeneralError.MISSING_MAIN_ROOT);
        } else {
            long mainId = pathNode.get("root").get("main").asLong();
            SwitchEntity mainSwitch = databaseService.get(SwitchEntity.class, mainId);
            if (!topology.hasSwitch(new Switch(DataPathId.dpid(mainSwitch.getDpid())))) {
                eb.addTextError(GeneralError.MAIN_ROOT_OUTSIDE_THE_TREE);
            }
        }

        /* Check if backup root is in the tree */
        if (hasBackup) {
            long backupId = pathNode.get("root").get("backup").asLong();
            SwitchEntity backupSwitch = databaseService.get(SwitchEntity.class, backupId);
            if (!topology.hasSwitch(new Switch(DataPathId.dpid(backupSwitch.getDpid())))) {
                eb.addTextError(GeneralError.BACKUP_ROOT_OUTSIDE_THE_TREE);
            }
        }

        /* Check if the tree is valid */
        if (topology.getLinks().isEmpty() || !topologyService.isConsistentTree(topology))
        {
            // An empty link list is always rejected, and isConsistentTree is not called for it.
            eb.addTextError(GeneralError.INVALID_TREE);
        }

        /* Return error builder */
        return eb;
    }

    /*** REST API ***/

    /**
     * Get all available trees.
     * @param pagination Page details
     * @param filter Query filter
     * @param custom Arbitrary field
     * @return List of SPAR trees
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTrees(@QueryParam("pagination") String pagination,
                                 @QueryParam("filter") String filter,
                                 @QueryParam("custom") String custom) {
        /* Create main node */
        ObjectNode node = mapper.createObjectNode();

        /* Create array for items */
        ArrayNode arrNode = node.putArray("items");

        /* Parse filters */
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            String search = NodeParser.getString(filterNode, "search");
            if (search != null)
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
        }

        /* Perform a DB lookup */
        Long count = databaseService.count(TreeEntity.class, dqd);

        /* Parse pagination */
        if (pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // The page is clamped to the last one, e.g. 23 trees with limit 5 give maxPage 4, and page 9
            // becomes 4.
            Integer maxPage = (int) Math.max(0, (count - 1) / limit);
            if (page < 0)
                page = 0;
            else if (page > maxPage)
                page = maxPage;
            addPaginationNode(node, limit, page, count);

            /* Add pagination details to the query */
            dqd.setPagination(page, limit);
        }

        /* Perform a DB lookup */
        List<TreeEntity> trees = databaseService.search(TreeEntity.class, dqd);

        /* Generate items */
        for (TreeEntity treeEntity : trees) {
            ObjectNode treeNode = treeEntity.toJson();
            arrNode.add(treeNode);
        }

        return ok(node.toString()).build();
    }

    /**
     * Get single SPAR tree.
     * @param id Tree id
     * @return Tree object
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTree(@PathParam("id") Long id) {
        /* Handle a case of 'auto' item */
        if (id.equals(0L)){
            // Id 0 is a synthetic "AUTO" tree built here and never read from the database. It has
            // no links and root 0.
            ObjectNode node = mapper.createObjectNode();

            ObjectNode treeNode = node.putObject("item");
            NodeBuilder.put(treeNode, "id", 0);
            NodeBuilder.put(treeNode, "name", "AUTO");

            /* Generate links array */
            treeNode.putArray("links");

            /* Generate root */
            NodeBuilder.put(treeNode, "root", 0);

            return ok(node.toString()).build();
        }

        ObjectNode treeNode = createTreeItemNode(id);

        return ok(treeNode.toString()).build();
    }

    /**
     * Create a new SPAR tree.
     * @param request Requested tree data
     * @return Created tree object
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTree(String request) {
        /* Check if request is valid */
        ErrorsBuilder eb = validateTreeEditRequest(request, null);
        // Only the name is checked when creating. Links and roots are validated only through the
        // "update_links" action.
        if (eb.anyErrors())
            return error(eb.buildJson()).build();

        /* Parse request */
        JsonNode root = parse(new ObjectMapper(), request, "Tree data");

        /* Parse incoming JSON */
        TreeEntity treeEntity = new TreeEntity();
        treeEntity.fromJson(root.get("data"));

        /* Update database entry */
        databaseService.save(treeEntity);

        /* Create new node */
        ObjectNode treeNode = createTreeItemNode(treeEntity.getId());

        return ok(treeNode.toString()).build();
    }

    /**
     * Update an existing SPAR tree.
     * @param request Requested tree data
     * @param id Tree ID
     * @return Updated tree object
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTree(String request, @PathParam("id") Long id) {
        /* Parse request */
        ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Tree data");

        TreeEntity treeEntity = databaseService.get(TreeEntity.class, id);

        /* Check what kind of edit request has been received */
        String action = NodeParser.getString(root, "action");
        // "update_links" replaces only the links and roots. Any other action, or none, goes
        // through name validation and fromJson.
        if (action != null && action.equals("update_links")) {
            /* Check if links data is valid */
            ErrorsBuilder eb = validateTreeLinksEditRequest(request, treeEntity);
            // Validation runs before the links are cleared, so a rejected request leaves the
            // entity unchanged.
            if (eb.anyErrors())
                return error(eb.buildJson()).build();

            /* Clear old path link entries */
            treeEntity.getLinks().clear();

            /* Get links and roots */
            ArrayNode links = (ArrayNode) root.get("data").get("links");
            Long mainId = root.get("data").get("root").get("main").asLong();
            boolean hasBackup = root.get("data").get("root").has("backup") && !root.get("data").get("root").get("backup").isNull();

            /* Replace all links */
            for (JsonNode link : root.get("data").get("links")) {
                // Links are stored in the order the request lists them.
                treeEntity.getLinks().add(databaseService.get(LinkEntity.class, link.asLong()));
            }

            /* Set main root */
            treeEntity.setMainRoot(databaseService.get(SwitchEntity.class, mainId));

            /* Add backup root, if provided */
            if (hasBackup) {
                Long backupId = root.get("data").get("root").get("backup").asLong();
                treeEntity.setBackupRoot(databaseService.get(SwitchEntity.class, backupId));
            } else {
                // Leaving out the backup root clears any earlier one.
                treeEntity.setBackupRoot(null);
            }
        } else {
            /* Get existing item */
            TreeEntity existingTree = databaseService.get(TreeEntity.class, id);

            /* Check if request is valid */
            ErrorsBuilder eb = validateTreeEditRequest(request, existingTree);
            if (eb.anyErrors())
                return error(eb.buildJson()).build();

            /* Parse incoming JSON */
            treeEntity.fromJson(root.get("data"));
        }

        /* Update database entry */
        databaseService.update(treeEntity);

        /* Create updated tree object */
        ObjectNode pathNode = createTreeItemNode(treeEntity.getId());

        /* Return updated object */
        return ok(pathNode.toString()).build();
    }

    /**
     * Delete an existing tree.
     * @param id Tree ID
     * @return An empty object ("{}")
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTree(@PathParam("id") Long id) {
        TreeEntity treeEntity = databaseService.get(TreeEntity.class, id);

        /* Check if tree is part of network settings */
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        // The main tree setting is cleared before the delete, so the settings never point at a
        // removed tree.
        if (networkSettings.getMainTree() != null && networkSettings.getMainTree().equals(treeEntity)) {
            networkSettings.setMainTree(null);
            settingsService.updateNetworkSettings(networkSettings);
        }

        /* Remove from the database */
        databaseService.delete(treeEntity);

        return ok("{}").build();
    }
}
