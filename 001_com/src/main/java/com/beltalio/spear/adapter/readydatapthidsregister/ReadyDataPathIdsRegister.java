/*
 * Keeps a concurrent set of datapath ids, seeded once after injection with every datapath the
 * controller reports and then changed through add and remove calls.
 */
package com.beltalio.spear.adapter.readydatapthidsregister;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReadyDataPathIdsRegister {
    private final ControllerService controllerService;
    /**
     * A ConcurrentHashMap key set allows access from several threads without extra locking and
     * rejects null ids.
     */
    private final Set<DataPathId> readyDpids = ConcurrentHashMap.newKeySet();

    @Autowired
    public ReadyDataPathIdsRegister(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    @PostConstruct
    public void init() {
        controllerService.getAllDataPathInfo().forEach( dpi -> readyDpids.add(dpi.dpid()));
    }

    public void addReadyDatapathId(DataPathId dpid) {
        readyDpids.add(dpid);
    }

    public void removeReadyDatapathId(DataPathId dpid) {
        readyDpids.remove(dpid);
    }

    public Set<DataPathId> getReadyDataPathIds() {
        // The live set is returned, not a copy, so callers see later changes and anything they
        // change alters it.
        return readyDpids;
    }
}
