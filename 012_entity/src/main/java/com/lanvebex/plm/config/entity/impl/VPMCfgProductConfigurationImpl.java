/*
 * Reads the filter attributes stored on a product configuration and turns them into an XML filter
 * expression. getFilterExpression drives the flow. It takes the single model criterion from
 * getModelCriteria and resolves that criterion's object id to build an expression context. It then
 * gathers the binary expression and ordered criteria through generateExpressionData and asks the
 * expression services for the XML. Both list-valued attributes are parsed by convertToList. The
 * result is null when there is no single model criterion or no binary expression.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.DomainObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.db.Context;

/**
 * 
 * VPMCfgProductConfiguration Implementation
 * 
 * 
 */

public class VPMCfgProductConfigurationImpl extends HolderBusExpression implements IProductConfiguration {


	
	public VPMCfgProductConfigurationImpl (Context iContext, String pid) throws Exception {

		
		// The superclass takes the physical id, and the getAttribute calls below read from that
		// object.
		super (iContext, pid);
		
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "VPMCfgProductConfigurationImpl");


		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	
	}
	
	
	public String getCompiledForm (Context iContext) throws Exception
	{
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getCompiledForm");
	
		// The stored compiled form is returned as-is, without parsing.
		String compiledForm = getAttribute (iContext , "Filter Compiled Form").getValue ();
		
		ConfigTrace.Trace ("ConfigExpressionModeler", "Compiled form : " + compiledForm);

		ConfigTrace.TraceOut ("ConfigExpressionModeler");
		return compiledForm;
	}


	public String getBinaryExpression (Context iContext) throws Exception {
		
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getBinaryExpression");

		String binaryExpression = getAttribute (iContext , "Filter Expression Binary").getValue ();
		
		ConfigTrace.Trace ("ConfigExpressionModeler", "Binary expression : " + binaryExpression);
		
		ConfigTrace.TraceOut ("ConfigExpressionModeler");
		
		return binaryExpression;
	}


	public ConfigurationConstants.ExpressionView getApplyingView (Context iContext) throws Exception {
		
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getApplyingView");
		
		ConfigurationConstants.ExpressionView applyingView = null;
		// The result does not depend on the object: the current view is always returned and the
		// context is unused.
		applyingView = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT;
		
		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	
		return applyingView;

	}


	/**
	 * @return the model criteria from the table of dictionaries (unique)
	 */
	public String getModelCriteria (Context iContext) throws Exception {
		
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getModelCriteria");
		
		// The attribute holds a bracketed list that convertToList parses.
		String model_criteria = getAttribute (iContext , "Filter Ordered Criteria").getValue ();
		
		LinkedList ltRes = null;
		
		String modelCriteria = null;
		
		if ( (null != model_criteria) && !model_criteria.isEmpty() ) {
			
			ltRes = convertToList (model_criteria);
			
			// Exactly one entry is required. For example, "[A]" gives "A", while "[A, B]" gives
			// two entries, is only traced, and null is returned.
			if (ltRes.size() == 1) {
				modelCriteria = (String) ltRes.get (0);
				ConfigTrace.Trace ("ConfigExpressionModeler", "Model criteria : " + modelCriteria);

			} else {
				ConfigTrace.Trace ("ConfigExpressionModeler", "Error, there are " + ltRes.size() + " criteria for dictionaries");

			}
		} else {
			ConfigTrace.Trace ("ConfigExpressionModeler", "The Model criteria is empty on this PC (Filter Ordered Criteria attribute), returning null");
		}
		
		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	
		return modelCriteria;
		
	}
	
	public String getFilterExpression (Context iContext) throws Exception {

		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getFilterExpression");
		
		String expressionXML = null;
		
		// the table of all the dictionaries
		List <String> ltCriteriaModelPid = new Vector <String>();
		// Holds the physical ids taken from the attribute. The list above receives the matching
		// object ids resolved from them.
		List <String> ltIntermediaryCriteriaModelPid = new Vector <String>();

		String modelCriteria = getModelCriteria (iContext);

		if ( (modelCriteria != null) && (!modelCriteria.isEmpty() ) ) {
			ltIntermediaryCriteriaModelPid.add (modelCriteria);

			// The list holds only the model criterion, so this loop runs once.
			int size = ltIntermediaryCriteriaModelPid.size();
			for (int i=0; i<size; i++) {
				DomainObject myCriteria = new DomainObject (ltIntermediaryCriteriaModelPid.get (i));
				
				// The physical id is converted to the object's "id", which is the form the
				// dictionary service is given.
				ltCriteriaModelPid.add (myCriteria.getInfo (iContext, "id"));
			}

			// get the expression context from the models
			ConfigDictionaryServices cpcCfgDictionaryService = new ConfigDictionaryServices();
			cpcCfgDictionaryService.useCache(true);
			// The expression context is built from the resolved ids, while the expression data
			// below keeps the physical ids.
			IConfigExpressionServices.ExpressionContext ePC = cpcCfgDictionaryService.generateExpressionContextFromModels (iContext, ltCriteriaModelPid);

			// generate the expression data
			IConfigExpressionServices.ExpressionCfgData expCfgData = generateExpressionData (iContext, ltIntermediaryCriteriaModelPid);
			// A null result means the binary expression is empty, and null is returned without
			// calling the expression services.
			if (expCfgData == null) {
				ConfigTrace.Trace ("ConfigExpressionModeler", "The expression data is null, the filter expression is null");
				ConfigTrace.TraceOut ("ConfigExpressionModeler");
				return expressionXML;
			}
			
			// The services are built with the XSD path from the XML services.
			IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices (iContext, ConfigExpressionXMLServices.getXSDPath (iContext) );
			// generate the XML expression
			String[] res = null;
			try {
				// The filter call takes an array of expression data. Here it holds only this
				// configuration's data, so exactly one result is expected.
				IConfigExpressionServices.ExpressionCfgData eff_config_tab[] = {expCfgData};
				res = expressionServices.getXMLExpressionForFilter (ePC, eff_config_tab, true);
				// Check the resulting array 
				if (null == res || 1 != res.length) {
					// A null array or one of any other length is treated as an error. So is a null
					// first element, checked just below.
					ConfigTrace.TraceOut ("ConfigExpressionModeler");
					throw new Exception ("Retrieved a not expected array length for the computed XML effectivity expression");
				} else if (null == res[0]) {
					ConfigTrace.TraceOut ("ConfigExpressionModeler");
					throw new Exception ("Retrieved a null XML expression for effectivity");
				}
			} catch (Exception e) {
				// Render more parameter to analyse the problem
				ConfigTrace.Trace ("ConfigExpressionModeler", "Expression context : " + ePC);
				// The failure detail is written to the trace before rethrowing the same exception.
				ConfigTrace.Trace ("ConfigExpressionModeler", "Effectivity Expression Data : " + expCfgData);
				ConfigTrace.TraceOut ("ConfigExpressionModeler");
				// Forward the exception
				throw e;
			}
			// Only reached when the checks above passed, so the first element is a non-null
			// string.
			expressionXML = res[0];
		} else {
			ConfigTrace.Trace ("ConfigExpressionModeler", "The Model criteria is null, the filter expression is null");
		}
		
		ConfigTrace.TraceOut ("ConfigExpressionModeler");

		return expressionXML;
	}
	
	
	/**
	 * Generate all the information contained in the product configuration in order to compute the XML expression
	 * 
	 * 
	 * @param iContext
	 * @param iTabOfDictionaries
	 * @return the object containing all the information ready to be XML exported, or null if the binary expression is empty
	 * @throws Exception
	 */
	private IConfigExpressionServices.ExpressionCfgData generateExpressionData (Context iContext,
			List <String> iTabOfDictionaries) throws Exception{
	
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "generateExpressionData");
		
		
		// create the expression data of the PC
		IConfigExpressionServices.ExpressionCfgData oDiscipline = new IConfigExpressionServices.ExpressionCfgData();
		
		
		// Duplicate dictionary ids collapse in this set. The ordered list filled below keeps them.
		oDiscipline.setOfConfiguredOwnerAttachedDictionaries = new HashSet <String>(iTabOfDictionaries);


		
		//-------------------------------------------------------------------------------
		// a- map the PC expression to the tab.
		//-------------------------------------------------------------------------------
		oDiscipline.exprDefinition = getBinaryExpression (iContext);
		// An empty or null binary expression returns null, which tells getFilterExpression to
		// return no filter.
		if ( (oDiscipline.exprDefinition == null) || (oDiscipline.exprDefinition.isEmpty()) ) {
			ConfigTrace.Trace ("ConfigExpressionModeler", "The binary expression is empty");
			ConfigTrace.TraceOut ("ConfigExpressionModeler");
			return null;
		}
		
		//-------------------------------------------------------------------------------
		// b- map table of dictionaries
		//-------------------------------------------------------------------------------
		
		int size = iTabOfDictionaries.size();
		// The dictionaries are copied in the caller's order.
		for (int i=0; i < size; i++) {
			oDiscipline.listOfOrderedCriteriaDictionaries.add ( iTabOfDictionaries.get (i) );
		}

		//-------------------------------------------------------------------------------
		// c- map the ordered criteria set on the PC
		//-------------------------------------------------------------------------------
		String argValue = getAttribute (iContext , "Filter Ordered Criteria Dictionary").getValue ();
		if ( (null != argValue) && !argValue.isEmpty() ) {
			// The list is replaced with the parsed tokens only when the attribute is non-empty.
			// Otherwise the list set by the constructor is kept.
			oDiscipline.listOfOrderedCriteriaUUID = convertToList (argValue);
		}

		ConfigTrace.TraceOut ("ConfigExpressionModeler");

		return oDiscipline;
	}


	/**
	 * Convert the string given in attribute to a list of string
	 * 
	 * @param iStringDataInAttribute
	 * @return the tokens found between the first and the last character
	 */
	private LinkedList convertToList (String iStringDataInAttribute) 
	{
		
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "convertToList");

		LinkedList lOutput = new LinkedList();

		// Strings of two characters or fewer, such as "[]", give an empty list. The result is
		// never null.
		if ( (iStringDataInAttribute != null) && (!iStringDataInAttribute.isEmpty() ) && (iStringDataInAttribute.length() > 2) ) {
		
			// Drops the first and last characters. For example, "[a, b]" becomes "a, b".
			String cutString = iStringDataInAttribute.substring (1, iStringDataInAttribute.length() -1);

			ConfigTrace.Trace ("ConfigExpressionModeler", "cutString : " + cutString);

			// Comma and space are each separate delimiters, and runs of them produce no empty
			// tokens. So "a, b" yields "a" and "b".
			StringTokenizer strToken = new StringTokenizer (cutString, ", ");

			String cutstr;
			while (strToken.hasMoreTokens()	) {
				cutstr = strToken.nextToken();
				
				ConfigTrace.Trace ("ConfigExpressionModeler", "Found a criteria pid : " + cutstr);
				
				lOutput.add (cutstr);
			}
		}

		ConfigTrace.TraceOut ("ConfigExpressionModeler");

		return lOutput;
	}
}
