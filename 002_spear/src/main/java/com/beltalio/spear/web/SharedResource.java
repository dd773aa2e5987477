/*
 * Backs selection lists and helper queries under sc/api/1/shared. The GET without a sub-path
 * dispatches on the "action" query parameter and returns one of several things: lists of switches,
 * ports, links, paths, trees or nameable elements, the elements an action depends on, links
 * suggested for a tree, or controller details. POST and DELETE add or remove a condition on an
 * action, and start and stop hand control straight to the network manager. Port names come from
 * namesService and fall back to "Port #" plus the number.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Element;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PathEntity;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.TreeEntity;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.LockMessage;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.Topology;
import com.beltalio.spear.topology.model.TopologyLink;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.web.utils.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Represents shared actions resource
 *
 */

@Path("sc/api/1/shared")
public class SharedResource extends BaseResource {

	@GET
	@Path("test")
	@Produces(MediaType.APPLICATION_JSON)
	public Response test(@QueryParam("start_date") String startDate, @QueryParam("start_number") Integer num) {

		return ok("").build();
	}

	@GET
	@Path("stop")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stop() {
		this.networkManager.stop();
		return ok().build();
	}

	@GET
	@Path("start")
	@Produces(MediaType.APPLICATION_JSON)
	public Response start() {
		this.networkManager.start();
		return ok().build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response sharedActions(@QueryParam("action") String requestAction,
			@QueryParam("switch_id") Long switchId, @QueryParam("action_id") Long actionId,
			@QueryParam("root_main") Long rootId) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();

		// A null action is mapped to "" because switching on a null String throws
		// NullPointerException; "" reaches default and gets notImplemented.
		switch (requestAction == null ? "" : requestAction) {
		case "select_switches":
			ArrayNode switches = node.putArray("items");
			for (SwitchEntity switchEntity : databaseService.getAll(SwitchEntity.class)) {
				// Only switches the topology service reports as active are offered.
				if (this.topologyService.isSwitchActive(DataPathId.dpid(switchEntity.getDpid()))) {
					ObjectNode switchNode = mapper.createObjectNode();
					switchNode.put("id", switchEntity.getId());
					switchNode.put("name", switchEntity.getName());
					switches.add(switchNode);
				}
			}
			break;
		case "select_ports":
			// Needs switch_id, which is the stored entity id. Each port number known to
			// devicesService for that switch is listed with its name and label, and an unknown
			// switch yields an empty "items".
			HashMap<DataPathId, HashMap<Long, String>> portNames = this.namesService.getPortNames();
			ArrayNode ports = node.putArray("items");
			DataPathId dpid = DataPathId.valueOf(databaseService.get(SwitchEntity.class, switchId).getDpid());

			if (this.devicesService.getPorts().get(dpid) != null) {
				for (Long p : this.devicesService.getPorts().get(dpid)) {
					ObjectNode portNode = mapper.createObjectNode();
					portNode.put("id", p);
					String name = getPortName(portNames, dpid, p);
					portNode.put("name", name);
					portNode.put("label", namesService.getPortLabel(dpid, p.longValue()));
					ports.add(portNode);
				}
			}
			break;
		case "select_switchports":
			ArrayNode switchesWithPorts = node.putArray("items");
			// Unlike select_switches, every stored switch is listed, inactive ones included, each
			// with an "active" flag and its port list.
			for (SwitchEntity switchEntity : databaseService.getAll(SwitchEntity.class)) {
				ObjectNode switchNode = createSwitchNode(switchEntity);
				NodeBuilder.put(switchNode, "active", this.topologyService.isSwitchActive(DataPathId.valueOf(switchEntity.getDpid())));
				switchesWithPorts.add(switchNode);
			}
			break;
		case "select_links":
			List<LinkEntity> links = databaseService.getAll(LinkEntity.class);
			ArrayNode linksArray = node.putArray("items");
			for (LinkEntity link : links) {
				ObjectNode linkNode = linksArray.addObject();
				linkNode.put("id", link.getId());
				linkNode.put("name", link.getName());
			}
			break;
		case "select_paths":
			List<PathEntity> paths = databaseService.getAll(PathEntity.class);
			ArrayNode pathsArray = node.putArray("items");
			for (PathEntity path : paths) {
				// Paths, and trees below, are offered only when isUsable holds.
				if (path.isUsable()) {
					ObjectNode pathNode = pathsArray.addObject();
					pathNode.put("id", path.getId());
					pathNode.put("name", path.getName());
				}
			}
			break;
		case "select_trees":
			List<TreeEntity> trees = databaseService.getAll(TreeEntity.class);
			ArrayNode treesArray = node.putArray("items");
			for (TreeEntity tree : trees) {
				if (tree.isUsable()) {
					ObjectNode treeNode = treesArray.addObject();
					treeNode.put("id", tree.getId());
					treeNode.put("name", tree.getName());
				}
			}

			break;
		case "autocomplete_objects":
			// Schedulers, then triggers, then conditions are appended to one list with just id and
			// name, so an entry's type is not marked.
			ArrayNode elements = node.putArray("items");

			List<Scheduler> schedulers = this.databaseService.getAll(Scheduler.class);
			for (Scheduler scheduler : schedulers) {
				ObjectNode schedulerNode = mapper.createObjectNode();
				schedulerNode.put("id", scheduler.getId());
				schedulerNode.put("name", scheduler.getName());
				elements.add(schedulerNode);
			}

			List<Trigger> triggers = this.databaseService.getAll(Trigger.class);
			for (Trigger trigger : triggers) {
				ObjectNode triggerNode = mapper.createObjectNode();
				triggerNode.put("id", trigger.getId());
				triggerNode.put("name", trigger.getName());
				elements.add(triggerNode);
			}

			List<Condition> conditions = this.databaseService.getAll(Condition.class);
			for (Condition condition : conditions) {
				ObjectNode conditionNode = mapper.createObjectNode();
				conditionNode.put("id", condition.getId());
				conditionNode.put("name", condition.getName());
				elements.add(conditionNode);
			}

			break;
		case "objects_in_action":
			// Needs action_id. Starting from the action's own conditions, it collects the ids of
			// every condition, trigger and scheduler those conditions reach.
			Action action = this.databaseService.get(Action.class, actionId);
			ObjectNode resultNode = node.putObject("result");
			resultNode.put("action_id", action.getId());

			ArrayNode conditionsArr = resultNode.putArray("conditions");
			ArrayNode triggersArr = resultNode.putArray("triggers");
			ArrayNode schedulersArr = resultNode.putArray("schedulers");

			for (Condition c : action.getConditions()) {
				this.addConditionToArrays(c, schedulersArr, triggersArr, conditionsArr);
			}
			break;

		case "tree_suggested_links":
			// root_main is the switch entity id used as the root. A tree is computed over the
			// entire topology from that switch, and the stored link id matching each tree link is
			// returned under "links".
			SwitchEntity switchEntity = this.databaseService.get(SwitchEntity.class, rootId);
			DataPathId rootDpid = DataPathId.dpid(switchEntity.getDpid());
			Switch s = new Switch(rootDpid);
			Topology tree = this.topologyService.calculateTree(this.topologyService.getEntireTopology(), s);
			ArrayNode suggestedLinksArray = node.putArray("links");
			for (TopologyLink link : tree.getLinks()) {
				com.beltalio.spear.model.LinkEntity linkEntity = this.databaseService.findLink(link);
				suggestedLinksArray.add(linkEntity.getId());
			}
            break;
        case "controller_details":
            ObjectNode itemNode = node.putObject("item");
            // lock_message is set only outside hybrid mode; otherwise "item" stays an empty
            // object.
            if (!controllerService.getControllerConfig().hybridMode()) {
                NodeBuilder.put(itemNode, "lock_message", LockMessage.NON_HYBRID_MODE);
            }
            break;
		default:
			return notImplemented().build();
		}

		return ok(node.toString()).build();
	}

