/*
 * Posts checkProperties requests to the definition route and checks two things: the per-type
 * configurable flag, and that an unknown version is refused with status 500.
 */
package com.lanvebex.plm.config.webservices.definition_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigDefinitionWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/definitionServices/checkProperties";
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Swaps every single quote for a double quote, then reads the three-digit status and parses
	 * the body that starts after the status and one separator character.
	 */
	static JsonNode post(String json, int status) throws Exception {
		String answer = TestServer.post(PATH, json.replace('\'', '"'));
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	@Test
	void checkPropertiesTellsConfigurableTypes() throws Exception {
		// The answer is keyed by type name, and each entry holds a YES or NO configurable flag.
		JsonNode types = post("{'version':'1.0','types':['VPMReference','Model']}", 200);
		assertEquals("YES", types.get("VPMReference").get("configurable").asText());
		assertEquals("NO", types.get("Model").get("configurable").asText());
	}

	@Test
	void checkPropertiesRefusesAnUnknownVersion() throws Exception {
		// Version 9.9 is not accepted, so the mandatory arguments are reported as missing.
		assertTrue(post("{'version':'9.9','types':['VPMReference']}", 500).get("errorMessage").asText().contains("Mandatory arguments not available"));
	}
}
