package com.beltalio.spear.interfaces;

/**
 * Provides the run method for a callback
 *
 */
public interface Callback {
    /**
     * A single action with no arguments and no result.
     */
    void run ();
}
