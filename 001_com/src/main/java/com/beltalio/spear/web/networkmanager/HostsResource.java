/*
 * Serves the host inventory as a JSON REST API. It covers listing with search, flag filters,
 * sorting and pagination; reading, creating and updating single hosts; changing flags on groups of
 * hosts; removing hosts from the database; and CSV import and export of MAC-to-custom-name pairs.
 * Every write follows one path: the endpoint builds a HostsChanges that names the target hosts
 * (one MAC, a MAC list, or a match-all predicate) and the fields to set, then passes it to
 * hostsService.updateHosts. Reads take hosts from hostsService and switches from databaseService,
 * and createHostNode turns each host and its switch into the JSON shape sent to the client. The
 * mapper, the services and the ok, error and notImplemented helpers are not declared here and are
 * inherited from BaseResource.
 */
package com.beltalio.spear.web.networkmanager;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.comparators.HostsCustomNameComparator;
import com.beltalio.spear.utils.sort.comparators.HostsIpAddressComparator;
import com.beltalio.spear.utils.sort.comparators.HostsLastSeenComparator;
import com.beltalio.spear.utils.sort.comparators.HostsMacAddressComparator;
import com.beltalio.spear.utils.sort.comparators.HostsSwitchComparator;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint below sits under this path; the {id} segment used by the single-host endpoints is
 * a MAC address string, not a numeric key.
 */
@Path("sc/api/1/hosts")
public class HostsResource extends BaseResource {
    private static final Logger log = LoggerFactory.getLogger(HostsResource.class);

    /**
     * Builds the JSON object for one host. Whenever the host has a connection point, switchEntity
     * must be the switch at that point, because the cp block reads its id, dpid and name. A null
     * host yields an empty object instead of an error.
     */
    private ObjectNode createHostNode(Host host, SwitchEntity switchEntity) {
        ObjectNode node = mapper.createObjectNode();

        if (host != null) {
            // The MAC is used as the id, so clients address a host in PUT, GET and DELETE by the
            // same string shown in its mac field.
            node.put("id", host.getMacAddress().toString());
            node.put("mac", host.getMacAddress().toString());
            node.put("vlan", host.getVlan());

            IpAddress ip = host.getIpAddress();
            node.put("ip", ip != null ? ip.toString() : "0.0.0.0");

            NodeBuilder.put(node, "connected", host.isConnected());
            NodeBuilder.put(node, "implemented", host.isImplemented());
            NodeBuilder.put(node, "dhcp", host.hasIpFromDhcp());

            // A new SimpleDateFormat is created on each call, so no formatter is shared between
            // concurrent requests; SimpleDateFormat is not thread-safe. Every date field below
            // uses the yyyy-MM-dd HH:mm:ss pattern.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A null date becomes an empty string rather than a missing key, so last_connected,
            // dhcp_timeout and dhcp_date are always present.
            if (host.getLastSeen() != null) {
                NodeBuilder.put(node, "last_connected", df.format(host.getLastSeen()));
            } else {
                NodeBuilder.put(node, "last_connected", "");
            }

            NodeBuilder.put(node, "arp_pending", host.isArpPending());

            if (host.getDhcpTimeout() != null) {
                NodeBuilder.put(node, "dhcp_timeout", df.format(host.getDhcpTimeout()));
            } else {
                NodeBuilder.put(node, "dhcp_timeout", "");
            }

            if (host.getDhcpDate() != null) {
                NodeBuilder.put(node, "dhcp_date", df.format(host.getDhcpDate()));
            } else {
                NodeBuilder.put(node, "dhcp_date", "");
            }

            NodeBuilder.put(node, "dhcp_ip", host.getDhcpIp().toString());

            // Both clearpass keys are written only when getClearPassData is non-null; otherwise
            // neither appears in the node.
            if (host.getClearPassData() != null) {
                NodeBuilder.put(node, "clearpass_updated_at", df.format(host.getClearPassRefreshDate()));
                NodeBuilder.put(node, "clearpass", host.getClearPassData());
            }

            NodeBuilder.put(node, "use_indicated_tree", host.getUseIndicatedTree());
            NodeBuilder.put(node, "indicated_tree_id", host.getIndicatedTree());
            NodeBuilder.put(node, "current_tree_id", host.getCurrentTree());
            NodeBuilder.put(node, "name", host.getName());
            NodeBuilder.put(node, "custom_name", host.getCustomName());

            NodeBuilder.put(node, "db", host.isStoredInDatabase());

            // These five flags are the ones the listing's filter JSON can also select on, under
            // the same key names.
            NodeBuilder.put(node, "ban", host.isBanned());
            NodeBuilder.put(node, "important", host.isImportant());
            NodeBuilder.put(node, "showontopo", host.isShowOnTopo());
            NodeBuilder.put(node, "static_ip", host.isAllowStaticIp());
            NodeBuilder.put(node, "whitelist", host.isWhitelist());

            // macoui is derived from the MAC string by systemInfoService each time a host is
            // serialized.
            NodeBuilder.put(node, "macoui", systemInfoService.macToOUI(host.getMacAddress().toString()));

            // The cp object is written only for hosts with a connection point. The port number is
            // the key used to look up the port's name and label on that switch's dpid.
            if (host.getConnectionPoint().isPresent()) {
                ObjectNode cpNode = node.putObject("cp");
                cpNode.put("type", "switch");
                cpNode.put("id", switchEntity.getId());
                cpNode.put("dpid", switchEntity.getDpid().toString());
                cpNode.put("name", switchEntity.getName());

                BigPortNumber port = host.getConnectionPoint().get().getPort();
                cpNode.put("port_number", port.toLong());
                cpNode.put("port_name", namesService.getPortName(switchEntity.getDpid(), port.toLong()));
                cpNode.put("port_label", namesService.getPortLabel(switchEntity.getDpid(), port.toLong()));
            }
        }

        return node;
    }

