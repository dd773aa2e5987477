/*
 * Reads and updates the single settings record held by settingsService. PUT sendmail handles two
 * kinds of request. With an "action" key, it only validates a target email and runs that mail
 * action. Without one, it validates the SMTP fields, applies them to the current settings, tests a
 * connection with those values and saves only if the test succeeds. Both GET endpoints return the
 * whole settings object wrapped under "item".
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.model.Settings;
import com.beltalio.spear.model.enums.ValidationPattern;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Represents spear settings resource
 *
 */

@Path("sc/api/1/settings")
public class SettingsResource extends BaseResource {

	/**
	 * All five fields are required, and emailAddress must also match the EMAIL pattern. The port
	 * is only checked for presence.
	 */
	private ErrorsBuilder validateSendMailSettingsRequest(String request) {
		ErrorsBuilder eb = new ErrorsBuilder();

		JsonNode root = JsonParser.parse(request);
		ObjectNode settingsNode = (ObjectNode) root.get("data");

		ValidationHelper.validate(eb, settingsNode, "smtpServerName", true);
		ValidationHelper.validate(eb, settingsNode, "smtpServerPort", true);
		ValidationHelper.validate(eb, settingsNode, "smtpUserName", true);
		ValidationHelper.validate(eb, settingsNode, "smtpPassword", true);
		ValidationHelper.validate(eb, settingsNode, "emailAddress", true, ValidationPattern.EMAIL);

		return eb;
	}

	@PUT
	@Path("sendmail")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSendMail(String request) {
		ObjectNode root = JsonParser.parse(request);

		// A request carrying "action" is a one-off command, and the settings themselves are not
		// changed on this branch.
		if (ValidationHelper.isValuePresent(root, "action")) {
			ErrorsBuilder eb = new ErrorsBuilder();

			ObjectNode data = (ObjectNode) root.get("data");
			ValidationHelper.validate(eb, data, "email", true, ValidationPattern.EMAIL);

			if (eb.anyErrors()) {
				return error(eb.buildJson()).build();
			}

			String action = root.get("action").asText();
			String email = data.get("email").asText();

			// Only test_sendmail does any work, and an unknown action still gets "{}".
			// sendTestMail returns null on success; any other value is shown to the user as an
			// alert.
			switch (action) {
			case "test_sendmail":
				String result = mailService.sendTestMail(email);
				if (result != null) {
					return error(ErrorsBuilder.buildCustomErrorAlertJson(result)).build();
				}
				break;
			}

			return ok("{}").build();
		}

		ErrorsBuilder eb = validateSendMailSettingsRequest(request);

		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		} else {
			JsonNode settingsNode = root.get("data");

			com.beltalio.spear.model.Settings settings = settingsService.getSpearSettings();
			// The new values are applied to the loaded settings so the connection test uses them.
			// They are stored by updateSpearSettings only when checkSMTPConnection returns null.
			settings.fromJson(settingsNode);

			String smtpCheck = mailService.checkSMTPConnection(settings.getSmtpServerName(),
					settings.getSmtpServerPort(), settings.getSmtpUserName(), settings.getSmtpPassword());

			if (smtpCheck != null) {
				return error(ErrorsBuilder.buildCustomErrorAlertJson(smtpCheck)).build();
			} else {
				settingsService.updateSpearSettings(settings);
			}

			// This reply is the settings JSON itself, not wrapped under "item" as the GET
			// endpoints do.
			return ok(settings.toJson().toString()).build();
		}
	}

	@GET
	@Path("sendmail")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSendMailSettings() {
		return getSettings();
	}

	@GET
	@Path("other")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOtherSettings() {
		return getSettings();
	}

	/**
	 * Shared by both GET paths, so "sendmail" and "other" return the same full settings object.
	 */
	private Response getSettings() {
		com.beltalio.spear.model.Settings settings = settingsService.getSpearSettings();

		com.fasterxml.jackson.databind.node.ObjectNode settingsNode = mapper.createObjectNode();
		settingsNode.put("item", settings.toJson());

		return ok(settingsNode.toString()).build();
	}
}
