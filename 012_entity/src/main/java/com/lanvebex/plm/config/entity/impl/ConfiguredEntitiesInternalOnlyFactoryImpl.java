/*
 * Builds a configured-entity wrapper for a reference, choosing the implementation from what
 * TypeServices reports about argidentifier. The IRPC check is tried first and the ER check only if
 * it fails, so a type that passes both gets the IRPC-kind object. A null result means the type
 * matched neither check, or the built object reported itself not configurable.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesInternalOnlyFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.modeler_services.TypeServices;

import matrix.db.Context;

public class ConfiguredEntitiesInternalOnlyFactoryImpl implements IConfiguredEntitiesInternalOnlyFactory
{
	public ConfiguredEntitiesInternalOnlyFactoryImpl()throws Exception
	{
	}

	/**
	 * Returns a ConfiguredEntityVPLM for IRPC-configurable types or a ConfiguredEntityCBP for
	 * ER-configurable ones, else null. Callers must handle null rather than an exception for
	 * non-configurable references.
	 */
	public IConfiguredEntity CreateConfiguredEntity(Context context,
			String argentityPhysicalId, String argorigin, String argidentifier,
			String argcomments, String argreserved, String argtitle,
			String argboPolicy, String argboState, String argboType,
			String argboDescription, String argboVaultName,
			String argCreatorName, String argOwnerName, String argPathName)throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "CreateConfiguredEntity");
		IConfiguredEntity retObject = null;
		if (TypeServices.isReferenceTypeIRPCConfigurable(context,
				argidentifier)) {
			// The VPLM object gets the creator, owner, state, description and vault arguments,
			// none of which reach the CBP object below.
			retObject = (IConfiguredEntity) new ConfiguredEntityVPLM(context,
					argentityPhysicalId, argorigin, argidentifier, argcomments,
					argreserved, argtitle, argboType, argboState, argboDescription,
					argboVaultName, argCreatorName, argOwnerName,
					argPathName, argboType);
			// A type-level match is not enough: the instance's own isConfigurable answer can still
			// downgrade the result to null.
			if (!retObject.isConfigurable()) {
				retObject = null;
				ConfigTrace.Trace("ConfigExpressionModeler",
						"This reference is not IRPC configurable");
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"This reference is IRPC configurable");
			}
		} else if (TypeServices.isReferenceTypeERConfigurable(context,
				argidentifier)) {
			// The CBP object receives the policy and path but none of the state, vault, creator or
			// owner arguments.
			retObject = (IConfiguredEntity) new ConfiguredEntityCBP(
					context, argentityPhysicalId, argorigin, argidentifier,
					argcomments, argreserved, argtitle, argboPolicy,
					argPathName, argboType);
			if (!retObject.isConfigurable()) {
				retObject = null;
				ConfigTrace.Trace("ConfigExpressionModeler",
						"This reference is not ER configurable");
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"This reference is ER configurable");
			}

		}

		// Reached on every non-exception path, so each TraceIn is paired with a TraceOut even when
		// null is returned.
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return retObject;
	}
}
