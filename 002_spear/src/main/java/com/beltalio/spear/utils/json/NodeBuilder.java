/*
 * Builds Jackson object nodes through put overloads that leave out missing values: null values are
 * skipped, and strings are also skipped when empty. Enums are written as their toString text and
 * booleans as the numbers 1 or 0. Each createNode call makes a new ObjectMapper.
 */
package com.beltalio.spear.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Helper class to create Json ObjectNode
 */
public class NodeBuilder {
    public static ObjectNode createNode() {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.createObjectNode();
    }

    /**
     * An empty string is left out just like null, so the field is absent rather than "".
     */
    public static void put(ObjectNode on, String field, String value) {
        if (value != null && !value.isEmpty())
            on.put(field, value);
    }

    public static void put(ObjectNode on, String field, Integer value) {
        if (value != null)
            on.put(field, value);
    }

    public static void put(ObjectNode on, String field, Double value) {
        if (value != null)
            on.put(field, value);
    }

    public static void put(ObjectNode on, String field, Long value) {
        if (value != null)
            on.put(field, value);
    }

    /**
     * The enum's toString text is written, which may differ from its name.
     */
    public static void put(ObjectNode on, String field, Enum value) {
        if (value != null)
            on.put(field, value.toString());
    }

    public static void put(ObjectNode on, String field, Boolean value) {
        if (value != null) {
            // Example: TRUE is written as 1 and FALSE as 0, never as a JSON boolean.
            if (value)
                on.put(field, 1);
            else
                on.put(field, 0);
        }
    }

    public static void put(ObjectNode on, String field, JsonNode value) {
        if (value != null)
            on.put(field, value);
    }
}
