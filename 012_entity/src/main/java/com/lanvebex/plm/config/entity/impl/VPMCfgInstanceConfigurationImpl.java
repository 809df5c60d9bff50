/*
 * Represents an instance configuration business object of type "VPMCfgInstanceConfiguration".
 * setAttributes gives it its name and external id. createSemanticRelations links it to the
 * top-most configured context with role CFG_ConfiguredInstance, then to a product configuration
 * with role CFG_SelectedConfiguration. The two relations are created one after the other. If the
 * second fails, the exception is rethrown and this method does not remove the first.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * 
 * VPMCfgInstanceConfiguration Implementation object
 * 
 * 
 */

public class VPMCfgInstanceConfigurationImpl extends ConfiguredConnectionBaseImpl {

	public VPMCfgInstanceConfigurationImpl (Context iContext, String pid) throws Exception {


		// Passes the fixed type name, which the superclass keeps as connectionBaseType and which
		// is used when building the first relation's Oxid.
		super (iContext, pid, "VPMCfgInstanceConfiguration");
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "VPMCfgInstanceConfigurationImpl");


		ConfigTrace.TraceOut ("ConfigExpressionModeler");

	}

	public void setAttributes (Context iContext, String iPC_ExternalId) throws Exception
	{
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "setAttributes");

		// The same external id value is used both as the object name and as the PLM_ExternalID
		// attribute.
		setName (iContext, iPC_ExternalId);


		//--------------------------------------------------------------------------------------
		// Set the external id
		//--------------------------------------------------------------------------------------
		// PLMEntity.PLM_ExternalID
		this.setAttribute (iContext, "PLMEntity.PLM_ExternalID", iPC_ExternalId);


		ConfigTrace.TraceOut ("ConfigExpressionModeler");

	}


	public void createSemanticRelations (Context iContext,
			String iPIDTopMostConfiguredContext,
			IProductConfiguration iPCreferenceConfiguredObject) throws Exception {
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "createSemanticRelations");


		ISRService isrService = SemanticRelationsServices.getSRServices ();

		// setup link to the top most context.
		try {

			List ltPathHolder = new ArrayList();
			// A one-element path that points directly at the top-most configured context's
			// physical id.
			ltPathHolder.add (new PathHolder (new String[] {iPIDTopMostConfiguredContext}));

			SRHolder srHolder = new SRHolder(ltPathHolder, "Reference7", "CFG_ConfiguredInstance");

			// The source Oxid is built locally from this object's physical id, its base type and
			// the business object kind.
			isrService.createSR(iContext, new Oxid(getPhysicalId (iContext), connectionBaseType, BaseKind.businessobject ), srHolder);

		}
		catch (Exception e) {	
			ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : " + e);

			ConfigTrace.TraceOut ("ConfigExpressionModeler");
			// Rethrown after balancing the trace, so the second relation is not attempted.
			throw e;		
		}

		// Connect to the PC reference
		String sPIDConfiguration = iPCreferenceConfiguredObject.getPhysicalId (iContext);
		try {

			List ltPathHolder = new ArrayList();
			// The target is the product configuration's physical id, obtained from the passed
			// object.
			ltPathHolder.add (new PathHolder (new String[] {sPIDConfiguration}));

			SRHolder srHolder = new SRHolder(ltPathHolder, "Reference4", "CFG_SelectedConfiguration");

			// Here the source Oxid comes from the Oxid service, from the physical id and kind,
			// rather than being built from the type name.
			isrService.createSR(iContext,
					IdentificationServicesProvider.getOxidService().getOxidFromPidAndKind(iContext, getPhysicalId (iContext), BaseKind.businessobject),
					srHolder);

		}
		catch (Exception e) {	
			ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : " + e);

			ConfigTrace.TraceOut ("ConfigExpressionModeler");
			throw e;		
		}

		ConfigTrace.TraceOut ("ConfigExpressionModeler");

	}
}
