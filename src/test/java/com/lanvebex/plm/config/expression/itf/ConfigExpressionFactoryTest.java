/*
 * Tests that expressions set through ConfigExpressionFactory are stored and then read back by
 * other services. An applicability expression set on a change action must be seen by the list of
 * change objects. A rule expression's criteria must come back as consumed dictionary paths, and
 * the dictionary elements they name must report being used. Each test builds its objects with
 * random names, so repeated runs never clash, and refers to a few fixed ids that it expects to
 * exist already.
 */
package com.lanvebex.plm.config.expression.itf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.config.dictionary.itf.DictionaryElementFactory;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationConsumedData;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationPathObjectFeature;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationPathObjectRelOption;
import com.lanvebex.plm.config.expression.impl.RuleExpression;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/** The 005 factories that load the 004 expression classes by name, on objects of the kernel stand-in. */
class ConfigExpressionFactoryTest {

	/**
	 * Fixed physical ids that are never created here; BIKE is expected back as the attached model,
	 * and RED as the option.
	 */
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String COLOR = "5EED0000000000000000000000000011";
	static final String RED = "5EED0000000000000000000000000012";

	/**
	 * The XML names the model only by HolderName "Bike" and the feature by COLOR; only the option
	 * PID varies between calls.
	 */
	static String applicability(String optionPID) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature PID=\"" + COLOR + "\"><Option PID=\"" + optionPID
				+ "\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	}

	/**
	 * Creates a change action under a random name and returns its physical id; the create must
	 * come before getPhysicalId and the MQL modify, which both need a stored object.
	 */
	static String changeAction(Context ctx) throws Exception {
		BusinessObject ca = new BusinessObject("Change Action", "exm-CA-" + UUID.randomUUID(), "-", "vplm");
		ca.create(ctx, "Fasttrack Change");
		String pid = ca.getPhysicalId(ctx);
		// One modify adds the Applicability Expression interface and sets its Publication Status
		// attribute to Unpublished ($2..$4 bind the interface, the attribute and the value).
		MQLCommand.exec(ctx, "modify bus $1 add interface $2 $3 $4", pid, "Applicability Expression", "Publication Status", "Unpublished");
		return pid;
	}

	@Test
	void applicabilitySetThroughTheExpressionFactoryIsReadByTheListOfChangeObjects() throws Exception {
		Context ctx = TestServer.context();
		String ca = changeAction(ctx);
		IApplicabilityExpression expression = ConfigExpressionFactory.initApplicabilityExpression(ctx, new BusinessObject(ca));
		// setExpression reports success as true; the asserts below depend on it having stored the
		// expression.
		assertTrue(expression.setExpression(ctx, applicability(RED)));

		// the stored dependencies: the model as context, the option as criterion
		assertEquals(List.of(BIKE), expression.getAttachedModels(ctx));

		// The list is built from change action ids; getApplicabilities returns a map from each id
		// to its expression, in XML here.
		IConfigNavListOfChangeObjects list = ConfigNavListOfChangeObjectsFactoryImpl.createChangeObjectsFactory(ctx)
				.createListOfChangeObjects(ctx, List.of(ca));
		Map<String, String> applicabilities = list.getApplicabilities(ctx, false, EnumTypeExpr.TypeXML);
		// Only containment of RED is checked, not equality, so the returned XML may differ in form
		// from the string that was set.
		assertTrue(applicabilities.get(ca).contains(RED), applicabilities.toString());
		// The type ChangeAction is never passed in; the list derives it from the object.
		assertEquals(IConfigNavListOfChangeObjects.ChangeObjectType.ChangeAction, list.getChangeObjects().get(ca).getType());
		assertTrue(list.getAttachedModels().contains(BIKE));
	}

