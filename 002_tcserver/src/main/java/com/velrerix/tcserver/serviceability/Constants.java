package com.velrerix.tcserver.serviceability;

/**
 * Holds only static values: the serviceability package name and the prefix for its JMX
 * ObjectNames.
 */
public class Constants {

    public static final String Package = "com.velrerix.tcserver.serviceability";

    // Base ObjectName prefix for external invocation
    public static final String ONAME_PREFIX = "tcServer:type=Serviceability";
}
