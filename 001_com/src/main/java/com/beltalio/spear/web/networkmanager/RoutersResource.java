/*
 * Serves the REST API for routers: listing with search and paging, reading one router (optionally
 * with a WAN quality chart), exporting its WAN quality history as CSV, and creating, updating and
 * deleting routers. Every JSON read goes through createRouterItemNode, which merges the stored
 * RouterEntity with live state from routersRepository, routersManager, topologyService and
 * connectionTesterService. Create and update run three validation passes in order: router fields,
 * then links, then WAN test targets. The first pass that finds errors is returned, and nothing is
 * saved until all three pass. After that, the router, its links (with the main link chosen by the
 * client-side link id) and its test targets are written, and routersManager is told about the
 * change last.
 */
package com.beltalio.spear.web.networkmanager;

import au.com.bytecode.opencsv.CSVWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterWANQualityStatistics;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.ConnectionTestTargetEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.QRouterEntity;
import com.beltalio.spear.domain.entity.QWANConnectionQualityEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.WANConnectionQualityEntity;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The collaborators used below (databaseService, mapper, topologyService, routersManager,
 * routersRepository, connectionTesterService, routerEntityConverter) are not declared here, so
 * they come from BaseResource or its supertypes.
 */
@Path("sc/api/1/routers")
public class RoutersResource extends BaseResource {
    private static final Logger log = LoggerFactory.getLogger(RoutersResource.class);

    /**
     * Adds live state to an already converted router node: the current tree id and active flag,
     * plus WAN quality when connection testing is on. The repository must know a Router for this
     * MAC, because the lookup result is dereferenced directly.
     */
    private void addStateFlag(RouterEntity routerEntity, ObjectNode routerNode)
    {
        Router router = routersRepository.getRouterByMacAddress(routerEntity.getMacAddress());
        NodeBuilder.put(routerNode, "current_tree_id", router.getCurrentTree());
        NodeBuilder.put(routerNode, "active", topologyService.isRouterActive(routerEntity));
        // With connection testing off, the _wan_cs_quality key is simply absent rather than null
        // or zero.
        if(routerEntity.isConnectionTestActive())
        {
            int routerWANConnectionQuality = connectionTesterService.getRouterWANConnectionQuality(routerEntity.getMacAddress());
            NodeBuilder.put(routerNode, "_wan_cs_quality", routerWANConnectionQuality);
        }
    }

    /**
     * Builds the full JSON for one stored router, wrapped as {"item": {...}}: converter output,
     * live state, links with the active one marked, WAN test settings and targets with their
     * latest measurements, and usage markers. Callers that need only the router object take the
     * "item" child.
     */
    private ObjectNode createRouterItemNode(Long id)
    {
        RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

        ObjectNode node = mapper.createObjectNode();
        ObjectNode routerNode = (ObjectNode) routerEntityConverter.toJson(routerEntity);

        // The live Router held by routersManager supplies the active connection point used below
        // to pick active_link.
        Router router = routersManager.getRouter(routerEntity.getMacAddress());

        addStateFlag(routerEntity, routerNode);

        //add links
        ArrayNode linksNode = routerNode.putArray("links");
        // Only links whose first device is this router are listed; the second device is cast to
        // SwitchEntity, so each such link must end on a switch.
        DatabaseQueryDetails dqd1 = new DatabaseQueryDetails();
        dqd1.addFilter("firstDeviceEntity", FilterOperator.EQ, routerEntity);
        LinkEntity activeLink = null;
        for (LinkEntity linkEntity : databaseService.search(LinkEntity.class, dqd1)) {
            ObjectNode linkNode = linksNode.addObject();
            linkNode.put("id", linkEntity.getId());
            linkNode.put("name", linkEntity.getName());

            SwitchEntity switchEntity = (SwitchEntity)linkEntity.getSecondDeviceEntity();
            linkNode.put("switch_id", switchEntity.getId());
            linkNode.put("port", linkEntity.getSecondPort());

            // A link is active when its switch dpid plus port equals the router's active
            // connection point. If several links matched, the last one in search order would win.
            ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(linkEntity.getSecondPort()));
            if(router.getActiveConnectionPoint()!=null && router.getActiveConnectionPoint().equals(connectionPoint))
                activeLink = linkEntity;
        }
        // When no link matches, or the router has no active point, active_link is written as null.
        NodeBuilder.put(routerNode, "active_link", activeLink==null?null:activeLink.getId());

