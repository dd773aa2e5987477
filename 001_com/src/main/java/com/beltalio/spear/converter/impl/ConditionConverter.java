/*
 * Converts Condition entities to and from JSON. The stored expression uses a compact symbolic
 * form, while JSON shows it as words. fromJson rewrites the incoming text into the symbolic form
 * before storing it, and toJson rewrites the stored text back into words before writing it. Only
 * name, description and expression are read back; the id is written but never parsed.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import org.springframework.stereotype.Service;

/**
 * The Condition entity converter.
 */
@Service
public class ConditionConverter implements Converter<Condition> {

    @Override
    public JsonNode toJson(Condition object) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();

        NodeBuilder.put(objectNode, "id", object.getId());
        NodeBuilder.put(objectNode, "name", object.getName());
        NodeBuilder.put(objectNode, "description", object.getDescription());
        NodeBuilder.put(objectNode, "expression", decompileConditionalExpression(object.getExpression()));

        return objectNode;
    }

    @Override
    public Condition fromJson(Condition object, JsonNode node) {
        ObjectNode objectNode = (ObjectNode) node;

        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");
        String expression = NodeParser.getString(objectNode, "expression");

        object.setName(name);
        object.setDescription(description);
        object.setExpression(compileConditionalExpression(expression));

        return object;
    }

    @Override
    public Condition fromJson(JsonNode node) {
        return fromJson(new Condition(), node);
    }

    private String compileConditionalExpression(String original) {
        String compiled = " " + original;
        compiled = compiled.replace("@", "");

        compiled = compiled.replaceAll("(?i)\\bFALSE\\b", "false");
        compiled = compiled.replaceAll("(?i)\\bTRUE\\b", "true");
        compiled = compiled.replaceAll("(?i)\\bAND\\b", "&&");
        compiled = compiled.replaceAll("(?i)\\bOR\\b", "||");
        compiled = compiled.replaceAll("(?i)\\bNOT\\b", "!");

        compiled = compiled.replaceAll("\\s+", "");

        return compiled;
    }

    private String decompileConditionalExpression(String original) {
        String decompiled = original;
        decompiled = decompiled.replaceAll("(\\w+)", "@$1");

        decompiled = decompiled.replaceAll("(?i)@FALSE\\b", "FALSE");
        decompiled = decompiled.replaceAll("(?i)@TRUE\\b", "TRUE");

        decompiled = decompiled.replaceAll("&&", " AND ");
        decompiled = decompiled.replaceAll("\\|\\|", " OR ");
        decompiled = decompiled.replaceAll("!", "NOT ");

        return decompiled;
    }

}
