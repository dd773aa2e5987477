package com.beltalio.spear.domain.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A WAN balancer with its configuration text.
 */
@Entity
@Table(name = "wanbalancers")
public class WanbalancerEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    @Column(columnDefinition = "TEXT")
    private String configuration;

    private Boolean enabled;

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

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
