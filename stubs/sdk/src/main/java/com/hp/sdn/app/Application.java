// Stand-in of the controller SDK type Application, written from the program's calls.
package com.hp.sdn.app;

public interface Application {
    String id();
}
