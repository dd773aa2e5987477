/*
 * Builds a port table covering every port on every switch known to the device info provider,
 * labels each row with names from the names service, and returns it as JSON. Rows are first
 * filtered by comma-separated search terms, then counted, then sorted by an optional comparator,
 * and only then cut to one page. Count and page bounds therefore reflect the filtered list, and
 * each page is a slice of the sorted order. Without pagination, every filtered row is returned in
 * the items array.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;
import com.beltalio.spear.utils.sort.api.ListSorter;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeDownloadComparator;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeLoadComparator;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeStateComparator;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeSwitchComparator;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeTransferComparator;
import com.beltalio.spear.utils.sort.comparators.PortInfoObjectNodeUploadComparator;
import com.beltalio.spear.utils.sort.impl.QuickSort;
import com.beltalio.spear.web.utils.JsonParser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/portinfos")
public class PortInfosResource extends BaseResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPortInfos(@QueryParam("pagination") String pagination,
                                    @QueryParam("filter") String filter,
                                    @QueryParam("custom") String custom,
                                    @QueryParam("sort") String sort) {

        // Sort defaults: with no order, order counts as true, which selects the reverse
        // comparator. With no field or an unknown field nothing is sorted, and rows keep the order
        // in which the maps are iterated.
        ObjectNode sortNode = NodeParser.parse(sort);
        String sortField = NodeParser.getString(sortNode, "field");
        boolean sortOrder = (NodeParser.getBoolean(sortNode, "order") == null)
                ? true : NodeParser.getBoolean(sortNode, "order");


        Comparator<ObjectNode> orderComparator = getOrderComparator(sortField, sortOrder);


        // The three name maps are fetched once per request and then looked up for every port.
        HashMap<DataPathId, String> switchNames = namesService.getSwitchNames();
        Map<DataPathId, Map<Long, String>> portNames = namesService.getPortNames();
        Map<DataPathId, Map<Long, String>> portLabels = namesService.getPortLabels();

        ObjectNode node = mapper.createObjectNode();
        ArrayNode items = node.putArray("items");

        String[] searchStrings = null;
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            String search = NodeParser.getString(filterNode, "search");

            if (search != null) {
                // Terms are split on commas without trimming, so "a, b" searches for "a" and " b".
                // An empty term, as in "a,,b", or an empty search matches every port, because
                // contains("") is true.
                searchStrings = search.split(",");
            }
        }

        List<ObjectNode> portNodes = new LinkedList<>();

        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            for (Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {
                // Names are resolved before matching because the search runs on the displayed
                // text. An unnamed switch is searched by its datapath id text, while a missing
                // port name or label is an empty string that no non-empty term can match.
                String switchName = getSwitchName(switchNames, e.getKey());
                String portName = getPortNameOrLabel(portNames, e.getKey(), portEntry.getKey().toLong());
                String portLabel = getPortNameOrLabel(portLabels, e.getKey(), portEntry.getKey().toLong());

                if (searchStrings != null) {
                    Boolean isMatching = false;
                    // A port is kept when any one term is found in any of the three names, and the
                    // loop stops at the first hit.
                    for (String matchString : searchStrings) {

                        if (switchName.toLowerCase().contains(matchString.toLowerCase()) ||
                                portName.toLowerCase().contains(matchString.toLowerCase()) ||
                                portLabel.toLowerCase().contains(matchString.toLowerCase())) {

                            isMatching = true;
                            break;
                        }
                    }

                    if (isMatching) {
                        ObjectNode portNode = createPortNode(switchName,
                                portEntry.getKey().toLong(),
                                portLabel,
                                portName,
                                portEntry.getValue());

                        portNodes.add(portNode);
                    }
                } else {
                    ObjectNode portNode = createPortNode(switchName,
                            portEntry.getKey().toLong(),
                            portLabel,
                            portName,
                            portEntry.getValue());

                    portNodes.add(portNode);
                }
            }
        }

        // Counted after filtering and before paging, so it is the number of matching ports, not
        // the size of the page returned.
        int count = portNodes.size();

        if (orderComparator != null) {
            ListSorter<ObjectNode> sorter = new QuickSort<>(orderComparator);
            // The sorter returns the sorted list, which replaces portNodes so the page below is
            // cut from the sorted rows.
            portNodes = sorter.sort(portNodes);
        }

        if (pagination != null && !pagination.isEmpty()) {

            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // Clamped to the last non-empty page: 45 ports with limit 10 give maxPage 4. limit must be
            // present and non-zero.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);

            // Example: 45 ports with limit 10 and page 4 give start 40 and end min(45, 50) = 45,
            // so five rows. With no ports, start and end are both 0 and items stays empty.
            int start = limit * page;
            int end = (portNodes.size() < limit * (page + 1)) ? portNodes.size() : limit * (page + 1);

            for (int i = start; i < end; i++)
                items.add(portNodes.get(i));

        } else {
            for (ObjectNode data : portNodes)
                items.add(data);
        }

        return ok(node.toString()).build();
    }

    /**
     * Builds one table row. port and port_name both carry the port name. load is the provider's
     * value times 100, and max_transfer is the provider's maximum speed times 1000 as a long.
     */
    private ObjectNode createPortNode(String switchName,
                                      Long portNumber,
                                      String portLabel,
                                      String portName,
                                      PortInfo portInfo) {
        ObjectNode portNode = mapper.createObjectNode();

        portNode.put("switch", switchName);
        portNode.put("port", portName);
        portNode.put("port_number", portNumber);
        portNode.put("port_name", portName);
        portNode.put("port_label", portLabel);
        portNode.put("state", portInfo.isLinkUp());
        portNode.put("load", portInfo.getLoad() * 100f);
        portNode.put("download", portInfo.getDownloadSpeed());
        portNode.put("upload", portInfo.getUploadSpeed());
        portNode.put("transfer", portInfo.getTransferSpeed());
        portNode.put("max_transfer", portInfo.getMaxSpeed() * 1000L);
        // Each blocked-packet counter is paired with the time of its last block, formatted as
        // text.
        portNode.put("blocked_dns_packet_counter", portInfo.getBlockedDnsPacketCount());
        portNode.put("blocked_dns_packet_last_date",
                DateUtil.format(portInfo.getBlockedDnsPacketLastDate(), null));

        portNode.put("blocked_dhcp_packet_counter", portInfo.getBlockedDhcpPacketCount());
        portNode.put("blocked_dhcp_packet_last_date",
                DateUtil.format(portInfo.getBlockedDhcpPacketLastDate(), null));

        // Per-second packet rates, storm blocker counters and their remaining timeout seconds are
        // copied from the provider unchanged.
        portNode.put("packet_counter_dhcp_per_sec", portInfo.getDhcpPacketCountPerSec());
        portNode.put("packet_counter_dns_per_sec", portInfo.getDnsPacketCountPerSec());
        portNode.put("packet_counter_icmp_per_sec", portInfo.getIcmpPacketCountPerSec());
        portNode.put("packet_counter_arp_per_sec", portInfo.getArpPacketCountPerSec());


        portNode.put("storm_arp_blocker_counter", portInfo.getStormArpBlockerCounter());
        portNode.put("storm_dns_blocker_counter", portInfo.getStormDnsBlockerCounter());
        portNode.put("storm_dhcp_blocker_counter", portInfo.getStormDhcpBlockerCounter());
        portNode.put("storm_arp_blocker_seconds_to_timeout", portInfo.getStormArpBlockerSecondsToTimeout());
        portNode.put("storm_dns_blocker_seconds_to_timeout", portInfo.getStormDnsBlockerSecondsToTimeout());
        portNode.put("storm_dhcp_blocker_seconds_to_timeout", portInfo.getStormDhcpBlockerSecondsToTimeout());

        return portNode;
    }

    /**
     * Falls back to the datapath id text when the switch has no stored name, so every row gets a
     * switch label.
     */
    private String getSwitchName(HashMap<DataPathId, String> names, DataPathId dpid) {
        String name = names.get(dpid);
        if (name != null) return name;

        return dpid.toString();
    }


    /**
     * Shared by the name and label lookups. A switch with no map and a port with no entry both
     * yield an empty string rather than null, which keeps toLowerCase in the search from failing.
     */
    private String getPortNameOrLabel(Map<DataPathId, Map<Long, String>> source,
                                      DataPathId dpid,
                                      Long portNumber) {

        Map<Long, String> namesForSwitch = source.get(dpid);
        if (namesForSwitch != null) {
            String name = namesForSwitch.get(portNumber);
            if (name != null) return name;
        }

        return "";
    }

    /**
     * Maps a field name and direction to a shared comparator instance for state, switch, transfer,
     * download, upload and load. An order of true selects REVERSE_INSTANCE and false selects
     * INSTACE. Any other field, or none, gives null, which tells the caller to skip sorting.
     */
    private Comparator<ObjectNode> getOrderComparator(String field, boolean order) {
        if(field == null) return null;

        if(field.equals("state") && order) {
            return PortInfoObjectNodeStateComparator.REVERSE_INSTANCE;
        }

        if(field.equals("state") && !order) {
            return PortInfoObjectNodeStateComparator.INSTACE;
        }


        if(field.equals("switch") && order) {
            return PortInfoObjectNodeSwitchComparator.REVERSE_INSTANCE;
        }

        if(field.equals("switch") && !order) {
            return PortInfoObjectNodeSwitchComparator.INSTACE;
        }

        if(field.equals("transfer") && order) {
            return PortInfoObjectNodeTransferComparator.REVERSE_INSTANCE;
        }

        if(field.equals("transfer") && !order) {
            return PortInfoObjectNodeTransferComparator.INSTACE;
        }

        if(field.equals("download") && order) {
            return PortInfoObjectNodeDownloadComparator.REVERSE_INSTANCE;
        }

        if(field.equals("download") && !order) {
            return PortInfoObjectNodeDownloadComparator.INSTACE;
        }

        if(field.equals("upload") && order) {
            return PortInfoObjectNodeUploadComparator.REVERSE_INSTANCE;
        }

        if(field.equals("upload") && !order) {
            return PortInfoObjectNodeUploadComparator.INSTACE;
        }

        if(field.equals("load") && order) {
            return PortInfoObjectNodeLoadComparator.REVERSE_INSTANCE;
        }

        if(field.equals("load") && !order) {
            return PortInfoObjectNodeLoadComparator.INSTACE;
        }

        return null;
    }
}
