/*
 * Serves REST endpoints under sc/api/1/paths that list, read, create, update and delete path
 * records held through databaseService, converting them to and from JSON with pathEntityConverter.
 * Every single-path reply is built by createPathItemNode, which reloads the entity by id, so the
 * reply shows what was stored rather than what was sent. Creation and plain updates go through
 * validatePathEditRequest, which checks the name field of the request's data object. An update
 * with action update_links instead goes through validatePathLinksEditRequest, which accepts the
 * link list only when it forms one unbranched chain, and then replaces the path's whole link set.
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
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

@Path("sc/api/1/paths")
public class PathsResource extends BaseResource
{
    /**
     * Loads the path by id and wraps its JSON form under an "item" key, the reply shape used by
     * get, create and update.
     */
    private ObjectNode createPathItemNode(Long id)
    {
        PathEntity pathEntity = databaseService.get(PathEntity.class, id);

        ObjectNode node = mapper.createObjectNode();

        JsonNode pathNode = pathEntityConverter.toJson(pathEntity);

        node.put("item", pathNode);

        return node;
    }

    /**
     * Checks only the name field inside the request's data object, passing true to
     * ValidationHelper.validate; problems are collected in the returned builder rather than
     * thrown, and callers test anyErrors before going on.
     */
    private ErrorsBuilder validatePathEditRequest(String request, PathEntity existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = NodeParser.parse(request);

        ObjectNode pathNode = (ObjectNode) root.get("data");

        ValidationHelper.validate(eb, pathNode, "name", true);

        return eb;
    }

    /**
     * Rebuilds a topology from the requested link ids. It accepts them only if no switch touches
     * more than two links, exactly two switches touch exactly one, and all links are connected.
     * For example, A-B plus B-C gives A=1, B=2, C=1 and passes. Adding B-D gives B three links and
     * is rejected.
     */
    private ErrorsBuilder validatePathLinksEditRequest(String request, PathEntity existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = NodeParser.parse(request);

        ObjectNode pathNode = (ObjectNode) root.get("data");

        Topology topology = new Topology();

        // Each id in data.links is loaded as a link, and both end switches are added before the
        // link itself, so the per-switch counts below see every endpoint.
        for(JsonNode link : pathNode.get("links"))
        {
            LinkEntity linkEntity = databaseService.get(LinkEntity.class, link.asLong());

            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            topology.addSwitch(Switch.create(topologyLink.getFirstConnectionPoint().getDpid()));
            topology.addSwitch(Switch.create(topologyLink.getSecondConnectionPoint().getDpid()));
            topology.addLink(topologyLink);
        }

        // An empty link list is rejected here, before the traversal below takes a first link as
        // its start.
        if(topology.getLinks().isEmpty())
        {
            eb.addTextError(GeneralError.INVALID_PATH);
            return eb;
        }

        int switchesWithOneLink = 0;
        int switchesWithTwoLink = 0;

        // Counts links per switch. Any count other than 1 or 2, such as 3 at a branch point, ends
        // validation at once with INVALID_PATH.
        for(Switch s : topology.getSwitches())
        {
            int linksCount = topology.getLinks(s.getDataPathId()).size();

            switch(linksCount)
            {
                case 1:
                    switchesWithOneLink++;
                    break;
                case 2:
                    switchesWithTwoLink++;
                    break;
                default:
                    eb.addTextError(GeneralError.INVALID_PATH);
                    return eb;
            }
        }

        // Each open end of a chain has one link, so a single chain has exactly two such switches.
        // Fewer means a closed ring, and more means more than one chain end pair.
        if(switchesWithOneLink != 2)
        {
            eb.addTextError(GeneralError.INVALID_PATH);
            return eb;
        }

        // Every link must be reachable from one link, so a ring apart from the chain is rejected.
        Set<TopologyLink> reached = new HashSet<>();
        Deque<TopologyLink> pending = new ArrayDeque<>();
        // Starts from whichever link the topology yields first; any start works, since in a valid
        // chain every link is reachable from every other.
        TopologyLink start = topology.getLinks().iterator().next();
        reached.add(start);
        // Depth-first walk with pending used as a stack. reached.add returns false for a link
        // already seen, so each link is pushed at most once and the loop ends.
        pending.push(start);
        while(!pending.isEmpty())
        {
            TopologyLink current = pending.pop();
            // Links at both ends of the current link are followed, because a chain can continue on
            // either side of it.
            for(TopologyLink next : topology.getLinks(current.getFirstConnectionPoint().getDpid()))
            {
                if(reached.add(next))
                {
                    pending.push(next);
                }
            }
            for(TopologyLink next : topology.getLinks(current.getSecondConnectionPoint().getDpid()))
            {
                if(reached.add(next))
                {
                    pending.push(next);
                }
            }
        }

        // For example, A-B and B-C plus a separate ring D-E, E-F, F-D passes the end count (only A
        // and C have one link), but a walk from A-B reaches 2 of 5 links, so the path is rejected.
        if(reached.size() != topology.getLinks().size())
        {
            eb.addTextError(GeneralError.INVALID_PATH);
            return eb;
        }

        return eb;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPaths(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom)
    {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        //custom node is ignored

        if(filter != null && !filter.isEmpty())
        {
            // Only the search value of the filter JSON is used, as a substring match on name: the
            // percent signs on both sides let it match anywhere in the name.
            ObjectNode filterNode = JsonParser.parse(filter);

            String search = NodeParser.getString(filterNode, "search");

            if(search != null)
            {
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
            }
        }

        // Counted with the filter applied but before pagination is set, so count is the number of
        // all matching paths and drives maxPage and the pagination node.
        Long count = databaseService.count(PathEntity.class, dqd);

        if(pagination != null && !pagination.isEmpty())
        {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");

            // Integer division of one less than the total by the page size. For example, 25 paths
            // with a limit of 10 give maxPage 2, so pages 0 to 2 are allowed.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

            // Out-of-range pages are clamped rather than rejected: with maxPage 2, page 5 becomes
            // 2 and page -1 becomes 0.
            if(page < 0)
            {
                page = 0;
            }
            else if(page > maxPage)
            {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);

            dqd.setPagination(page, limit);
        }

        // Returns only the clamped page when pagination was given, otherwise every matching path.
        List<PathEntity> paths = databaseService.search(PathEntity.class, dqd);

        for(PathEntity pathEntity : paths)
        {
            JsonNode pathNode = pathEntityConverter.toJson(pathEntity);

            arrNode.add(pathNode);
        }

        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPath(@PathParam("id") Long id)
    {
        ObjectNode pathNode = createPathItemNode(id);

        return ok(pathNode.toString()).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPath(String request)
    {
        // Null is passed because there is no stored record yet.
        ErrorsBuilder eb = validatePathEditRequest(request, null);

        if(eb.anyErrors())
        {
            return error(eb.buildJson()).build();
        }

        JsonNode root = NodeParser.parse(request);

        PathEntity pathEntity = new PathEntity();
        pathEntity = pathEntityConverter.fromJson(pathEntity, root.get("data"));

        databaseService.save(pathEntity);

        // Reloads by the id set when the entity was saved, so the reply holds the stored record.
        ObjectNode pathNode = createPathItemNode(pathEntity.getId());

        return ok(pathNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePath(String request, @PathParam("id") Long id)
    {
        JsonNode root = NodeParser.parse(request);

        PathEntity pathEntity = databaseService.get(PathEntity.class, id);

        String action = NodeParser.getString(root, "action");
        // Only the exact action "update_links" takes the links branch; a missing or different
        // action edits the path's fields through the converter.
        if(action != null && action.equals("update_links"))
        {
            ErrorsBuilder eb = validatePathLinksEditRequest(request, pathEntity);

            if(eb.anyErrors())
            {
                return error(eb.buildJson()).build();
            }

            // The link set is replaced, not merged: it is cleared and refilled from data.links in
            // request order. This runs only after validation, so a rejected list leaves the stored
            // links unchanged.
            pathEntity.getLinks().clear();

            for (JsonNode link : root.get("data").get("links"))
            {
                pathEntity.getLinks().add(databaseService.get(LinkEntity.class, link.asLong()));
            }
        }
        else
        {
            ErrorsBuilder eb = validatePathEditRequest(request, pathEntity);

            if (eb.anyErrors())
            {
                return error(eb.buildJson()).build();
            }

            pathEntity = pathEntityConverter.fromJson(pathEntity, root.get("data"));
        }

        // Both branches persist the same way, through update.
        databaseService.update(pathEntity);

        ObjectNode pathNode = createPathItemNode(pathEntity.getId());

        return ok(pathNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removePath(@PathParam("id") Long id)
    {
        PathEntity pathEntity = databaseService.get(PathEntity.class, id);

        // Deletes the record loaded by id and answers with an empty JSON object.
        databaseService.delete(pathEntity);

        return ok("{}").build();
    }
}
