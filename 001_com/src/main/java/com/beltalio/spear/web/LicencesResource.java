/*
 * Serves the licence as JSON under sc/api/1/licence. GET answers with the current licence from the
 * licence service, wrapped under "item". PUT reads data.key, checks it with the validation helper
 * and hands it to the licence service. It answers with form errors against the "key" field when
 * validation fails or loading rejects the key. A successful PUT ends in the same response as GET,
 * so the client sees the licence as it stands after loading.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.exception.LicenceExpiredException;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.security.InvalidKeyException;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/licence")
public class LicencesResource extends BaseResource {

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateKey(String request) {

        ObjectNode root = JsonParser.parse(request);
        ObjectNode data = (ObjectNode) root.get("data");

        ErrorsBuilder eb = new ErrorsBuilder();

        ValidationHelper.validate(eb, data, "key", true);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        // Load failures are added as field errors on the same builder, so they reach the client in
        // the same shape as validation errors.
        try {
            licenceService.loadKey(NodeParser.getString(data, "key"));
        } catch (InvalidKeyException e) {
            eb.addFormError("key", FormFieldError.INVALID_KEY);
            return error(eb.buildJson()).build();
        } catch (LicenceExpiredException e) {
            eb.addFormError("key", FormFieldError.EXPIRED_KEY);
            return error(eb.buildJson()).build();
        }

        return getLicenceResponse();
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLicence() {
        return getLicenceResponse();
    }

    private Response getLicenceResponse() {
        Licence licence = licenceService.getLicence();
        ObjectNode licenceNode = mapper.createObjectNode();
        licenceNode.put("item", licenceConverter.toJson(licence));

        return ok(licenceNode.toString()).build();
    }


}
