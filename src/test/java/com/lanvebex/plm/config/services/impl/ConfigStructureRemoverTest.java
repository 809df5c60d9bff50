/*
 * Tests the two configuration removers, ConfigStructureRemover (checkCleanConfigurationDataInfo,
 * then cleanConfigurationDataInfo2) and ConfigStructureRemoverByMQL. They run on two kinds of
 * fixture: a VPMReference structure that owns a context object and an instance effectivity, and a
 * Part EBOM structure with interfaces, a Configuration Context link and an Effectivity Usage link.
 * The ids each call reports are compared as sets, and the tests then check what is left in the
 * database. A check must change nothing, and a clean must refuse when an effectivity's instance is
 * not among the instances given.
 */
package com.lanvebex.plm.config.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureRemover;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import testsupport.TestServer;

class ConfigStructureRemoverTest {

	/**
	 * Fixed model id that configures both kinds of structure.
	 */
	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";

	/** A reference configured by the Bike model, owning its context and the effectivity of its one instance. */
	private static final class Structure {
		/**
		 * Physical ids filled in by configuredStructure.
		 */
		String reference, context, effectivity, instance;
	}

	/** A part configured by the Bike model, with one instance whose effectivity uses the Red option. */
	private static final class ERStructure {
		/**
		 * Physical ids filled in by configuredERStructure; contextLink and usage are connection
		 * ids.
		 */
		String reference, contextLink, instance, usage;
	}

	@Test
	void cleaningByListRemovesTheConfigurationOfTheStructure() throws Exception {
		Context ctx = TestServer.context();
		Structure s = configuredStructure(ctx);
		IConfigStructureRemover remover = new ConfigStructureRemover();

		String[] impacted = remover.cleanConfigurationDataInfo2(ctx, new BusinessObject[] { new BusinessObject(s.reference) },
				new Relationship[] { new Relationship(s.instance) });

		// Set.of throws on duplicate elements, so this also requires each id to be reported once.
		assertEquals(Set.of(s.reference, s.context, s.effectivity, s.instance), Set.of(impacted));
		assertFalse(BusinessObject.exists(ctx, s.context));
		assertFalse(BusinessObject.exists(ctx, s.effectivity));
		// print() joins the selected values with |; both the flag and ConfiguredReference must now
		// read FALSE.
		assertEquals("FALSE|FALSE", print(ctx, "bus", s.reference,
				"attribute[PLMReference.V_hasConfigContext]", "interface[ConfiguredReference]"));
		assertEquals("", print(ctx, "bus", s.reference, "paths[Configuration Context].path.id"));
		// "FALSE|": the flag is reset and the compiled form is emptied.
		assertEquals("FALSE|", print(ctx, "connection", s.instance,
				"attribute[PLMInstance.V_hasConfigEffectivity]", "attribute[PLMInstance.V_EffectivityCompiledForm]"));
	}

	@Test
	void checkingByListChangesNothing() throws Exception {
		Context ctx = TestServer.context();
		Structure s = configuredStructure(ctx);

		String[] impacted = new ConfigStructureRemover().checkCleanConfigurationDataInfo(ctx,
				new BusinessObject[] { new BusinessObject(s.reference) }, new Relationship[] { new Relationship(s.instance) });

		// A check alone reports nothing, and the context object and the flag are still there.
		assertEquals(0, impacted.length);
		assertTrue(BusinessObject.exists(ctx, s.context));
		assertEquals("TRUE", print(ctx, "bus", s.reference, "attribute[PLMReference.V_hasConfigContext]"));
	}

	@Test
	void cleaningAfterACheckOnTheSameRemoverRemovesTheConfiguration() throws Exception {
		Context ctx = TestServer.context();
		Structure s = configuredStructure(ctx);
		IConfigStructureRemover remover = new ConfigStructureRemover();
		BusinessObject[] references = { new BusinessObject(s.reference) };
		Relationship[] instances = { new Relationship(s.instance) };

		// The check's result is ignored; what matters is that a check run first on the same
		// remover does not block the clean.
		remover.checkCleanConfigurationDataInfo(ctx, references, instances);
		String[] impacted = remover.cleanConfigurationDataInfo2(ctx, references, instances);

		assertEquals(Set.of(s.reference, s.context, s.effectivity, s.instance), Set.of(impacted));
		assertFalse(BusinessObject.exists(ctx, s.context));
	}

