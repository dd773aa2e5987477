// Stand-in of the controller host: lets FrameworkUtil.getBundle(..) answer the framework's system bundle outside a bundle.
package controllerstub;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

import java.util.Optional;

/** Found by FrameworkUtil through META-INF/services; answers the running stand-in's system bundle for every class. */
public class SystemBundleHelper implements FrameworkUtilHelper {
    static volatile Bundle systemBundle;

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(systemBundle);
    }
}
