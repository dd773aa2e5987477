// Stand-in of the controller SDK type AppService, written from the program's calls.
package com.hp.sdn.adm.app;

public interface AppService {
    void addAppEventListener(AppEventListener listener);
    void removeAppEventListener(AppEventListener listener);
}
