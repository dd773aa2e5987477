package com.beltalio.spear.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Json to jackson JsonNode parser - utility functions
 */
public class NodeParser {
    /**
     * Convert JSON text to JsonNode using jackson
     * @param json string with JSON text
     * @return JsonNode of input text
     */
    static public ObjectNode parse(String json) {
        // Non-object JSON such as an array parses, but the cast then throws ClassCastException
        // rather than IllegalArgumentException.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return (ObjectNode) mapper.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid json");
        }
    }

    /**
     * Get String value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return String value or null
     */
    static public String getString(JsonNode jn, String field) {
        // A missing key, JSON null and empty text all give null. Objects and arrays have empty
        // asText, so they count as absent too. Whitespace-only text passes the check and trims to
        // "".
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
                ? jn.get(field).asText().trim() : null;
    }

    /**
     * Get String value from JsonNode
     * @param jn node to parse
     * @param field key
     * @param ifNullvalue return this valie if key doesn't exists in node
     * @return String value or ifNullvalue
     */
    static public String getStringDefault(JsonNode jn, String field, String ifNullvalue) {
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
            ? jn.get(field).asText().trim() : ifNullvalue;
    }

    /**
     * Get Boolean value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return Boolean value or false if value is null
     */
    static public Boolean getBooleanSafe(JsonNode jn, String field) {
        Boolean res = getBoolean(jn, field);
        return res != null ? res : false;
    }

    /**
     * Get Boolean value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return Boolean value or null
     */
    static public Boolean getBoolean(JsonNode jn, String field)  {
        // asBoolean treats "true" text and non-zero numbers as true, and other text as false.
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
            ? jn.get(field).asBoolean() : null;
    }

    static public Boolean getBooleanThreeState(JsonNode jn, String field) {
        // Non-numeric text, "true" included, reads as 0 and yields false. Numbers other than 0 and
        // 1 yield null.
        if (jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()) {
            Integer integer = getInteger(jn, field);
            if (integer == 1)
                return true;
            else if (integer == 0)
                return false;
        }
        return null;
    }

    /**
     * Get Integer value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return Integer value or null
     */
    static public Integer getInteger(JsonNode jn, String field) {
        // asInt parses numeric text and truncates decimals: "12" gives 12 and 3.9 gives 3.
        // Unparsable text gives 0.
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
            ? jn.get(field).asInt() : null;
    }

    /**
     * Get Integer from JsonNode
     * @param jn node to parse
     * @param field key
     * @param ifNullvalue return this valie if key doesn't exists in node
     * @return Integer value or ifNullvalue
     */
    static public Integer getIntegerDefault(JsonNode jn, String field, Integer ifNullvalue) {
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
                ? jn.get(field).asInt() : ifNullvalue;
    }


    /**
     * Get Double value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return Double value or null
     */
    static public Double getDouble(JsonNode jn, String field) {
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
                ? jn.get(field).asDouble() : null;
    }

    /**
     * Get Long value from JsonNode
     * @param jn node to parse
     * @param field key
     * @return Long value or null
     */
    static public Long getLong(JsonNode jn, String field) {
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
                ? jn.get(field).asLong() : null;
    }

    /**
     * Get Long value from JsonNode
     * @param jn node to parse
     * @param field key
     * @param ifNullvalue return this value if property no exists or is null
     * @return Long value or ifNullvalue
     */
    static public Long getLongDefault(JsonNode jn, String field, Long ifNullvalue) {
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty()
                ? jn.get(field).asLong() : ifNullvalue;
    }

    /**
     * Get Array from JsonNode
     * @param jn node to parse
     * @param field key
     * @return ArrayNode value or null
     */
    static public ArrayNode getArray(JsonNode jn, String field) {
        // Throws ClassCastException when the field holds a non-array value.
        return jn.has(field) && !jn.get(field).isNull() ? (ArrayNode) jn.get(field) : null;
    }

    /**
     * Get Object from JsonNode
     * @param jn node to parse
     * @param field key
     * @return ObjectNode value or null
     */
    static public ObjectNode getObject(JsonNode jn, String field) {
        // Throws ClassCastException when the field holds a non-object value.
        return jn.has(field) && !jn.get(field).isNull() ? (ObjectNode) jn.get(field) : null;
    }
    /**
     * Check if field exists in JsonNode and has not empty value.
     * @param jn node to parse
     * @param field key
     * @return true if jn has params {field: <any not null value>}
     */
    static public Boolean hasValue(JsonNode jn, String field) {
        // Uses the same presence test as the getters, so objects, arrays and empty strings count
        // as no value.
        return jn.has(field) && !jn.get(field).isNull() && !jn.get(field).asText().isEmpty();
    }

    /**
     * Check if field exists in JsonNode and has a not empty array.
     * @param jn node to parse
     * @param field key
     * @return true if jn has params {field: [ ... ]}
     */
    static public Boolean hasNoEmptyArray(JsonNode jn, String field) {
        return jn.has(field) && jn.get(field).isArray() && getArray(jn, field).size() > 0;
    }

    /**
     * Check if field exists in JsonNode and is not null.
     * @param jn node to parse
     * @param field key
     * @return true if jn has a not null value under field
     */
    static public Boolean hasArray(JsonNode jn, String field) {
        // True for any non-null value, array or not.
        return jn.has(field) && !jn.get(field).isNull();
    }

}
