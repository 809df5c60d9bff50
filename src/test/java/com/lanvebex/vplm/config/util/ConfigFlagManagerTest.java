package com.lanvebex.vplm.config.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.TestServer;

class ConfigFlagManagerTest {

	@Test
	void aFlagIsReadFromItsDatabaseExpressionEachTimeAndAPropertyOfItsNameOverridesIt() throws Exception {
		Context ctx = TestServer.context();
		// the seed stores the expression CFG_X_REVISION with the value 1
		IConfigFlagManager xRevision = ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION);
		assertEquals("1", xRevision.getFlagValue(ctx));
		assertTrue(xRevision.isFlagExisting(ctx));
		assertTrue(xRevision.isParameterEnabled(ctx));
		try {
			MQLCommand.exec(ctx, "modify expression $1 value $2", "CFG_X_REVISION", "0");
			assertEquals("0", xRevision.getFlagValue(ctx));
			assertFalse(xRevision.isParameterEnabled(ctx));
		} finally {
			MQLCommand.exec(ctx, "modify expression $1 value $2", "CFG_X_REVISION", "1");
		}
		try {
			System.setProperty("CFG_X_REVISION", "0");
			assertFalse(xRevision.isParameterEnabled(ctx));
		} finally {
			System.clearProperty("CFG_X_REVISION");
		}
		assertTrue(xRevision.isParameterEnabled(ctx));

		// a flag never stored
		IConfigFlagManager staticMapping = ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_STATIC_MAPPING_PATH);
		assertNull(staticMapping.getFlagValue(ctx));
		assertFalse(staticMapping.isFlagExisting(ctx));
		assertFalse(staticMapping.isParameterEnabled(ctx));
	}
}
