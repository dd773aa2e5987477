/*
 * On each topology change, marks every host attached to a removed switch as disconnected. For each
 * removed switch it reads the attached hosts under the host database write lock and sends one
 * HostsChanges with connected set to false through HostsManager while still holding that lock.
 * This way, no other writer using the lock can change those hosts between the lookup and the
 * update.
 */
package com.beltalio.spear.businesslogic.hosts.eventlistener;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.impl.HostsDatabase;
import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.domain.event.TopologyChangedEvent;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class HostsSwitchEventListener
{
    private final static Logger log = LoggerFactory.getLogger(HostsSwitchEventListener.class);

    private final HostsDatabase hostsDatabase;
    private final HostsManager hostsManager;

    @Autowired
    public HostsSwitchEventListener
    (
            HostsDatabase hostsDatabase,
            HostsManager hostsManager
    )
    {
        this.hostsDatabase = hostsDatabase;
        this.hostsManager = hostsManager;
    }

    @EventListener
    public void handleTopologyChangedEvent(TopologyChangedEvent topologyChangedEvent)
    {
        // disconnect any hosts connected to removed switches
        TopologyChanges topologyChanges = topologyChangedEvent.getTopologyChanges();

        // A change with no removed switches does nothing; each removed switch takes and releases
        // the lock on its own.
        topologyChanges.getRemovedSwitches().forEach(removedSwitch ->
        {
            DataPathId switchDpid = removedSwitch.getDataPathId();

            hostsDatabase.writeLock(); try {
                Collection<Host> hostsConnectedToSwitch = hostsDatabase.getHostsConnectedToSwitch(switchDpid);

                List<MacAddress> macAddress = hostsConnectedToSwitch.stream().map(Host::getMacAddress).collect(Collectors.toList());
                // One HostsChanges carries all MACs of the switch. When the switch had no hosts
                // the list is empty and updateHosts is still called.
                final HostsChanges hostsChanges = new HostsChanges(macAddress);
                hostsChanges.setConnected(false);
                // Called before the finally block releases the write lock, so HostsManager runs
                // with this thread holding it.
                hostsManager.updateHosts(hostsChanges);
            } finally { hostsDatabase.writeUnlock(); }
        });
    }
}
