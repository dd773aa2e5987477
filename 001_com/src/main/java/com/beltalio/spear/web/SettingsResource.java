/*
 * Exposes the appliance's settings screens as JSON endpoints, one GET and usually one PUT per
 * section. GET handlers read the stored Settings (or the static SpearConfig debug values) and wrap
 * the chosen fields under an "item" key. PUT handlers parse the raw body and branch on it. If it
 * has an "action", a matching action flips one active flag or runs a test. Otherwise the body's
 * "data" object is validated, copied into the Settings fetched from settingsService, saved back,
 * and answered with the section's GET view. Every handler reads settings fresh through
 * settingsService.getSpearSettings(), so consecutive calls see each other's saved changes.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.DnsServerEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.log.LogHelper;
import com.beltalio.spear.utils.packetcounter.PacketCounter;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("sc/api/1/settings")
public class SettingsResource extends BaseResource {

    /**
     * Builds a map of DHCP server id to that server's errors, with only failing servers added, so
     * an empty map means every entry passed. Each element is cast to ObjectNode, so the array must
     * hold objects. If two failing entries share an id, the HashMap keeps only the later one's
     * errors.
     */
    private Map<Long, ErrorsBuilder> validateDhcps(ArrayNode serversArray) {
        Map<Long, ErrorsBuilder> errors = new HashMap<>();

        for (JsonNode dhcpNode : serversArray) {
            ObjectNode dhcpObjectNode = (ObjectNode) dhcpNode;
            ErrorsBuilder linkErrorsBuilder = validateDhcpNode(dhcpObjectNode);
            if (linkErrorsBuilder.anyErrors()) {
                errors.put(NodeParser.getLong(dhcpObjectNode, "id"), linkErrorsBuilder);
            }
        }

        return errors;
    }

    /**
     * Same walk as validateDhcps, but each DNS entry is checked by validateDnsNode, which looks
     * only at its "ip".
     */
    private Map<Long, ErrorsBuilder> validateDns(ArrayNode serversArray) {
        Map<Long, ErrorsBuilder> errors = new HashMap<>();

        for (JsonNode dnsNode : serversArray) {
            ObjectNode dnsObjectNode = (ObjectNode) dnsNode;
            ErrorsBuilder linkErrorsBuilder = validateDnsNode(dnsObjectNode);
            if (linkErrorsBuilder.anyErrors()) {
                errors.put(NodeParser.getLong(dnsObjectNode, "id"), linkErrorsBuilder);
            }
        }

        return errors;
    }

    /**
     * Checks one DHCP server row: "ip" is required and must match the IP address pattern, and
     * "switch_id" and "port" are required with no pattern. The later zero check adds a separate
     * "switchport" form error on top of those per-field results.
     */
    private ErrorsBuilder validateDhcpNode(ObjectNode dhcpNode) {
        ErrorsBuilder dhcpErrorsBuilder = new ErrorsBuilder();

        ValidationHelper.validate(dhcpErrorsBuilder, dhcpNode, "ip", true, ValidationPattern.IP_ADDRESS);

        ValidationHelper.validate(dhcpErrorsBuilder, dhcpNode, "switch_id", true);
        ValidationHelper.validate(dhcpErrorsBuilder, dhcpNode, "port", true);

        // Objects.equals is used so a null result from getLong compares unequal to 0L instead of
        // failing on unboxing. For example, switch_id 0 with port 12 adds one "switchport"
        // MISSING_VALUE error, and so does switch_id 3 with port 0.
        if (Objects.equals(NodeParser.getLong(dhcpNode, "switch_id"), 0L) || Objects.equals(NodeParser.getLong(dhcpNode, "port"), 0L)) {
            dhcpErrorsBuilder.addFormError("switchport", FormFieldError.MISSING_VALUE);
        }

        return dhcpErrorsBuilder;
    }

    /**
     * A DNS server row needs only an "ip" that matches the IP address pattern.
     */
    private ErrorsBuilder validateDnsNode(ObjectNode dnsNode) {
        ErrorsBuilder dnsErrorsBuilder = new ErrorsBuilder();
        ValidationHelper.validate(dnsErrorsBuilder, dnsNode, "ip", true, ValidationPattern.IP_ADDRESS);

        return dnsErrorsBuilder;
    }

    /**
     * Re-parses the raw request string on its own, so the caller's parsed tree is not reused.
     * "data" is cast to ObjectNode, so it must be a JSON object. All five SMTP fields are
     * required, only "emailAddress" is pattern-checked, and "smtpServerPort" is checked for
     * presence only.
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

    /**
     * For the SSH tunnel, only "server" and "user" are required. The remaining seven fields are
     * validated with the required flag false and no pattern or range, so the port fields get no
     * bounds check here.
     */
    private ErrorsBuilder validateSSHTunnelNode(ObjectNode node) {
        ErrorsBuilder errorsBuilder = new ErrorsBuilder();

        ValidationHelper.validate(errorsBuilder, node, "server", true);
        ValidationHelper.validate(errorsBuilder, node, "user", true);
        ValidationHelper.validate(errorsBuilder, node, "pass", false);
        
        ValidationHelper.validate(errorsBuilder, node, "server_port", false);
        ValidationHelper.validate(errorsBuilder, node, "ssh_port_local", false);
        ValidationHelper.validate(errorsBuilder, node, "ssh_port_remote", false);
        ValidationHelper.validate(errorsBuilder, node, "www_port_local", false);
        ValidationHelper.validate(errorsBuilder, node, "www_port_remote", false);
        ValidationHelper.validate(errorsBuilder, node, "rsa_priv", false);
        return errorsBuilder;
    }

    /**
     * Both limits are required integers, with the bounds passed to validateInteger: "max_per_sec"
     * between 100 and 999999 and "timeout" between 1 and 999999. A body with max_per_sec 50 and
     * timeout 30 therefore fails on max_per_sec alone.
     */
    private ErrorsBuilder validateStormArpBlockerNode(ObjectNode node) {
        ErrorsBuilder errorsBuilder = new ErrorsBuilder();

        ValidationHelper.validateInteger(errorsBuilder, node, "max_per_sec", true, 100, 999999);
        ValidationHelper.validateInteger(errorsBuilder, node, "timeout", true, 1, 999999);
        
        return errorsBuilder;
    }
    /**
     * Same fields and bounds as the ARP storm check, applied to the DNS storm blocker body.
     */
    private ErrorsBuilder validateStormDnsBlockerNode(ObjectNode node) {
        ErrorsBuilder errorsBuilder = new ErrorsBuilder();

        ValidationHelper.validateInteger(errorsBuilder, node, "max_per_sec", true, 100, 999999);
        ValidationHelper.validateInteger(errorsBuilder, node, "timeout", true, 1, 999999);
        
        return errorsBuilder;
    }
    /**
     * Same fields and bounds again, for the DHCP storm blocker body.
     */
    private ErrorsBuilder validateStormDhcpBlockerNode(ObjectNode node) {
        ErrorsBuilder errorsBuilder = new ErrorsBuilder();

        ValidationHelper.validateInteger(errorsBuilder, node, "max_per_sec", true, 100, 999999);
        ValidationHelper.validateInteger(errorsBuilder, node, "timeout", true, 1, 999999);
        
        return errorsBuilder;
    }

    /**
     * Like the sendmail check, this re-parses the request itself. The server value must match the
     * address-with-port pattern, and the client id and secret are required but unpatterned.
     */
    private ErrorsBuilder validateClearPassSettingsRequest(String request) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = JsonParser.parse(request);
        ObjectNode settingsNode = (ObjectNode) root.get("data");
        ValidationHelper.validate(eb, settingsNode, "clearPassServer", true, ValidationPattern.ADDRESS_WITH_PORT);
        ValidationHelper.validate(eb, settingsNode, "clearPassClientId", true);
        ValidationHelper.validate(eb, settingsNode, "clearPassClientSecret", true);

        return eb;
    }

    /**
     * "ip" is required and must be an IP address. "mac" may be left out, but any value sent must
     * match the MAC address pattern.
     */
    private ErrorsBuilder validateDnsShadowingNode(ObjectNode dnsNode) {
        ErrorsBuilder dnsShadowingErrorsBuilder = new ErrorsBuilder();
        ValidationHelper.validate(dnsShadowingErrorsBuilder, dnsNode, "ip", true, ValidationPattern.IP_ADDRESS);
        ValidationHelper.validate(dnsShadowingErrorsBuilder, dnsNode, "mac", false, ValidationPattern.MAC_ADDRESS);

        return dnsShadowingErrorsBuilder;
    }

    // PUT
    @PUT
    @Path("clearpass")
    @Produces("application/json")
    public Response updateClearPass(String request) {
        // With an "action" field the body is handled as a command: "test" probes the connector and
        // "set_active" toggles it. Any other action value matches no case, leaves the switch and
        // goes on to the save path below, as does a body with no action.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be test or set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "test":
                    // testConnection returns null on success. Otherwise the returned
                    // GeneralError's toString text becomes an alert error, and the caller gets
                    // either that error or an empty object, never settings.
                    GeneralError result = clearPassConnector.testConnection();
                    if (result != null) {
                        return error(ErrorsBuilder.buildCustomErrorAlertJson(result.toString()))
                            .build();
                    }
                    return ok("{}").build();
                case "set_active":
                    // The flag is saved and the connector started or stopped only when the
                    // requested value differs from the stored one. Sending the current value again
                    // therefore leaves the connector alone, and the full settings are returned
                    // either way.
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "clearPassActive");
                    if (active != settings.isClearPassActive()) {
                        settings.setClearPassActive(active);
                        settingsService.updateSpearSettings(settings);
                        if (active) {
                            clearPassConnector.start();
                        } else {
                            clearPassConnector.stop();
                        }
                    }
                    
                    return getSettings();
            }
            
        }

        // The data node and stored settings are read before validation.
        // validateClearPassSettingsRequest parses the request string again instead of using this
        // tree.
        ObjectNode settingsNode = (ObjectNode) root.get("data");
        Settings settings = settingsService.getSpearSettings();

        ErrorsBuilder eb = validateClearPassSettingsRequest(request);

        // On any validation error the stored settings are not touched and the error JSON is
        // returned.
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        // Only these three fields are copied into the fetched settings. All other settings,
        // including the active flag, keep their stored values when saved.
        String clearPassServer = NodeParser.getString(settingsNode, "clearPassServer");
        String clearPassClientId = NodeParser.getString(settingsNode, "clearPassClientId");
        String clearPassClientSecret = NodeParser.getString(settingsNode, "clearPassClientSecret");
        
        settings.setClearPassServer(clearPassServer);
        settings.setClearPassClientId(clearPassClientId);
        settings.setClearPassClientSecret(clearPassClientSecret);
        
        settingsService.updateSpearSettings(settings);

        ObjectNode node = NodeBuilder.createNode();

        node.put("item", settingsConverter.toJson(settings));
        
        // Responds with the full settings, the same body GET clearpass returns.
        return getSettings();
    }
    
    @PUT
    @Path("sendmail")
    @Produces("application/json")
    public Response updateSendMail(String request) {
        // The only recognised action is "test_sendmail", which sends a test mail to data.email and
        // returns an empty object on success. An unrecognised action ends up on the save path
        // below.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            ErrorsBuilder eb = new ErrorsBuilder();
            ObjectNode data = (ObjectNode) root.get("data");
            //test_sendmail, email = email where to send test email
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "test_sendmail":
                    // The target address must be present and match the EMAIL pattern before any
                    // mail is sent.
                    ValidationHelper.validate(eb, data, "email", true, ValidationPattern.EMAIL);
                    if (eb.anyErrors()) {
                        return error(eb.buildJson()).build();
                    }
                    String email = NodeParser.getString(data, "email");
                    // sendTestMail returns null on success. Any non-null value is treated as a
                    // message and returned as an alert error.
                    String result = mailService.sendTestMail(email);
                    if (result != null) {
                        return error(ErrorsBuilder.buildCustomErrorAlertJson(result))
                            .build();
                    }
                    return ok("{}").build();
            }
            
        }

        // Field validation runs before any network check, so a body missing for example
        // smtpPassword is rejected without contacting the server.
        ErrorsBuilder eb = validateSendMailSettingsRequest(request);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        JsonNode settingsNode = root.get("data");

        // fromJson with only the node builds a Settings holding just the requested values. It is
        // used solely to test the SMTP connection with the new server, port, user and password. A
        // non-null result from checkSMTPConnection is the failure text and stops the request
        // before anything is stored.
        Settings requested = settingsConverter.fromJson(settingsNode);
        String smtpCheck = mailService.checkSMTPConnection(requested.getSmtpServerName(), requested.getSmtpServerPort(), requested.getSmtpUserName(), requested.getSmtpPassword());
        if (smtpCheck != null) {
            return error(ErrorsBuilder.buildCustomErrorAlertJson(smtpCheck)).build();
        }
        
        // The cached settings take the request's values only after the check passed.
        Settings settings = settingsConverter.fromJson(settingsService.getSpearSettings(), settingsNode);
        // The merged settings are persisted, and the response is the full settings, as for GET
        // sendmail.
        settingsService.updateSpearSettings(settings);
        
        return getSettings();
    }
    
    @PUT
    @Path("dhcp_snooping")
    @Produces("application/json")
    public Response updateDhcpSnooping(String request) {
        // A "set_active" action toggles DHCP snooping. Otherwise "data.servers" is treated as the
        // complete list of DHCP servers, validated, and handed to settingsService.
        ObjectNode root = JsonParser.parse(request);
        /*
        {
          "action": "",
          "data":   {
            "active": true
          }
        }
        */
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    // The flag is saved and a database log line written only when it actually
                    // changes. The snooping view is returned either way.
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    if (active != settings.isDhcpSnoopingActive()) {
                        settings.setDhcpSnoopingActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("DHCP snooping turned on");
                        } else {
                            databaseLogger.info("DHCP snooping turned off");
                        }
                    }
                    return getDhcpSnoopingSettings();
            }
        }

        // Each server's errors go under its id as a string. A failing server with id 7 yields
        // {"errors":{"form":{"servers":{"7":{...}}}}}, so the client can mark the matching row.
        ObjectNode dataNode = NodeParser.getObject(root, "data");
        ArrayNode serversArray = NodeParser.getArray(dataNode, "servers");

        Map<Long, ErrorsBuilder> serversValidations = validateDhcps(serversArray);
        if (!serversValidations.isEmpty()) {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode serversErrors = formErrors.putObject("servers");

            for (Map.Entry<Long, ErrorsBuilder> validation : serversValidations.entrySet()) {
                serversErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        // Entities are built only after every row passed validation, so a single bad row stops the
        // whole list from being saved.
        List<DhcpServerEntity> servers = new LinkedList<>();
        for (JsonNode node : serversArray) {
            ObjectNode serverNode = (ObjectNode) node;

            Long id = NodeParser.getLong(serverNode, "id");
            String ip = NodeParser.getString(serverNode, "ip");
            Long switchId = NodeParser.getLong(serverNode, "switch_id");
            Long port = NodeParser.getLong(serverNode, "port");

            DhcpServerEntity entity;
            // A positive id loads the stored server, whose fields are then overwritten. Zero or a
            // negative id creates a new entity.
            if (id > 0) {
                entity = databaseService.get(DhcpServerEntity.class, id);
            } else {
                entity = new DhcpServerEntity();
            }

            entity.setIp(ip);
            // The switch is loaded by the id sent in the row, so the server keeps a reference to a
            // stored SwitchEntity rather than a bare id.
            entity.setSwitchEntity(databaseService.get(SwitchEntity.class, switchId));
            entity.setPort(port);

            servers.add(entity);
        }

        // The whole list from the request is passed in one call, in the order the rows were sent.
        settingsService.updateDhcpServers(servers);

        return getDhcpSnoopingSettingsResponse();
    }
    
    /**
     * Host whitelisting active state update
     */
    @PUT
    @Path("host_whitelisting")
    @Produces("application/json")
    public Response updateHostWhitelisting(String request) {
        // Only the "set_active" action changes anything. Any other action, or no action at all,
        // skips the switch and simply returns the current state.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            ObjectNode data = (ObjectNode) root.get("data");
            // action value
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The flag is saved and logged only on an actual change. break then falls
                    // through to the shared response below.
                    if (active != settings.isHostWhitelistingActive()) {
                        settings.setHostWhitelistingActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("Host whitelisting turned on");
                        } else {
                            databaseLogger.info("Host whitelisting turned off");
                        }
                    }
                    break;
            }
        }
        return getHostWhitelistingSettingsResponse();
    }
    
    /**
     * Deny Static IP active state update
     */
    @PUT
    @Path("dhcp_denystaticip")
    @Produces("application/json")
    public Response updateDhcpDenyStaticIp(String request) {
        // Both exits return the same view, so a body with no action or an unknown action acts as a
        // read of the current flag.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            ObjectNode data = (ObjectNode) root.get("data");
            // action value
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The flag is saved and logged only when it differs from the stored value.
                    if (active != settings.isDenyStaticIpActive()) {
                        settings.setDenyStaticIpActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("Deny static IP turned on");
                        } else {
                            databaseLogger.info("Deny static IP turned off");
                        }
                    }
                    return getDhcpDenyStaticIpSettingsResponse();
            }
        }
        return getDhcpDenyStaticIpSettingsResponse();
    }
    
    @PUT
    @Path("dns_whitelisting")
    @Produces("application/json")
    public Response updateDnsSecurity(String request) {
        // A "set_active" action toggles the DNS whitelisting flag. Otherwise "data.servers"
        // replaces the DNS server list, as in the DHCP snooping handler but with only an ip per
        // server.
        ObjectNode root = JsonParser.parse(request);
        /*
        {
          "action": "",
          "data":   {
            "active": true
          }
        }
        */
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action value
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The save and log happen only on change.
                    if (active != settings.isDnsSecurityActive()) {
                        settings.setDnsSecurityActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("DNS Whitelisting turned on");
                        } else {
                            databaseLogger.info("DNS Whitelisting turned off");
                        }
                    }
                    // refreshDnsFlows is called even when the flag was unchanged, so a repeated
                    // set_active still refreshes the DNS flows.
                    dnsManagerService.refreshDnsFlows();
                    return getDnsSecuritySettingsResponse();
            }
        }

        ObjectNode dataNode = NodeParser.getObject(root, "data");
        ArrayNode serversArray = NodeParser.getArray(dataNode, "servers");

        // Errors are reported in the same {"errors":{"form":{"servers":{id:...}}}} shape as the
        // DHCP list.
        Map<Long, ErrorsBuilder> serversValidations = validateDns(serversArray);
        if (!serversValidations.isEmpty()) {
            ObjectNode rootErrors = mapper.createObjectNode();
            ObjectNode errors = rootErrors.putObject("errors");
            ObjectNode formErrors = errors.putObject("form");
            ObjectNode serversErrors = formErrors.putObject("servers");

            for (Map.Entry<Long, ErrorsBuilder> validation : serversValidations.entrySet()) {
                serversErrors.put(validation.getKey().toString(), validation.getValue().buildFormErrorsNode());
            }
            return error(rootErrors.toString()).build();
        }

        List<DnsServerEntity> servers = new LinkedList<>();
        for (JsonNode node : serversArray) {
            ObjectNode serverNode = (ObjectNode) node;

            Long id = NodeParser.getLong(serverNode, "id");
            String ip = NodeParser.getString(serverNode, "ip");

            DnsServerEntity entity;
            // A positive id reuses the stored DNS server and a non-positive id creates one. Only
            // the ip is copied onto it.
            if (id > 0) {
                entity = databaseService.get(DnsServerEntity.class, id);
            } else {
                entity = new DnsServerEntity();
            }

            entity.setIp(ip);

            servers.add(entity);
        }

        // The full, ordered list goes to settingsService in one call, after every row has passed
        // validation.
        settingsService.updateDnsServers(servers);

        return getDnsSecuritySettingsResponse();
    }

    // GET

    @GET
    @Path("clearpass")
    @Produces("application/json")
    public Response getClearPassSettings() {
        // The clearpass, sendmail and other GETs all return the same full settings body built by
        // getSettings.
        return getSettings();
    }

    @GET
    @Path("sendmail")
    @Produces("application/json")
    public Response getSendMailSettings() {
        // Same full settings body as the clearpass GET.
        return getSettings();
    }

    @GET
    @Path("other")
    @Produces("application/json")
    public Response getOtherSettings() {
        // Same full settings body again. This path has no matching PUT in this resource.
        return getSettings();
    }

    @GET
    @Path("dhcp_snooping")
    @Produces("application/json")
    public Response getDhcpSnoopingSettings() {
        // Returns the active flag, the DHCP server list and the blocked DHCP packet count.
        return getDhcpSnoopingSettingsResponse();
    }

    @GET
    @Path("dhcp_denystaticip")
    @Produces("application/json")
    public Response getDhcpDenyStaticIpSettings() {
        // Returns only the deny-static-IP active flag.
        return getDhcpDenyStaticIpSettingsResponse();
    }

    @GET
    @Path("host_whitelisting")
    @Produces("application/json")
    public Response getHostWhitelistingSettings() {
        // Returns only the host whitelisting active flag.
        return getHostWhitelistingSettingsResponse();
    }
    
    @GET
    @Path("dns_whitelisting")
    @Produces("application/json")
    public Response getDnsSecuritySettings() {
        // Returns the DNS whitelisting flag, the DNS server list and the blocked DNS packet count.
        return getDnsSecuritySettingsResponse();
    }

    @GET
    @Path("dns_shadowing")
    @Produces("application/json")
    public Response getDnsSchadowingSettings() {
        // Returns the DNS shadowing flag together with the stored shadowing ip and mac.
        return getDnsShadowingSettingsResponse();
    }

    @PUT
    @Path("dns_shadowing")
    @Produces("application/json")
    public Response updateDnsShadowingSettings(String request) {
        // "set_active" toggles DNS shadowing and refreshes the DNS flows. Without an action,
        // data.ip and data.mac are validated and stored.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The flag is saved and logged only on change, but the flows are refreshed on
                    // every set_active.
                    if (active != settings.isDnsShadowingActive()) {
                        settings.setDnsShadowingActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("DNS Shadowing turned on");
                        } else {
                            databaseLogger.info("DNS Shadowing turned off");
                        }
                    }
                    dnsManagerService.refreshDnsFlows();
                    return getDnsShadowingSettingsResponse();
            }
        }
        ObjectNode dataNode = NodeParser.getObject(root, "data");

        // Validation failures return the error JSON and leave the stored ip and mac unchanged.
        ErrorsBuilder eb = validateDnsShadowingNode(dataNode);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        String ip = NodeParser.getString(dataNode, "ip");
        String mac = NodeParser.getString(dataNode, "mac");
        
        // Only the toggle path calls refreshDnsFlows. This path saves the new ip and mac and logs
        // them without refreshing.
        Settings settings = settingsService.getSpearSettings();
        settings.setDnsShadowingIp(ip);
        settings.setDnsShadowingMac(mac);
        settingsService.updateSpearSettings(settings);
        
        databaseLogger.info("DNS Shadowing ip/mac changed to " + ip + "/" + mac);
        
        return getDnsShadowingSettingsResponse();
    }
    
    
    @GET
    @Path("storm_arp_blocker")
    @Produces("application/json")
    public Response getStormArpBlockerSettings() {
        // Returns the ARP storm blocker's active flag, rate limit and timeout.
        return getStormArpBlockerSettingsResponse();
    }
    
    @PUT
    @Path("storm_arp_blocker")
    @Produces("application/json")
    public Response updateStormArpBlockerSettings(String request) {
        // "set_active" toggles the ARP storm blocker. Otherwise the rate limit and timeout in
        // "data" are validated against their bounds and saved.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    // This toggle reads its flag with getBooleanSafe, while the other set_active
                    // handlers use getBoolean.
                    boolean active = NodeParser.getBooleanSafe(settingsNode, "active");
                    if (active != settings.isStormArpBlockerActive()) {
                        settings.setStormArpBlockerActive(active);
                        settingsService.updateSpearSettings(settings);
                        if (active) {
                            databaseLogger.info("ARP Storm Blocker turned on");
                        } else {
                            databaseLogger.info("ARP Storm Blocker turned off");
                        }
                    }
                    return getStormArpBlockerSettingsResponse();
            }
        }
        ObjectNode dataNode = NodeParser.getObject(root, "data");

        ErrorsBuilder eb = validateStormArpBlockerNode(dataNode);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        // Both values passed validateInteger just above, so they are present and within the bounds
        // given there.
        Integer maxPerSec = NodeParser.getInteger(dataNode, "max_per_sec");
        Integer timeout = NodeParser.getInteger(dataNode, "timeout");
        
        Settings settings = settingsService.getSpearSettings();
        settings.setStormArpBlockerPerSec(maxPerSec);
        settings.setStormArpBlockerTimeout(timeout);
        
        settingsService.updateSpearSettings(settings);
        
        // With max_per_sec 200 and timeout 30 this logs "ARP Storm Blocker changed to: 200/sec.,
        // 30 sec.".
        databaseLogger.info("ARP Storm Blocker changed to: " + maxPerSec + "/sec., " + timeout + " sec.");
        
        return getStormArpBlockerSettingsResponse();
    }
    
    
    @GET
    @Path("storm_dns_blocker")
    @Produces("application/json")
    public Response getStormDnsBlockerSettings() {
        // Returns the DNS storm blocker's active flag, rate limit and timeout.
        return getStormDnsBlockerSettingsResponse();
    }
    
    @PUT
    @Path("storm_dns_blocker")
    @Produces("application/json")
    public Response updateStormDnsBlockerSettings(String request) {
        // Same toggle-or-save structure as the ARP storm handler, applied to the DNS storm blocker
        // fields and with getBoolean for the flag.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The flag is saved and logged only on change.
                    if (active != settings.isStormDnsBlockerActive()) {
                        settings.setStormDnsBlockerActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("DNS storm blocker turned on");
                        } else {
                            databaseLogger.info("DNS storm blocker turned off");
                        }
                    }
                    return getStormDnsBlockerSettingsResponse();
            }
        }
        ObjectNode dataNode = NodeParser.getObject(root, "data");

        ErrorsBuilder eb = validateStormDnsBlockerNode(dataNode);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        // Both values passed the 100..999999 and 1..999999 bounds checks above.
        Integer maxPerSec = NodeParser.getInteger(dataNode, "max_per_sec");
        Integer timeout = NodeParser.getInteger(dataNode, "timeout");
        
        Settings settings = settingsService.getSpearSettings();
        settings.setStormDnsBlockerMaxPerSec(maxPerSec);
        settings.setStormDnsBlockerTimeout(timeout);
        
        settingsService.updateSpearSettings(settings);
        
        databaseLogger.info("DNS storm blocker changed to: " + maxPerSec + "/sec., " + timeout + " sec.");
        
        return getStormDnsBlockerSettingsResponse();
    }
    
    @GET
    @Path("storm_dhcp_blocker")
    @Produces("application/json")
    public Response getStormDhcpBlockerSettings() {
        // Returns the DHCP storm blocker's active flag, rate limit and timeout.
        return getStormDhcpBlockerSettingsResponse();
    }
    
    @PUT
    @Path("storm_dhcp_blocker")
    @Produces("application/json")
    public Response updateStormDhcpBlockerSettings(String request) {
        // Same toggle-or-save structure as the other storm blockers, for the DHCP storm blocker
        // fields.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The flag is saved and logged only on change.
                    if (active != settings.isStormDhcpBlockerActive()) {
                        settings.setStormDhcpBlockerActive(active);
                        settingsService.updateSpearSettings(settings);
                        
                        if (active) {
                            databaseLogger.info("DHCP storm blocker turned on");
                        } else {
                            databaseLogger.info("DHCP storm blocker turned off");
                        }
                    }
                    return getStormDhcpBlockerSettingsResponse();
            }
        }
        ObjectNode dataNode = NodeParser.getObject(root, "data");

        ErrorsBuilder eb = validateStormDhcpBlockerNode(dataNode);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        // Both values passed the bounds checks above before they reach the settings.
        Integer maxPerSec = NodeParser.getInteger(dataNode, "max_per_sec");
        Integer timeout = NodeParser.getInteger(dataNode, "timeout");
        
        Settings settings = settingsService.getSpearSettings();
        settings.setStormDhcpBlockerPerSec(maxPerSec);
        settings.setStormDhcpBlockerTimeout(timeout);
        
        settingsService.updateSpearSettings(settings);
        
        databaseLogger.info("DHCP storm blocker changed to: " + maxPerSec + "/sec., " + timeout + " sec.");
        
        return getStormDhcpBlockerSettingsResponse();
    }
    
    
    /**
     * SSH remote settings
     */
    @GET
    @Path("remoteaccess")
    @Produces("application/json")
    public Response getSSHTunnelSettings() {
        // Returns the tunnel's active flag and its nine connection fields.
        return getSSHTunnelSettingsResponse();
    }
    
    @PUT
    @Path("remoteaccess")
    @Produces("application/json")
    public Response updateSSHTunnelSettings(String request) {
        // "set_active" toggles the SSH tunnel. Without an action, all nine connection fields from
        // "data" are stored and the tunnel service is restarted.
        ObjectNode root = JsonParser.parse(request);
        if (ValidationHelper.isValuePresent(root, "action")) {
            // action sent - can be set_active
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_active":
                    Settings settings = settingsService.getSpearSettings();
                    
                    ObjectNode settingsNode = (ObjectNode) root.get("data");
                    boolean active = NodeParser.getBoolean(settingsNode, "active");
                    // The restart happens only when the flag really changes, so sending the
                    // current value does not interrupt a running tunnel.
                    if (active != settings.isSSHTunActive()) {
                        settings.setSSHTunActive(active);
                        settingsService.updateSpearSettings(settings);
                        //restart ssh tunnel service
                        sshTunnelService.restart();
                        if (active) {
                            databaseLogger.info("SSH Tunnel turned on");
                        } else {
                            databaseLogger.info("SSH Tunnel turned off");
                        }
                    }
                    return getSSHTunnelSettingsResponse();
            }
        }
        ObjectNode dataNode = NodeParser.getObject(root, "data");

        // Only "server" and "user" must be present. The other fields pass validation even when
        // absent.
        ErrorsBuilder eb = validateSSHTunnelNode(dataNode);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }
        
        // All nine fields are written from the request in one go, so a field left out of the body
        // is replaced by whatever NodeParser returns for a missing key.
        Settings settings = settingsService.getSpearSettings();
        settings.setSSHTunServer(NodeParser.getString(dataNode, "server"));
        settings.setSSHTunServerPort(NodeParser.getInteger(dataNode, "server_port"));
        settings.setSSHTunUser(NodeParser.getString(dataNode, "user"));
        settings.setSSHTunPass(NodeParser.getString(dataNode, "pass"));
        
        settings.setSSHTunSSHPortL(NodeParser.getInteger(dataNode, "ssh_port_local"));
        settings.setSSHTunSSHPortR(NodeParser.getInteger(dataNode, "ssh_port_remote"));
        settings.setSSHTunWWWPortL(NodeParser.getInteger(dataNode, "www_port_local"));
        settings.setSSHTunWWWPortR(NodeParser.getInteger(dataNode, "www_port_remote"));
        
        settings.setSSHTunRSAPriv(NodeParser.getString(dataNode, "rsa_priv"));
        
        settingsService.updateSpearSettings(settings);
        
        //restart ssh tunnel service - automatically
        sshTunnelService.restart();
        
        // After every successful save the tunnel service is restarted, whether or not any value
        // differs.
        return getSSHTunnelSettingsResponse();
    }
    
    @GET
    @Path("debugging")
    @Produces("application/json")
    public Response getDebuggingSettings() {
        // Reads the current debug values straight from SpearConfig rather than from the stored
        // Settings.
        return getDebuggingResponse();
    }
    
    @PUT
    @Path("debugging")
    @Produces("application/json")
    public Response updateDebuggingSettings(String request) {
        // There is no action branch: the body always sets the debug options. They are written to
        // the static SpearConfig, and this handler makes no settingsService call.
        ObjectNode root = JsonParser.parse(request);

        ObjectNode dataNode = NodeParser.getObject(root, "data");
        
        try {
            // A missing log_level falls back to 4, missing strings fall back to "", and flags are
            // read with getBooleanSafe.
            SpearConfig.setDebugLevel(NodeParser.getIntegerDefault(dataNode, "log_level", 4));
            
            SpearConfig.getDebugArpSettings().setActive(NodeParser.getBooleanSafe(dataNode, "arp_active"));
            SpearConfig.getDebugArpSettings().setLogAnyConnectionPoint(NodeParser.getBooleanSafe(dataNode, "arp_log_any_connection_point"));
            SpearConfig.getDebugArpSettings().setLogPacketDetails(NodeParser.getBooleanSafe(dataNode, "arp_log_packet_details"));
            SpearConfig.getDebugArpSettings().setMacAddress(NodeParser.getStringDefault(dataNode, "arp_mac", ""));
            SpearConfig.getDebugArpSettings().setIpAddress(NodeParser.getStringDefault(dataNode, "arp_ip", ""));
            
            SpearConfig.getDebugDhcpSettings().setActive(NodeParser.getBooleanSafe(dataNode, "dhcp_active"));
            SpearConfig.getDebugDhcpSettings().setLogAnyConnectionPoint(NodeParser.getBooleanSafe(dataNode, "dhcp_log_any_connection_point"));
            SpearConfig.getDebugDhcpSettings().setLogPacketDetails(NodeParser.getBooleanSafe(dataNode, "dhcp_log_packet_details"));
            SpearConfig.getDebugDhcpSettings().setMacAddress(NodeParser.getStringDefault(dataNode, "dhcp_mac", ""));
            SpearConfig.getDebugDhcpSettings().setIpAddress(NodeParser.getStringDefault(dataNode, "dhcp_ip", ""));
            
            SpearConfig.getDebugDnsSettings().setActive(NodeParser.getBooleanSafe(dataNode, "dns_active"));
            SpearConfig.getDebugDnsSettings().setLogAnyConnectionPoint(NodeParser.getBooleanSafe(dataNode, "dns_log_any_connection_point"));
            SpearConfig.getDebugDnsSettings().setLogPacketDetails(NodeParser.getBooleanSafe(dataNode, "dns_log_packet_details"));
            SpearConfig.getDebugDnsSettings().setMacAddress(NodeParser.getStringDefault(dataNode, "dns_mac", ""));
            SpearConfig.getDebugDnsSettings().setIpAddress(NodeParser.getStringDefault(dataNode, "dns_ip", ""));
            SpearConfig.getDebugDnsSettings().setDomain(NodeParser.getStringDefault(dataNode, "dns_domain", ""));
            SpearConfig.getDebugDnsSettings().setLogDroppedPacketsOnly(NodeParser.getBooleanSafe(dataNode, "dns_log_dropped_packets_only"));
            
            // Both code filters default to an empty string when the key is absent.
            SpearConfig.setDebugLogCodeAccept(NodeParser.getStringDefault(dataNode, "log_code_accept", ""));
            SpearConfig.setDebugLogCodeIgnore(NodeParser.getStringDefault(dataNode, "log_code_ignore", ""));
        } catch (Exception e) {
            
        }
        
        // Any exception above is swallowed, so setters that already ran keep their new values,
        // later ones keep their old values, and the response shows the resulting mix.
        return getDebuggingResponse();
    }
    
    
    /**
     * Serialises the whole Settings through settingsConverter under "item". It backs the
     * clearpass, sendmail and other GETs and the clearpass and sendmail PUTs.
     */
    @SuppressWarnings("Duplicates")
    private Response getSettings() {
        Settings settings = settingsService.getSpearSettings();
        ObjectNode settingsNode = mapper.createObjectNode();
        settingsNode.put("item", settingsConverter.toJson(settings));

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * The server list comes from settingsService, not the Settings object. Each row writes
     * entity.getSwitchEntity().getId(), so every stored DHCP server is expected to have a switch.
     */
    @SuppressWarnings("Duplicates")
    private Response getDhcpSnoopingSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");
        
        NodeBuilder.put(itemNode, "active", settings.isDhcpSnoopingActive());
        
        ArrayNode serversNode = itemNode.putArray("servers");
        for (DhcpServerEntity entity : settingsService.getDhcpServers()) {
            ObjectNode serverNode = serversNode.addObject();
            NodeBuilder.put(serverNode, "id", entity.getId());
            NodeBuilder.put(serverNode, "ip", entity.getIp());
            NodeBuilder.put(serverNode, "switch_id", entity.getSwitchEntity().getId());
            NodeBuilder.put(serverNode, "port", entity.getPort());
        }

        // blocked packet counter
        NodeBuilder.put(itemNode, "_blocked_packet_counter", PacketCounter.getBlockedDhcpPacketCount());

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * Returns {"item":{"active":...}} for deny static IP.
     */
    @SuppressWarnings("Duplicates")
    private Response getDhcpDenyStaticIpSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isDenyStaticIpActive());

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * Returns {"item":{"active":...}} for host whitelisting.
     */
    @SuppressWarnings("Duplicates")
    private Response getHostWhitelistingSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isHostWhitelistingActive());

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * Each DNS server contributes only its id and ip. The counter comes from the static
     * PacketCounter, not from the stored settings.
     */
    private Response getDnsSecuritySettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");
        
        NodeBuilder.put(itemNode, "active", settings.isDnsSecurityActive());
        
        ArrayNode serversNode = itemNode.putArray("servers");
        for (DnsServerEntity entity : settingsService.getDnsServers()) {
            ObjectNode serverNode = serversNode.addObject();
            NodeBuilder.put(serverNode, "id", entity.getId());
            NodeBuilder.put(serverNode, "ip", entity.getIp());
        }

        NodeBuilder.put(itemNode, "_blocked_packet_counter", PacketCounter.getBlockedDnsPacketCount());
        
        return ok(settingsNode.toString()).build();
    }

    /**
     * The ip and mac read here are the values stored by the shadowing PUT.
     */
    private Response getDnsShadowingSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isDnsShadowingActive());
        NodeBuilder.put(itemNode, "ip", settings.getDnsShadowingIp());
        NodeBuilder.put(itemNode, "mac", settings.getDnsShadowingMac());

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * Uses the same keys the SSH PUT reads, so a client can send this item back as "data" to save
     * it unchanged.
     */
    private Response getSSHTunnelSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isSSHTunActive());
        NodeBuilder.put(itemNode, "server", settings.getSSHTunServer());
        NodeBuilder.put(itemNode, "server_port", settings.getSSHTunServerPort());
        
        NodeBuilder.put(itemNode, "user", settings.getSSHTunUser());
        NodeBuilder.put(itemNode, "pass", settings.getSSHTunPass());
        NodeBuilder.put(itemNode, "rsa_priv", settings.getSSHTunRSAPriv());
        
        NodeBuilder.put(itemNode, "ssh_port_local", settings.getSSHTunSSHPortL());
        NodeBuilder.put(itemNode, "ssh_port_remote", settings.getSSHTunSSHPortR());
        NodeBuilder.put(itemNode, "www_port_local", settings.getSSHTunWWWPortL());
        NodeBuilder.put(itemNode, "www_port_remote", settings.getSSHTunWWWPortR());

        return ok(settingsNode.toString()).build();
    }
    
    /**
     * The keys match the ones updateDebuggingSettings reads, so the returned item can be sent back
     * as "data".
     */
    private Response getDebuggingResponse() {
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "log_level", SpearConfig.getDebugLevel());
        
        NodeBuilder.put(itemNode, "log_code_accept", SpearConfig.getDebugLogCodeAccept());
        NodeBuilder.put(itemNode, "log_code_ignore", SpearConfig.getDebugLogCodeIgnore());
        
        NodeBuilder.put(itemNode, "arp_active", SpearConfig.getDebugArpSettings().getActive());
        NodeBuilder.put(itemNode, "arp_log_any_connection_point", SpearConfig.getDebugArpSettings().getLogAnyConnectionPoint());
        NodeBuilder.put(itemNode, "arp_log_packet_details", SpearConfig.getDebugArpSettings().getLogPacketDetails());
        NodeBuilder.put(itemNode, "arp_mac", SpearConfig.getDebugArpSettings().getMacAddress());
        NodeBuilder.put(itemNode, "arp_ip", SpearConfig.getDebugArpSettings().getIpAddress());
        
        NodeBuilder.put(itemNode, "dhcp_active", SpearConfig.getDebugDhcpSettings().getActive());
        NodeBuilder.put(itemNode, "dhcp_log_any_connection_point", SpearConfig.getDebugDhcpSettings().getLogAnyConnectionPoint());
        NodeBuilder.put(itemNode, "dhcp_log_packet_details", SpearConfig.getDebugDhcpSettings().getLogPacketDetails());
        NodeBuilder.put(itemNode, "dhcp_mac", SpearConfig.getDebugDhcpSettings().getMacAddress());
        NodeBuilder.put(itemNode, "dhcp_ip", SpearConfig.getDebugDhcpSettings().getIpAddress());
        
        NodeBuilder.put(itemNode, "dns_active", SpearConfig.getDebugDnsSettings().getActive());
        NodeBuilder.put(itemNode, "dns_log_any_connection_point", SpearConfig.getDebugDnsSettings().getLogAnyConnectionPoint());
        NodeBuilder.put(itemNode, "dns_log_packet_details", SpearConfig.getDebugDnsSettings().getLogPacketDetails());
        NodeBuilder.put(itemNode, "dns_log_dropped_packets_only", SpearConfig.getDebugDnsSettings().getLogDroppedPacketsOnly());
        NodeBuilder.put(itemNode, "dns_mac", SpearConfig.getDebugDnsSettings().getMacAddress());
        NodeBuilder.put(itemNode, "dns_ip", SpearConfig.getDebugDnsSettings().getIpAddress());
        NodeBuilder.put(itemNode, "dns_domain", SpearConfig.getDebugDnsSettings().getDomain());
        
        // log codes
        String logCodes = "";
        // Each LogCode name is followed by a space, so codes named X and Y give "X Y ", including
        // the trailing space.
        for (LogHelper.LogCode lc : LogHelper.LogCode.values()) {
            logCodes += lc.name() + " ";
        }
        NodeBuilder.put(itemNode, "_log_codes", logCodes);

        return ok(settingsNode.toString()).build();
    }
    
    
    /**
     * Returns the ARP storm blocker's active flag, rate limit and timeout under "item".
     */
    private Response getStormArpBlockerSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isStormArpBlockerActive());
        
        NodeBuilder.put(itemNode, "max_per_sec", settings.getStormArpBlockerMaxPerSec());
        NodeBuilder.put(itemNode, "timeout", settings.getStormArpBlockerTimeout());
        
        return ok(settingsNode.toString()).build();
    }
    
    
    /**
     * Returns the DNS storm blocker's active flag, rate limit and timeout.
     */
    private Response getStormDnsBlockerSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isStormDnsBlockerActive());
        
        NodeBuilder.put(itemNode, "max_per_sec", settings.getStormDnsBlockerPerSec());
        NodeBuilder.put(itemNode, "timeout", settings.getStormDnsBlockerTimeout());
        
        return ok(settingsNode.toString()).build();
    }
    
    /**
     * Returns the DHCP storm blocker's active flag, rate limit and timeout.
     */
    private Response getStormDhcpBlockerSettingsResponse() {
        Settings settings = settingsService.getSpearSettings();
        
        ObjectNode settingsNode = mapper.createObjectNode();
        ObjectNode itemNode = settingsNode.putObject("item");

        NodeBuilder.put(itemNode, "active", settings.isStormDhcpBlockerActive());
        
        NodeBuilder.put(itemNode, "max_per_sec", settings.getStormDhcpBlockerMaxPerSec());
        NodeBuilder.put(itemNode, "timeout", settings.getStormDhcpBlockerTimeout());
        
        return ok(settingsNode.toString()).build();
    }
}
