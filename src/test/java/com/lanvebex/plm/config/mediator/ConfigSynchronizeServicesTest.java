/*
 * Tests the synchronization services handed out by IConfigSynchronizeServicesFactory, which copy
 * configuration from source objects to target objects. For relationships, the source instance's
 * effectivity is copied to each target, with the report giving OK or NO_Update per source; an
 * empty source clears its target. A variant of the call drops a pending change action from the
 * copy. Business objects are expected to be refused with a licence message. Every test runs in a
 * Leader context marked IS_IN_SYNC and reads results back through the internal synchro filterable.
 */
package com.lanvebex.plm.config.mediator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.lanvebex.plm.config.expression.impl.ConfigEffectivityMasterExpressionImpl;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncCfgReport;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncMapCfgDataBus;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncMapCfgDataRel;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServicesFactory;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/** 016's synchronization factory hands out 004's ConfigSynchronizeServices; it copies configurations between structures. */
class ConfigSynchronizeServicesTest {

	/**
	 * Fixed ids the tests expect on the server: BIKE as the context model, RED as the option
	 * copied.
	 */
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String RED = "5EED0000000000000000000000000012";

	/**
	 * The full namespaced form, with the model named by HolderName and the feature by a literal
	 * PID; only the option varies.
	 */
	static String variant(String option) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature PID=\"5EED0000000000000000000000000011\"><Option PID=\""
				+ option + "\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	}

	/** A session of a Leader, as the structure synchronizer runs (IS_IN_SYNC: without the immutability checks). */
	static Context synchronizer() throws Exception {
		// TestServer.person("Leader") supplies the user the session is opened for.
		Context ctx = new Context(TestServer.person("Leader"));
		ctx.setCustomData("IS_IN_SYNC", "true");
		return ctx;
	}

	/**
	 * Both kinds of reference get V_EffectivityKind 3 and ConfiguredReference with
	 * V_RefEffectivityKind 3; only a configured one also gets the flag, a Configuration Context
	 * connection to BIKE and the matching path.
	 */
	static String reference(Context ctx, boolean configured) throws Exception {
		BusinessObject reference = new BusinessObject("VPMReference", "exm-sync-" + UUID.randomUUID(), "A.1", "vplm");
		reference.create(ctx, "VPLM_SMB_Definition");
		String pid = reference.getPhysicalId(ctx);
		MQLCommand.exec(ctx, "modify bus $1 PLMReference.V_EffectivityKind 3 add interface $2 $3 3", pid, "ConfiguredReference",
				"ConfiguredReference.V_RefEffectivityKind");
		if (configured) {
			MQLCommand.exec(ctx, "modify bus $1 PLMReference.V_hasConfigContext TRUE", pid);
			// The connection is added besides the path because the business-object test checks
			// from[Configuration Context] on its target.
			reference.connect(ctx, new RelationshipType("Configuration Context"), true, new BusinessObject(BIKE));
			reference.addPath(ctx, "Configuration Context", new Path.Element[] { new Path.Element(0, 1, "Model", BIKE, BIKE, BIKE, "", false) },
					null);
		}
		return pid;
	}

	static String instance(Context ctx, String reference) throws Exception {
		BusinessObject child = new BusinessObject("VPMReference", "exm-sync-child-" + UUID.randomUUID(), "A.1", "vplm");
		child.create(ctx, "VPLM_SMB_Definition");
		// Returns the physical id of the VPMInstance connection, which the services address as the
		// instance.
		return new BusinessObject(reference).connect(ctx, new RelationshipType("VPMInstance"), true, child).getPhysicalId(ctx);
	}

	/**
	 * May return null; the unset check accepts either null or empty criteria.
	 */
	static ExpressionCfgData stored(Context ctx, String instance) throws Exception {
		return ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createInternalFilterableForSynchro(ctx, instance).getExprData(ctx);
	}

	/** The instance's effectivity (Red), set by the expression modeler. */
	static void setRed(Context ctx, String instance) throws Exception {
		// The master expression is given only the model list [BIKE]; setExpressions must come
		// before getBinaries, whose result is what setExprData stores on the instance.
		ConfigEffectivityMasterExpressionImpl expression = new ConfigEffectivityMasterExpressionImpl(ctx, null, null, List.of(BIKE), null);
		assertTrue(expression.setExpressions(ctx,
				new CfgExpressionDomain[] { CfgExpressionDomain.set(variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) }));
		assertTrue(ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createInternalFilterableForSynchro(ctx, instance).setExprData(ctx,
				expression.getBinaries(ctx)));
	}

