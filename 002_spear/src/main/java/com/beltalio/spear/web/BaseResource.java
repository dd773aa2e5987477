/*
 * Base class for the REST resources. Every instance resolves its services from SpearContext
 * through field initialisers, so subclasses can use them without wiring of their own. Response
 * helpers give status 422 with a body for validation errors, and 501 and 500 without one. Other
 * helpers add a numeric lastState and a pagination object to JSON replies.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.rs.misc.ControllerResource;
import com.beltalio.spear.app.api.ActionsExecutor;
import com.beltalio.spear.app.api.DevicesService;
import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.app.api.LicenceService;
import com.beltalio.spear.app.api.MailService;
import com.beltalio.spear.app.api.NamesService;
import com.beltalio.spear.app.api.NetworkManager;
import com.beltalio.spear.app.api.SettingsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.manager.impl.SpearContext;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.topology.api.TopologyService;

import javax.ws.rs.core.Response;

public class BaseResource extends ControllerResource {

    /**
     * Each field is looked up when a resource instance is constructed, so SpearContext must
     * already hold these beans at that point.
     */
    protected ControllerService controllerService = SpearContext.getBean(ControllerService.class);
    protected LicenceService licenceService = SpearContext.getBean(LicenceService.class);
    protected ElementsService elementsService = SpearContext.getBean(ElementsService.class);
    protected DatabaseService databaseService = SpearContext.getBean(DatabaseService.class);
    protected DeviceInfoProvider deviceInfoProvider = SpearContext.getBean(DeviceInfoProvider.class);
    protected NamesService namesService = SpearContext.getBean(NamesService.class);
    protected MailService mailService = SpearContext.getBean(MailService.class);
    protected SettingsService settingsService = SpearContext.getBean(SettingsService.class);
    protected ActionsExecutor actionsExecutor = SpearContext.getBean(ActionsExecutor.class);
    protected DevicesService devicesService = SpearContext.getBean(DevicesService.class);
    protected TopologyService topologyService = SpearContext.getBean(TopologyService.class);
    protected NetworkManager networkManager = SpearContext.getBean(NetworkManager.class);

    /**
     * Shared by subclasses to create reply nodes.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    /**
     * Status 422 carries the JSON error body that subclasses build with ErrorsBuilder.
     */
    protected Response.ResponseBuilder error(String content) {
        return Response.status(422).entity(content);
    }

    protected Response.ResponseBuilder notImplemented() {
        return Response.status(501);
    }

    protected Response.ResponseBuilder internalError() {
        return Response.status(500);
    }

    /**
     * Encodes the three-valued state as an integer: null gives -1, true gives 1 and false gives 0.
     * Clients can then tell "never recorded" apart from "off".
     */
    protected void addLastStateToElement(ObjectNode on, Long id, ElementType type) {
        Boolean elementState = elementsService.getElementLastState(id, type);
        Integer state;
        if(elementState == null) {
            state = -1;
        } else {
            state = elementState ? 1 : 0;
        }
        on.put("lastState", state);
    }

    /**
     * Writes {"limit", "page", "all"} under "pagination" and replaces any existing key of that
     * name. This overload takes an Integer total.
     */
    protected void addPaginationNode(ObjectNode on, Integer limit, Integer page, Integer all) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode paginationNode = mapper.createObjectNode();
        paginationNode.put("limit", limit);
        paginationNode.put("page", page);
        paginationNode.put("all", all);
        on.put("pagination", paginationNode);
    }

    /**
     * Same as the Integer overload, for Long totals such as the count returned by
     * databaseService.count.
     */
    protected void addPaginationNode(ObjectNode on, Integer limit, Integer page, Long all) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode paginationNode = mapper.createObjectNode();
        paginationNode.put("limit", limit);
        paginationNode.put("page", page);
        paginationNode.put("all", all);
        on.put("pagination", paginationNode);
    }

}
