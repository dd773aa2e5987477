/*
 * Manages "nosdnedge" records and the links that join each one (as first device) to a switch port
 * (as second device) under sc/api/1/nosdnedges. A switch dpid plus a port forms a ConnectionPoint,
 * and validation uses it to reject ports that are repeated in the request or already used
 * elsewhere. Create and update run validateNosdnedgeRequest, then validateLinks, then persist the
 * entity, its links and the main link. They then tell nosdnedgesManager to add or modify its
 * runtime copy so it follows the database. Links in a request carry ids, where negative ids mark
 * new links and main_link names one of those request ids. Single-item replies come from
 * createNosdnedgeItemNode, which merges stored data with runtime state.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.BigPortNumber;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.QNosdnedgeEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

@Path("sc/api/1/nosdnedges")
public class NosdnedgesResource extends BaseResource {

	/**
	 * Writes the "active" flag from topologyService. It is used both for list entries and for
	 * single-item replies.
	 */
	private void addStateFlag(NosdnedgeEntity nosdnedgeEntity, ObjectNode nosdnedgeNode) {
		NodeBuilder.put(nosdnedgeNode, "active", topologyService.isNosdnedgeActive(nosdnedgeEntity));
	}

	/**
	 * Reloads the nosdnedge by id, converts it to JSON and wraps it as {"item": ...}. It then
	 * appends runtime state: the active flag, a links array, the active_link id and the usage
	 * fields.
	 */
	private ObjectNode createNosdnedgeItemNode(Long id) {
		NosdnedgeEntity nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);
		ObjectNode node = mapper.createObjectNode();
		ObjectNode nosdnedgeNode = (ObjectNode) nosdnedgeEntityConverter.toJson(nosdnedgeEntity);
		// The runtime model supplies the active connection point that each link is matched against
		// below.
		Nosdnedge nosdnedge = nosdnedgesManager.getNosdnedge(nosdnedgeEntity);

		addStateFlag(nosdnedgeEntity, nosdnedgeNode);

		ArrayNode linksNode = nosdnedgeNode.putArray("links");
		DatabaseQueryDetails queryDetails = new DatabaseQueryDetails();
		// A link belongs to this nosdnedge when its first device is this entity.
		queryDetails.addFilter("firstDeviceEntity", FilterOperator.EQ, nosdnedgeEntity);
		LinkEntity activeLink = null;
		for (LinkEntity linkEntity : databaseService.search(LinkEntity.class, queryDetails)) {
			ObjectNode linkNode = linksNode.addObject();
			linkNode.put("id", linkEntity.getId());
			linkNode.put("name", linkEntity.getName());
			// The cast assumes the second device of each such link is a switch.
			SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
			linkNode.put("switch_id", switchEntity.getId());
			linkNode.put("port", linkEntity.getSecondPort());

			ConnectionPoint connectionPoint = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(linkEntity.getSecondPort()));
			// A link is active when its switch dpid and port equal the manager's active connection
			// point. If none match, active_link stays null, and if several match, the last one
			// wins.
			if (nosdnedge.getActiveConnectionPoint().equals(connectionPoint)) {
				activeLink = linkEntity;
			}
		}

		NodeBuilder.put(nosdnedgeNode, "active_link", activeLink != null ? activeLink.getId() : null);
		NodeBuilder.put(nosdnedgeNode, "_is_used", topologyService.isNosdnedgeUsed(nosdnedgeEntity));
		NodeBuilder.put(nosdnedgeNode, "_is_used_by", topologyService.getObjectsThatUseNosdnedge(nosdnedgeEntity));

		node.put("item", nosdnedgeNode);
		return node;
	}

	/**
	 * Works in two passes. First each link is checked alone with validateLinkNode. Only if every
	 * link passes does a second pass reject two links on the same switch dpid and port. The map is
	 * keyed by each link's request id, and an empty map means the links are valid.
	 */
	private Map<Long, ErrorsBuilder> validateLinks(ArrayNode linksArray) {
		Map<Long, ErrorsBuilder> errors = new HashMap<Long, ErrorsBuilder>();
		ObjectNode linkObjectNode;
		for (JsonNode linkNode : linksArray) {
			linkObjectNode = (ObjectNode) linkNode;
			ErrorsBuilder linkErrorsBuilder = validateLinkNode(linkObjectNode);
			if (linkErrorsBuilder.anyErrors()) {
				// Keys are request ids, so a new link with id -1 reports under -1, and links
				// sharing an id overwrite each other's entry.
				errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
			}
		}

		if (errors.isEmpty()) {
			Set<ConnectionPoint> cps = new HashSet<ConnectionPoint>();
			for (JsonNode linkNode : linksArray) {
				linkObjectNode = (ObjectNode) linkNode;

				long switchId = NodeParser.getLong(linkNode, "switch_id");
				BigPortNumber port = BigPortNumber.valueOf(NodeParser.getLong(linkNode, "port"));
				SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);
				ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();

				ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), port);
				// The first link on a connection point is accepted and only later ones get
				// REPEATED. For example, if A and B are both on dpid X port 3, only B is flagged.
				if (cps.contains(cp)) {
					linkErrorsBuilder.addFormError("switchport", FormFieldError.REPEATED);
				}
				cps.add(cp);

				if (linkErrorsBuilder.anyErrors()) {
					errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
				}
			}
		}

		return errors;
	}

	/**
	 * Checks one link. The name must consist of word characters, and switch_id and port are
	 * required. An absent or zero switch_id or port adds MISSING_VALUE on "switchport". Only a
	 * link without errors is then checked for a port already used by another object.
	 */
	private ErrorsBuilder validateLinkNode(ObjectNode linkNode) {
		ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "name", true, "^\\w+$");
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "switch_id", true);
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "port", true);

		// if any of the mandatory values are not set, report them
		if (NodeParser.getLong(linkNode, "port") == null || NodeParser.getLong(linkNode, "switch_id") == null
				|| NodeParser.getLong(linkNode, "switch_id") == 0 || NodeParser
				.getLong(linkNode, "port") == 0) {
			linkErrorsBuilder.addFormError("switchport", FormFieldError.MISSING_VALUE);
		}

		// if the link has no errors
		if (!linkErrorsBuilder.anyErrors()) {
			// if the switchport is already used
			long id = NodeParser.getLong(linkNode, "id");
			// This branch is reached only after the checks above passed, so switch_id and port are
			// known to be present and non-zero.
			long switchId = NodeParser.getLong(linkNode, "switch_id");
			long port = NodeParser.getLong(linkNode, "port");
			SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);

			ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), BigPortNumber.bpn(port));
			// if id is negative this means we're creating a new link
			if (id < 0) {
				// For a new link (negative id), any existing use of the connection point is a
				// conflict.
				if (topologyService.isConnectionPointUsed(cp)) {
					linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
				}
			} else {
				// For an existing link, the used-port check runs only when its dpid or port
				// changed, so a link never conflicts with its own port. For example, link 5
				// resubmitted on the same dpid and port 3 skips the check, but moving it to port 4
				// checks port 4.
				LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);
				if (!((SwitchEntity) linkEntity.getSecondDeviceEntity()).getDpid().equals(switchEntity.getDpid()) || linkEntity
						.getSecondPort() != port) {
					if (topologyService.isConnectionPointUsed(cp)) {
						linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
					}
				}
			}
		}

		if (!linkErrorsBuilder.anyErrors()) {
			long switchId = NodeParser.getLong(linkNode, "switch_id");
			SwitchEntity entity = databaseService.get(SwitchEntity.class, switchId);
		}

		return linkErrorsBuilder;
	}

	/**
	 * Top-level checks: name and main_link are required, and a missing or empty links array sets
	 * the general error MISSING_LINKS.
	 */
	private ErrorsBuilder validateNosdnedgeRequest(String request, NosdnedgeEntity existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();

		JsonNode root = NodeParser.parse(request);
		ObjectNode nosdnedgeNode = (ObjectNode) root.get("data");

		ValidationHelper.validate(eb, nosdnedgeNode, "name", true);
		ValidationHelper.validate(eb, nosdnedgeNode, "main_link", true);

		// non empty arrays
		if (!NodeParser.hasNoEmptyArray(nosdnedgeNode, "links")) {
			eb.setFormGeneralError(GeneralError.MISSING_LINKS);
		}
		return eb;
	}

	/**
	 * Lists nosdnedges. The filter and pagination query parameters are JSON strings, and either
	 * may be absent or empty.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllNosdnedges(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter,
			@QueryParam("custom") String custom) {
		ObjectNode node = mapper.createObjectNode();
		ArrayNode arrNode = node.putArray("items");
		QNosdnedgeEntity qNosdnedgeEntity = QNosdnedgeEntity.nosdnedgeEntity;
		JPAQuery query = databaseService.getQuery().from(qNosdnedgeEntity);

		// create the query with the given filter
		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");
			if (search != null) {
				// Filters by a case-insensitive substring match on the name.
				query.where(qNosdnedgeEntity.name.containsIgnoreCase(search));
			}
		}

		// The count is taken after filtering but before paging, so it reflects the whole filtered
		// set.
		Long count = query.count();

		// from the filtered result, compute offset and limit
		if (pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");
			// Computes the last valid page index, and limit must be positive. For count 25 and
			// limit 10 this gives 24/10 = 2. For count 0, -1/10 truncates to 0, and max keeps it
			// at 0. The requested page is then clamped into [0, maxPage], so page 5 becomes 2.
			Integer maxPage = (int) Math.max(0L, (count - 1) / limit);

			if (page < 0) {
				page = 0;
			} else if (page > maxPage) {
				page = maxPage;
			}

			addPaginationNode(node, limit, page, count);

			// With page 2 and limit 10, the offset is 20, so rows 20 to 29 are returned.
			query.offset(limit * page).limit(limit);
		}

		List<NosdnedgeEntity> nosdnedges = query.list(qNosdnedgeEntity);

		// List entries get only the active flag, not the links, active_link or usage fields that
		// single-item replies carry.
		for (NosdnedgeEntity nosdnedgeEntity : nosdnedges) {
			ObjectNode nosdnedgeNode = (ObjectNode) nosdnedgeEntityConverter.toJson(nosdnedgeEntity);
			addStateFlag(nosdnedgeEntity, nosdnedgeNode);
			arrNode.add(nosdnedgeNode);
		}

		return ok(node.toString()).build();
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNosdnedge(@PathParam("id") Long id, @QueryParam("action") String action,
			@QueryParam("range") String range, @QueryParam("from") String from, @QueryParam("to") String to) {
		NosdnedgeEntity nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);
		ObjectNode nosdnedgeNode = createNosdnedgeItemNode(id);
		if (action != null && action.equals("chart")) {
			ObjectNode node = (ObjectNode) nosdnedgeNode.get("item");
		}
		return ok(nosdnedgeNode.toString()).build();
	}

	/**
	 * Steps run in this order: top-level validation, link validation, save the entity, save each
	 * link, set the main link, register with the manager, and reply with the full item node.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createNosdnedge(String request) {
		ErrorsBuilder eb = validateNosdnedgeRequest(request, null);
		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		}

		// validate the links part
		JsonNode root = NodeParser.parse(request);
		ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");
		Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
		if (!linksValidations.isEmpty()) {
			// Link errors are nested as errors.form.links.<request id>, for example
			// {"errors":{"form":{"links":{"-1":{...}}}}}.
			ObjectNode rootErrors = mapper.createObjectNode();
			ObjectNode errors = rootErrors.putObject("errors");
			ObjectNode formErrors = errors.putObject("form");
			ObjectNode linksErrors = formErrors.putObject("links");
			for (Map.Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet()) {
				linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
			}

			return error(rootErrors.toString()).build();
		}

		// The entity is saved before the links because each link references it as its first
		// device.
		NosdnedgeEntity nosdnedgeEntity = nosdnedgeEntityConverter.fromJson(root.get("data"));
		databaseService.save(nosdnedgeEntity);

		// main_link is compared with the links' request ids, which are negative for new links, not
		// with database ids. If nothing matches, the main link is set to null.
		long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
		LinkEntity mainLink = null;
		for (JsonNode linkNode : linksNode) {
			LinkEntity linkEntity = new LinkEntity();
			linkEntity.setName(NodeParser.getString(linkNode, "name"));
			linkEntity.setFirstDeviceEntity(nosdnedgeEntity);
			linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
			linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
			databaseService.save(linkEntity);

			if (mainLinkId == NodeParser.getLong(linkNode, "id")) {
				mainLink = linkEntity;
			}
		}

		// The main link is assigned only after the links are saved, so it refers to a persisted
		// link.
		nosdnedgeEntity.setMainLink(mainLink);
		databaseService.update(nosdnedgeEntity);
		// The manager receives a model built from a fresh reload, so it sees the saved links and
		// the main link.
		nosdnedgesManager.addNosdnedge(Nosdnedge.create(databaseService.get(NosdnedgeEntity.class, nosdnedgeEntity.getId())));

		ObjectNode nosdnedgeNode = createNosdnedgeItemNode(nosdnedgeEntity.getId());
		return ok(nosdnedgeNode.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateNosdnedge(String request, @PathParam("id") Long id) {
		JsonNode root = NodeParser.parse(request);

		NosdnedgeEntity existingNosdnedge = databaseService.get(NosdnedgeEntity.class, id);
		ErrorsBuilder eb = validateNosdnedgeRequest(request, existingNosdnedge);
		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		}

		// validate the links part
		ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");
		Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
		if (!linksValidations.isEmpty()) {
			ObjectNode rootErrors = mapper.createObjectNode();
			ObjectNode errors = rootErrors.putObject("errors");
			ObjectNode formErrors = errors.putObject("form");
			ObjectNode linksErrors = formErrors.putObject("links");
			for (Map.Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet()) {
				linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
			}

			return error(rootErrors.toString()).build();
		}

		NodeParser.getArray(root.get("data"), "wan_cs_items");

		// This copy is read before the converter applies the request and is later passed to the
		// manager as the previous state.
		NosdnedgeEntity oldNosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);
		NosdnedgeEntity nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);
		nosdnedgeEntity = nosdnedgeEntityConverter.fromJson(nosdnedgeEntity, root.get("data"));
		databaseService.update(nosdnedgeEntity);
		// The entity is reloaded after the update so the links below attach to the stored state.
		nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);

		long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
		LinkEntity mainLink = null;
		// Collects the ids of links kept or created in this request, and every other stored link
		// is deleted afterwards.
		Set<Long> nosdnedgeLinksIds = new HashSet<Long>();
		for (JsonNode linkNode : linksNode) {
			Long linkId = NodeParser.getLong(linkNode, "id");
			// if the id is negative then the link is new
			if (linkId < 0) {
				// A negative request id creates a link, and the set receives the entity's id after
				// save, not the request id.
				LinkEntity linkEntity = new LinkEntity();
				linkEntity.setName(NodeParser.getString(linkNode, "name"));
				linkEntity.setFirstDeviceEntity(nosdnedgeEntity);
				linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
				linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
				databaseService.save(linkEntity);
				nosdnedgeLinksIds.add(linkEntity.getId());

				if (mainLinkId == NodeParser.getLong(linkNode, "id")) {
					mainLink = linkEntity;
				}
			} else { // otherwise modify it
				// An existing link is updated in place: its name, switch and port change, but its
				// first device stays the same.
				LinkEntity linkEntity = databaseService.get(LinkEntity.class, linkId);
				linkEntity.setName(NodeParser.getString(linkNode, "name"));
				linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
				linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
				databaseService.update(linkEntity);
				nosdnedgeLinksIds.add(linkEntity.getId());
				if (mainLinkId == NodeParser.getLong(linkNode, "id")) {
					mainLink = linkEntity;
				}
			}
		}

		nosdnedgeEntity.setMainLink(mainLink);
		databaseService.update(nosdnedgeEntity);

		// check if any old link was removed
		for (LinkEntity linkEntity : databaseService.getNosdnedgeLinks(nosdnedgeEntity)) {
			// A stored link missing from the request is deleted. For example, with stored links 4,
			// 5 and 6 and a request holding 4, 6 and a new link, link 5 is removed. This runs
			// after the main link was reassigned to a link from the request.
			if (!nosdnedgeLinksIds.contains(linkEntity.getId())) {
				databaseService.delete(linkEntity);
			}
		}

		// The manager gets the new state from a fresh reload and the old state from the copy read
		// before the changes.
		nosdnedgesManager.modifyNosdnedge(Nosdnedge.create(databaseService.get(NosdnedgeEntity.class, nosdnedgeEntity.getId())),
				Nosdnedge.create(oldNosdnedgeEntity));

		ObjectNode nosdnedgeNode = createNosdnedgeItemNode(nosdnedgeEntity.getId());
		return ok(nosdnedgeNode.toString()).build();
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeNosdnedge(@PathParam("id") Long id) {
		// Removal happens only when topologyService reports the nosdnedge unused. Otherwise a
		// CANNOT_REMOVE_OBJECT_IN_USE alert is returned.
		NosdnedgeEntity nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);
		if (!topologyService.isNosdnedgeUsed(nosdnedgeEntity)) {
			// The main link is cleared and saved first, so the entity no longer references any of
			// the links deleted next.
			nosdnedgeEntity.setMainLink(null);
			databaseService.update(nosdnedgeEntity);
			nosdnedgeEntity = databaseService.get(NosdnedgeEntity.class, id);

			for (LinkEntity linkEntity : databaseService.getNosdnedgeLinks(nosdnedgeEntity)) {
				databaseService.delete(linkEntity);
			}

			databaseService.delete(nosdnedgeEntity);
			// The manager's removal model is built from the entity loaded before the database
			// delete.
			nosdnedgesManager.removeNosdnedge(Nosdnedge.create(nosdnedgeEntity));
			return ok("{}").build();
		}
		return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
	}

}
