/*
 * Serves the router REST endpoints, where each router owns links from itself to a switch port.
 * Requests are checked in two stages: first the router fields (name, unique MAC, IP, main link,
 * links array), then each link entry. Link entries are keyed by a request-side id, and a negative
 * id means a new link. Create and update then save the router, create or update its links, pick
 * the main link by matching that request id, and on update delete links no longer listed. They
 * then report the change to topologyService. Every response item carries an "active" flag from
 * topologyService and the router's links.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.model.enums.ValidationPattern;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.Router;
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
import java.util.Map.Entry;
import java.util.Objects;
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

@Path("sc/api/1/routers")
public class RoutersResource extends BaseResource {

	// add additional info to the standard model
	private void addStateFlag(RouterEntity routerEntity, ObjectNode routerNode) {
		// set active flag
		NodeBuilder.put(routerNode, "active", topologyService.isRouterActive(routerEntity));
	}

	/**
	 * Links are found by searching for those whose first device is this router. The second device
	 * is cast to SwitchEntity, so each router link is expected to end at a switch. Each entry
	 * exposes the link id and name, the switch id and the switch-side port.
	 */
	private ObjectNode createRouterItemNode(Long id) {
		RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

		ObjectNode node = mapper.createObjectNode();
		ObjectNode routerNode = routerEntity.toJson();
		
		addStateFlag(routerEntity, routerNode);

		ArrayNode linksNode = routerNode.putArray("links");
		DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		
		dqd.addFilter("firstDeviceEntity", FilterOperator.EQ, routerEntity);
		
		for(LinkEntity linkEntity : databaseService.search(LinkEntity.class, dqd)) {
			ObjectNode linkNode = linksNode.addObject();
			
			linkNode.put("id",		linkEntity.getId());
			linkNode.put("name",	linkEntity.getName());
			
			SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
			
			linkNode.put("switch_id", switchEntity.getId());
			linkNode.put("port",	linkEntity.getSecondPort());
		}
		
		node.put("item", routerNode);

		return node;
	}
	
	/**
	 * The first pass validates every entry on its own and keys failures by the entry's "id". Two
	 * entries sharing an id keep only the later one's errors.
	 */
	private Map<Long, ErrorsBuilder> validateLinks(ArrayNode linksArray) {
		Map<Long, ErrorsBuilder> errors = new HashMap<>();
		
		for(JsonNode linkNode : linksArray) {
			ObjectNode linkObjectNode = (ObjectNode) linkNode;
			ErrorsBuilder linkErrorsBuilder = validateLinkNode(linkObjectNode);
			
			if(linkErrorsBuilder.anyErrors())
				errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
		}
		
		// The duplicate check runs only when every entry passed alone, because it reads switch_id
		// and port as present and non-zero.
		if(errors.isEmpty()) {
			Set<ConnectionPoint> cps = new HashSet<>();
			
			for(JsonNode linkNode : linksArray) {
				ObjectNode linkObjectNode = (ObjectNode) linkNode;
				long switchId = NodeParser.getLong(linkNode, "switch_id");
				BigPortNumber port = BigPortNumber.valueOf(NodeParser.getLong(linkNode, "port"));
				SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);
				ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();
				
				ConnectionPoint cp = new ConnectionPoint(DataPathId.dpid(switchEntity.getDpid()), port);
				
				// The first entry using a switch and port pair is accepted and each later one is
				// flagged. For example, entries -1 and -2 both on switch 5 port 3 leave only -2
				// with REPEATED.
				if(cps.contains(cp))
					linkErrorsBuilder.addFormError("switchport", FormFieldError.REPEATED);
				
				cps.add(cp);
				
				if(linkErrorsBuilder.anyErrors())
					errors.put(NodeParser.getLong(linkObjectNode, "id"), linkErrorsBuilder);
			}
		}
		
		return errors;
	}

	private ErrorsBuilder validateLinkNode(ObjectNode linkNode) {
		ErrorsBuilder linkErrorsBuilder = new ErrorsBuilder();
		
		// The name must consist of word characters only. switch_id and port are required.
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "name", true, "^\\w+$");
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "switch_id", true);
		ValidationHelper.validate(linkErrorsBuilder, linkNode, "port", true);
		
		// A port of 0 or a switch_id of 0 counts as not chosen, and this reports a single
		// "switchport" error instead of separate field errors.
		if(NodeParser.getLong(linkNode, "port") == null || Objects.equals(NodeParser.getLong(linkNode, "switch_id"), 0L) || NodeParser.getLong(linkNode, "port") == 0)
			linkErrorsBuilder.addFormError("switchport", FormFieldError.MISSING_VALUE);

		if(!linkErrorsBuilder.anyErrors()) {
			long id = NodeParser.getLong(linkNode, "id");
			long switchId = NodeParser.getLong(linkNode, "switch_id");
			long port = NodeParser.getLong(linkNode, "port");
			SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);
			ConnectionPoint cp = new ConnectionPoint(DataPathId.dpid(switchEntity.getDpid()), BigPortNumber.bpn(port));
			
			// A negative id marks a link not yet stored, so any existing use of the switch port is
			// a conflict.
			if(id < 0) {
				if(topologyService.isConnectionPointUsed(cp))
					linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
			} else {
				LinkEntity linkEntity = databaseService.get(LinkEntity.class, id);
				
				// For a stored link, the port-in-use check runs only when the switch dpid or the
				// port differs from what the link already has. Otherwise the link's own current
				// port would be reported as used.
				if(!((SwitchEntity) linkEntity.getSecondDeviceEntity()).getDpid().equals(switchEntity.getDpid()) || linkEntity.getSecondPort() != port)
					if(topologyService.isConnectionPointUsed(cp))
						linkErrorsBuilder.addFormError("switchport", FormFieldError.PORT_USED_IN_OTHER_OBJECT);
			}
		}

		// The active check runs only when no earlier error was found, so each entry reports at
		// most one switchport problem from these later checks.
		if(!linkErrorsBuilder.anyErrors()) {
			long switchId = NodeParser.getLong(linkNode, "switch_id");
			SwitchEntity switchEntity = databaseService.get(SwitchEntity.class, switchId);
			
			if(!topologyService.isSwitchActive(DataPathId.valueOf(switchEntity.getDpid())))
				linkErrorsBuilder.addFormError("switchport", FormFieldError.INACTIVE);
		}
		
		return linkErrorsBuilder;
	}
	
	private ErrorsBuilder validateRouterRequest(String request, RouterEntity existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();
		
		// prepare
		JsonNode root = parse(new ObjectMapper(), request, "Router data");
		ObjectNode routerNode = (ObjectNode) root.get("data");

		// name validation
		ValidationHelper.validate(eb, routerNode, "name", true);
		
		// mac validation (and check if already exists)
		FormFieldError macValidationResult = ValidationHelper.validate(eb, routerNode, "mac", true, ValidationPattern.MAC_ADDRESS);
		
		// The uniqueness query runs only when validate returned no error for "mac", so a malformed
		// or missing MAC does not also report ALREADY_EXIST.
		if(macValidationResult == null) {
			DatabaseQueryDetails dqd = new DatabaseQueryDetails();
			
			dqd.addFilter("macAddress", FilterOperator.EQ, NodeParser.getString(routerNode, "mac"));
			
			// When editing, the router's own row is excluded, so saving it with an unchanged MAC
			// is not a duplicate.
			if(existingObject != null)
				dqd.addFilter("id", FilterOperator.NEQ, existingObject.getId());
			
			if(databaseService.any(RouterEntity.class, dqd))
				eb.addFormError("mac", FormFieldError.ALREADY_EXIST);
		}
		 
		// ip validation
		ValidationHelper.validate(eb, routerNode, "ip", true, ValidationPattern.IP_ADDRESS);
		
		// main link validation
		ValidationHelper.validate(eb, routerNode, "main_link", true);
		
		// links validation
		if(!NodeParser.hasArray(routerNode, "links"))
			eb.setFormGeneralError(GeneralError.MISSING_LINKS);
		
		return eb;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllRouters(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom) {
		// initialize nodes
		ObjectNode node = mapper.createObjectNode();
		ArrayNode arrNode = node.putArray("items");

		// initialize query
		DatabaseQueryDetails dqd = new DatabaseQueryDetails();

		// process filter
		if(filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");

			if(search != null)
				dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
		}

		// calculate count of routers
		Long count = databaseService.count(RouterEntity.class, dqd);

		// apply pagination
		if(pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");
			// maxPage is the last zero-based page, and a non-positive limit gives 0. For count 25
			// and limit 10, (25-1)/10 = 2. For count 0, -1/10 truncates to 0.
			Integer maxPage = limit > 0 ? (int) Math.max(0, (count - 1) / limit) : 0;

			// Out-of-range page numbers are clamped into 0..maxPage.
			if(page < 0)
				page = 0;
			else if(page > maxPage)
				page = maxPage;

			addPaginationNode(node, limit, page, count);
			dqd.setPagination(page, limit);
		}

		// retrieve entities
		List<RouterEntity> routers = databaseService.search(RouterEntity.class, dqd);

		// create items array
		for(RouterEntity routerEntity : routers) {
			ObjectNode routerNode = routerEntity.toJson();
			
			addStateFlag(routerEntity, routerNode);

			arrNode.add(routerNode);
		}

		return ok(node.toString()).build();
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRouter(@PathParam("id") Long id) {
		// return router data
		ObjectNode routerNode = createRouterItemNode(id);

		return ok(routerNode.toString()).build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createRouter(String request) {
		// validate request
		ErrorsBuilder eb = validateRouterRequest(request, null);
		
		if(eb.anyErrors())
			return error(eb.buildJson()).build();

		// create new entity
		JsonNode root = parse(new ObjectMapper(), request, "Router data");
		// Link entries are validated only after the router fields pass.
		ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");

		// links checking
		Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
		
		if(!linksValidations.isEmpty()) {
			// Link errors are returned as errors.form.links, with one object per request-side link
			// id holding that entry's form errors.
			ObjectNode rootErrors = mapper.createObjectNode();
			ObjectNode errors = rootErrors.putObject("errors");
			ObjectNode formErrors = errors.putObject("form");
			ObjectNode linksErrors = formErrors.putObject("links");
			
			for(Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet())
				linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
			
			return error(rootErrors.toString()).build();
		}
		
		// creating router
		RouterEntity routerEntity = new RouterEntity();

		routerEntity.fromJson(root.get("data"));
		// The router is saved before its links because each new link references it as its first
		// device.
		databaseService.save(routerEntity);

		// creating links
		long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
		LinkEntity mainLink = null;
		
		for(JsonNode linkNode : linksNode) {
			LinkEntity linkEntity = new LinkEntity();
			
			linkEntity.setName(NodeParser.getString(linkNode, "name"));
			linkEntity.setFirstDeviceEntity(routerEntity);
			linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
			linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));

			databaseService.save(linkEntity);
			
			// main_link is compared with the request-side id, which may be negative for a new
			// link. If no entry matches, mainLink stays null and the router is stored without a
			// main link.
			if(mainLinkId == NodeParser.getLong(linkNode, "id"))
				mainLink = linkEntity;
		}
		
		// edit main line
		routerEntity.setMainLink(mainLink);
		
		databaseService.update(routerEntity);
		
		// send update informations to controller
		topologyService.addRouter(Router.create(routerEntity));
		
		// return router data
		ObjectNode routerNode = createRouterItemNode(routerEntity.getId());

		return ok(routerNode.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRouter(String request, @PathParam("id") Long id) {
		ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Router data");
		// The stored router is passed to validation so the MAC uniqueness check skips this
		// router's own row.
		RouterEntity existingRouter = databaseService.get(RouterEntity.class, id);
		
		ErrorsBuilder eb = validateRouterRequest(request, existingRouter);
		
		if(eb.anyErrors())
			return error(eb.buildJson()).build();
		
		ArrayNode linksNode = NodeParser.getArray(root.get("data"), "links");

		// links checking
		Map<Long, ErrorsBuilder> linksValidations = validateLinks(linksNode);
		
		if(!linksValidations.isEmpty()) {
			ObjectNode rootErrors = mapper.createObjectNode();
			ObjectNode errors = rootErrors.putObject("errors");
			ObjectNode formErrors = errors.putObject("form");
			ObjectNode linksErrors = formErrors.putObject("links");
			
			for(Entry<Long, ErrorsBuilder> validation : linksValidations.entrySet())
				linksErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
			
			return error(rootErrors.toString()).build();
		}
		
		// update entity
		RouterEntity oldRouterEntity = databaseService.get(RouterEntity.class, id);
		RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);

		routerEntity.fromJson(root.get("data"));
		databaseService.update(routerEntity);
		
		// edit links

		routerEntity = databaseService.get(RouterEntity.class, id);
		
		long mainLinkId = NodeParser.getLong(root.get("data"), "main_link");
		LinkEntity mainLink = null;
		Set<Long> routerLinksIds = new HashSet<>();
		
		for(JsonNode linkNode : linksNode) {
			Long linkId = NodeParser.getLong(linkNode, "id");
			LinkEntity linkEntity;
			
			// A negative id creates a new link. The new link's generated id, not the negative
			// request id, goes into routerLinksIds so the cleanup below keeps it.
			if(linkId < 0) {
				linkEntity = new LinkEntity();
				
				linkEntity.setName(NodeParser.getString(linkNode, "name"));
				linkEntity.setFirstDeviceEntity(routerEntity);
				linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
				linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
				databaseService.save(linkEntity);
				
				routerLinksIds.add(linkEntity.getId());
				
				// linkEntity.getId() is no longer the request id, so the main-link match reads the
				// request "id" instead. For example, main_link -1 picks the entry sent with id -1.
				if(mainLinkId == NodeParser.getLong(linkNode, "id"))
					mainLink = linkEntity;
			} else {
				// A non-negative id updates that stored link's name, switch and port. Its first
				// device is left as it was.
				linkEntity = databaseService.get(LinkEntity.class, linkId);

				linkEntity.setName(NodeParser.getString(linkNode, "name"));
				linkEntity.setSecondDeviceEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(linkNode, "switch_id")));
				linkEntity.setSecondPort(NodeParser.getLong(linkNode, "port"));
				databaseService.update(linkEntity);
				
				routerLinksIds.add(linkEntity.getId());
				
				if(mainLinkId == NodeParser.getLong(linkNode, "id"))
					mainLink = linkEntity;
			}
		}
		
		// edit main line
		routerEntity.setMainLink(mainLink);
		
		// The main link is set before stale links are removed, so it can only point to a link kept
		// in this request.
		databaseService.update(routerEntity);
		
		// removing rest of links

		for(LinkEntity linkEntity : databaseService.getRouterLinks(routerEntity)) {
			if(!routerLinksIds.contains(linkEntity.getId()))
				databaseService.delete(linkEntity);
		}
		
		// send update informations to controller
		topologyService.modifyRouter(Router.create(routerEntity), Router.create(oldRouterEntity));
		
		// return router data
		ObjectNode routerNode = createRouterItemNode(routerEntity.getId());

		return ok(routerNode.toString()).build();
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeRouter(@PathParam("id") Long id) {
		// remove entity
		RouterEntity routerEntity = databaseService.get(RouterEntity.class, id);
		
		// The main-link reference is cleared and saved first, so the router no longer points to
		// one of the links deleted below.
		routerEntity.setMainLink(null);
		
		databaseService.update(routerEntity);
		
		routerEntity = databaseService.get(RouterEntity.class, id);
		
		// All of the router's links are deleted before the router itself. topologyService is told
		// afterwards, using a Router built from the entity read before deletion.
		for(LinkEntity linkEntity : databaseService.getRouterLinks(routerEntity))
			databaseService.delete(linkEntity);
		
		databaseService.delete(routerEntity);
		
		// send update informations to controller
		topologyService.removeRouter(Router.create(routerEntity));

		return ok("{}").build();
	}
}
