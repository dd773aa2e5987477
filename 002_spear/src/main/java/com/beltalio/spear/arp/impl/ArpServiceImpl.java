/*
 * Keeps an ArpDatabase of per-switch ARP entries and reports each change to the registered
 * ArpListener objects. Entries for a host or router MAC come from a breadth-first walk of the
 * topology's tree links, starting at the switch the MAC is attached to. That switch gets the
 * attachment port marked true, and each other switch reached gets its port on the link it was
 * reached by, marked false. start fills the database from the current hosts and routers and starts
 * ArpTopologyListener, which forwards topology events back here. A tree change rebuilds the
 * database without holding the monitor and swaps it in, retrying if an add or removal happened
 * meanwhile.
 */
package com.beltalio.spear.arp.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.arp.api.ArpListener;
import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.arp.listener.ArpTopologyListener;
import com.beltalio.spear.arp.model.ArpDatabase;
import com.beltalio.spear.arp.model.ArpDatabaseChange;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.arp.model.ArpEvent;
import com.beltalio.spear.arp.model.ArpTable;
import com.beltalio.spear.arp.model.HostArpEvent;
import com.beltalio.spear.arp.model.MacAddressArpEvent;
import com.beltalio.spear.arp.model.SingleArpEvent;
import com.beltalio.spear.arp.model.SingleArpEventType;
import com.beltalio.spear.topology.api.TopologyService;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.Host;
import com.beltalio.spear.topology.model.Router;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.TopologyLink;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArpServiceImpl implements ArpService {
	
	@Autowired
	private TopologyService topologyService;
	@Autowired
	private ArpTopologyListener arpTopologyListener;
	
	/**
	 * Replaced as a whole by start and by the tree rebuild, so the get methods read whichever
	 * instance is current.
	 */
	private ArpDatabase arpDatabase = new ArpDatabase();
	
	/**
	 * A set, so registering the same listener twice still means it is notified once per event, in
	 * unspecified order.
	 */
	private Set<ArpListener> listeners = new HashSet<>();
	
	private boolean running = false;
	
	/**
	 * Counts entries added or removed; changed only while holding this object's monitor.
	 */
	private long entriesChanges = 0;
	
	
	@Override
	public void start() {
		// A second start while running does nothing, so the database is not reset.
		if (!running) {
			// A fresh database drops entries left from an earlier run; entriesChanges is not
			// reset, which the rebuild does not need since it only compares values.
			arpDatabase = new ArpDatabase();
			// Started before the initial fill, so topology events arriving during the fill are
			// also forwarded here.
			arpTopologyListener.start();
			
			// Aggiungo alla database le entry degli host e dei router direttamente connessi.
			for (Switch s : topologyService.getSwitches()) {
				for (Pair<BigPortNumber, Host> host : s.getDirectlyConnectedHosts())
					addArpEntriesForHost(s.getDataPathId(), host.getFirst(), host.getSecond());
			}
			// Routers are placed by their main connection point only.
			for (Router router : topologyService.getRouters())
				addArpEntriesForMacAddress(router.getMainConnectionPoint().getDpid(), router.getMainConnectionPoint().getPort(), router.getMacAddress(), router.getIpAddress());
			
			running = true;
		}
	}
	
	@Override
	public void stop() {
		if (running) {
			// Only topology forwarding stops; the database and the listeners stay as they are.
			arpTopologyListener.stop();
			running = false;
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}
	
	
	@Override
	public void add(DataPathId dpid, ArpEntry arpEntry) {
		// The counter and the ADDED event follow only a true result from arpDatabase.add.
		if (arpDatabase.add(dpid, arpEntry)) {
			entriesChanges++;
			notifyListeners(new SingleArpEvent(SingleArpEventType.ADDED, dpid, arpEntry));
		}
	}
	
	/**
	 * Aggiorno le ARP entry della database a causa del cambiamento nell'albero di topologia. Quindi, calcolo la 
	 * database in base all'albero di topologia corrente; infine, calcolo le differenze tra la database attuale e 
	 * quella nuova. Come risultato, la database attuale è sostituita con quella nuova, mentre la lista dei
	 * cambiamenti è notificata a tutti i listener collegati a questo servizio.
	 */
	@Override
	public void updateEntriesAfterTreeTopologyChanged() {
		// Calculated again when an entry was added or removed meanwhile; the swap would discard it.
		while (!tryUpdateEntriesAfterTreeTopologyChanged()) {
		}
	}
	
	/**
	 * Returns false, leaving the database untouched, when entriesChanges moved since the snapshot.
	 * For example, with a snapshot of 5 and a host removal during the walk making it 6, the new
	 * database is dropped and the caller computes it again.
	 */
	private boolean tryUpdateEntriesAfterTreeTopologyChanged() {
		long entriesChangesAtStart;
		// Read under the monitor so the value written by synchronized adders and removers is seen.
		synchronized (this) {
			entriesChangesAtStart = entriesChanges;
		}
		// Built without the monitor, so the topology walk does not block the incremental add and
		// remove methods.
		ArpDatabase newArpDatabase = new ArpDatabase();
		for (Switch s : topologyService.getSwitches()) {
			for (Pair<BigPortNumber, Host> host : s.getDirectlyConnectedHosts()) {
				// Uses the same computation as addArpEntriesForHost, so for an unchanged topology
				// the rebuild yields the same entries as the incremental path.
				Set<Pair<DataPathId, ArpEntry>> arpEntries = calculateArpEntriesForMacAddress(s.getDataPathId(), host.getFirst(), host.getSecond().getMacAddress(), host.getSecond().getIpAddress());
				for (Pair<DataPathId, ArpEntry> entry : arpEntries)
					newArpDatabase.add(entry.getFirst(), entry.getSecond());
			}
		}
		for (Router router : topologyService.getRouters()) {
			ConnectionPoint mainCp = router.getMainConnectionPoint();
			Set<Pair<DataPathId, ArpEntry>> arpEntries = calculateArpEntriesForMacAddress(mainCp.getDpid(), mainCp.getPort(), router.getMacAddress(), router.getIpAddress());
			for (Pair<DataPathId, ArpEntry> entry : arpEntries)
				newArpDatabase.add(entry.getFirst(), entry.getSecond());
		}
		
		// The check and the swap share one synchronized block, so no add or removal can slip in
		// between them.
		synchronized (this) {
			if (entriesChanges != entriesChangesAtStart) {
				return false;
			}
			// Differences are taken before the swap, old database against new. DELETED is reported
			// as REMOVED with the old entry, and MODIFIED carries both entries.
			Set<ArpDatabaseChange> changes = arpDatabase.getDifferences(newArpDatabase);
			arpDatabase = newArpDatabase;
			for (ArpDatabaseChange change : changes) {
				switch (change.getType()) {
				case ADDED:
					notifyListeners(new SingleArpEvent(SingleArpEventType.ADDED, change.getDpid(), change.getNewEntry()));
					break;
				case MODIFIED:
					notifyListeners(new SingleArpEvent(SingleArpEventType.MODIFIED, change.getDpid(), change.getNewEntry(), change.getOldEntry()));
					break;
				case DELETED:
					notifyListeners(new SingleArpEvent(SingleArpEventType.REMOVED, change.getDpid(), change.getOldEntry()));
					break;
				default:
					break;
				}
			}
		}
		return true;
	}
	
	@Override
	public synchronized void addArpEntriesForMacAddress(DataPathId dpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress) {
		Set<Pair<DataPathId, ArpEntry>> entries = calculateArpEntriesForMacAddress(dpid, port, macAddress, ipAddress);
		for (Pair<DataPathId, ArpEntry> entry : entries)
			add(entry.getFirst(), entry.getSecond());
		notifyListeners(new MacAddressArpEvent(macAddress, entries));
	}
	
	@Override
	public synchronized void addArpEntriesForHost(DataPathId dpid, BigPortNumber port, Host host) {
		Set<Pair<DataPathId, ArpEntry>> entries = calculateArpEntriesForMacAddress(dpid, port, host.getMacAddress(), host.getIpAddress());
		for (Pair<DataPathId, ArpEntry> entry : entries)
			add(entry.getFirst(), entry.getSecond());
		notifyListeners(new HostArpEvent(host, entries));
	}
	
	@Override
	public synchronized void removeArpEntriesForMacAddress(MacAddress macAddress) {
		// Each removed pair bumps the counter and produces one REMOVED event; if the MAC has no
		// entries nothing is sent.
		for (Pair<DataPathId, ArpEntry> removedEntry : arpDatabase.removeArps(macAddress)) {
			entriesChanges++;
			notifyListeners(new SingleArpEvent(SingleArpEventType.REMOVED, removedEntry.getFirst(), removedEntry.getSecond()));
		}
	}
	
	
	@Override
	public ArpTable get(DataPathId dpid) {
		// Not synchronized; reads whichever database instance is current at the moment.
		return arpDatabase.get(dpid);
	}
	
	@Override
	public ArpEntry get(DataPathId dpid, MacAddress macAddress) {
		return arpDatabase.get(dpid, macAddress);
	}
	
	@Override
	public Set<ArpEntry> get(DataPathId dpid, BigPortNumber port) {
		return arpDatabase.get(dpid, port);
	}
	
	
	@Override
	public void addListener(ArpListener arpListener) {
		listeners.add(arpListener);
	}

	@Override
	public void removeListener(ArpListener arpListener) {
		listeners.remove(arpListener);
	}
	
	
	/**
	 * Calcola le ARP entry per un determinato indirizzo MAC partendo dalla topologia corrente dell'albero. Quindi,
	 * effettuo un attraversamento dell'albero a partire dallo switch che contiene l'indirizzo MAC e assegno ciascuna
	 * entry in base al tipo (true solo per lo switch che ha l'indirizzo MAC, false per i rimanenti).
	 */
	private Set<Pair<DataPathId, ArpEntry>> calculateArpEntriesForMacAddress(DataPathId firstDpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress) {
		// Stays empty when the starting switch is inactive, so not even the attachment entry is
		// produced.
		Set<Pair<DataPathId, ArpEntry>> entries = new HashSet<>();
		
		
		if (topologyService.isSwitchActive(firstDpid)) {
			Queue<DataPathId> q = new LinkedList<>();
			
			ArpEntry firstArpEntry = new ArpEntry(macAddress, ipAddress, port, true);
			// The origin is seeded before the walk so entriesHaveSwitch already treats it as
			// visited.
			entries.add(Pair.valueOf(firstDpid, firstArpEntry));
			q.add(firstDpid);
			
			while (!q.isEmpty()) {
				DataPathId dpid = q.poll();
				for (TopologyLink link : topologyService.getTreeLinks(new Switch(dpid))) {
					// The unvisited end of the link is the newly reached switch. Walking from A
					// over a link A–B with B unvisited, B is queued with its port on that link. A
					// link with both ends visited is skipped, which stops the walk from revisiting
					// switches.
					if (!entriesHaveSwitch(entries, link.getFirstConnectionPoint().getDpid())) {
						q.add(link.getFirstConnectionPoint().getDpid());
						
						ArpEntry arpEntry = new ArpEntry(macAddress, ipAddress, link.getFirstConnectionPoint().getPort(), false);
						entries.add(Pair.valueOf(link.getFirstConnectionPoint().getDpid(), arpEntry));
					} else if (!entriesHaveSwitch(entries, link.getSecondConnectionPoint().getDpid())) {
						q.add(link.getSecondConnectionPoint().getDpid());

						ArpEntry arpEntry = new ArpEntry(macAddress, ipAddress, link.getSecondConnectionPoint().getPort(), false);
						entries.add(Pair.valueOf(link.getSecondConnectionPoint().getDpid(), arpEntry));
					}
				}
			}
			
		}
				
		return entries;
	}
	
	
	/**
	 * Linear scan over the collected pairs, so the walk costs quadratic time in the number of
	 * switches reached.
	 */
	private boolean entriesHaveSwitch(Set<Pair<DataPathId, ArpEntry>> entries, DataPathId dpid) {
		for (Pair<DataPathId, ArpEntry> entry : entries) {
			if (entry.getFirst().equals(dpid))
				return true;
		}
		return false;
	}
	
	/**
	 * Listeners run synchronously on the caller's thread, so during a rebuild or a synchronized
	 * add they run while this object's monitor is held.
	 */
	private void notifyListeners(ArpEvent arpEvent) {
		for (ArpListener arpListener : listeners)
			arpListener.event(arpEvent);
	}
	
	
	@Override
	public String toString() {
		return "ArpServiceImpl{" +
				"arpDatabase=" + arpDatabase +
				'}';
	}
	
}
