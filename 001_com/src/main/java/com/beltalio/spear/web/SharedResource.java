/*
 * Serves sc/api/1/shared, a set of helper endpoints shared by several screens. GET sub-paths dump
 * hosts, the ARP database and per-switch flows as text, and stop or start the network manager. The
 * bare GET dispatches on the "action" query parameter to build selection lists, the dependencies
 * of an action, the links of a suggested tree, or controller details. PUT resets a tree, and POST
 * and DELETE add or remove a link between a condition and an action. Unknown GET and PUT actions
 * answer notImplemented, while unknown POST and DELETE actions still answer "{}" without changing
 * anything.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.version.BuildData;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabase;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.LockMessage;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/shared")
public class SharedResource extends BaseResource {

	/**
	 * The body is each host's toString on its own line rather than a built JSON structure.
	 */
	@GET
	@Path("test")
	@Produces(MediaType.APPLICATION_JSON)
	public Response test() throws JsonProcessingException {
		StringBuilder sb = new StringBuilder();
		for (Host host : hostsService.getHosts()) {
			sb.append(host.toString()).append("\n");
		}
		return ok(sb.toString()).build();
	}

	@GET
	@Path("arp")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getArpDatabase() {
		ArpDatabase arpDatabase = arpService.getArpDatabase();
		// Returns the ARP database's toString as the body.
		return ok(arpDatabase.toString()).build();
	}

	@GET
	@Path("flow")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFlowDatabase() {
		Map<DataPathId, Set<Flow>> allSwitchesFlows = flowsDatabase.getAllSwitchesFlows();
		// Returns the toString of the map from each switch to its set of flows.
		return ok(allSwitchesFlows.toString()).build();
	}

	@GET
	@Path("stop")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stop() {
		// Stop and start are triggered by GET and answer with an empty OK.
		networkManager.stop();
		return ok().build();
	}

	@GET
	@Path("start")
	@Produces(MediaType.APPLICATION_JSON)
	public Response start() {
		networkManager.start();
		return ok().build();
	}

	/**
	 * Each action reads only the query parameters it needs: switch_id for select_ports, action_id
	 * for objects_in_action, and root_main for tree_suggested_links.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response sharedActions(@QueryParam("action") String requestAction,
	                              @QueryParam("switch_id") Long switchId,
	                              @QueryParam("action_id") Long actionId,
	                              @QueryParam("root_main") Long rootId) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		// A missing action cannot be dispatched, so it is answered as not implemented before the
		// switch.
		if (requestAction == null) return notImplemented().build();
		switch (requestAction) {
			case "select_switches": {
				ArrayNode switches = node.putArray("items");
				for (SwitchEntity switchEntity : databaseService.getAll(SwitchEntity.class)) {
					// Only switches that the topology reports as active are listed.
					// select_switchports, by contrast, lists every switch with an active flag.
					if (topologyService.isSwitchActive(switchEntity.getDpid())) {
						ObjectNode switchNode = mapper.createObjectNode();
						switchNode.put("id", switchEntity.getId());
						switchNode.put("name", switchEntity.getName());
						switchNode.put("dpid", switchEntity.getDpid().toString());
						switches.add(switchNode);
					}
				}
				break;
			}
			case "select_routers": {
				ArrayNode routers = node.putArray("items");
				for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
					ObjectNode routerNode = mapper.createObjectNode();
					routerNode.put("id", routerEntity.getId());
					routerNode.put("name", routerEntity.getName());
					routerNode.put("ip", routerEntity.getIpAddress().toString());
					routerNode.put("mac", routerEntity.getMacAddress().toString());
					// Every router is listed, each with its current active state.
					routerNode.put("active", topologyService.isRouterActive(routerEntity));
					routers.add(routerNode);
				}
				break;
			}
			case "select_ports": {
				Map<DataPathId, Map<Long, String>> portNames = namesService.getPortNames();
				ArrayNode ports = node.putArray("items");
				// Port numbers come from the adapter's per-switch port map. A switch with no entry
				// yields an empty items array. A port without a stored name gets "" from
				// getPortName.
				DataPathId dpid = databaseService.get(SwitchEntity.class, switchId).getDpid();
				if (this.hpAdapterService.getPorts().get(dpid) != null)
					for (Long p : this.hpAdapterService.getPorts().get(dpid)) {
						ObjectNode portNode = mapper.createObjectNode();
						portNode.put("id", p);
						portNode.put("number", p);
						String name = this.getPortName(portNames, dpid, p);
						portNode.put("name", name);
						portNode.put("label", namesService.getPortLabel(dpid,p));
						ports.add(portNode);
					}
				break;
			}
			case "select_switchports": {
				ArrayNode switchesWithPorts = node.putArray("items");
				for (SwitchEntity switchEntity : databaseService.getAll(SwitchEntity.class)) {
					ObjectNode switchNode = createSwitchNode(switchEntity);
					// Lists every stored switch, each with its port details from createSwitchNode
					// and an active flag.
					NodeBuilder.put(switchNode, "active", topologyService.isSwitchActive(switchEntity.getDpid()));
					switchesWithPorts.add(switchNode);
				}
				break;
			}
			case "select_links": {
				List<LinkEntity> links = databaseService.getAll(LinkEntity.class);
				ArrayNode linksArray = node.putArray("items");
				for (LinkEntity link : links) {
					ObjectNode linkNode = linksArray.addObject();
					linkNode.put("id",link.getId());
					linkNode.put("name",link.getName());
				}
				break;
			}
			case "select_paths": {
				List<PathEntity> paths = databaseService.getAll(PathEntity.class);
				ArrayNode pathsArray = node.putArray("items");
				for (PathEntity path : paths) {
					// Unusable paths and trees are left out of the selection list.
					if (path.isUsable()) {
						ObjectNode pathNode = pathsArray.addObject();
						pathNode.put("id",path.getId());
						pathNode.put("name",path.getName());
					}
				}
				break;
			}
			case "select_trees": {
				List<TreeEntity> trees = databaseService.getAll(TreeEntity.class);
				ArrayNode treesArray = node.putArray("items");
				for (TreeEntity tree : trees) {
					if (tree.isUsable()) {
						ObjectNode treeNode = treesArray.addObject();
						treeNode.put("id",tree.getId());
						treeNode.put("name",tree.getName());
					}
				}
				break;
			}
			case "autocomplete_objects": {
				// Builds one flat list of id and name pairs: schedulers first, then triggers, then
				// conditions. The entries carry no type field.
				ArrayNode elements = node.putArray("items");
				for (Scheduler scheduler : databaseService.getAll(Scheduler.class)) {
					ObjectNode schedulerNode = mapper.createObjectNode();
					schedulerNode.put("id",scheduler.getId());
					schedulerNode.put("name",scheduler.getName());
					elements.add(schedulerNode);
				}
				for (Trigger trigger : databaseService.getAll(Trigger.class)) {
					ObjectNode triggerNode = mapper.createObjectNode();
					triggerNode.put("id",trigger.getId());
					triggerNode.put("name",trigger.getName());
					elements.add(triggerNode);
				}
				for (Condition condition : databaseService.getAll(Condition.class)) {
					ObjectNode conditionNode = mapper.createObjectNode();
					conditionNode.put("id",condition.getId());
					conditionNode.put("name",condition.getName());
					elements.add(conditionNode);
				}
				break;
			}
			// For each condition attached to the action, addConditionToArrays collects the
			// condition itself and every element its expression names, with ids deduplicated
			// across conditions.
			case "objects_in_action": {
				Action action = databaseService.get(Action.class,actionId);
				ObjectNode resultNode = node.putObject("result");
				resultNode.put("action_id",action.getId());
				ArrayNode conditionsArr = resultNode.putArray("conditions");
				ArrayNode triggersArr = resultNode.putArray("triggers");
				ArrayNode schedulersArr = resultNode.putArray("schedulers");
				for (Condition c : action.getConditions()) {
					addConditionToArrays(c,schedulersArr,triggersArr,conditionsArr);
				}
				break;
			}
			case "tree_suggested_links": {
				SwitchEntity switchEntity = databaseService.get(SwitchEntity.class,rootId);
				DataPathId rootDpid = switchEntity.getDpid();
				Switch s = new Switch(rootDpid);
				// The tree is suggested from the root switch given by root_main. Each of its links
				// is mapped to the id of the matching stored LinkEntity.
				Topology tree = topologyService.getSuggestedTree(s);
				ArrayNode suggestedLinksArray = node.putArray("links");
				for (TopologyLink link : tree.getLinks()) {
					LinkEntity linkEntity = databaseService.findLink(link);
					suggestedLinksArray.add(linkEntity.getId());
				}
				break;
			}
			case "controller_details": {
				ObjectNode itemNode = node.putObject("item");
				// lock_message is present only when the controller is not in hybrid mode.
				if (!controllerService.getControllerConfig().hybridMode())
					NodeBuilder.put(itemNode, "lock_message", LockMessage.NON_HYBRID_MODE);
				NodeBuilder.put(itemNode,"version", BuildData.getCurrentBuild().toString());
				NodeBuilder.put(itemNode,"id",licenseService.installId());
				NodeBuilder.put(itemNode, "app_version", spearManager.getVersion());
				NodeBuilder.put(itemNode, "timezone", DateUtil.getUTCOffset());
				break;
			}
			default: {
				return notImplemented().build();
			}
		}
		return ok(node.toString()).build();
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response sharedActions(String request) {
		ObjectNode params = JsonParser.parse(request);
		String requestAction = NodeParser.getString(params,"action");
		if (requestAction == null) return notImplemented().build();
		switch (requestAction) {
			case "tree_reset": {
				Long treeId = NodeParser.getLong(params, "tree_id");
				treesService.refreshTree(treeId);
				return ok().build();
			}
			default: {
				return notImplemented().build();
			}
		}
	}

	/**
	 * Starts from the converter's JSON for the switch and appends the live ports from the
	 * topology. For each port, id and number are both the port number, name and label come from
	 * namesService, and _is_used and _connected_to come from the topology.
	 */
	private ObjectNode createSwitchNode(SwitchEntity switchEntity) {
		ObjectNode switchNode = (ObjectNode) switchEntityConverter.toJson(switchEntity);
		ArrayNode portsArray = switchNode.putArray("ports");
		DataPathId dpid = switchEntity.getDpid();
		for (Port port : topologyService.getSwitchPorts(dpid)) {
			ObjectNode portNode = portsArray.addObject();
			NodeBuilder.put(portNode,"id", port.getPortNumber().toLong());
			NodeBuilder.put(portNode,"number", port.getPortNumber().toLong());
			NodeBuilder.put(portNode,"name", namesService.getPortName(dpid, port.getPortNumber().toLong()));
			NodeBuilder.put(portNode,"label", namesService.getPortLabel(dpid,port.getPortNumber().toLong()));
			ConnectionPoint connectionPoint = new ConnectionPoint(dpid, port.getPortNumber());
			NodeBuilder.put(portNode,"_is_used",topologyService.isConnectionPointUsed(connectionPoint));
			NodeBuilder.put(portNode, "_connected_to",topologyService.getSecondDeviceConnectedToConnectionPointAsString(connectionPoint));
		}
		return switchNode;
	}

	/**
	 * Walks condition dependencies recursively. For example, condition A naming scheduler S and
	 * condition B, where B names trigger T, yields conditions [A, B], schedulers [S] and triggers
	 * [T]. Names that resolve to no element, or to another type, are skipped, because isInstance
	 * is false for null.
	 */
	private void addConditionToArrays(Condition c, ArrayNode schedulersArr,ArrayNode triggersArr, ArrayNode conditionsArr) {
		//add Condition
		if (!containsId(conditionsArr, c.getId()))
			conditionsArr.add(c.getId());
		List<String> namesList = elementsService.getNamesUsedInConditionalExpression(c.getExpression());
		for (String name : namesList) {
			Element el = elementsService.getElementByName(name);
			if (Trigger.class.isInstance(el)) {
				if (!containsId(triggersArr, el.getId()))
					triggersArr.add(el.getId());
			} else if (Scheduler.class.isInstance(el)) {
				if (!containsId(schedulersArr, el.getId()))
					schedulersArr.add(el.getId());
			} else if (Condition.class.isInstance(el)) {
				addConditionToArrays((Condition) el, schedulersArr, triggersArr, conditionsArr);
			}
		}
	}

	// true if the array already holds the given id value
	private boolean containsId(ArrayNode array, Long id) {
		for (JsonNode item : array) {
			// Linear scan comparing numeric values, so the cost of deduplication grows with the
			// size of the array.
			if (item.asLong() == id.longValue()) return true;
		}
		return false;
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response addRelation(String request) {
		ObjectNode params = JsonParser.parse(request);
		String requestAction = NodeParser.getString(params,"action");
		// path(...).asLong() gives 0 for a missing field instead of null, so an absent id is
		// looked up as 0.
		Long actionId = params.path("action_id").asLong();
		Long conditionId = params.path("condition_id").asLong();
		// A null action is mapped to "" so the switch does not throw. Any action other than
		// add_condition_to_action falls through and still returns "{}".
		switch (requestAction == null ? "" : requestAction) {
			case "add_condition_to_action": {
				Action action = databaseService.get(Action.class,actionId);
				action.addCondition(databaseService.get(Condition.class,conditionId));
				databaseService.update(action);
				break;
			}
		}
		return ok("{}").build();
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeRelation(@QueryParam("action") String requestAction,
	                               @QueryParam("condition_id") Long conditionId,
	                               @QueryParam("action_id") Long actionId) {
		// Same null guard and fall-through as addRelation: only delete_condition_from_action
		// changes anything.
		switch (requestAction == null ? "" : requestAction) {
			case "delete_condition_from_action": {
				Action action = databaseService.get(Action.class,actionId);
				action.removeCondition(databaseService.get(Condition.class,conditionId));
				databaseService.update(action);
				break;
			}
		}
		return ok("{}").build();
	}

	/**
	 * Falls back to the dpid's string form when no name is stored for the switch.
	 */
	private String getSwitchName(HashMap<DataPathId, String> names, DataPathId dpid) {
		String name = names.get(dpid);
		if (name != null) return name;
		return dpid.toString();
	}

	/**
	 * Returns "" when either the switch or the port number has no stored name.
	 */
	private String getPortName(Map<DataPathId, Map<Long, String>> names, DataPathId dpid, Long portNumber) {
		Map<Long, String> namesForSwitch = names.get(dpid);
		if (namesForSwitch != null) {
			String name = namesForSwitch.get(portNumber);
			if (name != null) return name;
		}
		return "";
	}
}
