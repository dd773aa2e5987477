package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A DHCP server and the switch port behind which it sits. priority is the position in the list
 * the user gave, starting at 1.
 */
@Entity
@Table(name = "dhcp_servers")
public class DhcpServerEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String ip;

    @ManyToOne
    private SwitchEntity switchEntity;

    private Long port;

    private Integer priority;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public SwitchEntity getSwitchEntity() {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity) {
        this.switchEntity = switchEntity;
    }

    public Long getPort() {
        return port;
    }

    public void setPort(Long port) {
        this.port = port;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
