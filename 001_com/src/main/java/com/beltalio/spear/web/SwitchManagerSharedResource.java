/*
 * Exposes switch and port listings and their user-given names over a REST API. GET reads from the
 * adapter service's port map and from the names service. POST stores or removes a switch name or a
 * port name. Both methods dispatch on an action string and answer notImplemented when the action
 * is missing or unknown.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/switchmanager/shared")
public class SwitchManagerSharedResource extends BaseResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response sharedGet(
            @QueryParam("action") String requestAction,
            @QueryParam("switch_id") String switchId,
            @QueryParam("action_id") Long actionId
    ) {
        ObjectNode node = mapper.createObjectNode();
        // Without an action there is nothing to dispatch on, and switching on a null string would
        // throw NullPointerException.
        if (requestAction == null) return notImplemented().build();
        switch (requestAction) {
            case "select_switches":
                // Switches are the keys of the adapter's port map, so only switches that have an
                // entry there are listed. The DPID string serves as both the id and the name.
                ArrayNode switches = node.putArray("items");
                for (Map.Entry<DataPathId, Set<Long>> e : hpAdapterService.getPorts().entrySet()) {
                    ObjectNode switchNode = mapper.createObjectNode();
                    switchNode.put("id", e.getKey().toString());
                    switchNode.put("name", e.getKey().toString());
                    switches.add(switchNode);
                }
                break;
            case "select_ports":
                ArrayNode ports = node.putArray("items");
                // switch_id must be a DPID string that DataPathId.valueOf accepts. The port set
                // for that switch is then listed; a switch that is not connected has none.
                DataPathId dpid = DataPathId.valueOf(switchId);
                // Port numbers double as ids, and each display name is built from the number; for
                // example, port 3 becomes Port #3.
                for (Long p : hpAdapterService.getPorts().getOrDefault(dpid, Collections.emptySet())) {
                    ObjectNode portNode = mapper.createObjectNode();
                    portNode.put("id", p);
                    portNode.put("name", "Port #" + p);
                    ports.add(portNode);
                }
                break;
            case "switch_names":
                ArrayNode switchNamesArray = node.putArray("items");
                for (Map.Entry<DataPathId, String> switchName : namesService.getSwitchNames().entrySet()) {
                    // Switches whose stored name is null are left out, so only named switches
                    // appear.
                    if (switchName.getValue() == null)
                        continue;
                    ObjectNode switchNameNode = mapper.createObjectNode();
                    switchNameNode.put("dpid", switchName.getKey().toString());
                    switchNameNode.put("name", switchName.getValue());
                    switchNamesArray.add(switchNameNode);
                }
                break;
            case "port_names":
                ArrayNode portNamesArray = node.putArray("items");
                // The per-switch maps are flattened into one list of entries, each holding a dpid,
                // a port number and a name.
                for (Map.Entry<DataPathId, Map<Long, String>> switchPorts : namesService.getPortNames().entrySet()) {
                    for (Map.Entry<Long, String> portName : switchPorts.getValue().entrySet()) {
                        ObjectNode portNameNode = mapper.createObjectNode();
                        portNameNode.put("dpid", switchPorts.getKey().toString());
                        portNameNode.put("portNumber", portName.getKey());
                        portNameNode.put("name", portName.getValue());
                        portNamesArray.add(portNameNode);
                    }
                }
                break;
            default:
                return notImplemented().build();
        }
        return ok(node.toString()).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response sharedPost(String request) {
        // The request body must be a JSON object whose params object carries action, switchDPID,
        // name and, for port names, portNumber.
        ObjectNode root = (ObjectNode) JsonParser.parse(request).get("params");
        if (ValidationHelper.isValuePresent(root, "action")) {
            String action = NodeParser.getString(root, "action");
            String dpid = NodeParser.getString(root, "switchDPID");
            String name = NodeParser.getString(root, "name");
            switch (action) {
                // The switch DPID is passed on as the raw string. The port branch, by contrast,
                // parses it with DataPathId.valueOf first.
                case "set_switch_name":
                    if (ValidationHelper.isValuePresent(root, "name"))
                        namesService.setSwitchName(dpid, name);
                    else // no name given: remove the stored name
                        namesService.setSwitchName(dpid, null);
                    break;
                case "set_port_name":
                    // portNumber must be present, since get is dereferenced directly. Jackson's
                    // asLong gives 0 for a value that is not a number.
                    Long portNumber = root.get("portNumber").asLong();
                    if (ValidationHelper.isValuePresent(root, "name"))
                        namesService.setPortName(DataPathId.valueOf(dpid), portNumber, name);
                    else // no name given: remove the stored name
                        namesService.removePortName(DataPathId.valueOf(dpid), portNumber);
                    break;
                default:
                    return notImplemented().build();
            }
            // Success returns an empty JSON object. A request without an action falls through to
            // notImplemented below.
            return ok("{}").build();
        }
        return notImplemented().build();
    }

}
