// Stand-in of the controller SDK type ElementId, written from the program's calls.
package com.hp.sdn.model;

/** Its toString() is the switch's DataPathId text (the program parses it back with DataPathId.valueOf). */
public interface ElementId {
}
