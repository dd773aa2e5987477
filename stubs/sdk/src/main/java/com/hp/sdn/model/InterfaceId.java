// Stand-in of the controller SDK type InterfaceId, written from the program's calls.
package com.hp.sdn.model;

import com.hp.util.ip.BigPortNumber;

public interface InterfaceId {
    BigPortNumber port();
}
