package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A DNS server address. priority is the position in the list the user gave, starting at 1.
 */
@Entity
@Table(name = "dns_servers")
public class DnsServerEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String ip;

    private Integer priority;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
