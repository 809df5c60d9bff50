/*
 * Checks that xRevisionComputedAllocationUpdater leaves a graph alone when the graph has no
 * ComputedAllocation link. One revision is allocated, directly through the graph factory, to a
 * revision of another graph. The updater then runs on it and on an unallocated revision, and the
 * stored links are read back unchanged.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.graph;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.print;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;

import matrix.db.Context;
import testsupport.TestServer;

class xRevisionComputedAllocationUpdaterTest {

	@Test
	void revisionsWithoutAComputedAllocationLinkAreLeftAsTheyAre() throws Exception {
		Context ctx = TestServer.context();
		String[] p = graph(ctx, "xrv-updater-P", "A");
		String[] c = graph(ctx, "xrv-updater-C", "A", "B");
		scope(ctx, c[0], p[0], "GenericPLMItem");
		// Allocates through the element API rather than the web routes.
		xRevisionGraphFactory.getIxRevisionGraphFactory(ctx).retrieveGraphElements(ctx, java.util.Set.of(c[1])).get(c[1])
				.createAllocations(ctx, List.of(p[1]));

		// called by the platform after a revision changed: an allocated one (its target is no Model
		// Version, so the graph has no computed allocation link) and one without allocation
		new xRevisionComputedAllocationUpdater().updateComputedAllocation(ctx, c[1]);
		new xRevisionComputedAllocationUpdater().updateComputedAllocation(ctx, c[2]);

		// No computed link is created, the existing allocation stays, and the other revision
		// remains unallocated.
		assertEquals("FALSE", print(ctx, c[0], "from[ComputedAllocation]"));
		assertEquals(p[1], print(ctx, c[1], "from[xRevisionAllocation].attribute[xRevisionRelBase.targetPID]"));
		assertEquals("FALSE", print(ctx, c[2], "from[xRevisionAllocation]"));
	}
}
