/*
 * Contract for reading, switching on and switching off two independent switch locks: the hard lock
 * and the looping lock.
 */
package com.beltalio.spear.businesslogic.lockingservice.api;

public interface LockingService {
    boolean isHardLocked();

    void hardLockSwitches();

    void hardUnlockSwitches();

    boolean isLoopingLocked();

    void loopingLockSwitches();

    void loopingUnlockSwitches();
}
