/*
 * Exercises the configuration revision services that ConfigurationRevisionFactory returns, against
 * the seeded cart. Each test creates its own revisions, change actions, instances and
 * ConfigurationBaselineEffectivity connections ("photos" from an instance to a revision) through
 * MQL. It then calls one change-management update and reads attributes or effectivity flags back.
 * The helpers store the change specification as two attributes: FULL holds a comma-separated list
 * of change actions, and LOCAL holds JSON mapping each explicit change action to its implicit
 * ones. The binary and operation helpers build the compiled form the update services receive. All
 * tests share one server database, so each revision gets a distinct name.
 */
package com.lanvebex.plm.configrevision.factory;

import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.BASKET_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CART;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_3;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.HANDLE_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.HANDLE_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.newInstance;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.newRevision;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.completionSetting;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.plm.configrevision.itf.RealizedForCPID;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.TestServer;

/** The updates the platform's change management asks of the configuration revisions, through 020's factory. */
class ConfigurationRevisionFactoryTest {

	static final String FULL = "ConfigurationBaselineByChange.FullChangeSpecification";
	static final String LOCAL = "ConfigurationBaselineByChange.LocalChangeSpecification";
	/**
	 * Used as the xml payload of every operation in a test binary.
	 */
	static final String EVOLUTION = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Evolution\">"
			+ "<TreeSeries Type=\"ProductState\" Name=\"Bike\"><Single PID=\"5EED0000000000000000000000000002\"/></TreeSeries></Expression></CfgEffectivityExpression>";

