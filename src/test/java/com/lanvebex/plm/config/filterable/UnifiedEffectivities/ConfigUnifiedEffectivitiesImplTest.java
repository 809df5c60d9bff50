/*
 * Tests the private list of filterables created by ConfigUnifiedEffectivitiesFactory over
 * instances whose unified effectivities are written straight with MQL. reference() makes a
 * reference configured by a model, instance() a child connection with or without a variant, and
 * couple() stores the compiled form on the instance plus a variant/evolution couple connection.
 * list() wraps the instance ids, and variants() reads their current variant expressions as XML.
 * The tests cover pasting from a source list, splitting a list, and refusing to unset a frozen
 * evolution unless the context is marked IS_IN_SYNC.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import testsupport.TestServer;

class ConfigUnifiedEffectivitiesImplTest {

	/**
	 * Fixed ids expected on the server: BIKE and TRIKE as models, RED, BLUE and BASIC_SEAT as
	 * options, TRIKE_V1 as the evolution criterion of the frozen test.
	 */
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BLUE = "5EED0000000000000000000000000013";
	static final String TRIKE = "5EED0000000000000000000000006001";
	static final String TRIKE_V1 = "5EED0000000000000000000000006002";
	static final String BASIC_SEAT = "5EED0000000000000000000000006032";

	/**
	 * Single quotes keep the XML embeddable in the JSON built by couple(); the same string is also
	 * the expected result of variants(), so it must come back verbatim.
	 */
	static String variant(String option) {
		return "<Expression Domain='ConfigChange_Variant'><Option PID='" + option + "'/></Expression>";
	}

	/** A new reference configured by the model with its unified effectivity kind. */
	static String reference(Context context, String model) throws Exception {
		BusinessObject reference = new BusinessObject("VPMReference", "flt-ue-" + UUID.randomUUID(), "A.1", "vplm");
		reference.create(context, "VPLM_SMB_Definition");
		String pid = reference.getPhysicalId(context);
		// One modify adds ConfiguredReference and sets V_hasConfigContext TRUE and
		// V_RefEffectivityKind 1.
		MQLCommand.exec(context, "modify bus $1 add interface ConfiguredReference PLMReference.V_hasConfigContext TRUE ConfiguredReference.V_RefEffectivityKind 1", pid);
		// The context path to the model carries no attributes (null).
		reference.addPath(context, "Configuration Context", new Path.Element[] { new Path.Element(0, 1, "Model", model, model, model, "", false) }, null);
		return pid;
	}

	/** A new instance under the reference; with an option, a unified variant effectivity on it as the kernel stores it. */
	static String instance(Context context, String reference, String option) throws Exception {
		BusinessObject child = new BusinessObject("VPMReference", "flt-ue-child-" + UUID.randomUUID(), "A.1", "vplm");
		child.create(context, "VPLM_SMB_Definition");
		// select physicalid dump makes the add return the new connection's physical id.
		String instance = MQLCommand.exec(context, "add connection VPMInstance from $1 to $2 select physicalid dump", reference, child.getPhysicalId(context));
		// With a null option the instance has no effectivity at all; with one, the couple is
		// always on BIKE, whatever model the reference has.
		if (option != null)
			couple(context, instance, BIKE, variant(option), option, "", "");
		return instance;
	}

	/** Gives the instance a unified effectivity of one couple on the model (the variant and the evolution given), as the kernel stores it. */
	static void couple(Context context, String instance, String model, String variant, String variantCriteria, String evolution, String evolutionCriteria)
			throws Exception {
		// For RED this gives {"dom":{"CFG_DOMAIN_CONFIG_CHANGE_VARIANT":"<Expression
		// …/>"},"models":[BIKE]}.
		String variantBinary = "{\"dom\":{\"CFG_DOMAIN_CONFIG_CHANGE_VARIANT\":\"" + variant + "\"},\"models\":[\"" + model + "\"]}";
		String evolutionBinary = evolution.isEmpty() ? "" : "{\"dom\":{\"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION\":\"" + evolution + "\"},\"models\":[\"" + model + "\"]}";
		// The only "}, in variantBinary closes the dom object, so the evolution entry is inserted
		// into it: {"dom":{"…VARIANT":"X","…EVOLUTION":"Y"},"models":[…]}.
		String binary = evolution.isEmpty() ? variantBinary : variantBinary.replace("\"},", "\",\"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION\":\"" + evolution + "\"},");
		// $1 is bound three times: the instance is its own effectivity family and its own
		// derived-from.
		MQLCommand.exec(context, "modify connection $1 add interface UnifiedEffectivity UnifiedEffectivity.EffCompiledForm $2 "
				+ "UnifiedEffectivity.EffectivityFamilyIdentifier $1 UnifiedEffectivity.EffectivityDerivedFrom $1", instance, binary);
		// fromrel starts the couple connection at the instance connection itself and ends it at
		// the model.
		String couple = MQLCommand.exec(context, "add connection UnifiedEffectivityInfo fromrel $1 to $2 select physicalid dump", instance, model);
		// Both interfaces are always added; without an evolution its context, binary and criteria
		// are empty strings, and the couple identifier is 1.
		MQLCommand.exec(context, "modify connection $1 add interface UnifiedVariantEffectivity add interface UnifiedEvolutionEffectivity "
				+ "UnifiedVariantEffectivity.ModelPID $2 UnifiedVariantEffectivity.VariantExprBinary $3 UnifiedVariantEffectivity.VariantOrderedCriteria $4 "
				+ "UnifiedEvolutionEffectivity.EvolutionContextPID $5 UnifiedEvolutionEffectivity.EvolutionExprBinary $6 "
				+ "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria $7 UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier 1", couple, model,
				variantBinary, variantCriteria, evolution.isEmpty() ? "" : model, evolutionBinary, evolutionCriteria);
	}

	/** The list of the instances, as the factory creates it. */
	static IConfigPrivateNavUEListOfFilterables list(Context context, String... pids) throws Exception {
		// Each pid becomes a navigation connection, in the order given.
		List<INavBusConnection> connections = new ArrayList<INavBusConnection>();
		for (String pid : pids)
			connections.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, new Relationship(pid)));
		// The cast to the private interface reaches pasteEffectivities, split and
		// unsetEffectivitiesForDomain.
		return (IConfigPrivateNavUEListOfFilterables) ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context)
				.createListOfFilterables(context, connections);
	}

	/**
	 * The map is keyed by instance id; an instance with no variant is absent from it, as the first
	 * assert of the paste test shows.
	 */
	static Map<String, List<String>> variants(Context context, IConfigPrivateNavUEListOfFilterables list) throws Exception {
		return list.getEffectivities(context, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
	}

	@Test
	void pasteGivesTheMappedTargetTheSourceEffectivity() throws Exception {
		Context context = TestServer.context();
		String reference = reference(context, BIKE);
		String source = instance(context, reference, RED);
		String target = instance(context, reference, null);
		String other = instance(context, reference, BLUE);
		IConfigPrivateNavUEListOfFilterables targets = list(context, target, other);
		// Before the paste only other appears; target has no effectivity yet.
		assertEquals(Map.of(other, List.of(variant(BLUE))), variants(context, targets));

		IConfigPrivateNavUEListOfFilterables sources = list(context, source);
		variants(context, sources);
		// The map sends source to target; other is not in it and must keep BLUE.
		targets.pasteEffectivities(context, sources, Map.of(source, target));
		assertEquals(Map.of(target, List.of(variant(RED)), other, List.of(variant(BLUE))), variants(context, targets));
	}

	@Test
	void splitMovesTheGivenInstancesWithTheirEffectivitiesIntoANewList() throws Exception {
		Context context = TestServer.context();
		String reference = reference(context, BIKE);
		String red = instance(context, reference, RED);
		String blue = instance(context, reference, BLUE);
		String plain = instance(context, reference, null);
		IConfigPrivateNavUEListOfFilterables list = list(context, red, blue, plain);
		// The list is read before the split; the asserts then expect the effectivities to travel
		// with the moved instances.
		variants(context, list);

		// split takes ids and returns a new list holding them, leaving only red in the original.
		IConfigPrivateNavUEListOfFilterables extracted = list.split(Set.of(blue, plain));
		assertEquals(List.of(red), list.getListOfFilterableInstancePIDs());
		assertEquals(Set.of(blue, plain), Set.copyOf(extracted.getListOfFilterableInstancePIDs()));
		assertEquals(Map.of(blue, List.of(variant(BLUE))), variants(context, extracted));
		assertEquals(Map.of(red, List.of(variant(RED))), variants(context, list));
		// The extracted list carries the data of the one reference its instances share.
		assertEquals(Set.of(reference), extracted.getReferenceData().keySet());
	}

	@Test
	void unsettingTheEvolutionOfAFrozenEvolutionIsRefusedButWhenSynchronizing() throws Exception {
		Context context = TestServer.context();
		// The instance is created without an option so that couple() can store a Trike couple with
		// both a variant and an evolution.
		String instance = instance(context, reference(context, TRIKE), null);
		// the Basic Seat on the released (frozen) Trike V1
		couple(context, instance, TRIKE, variant(BASIC_SEAT), BASIC_SEAT, "<Expression Domain='ConfigChange_Evolution'><TreeSeries Type='ProductState' "
				+ "Name='Trike'><Single PID='" + TRIKE_V1 + "'/></TreeSeries></Expression>", TRIKE_V1);

		// In an ordinary context the unset fails with a CfgException of type
		// ErrorFrozenEvolutionImpacted.
		assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, assertThrows(CfgException.class,
				() -> list(context, instance).unsetEffectivitiesForDomain(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)).getExceptionType());
		// a structure synchronization sets effectivities without the immutability checks
		Context synchronizing = new Context("admin_platform");
		synchronizing.setCustomData("IS_IN_SYNC", "true");
		// The unset returns, per instance id, a map whose "status" entry is "Success".
		assertEquals("Success", list(synchronizing, instance).unsetEffectivitiesForDomain(synchronizing, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
				.get(instance).get("status"));
		// Read back in the ordinary context, no evolution remains, so the map is empty.
		assertEquals(Map.of(), list(context, instance).getEffectivities(context, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML,
				CfgExpressionView.CFG_EXPRVIEW_CURRENT));
	}
}
