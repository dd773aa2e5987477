/*
 * Exposes listing with search, fetching, creating, updating and deleting of wanbalancers as JSON
 * endpoints, and passes all of that work to wanbalancersManager as WanbalancerDTO objects. Create
 * and update first run the same validator on the request's "data" object and return its error JSON
 * without saving when anything fails. Otherwise they copy four fields into a new DTO and answer
 * with the saved result wrapped in ItemDTO.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.dto.Filter;
import com.beltalio.spear.domain.dto.ItemDTO;
import com.beltalio.spear.domain.dto.ItemsDTO;
import com.beltalio.spear.domain.dto.WanbalancerDTO;
import com.beltalio.spear.domain.entity.WanbalancerEntity;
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

@Path("sc/api/1/wanbalancers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WanbalancersResource extends BaseResource {

    private final Class<WanbalancerDTO> OBJECT_CLASS = WanbalancerDTO.class;

    /**
     * Each of the four calls checks one required field of "data" against the same ErrorsBuilder;
     * existingObject is accepted but the checks depend only on the request.
     */
    private ErrorsBuilder validateWanbalancerRequest(String request, WanbalancerEntity existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        ObjectNode wanbalancerNode = (ObjectNode) root.get("data");
        ValidationHelper.validate(eb, wanbalancerNode, "name", true);
        ValidationHelper.validate(eb, wanbalancerNode, "description", true);
        ValidationHelper.validate(eb, wanbalancerNode, "enabled", true);
        ValidationHelper.validate(eb, wanbalancerNode, "configuration", true);

        return eb;
    }

    @GET
    public Response getAll(
            @Context final Filter filter,
            @Context final Pageable pageable) {

        // Filter and Pageable are injected through @Context; the "search" value and the paging go
        // to the manager, and only the page's content is returned, without any totals.
        Page<WanbalancerDTO> wanbalancersPage = wanbalancersManager.searchWanbalancers(filter.getString("search"), pageable);
        return success(new ItemsDTO(wanbalancersPage.getContent()));
    }

    @GET
    @Path("{id}")
    public Response get(@PathParam("id") Long id) {

        WanbalancerDTO wanbalancerDTO = wanbalancersManager.getWanbalancer(id);

        return success(new ItemDTO(wanbalancerDTO));
    }

    @POST
    public Response create(String json) {

        ErrorsBuilder eb = validateWanbalancerRequest(json, null);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
            
        // "data" is parsed again after validation; enabled is read with getBooleanSafe and the
        // other three fields with getString.
        JsonNode data = NodeParser.parse(json).get("data");
        
        // Unlike the DTO built in update, this one gets no id.
        WanbalancerDTO wanbalancerDTO = new WanbalancerDTO();
        wanbalancerDTO.setName(NodeParser.getString(data,"name"));
        wanbalancerDTO.setDescription(NodeParser.getString(data,"description"));
        wanbalancerDTO.setEnabled(NodeParser.getBooleanSafe(data,"enabled"));
        wanbalancerDTO.setConfiguration(NodeParser.getString(data,"configuration"));

        WanbalancerDTO saved = wanbalancersManager.saveWanbalancer(wanbalancerDTO);

        return success(new ItemDTO(saved));
    }

    @PUT
    @Path("{id}")
    public Response update(String json, @PathParam("id") Long id) {
        JsonNode data = NodeParser.parse(json).get("data");

        // The existing row is loaded for the validator. The DTO below is built from the path's id and the
        // request's "data".
        WanbalancerEntity existingWanbalancer = databaseService.get(WanbalancerEntity.class, id);
        ErrorsBuilder eb = validateWanbalancerRequest(json, existingWanbalancer);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        WanbalancerDTO wanbalancerDTO = new WanbalancerDTO();
        // The id comes from the path, not from the body, and the other four fields come only from
        // "data"; the row loaded above is passed only to the validator.
        wanbalancerDTO.setId(id);
        wanbalancerDTO.setName(NodeParser.getString(data,"name"));
        wanbalancerDTO.setDescription(NodeParser.getString(data,"description"));
        wanbalancerDTO.setEnabled(NodeParser.getBooleanSafe(data,"enabled"));
        wanbalancerDTO.setConfiguration(NodeParser.getString(data,"configuration"));

        WanbalancerDTO saved = wanbalancersManager.saveWanbalancer(wanbalancerDTO);

        return success(new ItemDTO(saved));
    }

    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") Long id) {

        // The deletion is left entirely to the manager, and the reply is success() without an
        // item.
        wanbalancersManager.deleteWanbalancer(id);

        return success();
    }
}
