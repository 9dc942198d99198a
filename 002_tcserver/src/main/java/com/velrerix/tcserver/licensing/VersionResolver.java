/*
 * Supplies the runtime version string handed to the license manager factory.
 */
package com.velrerix.tcserver.licensing;

import java.io.IOException;

interface VersionResolver {

    String getTcRuntimeVersion() throws IOException;

}
