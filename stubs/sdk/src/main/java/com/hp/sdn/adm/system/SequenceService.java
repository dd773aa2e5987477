// Stand-in of the controller SDK type SequenceService, written from the program's calls.
package com.hp.sdn.adm.system;

/** Obtained by the program, never called. */
public interface SequenceService {
}
