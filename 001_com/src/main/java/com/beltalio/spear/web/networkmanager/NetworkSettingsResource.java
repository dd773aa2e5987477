/*
 * Reads and changes the network settings entity through settingsService: the main tree, the
 * running state of networkManager, and the overall and per-port host limits. Each PUT parses the
 * body, checks the data object with a validation helper where one exists, saves only when
 * something changes, and answers with the same settings item every GET returns. In that item,
 * active reflects whether networkManager is running at that moment. Changing the main tree
 * restarts a running manager and refreshes broadcast flows, and starting is refused while a chosen
 * main tree is inactive.
 */
package com.beltalio.spear.web.networkmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.BaseResource;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("sc/api/1/networksettings")
public class NetworkSettingsResource extends BaseResource
{
    /**
     * The main_tree_id field is required in the data object; 0 is treated by updateMainTree as no
     * fixed tree.
     */
    private ErrorsBuilder validateMainTreeSettingsRequest(String request)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = JsonParser.parse(request);
        ObjectNode settingsNode = (ObjectNode) root.get("data");
        ValidationHelper.validate(eb, settingsNode, "main_tree_id",
            true);

        return eb;
    }

    /**
     * The bounds 0 and 999999 are passed to validateInteger for host_limit.
     */
    private ErrorsBuilder validateHostLimitSettingsRequest(String request)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = JsonParser.parse(request);
        ObjectNode settingsNode = (ObjectNode) root.get("data");
        ValidationHelper.validateInteger(eb, settingsNode, "host_limit", true, 0, 999999);

        return eb;
    }

    /**
     * Same bounds as the overall limit, applied to host_limit_per_port.
     */
    private ErrorsBuilder validateHostLimitPerPortSettingsRequest(String request)
    {
        ErrorsBuilder eb = new ErrorsBuilder();

        JsonNode root = JsonParser.parse(request);
        ObjectNode settingsNode = (ObjectNode) root.get("data");
        ValidationHelper.validateInteger(eb, settingsNode, "host_limit_per_port", true, 0, 999999);

        return eb;
    }

    @PUT
    @Path("main_tree")
    @Produces({ "application/json" })
    public Response updateMainTree(String request)
    {
        ObjectNode root = JsonParser.parse(request);
        ErrorsBuilder eb = validateMainTreeSettingsRequest(request);
        if (eb.anyErrors()) return error(eb.buildJson()).build();
        JsonNode settingsNode = root.get("data");
        NetworkSettingsEntity settings = settingsService.getNetworkSettings();

        Long mainTreeId = NodeParser.getLong(settingsNode,
            "main_tree_id");

        // Zero clears the main tree, which the log below reports as AUTO.
        if (mainTreeId.equals(0L))
        {
            settings.setMainTree(null);
            settingsService.updateNetworkSettings(settings);
            // Restarted only when already running, so a stopped manager stays stopped.
            if (networkManager.isRunning())
            {
                networkManager.restart();
            }
        }
        else
        {
            TreeEntity mainTree = databaseService.get(TreeEntity.class, mainTreeId);
            // An inactive tree is refused before the settings are touched, so nothing is saved or
            // restarted.
            if (!topologyService.isTreeActive(mainTree))
            {
                return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.MAIN_TREE_IS_INACTIVE)).build();
            }
            settings.setMainTree(mainTree);
            settingsService.updateNetworkSettings(settings);
            if (networkManager.isRunning())
            {
                networkManager.restart();
            }
        }

        // Re-read from settingsService so the log line names what was actually stored.
        TreeEntity tree = settingsService.getNetworkSettings().getMainTree();
        databaseLogger.info("Main tree has been set to " + (tree == null ? "AUTO" : tree.getName()));
        // Broadcast flows are refreshed after either branch, with null passed as the argument.
        flowService.refreshBroadcastFlows(null);

        return getMainTreeSettings();
    }

    @GET
    @Path("main_tree")
    @Produces("application/json")
    public Response getMainTreeSettings()
    {
        return getSettings();
    }

    @GET
    @Path("host_limit")
    @Produces("application/json")
    public Response getHostLimitSettings()
    {
        return getSettings();
    }

    @GET
    @Path("host_limit_per_port")
    @Produces("application/json")
    public Response getHostLimitPerPortSettings()
    {
        return getSettings();
    }

    @PUT
    @Path("active")
    @Produces("application/json")
    public Response updateActive(String request)
    {
        ObjectNode root = JsonParser.parse(request);
        JsonNode activeNode = root.get("data");
        // The active field must be present, since the returned Boolean is unboxed into a primitive
        // here.
        boolean active = NodeParser.getBoolean(activeNode,
            "active");
        // When the request matches the current state, nothing is started, stopped or saved.
        if (active != networkManager.isRunning())
        {
            if (active)
            {
                // With no main tree set, starting needs no tree check.
                if (settingsService.getNetworkSettings().getMainTree() != null)
                {
                    if (!topologyService.isTreeActive(settingsService.getNetworkSettings().getMainTree()))
                    {
                        return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.MAIN_TREE_IS_INACTIVE)).build();
                    }
                }
                networkManager.start();
            }
            else
            {
                networkManager.stop();
            }
            NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
            // The stored flag comes from isRunning after start or stop, so it records the outcome
            // rather than the requested value.
            networkSettings.setActive(networkManager.isRunning());
            settingsService.updateNetworkSettings(networkSettings);
        }
        return getActiveSettings();
    }

    @PUT
    @Path("host_limit")
    @Produces("application/json")
    public Response updateHostLimit(String request)
    {
        ObjectNode root = JsonParser.parse(request);
        ErrorsBuilder eb = validateHostLimitSettingsRequest(request);
        if (eb.anyErrors()) return error(eb.buildJson()).build();
        JsonNode activeNode = root.get("data");
        int hostLimit = NodeParser.getInteger(activeNode,
            "host_limit");
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        // Validation has already run, so the value is an integer that passed the validateInteger
        // bounds; the settings are written only when it differs from the stored limit.
        if (hostLimit != networkSettings.getHostLimit())
        {
            networkSettings.setHostLimit(hostLimit);
            settingsService.updateNetworkSettings(networkSettings);
        }
        return getActiveSettings();
    }

    @PUT
    @Path("host_limit_per_port")
    @Produces("application/json")
    public Response updateHostLimitPerPort(String request)
    {
        ObjectNode root = JsonParser.parse(request);
        ErrorsBuilder eb = validateHostLimitPerPortSettingsRequest(request);
        if (eb.anyErrors()) return error(eb.buildJson()).build();
        JsonNode activeNode = root.get("data");
        int hostLimit = NodeParser.getInteger(activeNode,
            "host_limit_per_port");
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        // Same write-on-change rule as updateHostLimit, for the per-port limit.
        if (hostLimit != networkSettings.getHostLimitPerPort())
        {
            networkSettings.setHostLimitPerPort(hostLimit);
            settingsService.updateNetworkSettings(networkSettings);
        }
        return getActiveSettings();
    }

    @GET
    @Path("active")
    @Produces("application/json")
    public Response getActiveSettings()
    {
        return getSettings();
    }

    /**
     * Builds {"item": {...settings fields, active}}, where the converter's active value is
     * overwritten with the live networkManager state.
     */
    private Response getSettings()
    {
        NetworkSettingsEntity settings = settingsService.getNetworkSettings();
        ObjectNode itemNode = mapper.createObjectNode();
        ObjectNode settingsNode = (ObjectNode) networkSettingsEntityConverter.toJson(settings);
        NodeBuilder.put(settingsNode, "active", networkManager.isRunning());
        itemNode.put("item", settingsNode);
        return ok(itemNode.toString()).build();
    }

}
