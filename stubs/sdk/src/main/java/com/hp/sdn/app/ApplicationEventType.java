// Stand-in of the controller SDK type ApplicationEventType, written from the program's calls.
package com.hp.sdn.app;

public enum ApplicationEventType {
    STARTED, DISABLING, UNINSTALLING, UPGRADING
}
