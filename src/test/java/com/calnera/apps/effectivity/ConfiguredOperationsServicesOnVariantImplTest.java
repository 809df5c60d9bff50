/*
 * Drives the variant-effectivity service from ConfigOperationsServicesFactory.getVariant(), plus a
 * direct copy of an effectivity between two filterables, on instances built by FilterableFixture.
 * After each operation the variant domain is read back as XML through variantOf, which yields null
 * when the instance holds no effectivity. The tests compare that string before and after. The
 * cases are: a set refused by the licence, a set whose instance is reported ignored, a copy that
 * stores the source's expression on the target, and an unset that also clears the instance's
 * effectivity flag. The service results come back as a map keyed by instance PID.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FilterableFixture.BIKE;
import static testsupport.FilterableFixture.BLUE;
import static testsupport.FilterableFixture.RED;
import static testsupport.FilterableFixture.variant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.FilterableFixture;

class ConfiguredOperationsServicesOnVariantImplTest {

	/**
	 * Null means no effectivity at all, which differs from an effectivity lacking a variant
	 * domain. Otherwise the current view of the config-change variant domain is returned as XML.
	 */
	static String variantOf(Context context, String pid) throws Exception {
		IConfigNavFilterable filterable = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createFilterable(context, pid);
		if (!filterable.hasEffectivity(context))
			return null;
		return filterable.getEffectivity(context).getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXML,
				CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
	}

	@Test
	void setVariantEffectivityIsRefusedByTheLicence() throws Exception {
		Context context = FilterableFixture.author();
		String pid = FilterableFixture.reference(context).instance(context);
		Map<String, CfgExpressionDomain> domains = new HashMap<String, CfgExpressionDomain>();
		domains.put(pid, CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));
		// Any exception type is accepted. The test requires only that its message mentions the
		// licence, and that the instance afterwards still has no effectivity.
		Exception refused = assertThrows(Exception.class, () -> ConfigOperationsServicesFactory.getVariant().setVariantEffectivities(context, domains,
				ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, List.of(pid))));
		assertTrue(refused.getMessage().contains("licence"), refused.getMessage());
		assertEquals(null, variantOf(context, pid));
	}

	/** Under a Change Id that is no change action nothing is evolved, and an instance under a reference without models is skipped. */
	@Test
	void setVariantEffectivityReportsTheSkippedInstanceAsIgnored() throws Exception {
		Context context = FilterableFixture.author();
		// The parent is a bare VPMReference made here, wrapped in FilterableFixture only to reach
		// instance() on it.
		String pid = new FilterableFixture(FilterableFixture.create(context, "VPMReference", "flt-parent-" + UUID.randomUUID(), "VPLM_SMB_Definition"))
				.instance(context);
		// BIKE replaces the session's Change Id before the call.
		context.setCustomData("Change Id", BIKE);
		Map<String, CfgExpressionDomain> domains = new HashMap<String, CfgExpressionDomain>();
		domains.put(pid, CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));
		// The map is keyed by the PID given in domains and read back with the same PID.
		Map<String, CfgOpOnVariantResult> set = ConfigOperationsServicesFactory.getVariant().setVariantEffectivities(context, domains,
				ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, List.of(pid)));
		// The instance is reported IGNORED_NO_CONFIGURATION_CONTEXT rather than failing the whole
		// call, and variantOf still finds no effectivity on it.
		assertEquals(CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT, set.get(pid).instanceStatus);
		assertEquals(null, variantOf(context, pid));
	}

	/** A variant effectivity set by copy (paste), which no criteria check guards: the target stores the source's. */
	@Test
	void variantEffectivityCopiedThroughTheFactoryIsStoredOnTheTarget() throws Exception {
		Context context = FilterableFixture.author();
		FilterableFixture reference = FilterableFixture.reference(context);
		String source = reference.instanceWithVariant(context, RED);
		String target = reference.instance(context);
		IConfigNavFilterable from = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createFilterable(context, source);
		IConfigNavFilterable to = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createFilterable(context, target);
		((IConfigPrivateNavFilterable) to).copyExpression(context, from.getEffectivity(context));
		// Equal XML strings show the target now stores the same variant expression as the source.
		// The next check confirms it still names RED's option PID.
		assertEquals(variantOf(context, source), variantOf(context, target));
		assertTrue(variantOf(context, target).contains("Option PID='" + RED + "'"));
	}

	@Test
	void unsetVariantEffectivityThroughTheFactory() throws Exception {
		Context context = FilterableFixture.author();
		String pid = FilterableFixture.reference(context).instanceWithVariant(context, BLUE);
		// Precondition: the instance must carry BLUE before the unset, or the null check after it
		// would prove nothing.
		assertTrue(variantOf(context, pid).contains("Option PID='" + BLUE + "'"));
		Map<String, CfgOpOnVariantResult> unset = ConfigOperationsServicesFactory.getVariant().unSetVariantEffectivities(context,
				ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, List.of(pid)));
		// UNSET is the status reported for this instance. Afterwards variantOf gives null, so
		// hasEffectivity is false.
		assertEquals(CfgOpOnVariantStatus.UNSET, unset.get(pid).instanceStatus);
		assertEquals(null, variantOf(context, pid));
		// The flag attribute is read directly through MQL as well, so the stored boolean is
		// checked and not only the filterable's view of it.
		assertEquals("FALSE", MQLCommand.exec(context, "print connection $1 select $2 dump", pid, "attribute[PLMInstance.V_hasConfigEffectivity]"));
	}
}
