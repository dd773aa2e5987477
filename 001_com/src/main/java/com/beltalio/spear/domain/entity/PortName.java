package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A name the user gave to a switch port, keyed by the dpid text and the port number.
 */
@Entity
@Table(name = "port_names")
public class PortName extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String dpid;

    private Long portNumber;

    private String name;

    public String getDpid() {
        return dpid;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
