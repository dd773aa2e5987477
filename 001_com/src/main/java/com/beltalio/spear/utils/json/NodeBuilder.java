package com.beltalio.spear.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * Static helpers for Jackson object nodes. Each put overload fixes how one Java type is written.
 */
public class NodeBuilder {
    static public ObjectNode createNode() {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.createObjectNode();
    }

    static public void put(ObjectNode on, String field, String value) {
        on.put(field, value);
    }

    static public void put(ObjectNode on, String field, Integer value) {
        on.put(field, value);
    }

    static public void put(ObjectNode on, String field, Double value) {
        on.put(field, value);
    }

    static public void put(ObjectNode on, String field, Float value) {
        on.put(field, value);
    }

    static public void put(ObjectNode on, String field, Long value) {
        on.put(field, value);
    }

    /**
     * Enums are written through toString(), so overriding it changes the JSON.
     */
    static public void put(ObjectNode on, String field, Enum value) {
        if (value != null)
            on.put(field, value.toString());
        else
            on.putNull(field);
    }

    /**
     * Booleans are written as 1 and 0 rather than JSON true/false, and null is written as JSON
     * null.
     */
    static public void put(ObjectNode on, String field, Boolean value) {
        if (value != null) {
            if (value)
                on.put(field, 1); //true
            else
                on.put(field, 0); //false
        }
        else
            on.put(field, value); //null
    }

    /**
     * Any other object is written as its toString() text.
     */
    static public void put(ObjectNode on, String field, Object value) {
        if (value != null)
            on.put(field, value.toString());
        else
            on.putNull(field);
    }

    static public void put(ObjectNode on, String field, JsonNode value) {
        on.put(field, value);
    }

    /**
     * Merge into left properties from right.
     * If field exists into both json object properties are merged.
     * If field exists only in update json object this property is appended to main node
     *
     * @param mainNode main node
     * @param updateNode update node
     */
    static public JsonNode merge(JsonNode mainNode, JsonNode updateNode) {
        // Objects present on both sides are merged recursively, and any other field, arrays
        // included, is replaced by the update value. mainNode is changed in place and also
        // returned.
        Iterator<String> fieldNames = updateNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode jsonNode = mainNode.get(fieldName);
            // if field exists and is an embedded object - make merge
            if (jsonNode != null && jsonNode.isObject() && updateNode.get(fieldName).isObject()) {
                merge(jsonNode, updateNode.get(fieldName));
            }
            else {
                // When mainNode is not an ObjectNode, non-object fields are left unchanged.
                if (mainNode instanceof ObjectNode) {
                    // Overwrite field
                    JsonNode value = updateNode.get(fieldName);
                    ((ObjectNode) mainNode).put(fieldName, value);
                }
            }
        }

        return mainNode;
    }
}
