package com.lanvebex.plm.configrevision;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * The seeded cart structure of the configuration revision tests (stubs/seed-data.txt), and
 * the configuration revisions a test makes for itself.
 */
public final class ConfigRevisionTestData {

	public static final String CART = "5EED0000000000000000000000007001";
	public static final String HANDLE = "5EED0000000000000000000000007002";
	public static final String HANDLE_1 = "5EED0000000000000000000000007011";
	public static final String BASKET_1 = "5EED0000000000000000000000007012";
	public static final String BASKET_2 = "5EED0000000000000000000000007013";
	public static final String HANDLE_2 = "5EED0000000000000000000000007014";
	public static final String FAMILY = "5EED0000000000000000000000007021";
	/** In work, without content. */
	public static final String OPEN_REVISION = "5EED0000000000000000000000007031";
	/** Released, with Basket.2 in its content. */
	public static final String RELEASED_REVISION = "5EED0000000000000000000000007032";
	/** In work: Handle.1 and Basket.1. */
	public static final String CA_1 = "5EED0000000000000000000000007041";
	/** Complete: Basket.1. */
	public static final String CA_2 = "5EED0000000000000000000000007042";
	/** Cancelled: Handle.2. */
	public static final String CA_3 = "5EED0000000000000000000000007043";

	private ConfigRevisionTestData() {
	}

	/** A new configuration revision of the cart, in the given state. */
	public static String newRevision(Context ctx, String name, String state) throws Exception {
		BusinessObject revision = new BusinessObject("ConfiguredBaseline", name, "A", "vplm");
		revision.create(ctx, "Configuration Baseline");
		String pid = revision.getPhysicalId(ctx);
		MQLCommand.exec(ctx, "modify bus $1 current $2", pid, state);
		MQLCommand.exec(ctx, "add connection $1 from $2 to $3", "isVersionOf", pid, FAMILY);
		return pid;
	}

	/** A new instance of the handle in the cart. */
	public static String newInstance(Context ctx) throws Exception {
		return MQLCommand.exec(ctx, "add connection $1 from $2 to $3 select $4 dump $5", "VPMInstance", CART, HANDLE, "physicalid", "|");
	}

	public static String select(Context ctx, String pid, String select) throws Exception {
		return MQLCommand.exec(ctx, "print bus $1 select $2 dump $3", pid, select, "|");
	}
}
