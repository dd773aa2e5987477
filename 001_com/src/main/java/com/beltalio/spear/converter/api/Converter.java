package com.beltalio.spear.converter.api;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The Json converter for domain entities.
 *
 * @param <T> any domain entity
 */
public interface Converter<T> {

    /**
     * Converts domain entity to JsonNode.
     *
     * @param object domain entity to convert
     * @return converted Json
     */
    JsonNode toJson(T object);

    /**
     * Converts JsonNode to domain entity starting from a half baked domain entity.
     *
     * @param object half baked domain entity
     * @param node    Json node to parse
     * @return the fresh baked domain entity
     */
    T fromJson(T object, JsonNode node);

    /**
     * Converts JsonNode to domain entity.
     *
     * @param node Json node to parse
     * @return the fresh baked domain entity
     */
    T fromJson(JsonNode node);

}