	@Test
	void anEffectivityWhoseInstanceIsNotGivenStopsTheCleaning() throws Exception {
		Context ctx = TestServer.context();
		Structure s = configuredStructure(ctx);

		// No instances are given while the effectivity points to s.instance, so the clean must
		// fail.
		CfgException e = assertThrows(CfgException.class, () -> new ConfigStructureRemover().cleanConfigurationDataInfo2(ctx,
				new BusinessObject[] { new BusinessObject(s.reference) }, new Relationship[0]));

		assertEquals(EnumCfgException.ErrorCleanConfigurationDataInfo, e.getExceptionType());
		// The failure happens before deletion: the effectivity still exists.
		assertTrue(BusinessObject.exists(ctx, s.effectivity));
	}

	@Test
	void cleaningByMQLResetsTheStructureAndDeletesItsConfigurationObjects() throws Exception {
		Context ctx = TestServer.context();
		Structure s = configuredStructure(ctx);

		String[] impacted = new ConfigStructureRemoverByMQL().cleanConfigurationDataInfo("ConfigRemover", ctx,
				new BusinessObject[] { new BusinessObject(s.reference) }, new Relationship[] { new Relationship(s.instance) }, false);

		assertEquals(Set.of(s.reference, s.context, s.effectivity, s.instance), Set.of(impacted));
		assertFalse(BusinessObject.exists(ctx, s.context));
		assertFalse(BusinessObject.exists(ctx, s.effectivity));
		// V_EffectivityKind goes from 1 to 0, which the list remover's test does not check.
		assertEquals("FALSE|0", print(ctx, "bus", s.reference,
				"attribute[PLMReference.V_hasConfigContext]", "attribute[PLMReference.V_EffectivityKind]"));
		assertEquals("FALSE", print(ctx, "connection", s.instance, "attribute[PLMInstance.V_hasConfigEffectivity]"));
	}

	@Test
	void cleaningByListOfAnERStructureRemovesItsInterfacesAndLinks() throws Exception {
		Context ctx = TestServer.context();
		ERStructure s = configuredERStructure(ctx);

		String[] impacted = new ConfigStructureRemover().cleanConfigurationDataInfo2(ctx,
				new BusinessObject[] { new BusinessObject(s.reference) }, new Relationship[] { new Relationship(s.instance) });

		// The list remover reports the reference too.
		assertEquals(Set.of(s.reference, s.instance, s.usage, s.contextLink), Set.of(impacted));
		assertERStructureCleaned(ctx, s);
	}

	@Test
	void cleaningByMQLOfAnERStructureRemovesItsInterfacesAndLinks() throws Exception {
		Context ctx = TestServer.context();
		ERStructure s = configuredERStructure(ctx);

		String[] impacted = new ConfigStructureRemoverByMQL().cleanConfigurationDataInfo("ConfigRemover", ctx,
				new BusinessObject[] { new BusinessObject(s.reference) }, new Relationship[] { new Relationship(s.instance) }, false);

		// Unlike the list remover, the MQL remover does not report the reference, though
		// assertERStructureCleaned shows its interface removed as well.
		assertEquals(Set.of(s.instance, s.usage, s.contextLink), Set.of(impacted));
		assertERStructureCleaned(ctx, s);
	}

	/**
	 * Shared by both ER tests: interfaces gone from the reference and the instance, and both links
	 * deleted.
	 */
	private static void assertERStructureCleaned(Context ctx, ERStructure s) throws Exception {
		assertEquals("FALSE", print(ctx, "bus", s.reference, "interface[ConfiguredReference]"));
		assertEquals("", print(ctx, "bus", s.reference, "paths[Configuration Context].path.id"));
		assertEquals("FALSE", print(ctx, "connection", s.instance, "interface[Effectivity Framework]"));
		assertFalse(Relationship.exists(ctx, s.usage));
		assertFalse(Relationship.exists(ctx, s.contextLink));
	}

