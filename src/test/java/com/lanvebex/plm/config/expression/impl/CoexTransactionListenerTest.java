/*
 * Runs the coexistence commit listeners through real transactions on the test server. Helpers
 * write coexistence attributes inside a started transaction and then commit, so the listeners run
 * during commit. The tests then check the result, or check that a failing listener turns the
 * commit into a MatrixException, with the transaction ended and its writes gone. Instance
 * fixtures, the Leader session and the set, store and read helpers come from
 * ConfigEffectivityMasterExpressionImplTest in the same package.
 */
package com.lanvebex.plm.config.expression.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import testsupport.TestServer;

/**
 * The coexistence listeners, which the seed names and the kernel registers at load as the platform registers them (by
 * class, built with their no-argument constructor): on commit they move the hex-coded coexistence expressions into the modeler.
 */
class CoexTransactionListenerTest {

	static final String COLOR = "5EED0000000000000000000000000011";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";

	/**
	 * Encodes each char as its code in uppercase hex, with at least two digits: "Ab" gives "4162".
	 * Chars above 0xFF give more than two digits and break the two-per-char layout.
	 */
	static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(String.format("%02X", (int) c));
		return sb.toString();
	}

	/**
	 * Applicability in the plain ConfigChange domain that chooses one option of the Color feature.
	 * The tests pass it through hex before storing it.
	 */
	static String applicability(String option) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature PID=\"" + COLOR + "\"><Option PID=\"" + option
				+ "\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	}

	/** Creates, in a transaction, a change action carrying a coexistence applicability, then commits. */
	static String commitChangeAction(Context ctx, String name, String coexApplicability) throws Exception {
		// The transaction opened here stays open through the writes below, and the listeners run
		// when it commits.
		ctx.start(true);
		BusinessObject ca = new BusinessObject("Change Action", name, "-", "vplm");
		ca.create(ctx, "Fasttrack Change");
		String pid = ca.getPhysicalId(ctx);
		// One command adds both interfaces. The applicability interface gets publication status
		// Unpublished, and the coexistence interface gets the given text.
		MQLCommand.exec(ctx, "modify bus $1 add interface $2 $3 $4 add interface $5 $6 $7", pid, "Applicability Expression",
				"Publication Status", "Unpublished", "CoexApplicabilityExpression", "CoexApplicabilityExpression.CoexApplicabilityExpr",
				coexApplicability);
		// If a listener fails, commit throws and the pid is never returned.
		ctx.commit();
		return pid;
	}

	@Test
	void applicabilityOfAChangeActionIsSetOnCommit() throws Exception {
		Context ctx = TestServer.context();
		String ca = commitChangeAction(ctx, "exm-coex-" + UUID.randomUUID(), hex(applicability(RED)));
		// The change action is read back from the database. Finding RED in its XML applicability
		// shows that the hex-coded value reached it on commit.
		String xml = ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(ctx, ca)
				.getXMLApplicabilityExpression(ctx);
		assertTrue(xml.contains(RED), xml);
		assertFalse(ctx.isTransactionActive());
	}

	@Test
	void unsetOnAChangeActionAbortsTheTransaction() throws Exception {
		Context ctx = TestServer.context();
		String name = "exm-coex-" + UUID.randomUUID();
		// "<UNSET>" is refused on a change action, so the commit throws.
		MatrixException e = assertThrows(MatrixException.class, () -> commitChangeAction(ctx, name, "<UNSET>"));
		assertTrue(e.getMessage().contains("Cannot unset expression on Change Action"), e.getMessage());
		// the change action created in the aborted transaction is gone
		assertFalse(ctx.isTransactionActive());
		// The query by exact name finds nothing, so the change action created in the aborted
		// transaction does not exist.
		assertEquals("", MQLCommand.exec(ctx, "temp query bus $1 $2 $3 select $4 dump $5", "Change Action", name, "*", "physicalid", "|"));
		// The wildcard query does return rows, so the empty answer above comes from the abort and
		// not from a broken query.
		assertFalse(MQLCommand.exec(ctx, "temp query bus $1 $2 $3 select $4 dump $5", "Change Action", "*", "*", "physicalid", "|").isEmpty());
	}

	/** Adds the coexistence interface with the given expressions to the instance in a transaction, then commits. */
	static void commitCoexEffectivity(Context ctx, String instance, String variant, String evolution) throws Exception {
		// Both expressions are written by a single command before commit.
		ctx.start(true);
		MQLCommand.exec(ctx, "modify connection $1 add interface $2 $3 $4 $5 $6", instance, "CoexEffectivityExpression",
				"CoexEffectivityExpression.VariantExpression", variant, "CoexEffectivityExpression.EvolutionExpression", evolution);
		ctx.commit();
	}

	@Test
	void variantMarkedUnsetIsUnsetOnCommitAndTheEvolutionStays() throws Exception {
		// Uses the Leader session in sync mode; structure holds the reference PID, then the
		// instance PID.
		Context ctx = ConfigEffectivityMasterExpressionImplTest.leader();
		String[] structure = ConfigEffectivityMasterExpressionImplTest.configuredInstance(ctx);
		ConfigEffectivityMasterExpressionImpl expression = ConfigEffectivityMasterExpressionImplTest.expression(ctx, structure);
		assertTrue(expression.setExpressions(ctx, new CfgExpressionDomain[] {
				CfgExpressionDomain.set(ConfigEffectivityMasterExpressionImplTest.variant(RED), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT),
				CfgExpressionDomain.set(ConfigEffectivityMasterExpressionImplTest.evolution(BIKE_V1), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
		// After this store the instance holds both domains before the coexistence commit.
		ConfigEffectivityMasterExpressionImplTest.store(ctx, structure[1], expression);

		// The variant is marked "<UNSET>" and the evolution is empty. Afterwards only the
		// evolution domain is valuated, so an empty evolution leaves the stored one alone.
		commitCoexEffectivity(ctx, structure[1], "<UNSET>", "");
		IFilterableExpression read = ConfigEffectivityMasterExpressionImplTest.effectivity(ctx, structure[1]);
		assertEquals(List.of(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION), Arrays.asList(read.getValuatedDomains(ctx)));
	}

	@Test
	void variantOfAnInstanceNeedsItsModelAttachedWhichTheLicenceRefusesAndTheCommitIsAborted() throws Exception {
		Context ctx = ConfigEffectivityMasterExpressionImplTest.leader();
		String[] structure = ConfigEffectivityMasterExpressionImplTest.configuredInstance(ctx);
		// A hex-coded variant makes the commit fail with a message that names the reference PID,
		// structure[0].
		MatrixException e = assertThrows(MatrixException.class, () -> commitCoexEffectivity(ctx, structure[1],
				hex(ConfigEffectivityMasterExpressionImplTest.variant(RED)), ""));
		assertTrue(e.getMessage().contains("Failed to attach Model on reference : " + structure[0]), e.getMessage());
		assertFalse(ctx.isTransactionActive());
		// The interface is absent after the abort, so none of the aborted writes remain.
		assertEquals("FALSE", MQLCommand.exec(ctx, "print connection $1 select $2 dump", structure[1], "interface[CoexEffectivityExpression]"));
	}
}
