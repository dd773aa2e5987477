// Stand-in of the controller SDK type ConnectionPoint, written from the program's calls.
package com.hp.sdn.model;

public interface ConnectionPoint {
    ElementId elementId();
    InterfaceId interfaceId();
}
