package com.lanvebex.plm.xrevisiongraph.impl;

import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.graph;
import static com.lanvebex.plm.xrevisiongraph.impl.xRevisionTestGraphs.print;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.TestServer;

class xRevisionNodeIndexManagerTest {

	private static String indexes(Context ctx, String id) throws Exception {
		return print(ctx, id, "attribute[Node Index]") + " " + print(ctx, id, "attribute[Derivation Level]") + " "
				+ print(ctx, id, "attribute[Child Node Available Index]");
	}

	@Test
	void eachNewRevisionGetsTheNextIndexUnderItsParent() throws Exception {
		Context ctx = TestServer.context();
		String[] g = graph(ctx, "xrv-index", "A", "B", "C");
		new xRevisionNodeIndexManager().initializeNodeIndex(ctx, g[1]);
		assertEquals("1 Level0 1", indexes(ctx, g[1]));

		// called when a revision is derived from the parent, with the parent and the new revision
		new xRevisionNodeIndexManager().computeNextNodeIndex(ctx, g[1], g[2]);
		new xRevisionNodeIndexManager().computeNextNodeIndex(ctx, g[1], g[3]);

		assertEquals("1.1 Level1 1", indexes(ctx, g[2]));
		assertEquals("1.2 Level1 1", indexes(ctx, g[3]));
		assertEquals("1 Level0 3", indexes(ctx, g[1]));
	}
}
