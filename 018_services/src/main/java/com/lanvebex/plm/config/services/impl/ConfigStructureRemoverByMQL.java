/*
 * Checks that each input business object and relationship exists by physical id, then hands the
 * cleanup of configuration data to one of two cleaners and returns the physical ids that cleaner
 * reports as impacted. Validation and the optional change check run in a user agent context block.
 * The cleaner is chosen from the type read from the input business objects. In check mode the call
 * fails early if any input instance is under a Change Action. Every exception is traced under the
 * caller's trace key and rethrown as a CfgException.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureRemoverAPI;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.mql.ConfigMQL;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.HashSet;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;

public class ConfigStructureRemoverByMQL implements IConfigStructureRemoverAPI {
	private ConfigStructureRemoverInternal remover;
	private ConfigMQL mql;
	/**
	 * Kept in a field so areAnyInstancesUnderChange can open the same trace as the public entry
	 * point.
	 */
	private String traceKey;

	@Override
	public String[] cleanConfigurationDataInfo(String traceKey, Context context, BusinessObject[] inputBus,
			Relationship[] inputCnx, boolean isCheckMode) throws CfgException {
		try (ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)) {
			try {
				this.traceKey = traceKey;
				Set<String> busPids = new HashSet<>();
				Set<String> cnxPids = new HashSet<>();

				mql = ConfigMQL.getMQL(context);
				String type = "";
				try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context)) {
					for (BusinessObject bus : inputBus) {
						String inId = bus.getPhysicalId(context);
						traceFile.trace("  " + inId
								+ ConfigStructureRemoverInternal.formatMessage(mql, inId, BaseKind.businessobject, ""));
						// An unknown id aborts the whole call before any cleaner runs, so nothing
						// is modified.
						if (!mql.printBus(inId).selectExists().dump().execBool()) {
							throw new Exception("Invalid physicalID for reference: " + inId);
						}
						busPids.add(inId);
						// Only the first non-empty type read drives the cleaner choice; once it is
						// set, later business objects are not queried for their type.
						if ("".equals(type))
							type = mql.printBus(inId).select("type").dump().exec();
					}
					for (Relationship cnx : inputCnx) {
						String inId = cnx.select(context, "physicalid");
						traceFile.trace("  " + inId
								+ ConfigStructureRemoverInternal.formatMessage(mql, inId, BaseKind.connection, ""));
						// A connection counts as invalid when printing its id returns an empty
						// string.
						if (mql.printConnection(inId).selectId().dump().exec().isEmpty()) {
							throw new Exception("Invalid physicalID for relationship " + inId);
						}
						cnxPids.add(inId);
					}

					// Outside check mode the short-circuit skips the change lookup entirely.
					if (isCheckMode && areAnyInstancesUnderChange(context, cnxPids)) {
						throw new Exception("Check mode: at least one instance is under Change Action");
					}
				}

				// A type starting with "VPMCfg" selects the IRPC cleaner without calling
				// TypeServices; any other type falls back to the ER cleaner unless TypeServices
				// reports it as IRPC configurable.
				boolean isIRPC = type.startsWith("VPMCfg") || TypeServices.isReferenceTypeIRPCConfigurable(context, type);
				traceFile.trace("Selecting the " + (isIRPC ? "IRPC" : "ER") + " cleaner");
				remover = isIRPC ? new ConfigStructureRemoverIRPC() : new ConfigStructureRemoverER();
				remover.cleanConfiguration(traceKey, context, busPids, cnxPids, isCheckMode);
				// The report must be read before clearLists, which empties the maps printReport
				// draws its ids from; reversing the two calls would return an empty array.
				Set<String> impactedPids = remover.printReport();
				remover.clearLists();
				return impactedPids.toArray(new String[impactedPids.size()]);

			} catch (Exception exp) {
				// Any exception, including a CfgException thrown by the cleaner, is wrapped again
				// with ErrorCleanConfigurationDataInfo.
				traceFile.trace(exp);
				throw new CfgException(exp, EnumCfgException.ErrorCleanConfigurationDataInfo);
			}
		}
	}

	/**
	 * Returns true on the first input connection whose filterable reports a change; a null
	 * filterable is treated as not under change.
	 */
	private boolean areAnyInstancesUnderChange(Context context, Set<String> cnxPids) throws Exception {
		try (ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)) {
			INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
			IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory
					.getConfigFilterablesFactory(context);
			for (String cnxPid : cnxPids) {
				Relationship cnx = new Relationship(cnxPid);
				IConfigNavFilterable filterable = filterablesFactory.createFilterable(context,
						navBusProvider.createNavBusConnection(context, cnx));
				if (filterable != null && filterable.hasChange(context)) {
					traceFile.trace("Instance '" + cnxPid + "' is under Change Action");
					return true;
				}
			}
			return false;
		}
	}

}
