/*
 * JPA entity in the connection_test_targets table holding an IP address and a reference to one
 * RouterEntity, with plain accessors and a string form.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "connection_test_targets")
public class ConnectionTestTargetEntity extends BaseEntity
{
    private IpAddress ip;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn
    private RouterEntity routerEntity;

    public IpAddress getIp()
    {
        return ip;
    }

    public void setIp(IpAddress ip)
    {
        this.ip = ip;
    }

    public RouterEntity getRouterEntity()
    {
        return routerEntity;
    }

    public void setRouterEntity(RouterEntity routerEntity)
    {
        this.routerEntity = routerEntity;
    }

    /**
     * Embeds the router's own toString, so printing a target also formats its router.
     */
    @Override
    public String toString()
    {
        return "ConnectionTestTargetEntity{" +
                "ip='" + ip + '\'' +
                ", routerEntity=" + routerEntity +
                '}';
    }
}