	@Test
	void effectivityOfTheSourceInstanceIsCopiedToItsTargetsAndAnEmptySourceUnsetsThem() throws Exception {
		Context ctx = synchronizer();
		String reference = reference(ctx, true);
		String source = instance(ctx, reference);
		String target = instance(ctx, reference);
		String emptySource = instance(ctx, reference);
		setRed(ctx, source);

		IConfigSynchronizeServices services = IConfigSynchronizeServicesFactory.getSynchronizationServices();
		List<SyncMapCfgDataRel> rels = new ArrayList<>();
		// The targets are wrapped in a mutable ArrayList; the third argument is passed as true in
		// every call here.
		rels.add(new SyncMapCfgDataRel(source, new ArrayList<>(List.of(target)), true));
		// The second list, for business objects, is left empty here.
		SyncCfgReport report = services.SynchronizeConfiguration(ctx, rels, new ArrayList<>());
		assertEquals(ConfigSynchronizeServices.OK_STATUS, report.getStatusForSourceIdentifier(source));
		ExpressionCfgData copied = stored(ctx, target);
		assertEquals(List.of(RED), copied.listOfOrderedCriteriaUUID);
		// The target must hold the same compiled form as the source, not a recomputed one.
		assertEquals(stored(ctx, source).exprCompiledForm, copied.exprCompiledForm);

		// the same again: nothing to update
		report = services.SynchronizeConfiguration(ctx, rels, new ArrayList<>());
		// A second identical run changes nothing, and the report says so for the source.
		assertEquals(ConfigSynchronizeServices.NO_Update_STATUS, report.getStatusForSourceIdentifier(source));

		// a source without effectivity unsets its target
		rels = new ArrayList<>();
		rels.add(new SyncMapCfgDataRel(emptySource, new ArrayList<>(List.of(target)), true));
		report = services.SynchronizeConfiguration(ctx, rels, new ArrayList<>());
		assertEquals(ConfigSynchronizeServices.OK_STATUS, report.getStatusForSourceIdentifier(emptySource));
		ExpressionCfgData unset = stored(ctx, target);
		// On failure the message shows the target's remaining compiled form, or null.
		assertTrue(unset == null || unset.listOfOrderedCriteriaUUID.isEmpty(), String.valueOf(unset == null ? null : unset.exprCompiledForm));
	}

	@Test
	void aSourceWithAnUnchangedTargetTakesTheStatusOfItsOtherTarget() throws Exception {
		Context ctx = synchronizer();
		String reference = reference(ctx, true);
		String source = instance(ctx, reference);
		String unchanged = instance(ctx, reference);
		String added = instance(ctx, reference);
		setRed(ctx, source);
		IConfigSynchronizeServices services = IConfigSynchronizeServicesFactory.getSynchronizationServices();
		List<SyncMapCfgDataRel> rels = new ArrayList<>();
		rels.add(new SyncMapCfgDataRel(source, new ArrayList<>(List.of(unchanged)), true));
		// The first run's report is ignored; it only brings unchanged up to date with the source.
		services.SynchronizeConfiguration(ctx, rels, new ArrayList<>());

		// the first target has nothing to update, the second one receives the effectivity
		rels.get(0).addTargetIdentifier(added);
		SyncCfgReport report = services.SynchronizeConfiguration(ctx, rels, new ArrayList<>());
		assertEquals(ConfigSynchronizeServices.OK_STATUS, report.getStatusForSourceIdentifier(source));
		assertEquals(List.of(RED), stored(ctx, added).listOfOrderedCriteriaUUID);
	}

	@Test
	void withoutPendingChangeTheSourceEffectivityIsCopiedWithoutItsChangeAction() throws Exception {
		Context ctx = synchronizer();
		String reference = reference(ctx, true);
		String source = instance(ctx, reference);
		String target = instance(ctx, reference);
		// the source added under a change action that is still pending: its effectivity is controlled by it
		Context author = synchronizer();
		BusinessObject change = new BusinessObject("Change Action", "exm-sync-CA-" + UUID.randomUUID(), "-", "vplm");
		change.create(author, "Fasttrack Change");
		MQLCommand.exec(author, "modify bus $1 add interface $2 $3 $4", change.getPhysicalId(author), "Applicability Expression", "Publication Status",
				"Unpublished");
		// The "Change Id" custom data ties the following Add to this change action; the assert
		// after it shows the id recorded as the source's impacting criterion.
		author.setCustomData("Change Id", change.getPhysicalId(author));
		ConfigOperationsServicesFactory.getConfiguredOperationsServices().Add(author,
				ConfigFilterablesFactory.getConfigFilterablesFactory(author).createFilterable(author, source));
		assertEquals(List.of(change.getPhysicalId(ctx)), stored(ctx, source).listOfOrderedImpactingCriteria);

		List<SyncMapCfgDataRel> rels = new ArrayList<>();
		rels.add(new SyncMapCfgDataRel(source, new ArrayList<>(List.of(target)), true));
		// Same mapping as in the plain call, with an extra final argument passed as null.
		SyncCfgReport report = IConfigSynchronizeServicesFactory.getSynchronizationServices().synchronizeConfigurationWithoutPendingCA(ctx, rels,
				new ArrayList<>(), null);
		assertEquals(ConfigSynchronizeServices.OK_STATUS, report.getStatusForSourceIdentifier(source));
		// The target receives the effectivity without the change action among its impacting
		// criteria.
		assertEquals(List.of(), stored(ctx, target).listOfOrderedImpactingCriteria);
	}

	@Test
	void businessObjectsAreSynchronizedOnlyThroughTheLicenceCheck() throws Exception {
		Context ctx = synchronizer();
		String source = reference(ctx, true);
		// The target is unconfigured, so any Configuration Context link on it would have to come
		// from the sync.
		String target = reference(ctx, false);
		List<SyncMapCfgDataBus> buses = new ArrayList<>();
		buses.add(new SyncMapCfgDataBus(source, new ArrayList<>(List.of(target)), true));
		Exception refusal = assertThrows(Exception.class,
				() -> IConfigSynchronizeServicesFactory.getSynchronizationServices().SynchronizeConfiguration(ctx, new ArrayList<>(), buses));
		assertTrue(refusal.getMessage().contains("licence"), refusal.getMessage());
		// The refusal must leave the target without a Configuration Context connection; the dump
		// is then empty.
		assertEquals("", MQLCommand.exec(ctx, "print bus $1 select $2 dump |", target, "from[Configuration Context].to.physicalid"));
	}
}
