/*
 * Stand-in for the licensing client of the maker's licence service, which is not served anywhere.
 * It always refuses: the license managers it hands out accept no state change.
 */
package com.velrerix.vfabric.licensing.client;

import java.io.File;

public final class LicenseManagerFactory {

    private LicenseManagerFactory() {
    }

    public static LicenseManager getLicenseManager(final String product, final String version, String serialNumber, File logDirectory) {
        return new LicenseManager() {
            public void setComponentState(String componentState) {
                throw new IllegalStateException("License refused: no licence service is available to accept state '"
                        + componentState + "' of " + product + " " + version);
            }
        };
    }

}