        //WAN CS
        NodeBuilder.put(routerNode, "wan_cs_active", routerEntity.isConnectionTestActive());
        NodeBuilder.put(routerNode, "wan_cs_max_latency", routerEntity.getConnectionTestMaxLatency());
        if(routerEntity.isConnectionTestActive())
        {
            int routerWANConnectionQuality = connectionTesterService.getRouterWANConnectionQuality(routerEntity.getMacAddress());
            NodeBuilder.put(routerNode, "_wan_cs_quality", routerWANConnectionQuality);
        }

        // Each target always carries id and ip; _latency and _quality are added only while testing
        // is on and the tester has an entry for that exact IpAddress.
        ArrayNode testTargetsNode = routerNode.putArray("wan_cs_items");
        for (ConnectionTestTargetEntity testTarget : routerEntity.getConnectionTestTargetEntities()) {
            ObjectNode testTargetNode = testTargetsNode.addObject();
            testTargetNode.put("id", testTarget.getId());
            testTargetNode.put("ip", testTarget.getIp().toString());
            if(routerEntity.isConnectionTestActive())
            {
                // The latency map is fetched again for every target. It is keyed by target IP, and
                // each inner map holds "latency" and "quality" values.
                Map<IpAddress, Map<String, Long>> routerWANConnectionLatencies = connectionTesterService.getRouterWANConnectionLatencies(routerEntity.getMacAddress());
                Map<String, Long> hashMap = routerWANConnectionLatencies.get(testTarget.getIp());
                if(hashMap!=null)
                {
                    testTargetNode.put("_latency", hashMap.get("latency"));
                    testTargetNode.put("_quality", hashMap.get("quality"));
                }
            }
        }

        //editing allowed marker
        NodeBuilder.put(routerNode, "_is_used", topologyService.isRouterUsed(routerEntity));
        // Together with _is_used, this tells the client whether the router is referenced by other
        // objects and by which ones.
        NodeBuilder.put(routerNode, "_is_used_by", topologyService.getObjectsThatUseRouter(routerEntity));

        node.put("item", routerNode);

