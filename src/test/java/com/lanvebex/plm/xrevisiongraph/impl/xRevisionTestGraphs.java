package com.lanvebex.plm.xrevisiongraph.impl;

import com.calnera.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Test data of the xRevision tests, written through the kernel API: graphs (a master and its
 * revisions, each evolving from the one before), scopes and references.
 */
public final class xRevisionTestGraphs {

	private xRevisionTestGraphs() {
	}

	public static String object(Context ctx, String type, String name, String revision, String policy) throws Exception {
		DomainObject object = new DomainObject();
		object.createObject(ctx, type, name, revision, policy, ctx.getSession().getVault());
		return object.getInfo(ctx, "physicalid");
	}

	public static String connect(Context ctx, String relationship, String from, String to) throws Exception {
		return MQLCommand.exec(ctx, "add connection $1 from $2 to $3 select $4 dump $5", relationship, from, to, "physicalid", "|").trim();
	}

	/** A graph master and its revisions: ids[0] is the master, ids[1..] the revisions in order. */
	public static String[] graph(Context ctx, String name, String... revisions) throws Exception {
		String[] ids = new String[revisions.length + 1];
		ids[0] = object(ctx, "GenericPLMItem", name, revisions[0], "xRevisionElement");
		for (int i = 0; i < revisions.length; i++) {
			ids[i + 1] = object(ctx, "xRevisionElement", name, revisions[i], "xRevisionElement");
			connect(ctx, "isVersionOf", ids[i + 1], ids[0]);
			if (i > 0) {
				connect(ctx, "Main Derived", ids[i], ids[i + 1]);
			}
		}
		return ids;
	}

	/** Makes scopePID (of type scopeType) the scope of the graph master. */
	public static String scope(Context ctx, String master, String scopePID, String scopeType) throws Exception {
		String rel = connect(ctx, "xRevisionScope", master, master);
		MQLCommand.exec(ctx, "mod connection $1 $2 $3 $4 $5", rel, "xRevisionRelBase.targetPID", scopePID, "xRevisionRelBase.targetType", scopeType);
		return rel;
	}

	public static String reference(Context ctx, String name) throws Exception {
		String id = object(ctx, "VPMReference", name, "A.1", "VPLM_SMB_Definition");
		MQLCommand.exec(ctx, "mod bus $1 $2 $3", id, "PLMReference.V_EffectivityKind", "0");
		return id;
	}

	public static String print(Context ctx, String id, String select) throws Exception {
		return MQLCommand.exec(ctx, "print bus $1 select $2 dump $3", id, select, "|").trim();
	}
}