	@Test
	void unknownChangeObjectIsRefused() throws Exception {
		Context ctx = TestServer.context();
		// BIKE is a model, not a change object; creating the list over it succeeds, and the
		// refusal is expected only when applicabilities are read.
		IConfigNavListOfChangeObjects list = ConfigNavListOfChangeObjectsFactoryImpl.createChangeObjectsFactory(ctx)
				.createListOfChangeObjects(ctx, List.of(BIKE));
		Exception e = assertThrows(Exception.class,
				() -> list.getApplicabilities(ctx, false, EnumTypeExpr.TypeXML));
		assertTrue(e.getMessage().contains("Unknown object"), e.getMessage());
	}

	@Test
	void ruleExpressionStoresItsCriteriaAsPathsThatTheDictionaryElementsSee() throws Exception {
		Context ctx = TestServer.context();
		String suffix = UUID.randomUUID().toString();
		BusinessObject wheels = create(ctx, "Configuration Feature", "exm-Wheels-" + suffix);
		BusinessObject spokes = create(ctx, "Configuration Option", "exm-Spokes-" + suffix);
		BusinessObject frame = create(ctx, "Configuration Feature", "exm-Frame-" + suffix);
		BusinessObject unused = create(ctx, "Configuration Feature", "exm-Unused-" + suffix);
		// The relationship from wheels to spokes; its physical id becomes the RelPID of the option
		// in the rule.
		Relationship value = wheels.connect(ctx, new RelationshipType("Configuration Options"), true, spokes);
		BusinessObject holder = create(ctx, "Model", "exm-rules-" + suffix);

		// An Or of two criteria: an option reached through its relationship, and a bare feature;
		// unused is named nowhere.
		String rule = "<Expression><Or><Option PID=\"" + spokes.getPhysicalId(ctx) + "\" RelPID=\"" + value.getPhysicalId(ctx)
				+ "\"/><Feature PID=\"" + frame.getPhysicalId(ctx) + "\"/></Or></Expression>";
		IRuleExpression expression = ConfigExpressionFactory.initRuleExpression(ctx, holder);
		assertTrue(expression.setExpression(ctx, rule));
		// With TypeXML the expression must come back exactly as it was set.
		assertEquals(rule, expression.getExpression(ctx, EnumTypeExpr.TypeXML));

		// The cast to RuleExpression reaches getConsumedDictionaryObjects.
		List<ConfigurationConsumedData> consumed = ((RuleExpression) expression)
				.getConsumedDictionaryObjects(ctx);
		// One entry per criterion; each is then found by its class, so their order is not assumed.
		assertEquals(2, consumed.size());
		ConfigurationPathObjectRelOption option = (ConfigurationPathObjectRelOption) consumed.stream()
				.filter(c -> c instanceof ConfigurationPathObjectRelOption).findFirst().get();
		// The option path carries the relationship, named by its physical id, and its feature is
		// wheels, the from side, although the XML never names wheels.
		assertEquals(value.getPhysicalId(ctx), option.relationship.getName());
		assertEquals(wheels.getPhysicalId(ctx), option.feature.getObjectId());
		ConfigurationPathObjectFeature feature = (ConfigurationPathObjectFeature) consumed.stream()
				.filter(c -> c instanceof ConfigurationPathObjectFeature).findFirst().get();
		assertEquals(frame.getPhysicalId(ctx), feature.feature.getObjectId());

		// a feature is used through its options or itself; one that no rule names is not
		assertTrue(DictionaryElementFactory.createDictionaryElement(ctx, wheels).isUsedByExpression(ctx));
		// frame is named directly, wheels only through its option, spokes as the option itself;
		// unused is in no rule.
		assertTrue(DictionaryElementFactory.createDictionaryElement(ctx, frame).isUsedByExpression(ctx));
		assertFalse(DictionaryElementFactory.createDictionaryElement(ctx, unused).isUsedByExpression(ctx));
		assertTrue(DictionaryElementFactory.createDictionaryElement(ctx, spokes).isUsedByExpression(ctx));
	}

	/**
	 * Revision A; the policy is Model for a Model and Configuration Feature for every other type,
	 * options included.
	 */
	static BusinessObject create(Context ctx, String type, String name) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A", "vplm");
		bo.create(ctx, "Model".equals(type) ? "Model" : "Configuration Feature");
		return bo;
	}
}
