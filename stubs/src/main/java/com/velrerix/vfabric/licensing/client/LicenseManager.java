/*
 * Stand-in for the licensing client of the maker's licence service, which is not served anywhere.
 */
package com.velrerix.vfabric.licensing.client;

/**
 * The license manager of one product version.
 */
public interface LicenseManager {

    void setComponentState(String componentState);

}
