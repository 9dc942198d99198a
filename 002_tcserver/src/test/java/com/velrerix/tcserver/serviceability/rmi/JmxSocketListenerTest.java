package com.velrerix.tcserver.serviceability.rmi;

import org.junit.Test;

public class JmxSocketListenerTest {

    @Test
    public void servesJmxToTheUsersOfAnS2encPasswordFile() throws Exception {
        EncodedPasswordsCheck.assertServesUsersOf("s2enc://");
    }
}
