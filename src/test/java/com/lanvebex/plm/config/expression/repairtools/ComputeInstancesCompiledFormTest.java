/*
 * Runs the ComputeInstancesCompiledForm batch over a file of effectivity ids and reads back the
 * compiled form it writes on the instance. flaggedInstance makes a VPMInstance connection that
 * claims an effectivity but holds no compiled form. effectivity then stores the expression JSON on
 * a VPMCfgEffectivity, with paths to that instance and to BIKE. Each test adds its criterion
 * paths, tagged by role attributes, before running the batch. The expected result is the stored
 * dom JSON with a models array appended.
 */
package com.lanvebex.plm.config.expression.repairtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/** The repair batch as its caller runs it: a file of effectivity ids, the compiled form of each one's instance recomputed and stored. */
class ComputeInstancesCompiledFormTest {

	/**
	 * SMALL is used only by the second test, as a second option.
	 */
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String RED = "5EED0000000000000000000000000012";
	static final String SMALL = "5EED0000000000000000000000000015";

	@Test
	void theBatchStoresOnTheInstanceTheCompiledFormOfItsEffectivityWithTheModelOfItsCriterion(@TempDir Path dir) throws Exception {
		Context ctx = TestServer.context();
		String instance = flaggedInstance(ctx);
		// dom is left without its closing brace: effectivity() appends "}" when storing it, and
		// the expectation appends ,"models":["…"]} instead, so the stored {"dom":{…}} must come
		// back as {"dom":{…},"models":[BIKE]}.
		String dom = "{\"dom\":{\"CFG_DOMAIN_CONFIG_CHANGE_VARIANT\":\"<Expression Domain='ConfigChange_Variant'><Option PID='" + RED
				+ "'/></Expression>\"}";
		// one-element paths: the instance, the model and the criterion, each first of its role
		BusinessObject effectivity = effectivity(ctx, instance, dom);
		// The criterion path: RED as a Configuration Option element, role
		// CFG_ExpressionCriteriaReference, AppIndex defaulting to 1.
		effectivity.addPath(ctx, "SemanticRelation", element(RED, "Configuration Option", 1), role("CFG_ExpressionCriteriaReference"));

		// The batch's only argument is the path of a file holding one effectivity id followed by a
		// newline; Files.writeString returns that path.
		String[] args = { Files.writeString(dir.resolve("ids.txt"), effectivity.getObjectId(ctx) + "\n").toString() };
		// The same args go to the constructor and to run; 0 is the expected result of a successful
		// run.
		assertEquals(0, new ComputeInstancesCompiledForm(ctx, args).run(ctx, args));

		// print … dump returns the bare attribute value, so it can be compared to the whole JSON
		// string.
		assertEquals(dom + ",\"models\":[\"" + BIKE + "\"]}",
				MQLCommand.exec(ctx, "print connection $1 select $2 dump", instance, "attribute[PLMInstance.V_EffectivityCompiledForm]"));
	}

	@Test
	void theBatchTakesTheCriteriaByTheirAppIndexWhateverTheOrderOfTheirPaths(@TempDir Path dir) throws Exception {
		Context ctx = TestServer.context();
		String instance = flaggedInstance(ctx);
		String dom = "{\"dom\":{\"CFG_DOMAIN_CONFIG_CHANGE_VARIANT\":\"<Expression Domain='ConfigChange_Variant'><Or><Option PID='" + RED
				+ "'/><Option PID='" + SMALL + "'/></Or></Expression>\"}";
		BusinessObject effectivity = effectivity(ctx, instance, dom);
		// the path of the second criterion comes before the one of the first
		effectivity.addPath(ctx, "SemanticRelation", element(SMALL, "Configuration Option", 1), role("CFG_ExpressionCriteriaReference", "2"));
		effectivity.addPath(ctx, "SemanticRelation", element(RED, "Configuration Option", 1), role("CFG_ExpressionCriteriaReference", "1"));

		String[] args = { Files.writeString(dir.resolve("ids.txt"), effectivity.getObjectId(ctx) + "\n").toString() };
		assertEquals(0, new ComputeInstancesCompiledForm(ctx, args).run(ctx, args));

		assertEquals(dom + ",\"models\":[\"" + BIKE + "\"]}",
				MQLCommand.exec(ctx, "print connection $1 select $2 dump", instance, "attribute[PLMInstance.V_EffectivityCompiledForm]"));
	}

	/** A new instance that says it has an effectivity but holds no compiled form: it is to be recomputed. */
	static String flaggedInstance(Context ctx) throws Exception {
		// A random suffix keeps the parent and child names unique per run.
		String suffix = UUID.randomUUID().toString();
		BusinessObject parent = create(ctx, "VPMReference", "rep-parent-" + suffix, "A.1", "VPLM_SMB_Definition");
		String instance = parent.connect(ctx, new RelationshipType("VPMInstance"), true,
				create(ctx, "VPMReference", "rep-child-" + suffix, "A.1", "VPLM_SMB_Definition")).getPhysicalId(ctx);
		// Only the flag is set; V_EffectivityCompiledForm is left unset for the batch to fill.
		MQLCommand.exec(ctx, "modify connection $1 PLMInstance.V_hasConfigEffectivity TRUE", instance);
		return instance;
	}

	/** The instance's effectivity holding the expression, with its paths to the instance and to the model. */
	static BusinessObject effectivity(Context ctx, String instance, String dom) throws Exception {
		// The effectivity is named after the instance's physical id, revision "-".
		BusinessObject effectivity = create(ctx, "VPMCfgEffectivity", instance, "-", "VPLM_SMB_CX_Effectivity");
		// Closes the JSON that callers leave open; see dom in the tests.
		effectivity.setAttributeValue(ctx, "VPMCfgCoreExpression.V_Expression", dom + "}");
		// The instance element uses kind 2 and the Model element kind 1, as element() passes kind
		// through unchanged.
		effectivity.addPath(ctx, "SemanticRelation", element(instance, "VPMInstance", 2), role("CFG_FilterableObjectReference7"));
		effectivity.addPath(ctx, "SemanticRelation", element(BIKE, "Model", 1), role("CFG_CriteriaModelReference"));
		return effectivity;
	}

	static BusinessObject create(Context ctx, String type, String name, String revision, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, revision, "vplm");
		bo.create(ctx, policy);
		return bo;
	}

	/**
	 * A one-element path; the pid fills all three id slots, order is 0, the string is empty and
	 * the flag false.
	 */
	static matrix.db.Path.Element[] element(String pid, String type, int kind) {
		return new matrix.db.Path.Element[] { new matrix.db.Path.Element(0, kind, type, pid, pid, pid, "", false) };
	}

	/**
	 * Defaults AppIndex to "1", which makes the path first of its role.
	 */
	static AttributeList role(String roleSemantics) {
		return role(roleSemantics, "1");
	}

	/**
	 * Both role attributes are plain strings; AppIndex is how the second test orders criteria.
	 */
	static AttributeList role(String roleSemantics, String appIndex) {
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute(new AttributeType("RoleSemantics"), roleSemantics));
		attributes.add(new Attribute(new AttributeType("AppIndex"), appIndex));
		return attributes;
	}
}
