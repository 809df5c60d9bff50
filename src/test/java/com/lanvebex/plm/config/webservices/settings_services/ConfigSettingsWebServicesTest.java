/*
 * Drives the settings routes through TestServer and reads the JSON answers. The tests set and read
 * back the CompositionMatrixActivation setting, check that an unknown version is refused, replace
 * and read back the expression XSLT, and switch traces on and off. These settings live on the
 * server across tests, so each test that changes one puts it back in a finally block. The answer
 * helper splits the status from the body, and post lets the JSON be written with single quotes.
 */
package com.lanvebex.plm.config.webservices.settings_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigSettingsWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/settingsServices/";
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The raw answer is the failure message, so a wrong status shows the server's error body. The
	 * body is parsed from index 4, after the three status digits and their separator.
	 */
	static JsonNode answer(String answer, int status) throws Exception {
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	static JsonNode post(String route, String json, int status) throws Exception {
		// Every apostrophe becomes a double quote, so a value that itself holds an apostrophe
		// cannot be sent through this helper.
		return answer(TestServer.post(PATH + route, json.replace('\'', '"')), status);
	}

	static String compositionMatrix() throws Exception {
		// The value comes from the first entry of the answer's settings array, because only one
		// setting is asked for.
		return post("getConfigurationSettings", "{'version':'1.0','settings':['CompositionMatrixActivation']}", 200)
				.get("settings").get(0).get("value").asText();
	}

	@Test
	void aSettingSetIsTheSettingRead() throws Exception {
		// The request value is "enable" but the value read back is "enabled", so the two use
		// different words.
		try {
			JsonNode set = post("setConfigurationSettings", "{'version':'1.0','settings':[{'settingName':'CompositionMatrixActivation','settingValue':'enable'}]}", 200);
			assertEquals("Success", set.get("settings").get(0).get("status").asText());
			assertEquals("enabled", compositionMatrix());
		} finally {
			// Disabling in finally leaves the setting off even when an assertion above fails. The
			// check after the block shows that the reset took effect.
			post("setConfigurationSettings", "{'version':'1.0','settings':[{'settingName':'CompositionMatrixActivation','settingValue':'disable'}]}", 200);
		}
		assertEquals("disabled", compositionMatrix());
	}

	@Test
	void getConfigurationSettingsRefusesAnUnknownVersion() throws Exception {
		assertTrue(post("getConfigurationSettings", "{'version':'2.0','settings':['CompositionMatrixActivation']}", 500).get("errorMessage").asText().contains("Mandatory arguments not available"));
	}

	@Test
	void theXSLTSetIsTheXSLTReadBack() throws Exception {
		// The stylesheet in use is kept so the finally block can restore it.
		String before = answer(TestServer.get(PATH + "getConfiguredExpressionXSLTDefault"), 200).get("xslt").get("content").asText();
		String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">settings-test</xsl:template></xsl:stylesheet>";
		try {
			// The body is built with ObjectMapper so that the double quotes inside the stylesheet
			// are escaped in the JSON.
			String set = TestServer.post(PATH + "setConfiguredExpressionXSLT", MAPPER.createObjectNode().put("version", "1.0").put("content", xslt).toString());
			assertEquals(xslt, answer(set, 200).get("xslt").get("content").asText());
			assertEquals(xslt, answer(TestServer.get(PATH + "getConfiguredExpressionXSLTDefault"), 200).get("xslt").get("content").asText());
			// a stylesheet that does not compile is refused and the one in use stays
			answer(TestServer.post(PATH + "setConfiguredExpressionXSLT", MAPPER.createObjectNode().put("version", "1.0").put("content", "<xsl:stylesheet").toString()), 500);
			assertEquals(xslt, answer(TestServer.get(PATH + "getConfiguredExpressionXSLTDefault"), 200).get("xslt").get("content").asText());
		} finally {
			// The answer of the restore is not checked.
			TestServer.post(PATH + "setConfiguredExpressionXSLT", MAPPER.createObjectNode().put("version", "1.0").put("content", before).toString());
		}
	}

	/** What the server writes to System.err while it answers a GET of the route. */
	static String tracedDuring(String route) throws Exception {
		// Output is captured only while the route is called. The original stream goes back in
		// finally even if the call throws, and the capturing stream flushes on each write.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			TestServer.get(PATH + route);
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	void tracesAreSwitchedOnAndOff() throws Exception {
		String on;
		try {
			assertEquals("Success", answer(TestServer.get(PATH + "activateTraces"), 200).get("status").asText());
			on = tracedDuring("getConfiguredExpressionXSLTDefault");
		} finally {
			// Traces are deactivated in finally, so the state resets even when activation or
			// capture fails.
			assertEquals("Success", answer(TestServer.get(PATH + "deactivateTraces"), 200).get("status").asText());
		}
		// While traces are on, the call writes a line naming the route it entered; once they are
		// off, nothing mentioning ConfigTrace. is written.
		assertTrue(on.contains("-> getConfiguredExpressionXSLTDefault"), on);
		String off = tracedDuring("getConfiguredExpressionXSLTDefault");
		assertFalse(off.contains("ConfigTrace."), off);
	}
}
