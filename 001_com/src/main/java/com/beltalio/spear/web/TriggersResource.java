/*
 * Serves a JSON REST API for listing, fetching, creating, updating and deleting Trigger entities,
 * using the mapper, databaseService, triggerConverter, elementsService and hpAdapterService
 * inherited from BaseResource. Create and update first run validateTriggerRequest, which gathers
 * every form error into an ErrorsBuilder; if any error is found, an error response is returned
 * before anything is converted or saved. Single-trigger responses come from createTriggerItemNode,
 * which reloads the entity, converts it and adds its last state. applyAditionalInformation then
 * adds a _warning when a SWITCH_PORT trigger's switch or port is not reported by hpAdapterService.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.entity.enums.TriggerType;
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
     * Applies aditional information to ObjectNode (if necessary), e.g. warning _warnings
     */
    private ObjectNode applyAditionalInformation(ObjectNode on, Trigger trigger) {
        // Only SWITCH_PORT triggers are checked against the adapter; every other type comes back
        // unchanged.
        if (trigger.getType().equals(TriggerType.SWITCH_PORT)) {
            DataPathId dpid = trigger.getSwitchEntity().getDpid();
            Boolean switchExist = hpAdapterService.switchExist(dpid);
            if (!switchExist) {
                on.put("_warning", GeneralError.MISSING_SWITCH.toString());
            }
            // The port is looked up only when the switch exists, so a node carries at most one
            // _warning, and MISSING_SWITCH wins over MISSING_PORT.
            if (switchExist) {
                if (!hpAdapterService.portExist(dpid, trigger.getPortNumber())) {
                    on.put("_warning", GeneralError.MISSING_PORT.toString());
                }
            }
        }
        // The same node passed in is returned, modified in place, so callers can chain it straight
        // into an array or parent node.
        return on;
    }

    /**
     * Generates Jackson's ObjectNode with information about single trigger Does not perform additional checks of
     * existence
     */
    private ObjectNode createTriggerItemNode(Long id) {
        // Reloads from the database by id, so after create or update the response shows the stored
        // record rather than the request body.
        Trigger trigger = databaseService.get(Trigger.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode triggerNode = (ObjectNode) triggerConverter.toJson(trigger);
        addLastStateToElement(triggerNode, id);
        // The last state is added before the warnings, and the result is wrapped as {"item":
        // {...}}.
        node.put("item", applyAditionalInformation(triggerNode, trigger));
        return node;
    }

    /**
     * Validates json from Trigger creation/modification requests
     *
     * @param existingObject existing object (null if no object exists yet)
     */
    private ErrorsBuilder validateTriggerRequest(String request, Trigger existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        // All trigger fields are read from the "data" object of the request, the same node later
        // given to triggerConverter.
        ObjectNode triggerNode = (ObjectNode) root.get("data");

        // [1] Check name
        FormFieldError nameValidationResult = ValidationHelper.validate(eb, triggerNode, "name", true, "^\\w+$");

        // [2] Check type
        FormFieldError typeValidationResult = ValidationHelper.validate(eb, triggerNode, "type", true, ValidationHelper.triggerTypes);

        // [3] Check name uniqueness (not performed if name contains errors)
        if (nameValidationResult == null) {
            // Runs only when ValidationHelper reported no error for the name against the pattern
            // ^\w+$.
            String name = NodeParser.getString(triggerNode, "name");
            // The keyword check comes first, so a keyword name gets IS_A_KEYWORD and no other name
            // error.
            if (elementsService.isKeyword(name)) {
                eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
            } else if (Character.isLetter(name.charAt(0))) { // first char in Name must be a letter
                if (existingObject == null) { // this is CREATE operation
                    // check uniqueness
                    if (elementsService.checkNameExistence(name)) {
                        eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                    }
                } else { // this is UPDATE operation
                    // Compared with the stored name, so an update that keeps the same name skips
                    // both checks below and does not report its own name as ALREADY_EXIST.
                    Boolean nameChanged = !existingObject.getName().equals(name);
                    // if name is changed, then it must not be used in any condition
                    if (nameChanged) {
                        // Tests the current stored name, not the new one: a rename is refused
                        // while isNameUsed reports the old name as used.
                        if (elementsService.isNameUsed(existingObject.getName())) {
                            eb.addFormError("name", FormFieldError.NAME_USED_IN_CONDITION);
                        }
                    }
                    // check uniqueness if name has changed
                    if (nameChanged && elementsService.checkNameExistence(name)) {
                        // Both NAME_USED_IN_CONDITION and ALREADY_EXIST can be added for the same
                        // field in one request.
                        eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                    }
                }
            } else {
                eb.addFormError("name", FormFieldError.MUST_BEGIN_WITH_LETTER);
            }
        }

        // [4] Perform specific checks
        if (typeValidationResult == null) {
            // Type-specific checks run only when the type passed the triggerTypes check, so no
            // specific checks are made for an invalid type.
            String type = NodeParser.getString(triggerNode, "type");
            // Types other than SWITCH_PORT and ROUTER get no further checks here.
            if (type.equals("SWITCH_PORT")) {
                // 1. SwitchID is required
                ValidationHelper.validate(eb, triggerNode, "switchID", true);
                // 2. portNumber is required
                ValidationHelper.validate(eb, triggerNode, "portNumber", true);
                // 3. eventType is required
                FormFieldError switchPortTriggerTypeValidationResult = ValidationHelper.validate(eb, triggerNode, "eventType", true,
                                                                                                  ValidationHelper.switchPortTriggerTypes);

                // Load-specific checks
                if (switchPortTriggerTypeValidationResult == null) {
                    String eventType = NodeParser.getString(triggerNode, "eventType");
                    // Event types not listed in the cases below pass through with no extra checks.
                    switch (eventType) {
                        case "LOAD_ABOVE":
                        case "LOAD_BELOW":
                            // The pattern accepts "12", "12.5" and ".5", but not "5." or negative
                            // values; activation is required and deactivation is optional.
                            FormFieldError loadActivationValidation = ValidationHelper.validate(eb, triggerNode, "loadPercentActivation", true,
                                                                                                "^([0-9]*\\.[0-9]+|[0-9]+)$");
                            FormFieldError loadDeactivationValidation = ValidationHelper.validate(eb, triggerNode, "loadPercentDeactivation", false,
                                                                                                  "^([0-9]*\\.[0-9]+|[0-9]+)$");
                            // The comparison runs only when both values match the pattern, so the
                            // BigDecimal constructors below always get parseable text.
                            if (loadActivationValidation == null && loadDeactivationValidation == null) {
                                // LOAD_ABOVE - deactivation val greater than activation val - error
                                // LOAD_BELOW - deactivation val smaller than activation val - error
                                if (ValidationHelper.isValuePresent(triggerNode, "loadPercentDeactivation")) {
                                    BigDecimal activationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentActivation"));
                                    BigDecimal deactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentDeactivation"));
                                    // BigDecimal.compareTo returns -1, 0 or 1 and ignores scale,
                                    // so "80" and "80.0" are equal and pass. With LOAD_ABOVE,
                                    // activation 80 and deactivation 90, the result is -1 and
                                    // TOO_BIG is reported.
                                    if (activationValue.compareTo(deactivationValue) == -1 && eventType.equals("LOAD_ABOVE")) {
                                        eb.addFormError("loadPercentDeactivation", FormFieldError.TOO_BIG);
                                        // This break leaves the whole switch, so the second
                                        // comparison is skipped; at most one of the two can hold
                                        // anyway.
                                        break;
                                    }
                                    // With LOAD_BELOW, activation 20 and deactivation 10, the
                                    // result is 1 and TOO_SMALL is reported.
                                    if (activationValue.compareTo(deactivationValue) == 1 && eventType.equals("LOAD_BELOW")) {
                                        eb.addFormError("loadPercentDeactivation", FormFieldError.TOO_SMALL);
                                        break;
                                    }
                                }
                            }
                            break;
                        // Transfer-specific checks
                        case "UPLOAD_ABOVE":
                        case "UPLOAD_BELOW":
                        case "DOWNLOAD_ABOVE":
                        case "DOWNLOAD_BELOW":
                        case "TRANSFER_ABOVE":
                        case "TRANSFER_BELOW":
                            // The transferUnit result is not kept, because the value comparison
                            // below does not depend on the unit.
                            ValidationHelper.validate(eb, triggerNode, "transferUnit", true, ValidationHelper.transferUnits);
                            // Transfer values must be whole non-negative digit strings; "1.5"
                            // fails here even though load percentages allow decimals.
                            FormFieldError activationValidation = ValidationHelper.validate(eb, triggerNode, "transferValueActivation", true, "^\\d+$");
                            FormFieldError deactivationValidation = ValidationHelper.validate(eb, triggerNode, "transferValueDeactivation", false,
                                                                                              "^\\d+$");
                            if (activationValidation == null && deactivationValidation == null) {
                                // (*)_ABOVE - deactivation val greater than activation val - error
                                // (*)_BELOW - deactivation val smaller than activation val - error
                                if (ValidationHelper.isValuePresent(triggerNode, "transferValueDeactivation")) {
                                    BigDecimal activationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueActivation"));
                                    BigDecimal deactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueDeactivation"));
                                    // The regex matches UPLOAD_ABOVE, DOWNLOAD_ABOVE and
                                    // TRANSFER_ABOVE. For example, activation 100 with
                                    // deactivation 200 gives -1, so TOO_BIG is reported.
                                    if (activationValue.compareTo(deactivationValue) == -1 && eventType.matches("(.*)_ABOVE")) {
                                        eb.addFormError("transferValueDeactivation", FormFieldError.TOO_BIG);
                                        break;
                                    }
                                    // For example, DOWNLOAD_BELOW with activation 100 and
                                    // deactivation 50 gives 1, so TOO_SMALL is reported.
                                    if (activationValue.compareTo(deactivationValue) == 1 && eventType.matches("(.*)_BELOW")) {
                                        eb.addFormError("transferValueDeactivation", FormFieldError.TOO_SMALL);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            } else if (type.equals("ROUTER")) {
                // 1. RouterID is required
                ValidationHelper.validate(eb, triggerNode, "routerID", true);
                // 2. EventType is required
                FormFieldError routerTriggerTypeValidationResult = ValidationHelper.validate(eb, triggerNode, "eventType", true,
                                                                                              ValidationHelper.routerTriggerTypes);

                // WAN Quality checks
                if (routerTriggerTypeValidationResult == null) {
                    String eventType = NodeParser.getString(triggerNode, "eventType");
                    switch (eventType) {
                        case "WAN_QUALITY_ABOVE":
                        case "WAN_QUALITY_BELOW":
                            // Activation is required and must be an integer from 0 to 100;
                            // deactivation below is optional with the same range.
                            FormFieldError activationValidation = ValidationHelper.validateInteger(eb, triggerNode, "wanQualityValueActivation", true, 0, 100);
                            FormFieldError deactivationValidation = ValidationHelper.validateInteger(eb, triggerNode, "wanQualityValueDeactivation", false, 0, 100);

                            // Presence is tested before the validation results here, the reverse
                            // of the switch-port branches, but the outcome is the same: both must
                            // be present and valid.
                            if (ValidationHelper.isValuePresent(triggerNode, "wanQualityValueDeactivation")) {
                                if (activationValidation == null && deactivationValidation == null) {
                                    // WAN_QUALITY_ABOVE - deactivation value cannot be greater than activation value
                                    // WAN_QUALITY_BELOW - deactivation value cannot be smaller than activation value
                                    int activation = NodeParser.getInteger(triggerNode, "wanQualityValueActivation");
                                    int deactivation = NodeParser.getInteger(triggerNode, "wanQualityValueDeactivation");
                                    // Plain int comparison: WAN_QUALITY_ABOVE with activation 60
                                    // and deactivation 70 gives TOO_BIG, while equal values pass.
                                    if (eventType.endsWith("_ABOVE") && activation < deactivation) {
                                        eb.addFormError("wanQualityValueDeactivation", FormFieldError.TOO_BIG);
                                        break;
                                    }
                                    // For example, WAN_QUALITY_BELOW with activation 30 and
                                    // deactivation 20 gives TOO_SMALL.
                                    if (eventType.endsWith("_BELOW") && deactivation < activation) {
                                        eb.addFormError("wanQualityValueDeactivation", FormFieldError.TOO_SMALL);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        // The builder is returned even when it is empty; callers decide by calling anyErrors().
        return eb;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTriggers(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom) {
        // The response is {"items": [...]}, plus a pagination node when paging is requested.
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        // Custom part
        if (custom != null && !custom.isEmpty()) {
            ObjectNode customNode = JsonParser.parse(custom);
            Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
            // A missing names_only flag yields null and is treated as false.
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

        // The same query details are used for the count and the search, so the total reflects the
        // name filter.
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        // Filters
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            // search name
            String search = NodeParser.getString(filterNode, "search");
            if (search != null) {
                // Wrapped in % on both sides for a substring LIKE match, so search "sw" matches
                // "sw1" and "my_sw".
                dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
            }
        }

        // Count
        Long count = databaseService.count(Trigger.class, dqd);

        // Make query
        // Apply pagination - this can change value of page
        if ((pagination != null) && (!pagination.isEmpty())) {
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // Pages are zero-based, and the long integer division already truncates, so floor
            // changes nothing. For example, count 25 and limit 10 give 24/10 = 2, so pages are 0
            // to 2; count 0 gives maxPage 0. Limit must be a positive integer.
            Integer maxPage = (int) Math.floor(Math.max(count - 1, 0) / limit);
            // Out-of-range pages are clamped: -3 becomes 0, and 7 becomes 2 in the example above.
            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }
            // The pagination node reports the clamped page, so clients see the page actually
            // returned.
            addPaginationNode(node, limit, page, count);
            dqd.setPagination(page, limit);
        }
        // Without pagination, every trigger matching the filter is returned.
        List<Trigger> triggers = databaseService.search(Trigger.class, dqd);
        // Get data
        for (Trigger trigger : triggers) {
            ObjectNode triggerNode = (ObjectNode) triggerConverter.toJson(trigger);
            addLastStateToElement(triggerNode, trigger.getId());
            // Each list item gets the same last-state and warning decoration as a single fetch.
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

        // Passing null selects the create rules in validation, which require the name not to exist
        // yet.
        ErrorsBuilder eb = validateTriggerRequest(request, null);
        if (eb.anyErrors()) { // input is not valid
            return error(eb.buildJson()).build();
        }

        // The request is parsed again here; validation parsed it separately through NodeParser.
        JsonNode root = JsonParser.parse(request);
        Trigger trigger = triggerConverter.fromJson(root.get("data"));
        databaseService.save(trigger);
        // The response is rebuilt from the stored record by the trigger's id after saving.
        ObjectNode triggerNode = this.createTriggerItemNode(trigger.getId());
        return ok(triggerNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTrigger(String request, @PathParam("id") Long id) {
        // Parsed before validation so its "data" node can be handed to the converter once
        // validation passes.
        ObjectNode root = JsonParser.parse(request);

        Trigger existingTrigger = databaseService.get(Trigger.class, id);
        // Passing the stored trigger selects the update rules, so an unchanged name is accepted
        // and a rename of a name in use is refused.
        ErrorsBuilder eb = validateTriggerRequest(request, existingTrigger);
        if (eb.anyErrors()) { // input is not valid
            return error(eb.buildJson()).build();
        }
        // Loaded again after validation; the two-argument fromJson takes this entity and the data
        // node, and its result is what gets updated.
        Trigger trigger = databaseService.get(Trigger.class, id);
        trigger = triggerConverter.fromJson(trigger, root.get("data"));
        databaseService.update(trigger);

        ObjectNode triggerNode = this.createTriggerItemNode(trigger.getId());
        return ok(triggerNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTrigger(@PathParam("id") Long id) {
        Trigger trigger = databaseService.get(Trigger.class, id);
        // Check if it is used in any condition
        if (!elementsService.isNameUsed(trigger.getName())) {
            elementsService.deleteElementStateChanges(trigger);
            databaseService.delete(trigger);
            // A successful delete returns an empty JSON object.
            return ok("{}").build();
        }
        // Unlike create and update, which return per-field errors, a blocked delete returns a
        // general alert.
        return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
    }

}
