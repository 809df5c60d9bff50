/*
 * Tests two native services through GET calls. One lists the objects a product configuration
 * selects, and the other reports node index values. answer checks the three-digit status at the
 * head of the response text and parses the JSON body that starts at index 4.
 */
package com.lanvebex.plm.config.webservices.native_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigNativeWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/nativeServices/";
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * A failed status check shows the whole response as its message, and a head that is not
	 * numeric throws NumberFormatException.
	 */
	static JsonNode answer(String answer, int status) throws Exception {
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	@Test
	void productConfigurationObjectInfoListsTheSelectedOptionsAndTheirVariants() throws Exception {
		// Red Small Bike selects Red (of Color) and Small (of Size)
		Set<String> ids = new HashSet<>();
		// The ids of every member are gathered into a set, so the checks below ignore order and
		// duplicates.
		for (JsonNode member : answer(TestServer.get(PATH + "getProductConfigurationObjectInfo/5EED0000000000000000000000000021"), 200).get("member"))
			ids.add(member.get("id").asText());
		assertTrue(ids.containsAll(Set.of("5EED0000000000000000000000000011", "5EED0000000000000000000000000012",
				"5EED0000000000000000000000000014", "5EED0000000000000000000000000015")), ids.toString());
		// The ...13 id must be absent, so an option the configuration does not select is not
		// listed along with the selected ones.
		assertTrue(!ids.contains("5EED0000000000000000000000000013"), ids.toString());
	}

	@Test
	void computedNodeInfoTakesTheFirstIndexOfTheStoredPolicy() throws Exception {
		JsonNode info = answer(TestServer.get(PATH + "getComputedNodeInfo"), 200);
		// With the policy "1,2,3", nodeIndex is 1, the first entry, and nodeAvailableIndex is 2;
		// all three values are compared as text.
		assertEquals("1,2,3", info.get("nodeIndexComputationPolicy").asText());
		assertEquals("1", info.get("nodeIndex").asText());
		assertEquals("2", info.get("nodeAvailableIndex").asText());
	}
}
