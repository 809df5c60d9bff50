/*
 * Shared state and helpers for the two cleaners: an MQL handle, the trace key, the check mode
 * flag, and two maps from physical id to a report line. A subclass sets traceKey, calls init, and
 * then fills the maps as it writes. Its caller reads printReport before calling clearLists.
 * Because the maps are keyed by physical id, a later entry for the same id replaces the earlier
 * message.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureMDD;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.lanvebex.vplm.config.util.mql.ConfigMQL;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public abstract class ConfigStructureRemoverInternal implements IConfigStructureMDD {
	protected ConfigMQL mql;
	protected boolean checkMode = false;
	protected String traceKey;
	/**
	 * put overwrites, so only the last action recorded for a physical id appears in the report.
	 */
	protected Map<String, String> impactedReferences = new HashMap<>();
	protected Map<String, String> impactedInstances = new HashMap<>();

	protected abstract void cleanConfiguration(String mTraceKey, Context ctx, Set<String> busIds, Set<String> cnxIds,
			boolean isCheckMode) throws CfgException;

	/**
	 * For a business object with message "Deleted" the result is " : " plus the type, name and
	 * revision joined by spaces, then " : Deleted". A null or empty message adds nothing after the
	 * type part.
	 */
	public static String formatMessage(ConfigMQL mql, String pid, BaseKind kind, String message) {
		if (!ConfigUtil.isNullOrEmpty(message)) {
			message = " : " + message;
		}
		if (kind == BaseKind.businessobject) {
			return " : " + mql.printBus(pid).selectTNR().dump(" ").exec() + message;
		} 
		return " : " + mql.printConnection(pid).select("type").dump().exec() + message;
	}

	public void clearLists() {
		impactedReferences.clear();
		impactedInstances.clear();
	}

	protected void init(Context context) {
		clearLists();
		// Uses the traceKey field, which must already be set.
		mql = ConfigMQL.getMQL(context, true).setTraceKey(traceKey);
	}

	protected void resetAttributes(Context context, BaseKind kind, String pid, Map<String, String> mqlArgs) {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			Map<String, String> varParam = new HashMap<>();
			traceFile.trace("pid: " + pid);
			// Only attributes present on the object are written; if none of the requested ones
			// exist, nothing is modified and no report entry is made.
			Set<String> attrList = mql.print(kind.name(), pid).select("attribute").dumpPipe().execSet();
			for (String attrKey : mqlArgs.keySet()) {
				if (attrList.contains(attrKey)) {
					traceFile.trace("Preparing to set " + attrKey + " at " + mqlArgs.get(attrKey));
					varParam.put(attrKey, mqlArgs.get(attrKey));
				}
			}
			if (varParam.isEmpty())
				return;

			traceFile.trace("Writing attributes values for " + pid);
			// All matching attributes are written in one modify call.
			mql.modify(kind.name(), pid).attribute(varParam).exec();

			if (kind == BaseKind.businessobject) {
				impactedReferences.put(pid,
						formatMessage(mql, pid, kind, "Modify attributes: " + varParam.toString()));

			} else {
				impactedInstances.put(pid,
						formatMessage(mql, pid, kind, "Modify attributes: " + varParam.toString()));
			}
		}
	}

	/**
	 * Returns the union of both maps' keys, so an id present in both maps is counted once.
	 */
	public Set<String> printReport() {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			Set<String> impactedPids = new HashSet<>();
			traceFile.trace("==============================================");
			// The subclass label distinguishes ER and IRPC lines in the trace.
			String msg = getType();
	
			traceFile.trace("Impacted " + msg + " references: " + impactedReferences.size());
			for (Map.Entry<String, String> entry : impactedReferences.entrySet()) {
				traceFile.trace("  " + entry.getKey() + entry.getValue());
				impactedPids.add(entry.getKey());
			}
	
			traceFile.trace("-------------------");
			
			traceFile.trace("Impacted " + msg + " instances : " + impactedInstances.size());
			for (Map.Entry<String, String> entry : impactedInstances.entrySet()) {
				traceFile.trace("  " + entry.getKey() + entry.getValue());
				impactedPids.add(entry.getKey());
			}
			traceFile.trace("==============================================");
			return impactedPids;
		}
	}

	public abstract String getType();
}
