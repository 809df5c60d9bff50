package com.lanvebex.plm.xrevisiongraph.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;

import matrix.db.Context;
import testsupport.TestServer;

class xRevisionContextCompletionTest {

	/** The platform loads the procedure by its class name and calls it through CompletionJava. */
	private static List<String> complete(Context ctx, List<String> objects, List<String> connections) throws Exception {
		CompletionJava procedure = (CompletionJava) Class.forName("com.lanvebex.plm.xrevisiongraph.completion.xRevisionContextCompletion")
				.getDeclaredConstructor().newInstance();
		return procedure.main(ctx, objects, connections);
	}

	@Test
	void addsTheContextConnectionsAndTheGraphOfTheReferences() throws Exception {
		Context ctx = TestServer.context();

		List<String> result = complete(ctx, List.of("5EED0000000000000000000000008001", "5EED0000000000000000000000000042"),
				List.of("5EED0000000000000000000000000151"));

		// the given connections, the given objects, then the xRevisionContext and xRevisionPrimaryContext
		// connections of the frame system reference, and last its graph master
		assertEquals(List.of("5EED0000000000000000000000000151", "5EED0000000000000000000000008001", "5EED0000000000000000000000000042",
				"5EED0000000000000000000000008104", "5EED0000000000000000000000008105", "5EED0000000000000000000000008010"), result);
	}

	@Test
	void withoutObjectsTheListIsReturnedAsGiven() throws Exception {
		assertEquals(List.of("5EED0000000000000000000000000151"), complete(TestServer.context(), List.of(), List.of("5EED0000000000000000000000000151")));
	}
}
