/*
 * Reports the server's state to a license manager: init or after_init events send "on", and the
 * stop event sends "off". The static initializer sends the licensing library's logging to juli
 * before any manager is built. Each listener builds its manager once, using the runtime version
 * from the classpath properties file. If that build fails, the manager stays null and every event
 * is ignored.
 */
package com.velrerix.tcserver.licensing;

import com.velrerix.vfabric.licensing.client.LicenseManager;
import com.velrerix.vfabric.licensing.client.LicenseManagerFactory;
import com.velrerix.vfabric.licensing.log.Logger;

import java.io.File;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public final class LicensingLifecycleListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(LicensingLifecycleListener.class);

    /**
     * Resolved once at class load; if catalina.base is unset, the parent is null and the path is
     * just the relative "logs".
     */
    private static final File INSTANCE_LOGS_DIRECTORY = new File(System.getProperty("catalina.base"), "logs");

    static {
        // Runs after the static fields above and before any constructor, so log calls made while
        // the manager is created already go through juli.
        integrateLicensingLogging();
    }

    private final LicenseManager licenseManager;

    public LicensingLifecycleListener() {
        this(getLicenseManager(new PropertiesFileVersionResolver()));
    }

    LicensingLifecycleListener(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    private static LicenseManager getLicenseManager(VersionResolver versionResolver) {
        // A failure in the version lookup or in the factory is logged and yields null instead of
        // failing construction.
        LicenseManager localLicenseManager = null;

        try {
            localLicenseManager =
                LicenseManagerFactory.getLicenseManager("vf.tc", versionResolver.getTcRuntimeVersion(),
                    null, INSTANCE_LOGS_DIRECTORY);
        } catch (Exception e) {
            log.warn("Failed to get license manager", e);
        }

        return localLicenseManager;
    }

    private static void integrateLicensingLogging() {
        Logger.setLogFactory(new com.velrerix.vfabric.licensing.log.LogFactory() {

            @Override
            public Logger getLogger(Class<?> clazz) {
                return new LoggerAdapter(LogFactory.getLog(clazz));
            }

        });
    }

    public void lifecycleEvent(LifecycleEvent event) {
        if ("after_init".equals(event.getType()) || "init".equals(event.getType())) {
            setComponentState("on");
        } else if (event.getType() == Lifecycle.STOP_EVENT) {
            setComponentState("off");
        }
    }

    /**
     * With a null manager this does nothing; manager failures are only logged, so lifecycle events
     * never throw from here.
     */
    private void setComponentState(String componentState) {
        if (licenseManager != null) {
            try {
                licenseManager.setComponentState(componentState);
            } catch (Exception e) {
                log.warn(String.format("Failed to inform license manager of '%s' state", componentState), e);
            }
        }
    }

}
