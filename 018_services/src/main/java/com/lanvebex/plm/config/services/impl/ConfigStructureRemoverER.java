/*
 * Cleaner for the ER case. It first gathers data in a user agent context block: input connections
 * carrying the Effectivity Framework interface and their Effectivity Usage connections, plus input
 * business objects carrying the ConfiguredReference interface and their Configuration Context
 * connections and paths. Outside check mode it then removes those interfaces, deletes the gathered
 * connections and removes the paths. In check mode only the gathering runs, so the report maps
 * stay empty.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Path;

public class ConfigStructureRemoverER extends ConfigStructureRemoverInternal {

	@Override
	protected void cleanConfiguration(String mTraceKey, Context context, Set<String> busPids, Set<String> cnxPids,
			boolean isCheckMode) throws CfgException {
		try (ConfigTrace traceFile = ConfigTrace.getInstance(mTraceKey)) {
			this.traceKey = mTraceKey;

			// init reads the traceKey field to build the MQL handle, so the assignment above must
			// come first; it also clears report entries left by an earlier call.
			init(context);
			Set<String> linkConfigurationConnectionPids = new HashSet<>();
			Set<String> linkConfigurationBusPids = new HashSet<>();
			Set<String> disconnectCnxPids = new HashSet<>();
			Set<String> disconnectPathPids = new HashSet<>();

			try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context)) {
				for (String cnxPid : cnxPids) {
					// Get connections having EF interface to remove
					String[] cnxInterfaces = mql.printConnection(cnxPid).select("interface").dumpPipe().execArray();
					for (String cnxIntfName : cnxInterfaces) {
						if ("Effectivity Framework".equals(cnxIntfName)) {
							linkConfigurationConnectionPids.add(cnxPid);
						}
					}

					// Get Effectivity instances to remove of the rel
					disconnectCnxPids.addAll(mql.printConnection(cnxPid).select("frommid[Effectivity Usage].physicalid")
							.dumpPipe().execList());
				}

				for (String busPid : busPids) {
					// Get bus having CR interface to remove
					String[] busInterfaces = mql.printBus(busPid).select("interface").dumpPipe().execArray();
					for (String busIntfName : busInterfaces) {
						if ("ConfiguredReference".equals(busIntfName)) {
							linkConfigurationBusPids.add(busPid);
						}
					}

					// Get Paths to remove of from the Context instances
					disconnectPathPids.addAll(
							mql.printBus(busPid).select().paths("Configuration Context", ".path.id").dumpPipe().execList());

					// Get Context instances to remove of the rel
					disconnectCnxPids
							.addAll(mql.printBus(busPid).select().from("Configuration Context", ".physicalid").dumpPipe().execList());
				}
			}

			// All writes are skipped in check mode.
			if (!isCheckMode) {
				// Remove the interfaces
				for (String cnxPid : linkConfigurationConnectionPids) {
					impactedInstances.put(cnxPid,
							formatMessage(mql, cnxPid, BaseKind.connection, "Interface Effectivity Framework removed"));
					mql.modifyConnection(cnxPid).remove("interface", "Effectivity Framework").exec();
				}

				for (String busPid : linkConfigurationBusPids) {
					// Removing this bus interface is not recorded in either report map, so these
					// objects do not appear among the returned impacted ids.
					mql.modifyBus(busPid).remove("interface", "ConfiguredReference").exec();
				}

				// Disconnect instances
				for (String cnxPid : disconnectCnxPids) {
					// formatMessage queries the connection's type, so it runs before the delete.
					// The set ensures that a connection gathered through both a relationship and a
					// business object is deleted only once.
					impactedInstances.put(cnxPid, formatMessage(mql, cnxPid, BaseKind.connection, "Disconnected"));
					mql.deleteConnection(cnxPid).exec();
				}

				// Delete Paths
				for (String pathPid : disconnectPathPids) {
					try {
						// A failed path removal is ignored and the remaining paths are still
						// processed.
						Path.remove(context, new String[] { pathPid });
					} catch (Exception e) {
						// failures on path removal are ignored
					}
				}
			}
		}
	}

	@Override
	public String getType() {
		// Label printed by printReport.
		return "ER";
	}

}
