/*
 * Exercises the configuration revision navigation REST routes end to end through TestServer,
 * checking both the JSON answers and the error answers. Where a test needs a revision,
 * revisionDefinedBy creates one In Work and defines its content from one change action through the
 * authoring route; the navigation route is then posted and its body compared as serialized JSON
 * text. post is the common path: it sends the body, checks the three-digit status that prefixes
 * the answer and parses the rest. Shared fixtures such as CA_1, BASKET_2 and CART come from
 * ConfigRevisionTestData.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services;

import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.BASKET_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_3;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CART;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.RELEASED_REVISION;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.newInstance;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.newRevision;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigRevisionNavigationWebServicesTest {

	/**
	 * Route prefix; each call appends a service group and method, e.g.
	 * "navigationServices/getContent".
	 */
	static final String PATH = "/resources/modeler/configurationRevision/";
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * TestServer.post answers the status code, a space, then the JSON body, e.g. "200 {...}"; the
	 * first three characters are compared to the expected status, with the whole answer as the
	 * failure message, and the body from index 4 is parsed, so error bodies come back for
	 * inspection too.
	 */
	static JsonNode post(String route, String json, int status) throws Exception {
		String answer = TestServer.post(PATH + route, json);
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	/**
	 * Content definition must succeed with 200 before the revision is handed back, so a failure
	 * there stops the test early rather than in the navigation assertion.
	 */
	static String revisionDefinedBy(Context ctx, String name, String change) throws Exception {
		String revision = newRevision(ctx, name, "In Work");
		post("authoringServices/defineContentByChanges",
				"{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"changeActions\":[\"" + change + "\"]}", 200);
		return revision;
	}

	@Test
	void getContentReturnsTheContentDefinedByChanges() throws Exception {
		String revision = revisionDefinedBy(TestServer.context(), "CR-T-content", CA_2);

		JsonNode content = post("navigationServices/getContent", "{\"version\":\"1.0\",\"configRevision\":\"" + revision
				+ "\",\"contentByLocalChange\":\"Yes\",\"contentByInheritedChange\":\"Yes\",\"contentByLocalInstances\":\"Yes\"}", 200);

		assertEquals(revision, content.get("configRevision").asText());
		// Defining by CA_2 yields CA_2 as the local change with CA_1 as its implicit change, and
		// no inherited changes; no instances were added, so localInstances is empty. The JSON is
		// compared as exact text, so key order matters.
		assertEquals("{\"localChangeAction\":[{\"identifier\":\"" + CA_2 + "\",\"implicitChangeAction\":[\"" + CA_1 + "\"]}],\"inheritedChangeAction\":[]}",
				content.get("changeDefinition").toString());
		assertEquals("{\"localInstances\":[]}", content.get("instanceDefinition").toString());

		// CART is not a configured baseline, so the route answers 500 with that message.
		JsonNode error = post("navigationServices/getContent", "{\"version\":\"1.0\",\"configRevision\":\"" + CART + "\"}", 500);
		assertEquals("The input object is not a ConfiguredBaseline", error.get("errorMessage").asText());
	}

	@Test
	void getRelevantChangesGivesTheChangeActionsOfTheStructureOutOfTheRevision() throws Exception {
		String revision = revisionDefinedBy(TestServer.context(), "CR-T-relevant", CA_1);

		JsonNode changes = post("navigationServices/getRelevantChanges", "{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\"}", 200);
		// Without implicitChangesRequired each entry carries only its identifier; the revision
		// defined by CA_1 reports CA_3.
		assertEquals("[{\"identifier\":\"" + CA_3 + "\"}]", changes.get("relevantChangeActions").toString());

		// With "Yes", each entry gains an implicitChangeAction array, which is empty here.
		changes = post("navigationServices/getRelevantChanges",
				"{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"implicitChangesRequired\":\"Yes\"}", 200);
		assertEquals("[{\"identifier\":\"" + CA_3 + "\",\"implicitChangeAction\":[]}]", changes.get("relevantChangeActions").toString());

		// The flag value is compared case-sensitively: lowercase "yes" is refused with status 500
		// and errorID 1.
		JsonNode error = post("navigationServices/getRelevantChanges",
				"{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"implicitChangesRequired\":\"yes\"}", 500);
		assertEquals("1", error.get("errorID").asText());
	}

	@Test
	void getConfigRevisionsForMultipleFilterablesListsOnlyTheInstancesInARevision() throws Exception {
		String instanceInNoRevision = newInstance(TestServer.context());

		JsonNode answer = post("navigationServices/getConfigRevisionsForMultipleFilterables",
				"{\"version\":\"1.0\",\"resources\":[\"" + BASKET_2 + "\",\"" + instanceInNoRevision + "\"]}", 200);

		// The instance that belongs to no revision is left out of the answer rather than listed
		// with an empty array.
		assertEquals("[{\"identifier\":\"" + BASKET_2 + "\",\"configRevisions\":[\"" + RELEASED_REVISION + "\"]}]", answer.get("resources").toString());
		// An empty resources array is refused with 500.
		JsonNode error = post("navigationServices/getConfigRevisionsForMultipleFilterables", "{\"version\":\"1.0\",\"resources\":[]}", 500);
		assertEquals("ERROR : Mandatory attribute resources is null or empty.", error.get("errorMessage").asText());
	}

	@Test
	void instancesBelongToFrozenConfigRevTellsFrozenOpenAndNotFilterable() throws Exception {
		Context ctx = TestServer.context();
		String instanceInAnOpenRevision = newInstance(ctx);
		String openRevision = newRevision(ctx, "CR-T-frozen", "In Work");
		// Links the new instance to the In Work revision; fromrel makes the instance the from
		// side. The new connection's physicalid is kept in photo and posted later as a resource
		// that is not filterable.
		String photo = matrix.db.MQLCommand.exec(ctx, "add connection $1 fromrel $2 to $3 select $4 dump $5", "ConfigurationBaselineEffectivity",
				instanceInAnOpenRevision, openRevision, "physicalid", "|");

		JsonNode answer = post("navigationServices/instancesBelongToFrozenConfigRev",
				"{\"version\":\"1.0\",\"resources\":[\"" + BASKET_2 + "\",\"" + instanceInAnOpenRevision + "\",\"" + photo + "\"]}", 200);

		// BASKET_2 answers Yes, the instance of the In Work revision answers No, and photo answers
		// No plus an errorMessage, in the order posted.
		assertEquals("[{\"identifier\":\"" + BASKET_2 + "\",\"status\":\"Yes\"},{\"identifier\":\"" + instanceInAnOpenRevision
				+ "\",\"status\":\"No\"},{\"identifier\":\"" + photo + "\",\"status\":\"No\",\"errorMessage\":\"This physical id is not valid or not a type of filterable.\"}]",
				answer.get("resources").toString());
	}

	@Test
	void getNextGenFilterAnswersForEachRevision() throws Exception {
		String revision = newRevision(TestServer.context(), "CR-T-nextGen", "In Work");

		JsonNode answer = post("navigationServices/getNextGenFilter", "{\"version\":\"1.0\",\"resources\":[\"" + revision + "\"]}", 200);

		// The whole answer is compared, so the version is echoed; a new revision reports the
		// warning text as its filter value.
		assertEquals("{\"version\":\"1.0\",\"resources\":[{\"identifier\":\"" + revision
				+ "\",\"nextGenFilter\":\"WARNING - NextGenFilter is not yet defined.\"}]}", answer.toString());
		JsonNode error = post("navigationServices/getNextGenFilter", "{\"version\":\"1.0\",\"resources\":[\"" + CART + "\"]}", 500);
		assertEquals("The input object is not a ConfiguredBaseline", error.get("errorMessage").asText());
	}
}
