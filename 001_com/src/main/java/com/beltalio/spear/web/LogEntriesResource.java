/*
 * Lists, reads, marks and deletes stored log entries over JSON. The listing builds one JPA query
 * from an optional filter of message text, entry type and time range. It counts the matches,
 * optionally cuts one page from them, orders newest first and echoes the filter and paging back
 * beside the items. Bulk deletion reuses the same filter keys on a delete clause, or removes read,
 * all or chosen entries. Single-entry GET and PUT both answer through createLogEntryItemNode, so a
 * changed entry comes back as reloaded from the database service.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mysema.query.jpa.impl.JPADeleteClause;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.QLogEntry;
import com.beltalio.spear.domain.entity.enums.LogEntryType;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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

import org.springframework.transaction.annotation.Transactional;

@Path("sc/api/1/logs")
public class LogEntriesResource extends BaseResource {

    /**
     * Wraps one entry's JSON under "item". The entry is fetched again here, so a caller that has
     * just updated it returns the stored state.
     */
    private ObjectNode createLogEntryItemNode(Long id) {
        LogEntry logEntry = databaseService.get(LogEntry.class, id);
        ObjectNode node = mapper.createObjectNode();
        node.put("item", logEntryConverter.toJson(logEntry));
        return node;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response getAllLogEntries(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter) {

        ObjectNode node = mapper.createObjectNode();

        QLogEntry logEntry = QLogEntry.logEntry;
        JPAQuery query = databaseService.getQuery().from(logEntry);

        // With no filter the query has no conditions at all, not even the time range applied
        // below.
        if (filter != null && !filter.isEmpty()) {
            ObjectNode filterNode = JsonParser.parse(filter);
            ObjectNode outputFilterNode = node.putObject("filter");

            String search = NodeParser.getString(filterNode, "search");
            String type = NodeParser.getString(filterNode, "type");
            String dateFrom = NodeParser.getString(filterNode, "date_from");
            String dateTo = NodeParser.getString(filterNode, "date_to");

            // parser produces the minute-precision text echoed to the client, and formater
            // produces the second-precision text that is parsed again for the query.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            if (search != null) {
                NodeBuilder.put(outputFilterNode, "search", search);
                query.where(logEntry.message.containsIgnoreCase(search));
            }
            if (type != null) {
                NodeBuilder.put(outputFilterNode, "type", type);
                // The type must be the exact name of a LogEntryType constant, since Enum.valueOf
                // throws IllegalArgumentException for anything else.
                query.where(logEntry.type.eq(LogEntryType.valueOf(type)));
            }
            if (dateFrom != null) {
                try {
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
                    dateTo = formater.format(new Date());
                }
            } else {
                dateTo = formater.format(new Date());
            }
            // Whenever a filter is sent, the range is applied even without dates, running from
            // 2000-01-01 00:00:00 to the current time, so entries outside it are hidden. If this
            // second parse fails, the range is dropped and only search and type narrow the query.
            try {
                query.where(logEntry.time.between(DateUtil.parse(dateFrom), DateUtil.parse(dateTo)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // Counted before paging and ordering, so count is the total number of matching entries and
        // bounds the page below.
        Long count = query.count();

        if (pagination != null && !pagination.isEmpty()) {
            ObjectNode paginationNode = JsonParser.parse(pagination);

            Integer page = NodeParser.getInteger(paginationNode, "page");
            Integer limit = NodeParser.getInteger(paginationNode, "limit");

            // page and limit must both be present and limit must be non-zero, or unboxing or the
            // division throws. Example: 25 matches with limit 10 give (25 - 1) / 10 = 2, so page 7
            // is clamped to 2 and a negative page to 0. With no matches, maxPage is 0.
            Integer maxPage = (int) Math.floor(Math.max(0, count - 1) / limit);

            if (page < 0) {
                page = 0;
            } else if (page > maxPage) {
                page = maxPage;
            }

            addPaginationNode(node, limit, page, count);

            // Page 2 with limit 10 skips 20 rows and returns rows 20 to 29 of the newest-first
            // order.
            query.offset(page * limit);
            query.limit(limit);
        }

        query.orderBy(logEntry.time.desc());
        List<LogEntry> logEntries = query.list(logEntry);

        ArrayNode arrNode = node.putArray("items");
        for (LogEntry log : logEntries) {
            arrNode.add(logEntryConverter.toJson(log));
        }

        return ok(node.toString()).build();

    }

    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAction(String request, @PathParam("id") Long id) {

        ObjectNode root = JsonParser.parse(request);

        LogEntry logEntry = databaseService.get(LogEntry.class, id);

        // The entry is loaded before the action is checked. Only set_read is handled, and a
        // missing or unknown action gets a not-implemented response.
        if (ValidationHelper.isValuePresent(root, "action")) {
            String action = NodeParser.getString(root, "action");
            switch (action) {
                case "set_read":
                    // A data.read of 1 marks the entry read. Any other number, or a value that
                    // asInt turns into 0, marks it unread.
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
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLogEntry(@PathParam("id") Long id) {
        ObjectNode schedulerNode = createLogEntryItemNode(id);

        return ok(schedulerNode.toString()).build();

    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeLogEntries(@QueryParam("action") String action,
                                     @QueryParam("id") List<Long> ids,
                                     @QueryParam("filter") String filter) {

        QLogEntry logEntry = QLogEntry.logEntry;
        JPADeleteClause deleteQuery = databaseService.getDeleteQuery(logEntry);

        // A missing action is null here and is answered like an unknown action.
        switch (action == null ? "" : action) {
            case "delete_read":
                databaseService.deleteReadLogEntries();
                return ok("{}").build();
            case "delete_all":
                databaseService.deleteAll(LogEntry.class);
                return ok("{}").build();
            case "delete_checked":
                // ids come from repeated id query parameters, so ?action=delete_checked&id=3&id=7
                // removes entries 3 and 7.
                deleteQuery.where(logEntry.id.in(ids));
                databaseService.execute(deleteQuery);
                return ok("{}").build();
            case "delete_filter":
                // Every given key adds a condition to the one delete clause, so an entry must
                // match all of them to be removed. No filter echo is built here.
                ObjectNode filterNode = JsonParser.parse(filter);

                String search = NodeParser.getString(filterNode, "search");
                String type = NodeParser.getString(filterNode, "type");
                String dateFrom = NodeParser.getString(filterNode, "date_from");
                String dateTo = NodeParser.getString(filterNode, "date_to");

                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                if (search != null) {
                    deleteQuery.where(logEntry.message.containsIgnoreCase(search));
                }
                if (type != null) {
                    deleteQuery.where(logEntry.type.eq(LogEntryType.valueOf(type)));
                }


                if (dateFrom != null) {
                    try {
                        // Dates here are read with the local minute-precision pattern, the same
                        // one the listing uses when it echoes dates back, rather than with
                        // DateUtil.parse. Text that fails to parse falls back to the default
                        // bound.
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

                // As in the listing, the range from 2000-01-01 to now is added unless this parse
                // fails. A filter with only search or type therefore spares entries outside that
                // range.
                try {
                    deleteQuery.where(logEntry.time.between(DateUtil.parse(dateFrom), DateUtil.parse(dateTo)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                databaseService.execute(deleteQuery);


                return ok("{}").build();
            default:
                return notImplemented().build();
        }
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeLogEntry(@PathParam("id") Long id) {
        databaseService.delete(LogEntry.class, id);
        return ok("{}").build();
    }

}