        return node;
    }

    /**Returns an empty map if there are no errors, otherwise returns Map<linkId, ErrorsBuilder>*/
    private Map<Long, ErrorsBuilder> validateLinks(ArrayNode linksArray)
    {
        // Keys are the client-side link ids from the request, which can be negative for links not
        // yet saved.
        Map<Long, ErrorsBuilder> errors = new HashMap<>();
        for (JsonNode linkNode : linksArray) {
            ObjectNode linkObjectNode = (ObjectNode) linkNode;
            ErrorsBuilder linkErrorsBuilder = validateLinkNode(linkObjectNode);
            if(linkErrorsBuilder.anyErrors())
                errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
        }

        // The duplicate check runs only once every link has passed on its own, because it loads
        // switches by switch_id and relies on those ids being present and valid.
        if(errors.isEmpty()) //if all links correct
        {
            //check doubled ports
            Set<ConnectionPoint> cps = new HashSet<>();
            for (JsonNode linkNode : linksArray) {
                ObjectNode linkObjectNode = (ObjectNode) linkNode;
                long switchId = NodeParser.getLong(linkNode, "switch_id");
                // Example: two links both on switch 3, port 5. The first adds that point to cps,
                // and the second finds it there and is flagged REPEATED under its own id.
                BigPortNumber port = BigPortNumber.valueOf(NodeParser.getLong(linkNode, "port"));
                SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);

                ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();

                ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), port);
                if(cps.contains(cp))
                    linkErrorsBuilder.addFormError("switchport", FormFieldError.REPEATED);
                // The point is added after the check, so the first occurrence is never flagged;
                // only later repeats are.
                cps.add(cp);

                if(linkErrorsBuilder.anyErrors())
                    errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
            }
        }

        return errors;
    }

    /**
     * Checks one link node: switch_id and port are required, missing or zero values give
     * MISSING_VALUE, and then the switch port must not be occupied by another object.
     */
    private ErrorsBuilder validateLinkNode(ObjectNode linkNode)
    {
        ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();
        ValidationHelper.validate(linkErrorsBuilder, linkNode, "switch_id", true);
        ValidationHelper.validate(linkErrorsBuilder, linkNode, "port", true);
        // Objects.equals keeps a null switch_id from throwing, and the port null test runs first,
        // so the port == 0 unboxing is only reached with a value present.
        if(NodeParser.getLong(linkNode, "port") == null || Objects.equals(NodeParser.getLong(linkNode, "switch_id"), 0L) || NodeParser.getLong(linkNode, "port") == 0)
            linkErrorsBuilder.addFormError("switchport", FormFieldError.MISSING_VALUE);
        if(!linkErrorsBuilder.anyErrors())
        {
            // Reached only when switch_id and port passed, but the link id is also unboxed here,
            // so the node must carry an id.
            long id = NodeParser.getLong(linkNode, "id");
            long switchId = NodeParser.getLong(linkNode, "switch_id");
            long port = NodeParser.getLong(linkNode, "port");
            SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);

            ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(port));
            // Negative ids mark links created in the browser; for these, any existing use of the
            // switch port is an error.
            if(id<0)
            {
                //new link
                if(topologyService.isConnectionPointUsed(cp))
                     linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
            }else
            {
                LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);
                // For a stored link, the port is checked only if switch or port changed. Example:
                // stored on switch A, port 3. Resubmitting A/3 skips the check, so the link's own
                // use does not count against it. Moving it to A/4 checks whether port 4 is in use.
                if((!((SwitchEntity)linkEntity.getSecondDeviceEntity()).getDpid().equals(switchEntity.getDpid()) || linkEntity.getSecondPort()!=port)
                        && //switchport changed
                    topologyService.isConnectionPointUsed(cp))
                    linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
            }
        }
        if(!linkErrorsBuilder.anyErrors())
        {
            long switchId = NodeParser.getLong(linkNode, "switch_id");
            SwitchEntity entity = databaseService.get(SwitchEntity.class, switchId);
        }
        return linkErrorsBuilder;
    }

    /**Returns an empty map if there are no errors, otherwise returns Map<id, ErrorsBuilder>*/
    private Map<Long, ErrorsBuilder> validateConnectionTestTargets(ArrayNode connectionTestTargetsArray)
    {
        Map<Long, ErrorsBuilder> errors = new HashMap<>();
        for (JsonNode connectionTestTargetNode : connectionTestTargetsArray) {
            ObjectNode connectionTestTargetObjectNode = (ObjectNode) connectionTestTargetNode;
            ErrorsBuilder connectionTestTargetErrorsBuilder = validateConnectionTestTargetNode(connectionTestTargetObjectNode);
            if(connectionTestTargetErrorsBuilder.anyErrors())
                errors.put(NodeParser.getLong(connectionTestTargetObjectNode, "id"), connectionTestTargetErrorsBuilder);
        }

        return errors;
    }

    /**
     * The only rule for a target is a required, well-formed IP address in "ip".
     */
    private ErrorsBuilder validateConnectionTestTargetNode(ObjectNode connectionTestTargetNode)
    {
        ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();
        ValidationHelper.validate(linkErrorsBuilder, connectionTestTargetNode, "ip", true, ValidationPattern.IP_ADDRESS);
        return linkErrorsBuilder;
    }

    /**
     * Validates the "data" object of a create or update request. existingObject is null on create,
     * or the stored router on update, and is used only to exclude that router from the MAC
     * uniqueness check.
     */
    private ErrorsBuilder validateRouterRequest(String request, RouterEntity existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        ObjectNode routerNode = (ObjectNode) root.get("data");

        ValidationHelper.validate(eb, routerNode, "name", true);
        FormFieldError macValidationResult = ValidationHelper.validate(eb, routerNode, "mac", true, ValidationPattern.MAC_ADDRESS);
        // A null result means the MAC passed both the required and format checks, so
        // MacAddress.valueOf can parse it before the database lookup.
        if(macValidationResult==null)
        {
            DatabaseQueryDetails dqd = new DatabaseQueryDetails();
            dqd.addFilter("macAddress", FilterOperator.EQ, MacAddress.valueOf(NodeParser.getString(routerNode, "mac")));
            // On update, the router's own row is excluded, so keeping an unchanged MAC is not
            // reported as ALREADY_EXIST.
            if(existingObject!=null)
                dqd.addFilter("id", FilterOperator.NEQ, existingObject.getId());
            if(databaseService.any(RouterEntity.class, dqd))
                eb.addFormError("mac", FormFieldError.ALREADY_EXIST);
        }
        ValidationHelper.validate(eb, routerNode, "ip", true, ValidationPattern.IP_ADDRESS);

        // main_link is required only when "links" is a non-empty array; a missing links array is
        // instead reported as a general form error.
        ValidationHelper.validate(eb, routerNode, "main_link", NodeParser.hasNoEmptyArray(routerNode, "links"));
        if(!NodeParser.hasArray(routerNode, "links"))
            eb.setFormGeneralError(GeneralError.MISSING_LINKS);

        // The WAN test source IP and maximum latency (range 0 to 2000) are checked only when
        // testing is switched on, so disabled routers may leave them blank.
        if(NodeParser.getBoolean(routerNode, "wan_cs_active"))
        {
            ValidationHelper.validate(eb, routerNode, "wan_cs_source_ip", true, ValidationPattern.IP_ADDRESS);
            ValidationHelper.validateInteger(eb, routerNode, "wan_cs_max_latency", true, 0, 2000);
        }

        return eb;
    }

    /**
     * Lists routers. action=get_by_ip or get_by_mac returns a single router instead. Otherwise the
     * optional filter JSON narrows the query, the optional pagination JSON sets page and limit and
     * adds paging info, and each row is expanded through createRouterItemNode.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllRouters(@QueryParam("pagination") String pagination,
                                  @QueryParam("filter") String filter,
                                  @QueryParam("action") String action,
                                  @QueryParam("custom") String custom,
                                  @QueryParam("mac") String mac,
                                  @QueryParam("ip") String ip) {

        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        // An unrecognised action does not fail; it falls through to the normal list.
        if(action!=null && !action.isEmpty())
        {
            switch (action)
            {
                case "get_by_ip":
                    return getRouterByIp(ip);
                case "get_by_mac":
                    return getRouterByMac(mac);
            }
        }
        
        QRouterEntity qRouterEntity = QRouterEntity.routerEntity;
        JPAQuery query = databaseService.getQuery().from(qRouterEntity);
        
        //filters
        if(filter==null || filter.isEmpty()) {

        } else {
            // The filter is JSON such as {"search":"abc"}, matched case-insensitively as a
            // substring of name, IP text or MAC text.
            ObjectNode filterNode = JsonParser.parse(filter);

            String search = NodeParser.getString(filterNode, "search");
            if(search!=null)
            {
                query.where(
                        qRouterEntity.name.containsIgnoreCase(search)
                                .or(qRouterEntity.ipAddress.stringValue().containsIgnoreCase(search))
                                .or(qRouterEntity.macAddress.stringValue().containsIgnoreCase(search))
                );
            }
        }

        // The count is taken before offset and limit are applied, so it is the total number of
        // matches that drives paging.
        Long count = query.count();

        //pagination
        if(pagination==null || pagination.isEmpty()) {

        } else {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getIntegerDefault(paginationNode, "page", 0);
            Integer limit = NodeParser.getIntegerDefault(paginationNode, "limit", 100);

            // count - 1 is a long, so this is integer division before floor. Example: count 250,
            // limit 100 gives 249/100 = 2, so pages run 0..2. A requested page 7 is clamped to 2,
            // giving offset 200 and the last 50 rows. With count 0, maxPage is 0.
            Integer maxPage = (int) Math.floor((Math.max(0, count - 1)/limit.intValue()));
            if(page<0)
                page = 0;
            else if(page>maxPage)
                page = maxPage;

            addPaginationNode(node, limit, page, count);

            // Offset is limit times the clamped page, so an out-of-range page returns the last
            // page rather than an empty list.
            query.offset(limit * page);
            query.limit(limit);
        }

        List<RouterEntity> routers = query.list(qRouterEntity);
        for(RouterEntity routerEntity : routers)
        {
            // createRouterItemNode loads the entity again by id and wraps it; only the inner item
            // is added to the list, after addStateFlag writes the live flags onto it again.
            ObjectNode routerNode = NodeParser.getObject(createRouterItemNode(routerEntity.getId()), "item");
            addStateFlag(routerEntity, routerNode);
            arrNode.add(routerNode);
        }
        return ok(node.toString()).build();
    }

    /**
     * Returns one router as {"item": ...}. With action=chart it also adds an "_chart" series of
     * WAN quality over a time window chosen by range, or by from/to when range is "custom".
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRouter(@PathParam("id") Long id,
                              @QueryParam("action") String action,
                              @QueryParam("range") String range,
                              @QueryParam("from") String from,
                              @QueryParam("to") String to) {
        RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

        ObjectNode routerNode = createRouterItemNode(id);

        if(action!=null && action.equals("chart")) //special chart action
        {
            ObjectNode itemNode = (ObjectNode) routerNode.get("item");

            ArrayNode chartArrayNode = itemNode.putArray("_chart");

            ObjectNode chartObjectNode = chartArrayNode.addObject();
            NodeBuilder.put(chartObjectNode, "key", "WAN Quality [%]");
            ArrayNode valueArrayNode = chartObjectNode.putArray("values");

            Date dateFrom = new Date(0);
            Date dateTo = new Date();

            // range is dereferenced here, so a chart request must include it.
            if(range.equals("custom"))
            {
                // Custom bounds use the pattern "yyyy-MM-dd HH:mm". A bound that fails to parse
                // keeps its default: the epoch for from, the current time for to.
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    dateFrom = parser.parse(from);
                } catch (Exception ignored) { }
                try {
                    dateTo = parser.parse(to);
                } catch (Exception ignored) { }
            }else
            {
                // Any other range value is resolved by getDatesForRange, for example "1wego" or
                // "last24h".
                Pair<Date, Date> datesForRange = getDatesForRange(range);
                dateFrom = datesForRange.getFirst();
                dateTo = datesForRange.getSecond();
            }

            List<RouterWANQualityStatistics> routerStatistics = databaseService.getRouterStatistics(routerEntity, dateFrom, dateTo);
            for(RouterWANQualityStatistics routerStatistic : routerStatistics)
            {
                ObjectNode statEntryNode = NodeBuilder.createNode();
                // Each point is x = sample time in epoch milliseconds and y = quality, the shape
                // expected by the chart series under key/values.
                NodeBuilder.put(statEntryNode, "x", routerStatistic.getTime().getTime());
                NodeBuilder.put(statEntryNode, "y", routerStatistic.getQuality());

                valueArrayNode.add(statEntryNode);
            }
        }

        return ok(routerNode.toString()).build();
    }

    /**
     * Exports every WAN quality sample of the router, oldest first, as a semicolon-separated CSV
     * download with two columns: time and quality.
     */
    @GET
    @Path("{id}/download_logs")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadLogs(@PathParam("id") Long id) {
        RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

        QWANConnectionQualityEntity qwanConnectionQualityEntity = QWANConnectionQualityEntity.wANConnectionQualityEntity;
        JPAQuery query = databaseService.getQuery().from(qwanConnectionQualityEntity).orderBy(qwanConnectionQualityEntity.time.asc())
                .where(qwanConnectionQualityEntity.routerEntity.id.eq(id)
        );

        List<WANConnectionQualityEntity> entities = query.list(qwanConnectionQualityEntity);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The CSV goes into an in-memory buffer, so the whole history is held in memory before it
        // is sent.
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(byteArrayOutputStream), ';');
        // Example row: 2 columns, time as "yyyy-MM-dd HH:mm:ss", then the quality number.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (WANConnectionQualityEntity wanConnectionQualityEntity : entities) {
            String[] entry = new String[2];
            entry[0] = formater.format(wanConnectionQualityEntity.getTime());
            entry[1] = String.valueOf(wanConnectionQualityEntity.getQuality());
            writer.writeNext(entry);
        }
        try {
            // Closing flushes the writer's buffered text into byteArrayOutputStream. Without it,
            // toByteArray below could return missing or partial data.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Example: id 5 with MAC 00:11:22:33:44:55 gives router5_001122334455_wanhistory.csv.
        String fileName = String.format("router%d_%s_wanhistory.csv", id, routerEntity.getMacAddress().toString().replace(":", ""));
        return Response.ok(byteArrayOutputStream.toByteArray(), MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-disposition","attachment; filename = " + fileName).build();
    }

    /**
     * Creates a router. Field, link and target validation must all pass; then the router is saved,
     * its links and targets are saved against it, the main link is set, and the reloaded router is
     * registered with routersManager.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createRouter(String request)
    {
        ErrorsBuilder eb = validateRouterRequest(request, null);

        if(eb.anyErrors()){
            return error(eb.buildJson()).build();
        }

        // The request is parsed again here because validateRouterRequest works on its own parsed
        // copy.
        JsonNode root = NodeParser.parse(request);

        ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");
        Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
        // Link errors are returned as {"errors":{"form":{"links":{"<link id>": form errors}}}} so
        // the client can attach them to each row.
        if(!linksValidations.isEmpty())
        {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode linksErrors = formErrors.putObject("links");
            for (Map.Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet()) {
                linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        ArrayNode connectionTestTargetsNode = NodeParser.getArray(root.get("data"), "wan_cs_items");
        Map<Long, ErrorsBuilder> connectionTestTargetsValidations = validateConnectionTestTargets(connectionTestTargetsNode);
        // Target errors use the same shape under "wan_cs_items", keyed by target id.
        if(!connectionTestTargetsValidations.isEmpty())
        {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode linksErrors = formErrors.putObject("wan_cs_items");
            for (Map.Entry<Long, ErrorsBuilder> validation : connectionTestTargetsValidations.entrySet()) {
                linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        //create the object
        RouterEntity routerEntity = routerEntityConverter.fromJson(root.get("data"));

        // The router must be saved first, because each link and target saved below refers to it.
        databaseService.save(routerEntity);

        //links update
        Long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
        LinkEntity mainLink = null;
        // On create, every submitted link becomes a new LinkEntity whatever its id; the id is used
        // only to find the main link. Example: main_link -2 with a link of id -2 makes that saved
        // link the main link.
        for (JsonNode linkNode : linksNode) {
            LinkEntity linkEntity = new LinkEntity();
            linkEntity.setFirstDeviceEntity(routerEntity);
            linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));

            linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));

            databaseService.save(linkEntity);

            if(Objects.equals(mainLinkId, NodeParser.getLong(linkNode, "id"))) //check if it is main link
                mainLink = linkEntity;
        }
        // The main link can be set only after the links exist, so the router is updated a second
        // time here. If no id matches, it stays null.
        routerEntity.setMainLink(mainLink);
        databaseService.update(routerEntity);

        //targets update
        for (JsonNode connectionTestTargetNode : connectionTestTargetsNode) {
            Long targetId = NodeParser.getLong(connectionTestTargetNode, "id");
            // Target ids above 0 point to stored targets, which are reassigned to this router with
            // the new IP; ids of 0 or below create new targets. A missing id would fail when
            // unboxed.
            if(targetId>0){
                //update existing
                ConnectionTestTargetEntity connectionTestTargetEntity = databaseService.get(ConnectionTestTargetEntity.class, targetId);
                connectionTestTargetEntity.setIp(IpAddress.valueOf(NodeParser.getString(connectionTestTargetNode, "ip")));
                connectionTestTargetEntity.setRouterEntity(routerEntity);
                databaseService.update(connectionTestTargetEntity);
            }else
            {
                //create new
                ConnectionTestTargetEntity connectionTestTargetEntity = new ConnectionTestTargetEntity();
                connectionTestTargetEntity.setIp(IpAddress.valueOf(NodeParser.getString(connectionTestTargetNode, "ip")));
                connectionTestTargetEntity.setRouterEntity(routerEntity);
                databaseService.save(connectionTestTargetEntity);
            }
        }

        // The router is reloaded so the Router handed to routersManager reflects the links, main
        // link and targets just saved.
        routersManager.addRouter(Router.create(databaseService.get(RouterEntity.class, routerEntity.getId())));

        ObjectNode routerNode = createRouterItemNode(routerEntity.getId());

        return ok(routerNode.toString()).build();
    }

    /**
     * Updates a router with the same three validation passes as create. Submitted links and
     * targets are then applied, stored ones missing from the request are deleted, and
     * routersManager.modifyRouter receives the new and old state.
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRouter(String request, @PathParam("id") Long id)
    {
        JsonNode root = NodeParser.parse(request);
        // The stored router is passed to validation so its own MAC is not flagged as a duplicate.
        RouterEntity existingRouter = databaseService.get(RouterEntity.class, id);
        ErrorsBuilder eb = validateRouterRequest(request, existingRouter);

        if(eb.anyErrors()){
            return error(eb.buildJson()).build();
        }

        ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");
        Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
        if(!linksValidations.isEmpty())
        {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode linksErrors = formErrors.putObject("links");
            for (Map.Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet()) {
                linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        ArrayNode connectionTestTargetsNode = NodeParser.getArray(root.get("data"), "wan_cs_items");
        Map<Long, ErrorsBuilder> connectionTestTargetsValidations = validateConnectionTestTargets(connectionTestTargetsNode);
        if(!connectionTestTargetsValidations.isEmpty())
        {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode linksErrors = formErrors.putObject("wan_cs_items");
            for (Map.Entry<Long, ErrorsBuilder> validation : connectionTestTargetsValidations.entrySet()) {
                linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        // Loaded before the converter applies the request, and later turned into the old Router
        // passed to modifyRouter.
        RouterEntity oldRouterEntity = databaseService.get(RouterEntity.class, id);
        RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);
        routerEntity = routerEntityConverter.fromJson(routerEntity, root.get("data"));
        databaseService.update(routerEntity);
        // Reloaded after the update so the link and target steps work on the stored state.
        routerEntity = databaseService.get(RouterEntity.class, id);

        //links update
        Long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
        LinkEntity mainLink = null;
        Set<Long> routerLinksIds = new HashSet<>();
        for (JsonNode linkNode : linksNode) {
            Long linkId = NodeParser.getLong(linkNode, "id");
            // Link ids below 0 are new links; 0 and above are treated as stored ones. Targets use
            // a different threshold (above 0 means stored).
            if(linkId<0) //new obj
            {
                LinkEntity linkEntity = new LinkEntity();
                linkEntity.setFirstDeviceEntity(routerEntity);
                linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));

                linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));

                databaseService.save(linkEntity);
                // Every kept or created link id is recorded so the cleanup below can tell which
                // stored links were dropped from the request.
                routerLinksIds.add(linkEntity.getId());

                if(Objects.equals(mainLinkId, NodeParser.getLong(linkNode, "id"))) //if it is main link
                    mainLink = linkEntity;
            }else //existing
            {
                LinkEntity linkEntity = databaseService.get(LinkEntity.class, linkId);
                linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
                linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
                databaseService.update(linkEntity);
                routerLinksIds.add(linkEntity.getId());

                if(Objects.equals(mainLinkId, NodeParser.getLong(linkNode, "id"))) //if it is main link
                    mainLink = linkEntity;
            }
        }
        // The main link is set before the cleanup, and any match is a link in routerLinksIds, so
        // it is never among those deleted.
        routerEntity.setMainLink(mainLink);
        databaseService.update(routerEntity);

        // Stored links of this router that the request no longer lists are deleted. Example:
        // stored links 4 and 7, request lists only 7, so link 4 is removed.
        for (LinkEntity linkEntity : databaseService.getRouterLinks(routerEntity)) {
            if(!routerLinksIds.contains(linkEntity.getId()))
                databaseService.delete(linkEntity);
        }

        //targets update
        Set<Long> routerConnectionTestTargetsIds = new HashSet<>();
        // Same split as on create (id above 0 means stored, otherwise new), but every resulting id
        // is also recorded for the cleanup.
        for (JsonNode connectionTestTargetNode : connectionTestTargetsNode) {
            Long targetId = NodeParser.getLong(connectionTestTargetNode, "id");
            if(targetId>0){
                //update existing
                ConnectionTestTargetEntity connectionTestTargetEntity = databaseService.get(ConnectionTestTargetEntity.class, targetId);
                connectionTestTargetEntity.setIp(IpAddress.valueOf(NodeParser.getString(connectionTestTargetNode, "ip")));
                connectionTestTargetEntity.setRouterEntity(routerEntity);
                databaseService.update(connectionTestTargetEntity);
                routerConnectionTestTargetsIds.add(connectionTestTargetEntity.getId());
            }else
            {
                //create new
                ConnectionTestTargetEntity connectionTestTargetEntity = new ConnectionTestTargetEntity();
                connectionTestTargetEntity.setIp(IpAddress.valueOf(NodeParser.getString(connectionTestTargetNode, "ip")));
                connectionTestTargetEntity.setRouterEntity(routerEntity);
                databaseService.save(connectionTestTargetEntity);
                routerConnectionTestTargetsIds.add(connectionTestTargetEntity.getId());
            }
        }
        // Targets the router still holds but the request omitted are deleted; new ones were added
        // to the id set, so they survive.
        for (ConnectionTestTargetEntity connectionTestTargetEntity : routerEntity.getConnectionTestTargetEntities()) {
            if(!routerConnectionTestTargetsIds.contains(connectionTestTargetEntity.getId()))
                databaseService.delete(connectionTestTargetEntity);
        }

        // The first argument is the freshly loaded new state, the second the state captured before
        // the update.
        routersManager.modifyRouter(Router.create(databaseService.get(RouterEntity.class, routerEntity.getId())), Router.create(oldRouterEntity));

        ObjectNode routerNode = createRouterItemNode(routerEntity.getId());
        return ok(routerNode.toString()).build();
    }

    /**
     * Deletes a router unless topologyService reports it in use. Order matters: the main link
     * reference is cleared first, then all its links are deleted, then the router, and finally
     * routersManager drops it.
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeRouter(@PathParam("id") Long id) {
        RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

        // A router still in use is refused with a CANNOT_REMOVE_OBJECT_IN_USE alert and nothing is
        // changed.
        if(topologyService.isRouterUsed(routerEntity))
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();

        //unset main link
        routerEntity.setMainLink(null);
        // The router points to one of its links as main link, so that reference is cleared and
        // saved before the links themselves are deleted.
        databaseService.update(routerEntity);

        //remove this objects links
        routerEntity = databaseService.get(RouterEntity.class, id);
        for (LinkEntity linkEntity : databaseService.getRouterLinks(routerEntity)) {
            databaseService.delete(linkEntity);
        }

        databaseService.delete(routerEntity);

        // The Router for routersManager is built from the entity object already deleted from the
        // database.
        routersManager.removeRouter(Router.create(routerEntity));

        return ok("{}").build();
    }

    /**
     * Turns a range code into a [from, to] window. "<n>mego" is the whole calendar month n months
     * back, "<n>wego" the week n weeks back, "<n>dego" the day n days back; "last<n>h" and
     * "last<n>d" run from n hours or days ago until now. A code matching none of these gives from
     * = to = now, and a non-numeric n throws NumberFormatException.
     */
    private Pair<Date, Date> getDatesForRange(String range)
    {
        Date fromDate = new Date();
        Date toDate = new Date();

        if(range.endsWith("mego"))
        {
            // The last four characters are the unit suffix. Example: "2mego" gives n = 2, so the
            // window runs from the start of the month two months before this one to one month
            // later.
            String substring = range.substring(0, range.length() - 4);
            int mAgo = Integer.valueOf(substring);

            fromDate = DateUtil.addMonths(DateUtil.getStartOfThisMonth(), -mAgo);
            toDate = DateUtil.addMonths(fromDate, 1);
            toDate = DateUtil.addMonths(fromDate, 1);
        }
        if(range.endsWith("wego"))
        {
            String substring = range.substring(0, range.length() - 4);
            int wAgo = Integer.valueOf(substring);

            // Example: "1wego" starts 7 days before the start of this week and ends 7 days later,
            // at the start of this week.
            fromDate = DateUtil.addDays(DateUtil.getStartOfThisWeek(), -wAgo*7);
            toDate = DateUtil.addDays(fromDate, 7);
        }
        if(range.endsWith("dego"))
        {
            String substring = range.substring(0, range.length() - 4);
            int dAgo = Integer.valueOf(substring);

            // Example: "0dego" is today from its start to the start of tomorrow, and "1dego" is
            // yesterday.
            fromDate = DateUtil.addDays(DateUtil.getStartOfToday(), -dAgo);
            toDate = DateUtil.addDays(fromDate, 1);
        }

        // For "last" codes, toDate stays at the time this method was entered, and fromDate counts
        // back from a fresh current time.
        if(range.startsWith("last"))
        {
            if(range.endsWith("h"))
            {
                // The number sits between the "last" prefix and the one-letter unit: "last24h"
                // gives 24, so fromDate is 24 hours back.
                String substring = range.substring(4, range.length() - 1);
                int lastH = Integer.valueOf(substring);

                fromDate = DateUtil.addHours(new Date(), -lastH);
            }
            if(range.endsWith("d"))
            {
                String substring = range.substring(4, range.length() - 1);
                int lastD = Integer.valueOf(substring);

                fromDate = DateUtil.addDays(new Date(), -lastD);
            }
        }

        return Pair.valueOf(fromDate, toDate);
    }

    /**
     * Always answers OK. On success the body is the router's item node; if the IP does not parse,
     * no router has it, or building the node throws, the body stays {"item":{}}. The return inside
     * finally discards any exception raised in the try block.
     */
    private Response getRouterByIp(String ip)
    {
        ObjectNode node = NodeBuilder.createNode();
        node.putObject("item");
        try
        {
            IpAddress ipAddress = IpAddress.valueOf(ip);
            Router router = routersRepository.getRouterByIpAddress(ipAddress);
            node = createRouterItemNode(router.getId());
        }catch (Exception ignored){}
        finally {
            return ok(node.toString()).build();
        }
    }

    /**
     * Same contract as getRouterByIp, keyed by MAC: any failure yields OK with {"item":{}}.
     */
    private Response getRouterByMac(String mac)
    {
        ObjectNode node = NodeBuilder.createNode();
        node.putObject("item");
        try
        {
            MacAddress macAddress = MacAddress.valueOf(mac);
            Router router = routersRepository.getRouterByMacAddress(macAddress);
            node = createRouterItemNode(router.getId());
        }catch (Exception ignored){}
        finally {
            return ok(node.toString()).build();
        }
    }
}
