/*
 * Serves the REST endpoints under sc/api/1/schedulers, which list, read, create, update and delete
 * Scheduler entities as JSON. Create and update first pass the raw body to
 * validateSchedulerRequest. If it collected any form errors, they are returned and nothing is
 * saved. Otherwise the "data" object is converted, stored and reloaded through
 * createSchedulerItemNode, so that GET, POST and PUT all answer with the same "item" shape.
 * Listing offers a names-only shortcut, a name search filter and page clamping. Delete is refused
 * while the scheduler's name is still used, and otherwise removes the element's state changes
 * before the entity itself.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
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

@Path("sc/api/1/schedulers")
public class SchedulersResource extends BaseResource {

	/**
	 * Reads the scheduler back from the database rather than reusing a caller's object, so the
	 * response shows what is stored, with its last state added. Both are wrapped under "item".
	 */
	private ObjectNode createSchedulerItemNode(Long id) {
		Scheduler scheduler = databaseService.get(Scheduler.class, id);
		ObjectNode node = mapper.createObjectNode();
		ObjectNode schedulerNode = (ObjectNode) schedulerConverter.toJson(scheduler);
		addLastStateToElement(schedulerNode, id);
		node.put("item", schedulerNode);
		return node;
	}

	/**
	 * Each ValidationHelper.validate call returns null when its field passes, and the deeper
	 * checks below run only for fields that passed, so a field gets one error rather than several.
	 * A null existingObject selects the create rules and a non-null one selects the update rules.
	 */
	private ErrorsBuilder validateSchedulerRequest(String request, Scheduler existingObject) {
		ErrorsBuilder eb = new ErrorsBuilder();
		JsonNode root = NodeParser.parse(request);
		ObjectNode schedulerNode = (ObjectNode) root.get("data");
		// Name must be word characters only and type must be one of schedulerTypes. Both hours are
		// optional but, when given, must be 24-hour HH:mm: "23:59" passes, "24:00" and "9:30"
		// fail.
		FormFieldError nameValidationResult = ValidationHelper.validate(eb, schedulerNode, "name", true, "^\\w+$");
		FormFieldError typeValidationResult = ValidationHelper.validate(eb, schedulerNode, "type", true, ValidationHelper.schedulerTypes);
		FormFieldError fromHourValidationResult = ValidationHelper.validate(eb, schedulerNode, "from_hour", false, "([01][0-9]|2[0-3]):[0-5][0-9]");
		FormFieldError toHourValidationResult = ValidationHelper.validate(eb, schedulerNode, "to_hour", false, "([01][0-9]|2[0-3]):[0-5][0-9]");

		//validate name
		if (nameValidationResult == null) { //simple validation is fine
			String name = NodeParser.getString(schedulerNode, "name");
			if (elementsService.isKeyword(name))
				eb.addFormError("name", FormFieldError.IS_A_KEYWORD);
			else if (Character.isLetter(name.charAt(0))) { //the first character is a letter
					if (existingObject == null) {
						if (elementsService.checkNameExistence(name)) /*the name of the scheduler is already used*/
							eb.addFormError("name", FormFieldError.ALREADY_EXIST);
					} else {
						// When an update keeps the same name, both checks below are skipped, so a
						// scheduler never clashes with its own stored name.
						Boolean nameChanged = !existingObject.getName().equals(name);
						// Renaming is refused while the old name is still referenced, because
						// references to the old name would otherwise be left pointing at nothing.
						if (nameChanged && elementsService.isNameUsed(existingObject.getName())) //name is changed and is used in condition
							eb.addFormError("name", FormFieldError.NAME_USED_IN_CONDITION);
						if (nameChanged && elementsService.checkNameExistence(name)) /*the name of the scheduler is already used*/
							eb.addFormError("name", FormFieldError.ALREADY_EXIST);
					}
			} else /*Bad format of field*/
				eb.addFormError("name", FormFieldError.MUST_BEGIN_WITH_LETTER);
		}

		//validate type
		if (typeValidationResult == null) {
			String type = NodeParser.getString(schedulerNode, "type");
			// Only DAY_OF_MONTH requires monthday; other types do not look at it here.
			if (type.equals("DAY_OF_MONTH"))
				if(!ValidationHelper.isValuePresent(schedulerNode, "monthday")) //day of month is not filled
					eb.addFormError("monthday", FormFieldError.MISSING_VALUE);
		}

		//validate from_hour and to_hour
		if (fromHourValidationResult == null && toHourValidationResult == null) { //formats are right
			// The order of the hours is compared only when both are present; one hour on its own
			// passes.
			if (ValidationHelper.isValuePresent(schedulerNode,"from_hour") && ValidationHelper.isValuePresent(schedulerNode, "to_hour")) { //values are present
				// Both strings parse to times on the same base day, so compareTo compares times of
				// day. For example, from "09:00" and to "08:30" flags to_hour as TOO_LATE, while
				// equal hours pass.
				DateFormat dateFormat = new SimpleDateFormat("HH:mm");
				try {
					Date fromHour = dateFormat.parse(NodeParser.getString(schedulerNode, "from_hour"));
					Date toHour = dateFormat.parse(NodeParser.getString(schedulerNode, "to_hour"));
					if (fromHour.compareTo(toHour) > 0)
						eb.addFormError("to_hour", FormFieldError.TOO_LATE);
				} catch (ParseException e) {
					// The format has already passed the regex, so a parse failure is only printed;
					// no form error is added and validation goes on.
					e.printStackTrace();
				} /*bad time format*/
			}
		}

		return eb;
	}


	/**
	 * Returns {"items": [...]} and, when pagination is given, a pagination node built from the
	 * clamped page.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllSchedulers(@QueryParam("pagination") String pagination,
	                                 @QueryParam("filter") String filter,
									 @QueryParam("custom") String custom) {
		ObjectNode node = mapper.createObjectNode();
		ArrayNode arrNode = node.putArray("items");

		//custom
		if (custom != null && !custom.isEmpty()) {
			ObjectNode customNode = JsonParser.parse(custom);
			Boolean namesOnly = NodeParser.getBoolean(customNode, "names_only");
			if (namesOnly != null && namesOnly) {
				List<Scheduler> schedulers = databaseService.getAll(Scheduler.class);
				for (Scheduler scheduler : schedulers) {
					ObjectNode schedulerNode = mapper.createObjectNode();
					schedulerNode.put("id", scheduler.getId());
					schedulerNode.put("name", scheduler.getName());
					arrNode.add(schedulerNode);
				}
				return ok(node.toString()).build();
			}
		}

		DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		//filter
		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			final String search = NodeParser.getString(filterNode, "search");
			// The search text is wrapped in % for a substring LK match, e.g. "night" matches
			// "late_night_1".
			if (search != null)
				dqd.addFilter("name", FilterOperator.LK, "%"+search+"%", null);
		}

		// Counts with the same filter before paging is applied, so the total and page bounds
		// reflect the filtered matches.
		Long count = databaseService.count(Scheduler.class, dqd);

		//pagination
		if (pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");

			// count is a Long, so (count - 1) / limit is integer division, never below 0. With 25
			// matches and limit 10, maxPage is 2. Pages start at 0, so a requested page of 5
			// becomes 2 and -1 becomes 0.
			Integer maxPage = (int) Math.max(0, (count - 1) / limit);
			//check if page is out of range
			if (page < 0) page = 0;
			else if (page > maxPage) page = maxPage;

			// Reports the clamped page, not the requested one, and then limits the search below to
			// that page.
			addPaginationNode(node, limit, page, count);
			dqd.setPagination(page, limit);
		}

		// Uses dqd, which holds the filter and, when it was requested, the page and limit.
		List<Scheduler> schedulers = databaseService.search(Scheduler.class, dqd);
		for (Scheduler scheduler : schedulers) {
			ObjectNode schedulerNode = (ObjectNode) schedulerConverter.toJson(scheduler);
			addLastStateToElement(schedulerNode, scheduler.getId());
			arrNode.add(schedulerNode);
		}
		return ok(node.toString()).build();
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getScheduler(@PathParam("id") Long id) {
		ObjectNode schedulerNode = createSchedulerItemNode(id);
		return ok(schedulerNode.toString()).build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createScheduler(String request) {
		// A null existing object selects the create rules, which include the global name
		// uniqueness check.
		ErrorsBuilder eb = validateSchedulerRequest(request,null);
		if (eb.anyErrors())
			return error(eb.buildJson()).build();
		JsonNode root = NodeParser.parse(request);
		Scheduler scheduler = schedulerConverter.fromJson(root.get("data"));
		databaseService.save(scheduler);
		// The entity's id is read after save, and the item is reloaded by that id for the
		// response.
		ObjectNode schedulerNode = createSchedulerItemNode(scheduler.getId());
		return ok(schedulerNode.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateScheduler(String request,
	                                @PathParam("id") Long id) {
		JsonNode root = NodeParser.parse(request);
		// Loaded before validation so the name checks compare against the stored name. It is
		// loaded again below, and the converter fills that instance from the request data before
		// it is updated.
		Scheduler existingScheduler = databaseService.get(Scheduler.class, id);
		ErrorsBuilder eb = validateSchedulerRequest(request,existingScheduler);
		if (eb.anyErrors())
			return error(eb.buildJson()).build();
		Scheduler scheduler = databaseService.get(Scheduler.class, id);
		scheduler = schedulerConverter.fromJson(scheduler, root.get("data"));
		databaseService.update(scheduler);
		ObjectNode schedulerNode = createSchedulerItemNode(scheduler.getId());
		return ok(schedulerNode.toString()).build();
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeScheduler(@PathParam("id") Long id) {
		Scheduler scheduler = databaseService.get(Scheduler.class, id);
		// A name still in use blocks removal. Otherwise the state changes are deleted before the
		// scheduler entity.
		if (!elementsService.isNameUsed(scheduler.getName())) { /*to remove the Scheduler name must not be used in any Condition*/
			elementsService.deleteElementStateChanges(scheduler);
			databaseService.delete(scheduler);
			return ok("{}").build();
		} else
			return error(ErrorsBuilder.buildErrorAlertJson(GeneralError.CANNOT_REMOVE_OBJECT_IN_USE)).build();
	}
}
