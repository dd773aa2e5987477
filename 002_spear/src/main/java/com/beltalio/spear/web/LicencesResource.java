/*
 * Shows the current licence and replaces it with a new key. PUT checks that "key" is present and
 * passes it to licenceService.loadKey. An invalid key becomes INVALID_KEY and an expired one
 * becomes EXPIRED_KEY, both as form errors on "key". On success, PUT answers with the same "item"
 * view that GET returns.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.exception.LicenceExpiredException;
import com.beltalio.spear.model.Licence;
import com.beltalio.spear.model.enums.FormFieldError;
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

/**
 * Class that represents RESTful interface of Licence application part.
 */
@Path("sc/api/1/licence")
public class LicencesResource extends BaseResource {

	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateKey(String request) {
		ObjectNode root = JsonParser.parse(request);
		ObjectNode data = (ObjectNode) root.get("data");
		ErrorsBuilder eb = new ErrorsBuilder();

		ValidationHelper.validate(eb, data, "key", true);

		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		}

		try {
			// Both exception types are answered with the error builder, so a key that fails to
			// load never reaches getLicenceResponse.
			licenceService.loadKey(NodeParser.getString(data, "key"));
		}catch(InvalidKeyException e1) {
			eb.addFormError("key", FormFieldError.INVALID_KEY);
			return error(eb.buildJson()).build();
		} catch(LicenceExpiredException e1) {
			eb.addFormError("key", FormFieldError.EXPIRED_KEY);
			return error(eb.buildJson()).build();
		}


		return getLicenceResponse();
	}


	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getLicence() {

		return getLicenceResponse();
	}

	/**
	 * Wraps the licence JSON under "item"; GET and a successful PUT share this response.
	 */
	private Response getLicenceResponse() {
		Licence licence = licenceService.getLicence();
		ObjectNode licenceNode = mapper.createObjectNode();
		licenceNode.put("item", licence.toJson());

		return ok(licenceNode.toString()).build();
	}
}