	private ObjectNode createSwitchNode(SwitchEntity switchEntity) {
		// Adds a "ports" array built from the ports topologyService currently reports for the
		// switch, each with its numeric id and its name.
		ObjectNode switchNode = switchEntity.toJson();
        ArrayNode portsArray = switchNode.putArray("ports");
		DataPathId dpid = DataPathId.valueOf(switchEntity.getDpid());
		for (Port port : topologyService.getSwitchPorts(dpid)) {
			ObjectNode portNode = portsArray.addObject();
            NodeBuilder.put(portNode, "id", port.getPortNumber().toLong());
            NodeBuilder.put(portNode, "name", namesService.getPortName(dpid, port.getPortNumber().toLong()));
		}
        return switchNode;
	}

	private void addConditionToArrays(Condition c, ArrayNode schedulersArr, ArrayNode triggersArr,
			ArrayNode conditionsArr) {
		// Depth-first walk. The condition's id is recorded before its expression is scanned, so a
		// condition reached again, even through a cycle, returns at once. For example, C1 "T1 and
		// C2" with C2 "S1 or T1" gives conditions [C1, C2], triggers [T1], schedulers [S1].
		if (containsId(conditionsArr, c.getId().toString())) {
			return;
		}
		conditionsArr.add(c.getId());
		// Names in the expression are resolved to elements. Triggers and schedulers are added once
		// each, and nested conditions recurse.
		List<String> namesList = elementsService.getNamesUsedInConditionalExpression(c.getExpression());
		for (String name : namesList) {
			Element el = this.elementsService.getElementByName(name);
			if (Trigger.class.isInstance(el)) {
				if (!containsId(triggersArr, el.getId().toString())) {
					triggersArr.add(el.getId());
				}
			} else if (Scheduler.class.isInstance(el)) {
				if (!containsId(schedulersArr, el.getId().toString())) {
					schedulersArr.add(el.getId());
				}
			} else if (Condition.class.isInstance(el)) {
				this.addConditionToArrays((Condition) el, schedulersArr, triggersArr, conditionsArr);
			}
		}
	}

