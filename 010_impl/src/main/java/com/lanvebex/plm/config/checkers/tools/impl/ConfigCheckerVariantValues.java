/*
 * Checks Variant Values relationships for effectivity data that does not agree with itself, with
 * the index or with how the Variant is attached to Models, and in repair mode rewrites or removes
 * what it finds. The inherited maps listOfInstances (the Variant Values) and listOfReferences
 * (their Variant and Variant Value ends) are filled using the select clauses this class extends.
 * analyzeData then files each instance into listOfGoodObjects or listOfCorruptedObjects.
 * repairData reads only the corrupted list, so it must run after analyzeData; it adds copies to
 * listOfModifiedObjects and commits after each one. createReports and createJsonReports summarise
 * all three lists, so they belong last.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgDetailedFalseExpressionInEffectivity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.FalseStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.mql.ConfigMQL;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

/**
 * A checker tool on the shared base: each Variant Values relationship ends up as one
 * ConfigCheckerVariantValuesOutputObject whose status decides which list it joins.
 */
public class ConfigCheckerVariantValues extends ConfigCheckerBase {

	public ConfigCheckerVariantValues() throws Exception {
		// The name given here is passed to the base class and is later printed as toolName at the
		// head of both reports.
		super("ConfigCheckerVariantValues");
		
		ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigCheckerVariantValues");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * The select strings added here are also the exact keys analyzeData uses to read
	 * dictionaryFrom, so changing one without the other makes that lookup return null and the
	 * matching set stay empty.
	 */
	protected void completeReferenceSelectClause(StringList selects) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		
		// Several values per Variant can come back from the multi-hop selects below; analyzeData
		// expects them as one comma-separated string and splits it with convertStringToList.
		selects.add("name");
		
		// if the Variant is attached to a Configuration Context
		selects.add("from[Configuration Context].physicalid");
		// the Configuration Context is attached to a Model
		selects.add("from[Configuration Context].to.physicalid");
		
		// if the Variant is attached with a Structure Configuration to a Model
		selects.add("to[CONFIGURATION STRUCTURES| from.type.kindof[Products]==true].from.to[Products].from.physicalid");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Adds no selects of its own, yet analyzeData reads instance keys such as type,
	 * from.physicalid and the Effectivity attributes, none of which this method adds.
	 */
	protected void completeInstanceSelectClause(StringList selects) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Also adds nothing; the effectivity values used by this checker are all read from the
	 * instance dictionaries.
	 */
	protected void completeEffectivitySelectClause(StringList selects) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Builds one output object per instance whose both ends are found in listOfReferences, sets
	 * its status from a chain of checks and files it as good or corrupted; returns true on every
	 * path that does not throw.
	 */
	protected boolean analyzeData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");
		boolean result = true;
		// Maps instance PID to the compiled form held in the index; it stays null when there are
		// no instances, and each lookup then yields null too.
		Map ListOfIndexCompiledForms = null;
		
		// call dedicated services
    	IConfigExpressionOperationServices ecoEff =  ConfigServicesToolbox.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context), true);
		
		// get the parts to check and repair
    	// get the index compiled forms
		List<String> listOfInstancePIDs = new ArrayList<String>();
		// The keys are copied into a list because getCompiledForms takes a List of PIDs and
		// returns all their index values in a single call.
		Set<String> setOfIds = listOfInstances.keySet();
		for (String instancePID : setOfIds) {
			listOfInstancePIDs.add(instancePID);
       	}
		// getting the compiled forms from the index is time consuming
		// so, skip it if the list of PID is empty
		if (listOfInstancePIDs.size() > 0)
		{
			// One batch query for all instances, so the loop below does only map lookups against
			// the index results.
			ConfigCloudViewServices indexHelper = new ConfigCloudViewServices();
			 ListOfIndexCompiledForms = indexHelper.getCompiledForms(context, listOfInstancePIDs);
		}
    		
    	// loop on all the data
    	setOfIds = listOfInstances.keySet();
		// Each pass reads only maps filled earlier, so the order in which PIDs are visited changes
		// only the order of the output lists.
		for (String instancePID : setOfIds) {
			
			// get one Variant Values Data
			HashMap<String,String> dictionaryInstance = listOfInstances.get(instancePID);
			// A PID listed as a key but mapped to null is skipped and appears in neither list, so
			// it is not counted in the reports either.
			if (dictionaryInstance != null)
			{
				String type = dictionaryInstance.get("type");
				String fromPID = dictionaryInstance.get("from.physicalid");
				String toPID = dictionaryInstance.get("to.physicalid");
				// get the Variant
				HashMap<String,String> dictionaryFrom = listOfReferences.get(fromPID);
				// get the Variant Value
				HashMap<String,String> dictionaryTo = listOfReferences.get(toPID);
				// If the Variant or the Variant Value is missing from listOfReferences, the
				// instance is dropped silently; the totals in the reports count only instances
				// that pass this test.
				if ( (dictionaryFrom != null) && (dictionaryTo != null))
				{
					// using a SET to avoid duplicated values returned by the select clause
					HashSet<String> setOfModelsAttachedDirectly = new HashSet<String>();
					// The key must equal the select string added in completeReferenceSelectClause
					// character for character.
					String structureConfigurationModelsString = dictionaryFrom.get("to[CONFIGURATION STRUCTURES| from.type.kindof[Products]==true].from.to[Products].from.physicalid");
					if ( (structureConfigurationModelsString != null) && (structureConfigurationModelsString.isEmpty() == false))
					{
						// The string is split on commas, so two relationships given as "p1,p2"
						// become two entries, and any duplicates collapse in the set.
						LinkedList<String> structureConfigurationModels = this.convertStringToList(structureConfigurationModelsString);
						setOfModelsAttachedDirectly.addAll(structureConfigurationModels);
					}
					
					// now, same for Configuration Contexts
					HashSet<String> setOfCfgCtxtRels = new HashSet<String>();
					String cfgCtxtRelsString = dictionaryFrom.get("from[Configuration Context].physicalid");
					if ( (cfgCtxtRelsString != null) && (cfgCtxtRelsString.isEmpty() == false))
					{
						LinkedList<String> cfgCtxtRels = this.convertStringToList(cfgCtxtRelsString);
						setOfCfgCtxtRels.addAll(cfgCtxtRels);
					}
					// and finally Models attached through Configuration Context
					// NB : there must be no Configuration Context between models
					HashSet<String> setOfModelsAttachedViaCfgCtxt = new HashSet<String>();
					// These are the Models reached through the Configuration Context relationships
					// collected just above; when both sets are non-empty the status check further
					// down marks the instance for deletion of those relationships.
					String configContextModelsString = dictionaryFrom.get("from[Configuration Context].to.physicalid");
					if ( (configContextModelsString != null) && (configContextModelsString.isEmpty() == false))
					{
						LinkedList<String> configContextModels = this.convertStringToList(configContextModelsString);
						setOfModelsAttachedViaCfgCtxt.addAll(configContextModels);
					}
					// and finally the Ordered Criteria, saved on Variant Values
					HashSet<String> setOfModelsAsOrderedCriteria = new HashSet<String>();
					// The same attribute is read again as InstanceOrderedCriteria a few lines
					// below; this set is only traced and stored on the output object, and no
					// status check uses it.
					String OrderedCriteriaString = dictionaryInstance.get("attribute[Effectivity Ordered Criteria]");
					if ( (OrderedCriteriaString != null) && (OrderedCriteriaString.isEmpty() == false))
					{
						LinkedList<String> models = this.convertStringToList(OrderedCriteriaString);
						setOfModelsAsOrderedCriteria.addAll(models);
					}
					
					// Holds the text value of the interface select; repairData treats it as
					// present only when it equals TRUE ignoring case.
					String hasInterface = dictionaryInstance.get("interface[Effectivity Framework]");
					String InstanceCompiledForm = dictionaryInstance.get("attribute[Effectivity Compiled Form]");
					String InstanceExpressionBinary = dictionaryInstance.get("attribute[Effectivity Expression Binary]");
					String InstanceImpactingCriteria = dictionaryInstance.get("attribute[Effectivity Ordered Impacting Criteria]");
					String InstanceOrderedCriteria = dictionaryInstance.get("attribute[Effectivity Ordered Criteria]");
					String InstanceDictionaryCriteria = dictionaryInstance.get("attribute[Effectivity Ordered Criteria Dictionary]");
					
					// get the compiled form from the index
					String IndexCompiledForm = null;
					// When the index lookup was skipped, IndexCompiledForm stays null; a non-empty
					// database compiled form then fails the equality test further down and is
					// reported as differing from the index.
					if (ListOfIndexCompiledForms != null)
					{
						IndexCompiledForm = (String)ListOfIndexCompiledForms.get(instancePID);
					}
					
					ConfigTrace.Trace("ConfigCheckerTools", "");
					ConfigTrace.Trace("ConfigCheckerTools", "");
					ConfigTrace.Trace("ConfigCheckerTools", "Variant Values                   : " + instancePID + " (" + type + ")" + "  Variant PID : " + fromPID + "  Variant Value PID : " + toPID);
					
					// Get details of Effectivity
	                CfgDetailedFalseExpressionInEffectivity  cfgDetailedExpr = null;
	                FalseStatus retour = null;
	                // The analysis runs only on a non-empty compiled form, so cfgDetailedExpr and
	                // retour are either both set or both null, and the false-status check below
	                // relies on that pairing.
	                if ((InstanceCompiledForm != null) && (InstanceCompiledForm.isEmpty() == false))
	                {
		                cfgDetailedExpr = new CfgDetailedFalseExpressionInEffectivity();
		                // The service fills the detail object passed in and returns the overall
		                // FalseStatus, which decides between the false, partial false and impacted
		                // statuses below.
		                retour = ecoEff.getFalseExpressionDetailsInEffectivity(InstanceCompiledForm,cfgDetailedExpr);
	                }
	                
					ConfigTrace.Trace("ConfigCheckerTools", "   has interface                 : " + hasInterface);
					ConfigTrace.Trace("ConfigCheckerTools", "   compiled form (in database)   : " + InstanceCompiledForm);
					ConfigTrace.Trace("ConfigCheckerTools", "   compiled form (in index)      : " + IndexCompiledForm);
					ConfigTrace.Trace("ConfigCheckerTools", "   expression binary             : " + InstanceExpressionBinary);
					ConfigTrace.Trace("ConfigCheckerTools", "   ordered criteria              : " + InstanceOrderedCriteria);
					ConfigTrace.Trace("ConfigCheckerTools", "   dictionary criteria           : " + InstanceDictionaryCriteria);
					ConfigTrace.Trace("ConfigCheckerTools", "   impacting criteria            : " + InstanceImpactingCriteria);
					ConfigTrace.Trace("ConfigCheckerTools", "   setOfModelsAttachedDirectly   : " + setOfModelsAttachedDirectly);
					ConfigTrace.Trace("ConfigCheckerTools", "   setOfModelsAttachedViaCfgCtxt : " + setOfModelsAttachedViaCfgCtxt);
					ConfigTrace.Trace("ConfigCheckerTools", "   setOfModelsAsOrderedCriteria  : " + setOfModelsAsOrderedCriteria);
					ConfigTrace.Trace("ConfigCheckerTools", "   setOfCfgCtxtRels              : " + setOfCfgCtxtRels);
					// The detail fields are traced only when the analysis ran; for an empty
					// compiled form there is nothing to print.
					if (cfgDetailedExpr != null)
					{
						ConfigTrace.Trace("ConfigCheckerTools", "   global status                          : " + retour);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status configchange           : " + cfgDetailedExpr.m_globalStatusConfigChange);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status variant                : " + cfgDetailedExpr.m_globalStatusForVariant);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status evolution              : " + cfgDetailedExpr.m_globalStatusForEvolution);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status current expr           : " + cfgDetailedExpr.m_CurrentExpr);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status projected expr         : " + cfgDetailedExpr.m_ProjectedExpr);
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status false Models Variant   : " + convertArrayToString(cfgDetailedExpr.m_FalseModelsVariant));
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status false Models Current   : " + convertArrayToString(cfgDetailedExpr.m_FalseModelsCurrent));
						ConfigTrace.Trace("ConfigCheckerTools", "   detailed status false Models Projected : " + convertArrayToString(cfgDetailedExpr.m_FalseModelProjected));
					}
					
					// create a new output object
					ConfigCheckerVariantValuesOutputObject data = new ConfigCheckerVariantValuesOutputObject();
					data.VariantValuesPID = instancePID;
					data.VariantValuesType = type;
					// The Variant and Variant Value identity is copied so the report can name both
					// ends without another query.
					data.VariantPID = dictionaryFrom.get("physicalid");
					data.VariantType = dictionaryFrom.get("type");
					data.VariantName = dictionaryFrom.get("name");
					data.VariantRevision = dictionaryFrom.get("revision");
					data.VariantValuePID = dictionaryTo.get("physicalid");
					data.VariantValueType = dictionaryTo.get("type");
					data.VariantValueName = dictionaryTo.get("name");
					data.VariantValueRevision = dictionaryTo.get("revision");
					
					data.hasInterface = hasInterface;
					data.InstanceCompiledForm = InstanceCompiledForm;
					data.IndexCompiledForm = IndexCompiledForm;
					data.InstanceExpressionBinary = InstanceExpressionBinary;
					data.InstanceOrderedCriteria = InstanceOrderedCriteria;
					data.InstanceDictionaryCriteria = InstanceDictionaryCriteria;
					data.InstanceImpactingCriteria = InstanceImpactingCriteria;
					// The raw analysis result is kept on the output object next to the status
					// derived from it.
					data.detailedStatus = cfgDetailedExpr;
					data.globalStatus = retour;
					
					// the final status to tell that the instance is corrupted is not only based on the return code of the compiled form
					// as soon as one of the element is not consistent with the others, the instance is corrupted
					
					// special case of empty compiled form
					if ( (InstanceCompiledForm == null) || (InstanceCompiledForm.isEmpty() == true))
					{
						if (InstanceCompiledForm == null)
							ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_EMPTY_COMPILED_FORM because compiled form is null");
						else if (InstanceCompiledForm.isEmpty() == true)
							ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_EMPTY_COMPILED_FORM because compiled form is empty");
						
						// An empty compiled form skips the false and index checks, both of which
						// need a non-empty form, so only the Configuration Context check can
						// replace this status.
						data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM;
						// The model sets are stored on data only in this branch and the next one;
						// repairData reads them back to decide whether to delete Configuration
						// Context relationships.
						data.setOfModelsAttachedDirectly = setOfModelsAttachedDirectly;
						data.setOfModelsAttachedViaCfgCtxt = setOfModelsAttachedViaCfgCtxt;
						data.setOfModelsAsOrderedCriteria = setOfModelsAsOrderedCriteria;
						data.setOfCfgCtxtRels = setOfCfgCtxtRels;
					}
	
					// special case of Configuration Context
					// if the Variant Value is connected to a Model through a Configuration Context, it must be in error
					if ( (setOfModelsAttachedViaCfgCtxt.size() > 0) && (setOfCfgCtxtRels.size() > 0) )
					{
						ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_REL_CONFIG_CONTEXT_TO_DELETE because Models are attached with Configuration Context");
						
						data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_REL_CONFIG_CONTEXT_TO_DELETE;
						data.setOfModelsAttachedDirectly = setOfModelsAttachedDirectly;
						data.setOfModelsAttachedViaCfgCtxt = setOfModelsAttachedViaCfgCtxt;
						data.setOfModelsAsOrderedCriteria = setOfModelsAsOrderedCriteria;
						data.setOfCfgCtxtRels = setOfCfgCtxtRels;
					}
					
					// special case of false, impacting criteria and compiled form, saved in relationship
					if ( (cfgDetailedExpr != null) && (retour != FalseStatus.Expression_Valid) && (retour != FalseStatus.NoExpression))
					{
						// if there are Ordered Impacting Criteria
						if ( (InstanceImpactingCriteria != null) &&
							 (InstanceImpactingCriteria.length() > 10))	
						{
							ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_IMPACTED_BY_CA because there are impacting criteria");
							
							data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_IMPACTED_BY_CA;
						}
						else if (retour == FalseStatus.Expression_False)
						{
							ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_EFF_FALSE");
							
							data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EFF_FALSE;
						}
						else
						{
							ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_EFF_PARTIAL_FALSE");
							
							data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EFF_PARTIAL_FALSE;
						}
					}
	
					// special case of Compiled form, inconsistency between index value and database value
					if ( ( InstanceCompiledForm != null) &&
						 ( InstanceCompiledForm.isEmpty() == false) &&
						 (InstanceCompiledForm.equals(IndexCompiledForm) == false))
					{
						ConfigTrace.Trace("ConfigCheckerTools", "   error CFG_STATUS_COMPILED_FORM_DIFF_INDEX_DATABASE");
						
						data.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_COMPILED_FORM_DIFF_INDEX_DATABASE;
					}
					
					// add it to the right list
					if (data.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_OK)
					{
						// good part
						listOfGoodObjects.add(data);

						ConfigTrace.Trace("ConfigCheckerTools", "adding this object to the list of good objects");
						ConfigTrace.Trace("ConfigCheckerTools", "object : " + data.getTXTOutput());
						ConfigTrace.Trace("ConfigCheckerTools", "number of good objects : " + listOfGoodObjects.size());
					}
					else
					{
						// bad part
						listOfCorruptedObjects.add(data);
						
						ConfigTrace.Trace("ConfigCheckerTools", "adding this object to the list of corrupted objects");
						ConfigTrace.Trace("ConfigCheckerTools", "object : " + data.getTXTOutput());
						ConfigTrace.Trace("ConfigCheckerTools", "number of corrupted objects : " + listOfCorruptedObjects.size());
					}
				}
			}
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}
	
	// convert the array returned by the API as a string
	private String convertArrayToString(String[] array)
	{
		if (array == null)
		{
			return "null";
		}
		
		String result = "[";
		for (int i=0 ; i < array.length ; i++)
		{
			if (i > 0)
			{
				result += ",";
			}
			result += array[i];
		}
		
		result += "]";
		return result;
	}

	// transform the comma separated string into a linked list of strings
	private LinkedList<String> convertStringToList(String listAsString)
	{
		LinkedList<String> list = new LinkedList<String>();
		
		if ( (listAsString != null) && (listAsString.isEmpty() == false))
		{
			// break the string in pieces with the comma as a separator
			String[] substrings = listAsString.split(",");
			for (String piece : substrings)
			{
				list.add(piece);
			}
		}
		
		return list;
	}

	// transform the list of strings into a comma separated string
	private String convertListToString(List<String> list)
	{
		String listAsString = "";
		
		if (list == null)
		{
			return listAsString;
		}
		
		// join the pieces with the comma as a separator
		for (int i=0 ; i< list.size() ; i++)
		{
			if (i > 0)
			{
				listAsString += ",";
			}
			listAsString += list.get(i);
		}
		
		return listAsString;
	}
	
	/**
	 * Does nothing unless in repair mode; each corrupted object may go through up to three
	 * independent repairs, and any object changed by one of them is recorded and committed on its
	 * own. Returns true on every path that does not throw.
	 */
	protected boolean repairData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");
		boolean result = true;
		

    	// MQL templates whose $1, $2 and $3 are filled in order from the String[] passed to
    	// mqlCommand: the connection id, then the interface or attribute name, then the value.
    	String addInterface = "mod connection $1 add interface $2";
    	String connectionModifier = "mod connection $1 $2 $3";
		
		// we are in repair mode
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE)
		{
			// call dedicated services
	    	IConfigExpressionServices exprServices =  ConfigServicesToolbox.getExpressionServices(context,ConfigExpressionXMLServices.getXSDPath(context),true);
	    	// The factory builds filterables for a Variant Values PID, used both to unset
	    	// expressions and to save a recomputed expression.
	    	IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
	    	
	    	
	    	ConfigTrace.Trace("ConfigCheckerTools", "number of corrupted objects : " + listOfCorruptedObjects.size());
	    	
	    	// Iterates by index because listOfCorruptedObjects is typed by the output interface;
	    	// each entry is cast to this tool's output type, which is the only type analyzeData
	    	// adds.
	    	for (int i=0; i<listOfCorruptedObjects.size() ; i++)
	    	{
	    		IConfigCheckerOutputData basicData = listOfCorruptedObjects.get(i);
	    		ConfigCheckerVariantValuesOutputObject data = (ConfigCheckerVariantValuesOutputObject)basicData;
	    		if (data == null)
	    		{
	    			continue;
	    		}
	    		
	    		ConfigTrace.Trace("ConfigCheckerTools", "processing object : " + data.getTXTOutput());
	    		
	    		// create a new object
	    		// and copy the input
	    		ConfigCheckerVariantValuesOutputObject newData = new ConfigCheckerVariantValuesOutputObject();
	    		
	    		newData.VariantValuesPID = data.VariantValuesPID;
	    		newData.VariantValuesType = data.VariantValuesType;
	    		newData.VariantPID = data.VariantPID;
	    		newData.VariantType = data.VariantType;
	    		newData.VariantName = data.VariantName;
	    		newData.VariantRevision = data.VariantRevision;
	    		newData.VariantValuePID = data.VariantValuePID;
	    		newData.VariantValueType = data.VariantValueType;
	    		newData.VariantValueName = data.VariantValueName;
	    		newData.VariantValueRevision = data.VariantValueRevision;
	    		
	    		ConfigTrace.Trace("ConfigCheckerTools", "Variant Values PID to fix : " + newData.VariantValuesPID);
	    		
	    		boolean objectHasBeenChanged = false;
	    		
				// special case of Configuration Context
				// if the Variant Value is connected to a Model through a Configuration Context, it must be in error
				boolean shouldDeleteCfgCtxtRels = false;
				// Deletion runs either for the dedicated status or whenever Models were found
				// through a Configuration Context, so an object whose status was overwritten by a
				// later check, such as an empty compiled form, can still lose these relationships.
				if (data.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_REL_CONFIG_CONTEXT_TO_DELETE)
					shouldDeleteCfgCtxtRels = true;
				if ( (data.setOfModelsAttachedViaCfgCtxt != null) && (data.setOfModelsAttachedViaCfgCtxt.size() > 0) )
					shouldDeleteCfgCtxtRels = true;
	    		// Without stored relationship ids there is nothing to disconnect, so the branch is
	    		// skipped even if the flag is set.
	    		if ( (shouldDeleteCfgCtxtRels == true) && (data.setOfCfgCtxtRels != null) && (data.setOfCfgCtxtRels.size() > 0) )
	    		{
	    			ConfigTrace.Trace("ConfigCheckerTools", "Configuration Context relationships to delete");
	    			
	    			// disable the real-time
	    			ConfigMQL.getMQL(this.context).triggerOff();
	    			
	    			try
	    			{
		    			// save the list of Configuration Contexts to delete
		    			String[] configCtxtToDeleteList = data.setOfCfgCtxtRels.toArray(new String[data.setOfCfgCtxtRels.size()]);
		    			
			    		//One call to delete all relationship
			    		DomainRelationship.disconnect(this.context, configCtxtToDeleteList, false);
						
		    			// Recorded so the report lists the deleted relationships; the same set
		    			// object that analyzeData built is shared, not copied.
		    			newData.setOfDeletedCfgCtxtRels = data.setOfCfgCtxtRels;
	    			}
	    			finally
	    			{
		    			// re-enable the real-time
		    			ConfigMQL.getMQL(this.context).triggerOn();
	    			}
	    			
	    			objectHasBeenChanged = true;
	    		}
						
				// special case of false, impacting criteria and compiled form, saved in relationship
				boolean effectivityIsFalse = false;
				// An empty compiled form is repaired the same way as a fully false one: the
				// effectivity is reset to the fixed compiled form written below.
				if ( (data.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EFF_FALSE) ||
					 (data.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM) )
					effectivityIsFalse = true;
	    		if (effectivityIsFalse)
	    		{
	    			ConfigTrace.Trace("ConfigCheckerTools", "False or empty effectivity to be reset");
	    			// if the Interface has been added, this could fail
	    			boolean interfaceIsPresent = false;
	    	    	if ( (data.hasInterface != null) && data.hasInterface.equalsIgnoreCase("TRUE"))
	    	    		interfaceIsPresent = true;
	    	    	// When the interface already exists, the config change evolution and variant
	    	    	// expressions are unset before the attribute is overwritten.
	    	    	if (interfaceIsPresent == true)
	    	    	{
		    			// then if the interface is present, just reset the effectivity
	    	    		ConfigTrace.Trace("ConfigCheckerTools", "The interface exists, unset the expression first");
		    			// create a fake filterable
		    			IConfigNavFilterable filterable = factory.createFilterable(this.context, newData.VariantValuesPID);
		    			CfgDomain[] domains = new CfgDomain[2];
		    			domains[0] = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
		    			domains[1] = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
		    			filterable.unsetExpressions(this.context, domains);
	    	    	}
	    	    	
	    	    	// Adding the interface may fail, for example when it is already present; the
	    	    	// failure is only traced and the compiled form update still runs.
	    	    	try
	    	    	{
	    	    		ConfigTrace.Trace("ConfigCheckerTools", "about to add the interface Effectivity Framework to the Variant Values");
	        			MqlUtil.mqlCommand(this.context,addInterface,true,
	        					new String[]{newData.VariantValuesPID,"Effectivity Framework"});
						ConfigTrace.Trace("ConfigCheckerTools", "interface Effectivity Framework added to the Variant Values");
	    	    	}
	    	    	catch (Exception ex)
	    	    	{
						ConfigTrace.Trace("ConfigCheckerTools", "Exception when adding the interface Effectivity Framework to the Variant Values, ignore it");
	    	    	}
	    	    	
	    	    	// always reset the compiled form
	    	    	// set the compiled form, which is a binary
					try
					{
						ConfigTrace.Trace("ConfigCheckerTools", "about to update the compiled form of the Variant Values");
						// Writes the fixed compiled form value to the Effectivity Compiled Form
						// attribute of the connection; the same literal is copied into
						// newData.InstanceCompiledForm just below, so both must be changed
						// together.
						MqlUtil.mqlCommand(this.context,connectionModifier,true,
								new String[]{newData.VariantValuesPID,"Effectivity Compiled Form","666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400"});
	        			ConfigTrace.Trace("ConfigCheckerTools", "update of the compiled form of the Variant Values done");
	        			
	        			// normally, this is correct now
	        			newData.InstanceCompiledForm = "666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400";
	        			// Only the compiled form attribute is named in the command; these other
	        			// fields are cleared on the report copy only.
	        			newData.InstanceExpressionBinary = "";
	        			newData.InstanceDictionaryCriteria = "";
	        			newData.InstanceImpactingCriteria = "";
	        			newData.InstanceOrderedCriteria = "";
	        			
	        			// The reset status is set only when the update did not throw; otherwise
	        			// the catch marks the object as a failed modification.
	        			newData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET;
					
					} catch (Exception finalEx)
					{
						ConfigTrace.Trace("ConfigCheckerTools", "exception during the update of the compiled form of the Variant Values");
						ConfigTrace.Trace("ConfigCheckerTools", "exception : " + finalEx);
	
	        			newData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION;
					}
					
					// Set on both success and failure, so a failed reset is still listed among the
					// modified objects and keeps CFG_STATUS_ERROR_MODIFICATION.
					objectHasBeenChanged = true;
	    		} // if False Effectivity	    	
	    		
	    		
				// special case of partial false effectivity
				boolean effectivityIsPartialFalse = false;
				// A partial false effectivity is recomputed through the expression services
				// instead of being reset to a fixed value.
				if (data.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_EFF_PARTIAL_FALSE)
					effectivityIsPartialFalse = true;
				if (effectivityIsPartialFalse == true)
	    		{
					
					ConfigTrace.Trace("ConfigCheckerTools", "Partial false effectivity to be recomputed");
					
					// create an ExpressionCfgData from the string value
					ExpressionCfgData localExprCfgData = new ExpressionCfgData();
					// The stored strings are turned back into an ExpressionCfgData; the list
					// fields are split on commas, so an empty or null string gives an empty list.
					localExprCfgData.exprCompiledForm = data.InstanceCompiledForm;
					
					// get the expression binary
			        localExprCfgData.exprDefinition = data.InstanceExpressionBinary;
			    	
			        // get the ordered Criteria
			        localExprCfgData.listOfOrderedCriteriaUUID = convertStringToList(data.InstanceDictionaryCriteria);
			        
			        // get impacting criteria, saved in relationship
			        localExprCfgData.listOfOrderedImpactingCriteria = convertStringToList(data.InstanceImpactingCriteria);
			        
			        localExprCfgData.listOfOrderedCriteriaDictionaries = convertStringToList(data.InstanceOrderedCriteria);
			        
    				// fill a map with the Variant Values as key and the Expression as value
    				Map<String, ExpressionCfgData> inputEffectivities = new HashMap<String, ExpressionCfgData> ();
					inputEffectivities.put(data.VariantValuesPID, localExprCfgData);
					
		        	// create an empty context
		        	ExpressionContext localContext = new ExpressionContext();
		        	// load it using the dictionary loader
		        	ConfigPartialDictionaryLoader loader = new ConfigPartialDictionaryLoader(false);
		        	// Fills localContext with what is needed to evaluate this one expression,
		        	// driven by the dictionaries list set just above.
		        	loader.computePartialExpressionContext(this.context, localContext, null, localExprCfgData, localExprCfgData.listOfOrderedCriteriaDictionaries);
							        	
		        	// call the method which clears the false expression
		        	ConfigTrace.Trace("ConfigCheckerTools", "calling clearFalseExpressionWithMultiModel with input");
		        	ConfigTrace.Trace("ConfigCheckerTools", "inputEffectivities : " + inputEffectivities);
					ConfigTrace.Trace("ConfigCheckerTools", "localExprCfgData   : " + localExprCfgData.toString());
					ConfigTrace.Trace("ConfigCheckerTools", "localContext       : " + localContext.toString());
	
					Map<String, ExpressionCfgData> outputEffectivities = exprServices.clearFalseExpressionWithMultiModel(localContext,inputEffectivities);
					// A missing entry for this PID means nothing is saved and, unless an earlier
					// repair ran, the object is not listed as modified.
					ExpressionCfgData localOutputCfgData = outputEffectivities.get(data.VariantValuesPID);
					if (localOutputCfgData != null)
					{
						// Both the compiled form and the definition must be longer than 2
						// characters for the result to be saved; shorter output is only traced.
						if ( (localOutputCfgData.exprCompiledForm.length() > 2 ) &&
							 (localOutputCfgData.exprDefinition.length() > 2 ) )
						{
							ConfigTrace.Trace("ConfigCheckerTools", "Partial false effectivity recomputed");

							// The cast gives access to setExprData, which stores the whole
							// recomputed expression on the Variant Values.
							IConfigNavInternalFilterableForSynchros filterable = (IConfigNavInternalFilterableForSynchros)factory.createFilterable(this.context, data.VariantValuesPID);
							if (filterable != null)
							{
								// save it
								filterable.setExprData(this.context, localOutputCfgData);
	
								newData.InstanceCompiledForm = localOutputCfgData.exprCompiledForm;
								newData.InstanceExpressionBinary = localOutputCfgData.exprDefinition;
								// The lists are joined back into comma-separated strings, the
								// reverse of the split above, so the report shows the saved values
								// in the form read by analyzeData.
								newData.InstanceDictionaryCriteria = convertListToString(localOutputCfgData.listOfOrderedCriteriaUUID);
								newData.InstanceImpactingCriteria = convertListToString(localOutputCfgData.listOfOrderedImpactingCriteria);
								newData.InstanceOrderedCriteria = convertListToString(localOutputCfgData.listOfOrderedCriteriaDictionaries);
								
				    			newData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY;
				    			objectHasBeenChanged = true;
							}
						}
						else
						{
							ConfigTrace.Trace("ConfigCheckerTools", "Partial false effectivity coming back as empty, there is a problem somewhere");
						}
					}
	    		}
	    		
				// add the object to the output list
				if (objectHasBeenChanged == true)
				{
					// newData is added before the commit, so a failed save changes the status of
					// the entry already in the list.
					listOfModifiedObjects.add(newData);
					
					// save after each repair
					if (save() == false)
					{
						newData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION;
					}
				}
	    	}
			
		} // repair mode is activated
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}
	
    // Commit when needed
    private boolean save() throws Exception
    {
		ConfigTrace.TraceIn("ConfigCheckerTools", "save");
		
		boolean result = true;

        if (context.isTransactionActive()) 
        {
    		ConfigTrace.Trace("ConfigCheckerTools", "The transaction is active, commit the session");
            try 
            {
                // If the commit throws, the work is aborted, so the changes made for this object
                // are rolled back and the method reports failure.
                context.commit();
            } 
            catch (Exception e) 
            {
            	ConfigTrace.Trace("CONFIG_ODT", "Transaction failed : " + e.getMessage());
                context.abort();
                result = false;
            }
        }
        
        // Checked again after the commit or abort, because either one ends the transaction and the
        // next repair needs an active one.
        if ( !context.isTransactionActive() )
        {
    		ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not active, start a new one");
        	context.start(true);
        }
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }
	
	/**
	 * Writes a text report with a header, the counts, then a block per list; each block appears
	 * only when its list is non-empty, the good one also needs onlyDisplayCorruptions to be false,
	 * and the fixed one needs repair mode.
	 */
	public boolean createReports() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		boolean result = true;
		
		// create the report
		ConfigCheckerReport report = new ConfigCheckerReport(context, outputReportDirectory, this.toolName, "txt");
		
		// print the header of the file
		report.printEmptyLine();
		report.printLine(this.toolName);
		
        Date date = new Date();
        report.printLine(date.toString());
		
        // Any mode other than simulation is printed as repair mode.
        if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE)
        	report.printLine("simulation mode");
        else
        	report.printLine("repair mode");
        report.printLine("Execution time : " + this.executionTime);
        report.printEmptyLine();
		
		// print the numbers
		int goodSize = this.listOfGoodObjects.size();
		int corruptedSize = this.listOfCorruptedObjects.size();
		int fixedSize = this.listOfModifiedObjects.size();
		
		// The total is good plus corrupted; fixed objects are copies of corrupted ones and are not
		// counted twice.
		report.printLine("Total number of Variant Values     : " + (goodSize + corruptedSize));
		report.printLine("Number of good Variant Values      : " + goodSize);
		report.printLine("Number of corrupted Variant Values : " + corruptedSize);
		if (fixedSize > 0)
		{
			report.printLine("Number of fixed Variant Values     : " + fixedSize);
		}
		report.printEmptyLine();
		report.printEmptyLine();
		
		// if there are good data and they are not hidden, display them
		if ((goodSize > 0) && ( onlyDisplayCorruptions == false) )
		{
			report.printLine("****************************************************************************************************************************************");
			report.printLine("  " + goodSize + " Variant Values");
			report.printLine("****************************************************************************************************************************************");
			report.printEmptyLine();
			report.printEmptyLine();
			
			for (int i=0; i < goodSize ; i++)
	    	{
	    		// print the object report
	    		report.printLine(this.listOfGoodObjects.get(i).getTXTOutput());

	    		// if it not the last element, print a separator line
	    		if (i < (goodSize-1))
	    		{
	    			report.printEmptyLine();
	    			report.printEmptyLine();
	    			report.printLine("-------------------------------------------------------------------------------------------------------------------");
	    			report.printEmptyLine();
	    		}
	    	}
		}
		
		// print the corrupted data
		if (corruptedSize > 0)
		{
			report.printEmptyLine();
			report.printEmptyLine();
			report.printEmptyLine();
			report.printLine("****************************************************************************************************************************************");
			report.printLine("  " + corruptedSize + " corrupted Variant Values");
			report.printLine("****************************************************************************************************************************************");
			report.printEmptyLine();
			report.printEmptyLine();
			
			for (int i=0; i < corruptedSize ; i++)
	    	{
	    		// print the object report
	    		report.printLine(this.listOfCorruptedObjects.get(i).getTXTOutput());
	    		
	    		// if it not the last element, print a separator line
	    		if (i < (corruptedSize-1))
	    		{
	    			report.printEmptyLine();
	    			report.printEmptyLine();
	    			report.printLine("-------------------------------------------------------------------------------------------------------------------");
	    			report.printEmptyLine();
	    		}
	    	}
		}
		
		// print the fixed data
		if ( (toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE) && (fixedSize > 0))
		{
			report.printEmptyLine();
			report.printEmptyLine();
			report.printEmptyLine();
			report.printLine("****************************************************************************************************************************************");
			report.printLine("  " + fixedSize + " fixed Variant Values");
			report.printLine("****************************************************************************************************************************************");
			report.printEmptyLine();
			report.printEmptyLine();
			
			for (int i=0; i < fixedSize ; i++)
	    	{
	    		// print the object report
	    		report.printLine(this.listOfModifiedObjects.get(i).getTXTOutput());
	    		
	    		// if it not the last element, print a separator line
	    		if (i < (fixedSize-1))
	    		{
	    			report.printEmptyLine();
	    			report.printEmptyLine();
	    			report.printLine("-------------------------------------------------------------------------------------------------------------------");
	    			report.printEmptyLine();
	    		}
	    	}
		}
		
		// Closing the report is the last step, reached only when no print call above throws.
		report.close();
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}

	/**
	 * Builds the same summary as createReports as a JSON object whose keys come from
	 * ConfigCheckerOutpuEnum; list arrays and the fixed count are left out instead of being
	 * written as empty.
	 */
	public JsonObject createJsonReports() throws Exception {
		JsonObjectBuilder jsonReportObjectBuilder = Json.createObjectBuilder();
		// print the header of the file
        Date date = new Date();
		// The date is formatted with milliseconds and a numeric zone offset, where the text report
		// uses Date.toString.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String dateString = sdf.format(date);

		jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), dateString);
        // The mode is written as the enum constant name, not as the wording used in the text
        // report.
        jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
        
        jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);
		
		// print the numbers
		int goodSize = this.listOfGoodObjects.size();
		int corruptedSize = this.listOfCorruptedObjects.size();
		int fixedSize = this.listOfModifiedObjects.size();
		
		// Same total as the text report, good plus corrupted, without the fixed copies.
		jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_VARIANT_VALUES.getName(), (goodSize + corruptedSize));
		
		jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_VARIANT_VALUES.getName(), goodSize);
		jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_VARIANT_VALUES.getName(), corruptedSize);
		if (fixedSize > 0)
		{
			jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_FIXED_VARIANT_VALUES.getName(), fixedSize);
		}
		
		// if there are good data and they are not hidden, display them
		if ((goodSize > 0) && ( onlyDisplayCorruptions == false) )
		{
			// Each list is passed with its size to the inherited formatter, which builds the JSON
			// array for that section.
			jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.GOOD_VARIANT_VALUES.getName(), formatConfigCheckerOutputDataArraybuilder(this.listOfGoodObjects,goodSize));
		}
		
		// print the corrupted data
		if (corruptedSize > 0)
		{
			jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.CORRUPTED_VARIANT_VALUES.getName(), formatConfigCheckerOutputDataArraybuilder(this.listOfCorruptedObjects,corruptedSize));
		}
		
		// print the fixed data
		if ( (toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE) && (fixedSize > 0))
		{
			jsonReportObjectBuilder.add(ConfigCheckerOutpuEnum.FIXED_VARIANT_VALUES.getName(), formatConfigCheckerOutputDataArraybuilder(this.listOfModifiedObjects,fixedSize));
		}
		
		// Nothing is written to disk here; the built object is returned to the caller.
		return jsonReportObjectBuilder.build();
	}
}
