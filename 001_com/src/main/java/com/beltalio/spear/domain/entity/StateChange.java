package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This entity is a register of state changes for elements. It is used to
 * determine link and access port state in a deterministic fashion.
 */
@Entity
@Table(name = "state_changes")
public class StateChange extends BaseEntity {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Element whose state changed.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private Element element;

    /**
     * Element state.
     */
    @Column(nullable = false)
    private Boolean state;

    /**
     * Time at which state changes.
     */
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    /**
     * Blank constructor for JPA.
     */
    public StateChange() {
    }

    /**
     * Real constructor for ease of use :).
     *
     * @param element Element on which the change occured.
     * @param state State to which the element changed.
     * @param time Time at which the change occured.
     */
    public StateChange(Element element, Boolean state, Date time) {
        // No null checks are done here. All three columns are non-nullable, so a null argument
        // only fails when the row is written.
        this.element = element;
        this.state = state;
        // The given Date is stored as is, so later changes to it by the caller also change this
        // record.
        this.time = time;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public Boolean getState() {
        // Boxed Boolean. Rows loaded from the table are never null because the column is
        // non-nullable.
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

}
