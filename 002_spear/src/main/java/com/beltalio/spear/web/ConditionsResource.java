/*
 * Serves the condition REST endpoints for listing, reading, creating, updating, reordering and
 * deleting Condition records as JSON. Create and update first run validateConditionRequest, which
 * gathers every form error in an ErrorsBuilder. Only when no errors are found do they parse the
 * request again and save. Each single-item response comes from createConditionItemNode, so get,
 * create and update all answer in the same "item" shape, with the last element state added.
 * Priority is kept as an order: a new condition goes one past getLowestConditionPriority, and a
 * delete shifts the other conditions before the row is removed.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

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

@Path("sc/api/1/conditions")
public class ConditionsResource extends BaseResource {
	/**
	 * Loads the condition by id, adds its last recorded CONDITION state to its JSON, and wraps the
	 * result under "item".
	 */
	private ObjectNode createConditionItemNode(Long id) {
		Condition condition = databaseService.get(Condition.class, id);
		ObjectNode node = mapper.createObjectNode();
		ObjectNode conditionNode = condition.toJson();
		addLastStateToElement(conditionNode, id, ElementType.CONDITION);
		node.put("item", conditionNode);
		return node;
	}

	/**
	 * Collects errors rather than stopping at the first. The name must match ^\w+$, must not be a
	 * keyword, must start with a letter and must be unique. When renaming, the old name must not
	 * be in use elsewhere. The expression is tested only when the name passes every one of these
	 * checks.
	 */
	private ErrorsBuilder validateConditionRequest(String request, Condition existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();

		// A fresh ObjectMapper is used here; the condition fields are read from the "data" object.
		JsonNode root = parse(new ObjectMapper(), request, "Condition data");
		ObjectNode conditionNode = (ObjectNode) root.get("data");

		FormFieldError nameValidationResult = ValidationHelper.validate(eb, conditionNode, "name", true, "^\\w+$");
		FormFieldError expressionValidationResult = ValidationHelper.validate(eb, conditionNode, "expression", true);

		if (nameValidationResult == null) {
			// name is correct
			String name = conditionNode.get("name").asText();
			if (elementsService.isKeyword(name)) {
				eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
			} else if (Character.isLetter(name.charAt(0))) {
				if (existingObject == null) {
					if (elementsService.checkNameExistence(name)) {
						eb.addFormError("name", FormFieldError.ALREADY_EXIST);
					}
				} else {
					// Example: renaming "a" to "b" adds NAME_USED_IN_CONDITION if "a" is still
					// referenced, and adds ALREADY_EXIST if "b" is taken; keeping the same name
					// skips both checks.
					Boolean nameChanged = !existingObject.getName().equals(name);
					if (nameChanged && elementsService.isNameUsed(existingObject.getName())) {
						eb.addFormError("name", FormFieldError.NAME_USED_IN_CONDITION);
					}
					if (nameChanged && elementsService.checkNameExistence(name)) {
						eb.addFormError("name", FormFieldError.ALREADY_EXIST);
					}
				}

				if (expressionValidationResult == null) {
					// expression structure is correct

					Condition condition;
					// For an update the passed existing object itself receives the request fields
					// through fromJson before the expression is tested.
					if (existingObject == null) {
						condition = new Condition();
						condition.setPriority(databaseService.getLowestConditionPriority() + 1);
					} else {
						condition = existingObject;
					}
					condition.fromJson(conditionNode);
					String testResult = elementsService.testConditionExpression(condition);
					if (testResult != null) {
						eb.addCustomFormError("expression", testResult);
					}
				}
			} else {
				eb.addFormError("name", FormFieldError.MUST_BEGIN_WITH_LETTER);
			}
		}

		return eb;
	}

	/**
	 * Works in three modes. names_only in custom returns id and name of every condition. action_id
	 * or not_action_id in filter returns the conditions on, or not on, that action. Only the third
	 * mode, the paged search by name, adds pagination and last state.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAllConditions(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter, @QueryParam("custom") String custom) {

		ObjectNode node = mapper.createObjectNode();
		ArrayNode arrNode = node.putArray("items");

		if (custom != null && !custom.isEmpty()) {
			ObjectNode customNode = JsonParser.parse(custom);
			Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
			if (namesOnly != null && namesOnly) {
				List<Condition> conditions = databaseService.getAll(Condition.class);
				for (Condition condition : conditions) {
					ObjectNode conditionNode = mapper.createObjectNode();
					conditionNode.put("id", condition.getId());
					conditionNode.put("name", condition.getName());
					arrNode.add(conditionNode);
				}
				return ok(node.toString()).build();
			}
		}

		DatabaseQueryDetails dqd = new DatabaseQueryDetails();

		// add search options from filter input
		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			if (ValidationHelper.isValuePresent(filterNode, "action_id")) {
				// The id is read as a string, so a non-numeric value makes Long.valueOf throw
				// NumberFormatException.
				Long actionId = Long.valueOf(NodeParser.getString(filterNode, "action_id"));
				Action action = databaseService.get(Action.class, actionId);
				for (Condition condition : action.getConditions()) {
					arrNode.add(condition.toJson());
				}
				return ok(node.toString()).build();
			}
			if (ValidationHelper.isValuePresent(filterNode, "not_action_id")) {
				Long actionId = Long.valueOf(NodeParser.getString(filterNode, "not_action_id"));
				Action action = databaseService.get(Action.class, actionId);
				List<Condition> allConditions = databaseService.getAll(Condition.class);
				for (Condition condition : allConditions) {
					if (!action.getConditions().contains(condition)) {
						arrNode.add(condition.toJson());
					}
				}
				return ok(node.toString()).build();
			}

			String search = NodeParser.getString(filterNode, "search");
			if (search != null) {
				// The search text is wrapped in % so that it matches anywhere in the name.
				dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
			}
		}

		// Counting uses the same filters as the search, so the page limits below follow the
		// filtered total.
		Long count = databaseService.count(Condition.class, dqd);

		// calculate correct page number and set suitable limits to DQD, then add pagination node
		if (pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");

			// Long division. Example: count 45, limit 20 gives 44/20 = 2, so pages run 0 to 2. A
			// count of 0 gives page 0, and a limit of 0 throws ArithmeticException.
			Integer maxPage = (int) Math.floor(Math.max(0L, count - 1) / limit);

			if (page < 0) {
				page = 0;
			} else if (page > maxPage) {
				page = maxPage;
			}

			addPaginationNode(node, limit, page, count);
			dqd.setPagination(page, limit);
		}

		// Conditions are listed by ascending priority, which is the order that move_up and
		// move_down change.
		dqd.addOrder("priority asc");
		List<Condition> conditions = databaseService.search(Condition.class, dqd);
		for (Condition condition : conditions) {
			ObjectNode conditionNode = condition.toJson();
			addLastStateToElement(conditionNode, condition.getId(), ElementType.CONDITION);
			arrNode.add(conditionNode);
		}
		return ok(node.toString()).build();
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getCondition(@PathParam("id") Long id) {
		ObjectNode conditionNode = createConditionItemNode(id);
		return ok(conditionNode.toString()).build();
	}

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createCondition(String request) {
		ErrorsBuilder eb = validateConditionRequest(request, null);
		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		}

		// The validation's working Condition is not kept, so the request is parsed again and a
		// fresh Condition gets its priority a second time.
		JsonNode root = parse(new ObjectMapper(), request, "Condition data");
		// if no errors, save it
		Condition condition = new Condition();
		condition.fromJson(root.get("data"));

		condition.setPriority(databaseService.getLowestConditionPriority() + 1);
		databaseService.save(condition);

		ObjectNode conditionNode = createConditionItemNode(condition.getId());
		return ok(conditionNode.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response updateCondition(String request, @PathParam("id") Long id) {

		ObjectNode root = JsonParser.parse(request);
		Condition existingCondition = databaseService.get(Condition.class, id);

		// A body with "action" only reorders, and skips validation. An unknown action value
		// matches no case and still returns "{}". Exceptions from the move become an alert that
		// carries their message.
		if (ValidationHelper.isValuePresent(root, "action")) {
			String action = root.get("action").asText();
			try {
				switch (action) {
				case "move_up":
					elementsService.moveConditionPriorityUp(existingCondition);
					break;
				case "move_down":
					elementsService.moveConditionPriorityDown(existingCondition);
					break;
				}
			} catch (Exception e) {
				return error(ErrorsBuilder.buildCustomErrorAlertJson(e.getMessage())).build();
			}
			return ok("{}").build();
		} else {
			ErrorsBuilder eb = validateConditionRequest(request, existingCondition);
			if (eb.anyErrors()) {
				return error(eb.buildJson()).build();
			}

			// if no errors, save it
			Condition condition = databaseService.get(Condition.class, id);
			condition.fromJson(root.get("data"));

			databaseService.update(condition);

			ObjectNode conditionNode = createConditionItemNode(condition.getId());
			return ok(conditionNode.toString()).build();
		}
	}

	@DELETE
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response removeCondition(@PathParam("id") Long id) {
		Condition condition = databaseService.get(Condition.class, id);

		// checks if condition name is not used elsewhere
		if (!elementsService.isNameUsed(condition.getName())) {
			elementsService.moveAllConditionsPriorityUp(condition.getPriority());
			Condition conditionAfterMove = databaseService.get(Condition.class, id);
			elementsService.deleteElementStateChanges(conditionAfterMove.getId(), ElementType.CONDITION);
			// delete condition
			databaseService.delete(conditionAfterMove);
			return ok("{}").build();
		} else {
			return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
		}
	}
}
