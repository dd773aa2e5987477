package com.beltalio.spear.domain.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Condition.
 */
@Entity
@Table(name = "conditions")
public class Condition extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the compiled form, e.g. a&&!b, not the text a client sends.
     */
    @Column(nullable = false)
    private String expression;

    @Column(nullable = false)
    private Long priority;

    /**
     * This is the inverse side of the join: JPA persists membership only from Action's conditions
     * collection, so changes made here alone are not stored.
     */
    @ManyToMany(mappedBy = "conditions", cascade = CascadeType.MERGE)
    private Collection<Action> actions;

    /**
     * JPA Constructor.
     */
    public Condition() {
    }

    /**
     * Constructor.
     *
     * @param id          condition id
     * @param name        condition name
     * @param description condition description
     */
    public Condition(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Constructor.
     *
     * @param name        condition name
     * @param description condition description
     */
    public Condition(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Populates this condition from JSON input.
     *
     * @param node JSON input
     */
    public void fromJson(JsonNode node) {
        ObjectNode objectNode = (ObjectNode) node;
        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");
        String expression = NodeParser.getString(objectNode, "expression");
        setName(name);
        setDescription(description);
        setExpression(compileConditionalExpression(expression));
    }

    /**
     * Returns the JSON representation of this condition.
     *
     * @return JSON object node.
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", getId());
        NodeBuilder.put(objectNode, "name", getName());
        NodeBuilder.put(objectNode, "description", getDescription());
        NodeBuilder.put(objectNode, "expression", decompileConditionalExpression(getExpression()));

        return objectNode;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public static String compileConditionalExpression(String expression) {
        // The leading space lets the space-prefixed AND, OR and NOT patterns below also match a
        // keyword at the very start. Trace: @a AND NOT @b becomes ' a AND NOT b', then ' a&& NOT
        // b', then ' a&&! b', and removing whitespace gives a&&!b.
        expression = " " + expression;
        expression = expression.replace("@", "");
        expression = expression.replaceAll("(?i)\\bFALSE\\b", "false");
        expression = expression.replaceAll("(?i)\\bTRUE\\b", "true");
        // Operators need a space before them and a word boundary after them, so a name such as
        // android keeps its letters.
        expression = expression.replaceAll("(?i) AND\\b", "&&");
        expression = expression.replaceAll("(?i) OR\\b", "||");
        expression = expression.replaceAll("(?i) NOT\\b", "!");
        expression = expression.replaceAll("\\s+", "");
        return expression;
    }

    public static String decompileConditionalExpression(String expression) {
        // Every run of word characters, including literals and digits, first gets an @ prefix, and
        // the next two lines take it back off true and false. Trace: a&&!b becomes @a&&!@b, then
        // @a AND !@b, then @a AND NOT @b.
        expression = expression.replaceAll("(\\w+)", "@$1");
        expression = expression.replaceAll("(?i)@FALSE\\b", "FALSE");
        expression = expression.replaceAll("(?i)@TRUE\\b", "TRUE");
        expression = expression.replaceAll("&&", " AND ");
        expression = expression.replaceAll("\\|\\|", " OR ");
        expression = expression.replaceAll("!", "NOT ");
        return expression;
    }

    public Collection<Action> getActions() {
        return actions;
    }

    public void setActions(Collection<Action> actions) {
        this.actions = actions;
    }

    /**
     * Updates Action's owning side first so the join row is stored. actions must already be
     * non-null, since no constructor here creates it.
     */
    public void addAction(Action action) {
        action.addCondition(this);
        actions.add(action);
    }

    public void removeAction(Action action) {
        action.removeCondition(this);
        actions.remove(action);
    }

}