    /**
     * Looks up the host by MAC and wraps it as {"item": {...}}. When no host has that MAC, the
     * result is an empty object with no item key. The switch is read from the database by the
     * connection point's dpid, whereas the listing uses one prefetched switch map.
     */
    private ObjectNode createHostItemNode(MacAddress macAddress) {
        Optional<Host> hostOptional = hostsService.getHostByMacAdddress(macAddress);
        ObjectNode node = mapper.createObjectNode();
        if (hostOptional.isPresent()) {
            Host host = hostOptional.get();

            SwitchEntity switchEntity = null;
            if (host.getConnectionPoint().isPresent()) {
                switchEntity = databaseService.findSwitchByDpid(host.getConnectionPoint().get().getDpid());
            }

            node.put("item", createHostNode(host, switchEntity));
        }

        return node;
    }

    /**
     * Collects form errors for a create or update body shaped {"data": {...}}; existingObject is
     * the host being updated, or null on create. The mac field is required and must match the MAC
     * pattern, and a null result from ValidationHelper means it passed. indicated_tree_id is
     * required as well.
     */
    private ErrorsBuilder validateHostRequest(String request, Host existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = NodeParser.parse(request);
        ObjectNode hostNode = (ObjectNode) root.get("data");

        // Field: mac
        FormFieldError macValidationResult = ValidationHelper.validate(eb, hostNode, "mac", true, ValidationPattern.MAC_ADDRESS);
        if (macValidationResult == null) {
            MacAddress mac = MacAddress.mac(NodeParser.getString(hostNode, "mac"));
            // The duplicate check is skipped when an update keeps the host's own MAC. Otherwise a
            // clash counts only if the other host is stored in the database: a MAC that belongs to
            // a merely discovered host passes, while one that belongs to a saved host gets
            // ALREADY_EXIST.
            if (existingObject == null || !existingObject.getMacAddress().equals(mac)) {
                Optional<Host> otherOptional = hostsService.getHostByMacAdddress(mac);
                if (otherOptional.isPresent()) {
                    Host other = otherOptional.get();
                    if (other.isStoredInDatabase()) {
                        eb.addFormError("mac", FormFieldError.ALREADY_EXIST);
                    }
                }
            }
        }

        Boolean useIndicatedTree = NodeParser.getBooleanSafe(hostNode, "use_indicated_tree");
        ValidationHelper.validate(eb, hostNode, "indicated_tree_id", true);

        return eb;
    }

