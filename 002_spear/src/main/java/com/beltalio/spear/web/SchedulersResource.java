/*
 * Serves REST endpoints under sc/api/1/schedulers that list, read, create, update and delete
 * Scheduler records, answering each with a JSON string. Create and update first run
 * validateSchedulerRequest over the request's "data" object. If any form errors come back, they
 * are returned and storage is not touched. Otherwise the entity is filled from that same "data"
 * object and saved or updated, then reloaded through createSchedulerItemNode so the reply shows
 * the stored fields plus the last state. The list endpoint builds an "items" array that can be
 * filtered by name and paged, and deletion is refused while elementsService reports the
 * scheduler's name as used.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

/**
 * Represents schedulers resource
 *
 */
@Path("sc/api/1/schedulers")
public class SchedulersResource extends BaseResource {

	// This returns scheduler as item node. We use it multiple times in this
	// class.
	private com.fasterxml.jackson.databind.node.ObjectNode createSchedulerItemNode(Long id) {
		// Loads the scheduler by id, serialises it, attaches its last state and wraps the result
		// under "item"; read, create and update replies all share this shape.
		Scheduler scheduler = this.databaseService.get(Scheduler.class, id);
		com.fasterxml.jackson.databind.node.ObjectNode node = mapper.createObjectNode();
		com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = scheduler.toJson();

		// Adds the last recorded state for this id and the SCHEDULER element type, so the client
		// sees status next to the stored fields.
		this.addLastStateToElement(schedulerNode, id, ElementType.SCHEDULER);

		node.put("item", schedulerNode);
		return node;
	}

