// Stand-in of the controller SDK type DeviceService, written from the program's calls.
package com.hp.sdn.device;

/** Obtained by the program, never called. */
public interface DeviceService {
}
