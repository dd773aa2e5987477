// Stand-in of the controller SDK type ControllerConfig, written from the program's calls.
package com.hp.of.ctl;

public interface ControllerConfig {
    boolean hybridMode();
}
