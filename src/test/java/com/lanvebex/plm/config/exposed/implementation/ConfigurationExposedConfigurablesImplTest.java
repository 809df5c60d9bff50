/*
 * Tests the public configurables service as the factory hands it out. On a configured fixture
 * reference every call throws a CfgExposedException carrying the refusal code. The stored
 * interface, effectivity kind and model path are then printed to show that nothing changed. A
 * second test shows that malformed arguments get their own codes, and assertCode ties each call to
 * the expected exception type.
 */
package com.lanvebex.plm.config.exposed.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static testsupport.FilterableFixture.configuredReference;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.lanvebex.plm.config.exposed.constants.Criterias;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;
import com.lanvebex.plm.config.exposed.exception.EnumCfgExposedException;
import com.lanvebex.plm.config.exposed.factory.ConfigurationExposedConfigurablesFactory;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedConfigurables;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.TestServer;

/** The configurables calls run behind the licence check: through the factory they answer with its refusal. */
class ConfigurationExposedConfigurablesImplTest {

	/**
	 * Physical id of the model the fixture reference is attached to, expected unchanged on its
	 * Configuration Context path afterwards.
	 */
	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";

	@Test
	void everyCallOnAConfiguredReferenceAnswersWithTheRefusalAndChangesNothing() throws Exception {
		Context context = TestServer.context();
		String reference = configuredReference(context);
		IConfigurationExposedConfigurables api = new ConfigurationExposedConfigurablesFactory().getIPublicConfigurationConfigurablesServices();

		// All four calls yield ERR_CFG_0000, the read-only information call included.
		assertCode(EnumCfgExposedException.ERR_CFG_0000, () -> api.getConfigurableInformation(context, List.of(reference), true, true, true));
		assertCode(EnumCfgExposedException.ERR_CFG_0000, () -> api.attachModels(context, reference, List.of(BIKE_MODEL)));
		assertCode(EnumCfgExposedException.ERR_CFG_0000, () -> api.detachModels(context, reference, List.of(BIKE_MODEL)));
		assertCode(EnumCfgExposedException.ERR_CFG_0000, () -> api.enableCriterias(context, reference, Set.of(Criterias.Unit)));

		// The trailing | is the dump separator, so the interface flag and the effectivity kind
		// come back as one string; 3 is the fixture's value, left as it was by the refused enable
		// call.
		assertEquals("TRUE|3", MQLCommand.exec(context, "print bus $1 select $2 $3 dump |", reference, "interface[ConfiguredReference]",
				"attribute[ConfiguredReference.V_RefEffectivityKind]"));
		// Element 0 of the Configuration Context path still names the model that the refused
		// detach call targeted.
		assertEquals(BIKE_MODEL, MQLCommand.exec(context, "print bus $1 select $2 dump", reference,
				"paths[Configuration Context].path.element[0].physicalid"));
	}

	@Test
	void wrongInputsAreRefusedBeforeTheCheck() throws Exception {
		Context context = TestServer.context();
		String reference = configuredReference(context);
		IConfigurationExposedConfigurables api = new ConfigurationExposedConfigurablesFactory().getIPublicConfigurationConfigurablesServices();

		// Each wrong input gets its own code: a null model list, an empty reference id, an empty
		// criteria set.
		assertCode(EnumCfgExposedException.ERR_CFG_0004, () -> api.attachModels(context, reference, null));
		assertCode(EnumCfgExposedException.ERR_CFG_0009, () -> api.detachModels(context, "", List.of(BIKE_MODEL)));
		assertCode(EnumCfgExposedException.ERR_CFG_0005, () -> api.enableCriterias(context, reference, Set.of()));
		// a model is not a configurable reference
		assertCode(EnumCfgExposedException.ERR_CFG_0010, () -> api.getConfigurableInformation(context, List.of(BIKE_MODEL), false, false, false));
	}

	private static void assertCode(EnumCfgExposedException expected, Executable call) {
		// assertThrows returns the thrown exception, so an exception of another class fails the
		// test before its type is compared.
		assertEquals(expected, assertThrows(CfgExposedException.class, call).getExceptionType());
	}
}
