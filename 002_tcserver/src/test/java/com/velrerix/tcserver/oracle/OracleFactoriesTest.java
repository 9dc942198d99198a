/*
 * Runs each check of OracleFactoriesCheck as its own JUnit test, so a failure is reported under
 * the name of the behaviour it covers.
 */
package com.velrerix.tcserver.oracle;

import org.junit.Test;

public class OracleFactoriesTest {

    @Test
    public void theWrapperBuildsTheResourcesDataSource() throws Exception {
        OracleFactoriesCheck.assertWrapperBuildsTheResourcesDataSource();
    }

    @Test
    public void theWrappersProxyAppliesTheSettingsToEachConnection() throws Exception {
        OracleFactoriesCheck.assertProxyAppliesTheSettingsToEachConnection();
    }

    @Test
    public void theProxyFactoryOpensAProxySessionPerLink() throws Exception {
        OracleFactoriesCheck.assertProxyFactoryOpensAProxySessionPerLink();
    }

    @Test
    public void aRefusedProxySessionHandsTheConnectionBack() throws Exception {
        // A refused proxy session must hand the connection back.
        OracleFactoriesCheck.assertAProxySessionRefusedHandsTheConnectionBack();
    }

    @Test
    public void theProxyFactoryHandsBackAnyOtherGlobal() throws Exception {
        OracleFactoriesCheck.assertProxyFactoryHandsBackAnyOtherGlobal();
    }
}
