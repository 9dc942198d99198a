/*
 * Loads /versions.properties from the classpath and returns its "tc-runtime" value, or null when
 * that key is absent.
 */
package com.velrerix.tcserver.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class PropertiesFileVersionResolver implements VersionResolver {

    public String getTcRuntimeVersion() throws IOException {
        Properties versions = new Properties();

        // If the resource is missing, this stream is null and Properties.load throws
        // NullPointerException to the caller.
        InputStream versionsStream = LicensingLifecycleListener.class.getResourceAsStream("/versions.properties");
        try {
            versions.load(versionsStream);
        } finally {
            // A failure to close is ignored so it cannot replace the result or exception of the
            // load.
            try {
                if (versionsStream != null) {
                    versionsStream.close();
                }
            } catch (IOException ioe) {
                // Ignore
            }
        }

        return versions.getProperty("tc-runtime");
    }

}
