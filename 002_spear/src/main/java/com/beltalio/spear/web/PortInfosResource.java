/*
 * Lists the ports of every switch known to the device info provider, labelled with their
 * configured names where those exist. An optional search holds comma-separated terms. A port is
 * kept when any term appears, ignoring case, in its switch name or port name. The loop stops at 50
 * results and then adds a "_warning".
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;

import java.util.HashMap;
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
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAllPortInfos(@QueryParam("filter") String filter) {
		// Both name maps are fetched once per request and reused for every port.
		HashMap<DataPathId, String> switchNames = namesService.getSwitchNames();
		HashMap<DataPathId, HashMap<Long, String>> portNames = namesService.getPortNames();

		ObjectNode on = mapper.createObjectNode();
		ArrayNode items = on.putArray("items");
		Integer limit = 50;
		Integer counter = 0;
		String[] searchStrings = null;
		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");
			if(search != null) {
				// Terms are not trimmed, so "edge, core" searches for "edge" and " core" with its
				// leading space.
				searchStrings = search.split(",");
			}
		}
		for(Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesData().entrySet()) {
			for(Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {

				String switchName = getSwitchName(switchNames, e.getKey());
				String portName = getPortName(portNames, e.getKey(), portEntry.getKey().toLong());

				if(searchStrings != null) {
					Boolean isMatching = false;
					for(String matchString : searchStrings) {
						if(switchName.toLowerCase().contains(matchString.toLowerCase())
								|| portName.toLowerCase().contains(matchString.toLowerCase())) {
							isMatching = true;
							break;
						}
					}
					if(isMatching) {
						ObjectNode portNode = createPortNode(switchName, portName, portEntry.getValue());
						items.add(portNode);
						counter++;
					}
				} else {
					ObjectNode portNode = createPortNode(switchName, portName, portEntry.getValue());
					items.add(portNode);
					counter++;
				}


				// Checked after each added port, so a result set of exactly 50 also returns early
				// and carries the warning.
				if(counter >= limit) {
					on.put("_warning", "Number of results has been limited to " + limit);
					return ok(on.toString()).build();
				}
			}
		}
		return ok(on.toString()).build();
	}

	/**
	 * Builds one port's JSON. Load is shown as a percentage with five decimals in the default
	 * locale, for example 0.1234 becomes "12.34000%". The maximum speed is scaled by 1000.
	 */
	private ObjectNode createPortNode(String switchName, String portName, PortInfo portInfo) {
		ObjectNode portNode = mapper.createObjectNode();
		portNode.put("switch", switchName);
		portNode.put("port", portName);
		portNode.put("state", portInfo.isLinkUp());
		portNode.put("load", (String.format("%.5f", portInfo.getLoad() * 100)) + "%");
		portNode.put("download", portInfo.getDownloadSpeed());
		portNode.put("upload", portInfo.getUploadSpeed());
		portNode.put("transfer", portInfo.getTransferSpeed());
		portNode.put("max_transfer", portInfo.getMaxSpeed() * 1000L);
		return portNode;
	}

	/**
	 * Uses the configured switch name, or the dpid's string form when none is set.
	 */
	private String getSwitchName(HashMap<DataPathId, String> names, DataPathId dpid) {
		String name = names.get(dpid);
		if(name != null) {
			return name;
		}
		return dpid.toString();
	}

	/**
	 * Uses the configured name for this switch and port, or falls back to "Port #" plus the
	 * number, such as "Port #3".
	 */
	private String getPortName(HashMap<DataPathId, HashMap<Long, String>> names, DataPathId dpid, Long portNumber) {

		HashMap<Long, String> namesForSwitch = names.get(dpid);
		if(namesForSwitch != null) {
			String name = namesForSwitch.get(portNumber);
			if(name != null) {
				return name;
			}
		}

		return "Port #" + portNumber;
	}
}
