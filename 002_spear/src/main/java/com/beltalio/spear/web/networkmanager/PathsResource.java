/*
 * Serves the path REST endpoints for listing, reading, creating, editing and deleting paths stored
 * through databaseService. Create and plain edit requests check only the name under "data". An
 * edit whose top-level "action" is "update_links" instead replaces the path's link set. Before
 * that replacement, the requested links must form one simple chain: a Topology is built from the
 * stored links, each switch's link count is checked, and connectivity is tested by a flood fill.
 * Every write response reloads the entity by id and returns it under "item".
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PathEntity;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.Topology;
import com.beltalio.spear.topology.model.TopologyLink;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.HashSet;
import java.util.List;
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

@Path("sc/api/1/paths")
public class PathsResource extends BaseResource {
	
	// create path item node that will be returned in add, edit requests 
	// using specific data format
	private ObjectNode createPathItemNode(Long id) {
		// Reloads the stored entity by id, so add and edit responses show what was persisted
		// rather than echoing the request body.
		PathEntity pathEntity = databaseService.get(PathEntity.class, id);
		
		ObjectNode node = mapper.createObjectNode();
		ObjectNode pathNode = pathEntity.toJson();
		
		node.put("item", pathNode);
		
		return node;
	}
	
	/**
	 * Checks only that "data" has a name. Errors accumulate in the returned builder, and a builder
	 * with no errors means the request passes.
	 */
	private ErrorsBuilder validatePathEditRequest(String request, PathEntity existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();
		
		// prepare
		JsonNode root = parse(new ObjectMapper(), request, "Path data");
		ObjectNode pathNode = (ObjectNode) root.get("data");
		
		// name validation
		ValidationHelper.validate(eb, pathNode, "name", true);
		
		return eb;
	}
	
	// true when every link endpoint can be reached from the first link through the links
	private boolean isConnected(Topology topology) {
		// all collects every endpoint dpid of every link. reached is seeded with just the first
		// endpoint of the first link, so the fill starts from a single node.
		Set<Object> all = new HashSet<>();
		Set<Object> reached = new HashSet<>();
		
		for(TopologyLink l : topology.getLinks()) {
			all.add(l.getFirstConnectionPoint().getDpid());
			all.add(l.getSecondConnectionPoint().getDpid());
			if(reached.isEmpty())
				reached.add(l.getFirstConnectionPoint().getDpid());
		}
		
		boolean grown = true;
		// Repeats full passes over the links until a pass adds nothing. Each pass can extend the
		// reached set along any number of links, so the loop ends after at most as many passes as
		// there are links.
		while(grown) {
			grown = false;
			for(TopologyLink l : topology.getLinks()) {
				Object a = l.getFirstConnectionPoint().getDpid();
				Object b = l.getSecondConnectionPoint().getDpid();
				// A link is followed only when exactly one end is already reached, which adds the
				// other end. Links with both ends reached or neither reached are skipped in this
				// pass.
				if(reached.contains(a) != reached.contains(b)) {
					reached.add(a);
					reached.add(b);
					grown = true;
				}
			}
		}
		
		// For links A-B, B-C and D-E, all is {A,B,C,D,E} and the fill stops at {A,B,C}. Since 3 !=
		// 5, the method returns false. With no links both sets stay empty and it returns true, but
		// the caller rejects empty link lists first.
		return reached.size() == all.size();
	}
	
	private ErrorsBuilder validatePathLinksEditRequest(String request, PathEntity existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();
		
		// prepare
		JsonNode root = parse(new ObjectMapper(), request, "Path data");
		ObjectNode pathNode = (ObjectNode) root.get("data");
		
		// build a topology from the requested links; every switch on a path
		// must have one or two links, and exactly two switches may have one
		Topology topology = new Topology();
		
		// Each array element is read as a link id and resolved to its stored LinkEntity. Both
		// endpoint switches are registered so the degree check below can look them up by dpid.
		for(JsonNode link : pathNode.get("links")) {
			LinkEntity linkEntity = databaseService.get(LinkEntity.class, link.asLong());
			TopologyLink topologyLink = TopologyLink.create(linkEntity);
			
			topology.addLink(topologyLink);
			topology.addSwitch(Switch.create(topologyLink.getFirstConnectionPoint().getDpid()));
			topology.addSwitch(Switch.create(topologyLink.getSecondConnectionPoint().getDpid()));
		}
		
		// An empty link list cannot form a path, so it is rejected before the switch counts are
		// taken.
		if(topology.getLinks().isEmpty()) {
			eb.addTextError(GeneralError.INVALID_PATH);
			
			return eb;
		}
		
		int switchesWithOneLink = 0;
		int switchesWithTwoLink = 0;
		
		for(Switch s : topology.getSwitches()) {
			// Counts the links touching this switch. In the chain A-B-C, A and C have 1 and B has
			// 2.
			int linksCount = topology.getLinks(s.getDataPathId()).size();
			
			switch(linksCount) {
				case 1:
					++switchesWithOneLink;
					break;
				case 2:
					++switchesWithTwoLink;
					break;
				// A switch with three or more links means a branch, so the request fails at the
				// first such switch.
				default:
					eb.addTextError(GeneralError.INVALID_PATH);
					
					return eb;
			}
		}
		
		// Every switch now has one or two links. A path has exactly two single-link switches and
		// all its links connected: a ring, disjoint chains or a chain plus a ring are rejected.
		if(switchesWithOneLink != 2 || !isConnected(topology)) {
			eb.addTextError(GeneralError.INVALID_PATH);
			
			return eb;
		}
		
		// Reaching here means every check passed and the builder holds no errors.
		return eb;
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllPaths(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom) {
		// initialize nodes
		ObjectNode node = mapper.createObjectNode();
		ArrayNode arrNode = node.putArray("items");
		
		// initialize query
		DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		
		// process filter
		if(filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");

			// The search text is wrapped in % on both sides, so any name containing it matches.
			// The count above is taken with this filter but before pagination, so it is the
			// filtered total.
			if(search != null)
				dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
		}
		
		// calculate paths number
		Long count = databaseService.count(PathEntity.class, dqd);

		// apply pagination
		if(pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");
			// maxPage is the last zero-based page. For count 25 and limit 10, max(0,24)/10 = 2.
			// For count 0 it is 0.
			Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

			// Out-of-range page numbers are clamped into 0..maxPage instead of being rejected, so
			// a page past the end returns the last page.
			if(page < 0)
				page = 0;
			else if(page > maxPage)
				page = maxPage;

			addPaginationNode(node, limit, page, count);
			dqd.setPagination(page, limit);
		}

		// retrieve entities
		List<PathEntity> paths = databaseService.search(PathEntity.class, dqd);

		// create items array
		for(PathEntity pathEntity : paths) {
			ObjectNode pathNode = pathEntity.toJson();

			arrNode.add(pathNode);
		}

		return ok(node.toString()).build();
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPath(@PathParam("id") Long id) {
		// return path data
		ObjectNode pathNode = createPathItemNode(id);

		return ok(pathNode.toString()).build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createPath(String request) {
		// validate request
		ErrorsBuilder eb = validatePathEditRequest(request, null);

		if(eb.anyErrors())
			return error(eb.buildJson()).build();

		// create new entity
		JsonNode root = parse(new ObjectMapper(), request, "Path data");
		// The request is parsed a second time after validation. The entity is filled from "data",
		// saved, and then reloaded by the id read after save.
		PathEntity pathEntity = new PathEntity();

		pathEntity.fromJson(root.get("data"));
		databaseService.save(pathEntity);

		// return path data
		ObjectNode pathNode = createPathItemNode(pathEntity.getId());

		return ok(pathNode.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updatePath(String request, @PathParam("id") Long id) {
		ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Path data");
		PathEntity pathEntity = databaseService.get(PathEntity.class, id);
		
		String action = NodeParser.getString(root, "action");
		
		// Only "update_links" switches to link replacement. Any other or missing action is handled
		// as a name edit through fromJson.
		if(action != null && action.equals("update_links")) {
			ErrorsBuilder eb = validatePathLinksEditRequest(request, pathEntity);

			if(eb.anyErrors())
				return error(eb.buildJson()).build();
			
			// Validation runs before the collection is cleared, so a rejected link list leaves the
			// path's links as they were. The new list holds the stored LinkEntity for each
			// requested id, in request order.
			pathEntity.getLinks().clear();
			
			for(JsonNode link : root.get("data").get("links"))
				pathEntity.getLinks().add(databaseService.get(LinkEntity.class, link.asLong()));
		} else {
			// The plain edit path does not touch links and applies whatever fromJson reads from
			// "data".
			ErrorsBuilder eb = validatePathEditRequest(request, pathEntity);

			if(eb.anyErrors())
				return error(eb.buildJson()).build();
			
			pathEntity.fromJson(root.get("data"));
		}

		// update entity
		databaseService.update(pathEntity);

		// return path data
		ObjectNode pathNode = createPathItemNode(pathEntity.getId());

		return ok(pathNode.toString()).build();
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removePath(@PathParam("id") Long id) {
		// remove entity
		PathEntity pathEntity = databaseService.get(PathEntity.class, id);

		// The response body is an empty JSON object rather than the deleted item.
		databaseService.delete(pathEntity);

		return ok("{}").build();
	}
}
