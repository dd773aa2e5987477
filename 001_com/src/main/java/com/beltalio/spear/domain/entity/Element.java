package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.ElementType;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Common root of schedulers, triggers, conditions and actions. The four share the "elements"
 * table, and so one id space: state_changes.element_id may point at any of them.
 */
@Entity
@Table(name = "elements")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class Element extends BaseEntityWithoutId {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    protected Long id;

    protected String name;

    protected String description;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Taken from the subclass; it is not stored.
     */
    public ElementType getElementType() {
        if (this instanceof Scheduler) {
            return ElementType.SCHEDULER;
        } else if (this instanceof Trigger) {
            return ElementType.TRIGGER;
        } else if (this instanceof Condition) {
            return ElementType.CONDITION;
        }
        return ElementType.ACTION;
    }
}