	/**
	 * Collects every problem instead of stopping at the first one. Each ValidationHelper.validate
	 * call returns null when its basic check passed, and the follow-up checks below run only for
	 * fields that passed. A null existingObject means creation and selects the creation name
	 * rules.
	 */
	private ErrorsBuilder validateSchedulerRequest(String request, Scheduler existingObject) {

		// build dataNode
		ErrorsBuilder eb = new ErrorsBuilder();

		JsonNode root = parse(new ObjectMapper(), request, "Scheduler data");
		// Field values are expected inside a "data" object, the same key that create and update
		// later pass to fromJson.
		ObjectNode schedulerNode = (ObjectNode) root.get("data");

		// The name is required and may contain only word characters. The hour fields are optional
		// 24-hour times: "9:05" and "23:59" match, "24:00" does not.
		FormFieldError nameValidationResult = ValidationHelper.validate(eb, schedulerNode, "name", true, "^\\w+$");
		FormFieldError typeValidationResult = ValidationHelper.validate(eb, schedulerNode, "type", true,
				ValidationHelper.schedulerTypes);
		FormFieldError fromHourValidationResult = ValidationHelper.validate(eb, schedulerNode, "from_hour", false,
				"([01]?[0-9]|2[0-3]):[0-5][0-9]");
		FormFieldError toHourValidationResult = ValidationHelper.validate(eb, schedulerNode, "to_hour", false,
				"([01]?[0-9]|2[0-3]):[0-5][0-9]");

		if (nameValidationResult == null) {
			String name = schedulerNode.get("name").asText();

			// Keywords are rejected first. Because ^\w+$ already needs at least one character,
			// charAt(0) always has a character to read, yet "_job" or "1job" still fail here with
			// MUST_BEGIN_WITH_LETTER.
			if (elementsService.isKeyword(name)) {
				eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
			} else if (Character.isLetter(name.charAt(0))) {

				if (existingObject == null) // object creation
				{
					if (elementsService.checkNameExistence(name)) {
						eb.addFormError("name", FormFieldError.ALREADY_EXIST);
					}
				} else // object update
				{
					// Keeping the stored name skips both checks, so a scheduler can be saved again
					// under its own name without ALREADY_EXIST. A rename is refused while the old
					// name is in use, and both errors can be reported together.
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
			String type = schedulerNode.get("type").asText();

			// Only the DAY_OF_MONTH type needs a monthday value; other types pass without it.
			if (type.equals("DAY_OF_MONTH")) {
				if (!ValidationHelper.isValuePresent(schedulerNode, "monthday")) {
					eb.addFormError("monthday", FormFieldError.MISSING_VALUE);
				}
			}
		}

		// Order is checked only when both hours are present and well formed. The times are
		// compared on the same day, so "10:00" to "09:30" gives TOO_LATE on to_hour, while equal
		// times pass because compareTo returns 0.
		if (fromHourValidationResult == null && toHourValidationResult == null) {
			if (ValidationHelper.isValuePresent(schedulerNode, "from_hour")
					&& ValidationHelper.isValuePresent(schedulerNode, "to_hour")) {
				// SimpleDateFormat is not thread-safe, so a fresh instance is made per call
				// instead of being shared across requests.
				DateFormat dateFormat = new SimpleDateFormat("HH:mm");
				try {
					Date fromHour = dateFormat.parse(schedulerNode.get("from_hour").asText());
					Date toHour = dateFormat.parse(schedulerNode.get("to_hour").asText());

					if (fromHour.compareTo(toHour) > 0) {
						eb.addFormError("to_hour", FormFieldError.TOO_LATE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return eb;
	}

	/**
	 * Gets all schedulers
	 *
	 * @return response
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllSchedulers(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter,
			@QueryParam("custom") String custom) {

		com.fasterxml.jackson.databind.node.ObjectNode node = mapper.createObjectNode();
		com.fasterxml.jackson.databind.node.ArrayNode arrNode = node.putArray("items");

		// custom, filter and pagination all arrive as JSON strings in query parameters. With
		// names_only true, only the id and name of every scheduler are returned, ignoring filter
		// and pagination and adding no count or state.
		if (custom != null && !custom.isEmpty()) {
			ObjectNode customNode = JsonParser.parse(custom);

			Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
			if (namesOnly != null && namesOnly == true) {
				List<Scheduler> schedulers = databaseService.getAll(Scheduler.class);

				for (Scheduler scheduler : schedulers) {
					com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = mapper.createObjectNode();
					schedulerNode.put("id", scheduler.getId());
					schedulerNode.put("name", scheduler.getName());
					arrNode.add(schedulerNode);
				}

				return ok(node.toString()).build();
			}
		}

		DatabaseQueryDetails dqd = new DatabaseQueryDetails();

		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");
			if (search != null) {
				// The search text becomes a LIKE pattern on name, so "night" matches
				// "my_night_job".
				dqd.addFilter("name", FilterOperator.LK, "%" + search + "%", null);
			}
		}

		// The count uses the same filter before paging is set, so the total and the page range
		// describe the filtered set.
		Long count = databaseService.count(Scheduler.class, dqd);

		if (pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");

			// This is the index of the last page, e.g. count 25 with limit 10 gives maxPage 2. The
			// requested page is clamped to the range 0 to maxPage.
			Integer maxPage = (int) Math.max(0, (count - 1) / limit);

			// For example, page 5 with maxPage 2 becomes 2, and page -1 becomes 0.
			if (page < 0) {
				page = 0;
			} else if (page > maxPage) {
				page = maxPage;
			}

			// The pagination node reports the page after clamping, not the one requested.
			addPaginationNode(node, limit, page, count);

			dqd.setPagination(page, limit);
		}

		// The search applies both the filter and the paging, and each returned item gets its last
		// state attached.
		List<Scheduler> schedulers = databaseService.search(Scheduler.class, dqd);

		for (Scheduler scheduler : schedulers) {
			com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = scheduler.toJson();
			this.addLastStateToElement(schedulerNode, scheduler.getId(), ElementType.SCHEDULER);
			arrNode.add(schedulerNode);
		}

		return ok(node.toString()).build();
	}

	/**
	 * Gets a scheduler
	 *
	 * @return response
	 */
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getScheduler(@PathParam("id") Long id) {

		com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = createSchedulerItemNode(id);

		return ok(schedulerNode.toString()).build();
	}

	/**
	 * Creates a scheduler
	 *
	 * @return response
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createScheduler(String request) {

		// Passing null selects the creation rules, including the name-uniqueness check.
		ErrorsBuilder eb = this.validateSchedulerRequest(request, null);

		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		} else {
			// The request is parsed again here because the validator does not hand back its parsed
			// tree.
			JsonNode root = parse(new ObjectMapper(), request, "Scheduler data");

			Scheduler scheduler = new Scheduler();

			scheduler.fromJson(root.get("data"));
			databaseService.save(scheduler);

			// The reply is rebuilt by reloading through the id the saved entity carries, so it
			// reflects what storage holds.
			com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = createSchedulerItemNode(scheduler.getId());

			return ok(schedulerNode.toString()).build();
		}
	}

	/**
	 * Updates a scheduler
	 *
	 * @return response
	 */
	@PUT
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateScheduler(String request, @PathParam("id") Long id) {
		ObjectNode root = (ObjectNode) parse(new ObjectMapper(), request, "Scheduler data");

		// The stored scheduler is loaded before validation so the name rules can compare the new
		// name against the current one.
		Scheduler existingScheduler = this.databaseService.get(Scheduler.class, id);
		ErrorsBuilder eb = this.validateSchedulerRequest(request, existingScheduler);

		if (eb.anyErrors()) {
			return error(eb.buildJson()).build();
		} else {
			// The fields in "data" overwrite the freshly loaded entity before it is updated.
			Scheduler scheduler = this.databaseService.get(Scheduler.class, id);
			scheduler.fromJson(root.get("data"));
			databaseService.update(scheduler);

			com.fasterxml.jackson.databind.node.ObjectNode schedulerNode = createSchedulerItemNode(scheduler.getId());
			return ok(schedulerNode.toString()).build();
		}
	}

	/**
	 * Removes a scheduler
	 *
	 * @return response
	 */
	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)

	public Response removeScheduler(@PathParam("id") Long id) {
		Scheduler scheduler = databaseService.get(Scheduler.class, id);

		// A scheduler whose name is still used is kept and an error alert is returned. Otherwise
		// its recorded state changes are deleted first, then the entity itself.
		if (!elementsService.isNameUsed(scheduler.getName())) {

			this.elementsService.deleteElementStateChanges(scheduler.getId(), ElementType.SCHEDULER);
			databaseService.delete(scheduler);
			return ok("{}").build();
		}

		return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
	}
}
