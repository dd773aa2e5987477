/*
 * Serves log entries. Listing can filter by message text, type and a time range, is paged, and is
 * ordered newest first. Single entries can be read, marked read or deleted. Bulk deletion is
 * chosen by an action query parameter: read entries, all entries, checked ids, or the same kind of
 * filter the listing uses. The listing echoes the filter it applied under "filter", with the dates
 * normalised.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.LogEntry;
import com.beltalio.spear.model.enums.LogEntryType;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Class that represents RESTful interface of log entries.
 */
@Path("sc/api/1/logs")
public class LogEntriesResource extends BaseResource {

	/**
	 * Loads the entry by id and wraps its JSON under "item"; getLogEntry and set_read both answer
	 * with this.
	 */
	private ObjectNode createLogEntryItemNode(Long id) {
		LogEntry logEntry = databaseService.get(LogEntry.class, id);
		ObjectNode node = mapper.createObjectNode();
		node.put("item", logEntry.toJson());
		return node;
	}


	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAllLogEntries(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter) {

		ObjectNode node = mapper.createObjectNode();
		DatabaseQueryDetails dqd = new DatabaseQueryDetails();

		// add filter options from filter input
		if (filter != null && !filter.isEmpty()) {
			ObjectNode filterNode = JsonParser.parse(filter);
			// This echo returns the values actually used, so an unparsable date comes back as an
			// empty string.
			ObjectNode outputFilterNode = node.putObject("filter");

			String search = NodeParser.getString(filterNode, "search");
			String type = NodeParser.getString(filterNode, "type");
			String dateFrom = NodeParser.getString(filterNode, "date_from");
			String dateTo = NodeParser.getString(filterNode, "date_to");

			// parser writes the minute-precision echo, and formater writes the seconds-precision
			// bounds of the time filter.
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (search != null) {
				NodeBuilder.put(outputFilterNode, "search", search);
				dqd.addFilter("message", FilterOperator.LK, "%" + search + "%", null);
			}

			if (type != null) {
				NodeBuilder.put(outputFilterNode, "type", type);
				// LogEntryType.valueOf throws IllegalArgumentException for a type name that is not
				// a constant.
				dqd.addFilter("type", FilterOperator.EQ, LogEntryType.valueOf(type));
			}

			if (dateFrom != null) {
				try {
					// A missing or unparsable start falls back to the fixed lower bound below.
					Date parsedDateFrom = DateUtil.parse(dateFrom);
					dateFrom = formater.format(parsedDateFrom);
					NodeBuilder.put(outputFilterNode, "date_from", parser.format(parsedDateFrom));
				} catch (ParseException e) {
					NodeBuilder.put(outputFilterNode, "date_from", "");
					dateFrom = "2000-01-01 00:00:00";
				}
			} else {
				dateFrom = "2000-01-01 00:00:00";
			}

			if (dateTo != null) {
				try {
					Date parsedDateTo = DateUtil.parse(dateTo);
					dateTo = formater.format(parsedDateTo);
					NodeBuilder.put(outputFilterNode, "date_to", parser.format(parsedDateTo));
				} catch (ParseException e) {
					NodeBuilder.put(outputFilterNode, "date_to", "");
					// A missing or unparsable end becomes the current time, so a filter with no
					// dates still limits entries to the span from the fixed start until now.
					dateTo = formater.format(new Date());
				}
			} else {
				dateTo = formater.format(new Date());
			}

			// The time range is added whenever a filter is given; without a filter parameter no
			// time limit applies.
			dqd.addFilter("time", FilterOperator.BT, dateFrom, dateTo);
		}

		Long count = databaseService.count(LogEntry.class, dqd);

		// calculate correct page number and set suitable limits to DQD, then add pagination node
		if (pagination != null && !pagination.isEmpty()) {
			ObjectNode paginationNode = JsonParser.parse(pagination);
			Integer page = NodeParser.getInteger(paginationNode, "page");
			Integer limit = NodeParser.getInteger(paginationNode, "limit");

			// Same clamp as the condition listing: count 45, limit 20 gives a last page of 2, and
			// a limit of 0 throws ArithmeticException.
			Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

			if (page < 0) {
				page = 0;
			} else if (page > maxPage) {
				page = maxPage;
			}

			addPaginationNode(node, limit, page, count);
			dqd.setPagination(page, limit);
		}
		dqd.addOrder("time desc");
		List<LogEntry> logEntries = databaseService.search(LogEntry.class, dqd);
		// The items array is added after the optional pagination node, so the keys are written in
		// that order.
		ArrayNode arrNode = node.putArray("items");
		for (LogEntry logEntry : logEntries) {
			arrNode.add(logEntry.toJson());
		}
		return ok(node.toString()).build();
	}

