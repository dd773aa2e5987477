package com.beltalio.spear.domain.entity;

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

    @Column(nullable = false)
    private String expression;

    @Column(nullable = false)
    private Long priority;

    /**
     * Action owns this relation through its "conditions" side, so only changes made on that side
     * reach the join table.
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

    public Collection<Action> getActions() {
        return actions;
    }

    public void setActions(Collection<Action> actions) {
        this.actions = actions;
    }

    /**
     * Both sides are updated so that the owning side persists the link. The actions collection
     * must already be set, because both constructors leave it null.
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
