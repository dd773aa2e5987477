/*
 * Serves a paged history of element state changes as JSON. getAllStatistics normalizes the date
 * range and the selected element ids from the filter parameter, then counts and fetches matching
 * rows from databaseService. It groups the rows into a time-sorted map of per-time state changes.
 * fillFirstElementsStatesArray seeds one entry per selected id with its state at the earliest
 * time, and fillElementsStatesArray then carries those states forward, changing only ids that
 * change at each later time. Each time step is emitted as a snapshot copy, and the items are
 * written newest first.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.model.enums.ElementType;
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
import java.util.Map.Entry;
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

        // A parseable date_from is sent to the database in seconds format and echoed to the client
        // in minutes format. An unparseable one is echoed as empty and replaced by 2000-01-01
        // 00:00:00, and an absent one gets the same default with no echo.
        if (dateFrom != null)
        {
            try
            {
                Date parsedDateFrom = DateUtil.parse(dateFrom);
                dateFrom = formater.format(parsedDateFrom);
                NodeBuilder.put(outputFilterNode, "date_from", parser.format(parsedDateFrom));
            } catch (ParseException e)
            {
                NodeBuilder.put(outputFilterNode, "date_from", "");
                dateFrom = "2000-01-01 00:00:00";
            }
        } else
        {
            dateFrom = "2000-01-01 00:00:00";
        }

        // date_to follows the same rules as date_from, except that its fallback is the current
        // time.
        if (dateTo != null)
        {
            try
            {
                Date parsedDateTo = DateUtil.parse(dateTo);
                dateTo = formater.format(parsedDateTo);
                NodeBuilder.put(outputFilterNode, "date_to", parser.format(parsedDateTo));
            } catch (ParseException e)
            {
                NodeBuilder.put(outputFilterNode, "date_to", "");
                dateTo = formater.format(new Date());
            }
        } else
        {
            dateTo = formater.format(new Date());
        }

        // The filter must carry all four arrays, each holding element ids that asLong reads as
        // numbers.
        ArrayNode schedulersNode = (ArrayNode) filterNode.get("schedulers");
        ArrayNode triggersNode = (ArrayNode) filterNode.get("triggers");
        ArrayNode conditionsNode = (ArrayNode) filterNode.get("conditions");
        ArrayNode actionsNode = (ArrayNode) filterNode.get("actions");

        List<Long> schedulersIds = new ArrayList<>();
        List<Long> triggersIds = new ArrayList<>();
        List<Long> conditionsIds = new ArrayList<>();
        List<Long> actionsIds = new ArrayList<>();

        for (JsonNode schedulerId : schedulersNode) {
            schedulersIds.add(schedulerId.asLong());
        }

        for (JsonNode triggerId : triggersNode) {
            triggersIds.add(triggerId.asLong());
        }

        for (JsonNode conditionId : conditionsNode) {
            conditionsIds.add(conditionId.asLong());
        }

        for (JsonNode actionId : actionsNode) {
            actionsIds.add(actionId.asLong());
        }

        // The count query runs only when at least one id is selected, so an empty selection gives
        // count 0, maxPage 0 and page 0.
        Boolean isAnySelected = !schedulersIds.isEmpty() || !triggersIds.isEmpty() ||
                !conditionsIds.isEmpty() || !actionsIds.isEmpty();

        Long count = 0L;
        if (isAnySelected)
        {
            count = databaseService.getStatisticsCount(dateFrom, dateTo, schedulersIds, triggersIds, conditionsIds, actionsIds);
        }

        ObjectNode paginationNode = JsonParser.parse(pagination);

        Integer page = NodeParser.getInteger(paginationNode, "page");
        Integer limit = NodeParser.getInteger(paginationNode, "limit");
        // (count - 1) / limit is integer division on the Long, kept at 0 or above:
        // count 45, limit 10 gives maxPage 4, and count 40, limit 10 gives maxPage 3.
        Integer maxPage = (int)Math.max(0, (count - 1) / limit);

        // page is clamped into 0..maxPage: with count 45 and limit 10, a requested page 7 becomes
        // 4, and the offset passed below is 40.
        if(page < 0)
            page = 0;
        else if(page > maxPage)
            page = maxPage;

        List<Object[]> stateChangesFromDB = databaseService.getStatistics(dateFrom, dateTo, schedulersIds, triggersIds, conditionsIds, actionsIds, limit, page*limit);
        List<Object[]> stateChanges = new ArrayList<>();

        for (int i = stateChangesFromDB.size()-1; i >= 0; i--)
        {
            stateChanges.add(stateChangesFromDB.get(i));
        }

        ArrayNode arrNode = mapper.createArrayNode();

        addPaginationNode(node, limit, page, count);


        // The normalized dates overwrite date_from and date_to in the incoming filter, and that
        // whole filter, ids included, replaces the empty filter object placed on the response
        // earlier.
        filterNode.setAll(outputFilterNode);
        node.put("filter", filterNode);

        if  (isAnySelected && stateChanges.size() > 0)
        {
            // Keys are row times in ascending order, and each value maps "type,id" to that
            // element's new state at that time.
            TreeMap<Date, HashMap<String, Boolean>> statistics = new TreeMap<>();

            for (Object[] result : stateChanges)
            {
                Date time = (Date) result[0];
                Long[] ids = (Long[])result[1];
                String[] types = (String[])result[2];
                Boolean[] states = (Boolean[])result[3];

                HashMap<String, Boolean> stateChangesMap = new HashMap<>();

                for (int i = 0; i < ids.length; i++)
                {
                    // ids, types and states are parallel arrays, and the key format must match the
                    // one the fill methods build from ElementType.toString.
                    stateChangesMap.put(types[i] + "," + ids[i], states[i]);
                }

                // Rows that share a time overwrite each other, so the row put last wins, and the
                // reversal above decides which row that is.
                statistics.put(time, stateChangesMap);
            }

            // itemNode is a single reused template whose arrays hold the current state of every
            // selected id and are changed at each time step.
            ObjectNode itemNode = mapper.createObjectNode();

            SimpleDateFormat timeFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Entry<Date, HashMap<String, Boolean>> firstStatsEntry = statistics.firstEntry();

            itemNode.put("date", timeFormater.format(firstStatsEntry.getKey()));

            ArrayNode schedulersArray = itemNode.putArray("schedulers");
            ArrayNode triggersArray = itemNode.putArray("triggers");
            ArrayNode conditionsArray = itemNode.putArray("conditions");
            ArrayNode actionsArray = itemNode.putArray("actions");

            fillFirstElementsStatesArray(firstStatsEntry, schedulersArray, schedulersIds, ElementType.SCHEDULER);
            fillFirstElementsStatesArray(firstStatsEntry, triggersArray, triggersIds, ElementType.TRIGGER);
            fillFirstElementsStatesArray(firstStatsEntry, conditionsArray, conditionsIds, ElementType.CONDITION);
            fillFirstElementsStatesArray(firstStatsEntry, actionsArray, actionsIds, ElementType.ACTION);


            // The loop starts again at the first entry, which only rewrites states already set
            // from it. Each snapshot is deep-copied so that later changes to the template do not
            // alter items already added.
            for(Entry<Date, HashMap<String, Boolean>> statsEntry : statistics.entrySet())
            {
                itemNode.put("date", timeFormater.format(statsEntry.getKey()));

                HashMap<String, Boolean> stats = statsEntry.getValue();

                fillElementsStatesArray(stats, schedulersArray, ElementType.SCHEDULER);
                fillElementsStatesArray(stats, triggersArray, ElementType.TRIGGER);
                fillElementsStatesArray(stats, conditionsArray, ElementType.CONDITION);
                fillElementsStatesArray(stats, actionsArray, ElementType.ACTION);

                arrNode.add(itemNode.deepCopy());
            }
        }

        ArrayNode itemsNode = node.putArray("items");

        // arrNode is oldest first, so walking it backwards lists the items newest first.
        for(int i = arrNode.size()-1; i >= 0; i--)
        {
            itemsNode.add(arrNode.get(i));
        }

        return ok(node.toString()).build();
    }

    /**
     * Appends one {id, state} object per selected id, in list order, which fixes the positions
     * fillElementsStatesArray later walks. An id with no change at the first time takes its last
     * stored state at that date from the database, and -1 if that is also null.
     */
    private void fillFirstElementsStatesArray(Entry<Date, HashMap<String, Boolean>> statsEntry, ArrayNode an, List<Long> ids, ElementType type)
    {
        HashMap<String, Boolean> elementsStats = statsEntry.getValue();

        for(Long id : ids)
        {
            Boolean state = elementsStats.get(type.toString() + "," + id);

            if(state==null)
            {
                state = databaseService.getElementLastStateAtDate(id, type, statsEntry.getKey());
            }

            ObjectNode elementStateNode = an.addObject();

            Integer convertedState = convertState(state);

            elementStateNode.put("id", id);
            elementStateNode.put("state", convertedState);
        }

    }

    /**
     * Updates in place each element already in the array whose "type,id" key appears in stats.
     * Elements with no change at this time keep their previous state, which carries states forward
     * between snapshots.
     */
    private void fillElementsStatesArray(HashMap<String, Boolean> stats, ArrayNode an, ElementType type)
    {
        for(int i = 0; i < an.size(); i++)
        {
            ObjectNode schedulerStateNode = (ObjectNode) an.get(i);

            Long id = schedulerStateNode.get("id").asLong();
            Boolean state = stats.get(type.toString() + "," + id);

            if (state != null)
            {
                schedulerStateNode.put("state", convertState(state));
            }
        }
    }

    /**
     * Maps true to 1, false to 0 and null, meaning no known state, to -1.
     */
    private Integer convertState(Boolean state)
    {
        if(state==null)
            return -1;
        return state == true ? 1 : 0;
    }
}
