/*
 * Serves REST endpoints under sc/api/1/switches for stored switch records, merging database data
 * with live state from topologyService, deviceInfoProvider, hostsService, namesService and
 * portsManager. The list endpoint filters, counts, pages and orders in a JPA query. It then adds
 * an active flag and a flow error counter to each switch and, for the active field, re-sorts the
 * loaded nodes in memory. The detail view from createSwitchItemNode adds table capabilities for
 * active switches, per-port names, labels, host counts and limits, plus usage data; get and update
 * both return it. Updates check the name and each port's host limit before saving the switch and
 * its ports, and deletion is refused while the switch is active or in use.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.TableInfo;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.PortEntity;
import com.beltalio.spear.domain.entity.QSwitchEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;
import com.beltalio.spear.utils.sort.api.ListSorter;
import com.beltalio.spear.utils.sort.comparators.SwitchActiveComparator;
import com.beltalio.spear.utils.sort.impl.QuickSort;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/switches")
public class SwitchesResource extends BaseResource
{
    private void addStateFlag(SwitchEntity switchEntity, ObjectNode switchNode)
    {
        // The flag comes from topologyService.hasSwitch on the dpid, a different call from the
        // isSwitchActive check that decides whether table data is shown.
        NodeBuilder.put(switchNode, "active", topologyService.hasSwitch(switchEntity.getDpid()));
    }

    private ObjectNode createSwitchItemNode(Long id)
    {
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, id);

        ObjectNode node = mapper.createObjectNode();

        ObjectNode switchNode = (ObjectNode) switchEntityConverter.toJson(switchEntity);

        DataPathId dpid = switchEntity.getDpid();

        // Table capabilities are added only for an active switch. When the device info provider
        // has no entry for it, _tables stays an empty object.
        if (topologyService.isSwitchActive(dpid))
        {
            ObjectNode tablesNode = switchNode.putObject("_tables");

            Optional<SwitchInfo> switchInfoOptional = deviceInfoProvider.getSwitchInfo(dpid);

            switchInfoOptional.ifPresent(switchInfo ->
            {
                for (Map.Entry<Integer, TableInfo> tableInfo : switchInfo.getTables().entrySet())
                {
                    // Tables with no supported match fields are left out. Each kept table is keyed
                    // by its table number as a string and lists match fields, actions and
                    // instructions by their toString names, plus its size.
                    if (!tableInfo.getValue().getSupportedMatchFields().isEmpty())
                    {
                        ObjectNode tableNode = tablesNode.putObject(String.valueOf(tableInfo.getKey()));

                        ArrayNode match = tableNode.putArray("match");
                        for (OxmBasicFieldType oxmBasicFieldType : tableInfo.getValue().getSupportedMatchFields())
                        {
                            match.add(oxmBasicFieldType.toString());
                        }

                        ArrayNode actions = tableNode.putArray("actions");
                        for (ActionType actionType : tableInfo.getValue().getSupportedActions())
                        {
                            actions.add(actionType.toString());
                        }

                        ArrayNode instructions = tableNode.putArray("instructions");
                        for(InstructionType instructionType : tableInfo.getValue().getSupportedInstructions())
                        {
                            instructions.add(instructionType.toString());
                        }

                        tableNode.put("size", tableInfo.getValue().getSize());
                    }
                }
            });
        }

        final ArrayNode portsArray = switchNode.putArray("ports");

        // Host counts per port number. The map stays empty when the switch is not in the topology,
        // so every port then reports 0 hosts.
        HashMap<BigPortNumber, Long> switchPortsHostsCount = new HashMap<>();

        final Switch aSwitch = topologyService.getSwitch(switchEntity.getDpid());
        if(aSwitch != null)
        {
            final Collection<Host> hostsConnectedToSwitch = hostsService.getHostsConnectedToSwitch(aSwitch.getDataPathId());

            // Groups hosts by the port of their connection point. For example, two hosts on port 1
            // and one on port 5 give {1: 2, 5: 1}, and _host_count is 3. The connection point is
            // read with get() for every host returned.
            final Map<BigPortNumber, Long> hostsCountForPort =
                    hostsConnectedToSwitch.parallelStream().collect(Collectors.groupingBy(h -> h.getConnectionPoint().get().getPort(), Collectors.counting()));

            NodeBuilder.put(switchNode, "_host_count", hostsConnectedToSwitch.size());

            for(Map.Entry<BigPortNumber, Long> entry : hostsCountForPort.entrySet())
            {
                switchPortsHostsCount.put(entry.getKey(), entry.getValue());
            }
        }
        else
        {
            NodeBuilder.put(switchNode, "_host_count", 0);
        }

        // The port list comes from topologyService, and names, labels and limits are looked up per
        // port by dpid and port number.
        for (Port port : topologyService.getSwitchPorts(dpid))
        {
            final ObjectNode portNode = portsArray.addObject();

            NodeBuilder.put(portNode, "id", port.getPortNumber().toLong());
            NodeBuilder.put(portNode, "name", namesService.getPortName(dpid, port.getPortNumber().toLong()));
            NodeBuilder.put(portNode, "label", namesService.getPortLabel(dpid, port.getPortNumber().toLong()));

            // A port with no connected hosts has no key in the map, so the lookup gives null and
            // the node reports 0.
            Long counter = switchPortsHostsCount.get(port.getPortNumber());

            NodeBuilder.put(portNode, "_host_count", counter != null ? counter : 0);

            final Optional<PortEntity> optionalPort = portsManager.getPort(dpid, port.getPortNumber().toLong());

            // The limit is null when there is no stored record for the port or when that record
            // holds no limit.
            NodeBuilder.put(portNode, "host_count_limit", optionalPort.map(portEntity -> portEntity.getHostLimit().orElse(null)).orElse(null));
        }

        addStateFlag(switchEntity, switchNode);

        // Adds whether the switch is used and which objects use it, the same check that
        // removeSwitch uses to refuse deletion.
        NodeBuilder.put(switchNode, "_is_used", topologyService.isSwitchUsed(switchEntity));
        NodeBuilder.put(switchNode, "_is_used_by", topologyService.getObjectsThatUseSwitch(switchEntity));

        node.put("item", switchNode);

        return node;
    }

    private ErrorsBuilder validateSwitchRequest(String request, SwitchEntity existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = NodeParser.parse(request);

        ObjectNode switchNode = (ObjectNode) root.get("data");

        ValidationHelper.validate(eb, switchNode, "name", true);

        return eb;
    }

    /**
     * Returns only the ports that failed, keyed by port id; an empty map means every port passed.
     * If an id repeats, the later failing entry replaces the earlier one.
     */
    private Map<Long, ErrorsBuilder> validatePorts(ArrayNode portsNode) {
        final Map<Long, ErrorsBuilder> errors = new HashMap<>();

        for (JsonNode portNode : portsNode) {
            final ObjectNode portObjectNode = (ObjectNode) portNode;

            final ErrorsBuilder portErrorsBuilder = validatePortNode(portObjectNode);

            if (portErrorsBuilder.anyErrors()) {
                errors.put(NodeParser.getLong(portObjectNode, "id"), portErrorsBuilder);
            }
        }

        return errors;
    }

    private ErrorsBuilder validatePortNode(final ObjectNode portNode) {
        final ErrorsBuilder portErrorsBuilder = new ErrorsBuilder();

        // host_count_limit is checked as an integer with the bounds 0 and 99999 and the flag false
        // passed to the helper.
        ValidationHelper.validateInteger(portErrorsBuilder, portNode, "host_count_limit", false, 0, 99999);

        return portErrorsBuilder;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllSwitches(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom, @QueryParam("sort") String sort)
    {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        ObjectNode sortNode = NodeParser.parse(sort);

        String sortField = NodeParser.getString(sortNode, "field");
        // A missing order counts as true, which setSort turns into descending order and
        // getOrderComparator into REVERSE_INSTANCE.
        boolean sortOrder = NodeParser.getBoolean(sortNode, "order") == null ? true : NodeParser.getBoolean(sortNode, "order");

        Comparator<ObjectNode> orderComparator = getOrderComparator(sortField, sortOrder);

        final QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        final JPAQuery query = databaseService.getQuery().from(qSwitchEntity);

        // Ordering for name, dpid or model is added to the query; the active field gets no query
        // ordering and is handled after loading.
        setSort(sortField, sortOrder,query);

        if(filter != null && !filter.isEmpty())
        {
            ObjectNode filterNode = JsonParser.parse(filter);

            String search = NodeParser.getString(filterNode, "search");

            if(search != null)
            {
                // Case-insensitive substring match; a switch is kept when the term appears in its
                // name, its dpid text or its model.
                query.where
                        (
                                qSwitchEntity.name.containsIgnoreCase(search)
                                .or(
                                    qSwitchEntity.dpid.stringValue().containsIgnoreCase(search))
                                        .or(
                                                qSwitchEntity.model.containsIgnoreCase(search)
                                        )
                        );
            }
        }

        // Counted after the filter but before offset and limit, so count covers all matching
        // switches.
        Long count = query.count();

        if(pagination != null && !pagination.isEmpty())
        {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");

            // For example, 25 switches with limit 10 give 24 / 10 = 2. With 0 switches, (0 - 1) /
            // 10 truncates to 0 in Java long division, so maxPage is 0 and any page clamps to 0.
            Integer maxPage = (int) Math.max(0, (count - 1) / limit);

            if(page < 0)
            {
                page = 0;
            }
            else if(page > maxPage)
            {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);

            // The offset is the number of rows before the page: page 2 with limit 10 skips 20
            // rows.
            query.offset(limit * page);
            query.limit(limit);
        }

        List<SwitchEntity> switches = query.list(qSwitchEntity);

        List<ObjectNode> switchesNodes = new ArrayList<>();

        for(SwitchEntity switchEntity : switches)
        {
            ObjectNode switchNode =  (ObjectNode) switchEntityConverter.toJson(switchEntity);

            addStateFlag(switchEntity, switchNode);

            // The flow error counter lives on the in-memory topology switch; a switch missing from
            // the topology reports 0.
            Switch s = topologyService.getSwitch(switchEntity.getDpid());

            if(s != null)
            {
                NodeBuilder.put(switchNode, "_flow_error_counter", s.getErrorsCounter());
            }
            else
            {
                NodeBuilder.put(switchNode, "_flow_error_counter", 0);
            }

            switchesNodes.add(switchNode);
        }

        // The in-memory sort only reorders the switches this query loaded, so when paginated it
        // orders the current page alone.
        if (orderComparator != null)
        {
            final ListSorter<ObjectNode> sorter = new QuickSort<>(orderComparator);
            switchesNodes = sorter.sort(switchesNodes);
        }


        switchesNodes.forEach(arrNode::add);


        return ok(node.toString()).build();
    }


    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwitch(@PathParam("id") Long id)
    {
        ObjectNode switchNode = createSwitchItemNode(id);

        return ok(switchNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSwitch(String request, @PathParam("id") Long id)
    {
        ObjectNode root = NodeParser.parse(request);

        SwitchEntity existingSwitch = databaseService.get(SwitchEntity.class, id);

        String action = NodeParser.getString(root, "action");

        // This action only resets the in-memory counter and returns an empty success. It runs
        // before validation, writes nothing to the database and does nothing when the switch is
        // absent from the topology.
        if(action != null && action.equals("clear_flow_error_counter"))
        {
            Switch s = topologyService.getSwitch(existingSwitch.getDpid());
            if(s != null)
            {
                s.resetErrorsCounter();
            }
            return ok().build();
        }

        ErrorsBuilder eb = validateSwitchRequest(request, existingSwitch);

        if(eb.anyErrors())
        {
            return error(eb.buildJson()).build();
        }

        ArrayNode portsNode = NodeParser.getArray(root.get("data"), "ports");
        // A request with no ports array is treated as having an empty one, so only the switch
        // fields are saved.
        if (portsNode == null) portsNode = mapper.createArrayNode();
        Map<Long, ErrorsBuilder> portsValidations = validatePorts(portsNode);

        if(!portsValidations.isEmpty()) {
            // Port errors are nested as errors.form.ports.<port id>, each holding that port's form
            // errors, and nothing is saved when any port fails.
            final ObjectNode rootErrors = mapper.createObjectNode();
            final ObjectNode errors = rootErrors.putObject("errors");
            final ObjectNode formErrors = errors.putObject("form");
            final ObjectNode portsErrors = formErrors.putObject("ports");

            for (Map.Entry<Long, ErrorsBuilder> validation : portsValidations.entrySet()) {
                portsErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }

            return error(rootErrors.toString()).build();

        }

        // The switch is fetched again, filled from data and saved before any port is written.
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, id);
        switchEntity = switchEntityConverter.fromJson(switchEntity, root.get("data"));

        databaseService.update(switchEntity);

        for (final JsonNode portNode : portsNode) {
            final long portNumber = NodeParser.getLong(portNode, "id");

            // Finds the stored port for this switch and number, or creates a new one tied to the
            // switch, so each listed port is updated or added.
            final PortEntity portEntity = portsManager.getPort(existingSwitch.getDpid(), portNumber).orElseGet(() -> {
                final PortEntity newPortEntity = new PortEntity();
                newPortEntity.setSwitchEntity(existingSwitch);
                newPortEntity.setPortNumber(portNumber);
                return newPortEntity;
            });

            final String name = NodeParser.getString(portNode, "name");
            final Integer hostsLimit = NodeParser.getInteger(portNode, "host_count_limit");
            
            // Both name and host limit are taken from the request for every port sent, so each
            // listed port's values are overwritten together.
            portEntity.setName(name);
            portEntity.setHostLimit(hostsLimit);

            portsManager.savePort(portEntity);
        }

        // The reply is rebuilt from stored and live state and shows the updated ports.
        ObjectNode switchNode = createSwitchItemNode(switchEntity.getId());

        return ok(switchNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSwitch(@PathParam("id") Long id)
    {
        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, id);

        final DataPathId dpid = switchEntity.getDpid();

        // Deletion is refused while the switch is active in the topology or still used by other
        // objects.
        if(topologyService.isSwitchActive(dpid) || topologyService.isSwitchUsed(switchEntity))
        {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.OBJECT_IN_USE_OR_ACTIVE)).build();
        }
        else
        {
            // Selects hosts whose connection point is on this dpid and sets their connection point
            // to null, so the hosts stay but are no longer tied to the switch.
            final HostsChanges hostsChanges = new HostsChanges(host -> host.getConnectionPoint().isPresent() && host.getConnectionPoint().get().getDpid().equals(dpid));
            hostsChanges.setConnectionPoint(null);
            hostsService.updateHosts(hostsChanges);

            // Links and port records are removed before the switch record, so no stored link or
            // port still refers to it.
            for(LinkEntity linkEntity : databaseService.findSwitchLinks(switchEntity))
            {
                databaseService.delete(linkEntity);
            }

            portsManager.deleteAllPortsForSwitch(switchEntity);
            databaseService.delete(switchEntity);

            return ok("{}").build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response allSwitchesUpdate(String request)
    {
        ObjectNode root = NodeParser.parse(request);

        String action = NodeParser.getString(root, "action");

        if(action != null && action.equals("clear_all_flow_error_counters"))
        {
            // The total is summed before the reset, so the log line reports how many errors were
            // cleared.
            long sumOfFlowErrors = topologyService.getSwitches().stream().mapToLong(Switch::getErrorsCounter).sum();

            databaseLogger.info(String.format("Flow errors counters have been reset (was %d errors)", sumOfFlowErrors));

            topologyService.getSwitches().forEach(Switch::resetErrorsCounter);

            return ok().build();
        }

        // Any other or missing action does nothing and still returns success.
        return ok().build();
    }


    /**
     * An order of true maps to descending and false to ascending. A null field or any field other
     * than name, dpid or model adds no ordering to the query.
     */
    private void setSort(final String field, final boolean order, final JPAQuery jpaQuery)
    {
        final QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;

        if(field == null)
            return;

        if (field.equals("name") && order)
        {
            jpaQuery.orderBy(qSwitchEntity.name.desc());
        }
        if (field.equals("name") && !order)
        {
            jpaQuery.orderBy(qSwitchEntity.name.asc());
        }
        if (field.equals("dpid") && order)
        {
            jpaQuery.orderBy(qSwitchEntity.dpid.desc());
        }
        if (field.equals("dpid") && !order)
        {
            jpaQuery.orderBy(qSwitchEntity.dpid.asc());
        }
        if (field.equals("model") && order)
        {
            jpaQuery.orderBy(qSwitchEntity.model.desc());
        }
        if (field.equals("model") && !order)
        {
            jpaQuery.orderBy(qSwitchEntity.model.asc());
        }
    }

    /**
     * Only the active field gets a comparator, since it is not a query column; for every other
     * field null is returned, meaning no in-memory sort.
     */
    private Comparator<ObjectNode> getOrderComparator(String field, boolean order)
    {
        if(field == null)
            return null;

        if(field.equals("active") && order)
            return SwitchActiveComparator.REVERSE_INSTANCE;
        if(field.equals("active") && !order)
            return SwitchActiveComparator.INSTACE;

        return null;
    }

}
