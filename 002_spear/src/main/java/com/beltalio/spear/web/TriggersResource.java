/*
 * Serves REST endpoints under sc/api/1/triggers that list, fetch, create, update and delete
 * Trigger records as JSON. Create and update first pass the raw body through
 * validateTriggerRequest, which gathers field errors in an ErrorsBuilder; if there are any, an
 * error response is returned before anything is persisted. Every trigger sent back goes through
 * toJson, addLastStateToElement and applyAditionalInformation, so single items and list items
 * carry the same last-state data and switch/port warnings. The mapper and the database, devices
 * and elements services are not declared here and come from BaseResource.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.model.enums.TriggerType;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.math.BigDecimal;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/triggers")
public class TriggersResource extends BaseResource {

    /**
     * Only SWITCH_PORT triggers are checked. The port lookup runs only when the switch exists, so
     * at most one "_warning" is written: MISSING_SWITCH or MISSING_PORT. The node passed in is
     * changed in place and returned.
     */
    private ObjectNode applyAditionalInformation(ObjectNode on, Trigger trigger) {
        if (trigger.getType().equals(TriggerType.SWITCH_PORT)) {
            DataPathId dpid = DataPathId.valueOf(trigger.getSwitchEntity().getDpid());
            Boolean switchExist = devicesService.switchExist(dpid);
            if (!switchExist) {
                on.put("_warning", GeneralError.MISSING_SWITCH.toString());
            }
            if (switchExist && !devicesService.portExist(dpid, trigger.getPortNumber())) {
                on.put("_warning", GeneralError.MISSING_PORT.toString());
            }
        }
        return on;
    }

    /**
     * Loads the trigger by id, renders it the same way list items are rendered, and wraps it as
     * {"item": {...}}. getTrigger, createTrigger and updateTrigger all build their responses here.
     */
    private ObjectNode createTriggerItemNode(Long id) {
        Trigger trigger = databaseService.get(Trigger.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode triggerNode = trigger.toJson();
        addLastStateToElement(triggerNode, id, ElementType.TRIGGER);
        node.put("item", applyAditionalInformation(triggerNode, trigger));
        return node;
    }

    /**
     * Expects a body shaped {"data": {...}}. A null existingObject means a create; otherwise the
     * stored trigger is used for the rename rules. The caller decides what to do based on
     * eb.anyErrors().
     */
    private ErrorsBuilder validateTriggerRequest(String request, Trigger existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = parse(new ObjectMapper(), request, "Trigger data");
        ObjectNode triggerNode = (ObjectNode) root.get("data");
        // The name is required and must be one or more word characters. The type is required and
        // must be one of ValidationHelper.triggerTypes.
        FormFieldError nameValidationResult = ValidationHelper.validate(eb, triggerNode, "name", true, "^\\w+$");
        FormFieldError typeValidationResult = ValidationHelper.validate(eb, triggerNode, "type", true, ValidationHelper.triggerTypes);

        // The deeper name rules run only when the basic format check passed. The keyword check
        // comes first. A name such as "1abc" matches the word regex but still gets
        // MUST_BEGIN_WITH_LETTER.
        if (nameValidationResult == null) {
            String name = triggerNode.get("name").asText();
            if (elementsService.isKeyword(name)) {
                eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
            } else if (Character.isLetter(name.charAt(0))) {
                // On create, any existing element with the same name is a clash.
                if (existingObject == null) {
                    if (elementsService.checkNameExistence(name)) {
                        eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                    }
                } else {
                    // On update, both checks run only when the name changes, so keeping its own
                    // name never clashes with itself. A rename can add both NAME_USED_IN_CONDITION
                    // (the old name is still referenced) and ALREADY_EXIST.
                    Boolean nameChanged = !existingObject.getName().equals(name);
                    if (nameChanged && elementsService.isNameUsed(existingObject.getName())) {
                        eb.addFormError("name", FormFieldError.NAME_USED_IN_CONDITION);
                    }
                    if (nameChanged && elementsService.checkNameExistence(name)) {
                        eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                    }
                }
            } else {
                eb.addFormError("name", FormFieldError.MUST_BEGIN_WITH_LETTER);
            }
        }

        if (typeValidationResult == null) {
            String type = triggerNode.get("type").asText();

            // Only SWITCH_PORT adds required fields; other valid types need just name and type.
            if (type.equals("SWITCH_PORT")) {
                ValidationHelper.validate(eb, triggerNode, "switchID", true);
                ValidationHelper.validate(eb, triggerNode, "portNumber", true);
                FormFieldError switchPortTriggerTypeValidationResult = ValidationHelper.validate(eb, triggerNode, "eventType", true, ValidationHelper.switchPortTriggerTypes);

                if (switchPortTriggerTypeValidationResult == null) {
                    String eventType = triggerNode.get("eventType").asText();

                    // Event types not listed in this switch get no threshold checks.
                    switch (eventType) {
                        case "DOWNLOAD_ABOVE":
                        case "DOWNLOAD_BELOW":
                        case "UPLOAD_ABOVE":
                        case "UPLOAD_BELOW":
                        case "TRANSFER_ABOVE":
                        case "TRANSFER_BELOW":
                            ValidationHelper.validate(eb, triggerNode, "transferUnit", true, ValidationHelper.transferUnits);
                            // The activation value is required and must be digits only. The
                            // deactivation value is optional, but if it is given it must also be
                            // digits only.
                            FormFieldError activationValidation = ValidationHelper.validate(eb, triggerNode, "transferValueActivation", true, "^\\d+$");
                            FormFieldError deactivationValidation = ValidationHelper.validate(eb, triggerNode, "transferValueDeactivation", false, "^\\d+$");

                            // The thresholds are compared only when both values are well formed
                            // and a deactivation value is actually present.
                            if (activationValidation == null && deactivationValidation == null && ValidationHelper.isValuePresent(triggerNode, "transferValueDeactivation")) {
                                BigDecimal activationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueActivation"));
                                BigDecimal deactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueDeactivation"));

                                // For _ABOVE events deactivation may not exceed activation; for
                                // _BELOW events it may not be lower. Example: DOWNLOAD_ABOVE with
                                // activation 100 and deactivation 150 gives TOO_BIG, and
                                // UPLOAD_BELOW with 100 and 50 gives TOO_SMALL. Equal values pass.
                                if ((activationValue.compareTo(deactivationValue) == -1) && eventType.matches("(.*)_ABOVE")) {
                                    eb.addFormError("transferValueDeactivation", FormFieldError.TOO_BIG);
                                } else if ((activationValue.compareTo(deactivationValue) == 1) && eventType.matches("(.*)_BELOW")) {
                                    eb.addFormError("transferValueDeactivation", FormFieldError.TOO_SMALL);
                                }
                            }

                            break;
                        case "LOAD_ABOVE":
                        case "LOAD_BELOW":
                            // The percent pattern accepts "5", "5.5" and ".5", but rejects "5."
                            // and negative numbers.
                            FormFieldError loadActivationValidation = ValidationHelper.validate(eb, triggerNode, "loadPercentActivation", true, "^([0-9]*\\.[0-9]+|[0-9]+)$");
                            FormFieldError loadDeactivationValidation = ValidationHelper.validate(eb, triggerNode, "loadPercentDeactivation", false, "^([0-9]*\\.[0-9]+|[0-9]+)$");

                            if (loadActivationValidation == null && loadDeactivationValidation == null && ValidationHelper.isValuePresent(triggerNode, "loadPercentDeactivation")) {
                                BigDecimal activationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentActivation"));
                                BigDecimal deactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentDeactivation"));

                                // This uses the same direction rule as the transfer thresholds,
                                // matched on the exact event names.
                                if ((activationValue.compareTo(deactivationValue) == -1) && eventType.equals("LOAD_ABOVE")) {
                                    eb.addFormError("loadPercentDeactivation", FormFieldError.TOO_BIG);
                                } else if ((activationValue.compareTo(deactivationValue) == 1) && eventType.equals("LOAD_BELOW")) {
                                    eb.addFormError("loadPercentDeactivation", FormFieldError.TOO_SMALL);
                                }
                            }
                            break;
                    }
                }
            }
        }

        return eb;
    }

    /**
     * Each query parameter is a JSON string. If custom has names_only set to true, the method
     * returns id and name for every trigger and ignores filter and pagination.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTriggers(
            @QueryParam("pagination") String pagination,
            @QueryParam("filter") String filter,
            @QueryParam("custom") String custom
    ) {

        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        if (custom != null && !custom.isEmpty()) {
            ObjectNode customNode = JsonParser.parse(custom);

            Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");

            if (namesOnly != null && namesOnly) {
                List<Trigger> triggers = databaseService.getAll(Trigger.class);
                for (Trigger trigger : triggers) {
                    ObjectNode triggerNode = mapper.createObjectNode();
                    triggerNode.put("id", trigger.getId());
                    triggerNode.put("name", trigger.getName());
                    arrNode.add(triggerNode);
                }
                return ok(node.toString()).build();
            }
        }

        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            String search = NodeParser.getString(filterNode, "search");
            if (search != null) {
                // The search text becomes a LIKE match anywhere in the name; "sw" becomes "%sw%".
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
            }
        }

        // The count is taken with the filter applied but before pagination, so it is the total
        // number of matches across all pages.
        Long count = databaseService.count(Trigger.class, dqd);

        if (pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // maxPage is the last zero-based page index: 25 matches with limit 10 gives
            // max(0,24)/10 = 2, and 0 matches gives 0. The requested page is then clamped into [0,
            // maxPage].
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);
            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }
            addPaginationNode(node, limit, page, count);
            dqd.setPagination(page, limit);
        }

        // The search applies both the name filter and any pagination set above.
        List<Trigger> triggers = databaseService.search(Trigger.class, dqd);

        for (Trigger trigger : triggers) {
            ObjectNode triggerNode = trigger.toJson();
            addLastStateToElement(triggerNode, trigger.getId(), ElementType.TRIGGER);
            // List items receive the same last-state and warning data as single-item responses.
            arrNode.add(applyAditionalInformation(triggerNode, trigger));
        }

        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTrigger(@PathParam("id") Long id) {
        ObjectNode triggerNode = createTriggerItemNode(id);

        return ok(triggerNode.toString()).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTrigger(String request) {
        // Passing null selects the create rules, so the name must be unused by any element.
        ErrorsBuilder eb = validateTriggerRequest(request, null);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        // The body is parsed again here. Only its "data" object is copied onto the new trigger.
        JsonNode root = JsonParser.parse(request);

        Trigger trigger = new Trigger();
        trigger.fromJson(root.get("data"));

        databaseService.save(trigger);
        // The response is built by loading the trigger again by id, not from the in-memory object.
        ObjectNode triggerNode = createTriggerItemNode(trigger.getId());

        return ok(triggerNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTrigger(String request, @PathParam("id") Long id) {

        ObjectNode root = JsonParser.parse(request);

        // The stored trigger is passed to validation so the rename rules can compare against its
        // current name.
        Trigger existingTrigger = databaseService.get(Trigger.class, id);

        ErrorsBuilder eb = validateTriggerRequest(request, existingTrigger);

        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        // The trigger is loaded again and overwritten in place by fromJson, so only fields that
        // fromJson sets change before update.
        Trigger trigger = databaseService.get(Trigger.class, id);
        trigger.fromJson(root.get("data"));

        databaseService.update(trigger);
        ObjectNode triggerNode = createTriggerItemNode(trigger.getId());

        return ok(triggerNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTrigger(@PathParam("id") Long id) {

        // Deletion is refused with CANNOT_REMOVE_OBJECT_IN_USE while the trigger's name is still
        // in use. Otherwise its recorded state changes are removed first, then the trigger itself,
        // and an empty JSON object is returned.
        Trigger trigger = databaseService.get(Trigger.class, id);

        if (!elementsService.isNameUsed(trigger.getName())) {
            elementsService.deleteElementStateChanges(trigger.getId(), ElementType.TRIGGER);
            databaseService.delete(trigger);
        } else {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
        }

        return ok("{}").build();
    }
}
