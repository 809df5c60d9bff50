package com.lanvebex.vplm.config.services.pno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.vplm.config.services.pno.ConfigPandOService.AlgoName;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigPandOServiceTest {

	@Test
	void aReaderMayGetButNotSetAndAnAuthorMaySetButNotAttach() throws Exception {
		Context reader = TestServer.context(); // admin_platform: Reader in the seed
		assertTrue(ConfigPandOService.IsOperationGrantedAccess(reader, CommandName.GET_VARIANT));
		assertFalse(ConfigPandOService.IsOperationGrantedAccess(reader, CommandName.SET_VARIANT));
		assertThrows(CfgUnauthorizedAccessException.class, () -> ConfigPandOService.checkCfgOperationAccessGranted(reader, CommandName.SET_EVOLUTION));
		assertTrue(ConfigPandOService.mustExecuteAlgorithm(reader, AlgoName.SET_EVOLUTION_IMMUTABILITY_CHECKS, List.of(), List.of()));

		Context author = new Context("aut-author");
		ConfigPandOService.checkCfgOperationAccessGranted(author, CommandName.SET_VARIANT);
		assertFalse(ConfigPandOService.IsOperationGrantedAccess(author, CommandName.ATTACH_MODELS));
	}

	@Test
	void aUserWithoutAPersonIsGrantedNothing() throws Exception {
		TestServer.context();
		Context stranger = new Context("core-no-person");
		assertEquals(Map.of("GET_VARIANT", false, "SET_VARIANT", false, "ATTACH_MODELS", false),
				ConfigPandOService.AreOperationsGrantedAccess(stranger, List.of("GET_VARIANT", "SET_VARIANT", "ATTACH_MODELS")));
		assertTrue(ConfigPandOService.mustExecuteAlgorithm(stranger, AlgoName.ATTACH_DETACH_IMMUTABILITY_CHECKS, List.of(), List.of()));
	}
}
