/*
 * Reads and writes the attributes of a configuration object that holds an expression, and turns
 * that expression into an XML filter. setAttributes stores the id, expression definition, compiled
 * form and applying view, and the getters read them back. getFilterExpression chains the steps:
 * getModelCriteria finds the single criteria model through a semantic relation, and a dictionary
 * expression context is built from that model. generateExpressionData then packs the stored
 * expression with the model, and the expression services render one XML filter string. Object
 * identity and attribute access come from ConfiguredConnectionBaseImpl.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.DomainObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import matrix.db.Context;

/**
 * Modeler class for VPMCfgConfiguration
 */
public class VPMCfgConfigurationImpl extends ConfiguredConnectionBaseImpl implements IProductConfiguration {

	/**
	 * Configuration
	 * @param context
	 * @param idORpid
	 * @throws Exception
	 */
	public VPMCfgConfigurationImpl(Context context, String idORpid) throws Exception {
		super(context, idORpid, "VPMCfgConfiguration");
		ConfigTrace.TraceIn("ConfigExpressionModeler", "VPMCfgConfigurationImpl");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * The same id is written as both the object name and PLM_ExternalID. The discipline is fixed
	 * to CfgConfiguration, and the expression definition and compiled form are copied from data
	 * unchecked.
	 */
	public void setAttributes(Context context, String id, IConfigExpressionServices.ExpressionCfgData data, String applyingView) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setAttributes");

		setName(context, id);

		String PLM_ExternalID = "PLMEntity.PLM_ExternalID";
		setAttribute(context, PLM_ExternalID, id);

		setAttribute(context, "VPMCfgCoreExpression.V_Expression", data.exprDefinition);

		setAttribute(context, "VPMCfgConfiguration.V_CompiledExpression", data.exprCompiledForm);

		setAttribute(context, "PLMEntity.V_discipline", "CfgConfiguration");
		setAttribute(context, "VPMCfgConfiguration.V_ApplyingView", applyingView);
		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}

	public String getCompiledForm(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getCompiledForm");
		String strCompiledForm = getAttribute(context, "VPMCfgConfiguration.V_CompiledExpression").getValue();
		ConfigTrace.Trace("ConfigExpressionModeler", "Compiled form : " + strCompiledForm);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return strCompiledForm;
	}

	public String getBinaryExpression(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getBinaryExpression");
		// This stored V_Expression value is what generateExpressionData uses as the expression
		// definition.
		String strBinaryExpression = getAttribute(context, "VPMCfgCoreExpression.V_Expression").getValue();
		ConfigTrace.Trace("ConfigExpressionModeler", "Binary expression : " + strBinaryExpression);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return strBinaryExpression;
	}

