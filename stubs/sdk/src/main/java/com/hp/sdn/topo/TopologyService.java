// Stand-in of the controller SDK type TopologyService, written from the program's calls.
package com.hp.sdn.topo;

/** Obtained by the program, never called. */
public interface TopologyService {
}
