/*
 * Exposes REST endpoints under sc/api/1/networks that read, create, update and delete network
 * records as JSON. Create and update both run validateNetworkRequest on the raw body, then build a
 * NetworkDTO from the same "data" object and hand it to networksService.saveNetwork. The two
 * writes differ only in that update copies the path id into the DTO. Reads and delete pass
 * straight through to networksService, and every reply is wrapped by the success or error helpers
 * inherited from BaseResource.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.dto.Filter;
import com.beltalio.spear.domain.dto.ItemDTO;
import com.beltalio.spear.domain.dto.ItemsDTO;
import com.beltalio.spear.domain.dto.NetworkDTO;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.ValidationHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Path("sc/api/1/networks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NetworksResource extends BaseResource {

	@SuppressWarnings("unused")
	private final Class<NetworkDTO> OBJECT_CLASS = NetworkDTO.class;

	/**
	 * Parses the body on its own and checks the "data" object: name is required, and ip and ipmask
	 * are required and matched against the IP address and IP mask patterns. Every failure is
	 * collected into the returned builder, and the caller decides what to do with it.
	 */
	private ErrorsBuilder validateNetworkRequest(String request, NetworkEntity existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();

		JsonNode root = NodeParser.parse(request);
		// The cast assumes "data" is a JSON object.
		ObjectNode networkNode = (ObjectNode) root.get("data");

		ValidationHelper.validate(eb, networkNode, "name", true);
		ValidationHelper.validate(eb, networkNode, "ip", true, ValidationPattern.IP_ADDRESS);
		ValidationHelper.validate(eb, networkNode, "ipmask", true, ValidationPattern.IP_ADDRESS_MASK);

		return eb;
	}

	@GET
	public Response getAll(@Context Filter filter, @Context Pageable pageable) {
		// Only the "search" filter value and the paging request reach the service, and only the
		// page content is returned, without page totals.
		Page<NetworkDTO> networksPage = networksService.searchNetworks(filter.getString("search"), pageable);
		return success(new ItemsDTO(networksPage.getContent()));
	}

	@GET
	@Path("{id}")
	public Response get(@PathParam("id") Long id) {
		NetworkDTO networkDTO = networksService.getNetwork(id);
		return success(new ItemDTO(networkDTO));
	}

	@POST
	public Response create(String json) {
		// A create has no stored record yet, so null is passed as the existing object.
		ErrorsBuilder eb = validateNetworkRequest(json, null);
		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		} else {
			JsonNode data = NodeParser.parse(json).get("data");

			Long indicatedTree = NodeParser.getLong(data, "indicated_tree_id");
			// An absent or non-positive tree id becomes null. For example, 0 or -3 become null,
			// while 7 is kept.
			indicatedTree = indicatedTree != null && indicatedTree > 0 ? indicatedTree : null;

			NetworkDTO networkDTO = new NetworkDTO();
			networkDTO.setName(NodeParser.getString(data, "name"));
			networkDTO.setIp(NodeParser.getString(data, "ip"));
			networkDTO.setIpmask(NodeParser.getString(data, "ipmask"));
			networkDTO.setUseIndicatedTree(NodeParser.getBooleanSafe(data, "use_indicated_tree"));
			networkDTO.setIndicatedTree(indicatedTree);
			// No id is set here, whereas update sets one before the same save call.
			NetworkDTO saved = networksService.saveNetwork(networkDTO);
			return success(new ItemDTO(saved));
		}
	}

	@PUT
	@Path("{id}")
	public Response update(String json, @PathParam("id") Long id) {
		// The body is parsed here for the field reads and parsed again inside
		// validateNetworkRequest.
		JsonNode data = NodeParser.parse(json).get("data");

		NetworkEntity existingNetwork = databaseService.get(NetworkEntity.class, id);
		ErrorsBuilder eb = validateNetworkRequest(json, existingNetwork);
		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		}

		Long indicatedTree = NodeParser.getLong(data, "indicated_tree_id");
		indicatedTree = indicatedTree != null && indicatedTree > 0 ? indicatedTree : null;

		NetworkDTO networkDTO = new NetworkDTO();
		// The id comes from the path, not from the body.
		networkDTO.setId(id);
		networkDTO.setName(NodeParser.getString(data, "name"));
		networkDTO.setIp(NodeParser.getString(data, "ip"));
		networkDTO.setIpmask(NodeParser.getString(data, "ipmask"));
		networkDTO.setUseIndicatedTree(NodeParser.getBooleanSafe(data, "use_indicated_tree"));
		networkDTO.setIndicatedTree(indicatedTree);
		NetworkDTO saved = networksService.saveNetwork(networkDTO);
		return success(new ItemDTO(saved));
	}

	@DELETE
	@Path("{id}")
	public Response delete(@PathParam("id") Long id) {
		networksService.deleteNetwork(id);
		return success();
	}
}
