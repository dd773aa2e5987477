/*
 * Persists a named switch port: each row belongs to exactly one SwitchEntity and carries a port
 * number. Only accessors and toString are defined, with no JSON conversion.
 */
package com.beltalio.spear.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ports")
public class PortEntity extends BaseEntity {

    private String name;
    /**
     * nullable = false makes the switch reference mandatory in the schema, so a port cannot be
     * stored without its switch.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private SwitchEntity switchEntity;
    /**
     * A primitive long, so an unset port number is 0.
     */
    private long portNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SwitchEntity getSwitchEntity() {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity) {
        this.switchEntity = switchEntity;
    }

    public long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(long portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Includes the switch's own toString output.
     */
    @Override
    public String toString() {
        return "PortEntity{" +
                "name='" + name + '\'' +
                ", switchEntity=" + switchEntity +
                ", portNumber=" + portNumber +
                '}';
    }
}
