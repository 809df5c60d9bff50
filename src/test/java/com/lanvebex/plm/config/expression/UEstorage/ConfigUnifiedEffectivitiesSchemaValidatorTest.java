/*
 * Calls the unified effectivities save hook directly, with maps shaped like the platform's input:
 * instances keyed by PID holding their attribute values, and extra objects keyed by a name. The
 * test first checks that empty maps pass. It then saves a valid effectivity on a new instance
 * under the Frame System and polls the database until the criteria dependency written by the
 * background job appears. Last, it removes a required attribute from the same map and shows that
 * the hook rejects it and marks the entry.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipType;
import testsupport.FilterableFixture;
import testsupport.TestServer;

/**
 * The platform's save hook of unified effectivities: the schema is checked and, when it holds, the
 * impacting dependencies are saved and the job ConfigurationSaveDependencies saves the criteria ones.
 */
class ConfigUnifiedEffectivitiesSchemaValidatorTest {

	/** Frame System, configured by xRevisions; its xRevision graph master and its revision A */
	static final String FRAME_SYSTEM = "5EED0000000000000000000000008001";
	static final String FRAME_MASTER = "5EED0000000000000000000000008010";
	static final String FRAME_A = "5EED0000000000000000000000008011";

	@Test
	void savingAnEffectivityCreatesTheCriteriaDependenciesOfTheInstance() throws Exception {
		Context ctx = TestServer.context();
		ConfigUnifiedEffectivitiesSchemaValidator hook = new ConfigUnifiedEffectivitiesSchemaValidator();
		// Empty instance and extra-object maps are accepted.
		assertTrue(hook.validateUnifiedEffectivities(ctx, new HashMap<>(), new HashMap<>()));

		BusinessObject child = FilterableFixture.create(ctx, "VPMReference", "ue-child-" + UUID.randomUUID(), "VPLM_SMB_Definition");
		String instance = new BusinessObject(FRAME_SYSTEM).connect(ctx, new RelationshipType("VPMInstance"), true, child).getPhysicalId(ctx);
		// Wrapped in a HashMap because Map.of is immutable, and the test later removes a key while
		// the hook writes DataIntegrity into this same map.
		Map<String, Object> attributes = new HashMap<>(Map.of("from", FRAME_SYSTEM, "type", "VPMInstance",
				"UnifiedEffectivity.EffCompiledForm", "1A2B", "UnifiedEffectivity.EffectivityFamilyIdentifier", "F1",
				"UnifiedEffectivity.EffectivityDerivedFrom", "D1", "UnifiedEffectivity.EffImpactingCriteria", ""));
		// The couple object points from the instance. It carries the master as evolution context
		// and revision A as ordered criteria, and that criterion is the target expected on the
		// dependency.
		Map<String, Object> couple = Map.of("from", instance, "physicalid", UUID.randomUUID().toString(),
				"UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier", "C1",
				"UnifiedEvolutionEffectivity.EvolutionContextPID", FRAME_MASTER,
				"UnifiedEvolutionEffectivity.EvolutionExprBinary", "3C3E", "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria", FRAME_A);
		Map<String, Map<String, Object>> instances = new HashMap<>(Map.of(instance, attributes));
		assertTrue(hook.validateUnifiedEffectivities(ctx, instances, new HashMap<>(Map.of("couple", couple))));

		// Polls at most 100 times, 50 ms apart, which is about five seconds. The dependency is
		// written by a job after the hook returns, and the loop stops as soon as the dump is not
		// empty.
		String targets = "";
		for (int i = 0; i < 100 && targets.isEmpty(); i++) {
			Thread.sleep(50);
			targets = MQLCommand.exec(ctx, "print connection $1 select $2 dump $3", instance,
					"from[EffectivityExprCriteria].attribute[EffectivityExprCriteria.TargetPID]", "|");
		}
		// Exact equality with "|" as separator means exactly one dependency target, revision A.
		assertEquals(FRAME_A, targets);

		// a corrupted instance (its effectivity without family identifier) is flagged and starts no job
		attributes.remove("UnifiedEffectivity.EffectivityFamilyIdentifier");
		// Without the family identifier the hook returns false and writes Failed under
		// DataIntegrity in that instance's own attribute map.
		assertFalse(hook.validateUnifiedEffectivities(ctx, instances, new HashMap<>(Map.of("couple", couple))));
		assertEquals("Failed", attributes.get("DataIntegrity"));
	}
}
