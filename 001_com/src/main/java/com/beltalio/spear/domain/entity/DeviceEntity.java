package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Common root of switches, routers and nosdnedges. The three share the "devices" table (id, name,
 * description and topology position), so one id finds any of them and a link end may be any of
 * them.
 */
@Entity
@Table(name = "devices")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class DeviceEntity extends BaseEntityWithoutId {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    protected Long id;

    protected String name;

    protected String description;

    /**
     * Position on the topology view.
     */
    protected Integer x;

    protected Integer y;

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

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    /**
     * "switch", "router" or "nosdnedge", the type names of the topology view. It is not stored.
     */
    public String getType() {
        if (this instanceof SwitchEntity) {
            return "switch";
        } else if (this instanceof RouterEntity) {
            return "router";
        }
        return "nosdnedge";
    }
}
