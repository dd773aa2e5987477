package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A name the user gave to a switch, keyed by the dpid text.
 */
@Entity
@Table(name = "switch_names")
public class SwitchName extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String dpid;

    private String name;

    public String getDpid() {
        return dpid;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
