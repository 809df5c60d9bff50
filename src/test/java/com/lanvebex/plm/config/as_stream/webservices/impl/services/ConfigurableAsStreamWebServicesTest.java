/*
 * Posts JSON requests to the as-stream configurable routes attach and detach and checks the
 * configurable they answer. A configurable holds contextPIDs and enabledCriteria. Attach adds a
 * context, creating the configurable when the request carries none. Detach removes a context and
 * reports TO_UPDATE, or TO_REMOVE once none is left. Answers are fed back as the configurable of
 * the next request, so the JSON must round-trip. Refused requests come back with status 500 and a
 * numeric errorID.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import testsupport.TestServer;

class ConfigurableAsStreamWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/as-stream/configurable/";
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String OTHER = "5EED0000000000000000000000014001";

	/**
	 * Requests are written with single quotes, turned into double quotes before sending, so no
	 * value here may contain an apostrophe. The answer is read as a three-digit status, one
	 * separator character, then the JSON body. A wrong status fails with the whole answer as
	 * message.
	 */
	static JsonNode post(String route, String json, int status) throws Exception {
		String answer = TestServer.post(PATH + route, json.replace('\'', '"'));
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return new ObjectMapper().readTree(answer.substring(4));
	}

	@Test
	void attachCreatesTheConfigurableThenAddsContextsToIt() throws Exception {
		// No configurable is sent, so attach builds a new one holding only BIKE and the VARIANT
		// criterion.
		JsonNode created = post("attach", "{'version':'1.0','contextPID':'" + BIKE + "','contextType':'MODEL','enableCriteria':['VARIANT']}", 200);
		assertEquals("[\"" + BIKE + "\"]", created.get("contextPIDs").toString());
		assertEquals("[\"VARIANT\"]", created.get("enabledCriteria").toString());

		// The first answer is embedded unchanged as the configurable. OTHER is appended after
		// BIKE, and the criteria merge into two entries.
		JsonNode extended = post("attach", "{'version':'1.0','contextPID':'" + OTHER + "','contextType':'MODEL','enableCriteria':['MODEL_VERSION'],"
				+ "'configurable':" + created + "}", 200);
		assertEquals("[\"" + BIKE + "\",\"" + OTHER + "\"]", extended.get("contextPIDs").toString());
		assertEquals(2, extended.get("enabledCriteria").size());
	}

	@Test
	void detachKeepsTheOtherContextsAndAsksToRemoveAConfigurableLeftEmpty() throws Exception {
		// OTHER is detached from a configurable holding BIKE and OTHER.
		JsonNode kept = post("detach", "{'version':'1.0','contextPID':'" + OTHER + "','configurable':{'version':'1.0','contextType':'MODEL',"
				+ "'contextPIDs':['" + BIKE + "','" + OTHER + "'],'enabledCriteria':['VARIANT']}}", 200);
		// One context remains, so the status is TO_UPDATE and the answered configurable keeps BIKE
		// alone.
		assertEquals("TO_UPDATE", kept.get("status").asText());
		assertEquals("[\"" + BIKE + "\"]", kept.get("configurable").get("contextPIDs").toString());

		// Detaching the last context gives TO_REMOVE, and the answer carries no configurable at
		// all.
		JsonNode removed = post("detach", "{'version':'1.0','contextPID':'" + BIKE + "','configurable':" + kept.get("configurable") + "}", 200);
		assertEquals("TO_REMOVE", removed.get("status").asText());
		assertFalse(removed.has("configurable"));
	}

	@Test
	void attachRefusesWrongContextsWithTheirErrorIds() throws Exception {
		String mv = "{'version':'1.0','contextPID':'5EED0000000000000000000000000002','contextType':'MODEL_VERSION'";
		// Each call sends one bad attach and expects its errorID. A request with no contextPID
		// gets 109. A MODEL_VERSION context sent without modelPIDForMVAsContext gets 102. The same
		// context enabling MODEL_VERSION gets 108.
		assertEquals(109, post("attach", "{'version':'1.0','contextType':'MODEL'}", 500).get("errorID").asInt());
		assertEquals(102, post("attach", mv + ",'enableCriteria':['VARIANT']}", 500).get("errorID").asInt());
		assertEquals(108, post("attach", mv + ",'modelPIDForMVAsContext':'" + BIKE + "','enableCriteria':['VARIANT','MODEL_VERSION']}", 500)
				.get("errorID").asInt());

		// With its model PID and only VARIANT enabled, the model version is accepted, and the
		// model is listed before the version.
		JsonNode variantOnly = post("attach", mv + ",'modelPIDForMVAsContext':'" + BIKE + "','enableCriteria':['VARIANT']}", 200);
		assertEquals("[\"" + BIKE + "\",\"5EED0000000000000000000000000002\"]", variantOnly.get("contextPIDs").toString());
		// Attaching the same model version again to that configurable gets 103. Attaching a MODEL
		// context to it gets 104.
		assertEquals(103, post("attach", mv + ",'configurable':" + variantOnly + "}", 500).get("errorID").asInt());
		assertEquals(104, post("attach", "{'version':'1.0','contextPID':'" + OTHER + "','contextType':'MODEL','configurable':" + variantOnly + "}", 500)
				.get("errorID").asInt());
		// Request version 2.0, while the configurable says 1.0, gets 101.
		assertEquals(101, post("attach", "{'version':'2.0','contextPID':'" + OTHER + "','contextType':'MODEL','configurable':{'version':'1.0',"
				+ "'contextType':'MODEL','contextPIDs':['" + BIKE + "']}}", 500).get("errorID").asInt());
	}

	@Test
	void detachRefusesAContextNotAttachedOrUsedByAFilterable() throws Exception {
		String configurable = "'configurable':{'version':'1.0','contextType':'MODEL','contextPIDs':['" + BIKE + "'],'enabledCriteria':['VARIANT']}";
		// OTHER is not among the configurable's contextPIDs, so detach answers 112.
		assertEquals(112, post("detach", "{'version':'1.0','contextPID':'" + OTHER + "'," + configurable + "}", 500).get("errorID").asInt());

		// The filterable's variant expression lists BIKE among its dictionaries, the very context
		// to detach.
		String filterable = "{'index':'i1','compiledForm':'','filterable':{'version':'1.0','effectivity':{'expressionCouples':[{'contextPID':'" + BIKE
				+ "','variantExpression':{'orderedListOfCriteria':[],'orderedListOfDictionaries':['" + BIKE + "']}}]}}}";
		// With that filterable sent along, detach is refused with 111 and the full message checked
		// below.
		JsonNode refused = post("detach", "{'version':'1.0','contextPID':'" + BIKE + "'," + configurable + ",'filterables':[" + filterable + "]}", 500);
		assertEquals(111, refused.get("errorID").asInt());
		assertEquals("Error : At least one filterable has an effectivity that uses the context " + BIKE + " to detach: the detach is refused.",
				refused.get("errorMessage").asText());
	}
}
