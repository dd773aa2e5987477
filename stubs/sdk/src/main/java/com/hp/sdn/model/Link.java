// Stand-in of the controller SDK type Link, written from the program's calls.
package com.hp.sdn.model;

public interface Link {
    ConnectionPoint src();
    ConnectionPoint dst();
}
