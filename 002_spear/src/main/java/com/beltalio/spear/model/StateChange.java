/*
 * Persists one state transition of an element: the element is recorded by id and ElementType
 * rather than by an entity relation, along with a boolean state and a timestamp. All four columns
 * are non-null in the schema. The three-argument constructor leaves time null, so time must be set
 * before saving.
 */
package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.ElementType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "state_changes")
public class StateChange extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A plain id, not a foreign key, so together with elementType it can refer to elements of any
     * type.
     */
    @Column(nullable = false)
    private Long elementId;
    /**
     * Stored as the constant name, so renaming an ElementType constant makes existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ElementType elementType;
    /**
     * Boxed Boolean, although the column forbids null.
     */
    @Column(nullable = false)
    private Boolean state;
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    /**
     * No-argument constructor that JPA uses to create instances when loading rows.
     */
    public StateChange() {

    }

    public StateChange(Long elementId, ElementType elementType, Boolean state) {
        this.elementId = elementId;
        this.elementType = elementType;
        this.state = state;
    }

    public StateChange(Long elementId, ElementType elementType, Boolean state, Date time) {
        this.elementId = elementId;
        this.elementType = elementType;
        this.state = state;
        this.time = time;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

}
