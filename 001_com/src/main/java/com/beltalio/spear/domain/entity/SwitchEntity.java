package com.beltalio.spear.domain.entity;

import com.hp.of.lib.dt.DataPathId;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Switch entity represents a switch in the application. This
 * entity extends the {@link DeviceEntity} entity and inherits most of the
 * features from that entity.
 *
 */
@Entity
@Table(name = "switches")
public class SwitchEntity extends DeviceEntity {

    /**
     * Switch Datapath ID.
     */
    @Column(nullable = false)
    private DataPathId dpid;

    /**
     * Switch model.
     */
    private String model;

    /**
     * OpenFlow version used by the switch.
     */
    private Byte openflowversion;

    /**
     * Keeps track of port state changes.
     */
    private int stateChangeCount;

    /**
     * Get the Datapath ID associated with this entity.
     *
     * @return Datapath ID.
     */
    public DataPathId getDpid() {
        // Non-nullable column, so an entity saved without a dpid fails on insert.
        return this.dpid;
    }

    /**
     * Set the Datapath ID associated with this entity.
     *
     * @param dpid Datapath ID.
     */
    public void setDpid(DataPathId dpid) {
        this.dpid = dpid;
    }

    /**
     * Get the switch model associated with this entity.
     *
     * @return Device model.
     */
    public String getModel() {
        return this.model;
    }

    /**
     * Set the switch model associated with this entity.
     *
     * @param model Device model.
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Get the number of time the switch has changed state.
     *
     * @return State change count.
     */
    public int getStateChangeCount() {
        // There is no setter for this count in this class. A new instance starts at 0.
        return this.stateChangeCount;
    }

    public void setOpenFlowVersion(Byte openFlowVersion) {
        this.openflowversion = openFlowVersion;
    }

    public Byte getOpenFlowVersion() {
        // Boxed Byte, so this is null until a version is set.
        return this.openflowversion;
    }

    /**
     * Returns a string representation of object state.
     */
    @Override
    public String toString() {
        // Prints getClass(), dpid and model only. openflowversion and stateChangeCount are left
        // out.
        return "SwitchEntity{"
                + "class='" + getClass() + '\''
                + "dpid='" + this.dpid + '\''
                + ", model='" + this.model + '\''
                + '}';
    }

}