	private boolean containsId(ArrayNode arr, String id) {
		// Linear scan over the text forms. Ids are stored as numbers, and a number 42 reads back
		// as "42", matching the Long's toString.
		for (JsonNode n : arr) {
			if (n.asText().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response addRelation(String request) {
		ObjectNode params = JsonParser.parse(request);
		// path() never returns null for a missing key: action then reads as "" and the ids as 0.
		// Any action other than the one case changes nothing and still gets "{}".
		String requestAction = params.path("action").asText();
		Long actionId = params.path("action_id").asLong();
		Long conditionId = params.path("condition_id").asLong();
		switch (requestAction) {
		case "add_condition_to_action":
			Action action = this.databaseService.get(Action.class, actionId);
			action.addCondition(this.databaseService.get(Condition.class, conditionId));
			this.databaseService.update(action);
			break;
		}
		return ok("{}").build();
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeRelation(@QueryParam("action") String requestAction,
			@QueryParam("condition_id") Long conditionId, @QueryParam("action_id") Long actionId) {
		// The same null guard as the GET dispatcher. Unknown or missing actions fall through and
		// still return "{}".
		switch (requestAction == null ? "" : requestAction) {
		case "delete_condition_from_action":
			Action action = this.databaseService.get(Action.class, actionId);
			action.removeCondition(this.databaseService.get(Condition.class, conditionId));
			this.databaseService.update(action);
			break;
		}
		return ok("{}").build();
	}

	private String getSwitchName(HashMap<DataPathId, String> names, DataPathId dpid) {
		// Falls back to the datapath id's string form when no name is stored.
		String name = names.get(dpid);
		if (name != null) {
			return name;
		} else {
			return dpid.toString();
		}
	}

	private String getPortName(HashMap<DataPathId, HashMap<Long, String>> names, DataPathId dpid, Long portNumber) {
		// A switch or port with no stored name falls back to a generated label, so unnamed port 3
		// becomes "Port #3".
		HashMap<Long, String> namesForSwitch = names.get(dpid);
		if (namesForSwitch != null) {
			String name = namesForSwitch.get(portNumber);
			if (name != null) {
				return name;
			}
		}
		return "Port #" + portNumber;
	}
}