	private static Structure configuredStructure(Context ctx) throws Exception {
		Structure s = new Structure();
		String suffix = UUID.randomUUID().toString();
		BusinessObject reference = create(ctx, "VPMReference", "rmv-ref-" + suffix, "VPLM_SMB_Definition");
		BusinessObject child = create(ctx, "VPMReference", "rmv-child-" + suffix, "VPLM_SMB_Definition");
		s.reference = reference.getPhysicalId(ctx);
		// One modify sets the flag, effectivity kind 1 and the ConfiguredReference interface.
		MQLCommand.exec(ctx, "modify bus $1 PLMReference.V_hasConfigContext TRUE PLMReference.V_EffectivityKind 1 add interface ConfiguredReference", s.reference);
		reference.addPath(ctx, "Configuration Context", new Path.Element[] { element(0, 1, "Model", BIKE_MODEL) }, null);

		Relationship instance = reference.connect(ctx, new RelationshipType("VPMInstance"), true, child);
		s.instance = instance.getPhysicalId(ctx);
		// A compiled form holding only the models list, enough for the removers to find the model.
		MQLCommand.exec(ctx, "modify connection $1 PLMInstance.V_hasConfigEffectivity TRUE PLMInstance.V_EffectivityCompiledForm $2",
				s.instance, "{\"models\":[\"" + BIKE_MODEL + "\"]}");

		// The context object is named after the reference's id and owned by it through V_Owner.
		BusinessObject context = create(ctx, "VPMCfgContext", s.reference, "VPLM_SMB_CX_Context");
		reference.connect(ctx, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, context);
		s.context = context.getPhysicalId(ctx);

		// The effectivity is named after the instance's id, owned by the reference, and pointed at
		// the instance by a path of role CFG_FilterableObjectReference7.
		BusinessObject effectivity = create(ctx, "VPMCfgEffectivity", s.instance, "VPLM_SMB_CX_Effectivity");
		reference.connect(ctx, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, effectivity);
		AttributeList role = new AttributeList();
		role.add(new Attribute(new AttributeType("RoleSemantics"), "CFG_FilterableObjectReference7"));
		role.add(new Attribute(new AttributeType("AppIndex"), "1"));
		effectivity.addPath(ctx, "SemanticRelation", new Path.Element[] { element(0, 2, "VPMInstance", s.instance) }, role);
		s.effectivity = effectivity.getPhysicalId(ctx);
		return s;
	}

	private static ERStructure configuredERStructure(Context ctx) throws Exception {
		ERStructure s = new ERStructure();
		String suffix = UUID.randomUUID().toString();
		// Parts use the EffectivityBasedItem_Definition policy and, unlike the VPM structure, get
		// no V_hasConfigContext flag.
		BusinessObject reference = create(ctx, "Part", "rmv-part-" + suffix, "EffectivityBasedItem_Definition");
		BusinessObject child = create(ctx, "Part", "rmv-subpart-" + suffix, "EffectivityBasedItem_Definition");
		s.reference = reference.getPhysicalId(ctx);
		MQLCommand.exec(ctx, "modify bus $1 add interface ConfiguredReference", s.reference);
		// Here the context is both a real connection, whose id is kept, and the path added next.
		s.contextLink = MQLCommand.exec(ctx, "add connection $1 from $2 to $3 select physicalid dump", "Configuration Context", s.reference, BIKE_MODEL);
		reference.addPath(ctx, "Configuration Context", new Path.Element[] { element(0, 1, "Model", BIKE_MODEL) }, null);
		s.instance = reference.connect(ctx, new RelationshipType("Part EBOM"), true, child).getPhysicalId(ctx);
		MQLCommand.exec(ctx, "modify connection $1 add interface $2", s.instance, "Effectivity Framework");
		// The usage starts at the EBOM connection itself (fromrel) and ends at the option; its id
		// is kept to check that it is deleted.
		s.usage = MQLCommand.exec(ctx, "add connection $1 fromrel $2 to $3 select physicalid dump", "Effectivity Usage", s.instance,
				"5EED0000000000000000000000000012");
		return s;
	}

	/**
	 * Every object here is created at revision A.1 in vault vplm.
	 */
	private static BusinessObject create(Context ctx, String type, String name, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A.1", "vplm");
		bo.create(ctx, policy);
		return bo;
	}

	/**
	 * The pid fills all three id slots of the element.
	 */
	private static Path.Element element(int order, int kind, String type, String pid) {
		return new Path.Element(order, kind, type, pid, pid, pid, "", false);
	}

	/**
	 * For two selects this builds "print bus $1 select $2 $3 dump |" with args [id, s1, s2]; the
	 * output values come back joined by |.
	 */
	private static String print(Context ctx, String kind, String id, String... selects) throws Exception {
		StringBuilder command = new StringBuilder("print " + kind + " $1 select");
		Object[] args = new String[selects.length + 1];
		args[0] = id;
		for (int i = 0; i < selects.length; i++) {
			command.append(" $").append(i + 2);
			args[i + 1] = selects[i];
		}
		// The cast back succeeds because args was created as a String[]; created as new Object[]
		// it would throw ClassCastException.
		return MQLCommand.exec(ctx, command + " dump |", (String[]) args);
	}
}