	@PUT
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response updateAction(String request, @PathParam("id") Long id) {
		ObjectNode root = JsonParser.parse(request);
		LogEntry logEntry = databaseService.get(LogEntry.class, id);
		if (ValidationHelper.isValuePresent(root, "action")) {
			String action = root.get("action").asText();
			switch(action) {
			case "set_read":
				Integer readValue = root.get("data").get("read").asInt();
				Boolean read = (readValue == 1) ? true : false;
				logEntry.setRead(read);
				databaseService.update(logEntry);
				return ok(createLogEntryItemNode(id).toString()).build();
			}
		}

		return notImplemented().build();
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getLogEntry(@PathParam("id") Long id) {
		ObjectNode schedulerNode = createLogEntryItemNode(id);
		return ok(schedulerNode.toString()).build();
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response removeLogEntries(@QueryParam("action") String action, @QueryParam("id") List<Long> ids, @QueryParam("filter") String filter) {
		DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		// A missing action is answered like an unknown action.
		switch(action == null ? "" : action) {
		case "delete_read": 
			databaseService.deleteReadLogEntries();
			return ok("{}").build();

		case "delete_all":
			databaseService.deleteAll(LogEntry.class);
			return ok("{}").build();

		case "delete_checked":
			// ids come from repeated id query parameters and are copied into a new list for the IN
			// filter.
			dqd.addFilter("id", FilterOperator.IN, new ArrayList<Long>(ids));
			databaseService.delete(LogEntry.class, dqd);
			return ok("{}").build();

		case "delete_filter":
			// Works like the listing filter, except that dates are parsed with the minute pattern
			// itself rather than DateUtil. A date in another format therefore falls back to the
			// default bound.
			ObjectNode filterNode = JsonParser.parse(filter);
			String search = NodeParser.getString(filterNode, "search");
			String type = NodeParser.getString(filterNode, "type");
			String dateFrom = NodeParser.getString(filterNode, "date_from");
			String dateTo = NodeParser.getString(filterNode, "date_to");

			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (search != null) {
				dqd.addFilter("message", FilterOperator.LK, "%" + search + "%", null);
			}

			if (type != null) {
				dqd.addFilter("type", FilterOperator.EQ, LogEntryType.valueOf(type));
			}

			if (dateFrom != null) {
				try {
					Date parsedDateFrom = parser.parse(dateFrom);
					dateFrom = formater.format(parsedDateFrom);
				} catch (ParseException e) {
					dateFrom = "2000-01-01 00:00:00";
				}
			} else {
				dateFrom = "2000-01-01 00:00:00";
			}

			if (dateTo != null) {
				try {
					Date parsedDateTo = parser.parse(dateTo);
					dateTo = formater.format(parsedDateTo);
				} catch (ParseException e) {
					dateTo = formater.format(new Date());
				}
			} else {
				dateTo = formater.format(new Date());
			}

			dqd.addFilter("time", FilterOperator.BT, dateFrom, dateTo);
			databaseService.delete(LogEntry.class, dqd);
			return ok("{}").build();

		default:
			return notImplemented().build();
		}
	}

	@DELETE
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response removeLogEntry(@PathParam("id") Long id) {
		// Deletes by id; the answer is "{}" whatever the delete finds.
		databaseService.delete(LogEntry.class, id);
		return ok("{}").build();
	}
}
