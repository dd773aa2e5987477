/*
 * Exposes host isolation data as JSON under sc/api/1/hostisolationmap/1. GET wraps every isolation
 * returned by hostIsolationsService in an ItemDTO. PUT maps the request body to a HostIsolationDTO
 * and passes it to the same service. The service and the success and getObjectFromData helpers are
 * inherited from BaseResource.
 */
package com.beltalio.spear.web.networkmanager;

import com.beltalio.spear.domain.dto.HostIsolationDTO;
import com.beltalio.spear.domain.dto.ItemDTO;
import com.beltalio.spear.web.BaseResource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("sc/api/1/hostisolationmap/1")
@Produces({ "application/json" })
@Consumes({ "application/json" })
public class HostIsolationsResource extends BaseResource
{
    private static final Logger log = LoggerFactory.getLogger(HostIsolationsResource.class);

    // Target type handed to getObjectFromData when the PUT body is converted.
    private final Class<HostIsolationDTO> OBJECT_CLASS = HostIsolationDTO.class;

    @GET
    public Response getAll()
    {
        List<HostIsolationDTO> allIsolations = hostIsolationsService.getAllIsolations();
        return success(new ItemDTO(allIsolations));
    }

    @PUT
    public Response update(String json)
    {
        HostIsolationDTO hostIsolationDTO = getObjectFromData(json, OBJECT_CLASS);
        hostIsolationsService.updateIsolation(hostIsolationDTO);
        return success();
    }

}