	static IConfigurationRevisionServices services(Context ctx) throws Exception {
		// The factory is fetched again on every call, with the caller's context.
		return ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx).getConfigurationRevisionServices(ctx);
	}

	/** An open revision whose change specification is stored as the change authoring leaves it. */
	static String revisionWithChanges(Context ctx, String name, String full, String local) throws Exception {
		String revision = newRevision(ctx, name, "In Work");
		// The two attribute names carry the interface's name, so the interface is added before the
		// single modify that sets both.
		MQLCommand.exec(ctx, "modify bus $1 add interface $2", revision, "ConfigurationBaselineByChange");
		MQLCommand.exec(ctx, "modify bus $1 $2 $3 $4 $5", revision, FULL, full, LOCAL, local);
		return revision;
	}

	static String newChangeAction(Context ctx, String name) throws Exception {
		BusinessObject change = new BusinessObject("Change Action", name, "-", "vplm");
		change.create(ctx, "Fasttrack Change");
		String pid = change.getPhysicalId(ctx);
		// The change action is moved to In Work after creation.
		MQLCommand.exec(ctx, "modify bus $1 current $2", pid, "In Work");
		return pid;
	}

	static String photo(Context ctx, String instance, String revision, String userSelection, String localModification) throws Exception {
		// The connection starts from the instance relationship (fromrel) and ends on the revision.
		// Its compiled form and evolution start as "old form" and "old evolution", so a test can
		// tell whether a service rewrote them. The physicalid is returned through dump.
		return MQLCommand.exec(ctx, "add connection $1 fromrel $2 to $3 $4 $5 $6 $7 $8 $9 $10 $11 select $12 dump $13",
				"ConfigurationBaselineEffectivity", instance, revision, "ConfigurationBaselineEffectivity.EffectivityCompiledForm", "old form",
				"ConfigurationBaselineEffectivity.EvolutionExprAttr", "old evolution", "ConfigurationBaselineEffectivity.UserSelection", userSelection,
				"ConfigurationBaselineEffectivity.LocalModification", localModification, "physicalid", "|");
	}

	static String onPhoto(Context ctx, String photo, String attribute) throws Exception {
		// The attribute is named without its ConfigurationBaselineEffectivity prefix, which is
		// added here.
		return MQLCommand.exec(ctx, "print connection $1 select $2 dump $3", photo, "attribute[ConfigurationBaselineEffectivity." + attribute + "]", "|");
	}

	/** A binary whose stack holds one change of each given status. */
	static ExpressionCfgData binary(String change1, String status1, String change2, String status2) {
		ExpressionCfgData data = new ExpressionCfgData();
		// With ("X","Validated","Y","Rejected") this gives {"ops":[<extend X Validated>,<extend Y
		// Rejected>]}.
		data.exprCompiledForm = "{\"ops\":[" + operation(change1, status1) + "," + operation(change2, status2) + "]}";
		return data;
	}

	static String operation(String change, String status) {
		// The quotes in EVOLUTION are backslash-escaped so the XML fits inside a JSON string
		// value.
		return "{\"op\":\"CFG_OPERATION_EXTEND\",\"chg\":\"" + change + "\",\"st\":\"" + status + "\",\"xml\":\"" + EVOLUTION.replace("\"", "\\\"")
				+ "\",\"dom\":[\"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION\"]}";
	}

	@Test
	void computeContentPhotographsTheInstancesOfTheRevisionChanges() throws Exception {
		Context ctx = TestServer.context();
		String revision = revisionWithChanges(ctx, "CR-T-compute", CA_1 + "," + CA_2,
				"{\"version\":\"1.0\",\"local\":[{\"" + CA_1 + "\":[{\"" + CA_2 + "\":\"New\"}]}]}");
		IConfigurationRevisionFactory factory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx);

		IConfigurationRevision configurationRevision = factory.getConfigurationRevision(ctx, revision);
		assertTrue(configurationRevision.computeContent(ctx));

		// TreeMap sorts the answer so its text is stable. HANDLE_2 belongs only to the cancelled
		// CA_3, which is not in the specification, so it stays false.
		assertEquals("{" + HANDLE_1 + "=true, " + BASKET_1 + "=true, " + HANDLE_2 + "=false}",
				new TreeMap<>(services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1, BASKET_1, HANDLE_2), revision)).toString());
		assertEquals("ChangeAction PID : " + CA_1 + " is Explicit   Implicit ChangeActions : " + CA_2,
				configurationRevision.getContentChangeBased(ctx).get(CA_1).display());
	}

	@Test
	void anEffectivityChangeKeepsOnThePhotoOnlyTheChangesOfItsRevision() throws Exception {
		Context ctx = TestServer.context();
		String instance = newInstance(ctx);
		String revision = revisionWithChanges(ctx, "CR-T-effChange", CA_1, "{\"version\":\"1.0\",\"local\":[{\"" + CA_1 + "\":[]}]}");
		// UserSelection FALSE and LocalModification TRUE mark the photo as made by a change, not
		// chosen by a user.
		String photo = photo(ctx, instance, revision, "FALSE", "TRUE");

		// Both changes are Validated, but only CA_1 is in the revision's specification. CA_3 must
		// therefore be dropped from the rewritten compiled form.
		services(ctx).updateCfgRevEffAfterEffectivityModification(ctx, Map.of(instance, binary(CA_1, "Validated", CA_3, "Validated")),
				new ExpressionContext());

		String compiledForm = onPhoto(ctx, photo, "EffectivityCompiledForm");
		assertTrue(compiledForm.contains(CA_1), compiledForm);
		assertFalse(compiledForm.contains(CA_3), compiledForm);
		assertTrue(onPhoto(ctx, photo, "EvolutionExprAttr").contains("ConfigChange_Evolution"));
	}

	@Test
	void aChangeActionModificationUpdatesOnlyThePhotosOfRevisionsDefinedByIt() throws Exception {
		Context ctx = TestServer.context();
		String instance = newInstance(ctx);
		String byTheChange = photo(ctx, instance,
				revisionWithChanges(ctx, "CR-T-caChange", CA_1, "{\"version\":\"1.0\",\"local\":[{\"" + CA_1 + "\":[]}]}"), "FALSE", "TRUE");
		// The same instance gets two photos, on revisions defined by CA_1 and by CA_2.
		String byAnother = photo(ctx, instance,
				revisionWithChanges(ctx, "CR-T-caChange-other", CA_2, "{\"version\":\"1.0\",\"local\":[{\"" + CA_2 + "\":[]}]}"), "FALSE", "TRUE");

		// The modified change action is CA_1, so only photos whose revision specification names
		// CA_1 may change.
		services(ctx).updateCfgRevEffAfterChangeActionModification(ctx, CA_1, Map.of(instance, binary(CA_1, "Validated", CA_3, "Validated")),
				new ExpressionContext());

		assertTrue(onPhoto(ctx, byTheChange, "EffectivityCompiledForm").contains(CA_1));
		assertEquals("old form", onPhoto(ctx, byAnother, "EffectivityCompiledForm"));
	}

	@Test
	void anEffectivityDeletionEmptiesThePhotosOfOpenRevisionsOnly() throws Exception {
		Context ctx = TestServer.context();
		String instance = newInstance(ctx);
		String open = photo(ctx, instance, newRevision(ctx, "CR-T-deletion", "In Work"), "TRUE", "TRUE");
		// The two photos differ only by the state of their revision.
		String released = photo(ctx, instance, newRevision(ctx, "CR-T-deletion-released", "Released"), "TRUE", "TRUE");

		services(ctx).updateCfgRevEffAfterEffectivityDeletion(ctx, List.of(instance));

		// The open revision's photo is blanked, while the released one keeps its old form.
		assertEquals("", onPhoto(ctx, open, "EffectivityCompiledForm"));
		assertEquals("", onPhoto(ctx, open, "EvolutionExprAttr"));
		assertEquals("old form", onPhoto(ctx, released, "EffectivityCompiledForm"));
	}

	@Test
	void aRejectedChangeActionRemovesThePhotosItMadeAndKeepsTheSelectedOnes() throws Exception {
		Context ctx = TestServer.context();
		String instance = newInstance(ctx);
		String byChange = newRevision(ctx, "CR-T-rejected-byChange", "In Work");
		String byUser = newRevision(ctx, "CR-T-rejected-byUser", "In Work");
		// The first photo has UserSelection FALSE (made by a change); the second has TRUE
		// (selected by a user).
		photo(ctx, instance, byChange, "FALSE", "TRUE");
		String selected = photo(ctx, instance, byUser, "TRUE", "TRUE");

		// Both changes in the binary are Rejected.
		services(ctx).manageImpactOfRejectCAOnCfgRevs(ctx, Map.of(instance, binary(CA_1, "Rejected", CA_2, "Rejected")), new ExpressionContext());

		// The change-made photo is removed. The user-selected photo stays, with its compiled form
		// reset to "{}".
		assertEquals("{" + instance + "=false}", services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(instance), byChange).toString());
		assertEquals("{" + instance + "=true}", services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(instance), byUser).toString());
		assertEquals("{}", onPhoto(ctx, selected, "EffectivityCompiledForm"));
	}

	@Test
	void aDeletedChangeActionLeavesTheOpenRevisions() throws Exception {
		Context ctx = TestServer.context();
		String deleted = newChangeAction(ctx, "CA-T-deleted");
		// The specification lists the new change action beside CA_2.
		String revision = revisionWithChanges(ctx, "CR-T-caDeletion", deleted + "," + CA_2,
				"{\"version\":\"1.0\",\"local\":[{\"" + deleted + "\":[]},{\"" + CA_2 + "\":[]}]}");

		services(ctx).updateCfgRevsAfterChangeActionDeletion(ctx, deleted);

		// Afterwards both attributes list only CA_2.
		assertEquals(CA_2, select(ctx, revision, "attribute[" + FULL + "]"));
		assertEquals("{\"version\":\"1.0\",\"local\":[{\"" + CA_2 + "\":[]}]}", select(ctx, revision, "attribute[" + LOCAL + "]"));
	}

	@Test
	void onlyAnEarlyTransferOfRealizedChangesMakesTheTargetExplicit() throws Exception {
		Context ctx = TestServer.context();
		String earlySource = newChangeAction(ctx, "CA-T-early-source");
		String earlyTarget = newChangeAction(ctx, "CA-T-early-target");
		String lateSource = newChangeAction(ctx, "CA-T-late-source");
		String lateTarget = newChangeAction(ctx, "CA-T-late-target");
		String early = revisionWithChanges(ctx, "CR-T-early", earlySource, "{\"version\":\"1.0\",\"local\":[{\"" + earlySource + "\":[]}]}");
		String late = revisionWithChanges(ctx, "CR-T-late", lateSource, "{\"version\":\"1.0\",\"local\":[{\"" + lateSource + "\":[]}]}");

		// The same transfer is run twice on separate revisions, once with Early completion and
		// once with Late.
		services(ctx).updateCfgRevEffAfterTransferOfRealizedChanges(ctx, earlySource, earlyTarget, CART, completionSetting.Early);
		services(ctx).updateCfgRevEffAfterTransferOfRealizedChanges(ctx, lateSource, lateTarget, CART, completionSetting.Late);

		assertTrue(select(ctx, early, "attribute[" + LOCAL + "]").contains(earlyTarget));
		assertTrue(select(ctx, early, "attribute[" + FULL + "]").contains(earlyTarget));
		// With Late, the target does not enter the specification, which keeps only the source.
		assertEquals(lateSource, select(ctx, late, "attribute[" + FULL + "]"));
	}

	@Test
	void checkForCfgRevUpdatesWaitsForItsActivation() throws Exception {
		Context ctx = TestServer.context();
		String revision = revisionWithChanges(ctx, "CR-T-realized", CA_1, "{\"version\":\"1.0\",\"local\":[{\"" + CA_1 + "\":[]}]}");
		RealizedForCPID realized = new RealizedForCPID(CART);
		// The impact records that CA_1 realizes HANDLE_1 under the cart.
		realized.addImpact(CA_1, HANDLE_1, "VPMInstance", 2, true);

		ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx).getConfigurationRevisionRealizedUpdate(ctx).checkForCfgRevUpdates(ctx, List.of(realized));

		// without CGE_ActivateRealizedUpdate in the environment no update job starts
		assertEquals("{" + HANDLE_1 + "=false}", services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1), revision).toString());
		// The specification is also unchanged.
		assertEquals(CA_1, select(ctx, revision, "attribute[" + FULL + "]"));
	}

	@Test
	void theRealizedUpdateJobUpdatesTheOpenRevisionsOfTheRootHoldingTheChange() throws Exception {
		Context ctx = TestServer.context();
		String local = "{\"version\":\"1.0\",\"local\":[{\"" + CA_1 + "\":[]}]}";
		String revision = revisionWithChanges(ctx, "CR-T-realizedJob", CA_1, local);
		// Three revisions are made: an open one and a released one both defined by CA_1, and an
		// open one defined by CA_3.
		String released = revisionWithChanges(ctx, "CR-T-realizedJob-released", CA_1, local);
		MQLCommand.exec(ctx, "modify bus $1 current $2", released, "Released");
		String other = revisionWithChanges(ctx, "CR-T-realizedJob-other", CA_3, "{\"version\":\"1.0\",\"local\":[{\"" + CA_3 + "\":[]}]}");
		RealizedForCPID realized = new RealizedForCPID(CART);
		realized.addImpact(CA_1, HANDLE_1, "VPMInstance", 2, true);

		// the job program as the platform starts it, by its name
		Class<?> program = Class.forName("ConfigurationRevisionUpdateRealized");
		program.getMethod("cfgRevUpdateRealized", Context.class, Map.class).invoke(program.getDeclaredConstructor().newInstance(), ctx,
				Map.of("mapOfDetails", List.of(realized)));

		assertEquals("{" + HANDLE_1 + "=true}", services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1), revision).toString());
		// The update adds HANDLE_1 to the open CA_1 revision and adds CA_2 to its specification.
		assertEquals(CA_1 + "," + CA_2, select(ctx, revision, "attribute[" + FULL + "]"));
		// The released revision and the revision of another change gain no photo, and the released
		// specification is unchanged.
		for (String untouched : List.of(released, other)) {
			assertEquals("{" + HANDLE_1 + "=false}", services(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1), untouched).toString());
		}
		assertEquals(CA_1, select(ctx, released, "attribute[" + FULL + "]"));
	}
}