    /**
     * Lists hosts. filter, sort and pagination arrive as JSON strings in query parameters, and mac
     * and ip are read only by the lookup actions.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllHosts(@QueryParam("pagination") String pagination,
                                @QueryParam("filter") String filter,
                                @QueryParam("sort") String sort,
                                @QueryParam("custom") String custom,
                                @QueryParam("action") String action,
                                @QueryParam("mac") String mac,
                                @QueryParam("ip") String ip) {

        // Only get_by_ip and get_by_mac short-circuit into a single-host answer; any other action
        // has no case, so it falls through to the full listing.
        if (action != null && !action.isEmpty()) {
            switch (action) {
                case "get_by_ip":
                    return getHostByIp(ip);
                case "get_by_mac":
                    return getHostByMac(mac);
            }
        }

        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        // Each flag filter stays null unless the filter JSON sets it. Null means the flag is not
        // filtered; true or false keeps only hosts whose flag equals that value.
        DataPathId switchFilter = null;
        String search = null;

        Boolean importantFilter = null;
        Boolean bannedFilter = null;
        Boolean connectedFilter = null;
        Boolean implementedFilter = null;
        Boolean showOnTopoFilter = null;
        Boolean warningFilter = null;
        Boolean whitelistFilter = null;
        Boolean allowStaticIpFilter = null;

        // With an absent or empty filter, search, the switch filter and every flag filter stay
        // null, so no host is filtered out.
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);

            search = NodeParser.getString(filterNode, "search");

            importantFilter = NodeParser.getBooleanThreeState(filterNode, "important");
            bannedFilter = NodeParser.getBooleanThreeState(filterNode, "ban");
            connectedFilter = NodeParser.getBooleanThreeState(filterNode, "connected");
            implementedFilter = NodeParser.getBooleanThreeState(filterNode, "implemented");
            showOnTopoFilter = NodeParser.getBooleanThreeState(filterNode, "showontopo");
            warningFilter = NodeParser.getBooleanThreeState(filterNode, "warning");
            whitelistFilter = NodeParser.getBooleanThreeState(filterNode, "whitelist");
            allowStaticIpFilter = NodeParser.getBooleanThreeState(filterNode, "static_ip");

            // switch_id is a database id. It is translated to the switch's dpid because hosts
            // record their connection point by dpid.
            if (NodeParser.hasValue(filterNode, "switch_id")) {
                SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, NodeParser.getLong(filterNode, "switch_id"));
                switchFilter = switchEntity.getDpid();
            }
        }

        ObjectNode sortNode = NodeParser.parse(sort);
        String sortField = NodeParser.getString(sortNode, "field");
        // A missing order defaults to true, and getOrderComparator maps true to the reverse
        // comparator, so sort={"field":"ip"} lists hosts in reverse IP order.
        boolean sortOrder = NodeParser.getBoolean(sortNode, "order") == null ? true : NodeParser.getBoolean(sortNode, "order");

        Comparator<Host> orderComparator = getOrderComparator(sortField, sortOrder);

        // All switches are fetched once as a dpid-keyed map, so finding each listed host's switch
        // is a map lookup rather than a database query.
        Map<DataPathId, SwitchEntity> allSwitches = databaseService.getAllSwitches();
        Collection<Host> hosts = hostsService.getHosts();

        // The lambdas below can capture only effectively final locals, which is why these final
        // copies of the filter values exist.
        String finalSearch = search;

        Boolean finalImportantFilter = importantFilter;
        Boolean finalBannedFilter = bannedFilter;
        Boolean finalConnectedFilter = connectedFilter;
        Boolean finalImplementedFilter = implementedFilter;
        Boolean finalShowOnTopoFilter = showOnTopoFilter;
        Boolean finalWhitelistFilter = whitelistFilter;
        Boolean finalWarningFilter = warningFilter;
        Boolean finalAllowStaticIpFilter = allowStaticIpFilter;

        DataPathId finalSwitchFilter = switchFilter;

        // A Stream can be consumed only once, so this supplier rebuilds the sort-and-filter
        // pipeline over the same hosts collection on each call. It is called for the count, the
        // item list and the warning count. Sorting before filtering gives the same order as
        // filtering first.
        Supplier<Stream<Host>> hostsStreamSupplier = () -> {
            Stream<Host> hostsStream = hosts.parallelStream();

            // sorted() makes the parallel stream ordered, so the later skip, limit and list
            // collection keep the sort order.
            if (orderComparator != null) {
                hostsStream = hostsStream.sorted(orderComparator);
            }

            // The search term matches case-insensitively as a substring of the MAC, the IP, the
            // name or the custom name, and a match in any one of them keeps the host.
            if (finalSearch != null) {
                hostsStream = hostsStream.filter(h ->
                        h.getMacAddress().toString().toLowerCase().contains(finalSearch.toLowerCase())
                                || (h.getIpAddress() != null && h.getIpAddress().toString().toLowerCase().contains(finalSearch.toLowerCase())
                                || (h.getName() != null && h.getName().toLowerCase().contains(finalSearch.toLowerCase()))
                                || (h.getCustomName() != null && h.getCustomName().toLowerCase().contains(finalSearch.toLowerCase()))));
            }

            if (finalImportantFilter != null) {
                hostsStream = hostsStream.filter(h -> finalImportantFilter.equals(h.isImportant()));
            }

            if (finalBannedFilter != null) {
                hostsStream = hostsStream.filter(h -> finalBannedFilter.equals(h.isBanned()));
            }

            if (finalConnectedFilter != null) {
                hostsStream = hostsStream.filter(h -> finalConnectedFilter.equals(h.isConnected()));
            }

            if (finalImplementedFilter != null) {
                hostsStream = hostsStream.filter(h -> finalImplementedFilter.equals(h.isImplemented()));
            }

            if (finalShowOnTopoFilter != null) {
                hostsStream = hostsStream.filter(h -> finalShowOnTopoFilter.equals(h.isShowOnTopo()));
            }

            if (finalWhitelistFilter != null) {
                hostsStream = hostsStream.filter(h -> finalWhitelistFilter.equals(h.isWhitelist()));
            }

            if (finalWarningFilter != null) {
                hostsStream = hostsStream.filter(h -> finalWarningFilter.equals(h.hasWarning()));
            }

            if (finalAllowStaticIpFilter != null) {
                hostsStream = hostsStream.filter(h -> finalAllowStaticIpFilter.equals(h.isAllowStaticIp()));
            }

            // With a switch filter set, hosts without a connection point are dropped, as are hosts
            // attached to any other dpid.
            if (finalSwitchFilter != null) {
                hostsStream = hostsStream.filter(h -> h.getConnectionPoint().isPresent()
                        && finalSwitchFilter.equals(h.getConnectionPoint().get().getDpid()));
            }

            return hostsStream;
        };

        // count is the number of hosts after filtering but before pagination. It drives both the
        // page clamp and the pagination node.
        long count = hostsStreamSupplier.get().count();
        ObjectNode extraNode = node.putObject("extra");

        if (pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            // When the pagination JSON has no page, page defaults to 0, which is the first page
            // because pages count from 0.
            Integer page = NodeParser.getInteger(paginationNode, "page") == null ? 0 : NodeParser.getInteger(paginationNode, "page");
            // limit must be present whenever pagination is given, because the page arithmetic
            // below divides by it.
            Integer limit = NodeParser.getInteger(paginationNode, "limit");

            // maxPage is the last page that holds any host. With count 45 and limit 20, max(0, 44)
            // / 20 is 2 by long division, so pages 0 to 2 exist; with count 0 it is 0.
            // Out-of-range pages are clamped, so page 5 becomes 2 and page -1 becomes 0.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);
            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }

            // The pagination node gets the clamped page, so the client sees the page that was
            // actually returned.
            addPaginationNode(node, limit, page, count);

            // Continuing the example, page 2 starts at host 40, and the limit of 20 returns the
            // last 5 hosts.
            int start = limit * page;
            Supplier<Stream<Host>> paginatedHostsStreamSupplier = () -> hostsStreamSupplier.get().skip(start).limit(limit);
            for (Host host : paginatedHostsStreamSupplier.get().collect(Collectors.toList())) {
                SwitchEntity switchEntity = null;
                if (host.getConnectionPoint().isPresent()) {
                    switchEntity = allSwitches.get(host.getConnectionPoint().get().getDpid());
                }
                arrNode.add(this.createHostNode(host, switchEntity));
            }

            // In paginated mode, warning_host_count counts only hosts on the returned page, not
            // the whole filtered set.
            NodeBuilder.put(extraNode, "warning_host_count", paginatedHostsStreamSupplier.get().filter(Host::hasWarning).count());
        } else {
            for (Host host : hostsStreamSupplier.get().collect(Collectors.toList())) {
                SwitchEntity switchEntity = null;
                if (host.getConnectionPoint().isPresent()) {
                    switchEntity = allSwitches.get(host.getConnectionPoint().get().getDpid());
                }
                arrNode.add(this.createHostNode(host, switchEntity));
            }

            // Without pagination, every filtered host is returned and the warning count covers all
            // of them.
            NodeBuilder.put(extraNode, "warning_host_count", hostsStreamSupplier.get().filter(Host::hasWarning).count());
        }

        // These three totals come straight from the services, so the search, flag and switch
        // filters do not affect them.
        NodeBuilder.put(extraNode, "implemented_host_count", hostsService.getImplementedHostsCount());
        NodeBuilder.put(extraNode, "connected_host_count", hostsService.getConnectedHostsCount());
        NodeBuilder.put(extraNode, "max_host_count", settingsService.getNetworkSettings().getHostLimit());

        return this.ok(node.toString()).build();
    }

    /**
     * Imports MAC-to-custom-name pairs from a semicolon-separated CSV upload and answers with an
     * empty ok response, or an upload error when the file is rejected.
     */
    @POST
    @Path("import_from_file")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response importHosts(@Context HttpServletRequest request,
                                @FormDataParam("data[overwrite]") int overwriteInteger,
                                @FormDataParam("file") InputStream fileInputStream,
                                @FormDataParam("file") FormDataContentDisposition disposition) {
        // Only the value 1 means overwrite; 0 or any other number keeps custom names that hosts
        // already have.
        boolean overwrite = overwriteInteger == 1;
        CSVReader csvReader;
        List<String[]> lines;

        //Validating file size
        if (request.getContentLength() > 10485760) {
            // The limit is checked before the file stream is read. It is 10485760 bytes (10 MiB),
            // measured on the whole request's Content-Length, which includes the multipart
            // framing. A request of unknown length reports -1 and is not rejected here.
            return this.error(ErrorsBuilder.buildUploadErrorJson(GeneralError.FILE_TOO_BIG)).build();
        }

        // The separator is ';', matching the export, and the reader decodes with the platform
        // default charset. readAll loads every row into memory at once.
        csvReader = new CSVReader(new InputStreamReader(fileInputStream), ';');
        try {
            lines = csvReader.readAll();
        } catch (Exception e) {
            return this.error(ErrorsBuilder.buildUploadErrorJson(GeneralError.INVALID_FORMAT)).build();
        }

        //Validate file content (mac and name), return error if validation fails
        for (String[] line : lines) {
            // Every row is checked before any row is applied, so one bad row rejects the whole
            // file with INVALID_FORMAT and changes nothing. A valid row has at least two columns
            // and a first column matching the MAC pattern. Columns past the second are ignored,
            // and an empty file passes and imports nothing.
            if (line.length >= 2 && ValidationHelper.validate(line[0], ValidationPattern.MAC_ADDRESS) == null) {
                continue;
            }

            return this.error(ErrorsBuilder.buildUploadErrorJson(GeneralError.INVALID_FORMAT)).build();
        }

        //Applying file changes
        for (String[] line : lines) {
            // Rows are applied one at a time, each in its own updateHosts call, in file order, so
            // a MAC that appears twice ends with the name from its last qualifying row.
            MacAddress macAddress = MacAddress.valueOf(line[0]);
            String name = line[1];

            HostsChanges hostsChanges = new HostsChanges(macAddress);
            Optional<Host> hostOptional = hostsService.getHostByMacAdddress(macAddress);
            if (hostOptional.isPresent()) {
                Host host = hostOptional.get();
                // Without overwrite, a name is written only when the host's custom name is null or
                // empty. With overwrite 0, a host already named printer keeps that name, while an
                // unnamed host takes the file's name.
                if (host.getCustomName() == null || host.getCustomName().isEmpty() || overwrite) {
                    hostsChanges.setCustomName(name);
                }
            } else {
                // A MAC that matches no current host still gets its name set through the changes
                // object.
                hostsChanges.setCustomName(name);
            }

            hostsService.updateHosts(hostsChanges);
        }

        return this.ok().build();
    }

