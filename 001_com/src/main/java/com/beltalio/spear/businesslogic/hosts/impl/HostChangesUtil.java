/*
 * Applies and compares field-level host updates carried by HostsChanges. HostsChanges holds one
 * change wrapper per host field. assignUpdate writes each field the update marks as changed onto a
 * Host through its setters. getActualChanges builds a new HostsChanges for the host's MAC by
 * handing each wrapper the host's current value together with a setter on the result.
 * consumeIfChanged then decides per field whether it is copied. Both methods cover the same set of
 * fields.
 */
package com.beltalio.spear.businesslogic.hosts.impl;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;

import org.springframework.stereotype.Service;

@Service
public class HostChangesUtil
{
    /**
     * Mutates host in place. A field whose wrapper is not marked changed keeps its value. The MAC
     * address is not among the assigned fields, so an update cannot re-key a host. A field added
     * to HostsChanges has no effect here until a line for it is added.
     */
    public void assignUpdate(Host host, HostsChanges hostUpdate)
    {
        hostUpdate.getIpAddress().consumeIfChanged(host::setIpAddress);
        hostUpdate.getHasIpFromDhcp().consumeIfChanged(host::setHasIpFromDhcp);
        hostUpdate.getVlan().consumeIfChanged(host::setVlan);
        hostUpdate.getConnectionPoint().consumeIfChanged(host::setConnectionPoint);
        hostUpdate.getLastResponse().consumeIfChanged(host::setLastResponse);
        hostUpdate.getLastRequest().consumeIfChanged(host::setLastRequest);
        hostUpdate.getImplemented().consumeIfChanged(host::setImplemented);
        hostUpdate.getConnected().consumeIfChanged(host::setConnected);
        hostUpdate.getUseIndicatedTree().consumeIfChanged(host::setUseIndicatedTree);
        hostUpdate.getIndicatedTree().consumeIfChanged(host::setIndicatedTree);
        hostUpdate.getCurrentTree().consumeIfChanged(host::setCurrentTree);
        hostUpdate.getClearPassRefreshDate().consumeIfChanged(host::setClearPassRefreshDate);
        hostUpdate.getClearPassData().consumeIfChanged(host::setClearPassData);
        hostUpdate.getStoredInDatabase().consumeIfChanged(host::setStoredInDatabase);
        hostUpdate.getName().consumeIfChanged(host::setName);
        hostUpdate.getCustomName().consumeIfChanged(host::setCustomName);
        hostUpdate.getImportant().consumeIfChanged(host::setImportant);
        hostUpdate.getBanned().consumeIfChanged(host::setBanned);
        hostUpdate.getWhitelist().consumeIfChanged(host::setWhitelist);
        hostUpdate.getShowOnTopo().consumeIfChanged(host::setShowOnTopo);
        hostUpdate.getAllowStaticIp().consumeIfChanged(host::setAllowStaticIp);
        hostUpdate.getLastSeen().consumeIfChanged(host::setLastSeen);
        hostUpdate.getDhcpTimeout().consumeIfChanged(host::setDhcpTimeout);
        hostUpdate.getDhcpIp().consumeIfChanged(host::setDhcpIp);
        hostUpdate.getDhcpDate().consumeIfChanged(host::setDhcpDate);
        hostUpdate.getX().consumeIfChanged(host::setX);
        hostUpdate.getY().consumeIfChanged(host::setY);
    }

    /**
     * The result is keyed by the host's MAC, not by the update's, and starts with no fields set.
     * Each line passes the host's current value next to the update, so a field reaches the result
     * only through consumeIfChanged. The host is only read here, never written.
     */
    public HostsChanges getActualChanges(Host host, HostsChanges hostUpdate)
    {
        HostsChanges actualHostsChanges = new HostsChanges(host.getMacAddress());

        hostUpdate.getIpAddress().consumeIfChanged(host.getIpAddress(), actualHostsChanges::setIpAddress);
        hostUpdate.getHasIpFromDhcp().consumeIfChanged(host.hasIpFromDhcp(), actualHostsChanges::setHasIpFromDhcp);
        hostUpdate.getVlan().consumeIfChanged(host.getVlan(), actualHostsChanges::setVlan);
        // Host keeps its connection point as an Optional, so an absent one is passed as null. For
        // example, a host with no connection point and an update setting one compares the new
        // point against null.
        hostUpdate.getConnectionPoint().consumeIfChanged(host.getConnectionPoint().isPresent() ? host.getConnectionPoint().get() : null, actualHostsChanges::setConnectionPoint);
        hostUpdate.getLastResponse().consumeIfChanged(host.getLastResponse(), actualHostsChanges::setLastResponse);
        hostUpdate.getLastRequest().consumeIfChanged(host.getLastRequest(), actualHostsChanges::setLastRequest);
        hostUpdate.getImplemented().consumeIfChanged(host.isImplemented(), actualHostsChanges::setImplemented);
        hostUpdate.getConnected().consumeIfChanged(host.isConnected(), actualHostsChanges::setConnected);
        hostUpdate.getUseIndicatedTree().consumeIfChanged(host.getUseIndicatedTree(), actualHostsChanges::setUseIndicatedTree);
        hostUpdate.getIndicatedTree().consumeIfChanged(host.getIndicatedTree(), actualHostsChanges::setIndicatedTree);
        hostUpdate.getCurrentTree().consumeIfChanged(host.getCurrentTree(), actualHostsChanges::setCurrentTree);
        hostUpdate.getClearPassRefreshDate().consumeIfChanged(host.getClearPassRefreshDate(), actualHostsChanges::setClearPassRefreshDate);
        hostUpdate.getClearPassData().consumeIfChanged(host.getClearPassData(), actualHostsChanges::setClearPassData);
        hostUpdate.getStoredInDatabase().consumeIfChanged(host.isStoredInDatabase(), actualHostsChanges::setStoredInDatabase);
        hostUpdate.getName().consumeIfChanged(host.getName(), actualHostsChanges::setName);
        hostUpdate.getCustomName().consumeIfChanged(host.getCustomName(), actualHostsChanges::setCustomName);
        hostUpdate.getImportant().consumeIfChanged(host.isImportant(), actualHostsChanges::setImportant);
        hostUpdate.getBanned().consumeIfChanged(host.isBanned(), actualHostsChanges::setBanned);
        hostUpdate.getWhitelist().consumeIfChanged(host.isWhitelist(), actualHostsChanges::setWhitelist);
        hostUpdate.getShowOnTopo().consumeIfChanged(host.isShowOnTopo(), actualHostsChanges::setShowOnTopo);
        hostUpdate.getAllowStaticIp().consumeIfChanged(host.isAllowStaticIp(), actualHostsChanges::setAllowStaticIp);
        hostUpdate.getLastSeen().consumeIfChanged(host.getLastSeen(), actualHostsChanges::setLastSeen);
        hostUpdate.getDhcpTimeout().consumeIfChanged(host.getDhcpTimeout(), actualHostsChanges::setDhcpTimeout);
        hostUpdate.getDhcpIp().consumeIfChanged(host.getDhcpIp(), actualHostsChanges::setDhcpIp);
        hostUpdate.getDhcpDate().consumeIfChanged(host.getDhcpDate(), actualHostsChanges::setDhcpDate);
        hostUpdate.getX().consumeIfChanged(host.getX(), actualHostsChanges::setX);
        hostUpdate.getY().consumeIfChanged(host.getY(), actualHostsChanges::setY);

        // A new object is returned; nothing links it back to hostUpdate.
        return actualHostsChanges;
    }
}
