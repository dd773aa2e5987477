/*
 * Serializes LogEntry records for output only: toJson writes id, type, message, a read flag and
 * the formatted time, and both fromJson forms refuse to parse.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.utils.json.NodeBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Service;

/**
 * The LogEntry entity converter.
 */
@Service
public class LogEntryConverter implements Converter<LogEntry> {

    @Override
    public JsonNode toJson(LogEntry object) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", object.getId());
        NodeBuilder.put(objectNode, "type", object.getType().toString());
        NodeBuilder.put(objectNode, "message", object.getMessage());
        // read is sent as 1 or 0, not as a JSON boolean.
        NodeBuilder.put(objectNode, "read", object.isRead() ? 1 : 0);
        // A new formatter per call keeps SimpleDateFormat's mutable state unshared; the time is
        // formatted in the JVM default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        NodeBuilder.put(objectNode, "time", df.format(object.getTime()));
        return objectNode;
    }

    @Override
    public LogEntry fromJson(LogEntry object, JsonNode node) {
        // Parsing is not supported: every call throws UnsupportedOperationException, and the
        // one-argument form below does the same without creating an entry.
        throw new UnsupportedOperationException();
    }

    @Override
    public LogEntry fromJson(JsonNode node) {
        throw new UnsupportedOperationException();
    }

}
