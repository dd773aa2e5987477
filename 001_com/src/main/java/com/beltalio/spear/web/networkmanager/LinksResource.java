/*
 * Serves topology links under sc/api/1/links: listing with search, sorting and pagination,
 * fetching one link, updating it and deleting it. Each returned link is the LinkEntity converted
 * by linkEntityConverter, plus an active flag computed by topologyService. Single-link responses
 * also carry _is_used and _is_used_by and are wrapped in item; the list is wrapped in items.
 * Sorting by name is pushed into the JPA query, while sorting by active happens in memory after
 * the rows are loaded, since that flag is computed rather than queried.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.BigPortNumber;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.QLinkEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;
import com.beltalio.spear.utils.sort.api.ListSorter;
import com.beltalio.spear.utils.sort.comparators.LinkActiveComparator;
import com.beltalio.spear.utils.sort.impl.QuickSort;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("sc/api/1/links")
public class LinksResource extends BaseResource
{
    /**
     * Router and nosdnedge links take their state from the connection point built from the second
     * device's dpid and second port, so that device must be a SwitchEntity for the cast; other
     * links ask about the link as a whole.
     */
    private void addStateFlag(LinkEntity linkEntity, ObjectNode linkNode)
    {
        // router and nosdnedge links report the state of their second connection point
        if (linkEntity.isRouterLink() || linkEntity.isNosdnedgeLink())
        {
            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), port);
            NodeBuilder.put(linkNode, "active", topologyService.isConnectionPointActive(connectionPoint));
        }
        else
        {
            NodeBuilder.put(linkNode, "active", topologyService.isLinkActive(TopologyLink.create(linkEntity)));
        }
    }

    /**
     * Produces {"item": {...link fields, active, _is_used, _is_used_by}} from the link freshly
     * loaded by id.
     */
    private ObjectNode createLinkItemNode(Long id)
    {
        LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);

        ObjectNode node = mapper.createObjectNode();

        ObjectNode linkNode = (ObjectNode) linkEntityConverter.toJson(linkEntity);
        addStateFlag(linkEntity, linkNode);
        NodeBuilder.put(linkNode, "_is_used", topologyService.isLinkUsed(linkEntity));
        NodeBuilder.put(linkNode, "_is_used_by", topologyService.getObjectsThatUseLink(linkEntity));
        node.put("item", linkNode);
        return node;
    }

    /**
     * Only the name field under data is checked; problems are collected in the returned builder
     * rather than thrown, and callers test anyErrors.
     */
    private ErrorsBuilder validateLinkRequest(String request, LinkEntity existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = NodeParser.parse(request);
        ObjectNode linkNode = (ObjectNode) root.get("data");

        ValidationHelper.validate(eb, linkNode, "name",
            true);

        return eb;
    }

    @GET
    @Produces({ "application/json" })
    public Response getAllLinks(
        @QueryParam("pagination") String pagination,
        @QueryParam("filter") String filter,
        @QueryParam("custom") String custom,
        @QueryParam("sort") String sort)
    {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        // The sort parameter is a JSON object with a field name and a boolean order.
        ObjectNode sortNode = NodeParser.parse(sort);

        String sortField = NodeParser.getString(sortNode, "field");
        // Order defaults to true when absent; true means descending name in setSort and
        // REVERSE_INSTANCE for active.
        boolean sortOrder = NodeParser.getBoolean(sortNode, "order") == null ? true : NodeParser.getBoolean(sortNode, "order");
        Comparator<ObjectNode> orderComparator = getOrderComparator(sortField, sortOrder);

        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
        JPAQuery query = databaseService.getQuery().from(qLinkEntity);

        setSort(sortField, sortOrder, query);

        // Search is a case-insensitive substring match on the link name.
        if ((filter != null) && !filter.isEmpty())
        {
            ObjectNode filterNode = JsonParser.parse(filter);
            String search = NodeParser.getString(
                filterNode, "search");
            if (search != null)
            {
                query.where((qLinkEntity.name.containsIgnoreCase(search)));
            }
        }

        // Counted after the search filter but before offset and limit, so it is the total of
        // matching rows used for paging.
        Long count = query.count();
        if ((pagination != null) && !pagination.isEmpty())
        {

            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");

            // The division is integer division: count 25 with limit 10 gives 24 / 10 = 2, so pages
            // 0 to 2; count 0 gives page 0. Page and limit must both be present and limit above
            // zero.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);
            // Out-of-range pages are clamped, so page -1 becomes 0 and page 7 with maxPage 2
            // becomes 2.
            if (page < 0)
            {
                page = 0;
            }
            else if (page > maxPage)
            {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);
            // Offset is limit times page, so page 2 with limit 10 skips the first 20 rows.
            query.offset(limit * page);
            query.limit(limit);

        }

        List<LinkEntity> links = query.list(qLinkEntity);
        List<ObjectNode> linksNodes = new ArrayList<ObjectNode>();
        for (LinkEntity linkEntity : links)
        {
            ObjectNode linkNode = (ObjectNode) linkEntityConverter.toJson(linkEntity);
            addStateFlag(linkEntity, linkNode);
            linksNodes.add(linkNode);
        }
        // The comparator exists only for the active field; with pagination, only the rows of the
        // current page are reordered.
        if (orderComparator != null){
            ListSorter<ObjectNode> sorter = new QuickSort<>(orderComparator);
            linksNodes = sorter.sort(linksNodes);
        }
        linksNodes.forEach(arrNode::add);
        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces({ "application/json" })
    public Response getLink(@PathParam(value = "id") Long id)
    {
        ObjectNode linkNode = createLinkItemNode(id);
        return ok(linkNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces({ "application/json" })
    public Response updateLink(String request, @PathParam(value = "id") Long id)
    {
        // Parsed once here; the data node is later applied to the entity.
        JsonNode root = NodeParser.parse(request);

        LinkEntity existingLink = databaseService.get(LinkEntity.class, id);

        // Validation runs before any change, and on errors the response carries the collected
        // messages and nothing is saved.
        ErrorsBuilder eb = validateLinkRequest(request, existingLink);

        if (eb.anyErrors()) return error(eb.buildJson()).build();

        LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);

        // The data object is applied to the loaded entity by linkEntityConverter, and the returned
        // entity is what gets persisted.
        linkEntity = linkEntityConverter.fromJson(linkEntity, root.get("data"));
        databaseService.update(linkEntity);

        // The response is rebuilt from the database by id, so it shows the stored state with fresh
        // active and usage values.
        ObjectNode linkNode = createLinkItemNode(linkEntity.getId());
        return ok(linkNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces({ "application/json" })
    public Response removeLink(@PathParam(value = "id") Long id)
    {
        // Checks run in order: router link, nosdnedge link, then active or in use; each returns an
        // error alert and leaves the link undeleted.
        LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);
        if (linkEntity.isRouterLink())
        {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_ROUTER_LINK)).build();
        }

        if (linkEntity.isNosdnedgeLink())
        {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_NOSDNEDGE_LINK)).build();
        }

        if (topologyService.isLinkActive(TopologyLink.create(linkEntity)) ||
            topologyService.isLinkUsed(linkEntity))
        {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.OBJECT_IN_USE_OR_ACTIVE)).build();
        }
        databaseService.delete(linkEntity);

        // On success the body is an empty JSON object.
        return ok("{}").build();
    }

    /**
     * Only active has an in-memory comparator: order true gives REVERSE_INSTANCE, false gives
     * INSTACE, and any other field gives null, which skips the in-memory sort.
     */
    private Comparator<ObjectNode> getOrderComparator(String field, boolean order)
    {
        if (field == null)
        {
            return null;
        }
        if (field.equals("active") && order)
        {
            return LinkActiveComparator.REVERSE_INSTANCE;
        }
        else if (field.equals("active") && !order)
        {
            return LinkActiveComparator.INSTACE;
        }
        return null;
    }

    /**
     * Only name is ordered in the query, true as descending and false as ascending; other fields
     * add no orderBy.
     */
    private void setSort(String field, boolean order, JPAQuery jpaQuery)
    {
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
        if (field == null)return;
        if (field.equals("name") && order)
        {
            jpaQuery.orderBy(qLinkEntity.name.desc());
        }
        if (field.equals("name") && !order)
        {
            jpaQuery.orderBy(qLinkEntity.name.asc());
        }
    }

}