	public ConfigurationConstants.ExpressionView getApplyingView(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getApplyingView");

		String strApplyingView = getAttribute(context, "VPMCfgConfiguration.V_ApplyingView").getValue();
		ConfigTrace.Trace("ConfigExpressionModeler", "Applying view : " + strApplyingView);
		ConfigurationConstants.ExpressionView applyingView = null;
		// The stored view is a string code: 1 maps to source, 2 to projected and 3 to current. Any
		// other value, including an empty one, leaves the result null, so callers must handle
		// null.
		if (strApplyingView.equalsIgnoreCase("1")) {
			applyingView = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_SOURCE;
		} else if (strApplyingView.equalsIgnoreCase("2")) {
			applyingView = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_PROJECTED;
		} else if (strApplyingView.equalsIgnoreCase("3")) {
			applyingView = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return applyingView;
	}

	public String getModelCriteria(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getModelCriteria");
		String strModelCriteria = null;
		// The configuration must point to exactly one model through the CFG_CriteriaModelReference
		// role; zero or several raise an exception instead of picking one.
		Collection colMissingModel = ConfiguredConnectionBaseImpl.getPointedObjectsBySRForRole(context, connectionBaseType, getPhysicalId(context),
				"CFG_CriteriaModelReference");

		int nbModels = colMissingModel.size();
		if (nbModels > 1) {
			ConfigTrace.TraceOut("ConfigurationModeler");

			throw new Exception("The Configuration is corrupted. It has more than one Criteria Model");
		} else if (nbModels == 0) {
			ConfigTrace.TraceOut("ConfigurationModeler");

			throw new Exception("The Configuration is corrupted. It has no Criteria Model");
		}
		for (Iterator iterator = colMissingModel.iterator(); iterator.hasNext();) {
			// Each pointed object comes back as a Vector whose first element is the physical id;
			// with exactly one element guaranteed above, the loop runs once.
			Vector pointedObjSinglePID = (Vector) iterator.next();
			strModelCriteria = (String) pointedObjSinglePID.get(0);
		} // end foreach

		ConfigTrace.Trace("ConfigExpressionModeler", "Found Model ID : " + strModelCriteria);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return strModelCriteria;
	}

	///////// FILTER
	public String getFilterExpression(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getFilterExpression");

		String filter = null;

		// These two lists stay index-aligned. vecCriteriaModels holds the model physical id, and
		// criteriaModelsobjectID holds the matching object id read with SELECT_ID. The dictionary
		// service is given the object ids, while the expression data takes the physical ids.
		List<String> vecCriteriaModels = new Vector<String>();
		List<String> criteriaModelsobjectID = new Vector<String>();

		//
		vecCriteriaModels.add(this.getModelCriteria(context)); // Get the Model applying to the configuration
		//

		for (int i = 0; i < vecCriteriaModels.size(); i++) {

			DomainObject obj = new DomainObject(vecCriteriaModels.get(i));
			criteriaModelsobjectID.add(obj.getInfo(context, DomainObject.SELECT_ID));
		}

		ConfigDictionaryServices dictionaryServices = new ConfigDictionaryServices();
		dictionaryServices.useCache(true);
		IConfigExpressionServices.ExpressionContext exprContext = dictionaryServices.generateExpressionContextFromModels(context, criteriaModelsobjectID);

		IConfigExpressionServices.ExpressionCfgData effExpressionData = this.generateExpressionData(context, vecCriteriaModels);

		// A null from generateExpressionData means no expression is stored, and the method then
		// returns null rather than an empty filter.
		if (null == effExpressionData) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The expression data is null, the filter expression is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return filter;
		}
		IConfigExpressionServices exprServices = ConfigServicesToolbox.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context));
		String[] result = null;

		try {
			IConfigExpressionServices.ExpressionCfgData[] values;
			values = new IConfigExpressionServices.ExpressionCfgData[] { effExpressionData };

			// Exactly one expression is passed in, so exactly one non-null XML string must come
			// back; any other shape is turned into an exception.
			result = exprServices.getXMLExpressionForFilter(exprContext, values, true); // context dict + the expression
			if (null == result || 1 != result.length) { // Unexpected result
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Retrieved a not expected array length for the computed XML effectivity expression");
			}
			if (null == result[0]) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Retrieved a null XML expression for effectivity");
			}

		} catch (Exception e) {
			// On any failure, including the two checks above, the context and data are traced for
			// diagnosis and the exception is rethrown unchanged.
			ConfigTrace.Trace("ConfigExpressionModeler", "Expression context : " + exprContext);
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity Expression Data : " + effExpressionData);

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		String xmlExpression = result[0];

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return xmlExpression;

	}

	/**
	 * Generates and preprocess Expression data
	 * 
	 * @param context
	 * @param listOfCfgAttachedObjectID : List of cfg attached object ID
	 * @return expression data, or null when the binary expression is empty
	 */
	private IConfigExpressionServices.ExpressionCfgData generateExpressionData(Context context, List<String> listOfCfgAttachedObjectID) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionData");

		IConfigExpressionServices.ExpressionCfgData effExpressionData = new IConfigExpressionServices.ExpressionCfgData();

		// This set of attached dictionaries is unordered, so the same ids are also appended in
		// their given order to listOfOrderedCriteriaDictionaries below.
		effExpressionData.setOfConfiguredOwnerAttachedDictionaries = new HashSet<String>(listOfCfgAttachedObjectID);

		String strExpression = this.getBinaryExpression(context);

		// An empty stored expression stops here with null, before any criteria are extracted.
		if (strExpression == null || strExpression.isEmpty()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The binary expression is empty");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		} else {
			effExpressionData.exprDefinition = strExpression;

		}

		// Keep an order for the list of criteria dictionaries
		for (int i = 0; i < listOfCfgAttachedObjectID.size(); i++) {
			effExpressionData.listOfOrderedCriteriaDictionaries.add(listOfCfgAttachedObjectID.get(i));
		}

		// Also fill the list of extracted actualVariables
		generateExpressionDataCriteria(context, effExpressionData);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return effExpressionData;

	}

}
