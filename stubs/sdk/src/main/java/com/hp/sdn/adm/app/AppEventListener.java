// Stand-in of the controller SDK type AppEventListener, written from the program's calls.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

public interface AppEventListener {
    void handleAppEvent(ApplicationEventType type, Application application);
}
