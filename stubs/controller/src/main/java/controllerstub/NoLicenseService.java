// Stand-in of the controller host: LicenseService that holds no licence, only the installation id.
package controllerstub;

import com.hp.sdn.adm.license.LicenseService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NoLicenseService implements LicenseService {
    /** Same id on every run, in the UUID format. */
    private static final String INSTALL_ID = UUID.nameUUIDFromBytes("controller-stub".getBytes(StandardCharsets.UTF_8)).toString();

    @Override
    public String installId() {
        return INSTALL_ID;
    }
}
