/*
 * Serves lookup lists and name edits for switches and ports through one GET and one POST endpoint,
 * each dispatching on an action string. GET lists switch DPIDs and their ports from
 * devicesService, or the stored switch and port names from databaseService. POST sets a name
 * through namesService or, when no name is given, deletes the stored name record. Unknown actions
 * answer with a not-implemented response.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.PortName;
import com.beltalio.spear.model.SwitchName;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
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
                              @QueryParam("action_id") Long actionId) {
        ObjectNode node = mapper.createObjectNode();

        switch(requestAction)
        {
            // Each switch known to devicesService is listed once, with its DPID string as both id
            // and name.
            case "select_switches":
                ArrayNode switches = node.putArray("items");

                for(Entry<DataPathId, Set<Long>> e : devicesService.getPorts().entrySet()) {
                    ObjectNode switchNode = mapper.createObjectNode();

                    switchNode.put("id", e.getKey().toString());
                    switchNode.put("name", e.getKey().toString());

                    switches.add(switchNode);
                }

                break;

            case "select_ports":
                ArrayNode ports = node.putArray("items");
                // switch_id must be in the format DataPathId.valueOf accepts. The ports listed are
                // those the device service holds for that DPID, none for an unknown one.
                DataPathId dpid =  DataPathId.valueOf(switchId);

                for(Long p : devicesService.getPorts().getOrDefault(dpid, Collections.emptySet())) {
                    ObjectNode portNode = mapper.createObjectNode();
                    portNode.put("id", p);
                    // Port names are generated from the number, such as "Port #3" for port 3, not
                    // read from stored names.
                    portNode.put("name","Port #" + p);
                    ports.add(portNode);
                }
                break;

            // Returns every stored switch name record; port_names below does the same for port
            // names and adds the port number.
            case "switch_names":
                List<SwitchName> switchNames = databaseService.getAll(SwitchName.class);
                ArrayNode switchNamesArray = node.putArray("items");
                for(SwitchName switchName : switchNames)
                {
                    ObjectNode switchNameNode = mapper.createObjectNode();
                    switchNameNode.put("dpid", switchName.getDpid());
                    switchNameNode.put("name", switchName.getName());
                    switchNamesArray.add(switchNameNode);
                }
                break;

            case "port_names":
                List<PortName> portNames = databaseService.getAll(PortName.class);
                ArrayNode portNamesArray = node.putArray("items");
                for(PortName portName : portNames)
                {
                    ObjectNode portNameNode = mapper.createObjectNode();
                    portNameNode.put("dpid", portName.getDpid());
                    portNameNode.put("portNumber", portName.getPortNumber());
                    portNameNode.put("name", portName.getName());
                    portNamesArray.add(portNameNode);
                }
                break;

            default:
                return notImplemented().build();
        }

        return ok(node.toString()).build();

    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response sharedPost(String request)
    {
        // The body must be a JSON object holding a params object, and the action and its arguments
        // are read from params.
        ObjectNode root = (ObjectNode) JsonParser.parse(request).get("params");

        if(!ValidationHelper.isValuePresent(root, "action"))
        {
            return notImplemented().build();
        }

        // switchDPID and name are read before dispatch, so both actions read them. A missing
        // name reads as empty.
        String action = root.get("action").asText();
        String dpid = root.get("switchDPID").asText();
        String name = root.path("name").asText();

        switch(action)
        {
            case "set_switch_name":
                // When isValuePresent reports a name, it is stored through namesService. Otherwise
                // the first SwitchName record matching the DPID is deleted, and nothing happens
                // when none matches.
                if(ValidationHelper.isValuePresent(root, "name"))
                {
                    namesService.setSwitchName(dpid, name);
                }
                else
                {
                    DatabaseQueryDetails dqd = new DatabaseQueryDetails();
                    dqd.addFilter("dpid", FilterOperator.EQ, dpid);

                    List<SwitchName> result = databaseService.search(SwitchName.class, dqd);

                    if(result.size()>0)
                    {
                        databaseService.delete(SwitchName.class, result.get(0).getId());
                    }
                }
                break;

            case "set_port_name":
                // portNumber is read only for this action, and together with the DPID it selects
                // the PortName record to set or delete, under the same present-or-delete rule as
                // switch names.
                Long portNumber = root.get("portNumber").asLong();

                if(ValidationHelper.isValuePresent(root, "name"))
                {
                    namesService.setPortName(dpid, portNumber, name);
                }
                else
                {
                    DatabaseQueryDetails dqd = new DatabaseQueryDetails();
                    dqd.addFilter("dpid", FilterOperator.EQ, dpid);
                    dqd.addFilter("portNumber", FilterOperator.EQ, portNumber);

                    List<PortName> result = databaseService.search(PortName.class, dqd);

                    if(result.size()>0)
                    {
                        databaseService.delete(PortName.class, result.get(0).getId());
                    }
                }
                break;
            default:
                return notImplemented().build();
        }

        // Both actions answer with an empty JSON object on success.
        return ok("{}").build();
    }
}
