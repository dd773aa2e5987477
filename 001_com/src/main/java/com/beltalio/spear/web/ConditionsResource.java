/*
 * Serves conditions over REST at sc/api/1/conditions: listing, reading one, creating, updating or
 * reordering, and deleting. Listing has names-only, action-based, search and paginated variants.
 * Create and update both run validateConditionRequest first, which checks the name and test-runs
 * the expression through the elements service; if anything fails they answer 422 with the
 * collected errors. Priority sets the list order: a new condition gets one more than
 * getLowestConditionPriority, move_up and move_down shift it, and delete shifts the others before
 * removing it. Single items come back as {"item": ...} with "lastState" added, and lists as
 * {"items": [...]}, with "pagination" added when paging was requested.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.QCondition;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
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
import javax.ws.rs.core.Response;

@Path("sc/api/1/conditions")
public class ConditionsResource extends BaseResource
{
    /**
     * Loads the condition by id, converts it and wraps it as {"item": ...} with lastState added.
     * Create and update call it after saving, so the answer reflects the stored row, including the
     * id assigned on save.
     */
    private ObjectNode createConditionItemNode(Long id)
    {
        Condition condition = databaseService.get(Condition.class, id);
        ObjectNode node = mapper.createObjectNode();
        ObjectNode conditionNode = (ObjectNode) conditionConverter.toJson(condition);
        addLastStateToElement(conditionNode, id);
        node.put("item", conditionNode);
        return node;
    }

    /**
     * Collects every problem rather than stopping at the first. existingObject is null for a
     * create and is the stored condition for an update, which switches the uniqueness rules below.
     */
    private ErrorsBuilder validateConditionRequest(String request, Condition existingObject)
    {
        ErrorsBuilder eb = new ErrorsBuilder();
        JsonNode root = NodeParser.parse(request);
        ObjectNode conditionNode = (ObjectNode) root.get("data");

        // The name must be present and match ^\w+$, so only letters, digits and underscores pass.
        // A non-null result means the field already failed, and the deeper name checks below are
        // skipped.
        FormFieldError nameValidationResult = ValidationHelper.validate(eb, conditionNode, "name", true, "^\\w+$");
        FormFieldError expressionValidationResult = ValidationHelper.validate(eb, conditionNode, "expression", true);

        if (nameValidationResult == null)
        {
            String name = NodeParser.getString(conditionNode, "name");

            if (elementsService.isKeyword(name))
            {
                eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
            }
            else
            {
                // ^\w+$ still lets names such as "1abc" or "_abc" through, so this test rejects
                // both with MUST_BEGIN_WITH_LETTER.
                if (Character.isLetter(name.charAt(0)))
                {
                    if (existingObject == null)
                    {
                        if (elementsService.checkNameExistence(name))
                        {
                            eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                        }
                    }
                    else
                    {
                        // For an update, the name checks apply only when the name actually
                        // changes; resubmitting the same name skips both.
                        Boolean nameChanged = !existingObject.getName().equals(name);

                        // A condition whose current name is referenced elsewhere cannot be
                        // renamed, and the new name must also not already exist; both errors can
                        // be reported together.
                        if (nameChanged && elementsService.isNameUsed(existingObject.getName()))
                        {
                            eb.addFormError("name", FormFieldError.NAME_USED_IN_CONDITION);
                        }

                        if (nameChanged && elementsService.checkNameExistence(name))
                        {
                            eb.addFormError("name", FormFieldError.ALREADY_EXIST);
                        }
                    }

                    // The expression is test-run only when the name passed its pattern, keyword
                    // and first-letter checks and the expression field passed its own check. It
                    // still runs when the name was reported as taken, so name and expression
                    // errors can appear together.
                    if (expressionValidationResult == null)
                    {
                        Condition condition;

                        if (existingObject == null)
                        {
                            condition = new Condition();
                            // The temporary condition gets the priority a create would assign, so
                            // the expression is tested on a fully filled entity; it is not saved
                            // here.
                            condition.setPriority(databaseService.getLowestConditionPriority() + 1L);
                        }
                        else
                        {
                            condition = existingObject;
                        }

                        condition = conditionConverter.fromJson(condition, conditionNode);

                        // A non-null result is the error text and is attached to the expression
                        // field unchanged.
                        String testResult = elementsService.testConditionExpression(condition);

                        if (testResult != null)
                        {
                            eb.addCustomFormError("expression", testResult);
                        }
                    }
                }
                else
                {
                    eb.addFormError("name", FormFieldError.MUST_BEGIN_WITH_LETTER);
                }
            }
        }

        return eb;
    }

    /**
     * Chooses the first matching answer in this order: names_only in custom, then action_id in
     * filter, then not_action_id in filter, and otherwise the searchable, paginated,
     * priority-ordered list.
     */
    @GET
    @Produces("application/json")
    public Response getAllConditions(@QueryParam("pagination") String pagination,
                                     @QueryParam("filter") String filter,
                                     @QueryParam("custom") String custom)
    {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode arrNode = node.putArray("items");

        if (custom != null && !custom.isEmpty())
        {
            ObjectNode customNode = JsonParser.parse(custom);
            Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");

            if (namesOnly != null && namesOnly)
            {
                // Names-only mode returns id and name for every condition; it ignores filter and
                // pagination and adds no lastState.
                List<Condition> conditions = databaseService.getAll(Condition.class);

                for (Condition condition : conditions)
                {
                    ObjectNode conditionNode = mapper.createObjectNode();
                    conditionNode.put("id", condition.getId());
                    conditionNode.put("name", condition.getName());

                    arrNode.add(conditionNode);
                }

                return ok(node.toString()).build();
            }
        }

        QCondition qCondition = QCondition.condition;
        JPAQuery query = databaseService.getQuery().from(qCondition);

        if (filter != null && !filter.isEmpty())
        {
            ObjectNode filterNode = JsonParser.parse(filter);

            // action_id wins over not_action_id when both are present; both branches skip search,
            // pagination, ordering and lastState.
            if (ValidationHelper.isValuePresent(filterNode, "action_id"))
            {
                Long actionId = Long.valueOf(NodeParser.getString(filterNode, "action_id"));
                Action action = databaseService.get(Action.class, actionId);

                for (Condition condition : action.getConditions())
                {
                    arrNode.add(conditionConverter.toJson(condition));
                }

                return ok(node.toString()).build();
            }
            else if (ValidationHelper.isValuePresent(filterNode, "not_action_id"))
            {
                Long actionId = Long.valueOf(NodeParser.getString(filterNode, "not_action_id"));
                Action action = databaseService.get(Action.class, actionId);
                List<Condition> allConditions = databaseService.getAll(Condition.class);

                for (Condition condition : allConditions)
                {
                    // Keeps only the conditions the action does not hold. For example, with
                    // conditions A, B and C and an action holding B, the answer lists A and C.
                    if (!action.getConditions().contains(condition))
                    {
                        arrNode.add(conditionConverter.toJson(condition));
                    }
                }

                return ok(node.toString()).build();
            }
            else
            {
                // Without either id, the filter is a case-insensitive substring search on name; a
                // filter with no "search" leaves the query unfiltered.
                String search = NodeParser.getString(filterNode, "search");

                if (search != null)
                {
                    query.where(qCondition.name.containsIgnoreCase(search));
                }
            }
        }

        // Counted before offset and limit are set, so "all" in the pagination block is the total
        // number of matches, not the page size.
        Long count = query.count();

        if (pagination != null && !pagination.isEmpty())
        {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");
            // (count - 1) / limit is already integer division. For example, count 25 and limit 10 give
            // maxPage 2. A limit of 0 throws ArithmeticException.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

            // Out-of-range pages are clamped rather than rejected. With 25 matches and limit 10,
            // page 7 becomes 2 and page -1 becomes 0.
            if (page < 0)
            {
                page = 0;
            }
            else if (page > maxPage)
            {
                page = maxPage;
            }

            // The clamped page, not the requested one, is echoed back in the pagination block.
            addPaginationNode(node, limit, page, count);

            // The offset is limit times page, so page 2 with limit 10 skips 20 rows and returns
            // rows 21 to 25 of 25.
            query.offset(limit * page);
            query.limit(limit);
        }

        // Ascending priority lists the condition with the smallest priority number first.
        query.orderBy(qCondition.priority.asc());

        List<Condition> conditions = query.list(qCondition);

        for (Condition condition : conditions)
        {
            ObjectNode conditionNode = (ObjectNode) conditionConverter.toJson(condition);
            // In this path each list item carries lastState, looked up separately for each
            // condition.
            addLastStateToElement(conditionNode, condition.getId());
            arrNode.add(conditionNode);
        }

        return ok(node.toString()).build();
    }

    @GET
    @Path("{id}")
    @Produces("application/json")
    public Response getCondition(@PathParam("id") Long id)
    {
        // Answers with the same {"item": ...} shape that create and update return.
        ObjectNode conditionNode = createConditionItemNode(id);
        return ok(conditionNode.toString()).build();
    }

    @POST
    @Produces("application/json")
    public Response createCondition(String request)
    {
        // Validation runs before anything is built or saved, so any error returns 422 with the
        // errors JSON and leaves the database untouched.
        ErrorsBuilder eb = validateConditionRequest(request, null);

        if (eb.anyErrors())
        {
            return error(eb.buildJson()).build();
        }

        // The body is parsed again and a fresh entity is built, because the entity built during
        // validation is discarded.
        JsonNode root = NodeParser.parse(request);

        Condition condition = conditionConverter.fromJson(root.get("data"));
        // Priority is set here rather than taken from validation; its value is one more than
        // getLowestConditionPriority returns, and lists sort ascending by it.
        condition.setPriority(databaseService.getLowestConditionPriority() + 1L);

        databaseService.save(condition);

        // Reads the condition back from the database after saving, so the answer carries the
        // assigned id.
        ObjectNode conditionNode = createConditionItemNode(condition.getId());

        return ok(conditionNode.toString()).build();
    }

    @PUT
    @Path("{id}")
    @Produces("application/json")
    public Response updateCondition(String request, @PathParam("id") Long id)
    {
        ObjectNode root = JsonParser.parse(request);

        Condition existingCondition = databaseService.get(Condition.class, id);

        // A top-level "action" member, outside "data", selects a reorder request. move_up and
        // move_down change the priority and answer {} without validating or updating any other
        // field.
        if (ValidationHelper.isValuePresent(root, "action"))
        {
            String action = NodeParser.getString(root, "action");

            try
            {
                // Any other action value falls out of the switch, and the request continues as an
                // ordinary update.
                switch (action)
                {
                    case "move_up":
                        elementsService.moveConditionPriorityUp(existingCondition);
                        return ok("{}").build();
                    case "move_down":
                        elementsService.moveConditionPriorityDown(existingCondition);
                        return ok("{}").build();
                }
            }
            catch (Exception e)
            {
                // Any exception thrown while moving becomes a 422 alert carrying the exception's
                // message.
                return error(ErrorsBuilder.buildCustomErrorAlertJson(e.getMessage())).build();
            }
        }

        // The stored condition is passed in, so the name rules check a rename rather than a new
        // name.
        ErrorsBuilder eb = validateConditionRequest(request, existingCondition);

        if (eb.anyErrors())
        {
            return error(eb.buildJson()).build();
        }

        // The condition is loaded again instead of reusing the one loaded before validation, and
        // the request's "data" is applied to it before the update.
        Condition condition = databaseService.get(Condition.class, id);

        condition = conditionConverter.fromJson(condition, root.get("data"));

        databaseService.update(condition);

        ObjectNode conditionNode = createConditionItemNode(condition.getId());

        return ok(conditionNode.toString()).build();
    }

    /**
     * Deletion is refused while the condition's name is in use or an action uses the condition.
     */
    @DELETE
    @Path("{id}")
    @Produces("application/json")
    public Response removeCondition(@PathParam("id") Long id)
    {
        Condition condition = databaseService.get(Condition.class, id);

        if (!elementsService.isNameUsed(condition.getName()) && !elementsService.isConditionUsed(id))
        {
            // Priorities of the other conditions are shifted relative to this one's while it still
            // exists, before its state changes and the row itself are deleted.
            elementsService.moveAllConditionsPriorityUp(condition.getPriority());

            // Reads the condition again after the shift, so the delete works on the current stored
            // state rather than the copy loaded before the move.
            Condition conditionAfterMove = databaseService.get(Condition.class, id);

            // The condition's state-change records are removed before the condition itself is
            // deleted.
            elementsService.deleteElementStateChanges(conditionAfterMove);
            databaseService.delete(conditionAfterMove);

            return ok("{}").build();
        }

        // Reached when the name is referenced or an action still uses the condition; answers 422
        // with the in-use alert and changes nothing.
        return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
    }
}
