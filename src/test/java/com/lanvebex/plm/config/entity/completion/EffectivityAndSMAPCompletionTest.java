/*
 * Checks the ids that the effectivity and configuration-filter completion returns, given parent
 * object ids and instance relationship ids. The first test builds a parent–child instance on the
 * test server, hangs three effectivity connections and two filter path elements on it, and pins
 * the exact order of the returned list. The second test shows that an empty relationship list
 * gives back just the objects. Object names carry a random suffix, so repeated runs do not collide
 * on type, name and revision.
 */
package com.lanvebex.plm.config.entity.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;

import matrix.db.AddPathParams;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import testsupport.TestServer;

class EffectivityAndSMAPCompletionTest {

	/**
	 * Physical ids of objects the tests expect the test server to hold already; they serve as
	 * connection ends and as an expected filter element, and are not created here.
	 */
	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";
	private static final String RED_VALUE = "5EED0000000000000000000000000112";
	private static final String BLUE_VALUE = "5EED0000000000000000000000000113";
	private static final String RED_SMALL_PC = "5EED0000000000000000000000000021";

	@Test
	void instanceIsCompletedWithItsEffectivityLinksAndItsFilterObject() throws Exception {
		Context context = TestServer.context();
		String suffix = UUID.randomUUID().toString();
		BusinessObject parent = create(context, "VPMReference", "cmp-parent-" + suffix, "VPLM_SMB_Definition");
		BusinessObject child = create(context, "VPMReference", "cmp-child-" + suffix, "VPLM_SMB_Definition");
		Relationship instance = parent.connect(context, new RelationshipType("VPMInstance"), true, child);
		// The instance is a relationship, so its physical id is both the completion's second
		// argument and the start of the effectivity connections.
		String instancePid = instance.getPhysicalId(context);

		// Each connection id is kept for the assertion; fromrel starts it at the instance, and
		// torel on the next two lines means RED_VALUE and BLUE_VALUE name relationships, while
		// BIKE_MODEL is an object.
		String unified = connect(context, "UnifiedEffectivityInfo fromrel $1 to $2", instancePid, BIKE_MODEL);
		String criteria = connect(context, "EffectivityExprCriteria fromrel $1 torel $2", instancePid, RED_VALUE);
		String impacting = connect(context, "EffectivityImpactingCriteria fromrel $1 torel $2", instancePid, BLUE_VALUE);
		BusinessObject xRevision = create(context, "xRevisionElement", "cmp-xrev-" + suffix, null);
		// Both filter elements go on the instance, but only the Product Configuration one is
		// expected back; the xRevisionElement one must stay out of the result.
		addFilterPath(context, instance, "Product Configuration", RED_SMALL_PC);
		addFilterPath(context, instance, "xRevisionElement", xRevision.getPhysicalId(context));

		CompletionJava completion = new EffectivityAndSMAPCompletion();
		List<String> completed = completion.main(context, List.of(parent.getPhysicalId(context)), List.of(instancePid));

		// Order matters: instance, parent object, the unified, expression and impacting
		// connections, then the product configuration; the child object is not in the list.
		assertEquals(List.of(instancePid, parent.getPhysicalId(context), unified, criteria, impacting, RED_SMALL_PC), completed);
	}

	@Test
	void withoutConnectionsOnlyTheObjectsComeBack() throws Exception {
		Context context = TestServer.context();
		CompletionJava completion = new EffectivityAndSMAPCompletion();

		// With no relationships to complete from, the object list alone is the answer.
		assertEquals(List.of(BIKE_MODEL), completion.main(context, List.of(BIKE_MODEL), List.of()));
	}

	/**
	 * Creates a business object with revision A.1 in the vplm vault; the policy may be null, as
	 * for the xRevisionElement.
	 */
	private static BusinessObject create(Context context, String type, String name, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A.1", "vplm");
		bo.create(context, policy);
		return bo;
	}

	private static String connect(Context context, String clauses, String from, String to) throws Exception {
		// Selecting physicalid with dump makes the command return only the new connection's id; $1
		// and $2 bind the from and to ids into the clauses.
		return MQLCommand.exec(context, "add connection " + clauses + " select physicalid dump", from, to);
	}

	private static void addFilterPath(Context context, Relationship owner, String type, String pid) throws Exception {
		// Adds one SelectedConfigurationFilter path whose single element carries the same physical
		// id in all three id slots.
		owner.addPath(context, new AddPathParams().setPathType("SelectedConfigurationFilter")
				.addPathElement(new Path.Element(0, 1, type, pid, pid, pid, "", false)));
	}
}
