/*
 * Serves the REST endpoints for actions: listing with name search, condition filters and
 * pagination, reading one action, creating, updating or toggling one, and deleting it. Writes are
 * checked in two stages. validateActionRequest covers the top-level fields and options. For
 * ADD_FLOW actions, validateFlowActions then checks each flowActionTypes entry. Entities are read
 * through databaseService and written through elementsService, then rendered by actionConverter.
 * Most paths add the last state, and applyAditionalInformation attaches a "_warning" when
 * hpAdapterService does not report the referenced switch or output port. Create and update both
 * finish by re-reading the stored action through createActionItemNode.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.QAction;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

@Path("sc/api/1/actions")
public class ActionsResource extends BaseResource {

    /**
     * Applies additional information (warnings) to action node
     * @param on Action node
     * @param action Action entity
     * @return Action node with additional information
     */
    private ObjectNode applyAditionalInformation(final ObjectNode on, final Action action) {
        // Only ADD_FLOW actions get warnings; any other type returns the node untouched. Both
        // warnings share the single "_warning" key, so a later put replaces an earlier value.
        if (action.getType().equals(ActionType.ADD_FLOW)) {
            DataPathId dpid = action.getSwitchEntity().getDpid();

            Boolean switchExist = hpAdapterService.switchExist(dpid);

            if (!switchExist) { //Produce low-level warning when switch is missing
                on.put("_warning", GeneralError.MISSING_SWITCH.toString());
            }

            // Each flow action is treated as an object node; only entries whose type is FORWARD
            // are checked, using their outputPortNumber.
            for(JsonNode jsonNode : action.getFlowActions()) {
                ObjectNode flowActionNode = (ObjectNode)jsonNode;
                if (NodeParser.getString(flowActionNode, "type").equals("FORWARD")) { //Produce low-level warning when port is missing
                    Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");

                    // Ports are looked up only when the switch exists, so an absent switch yields
                    // MISSING_SWITCH alone. Several missing ports just write the same MISSING_PORT
                    // value again.
                    if (switchExist && !hpAdapterService.portExist(dpid, port)) {
                        on.put("_warning", GeneralError.MISSING_PORT.toString());
                    }
                }
            }
        }

        return on;
    }

    /**
     * Creates the single item JSON for action
     * @param id action id
     * @return ObjectNode for action
     */
    private ObjectNode createActionItemNode(Long id) {
        Action action = databaseService.get(Action.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode actionNode = (ObjectNode)actionConverter.toJson(action);

        // Last state is added to the converted node before warnings, and the result is wrapped as
        // {"item": ...}, the shape returned by getAction, createAction and updateAction.
        addLastStateToElement(actionNode, id);

        node.put("item", applyAditionalInformation(actionNode, action));

        return node;
    }

    /**
     * Validates FlowActions.
     * @param actionNode Action node
     * @param flowActionsArray Flow actions array node
     * @return Map<Integer, ErrorsBuilder> where key is index of flow action array element and value is ErrorsBuilder of this array element.
     *      Returns NULL if no errors have been found!
     */
    private Map<Integer, ErrorsBuilder> validateFlowActions(final ObjectNode actionNode,  final ArrayNode flowActionsArray) {
        // Every flow action gets an entry keyed by its position, including entries without errors,
        // so the caller can place each error set at the matching index. For example, three entries
        // where only the second fails give keys 0, 1 and 2 and a non-null map.
        Map<Integer, ErrorsBuilder> errors = new HashMap<>();
        int i = 0;
        boolean hasErrors = false;

        for(JsonNode flowActionNode : flowActionsArray) {
            ObjectNode flowActionObjectNode = (ObjectNode)flowActionNode;
            ErrorsBuilder flowActionErrorsBuilder = validateFlowActionNode(actionNode, flowActionObjectNode);

            if (flowActionErrorsBuilder.anyErrors()) {
                hasErrors = true;
            }
            errors.put(i++, flowActionErrorsBuilder);
        }

        // A null result means no entry had errors; callers test for null rather than for an empty
        // map.
        if (hasErrors) {
            return errors;
        }
        return null;
    }

    /**
     * Validates single flow action node inside a Action node.
     * @param actionNode Action node
     * @param flowActionNode Single flow action node
     * @return ErrorsBuilder for this single flow action node
     */
    private ErrorsBuilder validateFlowActionNode(final ObjectNode actionNode, final ObjectNode flowActionNode) {
        ErrorsBuilder flowActionErrorsBuilder = new ErrorsBuilder();
        // Type-specific checks run only when the type field itself passed, since the switch below
        // needs a usable string.
        FormFieldError typeValidationResult = ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode, "type", true);

        if (typeValidationResult == null) {
            String type = NodeParser.getString(flowActionNode, "type");
                // Types without a case, including any unrecognised string, get no further checks
                // here.
                switch (type){
                    case "SET_DEST_MAC":
                        ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode, "setDestMAC", true, ValidationPattern.MAC_ADDRESS);
                        break;
                    case "FORWARD":
                        ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode, "outputPortNumber", true);
                        break;
                    case "COPY_PACKET_TO_VLAN":
                        ValidationHelper.validateInteger(flowActionErrorsBuilder, flowActionNode, "newVlan", true, 0, 4096);
                        break;
                    case "GOTO_TABLE":
                        FormFieldError tableValidationResult = ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode, "gotoTable", true);
                        // The jump target must be strictly greater than the action's own table:
                        // with table 2, gotoTable 2 gives TOO_SMALL and gotoTable 3 passes. The
                        // table field was already required by validateActionRequest, which the
                        // callers run first.
                        if (tableValidationResult == null &&
                                NodeParser.getInteger(flowActionNode, "gotoTable") <= NodeParser.getInteger(actionNode, "table")) {
                            flowActionErrorsBuilder.addFormError("gotoTable",  FormFieldError.TOO_SMALL);
                        }
                }
        }
        return flowActionErrorsBuilder;
    }

    /**
     * Performs the input validation for action
     * @param request request body
     * @param existingObject action being updated, null when creating
     * @return ErrorsBuilder holding the validation errors found
     */
    private ErrorsBuilder validateActionRequest(final String request, final Action existingObject) {
        // Errors accumulate in one builder, so the client receives every field error at once
        // instead of only the first.
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        // All fields are read from the request's "data" object.
        ObjectNode actionNode = (ObjectNode) root.get("data");

        // The name must be one or more word characters: "flow_1" passes, "flow-1" does not.
        FormFieldError nameValidationResult = ValidationHelper.validate(eb, actionNode, "name", true, "^\\w+$");
        FormFieldError typeValidationResult = ValidationHelper.validate(eb, actionNode, "type", true, ValidationHelper.actionTypes);

        if (nameValidationResult == null) {
            String name = NodeParser.getString(root.get("data"), "name");

            // On create, any existing name is rejected. On update, the name is checked only when
            // it differs from the stored one, so saving an action under its own name passes.
            if (existingObject == null) { //Create case

                if (elementsService.checkNameExistence(name)) {
                    eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                }
            } else { //Update case
                Boolean nameChanged = !existingObject.getName().equals(name);
                if (nameChanged && elementsService.checkNameExistence(name)) {
                    eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                }
            }
        }

        //Options
        boolean syslogActive = NodeParser.getBooleanSafe(actionNode, "syslog_active");
        // Each output option's fields are required only while its matching _active flag is set.
        if (syslogActive) {
            ValidationHelper.validate(eb, actionNode, "syslog_message", true);
        }

        boolean dblogActive = NodeParser.getBooleanSafe(actionNode, "dblog_active");
        if (dblogActive) {
            ValidationHelper.validate(eb, actionNode, "dblog_message", true);
        }

        boolean emailActive = NodeParser.getBooleanSafe(actionNode, "email_active");
        if (emailActive) {
            ValidationHelper.validate(eb, actionNode, "email_recipient", true, ValidationPattern.EMAIL);
            ValidationHelper.validate(eb, actionNode, "email_subject", true);
            ValidationHelper.validate(eb, actionNode, "email_content", true);
        }

        // Type-specific rules run only for a type that passed the actionTypes check. Only ADD_FLOW
        // has rules here; other types pass with the common checks alone.
        if (typeValidationResult == null) {
            String type = NodeParser.getString(actionNode, "type");
            switch (type){
                case "ADD_FLOW":
                    ValidationHelper.validate(eb, actionNode, "switchID", true);
                    ValidationHelper.validateInteger(eb, actionNode, "priority", true, 0, 65535);
                    ValidationHelper.validate(eb, actionNode, "table", true);
                    ValidationHelper.validate(eb, actionNode, "matchSrcMAC", false, ValidationPattern.MAC_ADDRESS);
                    ValidationHelper.validate(eb, actionNode, "matchDstMAC", false, ValidationPattern.MAC_ADDRESS);
                    ValidationHelper.validate(eb, actionNode, "matchSrcIP", false, ValidationPattern.IP_ADDRESS);
                    ValidationHelper.validate(eb, actionNode, "matchDstIP", false, ValidationPattern.IP_ADDRESS);
                    ValidationHelper.validate(eb, actionNode, "matchSrcIPMask", false, ValidationPattern.IP_ADDRESS_MASK);
                    ValidationHelper.validate(eb, actionNode, "matchDstIPMask", false, ValidationPattern.IP_ADDRESS_MASK);
                    ValidationHelper.validateInteger(eb, actionNode, "matchSrcPort", false, 0, 65535);
                    ValidationHelper.validateInteger(eb, actionNode, "matchDstPort", false, 0, 65535);
                    ValidationHelper.validate(eb, actionNode, "transportProtocol", true, ValidationHelper.transportProtocols);
                    ValidationHelper.validateInteger(eb, actionNode, "vlan", false, 0, 4096);

                    // An ADD_FLOW needs a non-empty flowActionTypes array, reported as a general
                    // error. Per-entry errors come later from validateFlowActions.
                    if (!NodeParser.hasNoEmptyArray(actionNode, "flowActionTypes")) {
                        eb.setFormGeneralError(GeneralError.MISSING_FLOW_ACTIONS);
                    }
                    break;
            }
        }

        return eb;
    }

    /**
     * Compatibility check for action; currently reports no incompatibility.
     * @param action Action entity
     * @return null if an action is compatible, GeneralError otherwise.
     */
    private GeneralError checkActionCompatibility(final Action action) {
        // Both enabling and full updates call this check, and any non-null result blocks either
        // one with an alert.
        return null;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllActions(@QueryParam("pagination") String pagination,
                                  @QueryParam("filter") String filter,
                                  @QueryParam("custom") String custom) {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        // names_only returns just id and name for all actions in the order getAll yields them. It
        // skips last state, warnings, filtering and pagination.
        if (custom != null && !custom.isEmpty()) {
            ObjectNode customNode = JsonParser.parse(custom);

            Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
            if (namesOnly != null && namesOnly) {
                List<Action> actions = databaseService.getAll(Action.class);
                for (Action action : actions) {
                    ObjectNode actionNode = mapper.createObjectNode();
                    actionNode.put("id", action.getId());
                    actionNode.put("name", action.getName());

                    arrNode.add(actionNode);
                }

                return ok(node.toString()).build();
            }
        }

        QAction qAction = QAction.action;
        // The default listing is sorted by name ascending; the search and pagination steps below
        // narrow this same query.
        JPAQuery query = databaseService.getQuery().from(qAction).orderBy(qAction.name.asc());

        if (filter != null && !filter.isEmpty()) { //Additional filtering
            ObjectNode filterNode = JsonParser.parse(filter);

            // Condition filters bypass the query: they return full action nodes with warnings but
            // without last state, ordering, count or pagination. The id is read as a string and
            // parsed with Long.valueOf, so a non-numeric value throws NumberFormatException.
            if (ValidationHelper.isValuePresent(filterNode, "condition_id")) {
                //Select all actions assigned to condition
                Long conditionId = Long.valueOf(NodeParser.getString(filterNode, "condition_id"));
                Condition condition = databaseService.get(Condition.class, conditionId);

                for (Action action : condition.getActions()) {
                    arrNode.add(applyAditionalInformation((ObjectNode) actionConverter.toJson(action), action));
                }

                return ok(node.toString()).build();
            } else if (ValidationHelper.isValuePresent(filterNode, "not_condition_id")) {
                //Select all actions NOT assigned to condition
                Long conditionId = Long.valueOf(NodeParser.getString(filterNode, "not_condition_id"));
                Condition condition = databaseService.get(Condition.class, conditionId);

                // The complement is computed in memory by testing each stored action against the
                // condition's action collection.
                List<Action> allActions = databaseService.getAll(Action.class);
                for (Action action : allActions) {
                    if (!condition.getActions().contains(action)) {
                        arrNode.add(applyAditionalInformation((ObjectNode) actionConverter.toJson(action), action));
                    }
                }

                return ok(node.toString()).build();
            } else { //Other filtering
                String search = NodeParser.getString(filterNode, "search");
                if (search != null) {
                    // The search is a case-insensitive substring match on the name; for example,
                    // "FLOW" matches "add_flow_1".
                    query.where(qAction.name.containsIgnoreCase(search));
                }
            }
        }

        // The count is taken after filtering but before offset and limit, so the total covers all
        // matches rather than one page.
        Long count = query.count();

        if (pagination != null && !pagination.isEmpty()) { //Limits
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode,"page");
            Integer limit = NodeParser.getInteger(paginationNode,"limit");
            // count is a Long, so (count - 1) / limit is already whole-number division before
            // Math.floor. For example, 25 rows with limit 10 give maxPage 2, so a requested page 5
            // is served as page 2 with offset 20.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);
            // Negative pages clamp to 0 and pages past the end clamp to the last page, so
            // out-of-range requests still return rows.
            if (page < 0 ) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }

            // addPaginationNode receives the clamped page, so the response reports the page
            // actually served.
            addPaginationNode(node, limit, page, count);

            //Set the offset value and the fetch rows for the query
            query.offset(page * limit);
            query.limit(limit);
        }

        //Get the data
        List<Action> actions = query.list(qAction);
        // Each listed row gets last state and warnings, the same content as the single-item
        // response.
        for (Action action : actions) {
            ObjectNode actionNode = (ObjectNode) actionConverter.toJson(action);
            addLastStateToElement(actionNode, action.getId());
            arrNode.add(applyAditionalInformation(actionNode, action));
        }

        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAction(@PathParam("id") Long id) {
        ObjectNode actionNode = createActionItemNode(id);

        return ok(actionNode.toString()).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAction(String request) {
        // Top-level errors are returned first; flow action entries are checked only once the rest
        // of the request is valid.
        ErrorsBuilder eb = validateActionRequest(request, null);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        JsonNode root = NodeParser.parse(request);


        ObjectNode actionNode = (ObjectNode) root.get("data");

        // This is reached only when validation found no errors, so the type string has passed the
        // actionTypes check before valueOf.
        if (ActionType.valueOf(NodeParser.getString(root.get("data"), "type")).equals(ActionType.ADD_FLOW)) {
            ArrayNode flowActionsNode = NodeParser.getArray(actionNode, "flowActionTypes");
            Map<Integer, ErrorsBuilder> flowActionsValidations = validateFlowActions(actionNode, flowActionsNode);
            if (flowActionsValidations != null) {
                ObjectNode rootErrors = mapper.createObjectNode();
                ObjectNode errors = rootErrors.putObject("errors");
                ObjectNode formErrors = errors.putObject("form");
                ArrayNode flowActionsErrors = formErrors.putArray("flowActionTypes");

                // Each flow action's form errors are inserted into errors.form.flowActionTypes at
                // that flow action's index. Entries without errors are included, so the client can
                // match errors to rows.
                for (Map.Entry<Integer, ErrorsBuilder> validation : flowActionsValidations.entrySet()) {
                    flowActionsErrors.insert(validation.getKey(),
                            validation.getValue().buildFormErrorsNode());
                }
                return error(rootErrors.toString()).build();
            }
        }

        // The entity is built from the raw data node; the response is then rebuilt from the stored
        // action by its id.
        Action action = actionConverter.fromJson(root.get("data"));
        elementsService.createAction(action);

        //Return consistent network element
        ObjectNode actionItemNode = createActionItemNode(action.getId());
        return ok(actionItemNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAction(String request, @PathParam("id") Long id) {

        ObjectNode root = NodeParser.parse(request);

        // The existing action is loaded before validation because both the set_enabled shortcut
        // and the name uniqueness check need it.
        Action existingAction = databaseService.get(Action.class, id);

        //Special actions handling
        if (ValidationHelper.isValuePresent(root, "action")) {
            String action = NodeParser.getString(root, "action");

            // set_enabled skips full validation and changes only the enabled flag. Any other
            // action value falls through to a normal update.
            switch (action) {
                case "set_enabled":
                    // Jackson's path yields a missing node for an absent field, and its asInt is
                    // 0. So only an explicit 1 enables; any other value disables.
                    Integer enabledValue = root.get("data").path("enabled").asInt();
                    Boolean enabled = enabledValue == 1;

                    if (enabled) {
                        GeneralError compatibilityCheck = checkActionCompatibility(existingAction);

                        if (compatibilityCheck != null) {
                            return error(ErrorsBuilder.buildErrorAlertJson(compatibilityCheck)).build();
                        }
                    }

                    existingAction.setEnabled(enabled);
                    // Enabling clears disabledByTopoChangeDate; disabling leaves that date as it
                    // was.
                    if (enabled) {
                        existingAction.setDisabledByTopoChangeDate(null);
                    }

                    // The toggle is saved with databaseService.update directly, whereas the full
                    // update goes through elementsService.updateAction.
                    databaseService.update(existingAction);

                    return ok(createActionItemNode(id).toString()).build();
            }
        }

        ErrorsBuilder eb = validateActionRequest(request, existingAction);
        if (eb.anyErrors()) {
            return error(eb.buildJson()).build();
        }

        ObjectNode actionNode = (ObjectNode) root.get("data");

        if (ActionType.valueOf(NodeParser.getString(root.get("data"), "type")).equals(ActionType.ADD_FLOW)) {
            ArrayNode flowActionsNode = NodeParser.getArray(actionNode, "flowActionTypes");
            Map<Integer, ErrorsBuilder> flowActionsValidations = validateFlowActions(actionNode, flowActionsNode);
            if (flowActionsValidations != null) {
                ObjectNode rootErrors = mapper.createObjectNode();
                ObjectNode errors = rootErrors.putObject("errors");
                ObjectNode formErrors = errors.putObject("form");
                ArrayNode flowActionsErrors = formErrors.putArray("flowActionTypes");

                for (Map.Entry<Integer, ErrorsBuilder> validation : flowActionsValidations.entrySet()) {
                    flowActionsErrors.insert(validation.getKey(),
                            validation.getValue().buildFormErrorsNode());
                }
                return error(rootErrors.toString()).build();
            }
        }

        // The stored action is loaded again and the request data is merged onto it by the
        // converter. The merged entity then goes through the compatibility check before saving.
        Action action = databaseService.get(Action.class, id);
        action = actionConverter.fromJson(action, root.get("data"));

        //Compatibility check
        GeneralError compatibilityCheck = checkActionCompatibility(action);
        if (compatibilityCheck != null) {
            return error(ErrorsBuilder.buildErrorAlertJson(compatibilityCheck)).build();
        }

        elementsService.updateAction(action);

        //Return consistent network element
        ObjectNode actionItemNode = createActionItemNode(action.getId());
        return ok(actionItemNode.toString()).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAction(@PathParam("id") Long id) {
        Action action = databaseService.get(Action.class, id);
        if (!elementsService.isNameUsed(action.getName())) { //Only delete elements whose name is not in use
            elementsService.deleteAction(action);
            // A successful delete answers with an empty JSON object. An action whose name is in
            // use is kept, and a CANNOT_REMOVE_OBJECT_IN_USE alert is returned instead.
            return ok("{}").build();
        } else
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
    }
}
