package com.velrerix.tcserver.serviceability.rmi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JmxSocketListenerTest {

    static final String CLASSPATH = "com.velrerix.tcserver.security.TcDecoder.classpath";

    @Before
    public void setUp() {
        // 003's TcDecoder loads the provider named here
        System.setProperty(CLASSPATH, "${catalina.home}/lib/security/bcprov-jdk15on-1.70.jar");
    }

    @After
    public void tearDown() {
        System.clearProperty(CLASSPATH);
    }

    @Test
    public void servesJmxToTheUsersOfATcEncPasswordFile() throws Exception {
        EncodedPasswordsCheck.assertServesUsersOf("tcEnc://");
    }
}
