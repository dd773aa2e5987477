/*
 * Reads typed values from JSON fields and returns null when the field is missing or its text form
 * is empty. With Jackson, object and array nodes have empty text, so the scalar getters treat them
 * as missing. A JSON null has the text "null", which is not empty. hasValue uses the same test,
 * and hasArray also requires a non-empty array.
 */
package com.beltalio.spear.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Helper class for parsing Json nodes
 */
public class NodeParser {
    public static String getString(JsonNode jn, String n) {
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return jn.get(n).asText();

        return null;
    }

    public static Boolean getBoolean(JsonNode jn, String n) {
        // Text that does not parse follows Jackson's asX defaults. For example, "abc" here gives
        // false, and in getInteger it gives 0, not null.
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return jn.get(n).asBoolean();

        return null;
    }

    public static Integer getInteger(JsonNode jn, String n) {
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return jn.get(n).asInt();

        return null;
    }

    public static Double getDouble(JsonNode jn, String n) {
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return jn.get(n).asDouble();

        return null;
    }

    public static Long getLong(JsonNode jn, String n) {
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return jn.get(n).asLong();

        return null;
    }

    public static ArrayNode getArray(JsonNode jn, String n) {
        // Only presence is checked. A field that is not an array fails the cast.
        if (jn.has(n))
            return (ArrayNode)jn.get(n);

        return null;
    }

    public static Boolean hasValue(JsonNode jn, String n) {
        if (jn.has(n) && !jn.get(n).asText().isEmpty())
            return true;

        return false;
    }

    public static Boolean hasArray(JsonNode jn, String n) {
        // isArray is checked first, so the cast inside getArray cannot fail here.
        if (jn.has(n) && jn.get(n).isArray() && getArray(jn, n).size() > 0)
            return true;

        return false;
    }
}
