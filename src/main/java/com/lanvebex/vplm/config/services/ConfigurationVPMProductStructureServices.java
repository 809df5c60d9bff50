/*
 * Finds the policy of each configuration connection type by asking the schema through MQL and
 * keeping the first name of the answer. The four public getters differ only in the type name and
 * all go through getPolicyOfType, which turns both a failed query and an empty answer into a
 * CfgException with ErrorConfigDataModel.
 */
package com.lanvebex.vplm.config.services;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * Names of the product structure around configuration: the policies of the configuration
 * connections (VPMCfgContext, VPMCfgConfiguration, VPMCfgInstanceConfiguration, VPMCfgEffectivity),
 * read from the schema: the first policy that governs the type.
 */
public class ConfigurationVPMProductStructureServices {

	private static final String TRACE_KEY = "ConfigExpressionModeler";

	public static String getContextPolicy(Context context) throws CfgException {
		return getPolicyOfType(context, "VPMCfgContext");
	}

	public static String getConfigurationConnectionPolicy(Context context) throws CfgException {
		return getPolicyOfType(context, "VPMCfgConfiguration");
	}

	public static String getStaticMappingConnectionPolicy(Context context) throws CfgException {
		return getPolicyOfType(context, "VPMCfgInstanceConfiguration");
	}

	public static String getEffectivityConnectionPolicy(Context context) throws CfgException {
		return getPolicyOfType(context, "VPMCfgEffectivity");
	}

	private static String getPolicyOfType(Context context, String iType) throws CfgException {
		String answer;
		try {
			// The dump separator makes the answer a list of policy names split by "|"; for an
			// answer "P1|P2", P1 is kept.
			answer = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[] { iType, "policy", "|" });
		} catch (Exception e) {
			throw new CfgException(e, EnumCfgException.ErrorConfigDataModel, "Unable to read the policies of the type " + iType);
		}
		// A null answer counts as empty, so it ends in the no-policy exception.
		String policy = answer == null ? "" : answer.trim();
		if (policy.contains("|"))
			policy = policy.substring(0, policy.indexOf('|'));
		ConfigTrace.Trace(TRACE_KEY, "policy of " + iType + " : " + policy);
		if (policy.isEmpty())
			throw new CfgException(EnumCfgException.ErrorConfigDataModel, "No policy governs the type " + iType);
		return policy;
	}
}
