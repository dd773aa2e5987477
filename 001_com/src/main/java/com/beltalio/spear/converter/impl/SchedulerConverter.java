/*
 * Converts a Scheduler to and from JSON, where the set of day fields depends on the scheduler
 * type. DAY_OF_MONTH uses monthday, DAY_OF_WEEK uses weekday1 to weekday7 for Monday to Sunday,
 * and other types carry no day fields. Both directions apply the same switch. The from_hour and
 * to_hour window is written and read for every type.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.enums.SchedulerType;
import static com.beltalio.spear.utils.json.NodeBuilder.put;
import static com.beltalio.spear.utils.json.NodeParser.getBooleanSafe;
import static com.beltalio.spear.utils.json.NodeParser.getInteger;
import static com.beltalio.spear.utils.json.NodeParser.getString;

import org.springframework.stereotype.Service;

/**
 * Scheduler Entity JSON converter.
 */
@Service
public class SchedulerConverter implements Converter<Scheduler> {

	@Override
	public JsonNode toJson(Scheduler scheduler) {
		ObjectNode node;
		ObjectMapper mapper = new ObjectMapper();
		node = mapper.createObjectNode();
		put(node, "id", scheduler.getId());
		put(node, "name", scheduler.getName());
		put(node, "description", scheduler.getDescription());
		put(node, "type", scheduler.getType().toString());

		// Only the day fields of the current type are written, so day values belonging to other
		// types stay out of the JSON.
		switch (scheduler.getType()) {
			case DAY_OF_MONTH:
				put(node, "monthday", scheduler.getDayOfMonth());
				break;
			case DAY_OF_WEEK:
				put(node, "weekday1", scheduler.getMonday());
				put(node, "weekday2", scheduler.getTuesday());
				put(node, "weekday3", scheduler.getWednesday());
				put(node, "weekday4", scheduler.getThursday());
				put(node, "weekday5", scheduler.getFriday());
				put(node, "weekday6", scheduler.getSaturday());
				put(node, "weekday7", scheduler.getSunday());
				break;
			default:
				break;
		}
		put(node, "from_hour", scheduler.getFromHour());
		put(node, "to_hour", scheduler.getToHour());
		return node;
	}

	@Override
	public Scheduler fromJson(Scheduler scheduler, JsonNode jsonNode) {
		ObjectNode schedulerNode = (ObjectNode) jsonNode;
		// name
		String name = getString(schedulerNode, "name");
		// description
		String description = getString(schedulerNode, "description");
		// type
		SchedulerType type = SchedulerType.valueOf(getString(schedulerNode, "type"));

		// update scheduler
		scheduler.setName(name);
		scheduler.setDescription(description);
		scheduler.setType(type);

		// Any other type sets no day fields, so day values set under an earlier type are left as
		// they were.
		switch (type) {
			case DAY_OF_MONTH:
				scheduler.setDayOfMonth(getInteger(schedulerNode, "monthday"));
				break;
			case DAY_OF_WEEK:
				scheduler.setMonday(getBooleanSafe(schedulerNode, "weekday1"));
				scheduler.setTuesday(getBooleanSafe(schedulerNode, "weekday2"));
				scheduler.setWednesday(getBooleanSafe(schedulerNode, "weekday3"));
				scheduler.setThursday(getBooleanSafe(schedulerNode, "weekday4"));
				scheduler.setFriday(getBooleanSafe(schedulerNode, "weekday5"));
				scheduler.setSaturday(getBooleanSafe(schedulerNode, "weekday6"));
				scheduler.setSunday(getBooleanSafe(schedulerNode, "weekday7"));
				break;
		}
        String fromHour = getString(schedulerNode, "from_hour");
        String toHour = getString(schedulerNode, "to_hour");
		// Missing hours default to the whole day, 00:00 to 23:59, so an input with neither key
		// schedules the full day.
		if(fromHour == null){
			fromHour = "00:00";
		}
		if(toHour == null){
			toHour = "23:59";
		}

		scheduler.setFromHour(fromHour);
		scheduler.setToHour(toHour);
		return scheduler;
	}

	@Override
	public Scheduler fromJson(JsonNode node) {
		return fromJson(new Scheduler(), node);
	}
}
