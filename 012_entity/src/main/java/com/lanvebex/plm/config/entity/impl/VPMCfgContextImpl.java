/*
 * Attaches a list of models to a configuration context with one semantic relation and reports a
 * status for each model. attachFinalListOfModels builds one path per model id and creates a single
 * CFG_AttachedModel relation from this context in one call. It then writes ATTACHED for every
 * model into the caller's status map, or ERROR for every model if anything fails.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

/**
 * Modeler class for VPMCfgContext
 */
public class VPMCfgContextImpl extends ConfiguredConnectionBaseImpl {

	/**
	 * 
	 * @param context
	 * @param idORpid
	 * @throws Exception
	 */
	public VPMCfgContextImpl(Context context, String idORpid) throws Exception {
		super(context, idORpid, "VPMCfgContext");
		ConfigTrace.TraceIn("ConfigExpressionModeler", "VPMCfgContextImpl");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	public void attachFinalListOfModels(Context context, List<String> listOfFinalModelPID, HashMap<String, String> m_ModelPIDToStatus) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "attachFinalListOfModels");

		ISRService sRServices = SemanticRelationsServices.getSRServices();
		try {
			List<PathHolder> listOfPathHolder = new ArrayList<PathHolder>();

			for (String strModelPID : listOfFinalModelPID) {
				// Now attach
				// retrieve the model for the attachment
				PathHolder phModel = new PathHolder(new String[] { strModelPID });
				ConfigTrace.Trace("ConfigExpressionModeler", "attaching model : " + strModelPID);

				// on ajoute à la lsite des holder
				listOfPathHolder.add(phModel);

			}

			// All models go into one SRHolder, so creation succeeds or fails for the whole list,
			// and these models never end up with mixed statuses.
			SRHolder anSrHolder = new SRHolder(listOfPathHolder, "Reference", "CFG_AttachedModel");

			sRServices.createSR(context, new Oxid(getPhysicalId(context), "VPMCfgContext", BaseKind.businessobject), anSrHolder);

			// Fill the status
			if (null != m_ModelPIDToStatus) {
				for (String strModelPID : listOfFinalModelPID) {
					m_ModelPIDToStatus.put(strModelPID, IConfiguredEntity.AttachStatus.ATTACHED.toString());
				}

			} // end if not null
		} catch (Exception e) {
			// The exception is traced and not rethrown, so the status map is the only way a caller
			// learns of the failure; with a null map the failure leaves no result.
			ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);

			// Fill the status
			if (null != m_ModelPIDToStatus) {
				for (String strModelPID : listOfFinalModelPID) {
					m_ModelPIDToStatus.put(strModelPID, IConfiguredEntity.AttachStatus.ERROR.toString());
				}

			} // end if not null

		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

}
