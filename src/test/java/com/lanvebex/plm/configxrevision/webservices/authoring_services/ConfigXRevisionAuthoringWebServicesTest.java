/*
 * Drives the xRevision authoring routes (create, attach, allocation, deallocation) through
 * TestServer, then reads the database with print to check what was stored. Graphs come from
 * xRevisionTestGraphs: graph returns a master at index 0 and its revisions after it, and scope
 * links a child master to a parent. The allocation helper builds the request bodies for both
 * allocation and deallocation. Most tests post allocations in sequence, so a later request sees
 * the links an earlier one wrote. Assertions use the raw answer string, whose first characters are
 * the HTTP status.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services;

import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.graph;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.print;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.reference;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.TestServer;

class ConfigXRevisionAuthoringWebServicesTest {

	private static final String ROOT = "/resources/modeler/configXRevision/";
	/**
	 * BIKE is used as a scope of type Model and BIKE_V1 as the allocation target under it.
	 */
	private static final String BIKE = "5EED0000000000000000000000000001";
	private static final String BIKE_V1 = "5EED0000000000000000000000000002";

	/**
	 * key names both the array and the target field, e.g. allocation("deallocation", "E", "T")
	 * gives
	 * {"version":"1.0","deallocations":[{"xRevisionElementPID":"E","deallocationPIDs":["T"]}]}.
	 */
	private static String allocation(String key, String element, String... targets) {
		return "{\"version\":\"1.0\",\"" + key + "s\":[{\"xRevisionElementPID\":\"" + element + "\",\"" + key + "PIDs\":[\""
				+ String.join("\",\"", targets) + "\"]}]}";
	}

	/**
	 * Target PIDs of the element's xRevisionAllocation connections, joined with "|" when there are
	 * several and empty when there is none.
	 */
	private static String allocationsOf(Context ctx, String element) throws Exception {
		return print(ctx, element, "from[xRevisionAllocation].attribute[xRevisionRelBase.targetPID]");
	}

	/**
	 * Allocation status stored on the master's xRevisionScope connection; the tests see "all",
	 * "partial" and "none".
	 */
	private static String scopeStatus(Context ctx, String master) throws Exception {
		return print(ctx, master, "from[xRevisionScope].attribute[xRevisionScope.allocationStatus]");
	}

	/** A parent graph P (A, B) and a child graph C (A, B) whose scope is P: {P, PA, PB, C, CA, CB}. */
	private static String[] twoGraphs(Context ctx, String name) throws Exception {
		String[] p = graph(ctx, name + "-P", "A", "B");
		String[] c = graph(ctx, name + "-C", "A", "B");
		// The child master's scope points to the parent master, so child revisions may be
		// allocated only to parent revisions.
		scope(ctx, c[0], p[0], "GenericPLMItem");
		return new String[] { p[0], p[1], p[2], c[0], c[1], c[2] };
	}

	@Test
	void createAnswersTheLicenceRefusalAndLeavesNoGraph() throws Exception {
		Context ctx = TestServer.context();
		String ref = reference(ctx, "xrv-create-ref");
		// Snapshot of every GenericPLMItem physicalid, compared after the refused call to show
		// that nothing was created.
		String before = MQLCommand.exec(ctx, "temp query bus $1 $2 $3 select $4 dump $5", "GenericPLMItem", "*", "*", "physicalid", "|");

		String answer = TestServer.post(ROOT + "authoringServices/create", "{\"version\":\"1.0\",\"referencePID\":\"" + ref + "\"}");

		assertTrue(answer.startsWith("400 ") && answer.contains("licence"), answer);
		assertEquals(before, MQLCommand.exec(ctx, "temp query bus $1 $2 $3 select $4 dump $5", "GenericPLMItem", "*", "*", "physicalid", "|"));
		// print answers "FALSE" for a relationship select when the object has no such connection.
		assertEquals("FALSE", print(ctx, ref, "from[xRevisionContext]"));
	}

	@Test
	void createIsRefusedWhileTheStoredXRevisionFlagIsNotOne() throws Exception {
		Context ctx = TestServer.context();
		String ref = reference(ctx, "xrv-flag-ref");
		String answer;
		try {
			// The flag is switched off only around the call and set back to 1 in finally, so later
			// tests find it active even when the post throws.
			MQLCommand.exec(ctx, "modify expression $1 value $2", "CFG_X_REVISION", "0");
			answer = TestServer.post(ROOT + "authoringServices/create", "{\"version\":\"1.0\",\"referencePID\":\"" + ref + "\"}");
		} finally {
			MQLCommand.exec(ctx, "modify expression $1 value $2", "CFG_X_REVISION", "1");
		}
		// With the flag off, the answer carries the activation message rather than the licence
		// one.
		assertTrue(answer.startsWith("400 ") && answer.contains("The xRevision function is not activated"), answer);
	}

	@Test
	void createOnAReferenceThatHasAGraphIsRefused() throws Exception {
		String answer = TestServer.post(ROOT + "authoringServices/create",
				"{\"version\":\"1.0\",\"referencePID\":\"5EED0000000000000000000000008001\"}");

		// The whole answer is compared: status 400 with error code 199.
		assertEquals("400 {\"errorCode\":\"199\",\"errorMessage\":\"The xRevision graph cannot be created because the reference already has one.\"}", answer);
	}

	@Test
	void attachExistingAnswersTheLicenceRefusal() throws Exception {
		Context ctx = TestServer.context();
		String ref = reference(ctx, "xrv-attach-ref");

		String answer = TestServer.post(ROOT + "authoringServices/attachExistingXRevision", "{\"version\":\"1.0\",\"xRevisionGraphsToAttach\":[{\"referencePID\":\""
				+ ref + "\",\"reusableGraphReferencePID\":\"5EED0000000000000000000000008001\"}]}");

		assertTrue(answer.startsWith("400 ") && answer.contains("licence"), answer);
		// The refused attach leaves the reference without an xRevisionContext connection.
		assertEquals("FALSE", print(ctx, ref, "from[xRevisionContext]"));
	}

	@Test
	void allocationStoresTheTargetAndMarksTheScopeAllAllocated() throws Exception {
		Context ctx = TestServer.context();
		String[] g = graph(ctx, "xrv-alloc-P", "A", "B");
		// The child has a single revision, so allocating it covers every child element.
		String[] c = graph(ctx, "xrv-alloc-C", "A");
		scope(ctx, c[0], g[0], "GenericPLMItem");

		String answer = TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", c[1], g[2]));

		assertEquals("200 {\"version\":\"1.0\",\"allocations\":[{\"xRevisionElementPID\":\"" + c[1] + "\",\"status\":\"Success\"}]}", answer);
		assertEquals(g[2], allocationsOf(ctx, c[1]));
		// One of one child elements is allocated, so the scope status is "all".
		assertEquals("all", scopeStatus(ctx, c[0]));
	}

	@Test
	void allocationReplacesTheExistingOneAndMarksTheScopePartial() throws Exception {
		Context ctx = TestServer.context();
		String[] g = twoGraphs(ctx, "xrv-replace");
		// First allocates CA to PA; the second request on the same element replaces that target.
		TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], g[1]));

		String answer = TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], g[2]));

		assertTrue(answer.startsWith("200 "), answer);
		assertEquals(g[2], allocationsOf(ctx, g[4]));
		// Only CA of CA and CB is allocated, hence "partial".
		assertEquals("partial", scopeStatus(ctx, g[3]));
	}

	@Test
	void allocationOutsideTheScopeOrCrossingAnotherIsRefusedAndNothingIsStored() throws Exception {
		Context ctx = TestServer.context();
		String[] g = twoGraphs(ctx, "xrv-cross");
		String[] other = graph(ctx, "xrv-cross-other", "A");

		// other has no scope relation with the child, so a target among its revisions is refused
		// with code 109.
		String outside = TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], other[1]));
		assertTrue(outside.startsWith("400 {\"errorCode\":\"109\""), outside);

		// CB allocated to PA, then CA (before CB) to PB (after PA): the allocations would cross
		assertTrue(TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[5], g[1])).startsWith("200 "));
		String cross = TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], g[2]));

		// The crossing is refused with code 136; CA keeps no allocation and CB keeps PA.
		assertTrue(cross.startsWith("400 {\"errorCode\":\"136\""), cross);
		assertEquals("", allocationsOf(ctx, g[4]));
		assertEquals(g[1], allocationsOf(ctx, g[5]));
	}

	@Test
	void deallocationRemovesTheListedAllocation() throws Exception {
		Context ctx = TestServer.context();
		String[] g = twoGraphs(ctx, "xrv-dealloc");
		TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], g[1]));

		String answer = TestServer.post(ROOT + "authoringServices/deallocation", allocation("deallocation", g[4], g[1]));

		assertEquals("200 {\"version\":\"1.0\",\"deallocations\":[{\"xRevisionElementPID\":\"" + g[4] + "\",\"status\":\"Success\"}]}", answer);
		assertEquals("", allocationsOf(ctx, g[4]));
		// With the only allocation removed, the scope status goes back to "none".
		assertEquals("none", scopeStatus(ctx, g[3]));
	}

	@Test
	void deallocationOfAnElementWithoutAllocationOrOfAnotherTargetIsHandled() throws Exception {
		Context ctx = TestServer.context();
		String[] g = twoGraphs(ctx, "xrv-dealloc-none");

		String none = TestServer.post(ROOT + "authoringServices/deallocation", allocation("deallocation", g[4], g[1]));
		// Deallocating an element that has no allocation answers 400 with code 125.
		assertEquals("400 {\"errorCode\":\"125\",\"errorMessage\":\"Error, the xRevision graph element does not have any allocation\"}", none);

		TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[4], g[1]));
		String other = TestServer.post(ROOT + "authoringServices/deallocation", allocation("deallocation", g[4], g[2]));
		// Naming a target the element is not allocated to still answers 200, but the allocation to
		// PA stays.
		assertTrue(other.startsWith("200 "), other);
		assertEquals(g[1], allocationsOf(ctx, g[4]));
	}

	@Test
	void allocationsToAModelVersionShareOneComputedLinkWhoseEffectivityListsTheirRevisions() throws Exception {
		Context ctx = TestServer.context();
		String[] g = graph(ctx, "xrv-mv", "A", "B");
		// The graph's scope is the Model BIKE, so allocations target BIKE_V1 and are gathered on
		// one ComputedAllocation link from the master.
		scope(ctx, g[0], BIKE, "Model");
		String revisions = "from[ComputedAllocation].frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]";

		// the second allocation reads the effectivity that the first wrote on the link
		assertTrue(TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[1], BIKE_V1)).startsWith("200 "));
		assertTrue(TestServer.post(ROOT + "authoringServices/allocation", allocation("allocation", g[2], BIKE_V1)).startsWith("200 "));
		// Both allocations produce a single link whose target is BIKE_V1 and whose effectivity
		// criteria list both revisions, "A,B".
		assertEquals(BIKE_V1, print(ctx, g[0], "from[ComputedAllocation].attribute[xRevisionRelBase.targetPID]"));
		assertEquals("A,B", print(ctx, g[0], revisions));
		assertEquals("200 {\"version\":\"1.0\",\"result\":[{\"xRevisionElementPID\":\"" + g[1] + "\",\"allocationPIDs\":[\"" + BIKE_V1 + "\"]}]}",
				TestServer.post(ROOT + "navigationServices/getAllocations", "{\"version\":\"1.0\",\"xRevisionElementPIDs\":[\"" + g[1] + "\"]}"));

		assertTrue(TestServer.post(ROOT + "authoringServices/deallocation", allocation("deallocation", g[1], BIKE_V1)).startsWith("200 "));
		assertEquals("", allocationsOf(ctx, g[1]));
		// Removing A's allocation drops A from the criteria, leaving "B".
		assertEquals("B", print(ctx, g[0], revisions));

		assertTrue(TestServer.post(ROOT + "authoringServices/deallocation", allocation("deallocation", g[2], BIKE_V1)).startsWith("200 "));
		// Once the last allocation is gone, the ComputedAllocation link itself is removed.
		assertEquals("FALSE", print(ctx, g[0], "from[ComputedAllocation]"));
	}
}
