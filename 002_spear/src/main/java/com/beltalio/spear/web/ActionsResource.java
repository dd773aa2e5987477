/*
 * REST resource under sc/api/1/actions that lists, reads, creates, updates and deletes Action
 * records. Write requests carry a JSON "data" object. validateActionRequest checks the common and
 * type-specific fields first. For ADD_FLOW, validateFlowActions then checks every entry of the
 * flowActionTypes array before anything is saved. Replies are built either by createActionItemNode
 * or by the listing loops, and both add a "_warning" through applyAditionalInformation when an
 * ADD_FLOW action names a switch or forwarding port that devicesService does not report. Updating
 * an action whose last state is true restarts it through actionsExecutor, and removing one
 * deactivates it before deletion.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.enums.ActionType;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.model.enums.ValidationPattern;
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
import javax.ws.rs.core.Response;

@Path("sc/api/1/actions")
public class ActionsResource extends BaseResource {

    /**
     * Only ADD_FLOW actions are changed. The same node is mutated and returned, so callers may
     * chain it straight into an array or an "item" field. At most one "_warning" key exists:
     * MISSING_SWITCH when the switch is unknown, otherwise MISSING_PORT if any FORWARD entry names
     * a port the switch lacks.
     */
    private ObjectNode applyAditionalInformation(ObjectNode on, Action action) {
        if(action.getType().equals(ActionType.ADD_FLOW)) {
            DataPathId dpid = DataPathId.valueOf(action.getSwitchEntity().getDpid());
            Boolean switchExist = devicesService.switchExist(dpid);
            if(!switchExist) {
                on.put("_warning", GeneralError.MISSING_SWITCH.toString());
            }
            for(JsonNode jsonNode : action.getFlowActions()) {
                ObjectNode flowActionNode = (ObjectNode)jsonNode;
                if(NodeParser.getString(flowActionNode, "type").equals("FORWARD")) {
                    Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");
                    // The switchExist guard skips port lookups on an unknown switch, so
                    // MISSING_SWITCH is never replaced by MISSING_PORT. Several missing ports
                    // simply put the same value again.
                    if(switchExist && !devicesService.portExist(dpid, port)) {
                        on.put("_warning", GeneralError.MISSING_PORT.toString());
                    }
                }
            }
        }
        return on;
    }

    /**
     * Loads the action by id and wraps its JSON as {"item": ...}, with lastState and any warning
     * added. GET by id uses it, and so do the success replies of create, update and set_enabled.
     */
    private ObjectNode createActionItemNode(Long id) {
        Action action = databaseService.get(Action.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode actionNode = action.toJson();
        addLastStateToElement(actionNode, id, ElementType.ACTION);
        node.put("item", applyAditionalInformation(actionNode, action));
        return node;
    }

    /**
     * Holds an ErrorsBuilder for every entry, including entries without errors, keyed by
     * zero-based position so keys line up with the request array. For example, three entries where
     * only the second fails give keys 0, 1 and 2, with errors only under 1. Returns null when no
     * entry fails, and callers read null as success.
     */
    private Map<Integer, ErrorsBuilder> validateFlowActions(ObjectNode actionNode, ArrayNode flowActionsArray) {

        Map<Integer, ErrorsBuilder> errors = new HashMap<>();
        int i = 0;
        boolean hasErrors = false;
        for(JsonNode flowActionNode : flowActionsArray) {
            ObjectNode flowActionObjectNode = (ObjectNode)flowActionNode;
            ErrorsBuilder flowActionErrorsBuilder = validateFlowActionNode(actionNode, flowActionObjectNode);
            if(flowActionErrorsBuilder.anyErrors()) {
                hasErrors = true;
            }
            errors.put(i++, flowActionErrorsBuilder);
        }
        if(hasErrors) {
            return errors;
        }
        return null;

    }

    /**
     * Type must be present before anything else is checked. Type values not listed in the switch
     * add no errors, so such entries pass.
     */
    private ErrorsBuilder validateFlowActionNode(ObjectNode actionNode, ObjectNode flowActionNode) {
        ErrorsBuilder flowActionErrorsBuilder = new ErrorsBuilder();
        FormFieldError typeValidationResult = ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode,
                "type", true);
        if(typeValidationResult == null) {
            String type = NodeParser.getString(flowActionNode, "type");
            switch(type) {
                case "FORWARD":
                    ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode,
                            "outputPortNumber", true);
                    break;
                case "COPY_PACKET_TO_VLAN":
                    ValidationHelper.validateInteger(flowActionErrorsBuilder, flowActionNode,
                            "newVlan", true, 0, 4096);
                    break;
                case "GOTO_TABLE":
                    FormFieldError tableValidationResult = ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode,
                            "gotoTable", true);
                    if(tableValidationResult == null) {
                        // The target table must be strictly greater than the action's own "table".
                        // For example, table 2 accepts gotoTable 3 but reports TOO_SMALL for
                        // gotoTable 2 or 1.
                        if(NodeParser.getInteger(flowActionNode, "gotoTable") <= NodeParser.getInteger(actionNode, "table")) {
                            flowActionErrorsBuilder.addFormError("gotoTable", FormFieldError.TOO_SMALL);
                        }
                    }
                    break;
                case "SET_DEST_MAC":
                    ValidationHelper.validate(flowActionErrorsBuilder, flowActionNode,
                            "setDestMAC", true, ValidationPattern.MAC_ADDRESS);
                    break;
                default:
                    break;
            }
        }
        return flowActionErrorsBuilder;
    }

    /**
     * Every field error is collected into one builder rather than stopping at the first, so the
     * client gets all problems in a single 422 reply. Flow action entries are not checked here:
     * callers run validateFlowActions only after this returns no errors.
     */
    private ErrorsBuilder validateActionRequest(String request, Action existingObject) {
        ErrorsBuilder eb = new ErrorsBuilder();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = parse(mapper, request, "Action data");
        // common information
        ObjectNode actionNode = (ObjectNode) root.get("data");
        // Names must be word characters only. elementsService also checks them for uniqueness
        // across elements, not only across actions.
        FormFieldError nameValidationResult = ValidationHelper.validate(eb, actionNode,
                "name", true, "^\\w+$");
        FormFieldError typeValidationResult = ValidationHelper.validate(eb, actionNode,
                "type", true, ValidationHelper.actionTypes);
        if(nameValidationResult == null) {
            String name = actionNode.get("name").asText();
            // A null existingObject marks a create. On update the uniqueness check runs only when
            // the name differs from the stored one, so resaving an action under its own name is
            // not reported as ALREADY_EXIST.
            if(existingObject == null) {
                if(elementsService.checkNameExistence(name)) {
                    eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                }
            } else {
                Boolean nameChanged = !existingObject.getName().equals(name);
                if(nameChanged && elementsService.checkNameExistence(name)) {
                    eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                }
            }
        }

        // Type-specific fields are checked only once the type itself passed, so an invalid type
        // reports just the type error.
        if(typeValidationResult == null) {

            String type = actionNode.get("type").asText();
            switch(type) {
                case "ADD_FLOW":
                    ValidationHelper.validate(eb, actionNode,
                            "switchID", true);
                    ValidationHelper.validateInteger(eb, actionNode,
                            "priority", true, 0, 65535);
                    ValidationHelper.validate(eb, actionNode,
                            "table", true);
                    ValidationHelper.validate(eb, actionNode,
                            "matchSrcMAC", false, ValidationPattern.MAC_ADDRESS);
                    ValidationHelper.validate(eb, actionNode,
                            "matchDstMAC", false, ValidationPattern.MAC_ADDRESS);
                    ValidationHelper.validate(eb, actionNode,
                            "matchSrcIP", false, ValidationPattern.IP_ADDRESS);
                    ValidationHelper.validate(eb, actionNode,
                            "matchDstIP", false, ValidationPattern.IP_ADDRESS);
                    ValidationHelper.validate(eb, actionNode,
                            "matchSrcIPMask", false, ValidationPattern.IP_ADDRESS_MASK);
                    ValidationHelper.validate(eb, actionNode,
                            "matchDstIPMask", false, ValidationPattern.IP_ADDRESS_MASK);
                    ValidationHelper.validateInteger(eb, actionNode,
                            "matchSrcPort", false, 0, 65535);
                    ValidationHelper.validateInteger(eb, actionNode,
                            "matchDstPort", false, 0, 65535);
                    ValidationHelper.validate(eb, actionNode,
                            "transportProtocol", true, ValidationHelper.transportProtocols);
                    ValidationHelper.validateInteger(eb, actionNode,
                            "vlan", false, 0, 4096);
                    // A missing flow action array becomes a general form error rather than an
                    // error on a named field.
                    if(!NodeParser.hasArray(actionNode, "flowActionTypes")) {
                        eb.setFormGeneralError(GeneralError.MISSING_FLOW_ACTIONS);
                    }
                    break;
                case "SEND_MAIL":
                    ValidationHelper.validate(eb, actionNode,
                            "recipient", true, ValidationPattern.EMAIL);
                    ValidationHelper.validate(eb, actionNode,
                            "subject", true);
                    ValidationHelper.validate(eb, actionNode,
                            "content", true);
                    break;
                default:
                    break;
            }

        }

        return eb;
    }

    /**
     * Returns null, which both callers read as no compatibility problem.
     */
    private GeneralError checkActionCompatibility(Action action) {

        return null;

    }

    /**
     * Modes are tried in this order. A custom names_only flag returns only id and name for every
     * action and ignores filter and pagination. A condition_id filter returns that condition's
     * actions, and not_condition_id returns all other actions. Otherwise an optional name search
     * and pagination apply. The two condition modes add warnings but no lastState.
     */
    @GET
    @Produces("application/json")
    public Response getAllActions(@QueryParam("pagination") String pagination,
                                  @QueryParam("filter") String filter,
                                  @QueryParam("custom") String custom) {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");
        if(custom != null && !custom.isEmpty()) {
            ObjectNode customNode = JsonParser.parse(custom);
            Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
            if(namesOnly != null && namesOnly) {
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
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        if(filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            if(ValidationHelper.isValuePresent(filterNode, "condition_id")) {
                // The id is read as text and then parsed, so a numeric string works.
                Long conditionId = Long.valueOf(NodeParser.getString(filterNode, "condition_id"));
                Condition condition = databaseService.get(Condition.class, conditionId);
                for(Action action : condition.getActions()) {
                    arrNode.add(applyAditionalInformation(action.toJson(), action));
                }
                return ok(node.toString()).build();
            } else if(ValidationHelper.isValuePresent(filterNode, "not_condition_id")) {
                Long conditionId = Long.valueOf(NodeParser.getString(filterNode, "not_condition_id"));
                Condition condition = databaseService.get(Condition.class, conditionId);
                List<Action> allActions = databaseService.getAll(Action.class);
                for(Action action : allActions) {
                    // Membership uses the condition's action collection, so it depends on how
                    // Action instances compare as equal.
                    if(!condition.getActions().contains(action)) {
                        arrNode.add(applyAditionalInformation(action.toJson(), action));
                    }
                }
                return ok(node.toString()).build();
            } else {
                String search = NodeParser.getString(filterNode, "search");
                if(search != null)
                    dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
            }
        }
        // Counting uses the same filters before pagination is set, so the total and maxPage
        // reflect the filtered set, not every action.
        Long count = databaseService.count(Action.class, dqd);
        if(pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);
            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // Integer division of one less than the filtered total by the page size gives the last
            // zero-based page. For example, 25 actions with limit 10 give maxPage 2. The requested page is
            // then clamped into 0..maxPage, so an out-of-range page returns the nearest valid page
            // rather than an empty list.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);
            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }
            // The pagination node reports the clamped page, not the requested one, so clients can
            // see the page they actually got.
            addPaginationNode(node, limit, page, count);
            dqd.setPagination(page, limit);
        }
        // Without pagination every matching action is returned in one list.
        List<Action> actions = databaseService.search(Action.class, dqd);
        for(Action action : actions) {
            ObjectNode actionNode = action.toJson();
            addLastStateToElement(actionNode, action.getId(), ElementType.ACTION);
            arrNode.add(applyAditionalInformation(actionNode, action));
        }

        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces("application/json")
    public Response getAction(@PathParam("id")Long id) {
        ObjectNode actionNode = createActionItemNode(id);
        return ok(actionNode.toString()).build();
    }

    /**
     * Validation runs in two stages: general fields first, then flow action entries for ADD_FLOW.
     * A failure at either stage returns 422 and nothing is saved.
     */
    @POST
    @Produces("application/json")
    public Response createAction(String request) {
        ErrorsBuilder eb = validateActionRequest(request, null);
        if(eb.anyErrors()) {
            return error(eb.buildJson()).build();
        } else {
            // The body is parsed again because validateActionRequest keeps its parsed tree
            // private.
            JsonNode root = parse(new ObjectMapper(), request, "Action data");

            ObjectNode actionNode = (ObjectNode) root.get("data");

            if(ActionType.valueOf(NodeParser.getString(root.get("data"), "type")).equals(ActionType.ADD_FLOW)) {

                ArrayNode flowActionsNode = NodeParser.getArray(actionNode, "flowActionTypes");
                Map<Integer, ErrorsBuilder> flowActionsValidations = validateFlowActions(actionNode, flowActionsNode);

                if(flowActionsValidations != null) {
                    ObjectNode rootErrors = mapper.createObjectNode();
                    ObjectNode errors = rootErrors.putObject("errors");
                    ObjectNode formErrors = errors.putObject("form");
                    // Builds {"errors":{"form":{"flowActionTypes":[...]}}}, with one element per
                    // flow action so the client can match errors to entries by position.
                    ArrayNode flowActionsErrors = formErrors.putArray("flowActionTypes");
                    for(Map.Entry<Integer, ErrorsBuilder> validation : flowActionsValidations.entrySet()) {
                        flowActionsErrors.insert(
                                validation.getKey(),
                                validation.getValue().buildFormErrorsNode()
                        );
                    }

                    return error(rootErrors.toString()).build();
                }

            }

            Action action = new Action();
            action.fromJson(root.get("data"));
            // The reply is rebuilt from the stored record by the id the saved entity carries, not
            // from the request JSON.
            databaseService.save(action);

            ObjectNode actionItemNode = createActionItemNode(action.getId());
            return ok(actionItemNode.toString()).build();
        }
    }

    /**
     * A top-level "action" field selects a shortcut. set_enabled changes only the enabled flag and
     * skips full validation. Any other value falls through to the full update below.
     */
    @PUT
    @Path("{id}")
    @Produces("application/json")
    public Response updateAction(String request, @PathParam("id")Long id) {
        ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Action data");
        Action existingAction = databaseService.get(Action.class, id);
        if(ValidationHelper.isValuePresent(root, "action")) {
            String action = root.get("action").asText();
            switch(action) {
                case "set_enabled":
                    // A missing or non-numeric "enabled" reads as 0 through path and asInt. Only 1
                    // enables, so such a request disables the action.
                    Integer enabledValue = root.get("data").path("enabled").asInt();
                    Boolean enabled = enabledValue == 1;
                    if(enabled) {
                        GeneralError compatibilityCheck = checkActionCompatibility(existingAction);
                        if(compatibilityCheck != null) {
                            return error(ErrorsBuilder.buildErrorAlertJson(compatibilityCheck)).build();
                        }
                    }
                    existingAction.setEnabled(enabled);
                    databaseService.update(existingAction);
                    return ok(createActionItemNode(id).toString()).build();
            }
        }

        // The stored action is passed so its current name is not reported as a duplicate.
        ErrorsBuilder eb = validateActionRequest(request, existingAction);
        if(eb.anyErrors()) {
            return error(eb.buildJson()).build();
        } else {
            ObjectNode actionNode = (ObjectNode) root.get("data");

            if(ActionType.valueOf(NodeParser.getString(root.get("data"), "type")).equals(ActionType.ADD_FLOW)) {

                ArrayNode flowActionsNode = NodeParser.getArray(actionNode, "flowActionTypes");
                Map<Integer, ErrorsBuilder> flowActionsValidations = validateFlowActions(actionNode, flowActionsNode);

                if(flowActionsValidations != null) {
                    ObjectNode rootErrors = mapper.createObjectNode();
                    ObjectNode errors = rootErrors.putObject("errors");
                    ObjectNode formErrors = errors.putObject("form");
                    ArrayNode flowActionsErrors = formErrors.putArray("flowActionTypes");
                    for(Map.Entry<Integer, ErrorsBuilder> validation : flowActionsValidations.entrySet()) {
                        flowActionsErrors.insert(
                                validation.getKey(),
                                validation.getValue().buildFormErrorsNode()
                        );
                    }

                    return error(rootErrors.toString()).build();
                }

            }

            // oldAction is loaded before the request data is applied and is handed to
            // restartAction together with the changed action.
            Action oldAction = databaseService.get(Action.class, id);

            Action action = databaseService.get(Action.class, id);
            action.fromJson(root.get("data"));
            // The compatibility check runs after fromJson but before update, so a refusal leaves
            // the stored record unchanged.
            GeneralError compatibilityCheck = checkActionCompatibility(action);
            if(compatibilityCheck != null) {
                return error(ErrorsBuilder.buildErrorAlertJson(compatibilityCheck)).build();
            }

            databaseService.update(action);

            // A restart happens only when the last recorded state is true. A null or false state
            // just saves the new settings.
            Boolean lastState = elementsService.getElementLastState(action.getId(), ElementType.ACTION);
            if(lastState != null && lastState) {
                actionsExecutor.restartAction(action, oldAction);
            }

            ObjectNode actionItemNode = createActionItemNode(action.getId());
            return ok(actionItemNode.toString()).build();
        }
    }

    /**
     * Removal is refused with CANNOT_REMOVE_OBJECT_IN_USE while elementsService reports the
     * action's name as used. Otherwise a running action is deactivated, its state history is
     * deleted, and then the record is deleted, with "{}" returned. Deactivation comes first so it
     * still sees the stored action.
     */
    @DELETE
    @Path("{id}")
    @Produces("application/json")
    public Response removeAction(@PathParam("id") Long id) {
        Action action = databaseService.get(Action.class, id);
        if(!elementsService.isNameUsed(action.getName())) {
            Boolean lastState = elementsService.getElementLastState(action.getId(), ElementType.ACTION);
            if(lastState != null && lastState) {
                actionsExecutor.deactivateAction(action);
            }
            elementsService.deleteElementStateChanges(action.getId(), ElementType.ACTION);
            databaseService.delete(action);
            return ok("{}").build();
        } else {
            return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
        }
    }

}
