// Stand-in of the controller host: AppService that keeps the app event listeners and sends them events.
package controllerstub;

import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.ApplicationEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryAppService implements AppService {
    private final List<AppEventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAppEventListener(AppEventListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener that the application with this id reached the event. */
    public void send(ApplicationEventType type, String applicationId) {
        for (AppEventListener listener : listeners) {
            try {
                listener.handleAppEvent(type, () -> applicationId);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
