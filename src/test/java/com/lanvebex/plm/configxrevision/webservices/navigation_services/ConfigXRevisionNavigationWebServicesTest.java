/*
 * Checks the xRevision navigation routes getScopesFromXRevision and getAllocations, against
 * fixture ids and against a graph pair built in the test. Answers are compared as raw strings that
 * begin with the HTTP status. Problems with a single element come back inside a 200 answer, while
 * a missing or empty input list is refused with 400.
 */
package com.lanvebex.plm.configxrevision.webservices.navigation_services;

import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.graph;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigXRevisionNavigationWebServicesTest {

	private static final String ROOT = "/resources/modeler/configXRevision/";

	@Test
	void getScopesAnswersTheScopeOfTheElementsGraph() throws Exception {
		String answer = TestServer.post(ROOT + "navigationServices/getScopesFromXRevision",
				"{\"version\":\"1.0\",\"xRevisionElementPID\":\"5EED0000000000000000000000008021\"}");

		// The element's graph has one scope, answered as its PID.
		assertEquals("200 {\"version\":\"1.0\",\"scopes\":[\"5EED0000000000000000000000008010\"]}", answer);
	}

	@Test
	void getScopesOfAGraphWithoutScopeOrOfAnObjectThatIsNoElement() throws Exception {
		String none = TestServer.post(ROOT + "navigationServices/getScopesFromXRevision",
				"{\"version\":\"1.0\",\"xRevisionElementPID\":\"5EED0000000000000000000000008011\"}");
		// A graph without a scope answers 200 with an empty scopes array.
		assertEquals("200 {\"version\":\"1.0\",\"scopes\":[]}", none);

		String model = TestServer.post(ROOT + "navigationServices/getScopesFromXRevision",
				"{\"version\":\"1.0\",\"xRevisionElementPID\":\"5EED0000000000000000000000000001\"}");
		// An object that is no xRevision element still answers 200, with error code 105 in the
		// body.
		assertEquals("200 {\"version\":\"1.0\",\"errorCode\":\"105\",\"errorMessage\":\"The xRevision Element physicalid is not valid in input\"}", model);
	}

	@Test
	void getAllocationsAnswersTheStoredAllocationsAndAnErrorPerUnknownElement() throws Exception {
		Context ctx = TestServer.context();
		String[] p = graph(ctx, "xrv-nav-P", "A");
		String[] c = graph(ctx, "xrv-nav-C", "A");
		scope(ctx, c[0], p[0], "GenericPLMItem");
		// Allocates the child's revision to the parent's revision, so getAllocations has one
		// stored link to report.
		TestServer.post(ROOT + "authoringServices/allocation",
				"{\"version\":\"1.0\",\"allocations\":[{\"xRevisionElementPID\":\"" + c[1] + "\",\"allocationPIDs\":[\"" + p[1] + "\"]}]}");

		String answer = TestServer.post(ROOT + "navigationServices/getAllocations",
				"{\"version\":\"1.0\",\"xRevisionElementPIDs\":[\"" + c[1] + "\",\"" + p[1] + "\",\"5EED0000000000000000000000000001\"]}");

		// The entries are checked with contains, so the test does not fix their order.
		assertEquals(true, answer.startsWith("200 {\"version\":\"1.0\",\"result\":["), answer);
		assertEquals(true, answer.contains("{\"xRevisionElementPID\":\"" + c[1] + "\",\"allocationPIDs\":[\"" + p[1] + "\"]}"), answer);
		// An element without allocation is listed with an empty allocationPIDs array; an unknown
		// element gets code 117 in its own entry.
		assertEquals(true, answer.contains("{\"xRevisionElementPID\":\"" + p[1] + "\",\"allocationPIDs\":[]}"), answer);
		assertEquals(true, answer.contains("{\"xRevisionElementPID\":\"5EED0000000000000000000000000001\",\"errorCode\":\"117\""), answer);
	}

	@Test
	void requestsWithoutElementsAreRefused() throws Exception {
		// An empty list is refused with code 119, and a missing xRevisionElementPID with code 106.
		assertEquals("400 {\"errorCode\":\"119\",\"errorMessage\":\"Attribute xRevisionElementPIDs is null or empty in input\"}",
				TestServer.post(ROOT + "navigationServices/getAllocations", "{\"version\":\"1.0\",\"xRevisionElementPIDs\":[]}"));
		assertEquals("400 {\"errorCode\":\"106\",\"errorMessage\":\"Attribute xRevisionElementPID is not present in input\"}",
				TestServer.post(ROOT + "navigationServices/getScopesFromXRevision", "{\"version\":\"1.0\"}"));
	}
}
