/*
 * Sets, stores and reads back an instance's effectivity through the master expression
 * implementation and the filterables that wrap it, on the test server. Fixtures build a reference
 * configured by the Bike model with one instance, a master expression bound to that reference and
 * instance, and a Leader session flagged as in synchronization. Data is stored through the
 * internal synchronization filterable and read back through a filterable created from the instance
 * PID. The static helpers are package-visible because CoexTransactionListenerTest reuses them. The
 * tests cover the round trip of variant and evolution, unsetting one domain, and the domain
 * combinations that setExpressions refuses.
 */
package com.lanvebex.plm.config.expression.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/** An instance's effectivity as its callers set and read it: through a filterable, on 004's master expression. */
class ConfigEffectivityMasterExpressionImplTest {

	static final String BIKE = "5EED0000000000000000000000000001";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	static final String COLOR = "5EED0000000000000000000000000011";
	static final String RED = "5EED0000000000000000000000000012";

	/**
	 * Variant expression in the ConfigChange_Variant domain that chooses one option of the Color
	 * feature.
	 */
	static String variant(String option) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature PID=\"" + COLOR + "\"><Option PID=\"" + option
				+ "\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	}

	/**
	 * Evolution expression that selects one product state by PID in the Bike tree series.
	 */
	static String evolution(String version) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Evolution\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><TreeSeries Type=\"ProductState\" Name=\"Bike\"><Single PID=\""
				+ version + "\"/></TreeSeries></Context></Expression></CfgEffectivityExpression>";
	}

	/** A reference that has the Bike model as configuration context, and an instance under it. */
	static String[] configuredInstance(Context ctx) throws Exception {
		// One random suffix is shared by the names of both references.
		String suffix = UUID.randomUUID().toString();
		BusinessObject reference = new BusinessObject("VPMReference", "exm-ref-" + suffix, "A.1", "vplm");
		reference.create(ctx, "VPLM_SMB_Definition");
		BusinessObject child = new BusinessObject("VPMReference", "exm-child-" + suffix, "A.1", "vplm");
		child.create(ctx, "VPLM_SMB_Definition");
		// Sets the context flags on the reference and adds ConfiguredReference, whose kind
		// attribute is set to 3 like PLMReference.V_EffectivityKind.
		MQLCommand.exec(ctx, "modify bus $1 PLMReference.V_hasConfigContext TRUE PLMReference.V_EffectivityKind 3 add interface $2 $3 3",
				reference.getPhysicalId(ctx), "ConfiguredReference", "ConfiguredReference.V_RefEffectivityKind");
		// The reference is tied to the model twice: by a Configuration Context relationship to the
		// Bike object and by a one-element path of the same type. The read-back test expects Bike
		// as the only attached model.
		reference.connect(ctx, new RelationshipType("Configuration Context"), true, new BusinessObject(BIKE));
		reference.addPath(ctx, "Configuration Context", new Path.Element[] { new Path.Element(0, 1, "Model", BIKE, BIKE, BIKE, "", false) },
				null);
		Relationship instance = reference.connect(ctx, new RelationshipType("VPMInstance"), true, child);
		// Returns the reference PID and the instance connection PID, which callers read as
		// structure[0] and structure[1].
		return new String[] { reference.getPhysicalId(ctx), instance.getPhysicalId(ctx) };
	}

	/** A master expression on the models of the reference, for one of its instances, as the filterables build it. */
	static ConfigEffectivityMasterExpressionImpl expression(Context ctx, String[] structure) throws Exception {
		// Only the model list, holding Bike, is given to the constructor. The parent reference and
		// instance PID are set on the next two lines.
		ConfigEffectivityMasterExpressionImpl expression = new ConfigEffectivityMasterExpressionImpl(ctx, null, null, List.of(BIKE), null);
		expression.setParentReferenceOfInstance(ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx).CreateConfiguredEntity(ctx, structure[0]));
		expression.setInstancePID(structure[1]);
		return expression;
	}

	/**
	 * A session of a user whose configuration role is Leader (the seed's user only reads), in the mode of a structure
	 * synchronization: the sets run without the immutability checks, which read the enabled criteria behind the licence check.
	 */
	static Context leader() throws Exception {
		// The session is for the seeded person whose role is Leader.
		Context ctx = new Context(TestServer.person("Leader"));
		ctx.setCustomData("IS_IN_SYNC", "true");
		return ctx;
	}

	/**
	 * Builds a filterable from the instance PID and returns its effectivity. The tests call it
	 * after store to read what was saved.
	 */
	static IFilterableExpression effectivity(Context ctx, String instance) throws Exception {
		IConfigNavFilterable filterable = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createFilterable(ctx, instance);
		return filterable.getEffectivity(ctx);
	}

	/** Stores the expression's binaries on the instance, as the synchronization does (the filterable's set is behind the licence check). */
	static void store(Context ctx, String instance, ConfigEffectivityMasterExpressionImpl expression) throws Exception {
		// setExprData receives the binaries computed by setExpressions or unsetDomains. The
		// assertion fails the test if the store reports false.
		assertTrue(ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createInternalFilterableForSynchro(ctx, instance)
				.setExprData(ctx, expression.getBinaries(ctx)));
	}

	@Test
	void variantAndEvolutionSetOnAnInstanceAreReadBackEachInItsDomain() throws Exception {
		Context ctx = leader();
		String[] structure = configuredInstance(ctx);
		String instance = structure[1];
		ConfigEffectivityMasterExpressionImpl expression = expression(ctx, structure);
		// Both domains are set in one call, which returns true when it is accepted.
		assertTrue(expression.setExpressions(ctx, new CfgExpressionDomain[] {
				CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT),
				CfgExpressionDomain.set(evolution(BIKE_V1), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
		store(ctx, instance, expression);

		// read from the stored data by a new filterable
		IFilterableExpression read = effectivity(ctx, instance);
		// The filterable hands back the master implementation, which the later cast relies on.
		assertTrue(read instanceof ConfigEffectivityMasterExpressionImpl);
		String variant = read.getExpression(ctx, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXML);
		String evolution = read.getExpression(ctx, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML);
		// Each domain's XML holds only its own criterion: RED in the variant and BIKE_V1 in the
		// evolution.
		assertTrue(variant.contains(RED) && !variant.contains(BIKE_V1), variant);
		assertTrue(evolution.contains(BIKE_V1) && !evolution.contains(RED), evolution);
		List<CfgDomain> domains = Arrays.asList(read.getValuatedDomains(ctx));
		assertTrue(domains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) && domains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION),
				domains.toString());
		// The only attached model is the one from the fixture.
		assertEquals(List.of(BIKE), read.getAttachedModels(ctx));

		// unsetting the variant leaves the evolution
		ConfigEffectivityMasterExpressionImpl stored = (ConfigEffectivityMasterExpressionImpl) read;
		// The read expression is given its parent reference again, as expression() does for a new
		// one, before its domains are changed.
		stored.setParentReferenceOfInstance(ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx).CreateConfiguredEntity(ctx, structure[0]));
		// After the variant is unset, the expression is stored again and read back through a new
		// filterable.
		assertTrue(stored.unsetDomains(ctx, new CfgDomain[] { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT }));
		store(ctx, instance, stored);
		read = effectivity(ctx, instance);
		// Only the evolution domain remains valuated.
		assertEquals(List.of(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION), Arrays.asList(read.getValuatedDomains(ctx)));
		assertTrue(read.getExpression(ctx, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML).contains(BIKE_V1));
	}

	@Test
	void decoupledDomainsAreRefusedTogetherWithTheChangeDomainOrAboveTwo() throws Exception {
		Context ctx = leader();
		ConfigEffectivityMasterExpressionImpl expression = expression(ctx, configuredInstance(ctx));
		CfgExpressionDomain variant = CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
		CfgExpressionDomain change = CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
		CfgExpressionDomain evolution = CfgExpressionDomain.set(evolution(BIKE_V1), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
		// These are refused: the change domain together with the variant domain, all three domains
		// together, and an empty array. Each call returns false instead of throwing.
		assertFalse(expression.setExpressions(ctx, new CfgExpressionDomain[] { change, variant }));
		assertFalse(expression.setExpressions(ctx, new CfgExpressionDomain[] { variant, evolution, change }));
		assertFalse(expression.setExpressions(ctx, new CfgExpressionDomain[0]));
		// nothing was computed by the refused calls
		assertEquals(null, expression.getBinaries(ctx));
		assertTrue(expression.setExpressions(ctx, new CfgExpressionDomain[] { variant }));
		// After a single variant domain is accepted, the ordered criteria list holds only the Red
		// option PID.
		assertEquals(List.of(RED), expression.getBinaries(ctx).listOfOrderedCriteriaUUID);
	}
}
