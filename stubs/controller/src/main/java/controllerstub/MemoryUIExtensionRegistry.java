// Stand-in of the controller host: UIExtensionRegistry that keeps what is registered.
package controllerstub;

import com.hp.util.ski.AbstractUIExtension;
import com.hp.util.ski.UIExtensionRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryUIExtensionRegistry implements UIExtensionRegistry {
    private final Map<String, AbstractUIExtension> extensions = new ConcurrentHashMap<>();

    @Override
    public void add(AbstractUIExtension extension) {
        extensions.put(extension.name(), extension);
    }

    @Override
    public void remove(String name) {
        extensions.remove(name);
    }

    /** The registered extensions by name. */
    public Map<String, AbstractUIExtension> extensions() {
        return extensions;
    }
}
