// Stand-in of the controller SDK type LicenseService, written from the program's calls.
package com.hp.sdn.adm.license;

public interface LicenseService {
    /** The controller's installation id. */
    String installId();
}