    /**
     * Exports every host with a non-empty custom name as mac;name rows. This is the same layout
     * importHosts reads, so a downloaded file can be imported again.
     */
    @GET
    @Path("export_to_file")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportHosts() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The writer is backed by an in-memory buffer and encodes with the platform default
        // charset.
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(byteArrayOutputStream), ';');

        hostsService.getHosts().stream()
                .filter(host -> host.getCustomName() != null && !host.getCustomName().isEmpty())
                .forEach(host -> {
                    String[] entry = new String[2];
                    entry[0] = host.getMacAddress().toString();
                    entry[1] = host.getCustomName();

                    writer.writeNext(entry);
                });

        try {
            // Closing flushes the OutputStreamWriter into the buffer; reading the bytes before
            // this would miss the rows still buffered. A failure on close is only printed, and
            // whatever bytes reached the buffer are still returned.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Served as a download attachment named hosts.csv.
        return Response.ok(byteArrayOutputStream.toByteArray(), MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-disposition", "attachment; filename = hosts.csv").build();
    }

    /**
     * Creates a host record. The body is validated first, so the MAC parsing below sees only a
     * value that matched the MAC pattern. All fields go through one HostsChanges keyed by the MAC,
     * and the response rereads the host, so it reflects what hostsService holds after the update.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createHost(String request) {
        ErrorsBuilder eb = validateHostRequest(request, null);
        // Validation errors return before any change object is built, so a rejected request writes
        // nothing.
        if (eb.anyErrors()) return this.error(eb.buildJson()).build();

        JsonNode root = NodeParser.parse(request);
        ObjectNode hostNode = (ObjectNode) root.get("data");

        // Every flag here is read with getBooleanSafe, whereas the group update reads flags as
        // three-state values and applies only those present.
        Boolean important = NodeParser.getBooleanSafe(hostNode, "important");
        Boolean ban = NodeParser.getBooleanSafe(hostNode, "ban");
        Boolean showOnTopo = NodeParser.getBooleanSafe(hostNode, "showontopo");
        Boolean whitelist = NodeParser.getBooleanSafe(hostNode, "whitelist");
        Boolean staticIp = NodeParser.getBooleanSafe(hostNode, "static_ip");

        Boolean useIndicatedTree = NodeParser.getBooleanSafe(hostNode, "use_indicated_tree");

        MacAddress macAddress = MacAddress.valueOf(NodeParser.getString(hostNode, "mac"));

        Long indicatedTree = NodeParser.getLong(hostNode, "indicated_tree_id");
        // A tree id of zero or below is treated as no indicated tree: 0 becomes null, while 7 is
        // kept.
        indicatedTree = (indicatedTree != null && indicatedTree > 0) ? indicatedTree : null;

        HostsChanges hostsChanges = new HostsChanges(macAddress);
        hostsChanges.setCustomName(NodeParser.getString(hostNode, "custom_name"));
        hostsChanges.setBanned(ban);
        hostsChanges.setImportant(important);
        hostsChanges.setShowOnTopo(showOnTopo);
        hostsChanges.setWhitelist(whitelist);
        hostsChanges.setAllowStaticIp(staticIp);
        hostsChanges.setUseIndicatedTree(useIndicatedTree);
        hostsChanges.setIndicatedTree(indicatedTree);
        // Marking the host as stored is what later makes its MAC count as a duplicate in
        // validateHostRequest.
        hostsChanges.setStoredInDatabase(true);

        hostsService.updateHosts(hostsChanges);

        ObjectNode savedHostNode = createHostItemNode(macAddress);
        return this.ok(savedHostNode.toString()).build();
    }

    /**
     * Updates the host addressed by the MAC in the path. The body's mac field is validated against
     * that host, but the changes are keyed by the path MAC.
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateHost(String request, @PathParam("id") String macAddressString) {
        JsonNode root = NodeParser.parse(request);
        ObjectNode hostNode = (ObjectNode) root.get("data");

        MacAddress macAddress = MacAddress.valueOf(macAddressString);
        Optional<Host> hostOptional = hostsService.getHostByMacAdddress(macAddress);
        // A MAC with no known host gives null here, which validateHostRequest treats like a create
        // when it checks for duplicates.
        Host host = hostOptional.orElse(null);

        ErrorsBuilder eb = validateHostRequest(request, host);
        if (eb.anyErrors()) return this.error(eb.buildJson()).build();

        Boolean important = NodeParser.getBooleanSafe(hostNode, "important");
        Boolean ban = NodeParser.getBooleanSafe(hostNode, "ban");
        Boolean showOnTopo = NodeParser.getBooleanSafe(hostNode, "showontopo");
        Boolean whitelist = NodeParser.getBooleanSafe(hostNode, "whitelist");
        Boolean staticIp = NodeParser.getBooleanSafe(hostNode, "static_ip");

        Boolean useIndicatedTree = NodeParser.getBooleanSafe(hostNode, "use_indicated_tree");

        HostsChanges hostsChanges = new HostsChanges(macAddress);
        hostsChanges.setCustomName(NodeParser.getString(hostNode, "custom_name"));
        hostsChanges.setBanned(ban);
        hostsChanges.setImportant(important);
        hostsChanges.setShowOnTopo(showOnTopo);
        hostsChanges.setWhitelist(whitelist);
        hostsChanges.setAllowStaticIp(staticIp);
        hostsChanges.setUseIndicatedTree(useIndicatedTree);
        // Unlike createHost, the tree id is passed through as read, so zero or negative values are
        // not turned into null here.
        hostsChanges.setIndicatedTree(NodeParser.getLong(hostNode, "indicated_tree_id"));
        // Setting stored to true means an update to a discovered but unsaved host also saves it.
        hostsChanges.setStoredInDatabase(true);

        hostsService.updateHosts(hostsChanges);

        ObjectNode savedHostNode = createHostItemNode(macAddress);
        return this.ok(savedHostNode.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHost(@PathParam("id") String macAddress) {
        // Returns {"item": {...}} for the MAC, or an empty object when no host has it.
        ObjectNode hostNode = createHostItemNode(MacAddress.valueOf(macAddress));
        return this.ok(hostNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeHost(@PathParam("id") String mac, @QueryParam("extra") String extra) {
        // Only an extra query parameter carrying {"db": true} has an effect: it marks the host as
        // not stored in the database. Otherwise nothing is changed, and the response is {} in both
        // cases.
        MacAddress macAddress = MacAddress.valueOf(mac);

        if (extra != null && !extra.isEmpty()) {
            ObjectNode extraNode = JsonParser.parse(extra);
            Boolean db = NodeParser.getBoolean(extraNode, "db");

            if (db != null && db) {
                HostsChanges hostsChanges = new HostsChanges(macAddress);
                hostsChanges.setStoredInDatabase(false);
                hostsService.updateHosts(hostsChanges);
                return this.ok("{}").build();
            }
        }

        return this.ok("{}").build();
    }

    /**
     * Maps a sort field name to a shared comparator: ip, mac, name (custom name), switch and
     * last_connected. An order of true picks REVERSE_INSTANCE and false picks INSTACE. A null or
     * unrecognised field returns null, which leaves the listing unsorted.
     */
    private Comparator<Host> getOrderComparator(String field, boolean order) {
        if (field == null) {
            return null;
        }

        if (field.equals("ip") && order) {
            return HostsIpAddressComparator.REVERSE_INSTANCE;
        } else if (field.equals("ip") && !order) {
            return HostsIpAddressComparator.INSTACE;
        }

        if (field.equals("mac") && order) {
            return HostsMacAddressComparator.REVERSE_INSTANCE;
        } else if (field.equals("mac") && !order) {
            return HostsMacAddressComparator.INSTACE;
        }

        if (field.equals("name") && order) {
            return HostsCustomNameComparator.REVERSE_INSTANCE;
        } else if (field.equals("name") && !order) {
            return HostsCustomNameComparator.INSTACE;
        }

        if (field.equals("switch") && order) {
            return HostsSwitchComparator.REVERSE_INSTANCE;
        } else if (field.equals("switch") && !order) {
            return HostsSwitchComparator.INSTACE;
        }

        if (field.equals("last_connected") && order) {
            return HostsLastSeenComparator.REVERSE_INSTANCE;
        } else if (field.equals("last_connected") && !order) {
            return HostsLastSeenComparator.INSTACE;
        }

        return null;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeHosts(@QueryParam("action") String action,
                                @QueryParam("id") List<String> macs,
                                @QueryParam("filter") String filter) {
        // Bulk removal from the database, selected by action. A null or unrecognised action gets
        // notImplemented, and each recognised action only clears the stored flag on its target
        // hosts.
        if (action == null) return notImplemented().build();
        switch (action) {
            case "delete_all":
                // delete_all targets every host through a predicate that accepts any MAC.
                HostsChanges hostsChangesDeleteAll = new HostsChanges(m -> true);
                hostsChangesDeleteAll.setStoredInDatabase(false);
                hostsService.updateHosts(hostsChangesDeleteAll);
                return this.ok("{}").build();

            case "delete_checked":
                // delete_checked takes the MACs from repeated id query parameters, and each one
                // must parse as a MAC.
                List<MacAddress> macAddresses = macs.parallelStream().map(MacAddress::valueOf).collect(Collectors.toList());
                HostsChanges hostsChangesDeleteChecked = new HostsChanges(macAddresses);
                hostsChangesDeleteChecked.setStoredInDatabase(false);
                hostsService.updateHosts(hostsChangesDeleteChecked);
                return this.ok("{}").build();

            case "delete_filter":
                ObjectNode filterNode = JsonParser.parse(filter);

                // The filter keys match the listing's except static_ip, which is not read here and
                // so never narrows the selection.
                DataPathId switchFilter = null;
                String search = null;

                Boolean importantFilter = null;
                Boolean bannedFilter = null;
                Boolean connectedFilter = null;
                Boolean implementedFilter = null;
                Boolean showOnTopoFilter = null;
                Boolean warningFilter = null;
                Boolean whitelistFilter = null;

                if (filter != null && !filter.isEmpty()) {
                    search = NodeParser.getString(filterNode, "search");

                    importantFilter = NodeParser.getBooleanThreeState(filterNode, "important");
                    bannedFilter = NodeParser.getBooleanThreeState(filterNode, "ban");
                    connectedFilter = NodeParser.getBooleanThreeState(filterNode, "connected");
                    implementedFilter = NodeParser.getBooleanThreeState(filterNode, "implemented");
                    showOnTopoFilter = NodeParser.getBooleanThreeState(filterNode, "showontopo");
                    warningFilter = NodeParser.getBooleanThreeState(filterNode, "warning");
                    whitelistFilter = NodeParser.getBooleanThreeState(filterNode, "whitelist");

                    if (NodeParser.hasValue(filterNode, "switch_id")) {
                        SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, NodeParser.getLong(filterNode, "switch_id"));
                        switchFilter = switchEntity.getDpid();
                    }
                }

                Collection<Host> hosts = hostsService.getHosts();

                String finalSearch = search;

                Boolean finalImportantFilter = importantFilter;
                Boolean finalBannedFilter = bannedFilter;
                Boolean finalConnectedFilter = connectedFilter;
                Boolean finalImplementedFilter = implementedFilter;
                Boolean finalShowOnTopoFilter = showOnTopoFilter;
                Boolean finalWhitelistFilter = whitelistFilter;
                Boolean finalWarningFilter = warningFilter;

                DataPathId finalSwitchFilter = switchFilter;

                // No sorting is applied because only the set of matching MACs is used.
                Supplier<Stream<Host>> hostsStreamSupplier = () -> {
                    Stream<Host> hostsStream = hosts.parallelStream();

                    if (finalSearch != null) {
                        hostsStream = hostsStream.filter(h ->
                                h.getMacAddress().toString().toLowerCase().contains(finalSearch.toLowerCase())
                                        || (h.getIpAddress() != null && h.getIpAddress().toString().toLowerCase().contains(finalSearch.toLowerCase())
                                        || (h.getName() != null && h.getName().toLowerCase().contains(finalSearch.toLowerCase()))
                                        || (h.getCustomName() != null && h.getCustomName().toLowerCase().contains(finalSearch.toLowerCase()))));
                    }

                    if (finalImportantFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalImportantFilter.equals(h.isImportant()));
                    }

                    if (finalBannedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalBannedFilter.equals(h.isBanned()));
                    }

                    if (finalConnectedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalConnectedFilter.equals(h.isConnected()));
                    }

                    if (finalImplementedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalImplementedFilter.equals(h.isImplemented()));
                    }

                    if (finalShowOnTopoFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalShowOnTopoFilter.equals(h.isShowOnTopo()));
                    }

                    if (finalWhitelistFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalWhitelistFilter.equals(h.isWhitelist()));
                    }

                    if (finalWarningFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalWarningFilter.equals(h.hasWarning()));
                    }

                    if (finalSwitchFilter != null) {
                        hostsStream = hostsStream.filter(h -> h.getConnectionPoint().isPresent()
                                && finalSwitchFilter.equals(h.getConnectionPoint().get().getDpid()));
                    }

                    return hostsStream;
                };

                // The matching MACs are collected once, so the change targets the hosts that
                // matched at this moment rather than a predicate checked later.
                List<MacAddress> filteredMacAddresses = hostsStreamSupplier.get().map(Host::getMacAddress).collect(Collectors.toList());
                HostsChanges hostsChanges = new HostsChanges(filteredMacAddresses);
                hostsChanges.setStoredInDatabase(false);

                hostsService.updateHosts(hostsChanges);

                return this.ok("{}").build();

            default:
                return this.notImplemented().build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateGroupOfHosts(String request) {
        // Applies flag changes to a group of hosts. The body carries action (update_all,
        // update_checked or update_filter), the target ids or filter, and a data object whose
        // flags are applied only when present, so omitted flags keep each host's current value.
        ObjectNode root = NodeParser.parse(request);

        String action = NodeParser.getString(root, "action");
        // hostsChanges is assigned in every case that breaks out of the switch; the default case
        // returns before it is read.
        @SuppressWarnings("UnusedAssignment") HostsChanges hostsChanges;
        if (action == null) return notImplemented().build();
        switch (action) {
            case "update_all":
                hostsChanges = new HostsChanges(m -> true);
                break;

            case "update_checked":
                // id is a JSON array of MAC strings, and the text of each element is parsed as a
                // MAC.
                ArrayNode macs = NodeParser.getArray(root, "id");
                List<MacAddress> macAddresses = new LinkedList<>();
                macs.forEach(jsonNode -> macAddresses.add(MacAddress.valueOf(jsonNode.asText())));
                hostsChanges = new HostsChanges(macAddresses);
                break;

            case "update_filter":
                // Here the filter is a nested object inside the body rather than a query
                // parameter. Its keys match those read by delete_filter.
                ObjectNode filterNode = NodeParser.getObject(root, "filter");

                DataPathId switchFilter = null;
                String search = null;

                Boolean importantFilter = null;
                Boolean bannedFilter = null;
                Boolean connectedFilter = null;
                Boolean implementedFilter = null;
                Boolean showOnTopoFilter = null;
                Boolean warningFilter = null;
                Boolean whitelistFilter = null;

                search = NodeParser.getString(filterNode, "search");

                importantFilter = NodeParser.getBooleanThreeState(filterNode, "important");
                bannedFilter = NodeParser.getBooleanThreeState(filterNode, "ban");
                connectedFilter = NodeParser.getBooleanThreeState(filterNode, "connected");
                implementedFilter = NodeParser.getBooleanThreeState(filterNode, "implemented");
                showOnTopoFilter = NodeParser.getBooleanThreeState(filterNode, "showontopo");
                warningFilter = NodeParser.getBooleanThreeState(filterNode, "warning");
                whitelistFilter = NodeParser.getBooleanThreeState(filterNode, "whitelist");

                if (NodeParser.hasValue(filterNode, "switch_id")) {
                    SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, NodeParser.getLong(filterNode, "switch_id"));
                    switchFilter = switchEntity.getDpid();
                }

                Collection<Host> hosts = hostsService.getHosts();

                String finalSearch = search;

                Boolean finalImportantFilter = importantFilter;
                Boolean finalBannedFilter = bannedFilter;
                Boolean finalConnectedFilter = connectedFilter;
                Boolean finalImplementedFilter = implementedFilter;
                Boolean finalShowOnTopoFilter = showOnTopoFilter;
                Boolean finalWhitelistFilter = whitelistFilter;
                Boolean finalWarningFilter = warningFilter;

                DataPathId finalSwitchFilter = switchFilter;

                Supplier<Stream<Host>> hostsStreamSupplier = () -> {
                    Stream<Host> hostsStream = hosts.parallelStream();

                    if (finalSearch != null) {
                        hostsStream = hostsStream.filter(h ->
                                h.getMacAddress().toString().toLowerCase().contains(finalSearch.toLowerCase())
                                        || (h.getIpAddress() != null && h.getIpAddress().toString().toLowerCase().contains(finalSearch.toLowerCase()))
                                        || (h.getName() != null && h.getName().toLowerCase().contains(finalSearch.toLowerCase()))
                                        || (h.getCustomName() != null && h.getCustomName().toLowerCase().contains(finalSearch.toLowerCase())));
                    }

                    if (finalImportantFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalImportantFilter.equals(h.isImportant()));
                    }

                    if (finalBannedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalBannedFilter.equals(h.isBanned()));
                    }

                    if (finalConnectedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalConnectedFilter.equals(h.isConnected()));
                    }

                    if (finalImplementedFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalImplementedFilter.equals(h.isImplemented()));
                    }

                    if (finalShowOnTopoFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalShowOnTopoFilter.equals(h.isShowOnTopo()));
                    }

                    if (finalWhitelistFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalWhitelistFilter.equals(h.isWhitelist()));
                    }

                    if (finalWarningFilter != null) {
                        hostsStream = hostsStream.filter(h -> finalWarningFilter.equals(h.hasWarning()));
                    }

                    if (finalSwitchFilter != null) {
                        hostsStream = hostsStream.filter(h -> h.getConnectionPoint().isPresent()
                                && finalSwitchFilter.equals(h.getConnectionPoint().get().getDpid()));
                    }

                    return hostsStream;
                };

                // As in delete_filter, the matching MACs are fixed at this point and passed as an
                // explicit list.
                List<MacAddress> filteredMacAddresses = hostsStreamSupplier.get().map(Host::getMacAddress).collect(Collectors.toList());
                hostsChanges = new HostsChanges(filteredMacAddresses);

                break;
            default:
                return this.notImplemented().build();
        }

        // Each flag is read as three-state and is null when absent; the checks below turn null
        // into no change for that field.
        ObjectNode data = NodeParser.getObject(root, "data");
        Boolean ban = NodeParser.getBooleanThreeState(data, "ban");
        Boolean important = NodeParser.getBooleanThreeState(data, "important");
        Boolean showontopo = NodeParser.getBooleanThreeState(data, "showontopo");
        Boolean staticIp = NodeParser.getBooleanThreeState(data, "static_ip");
        Boolean whitelist = NodeParser.getBooleanThreeState(data, "whitelist");
        Boolean hasIpFromDhcp = NodeParser.getBooleanThreeState(data, "has_ip_from_dhcp");
        Boolean useIndicatedTree = NodeParser.getBooleanThreeState(data, "use_indicated_tree");

        // The tree id is read from the key indicated_tree, not the indicated_tree_id used by
        // single-host create and update.
        Long indicated_tree_id = NodeParser.getLong(data, "indicated_tree");

        if (indicated_tree_id != null) {
            hostsChanges.setIndicatedTree(indicated_tree_id);
        }

        if (useIndicatedTree != null) {
            hostsChanges.setUseIndicatedTree(useIndicatedTree);
        }

        if (ban != null) {
            hostsChanges.setBanned(ban);
        }

        if (important != null) {
            hostsChanges.setImportant(important);
        }

        if (showontopo != null) {
            hostsChanges.setShowOnTopo(showontopo);
        }

        if (staticIp != null) {
            hostsChanges.setAllowStaticIp(staticIp);
        }

        if (whitelist != null) {
            hostsChanges.setWhitelist(whitelist);
        }

        // Among the endpoints in this class, only this group update sets has_ip_from_dhcp.
        if (hasIpFromDhcp != null) {
            hostsChanges.setHasIpFromDhcp(hasIpFromDhcp);
        }

        hostsService.updateHosts(hostsChanges);

        return this.ok("{}").build();
    }

    /**
     * Finds a host with exactly this IP and returns it as {"item": {...}}. An unparsable IP, or no
     * host with that IP, gives {"item": {}}.
     */
    private Response getHostByIp(String ip) {
        ObjectNode node = NodeBuilder.createNode();
        node.putObject("item");

        IpAddress ipAddress;

        try {
            // A malformed ip parameter throws here and is answered with the empty item, not with
            // an error response.
            ipAddress = IpAddress.valueOf(ip);
        } catch (Exception ex) {
            return this.ok(node.toString()).build();
        }

        // When several hosts share the IP, findFirst returns the first in the collection's
        // encounter order.
        Optional<Host> hostOptional = hostsService.getHosts().parallelStream()
                .filter(host1 -> host1.getIpAddress() != null && host1.getIpAddress().equals(ipAddress))
                .findFirst();

        if (hostOptional.isPresent()) {
            Host host = hostOptional.get();
            // The host is reread by MAC, so the item has the same shape and switch lookup as
            // getHost.
            node = createHostItemNode(host.getMacAddress());
        } else {
            return this.ok(node.toString()).build();
        }

        return this.ok(node.toString()).build();
    }

    /**
     * Parses the MAC and returns the host as {"item": {...}}. The finally block returns the
     * current node in every case, so a MAC that fails to parse yields {"item": {}}, while a valid
     * MAC with no host yields {}.
     */
    private Response getHostByMac(String mac) {
        ObjectNode node = NodeBuilder.createNode();
        node.putObject("item");

        try {
            MacAddress macAddress = MacAddress.valueOf(mac);
            node = createHostItemNode(macAddress);
        } catch (Exception ex) {
            return this.ok(node.toString()).build();
        } finally {
            return this.ok(node.toString()).build();
        }
    }
}
