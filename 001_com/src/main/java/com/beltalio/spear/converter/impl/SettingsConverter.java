/*
 * Converts the application Settings to and from JSON. toJson writes the SMTP server, port,
 * credentials and email address, together with the ClearPass flag, server, client id and client
 * secret. fromJson reads back only the five SMTP and email fields, so the ClearPass values on an
 * updated Settings stay unchanged.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.Settings;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getInteger;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.stereotype.Service;

/**
 * Settings JSON converter.
 */
@Service
public class SettingsConverter implements Converter<Settings> {

	@Override
	public JsonNode toJson(Settings settings) {
		ObjectNode node;
		ObjectMapper mapper = new ObjectMapper();
		node = mapper.createObjectNode();
		put(node, "smtpServerName", settings.getSmtpServerName());
		put(node, "smtpServerPort", settings.getSmtpServerPort());
		put(node, "smtpUserName", settings.getSmtpUserName());
		put(node, "smtpPassword", settings.getSmtpPassword());
		put(node, "emailAddress", settings.getEmailAddress());
		put(node, "clearPassActive", settings.isClearPassActive());
		put(node, "clearPassServer", settings.getClearPassServer());
		put(node, "clearPassClientId", settings.getClearPassClientId());
		put(node, "clearPassClientSecret", settings.getClearPassClientSecret());
		return node;
	}

	@Override
	public Settings fromJson(Settings settings, JsonNode jsonNode) {
		ObjectNode node = (ObjectNode) jsonNode;
		// smtp server name
		String smtpServerName = getString(node, "smtpServerName");
		// smtp server port
		Integer smtpServerPort = getInteger(node, "smtpServerPort");
		// smtp user name
		String smtpUserName = getString(node, "smtpUserName");
		// smtp password
		String smtpPassword = getString(node, "smtpPassword");
		// email address
		String emailAddress = getString(node, "emailAddress");

		// update settings
		settings.setSmtpServerName(smtpServerName);
		settings.setSmtpServerPort(smtpServerPort);
		settings.setSmtpUserName(smtpUserName);
		settings.setSmtpPassword(smtpPassword);
		settings.setEmailAddress(emailAddress);
		return settings;
	}

	@Override
	public Settings fromJson(JsonNode node) {
		// A new Settings built here has only the SMTP and email fields filled from JSON.
		return fromJson(new Settings(), node);
	}
}
