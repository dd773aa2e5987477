/*
 * Serves a paged history of element states for a REST GET. The filter JSON gives a date window and
 * four lists of element ids. These drive a count query, a statistics query for one clamped page,
 * and a rebuild of every requested element's state at each timestamp. Each database row becomes a
 * map of changes, held in a TreeMap so timestamps run in ascending order. The earliest timestamp
 * seeds one state per element, and later ones overwrite only the elements they changed; a snapshot
 * is taken at each timestamp and returned newest first.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.enums.ElementType;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("sc/api/1/statehistory")
public class StateHistoryResource extends BaseResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllStatistics(@QueryParam("pagination") String pagination, @QueryParam("filter") String filter) {
        ObjectNode node = mapper.createObjectNode();

        ObjectNode filterNode = JsonParser.parse(filter);
        ObjectNode outputFilterNode = node.putObject("filter");
        String dateFrom = NodeParser.getString(filterNode, "date_from");
        String dateTo = NodeParser.getString(filterNode, "date_to");
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A parsed date goes to the database in seconds format and is echoed in minutes format. An
        // unparsable date is echoed as an empty string and gets a default: 2000-01-01 00:00:00 for
        // the start, the current time for the end. An absent date gets the same default but no
        // echoed key.
        if (dateFrom != null) {
            try {
                Date parsedDateFrom = DateUtil.parse(dateFrom);
                dateFrom = formater.format(parsedDateFrom);
                NodeBuilder.put(outputFilterNode, "date_from", parser.format(parsedDateFrom));
            } catch (ParseException e) {
                NodeBuilder.put(outputFilterNode, "date_from", "");
                dateFrom = "2000-01-01 00:00:00";
            }
        } else
            dateFrom = "2000-01-01 00:00:00";
        if (dateTo != null) {
            try {
                Date parsedDateTo = DateUtil.parse(dateTo);
                dateTo = formater.format(parsedDateTo);
                NodeBuilder.put(outputFilterNode, "date_to", parser.format(parsedDateTo));
            } catch (ParseException e) {
                NodeBuilder.put(outputFilterNode, "date_to", "");
                dateTo = formater.format(new Date());
            }
        } else
            dateTo = formater.format(new Date());
        ArrayNode schedulersNode = (ArrayNode) filterNode.get("schedulers");
        ArrayNode triggersNode = (ArrayNode) filterNode.get("triggers");
        ArrayNode conditionsNode = (ArrayNode) filterNode.get("conditions");
        ArrayNode actionsNode = (ArrayNode) filterNode.get("actions");
        // Ids are gathered triggers first, then schedulers, conditions and actions, and an id
        // listed twice is kept twice. Every id must be a key of elementsMap, since its type is
        // looked up later with no null check.
        List<Long> elementsIds = new ArrayList<>();
        Map<Long, Element> elementsMap = databaseService.getElementsMap();
        for (JsonNode id : triggersNode)
            elementsIds.add(id.asLong());
        for (JsonNode id : schedulersNode)
            elementsIds.add(id.asLong());
        for (JsonNode id : conditionsNode)
            elementsIds.add(id.asLong());
        for (JsonNode id : actionsNode)
            elementsIds.add(id.asLong());

        Long count = 0l;
        if (!elementsIds.isEmpty())
            count = databaseService.getStatisticsCount(dateFrom, dateTo, elementsIds);

        ObjectNode paginationNode = JsonParser.parse(pagination);
        Integer page = NodeParser.getInteger(paginationNode, "page");
        Integer limit = NodeParser.getInteger(paginationNode, "limit");
        // This is the highest page index that still has rows, found by integer division. With
        // count 25 and limit 10, 24 / 10 = 2, so pages run 0 to 2. A count of 0 gives page 0.
        Integer maxPage = (int) Math.floor(Math.max(count - 1, 0) / limit);
        // An out-of-range page is clamped to the nearest valid page instead of returning an empty
        // one.
        if (page < 0)
            page = 0;
        else if (page > maxPage)
            page = maxPage;

        List<Object[]> stateChangesFromDB = databaseService.getStatistics(dateFrom, dateTo, elementsIds, limit, page * limit);

        // If two rows share a timestamp, the later put into the TreeMap wins. Because of this
        // reversal, the row that came first from the database is the one kept.
        List<Object[]> stateChanges = new ArrayList<>();
        for (int i = stateChangesFromDB.size() - 1; i >= 0; i--)
            stateChanges.add(stateChangesFromDB.get(i));

        ArrayNode arrNode = mapper.createArrayNode();
        addPaginationNode(node, limit, page, count);
        // The normalised dates overwrite the client's date_from and date_to. Putting filterNode
        // under filter replaces the outputFilterNode object added earlier, so the response echoes
        // the whole input filter.
        filterNode.setAll(outputFilterNode);
        node.put("filter", filterNode);
        if (!elementsIds.isEmpty() && stateChanges.size() > 0) {
            // each row holds a timestamp, the changed element ids and their new states
            TreeMap<Date, HashMap<String, Boolean>> statistics = new TreeMap<>();
            for (Object[] result : stateChanges) {
                Date time = (Date) (result[0]);
                Long[] ids = (Long[]) (result[1]);
                Boolean[] states = (Boolean[]) (result[2]);
                HashMap<String, Boolean> stateChangesMap = new HashMap<>();
                for (int i = 0; i < ids.length; i++) {
                    // Each key joins the element type's string form and the id with a comma, the
                    // same form the fill methods build for lookups.
                    stateChangesMap.put(elementsMap.get(ids[i]).getElementType() + "," + ids[i], states[i]);
                }
                statistics.put(time, stateChangesMap);
            }

            // A single itemNode is changed in place for every timestamp, and its state arrays are
            // seeded only once, from the earliest entry.
            ObjectNode itemNode = mapper.createObjectNode();
            SimpleDateFormat timeFormater = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map.Entry<Date, HashMap<String, Boolean>> firstStatsEntry = statistics.firstEntry();
            itemNode.put("date", timeFormater.format(firstStatsEntry.getKey()));
            ArrayNode schedulersArray = itemNode.putArray("schedulers");
            ArrayNode triggersArray = itemNode.putArray("triggers");
            ArrayNode conditionsArray = itemNode.putArray("conditions");
            ArrayNode actionsArray = itemNode.putArray("actions");

            List<Long> schedulersIds = new ArrayList<>();
            List<Long> triggersIds = new ArrayList<>();
            List<Long> conditionsIds = new ArrayList<>();
            List<Long> actionsIds = new ArrayList<>();

            // Ids are split by the type recorded in elementsMap. An element of any other type gets
            // no entry in the output arrays.
            for (Long id : elementsIds) {
                switch (elementsMap.get(id).getElementType()) {
                    case SCHEDULER:
                        schedulersIds.add(id);
                        break;
                    case TRIGGER:
                        triggersIds.add(id);
                        break;
                    case CONDITION:
                        conditionsIds.add(id);
                        break;
                    case ACTION:
                        actionsIds.add(id);
                        break;
                }
            }

            fillFirstElementsStatesArray(firstStatsEntry, schedulersArray, schedulersIds, ElementType.SCHEDULER);
            fillFirstElementsStatesArray(firstStatsEntry, triggersArray, triggersIds, ElementType.TRIGGER);
            fillFirstElementsStatesArray(firstStatsEntry, conditionsArray, conditionsIds, ElementType.CONDITION);
            fillFirstElementsStatesArray(firstStatsEntry, actionsArray, actionsIds, ElementType.ACTION);

            // carry the states forward, updating only the elements that changed at each timestamp
            for (Map.Entry<Date, HashMap<String, Boolean>> statsEntry : statistics.entrySet()) {
                // The first entry is applied again here, which changes nothing because its states
                // were already seeded from it.
                itemNode.put("date", timeFormater.format(statsEntry.getKey()));
                HashMap<String, Boolean> stats = statsEntry.getValue();
                fillElementsStatesArray(stats, schedulersArray, ElementType.SCHEDULER);
                fillElementsStatesArray(stats, triggersArray, ElementType.TRIGGER);
                fillElementsStatesArray(stats, conditionsArray, ElementType.CONDITION);
                fillElementsStatesArray(stats, actionsArray, ElementType.ACTION);
                // deepCopy freezes the current states. Adding itemNode itself would make every
                // item show only the last timestamp's states.
                arrNode.add(itemNode.deepCopy());
            }
        }
        ArrayNode itemsNode = node.putArray("items");
        // arrNode is in ascending date order, so copying it backwards puts the newest item first.
        for (int i = arrNode.size() - 1; i >= 0; i--)
            itemsNode.add(arrNode.get(i));
        return ok(node.toString()).build();
    }

    /**
     * Adds one id/state object for each requested id of this type. A state not changed at the
     * first timestamp is fetched as the element's last state at that date, and a null state
     * becomes -1.
     */
    private void fillFirstElementsStatesArray(Map.Entry<Date, HashMap<String, Boolean>> statsEntry, ArrayNode an,
            List<Long> ids, ElementType type) {
        HashMap<String, Boolean> elementsStats = statsEntry.getValue();
        for (Long id : ids) {
            Boolean state = elementsStats.get(type.toString() + "," + id);
            if (state == null)
                state = databaseService.getElementLastStateAtDate(id, statsEntry.getKey());
            ObjectNode elementStateNode = an.addObject();
            Integer convertedState = convertState(state);
            elementStateNode.put("id", id);
            elementStateNode.put("state", convertedState);
        }
    }

    /**
     * Walks the entries already seeded in the array. It overwrites the state only for ids changed
     * at this timestamp, and the others keep the state carried over from earlier.
     */
    private void fillElementsStatesArray(HashMap<String, Boolean> stats, ArrayNode an, ElementType type) {
        for (int i = 0; i < an.size(); i++) {
            ObjectNode schedulerStateNode = (ObjectNode) an.get(i);
            Long id = schedulerStateNode.get("id").asLong();
            Boolean state = stats.get(type.toString() + "," + id);
            if (state != null)
                schedulerStateNode.put("state", convertState(state));
        }
    }

    /**
     * Maps a state to the integer the response uses: true becomes 1, false becomes 0 and unknown
     * (null) becomes -1.
     */
    private Integer convertState(Boolean state) {
        if (state == null)
            return -1;
        return state ? 1 : 0;
    }

}
