/*
 * Converts a RouterEntity to and from JSON, covering identity, IP and MAC addresses, link
 * blocking, the main link, map position, the WAN connection test settings and an optional
 * indicated tree. toJson writes every field. fromJson reads the editable ones, fills defaults for
 * a missing latency or source IP, and resolves indicated_tree_id through the injected
 * DatabaseService. The main link, id and x/y are output-only. The one-argument fromJson runs the
 * same parsing on a new RouterEntity.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getBoolean;
import static com.beltalio.spear.utils.json.NodeParser.getBooleanSafe;
import static com.beltalio.spear.utils.json.NodeParser.getInteger;
import static com.beltalio.spear.utils.json.NodeParser.getLong;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Router Entity JSON converter.
 */
@Service
public class RouterEntityConverter implements Converter<RouterEntity> {

	/**
	 * Spring-injected and used only by fromJson for the indicated tree lookup.
	 */
	@Autowired
	private DatabaseService databaseService;

	@Override
	public JsonNode toJson(RouterEntity routerEntity) {
		ObjectNode routerNode;
		ObjectMapper mapper = new ObjectMapper();
		routerNode = mapper.createObjectNode();
		put(routerNode, "id", routerEntity.getId());
		put(routerNode, "type", "router");
		put(routerNode, "name", routerEntity.getName());
		put(routerNode, "description", routerEntity.getDescription());
		put(routerNode, "ip", routerEntity.getIpAddress());
		put(routerNode, "mac", routerEntity.getMacAddress());
		put(routerNode, "block_inactive_links", routerEntity.isTotalBlocking());
		LinkEntity mainLink = routerEntity.getMainLink();
		// A router without a main link is written with main_link as null instead of failing.
		put(routerNode, "main_link", mainLink == null ? null : mainLink.getId());
		put(routerNode, "x", routerEntity.getX());
		put(routerNode, "y", routerEntity.getY());
		put(routerNode, "wan_cs_active", routerEntity.isConnectionTestActive());
		put(routerNode, "wan_cs_max_latency", routerEntity.getConnectionTestMaxLatency());
		put(routerNode, "wan_cs_source_ip", routerEntity.getConnectionTestSource());
		put(routerNode, "use_indicated_tree", routerEntity.getUseIndicatedTree());
		TreeEntity treeEntity = routerEntity.getIndicatedTree();
		// An absent tree is encoded as 0, which fromJson maps back to no tree, so a round trip
		// keeps the tree unset.
		put(routerNode, "indicated_tree_id", treeEntity == null ? 0 : treeEntity.getId());
		return routerNode;
	}

	@Override
	public RouterEntity fromJson(RouterEntity routerEntity, JsonNode jsonNode) {
		ObjectNode routerNode = (ObjectNode) jsonNode;
		// name
		String name = getString(routerNode, "name");
		// description
		String description = getString(routerNode, "description");
		// ip
		String ip = getString(routerNode, "ip");
		// mac
		String mac = getString(routerNode, "mac");
		// total blocking
		boolean totalBlocking = getBooleanSafe(routerNode, "block_inactive_links");
		// wan connection test active
		boolean wanConnectionTestActive = getBoolean(routerNode, "wan_cs_active");
		// wan connection test max latency
		Integer wanConnectionTestMaxLatency = getInteger(routerNode, "wan_cs_max_latency");
		// wan connection test source ip
		String wanConnectionTestSourceIp = getString(routerNode, "wan_cs_source_ip");
		// use indicated tree
		boolean useIndicatedTree = getBooleanSafe(jsonNode, "use_indicated_tree");
		// indicated tree
		Long indicatedTreeId = getLong(routerNode, "indicated_tree_id");
		// Only positive ids reach the database: an id of 0, as toJson writes for no tree, or a
		// null id yields no tree, while indicated_tree_id 7 loads TreeEntity 7. The tree and the
		// flag are set before the remaining fields.
		TreeEntity tree = indicatedTreeId != null && indicatedTreeId > 0
			? databaseService.get(TreeEntity.class, indicatedTreeId)
			: null;
		routerEntity.setIndicatedTree(tree);
		routerEntity.setUseIndicatedTree(useIndicatedTree);

		// update router fields
		routerEntity.setName(name);
		routerEntity.setDescription(description);
		routerEntity.setIpAddress(IpAddress.valueOf(ip));
		routerEntity.setMacAddress(MacAddress.valueOf(mac));
		routerEntity.setTotalBlocking(totalBlocking);
		routerEntity.setConnectionTestActive(wanConnectionTestActive);
		// A missing wan_cs_max_latency defaults to 100, so an update that omits it resets the
		// stored latency to 100 instead of keeping the old value.
		routerEntity.setConnectionTestMaxLatency(
				wanConnectionTestMaxLatency == null
						? 100
						: wanConnectionTestMaxLatency);
		// A null source IP stays null rather than being passed to IpAddress.valueOf.
		routerEntity.setConnectionTestSource(
				wanConnectionTestSourceIp == null
						? null
						: IpAddress.valueOf(wanConnectionTestSourceIp));

		// return data
		return routerEntity;
	}

	@Override
	public RouterEntity fromJson(JsonNode routerNode) {
		return fromJson(new RouterEntity(), routerNode);
	}
}
