/*
 * Checks that a GET to getMilestoneActivation answers 200 and gives milestoneActivationStatus as
 * Disabled. The status is read from the first three characters, and the JSON starting at index 4.
 */
package com.lanvebex.plm.config.webservices.flags_services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigFlagsWebServicesTest {

	@Test
	void milestoneActivationIsDisabledWhileNotStored() throws Exception {
		String answer = TestServer.get("/resources/modeler/configuration/flagsServices/getMilestoneActivation");
		assertEquals("200", answer.substring(0, 3), answer);
		assertEquals("Disabled", new ObjectMapper().readTree(answer.substring(4)).get("milestoneActivationStatus").asText());
	}
}
