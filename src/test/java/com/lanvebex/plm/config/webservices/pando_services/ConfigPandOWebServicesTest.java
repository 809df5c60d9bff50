/*
 * Posts a command list to the access-information route and checks the JSON object it answers,
 * which maps each asked command to Granted or Not Granted and echoes the request version. The
 * second test passes a user name as the third argument and compares the whole answer text.
 */
package com.lanvebex.plm.config.webservices.pando_services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigPandOWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/pandoServices/getPandOAccessInformation";

	@Test
	void accessInformationAnswersEachCommandAsked() throws Exception {
		String answer = TestServer.post(PATH, "{\"version\":\"1.0\",\"commandList\":[\"GET_VARIANT\",\"SET_VARIANT\",\"NoSuchCommand\"]}");
		assertEquals("200", answer.substring(0, 3), answer);
		// The answer text is a three-digit status, one separator character and the JSON body, so
		// the body starts at index 4.
		JsonNode access = new ObjectMapper().readTree(answer.substring(4));
		// the seed's user has the Reader configuration role: reading granted, writing not, unknown commands not
		assertEquals("Granted", access.get("GET_VARIANT").asText());
		assertEquals("Not Granted", access.get("SET_VARIANT").asText());
		assertEquals("Not Granted", access.get("NoSuchCommand").asText());
		assertEquals("1.0", access.get("version").asText());
	}

	@Test
	void aUserWithoutAPersonIsGrantedNothing() throws Exception {
		String answer = TestServer.post(PATH, "{\"version\":\"1.0\",\"commandList\":[\"GET_VARIANT\"]}", "pando-no-person");
		assertEquals("200 {\"GET_VARIANT\":\"Not Granted\",\"version\":\"1.0\"}", answer);
	}
}
