/*
 * Scans the child instances of the analysed references and recomputes the compiled form of each
 * instance's effectivity expression. analyzeData turns the inherited reference, context and
 * instance maps into one output object per listed child instance, marked either as needing a
 * compiled form or as having no effectivity. repairData gathers the criteria of the marked
 * instances through generateExpressionCfgData. It asks the expression service to compile them all
 * in one batch and writes each non-empty result onto its instance relationship. createReports and
 * createJsonReports then summarise listOfObjectsToBeModify and listOfModifiedObjects as TXT and
 * CSV files or as one JSON object.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData.CfgObjectStatus;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool.CfgToolMode;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * Config Checker tool computing the effectivity compiled form of instances.<br>
 * <br>
 * Please, notice that:<br>
 * - context is the session context to be used<br>
 * - analyzeData() puts the instances to be handled in the listOfObjectsToBeModify<br>
 * - repairData() uses the listOfObjectsToBeModify to set the compiled form on the instances<br>
 * - createReports() creates the CSV and TXT file reports<br>
 */
public class ComputeInstancesCompiledForm extends ConfigCheckerBase {

	/**
	 * Passes the simple class name to the base class; no other state is set up here, so all data
	 * used later comes from the inherited maps at analysis time.
	 */
	public ComputeInstancesCompiledForm() throws Exception {
		
		super(ComputeInstancesCompiledForm.class.getSimpleName());
		ConfigTrace.TraceIn("ConfigCheckerTools", "ComputeInstancesCompiledForm");

		ConfigTrace.TraceOut("ConfigCheckerTools");

	}

	/**
	 * Implementors must use this method to identify objects that need to be
	 * repaired. 
	 */
	@Override
	protected boolean analyzeData() throws Exception {

		// Produces one output object per child instance of each reference and appends it to
		// listOfObjectsToBeModify. It returns true when no exception escapes; any exception is
		// traced and rethrown.
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");

		try {

		   
			// Appends the reference keys to listOfRootPIDs without clearing it first, so the loop
			// below walks the keys in the iteration order of listOfReferences.
			for (Iterator<String> it =  listOfReferences.keySet().iterator() ; it.hasNext() ; )
			{
				// Get reference PIDs
				listOfRootPIDs.add(it.next());
			}
			ConfigTrace.Trace("ConfigCheckerTools", "List of references : " + listOfRootPIDs.toString());

			// Loop on reference PIDs 
			for (int ic = 0; ic < listOfRootPIDs.size(); ic++) 
			{
				// One output object serves all instances of this reference: the reference fields
				// are set once and the instance fields are overwritten for each instance before a
				// new object built from it is queued.
				ComputeInstancesCompiledFormOutputObject ccId = new ComputeInstancesCompiledFormOutputObject();

				// Setting the right references into this object

				HashMap<String,String> HMapReferences = listOfReferences.get(listOfRootPIDs.get(ic));
				// Precondition: listOfReferences holds a map for each key collected above, and the
				// selectable names read here must match the keys stored in that map.
				String referencePID     = HMapReferences.get("physicalid");
				String referenceType    = HMapReferences.get("type");
				String referenceHasCC   = HMapReferences.get("attribute[PLMReference.V_hasConfigContext]");
				String referenceExtID   = HMapReferences.get("attribute[PLMEntity.PLM_ExternalID]");
				String configContextPID = null;
				// Only the first config context of the reference is used; further contexts in the
				// list are ignored.
				StringList listOfConfigContexts = listOfChildrenContextPerReference.get(listOfRootPIDs.get(ic));
				if (listOfConfigContexts != null )
				   configContextPID = listOfConfigContexts.get(0);

				if (configContextPID != null )
				{
				  HashMap<String,String> HMapContext = listOfContext.get(configContextPID);
				  StringList listOfModels = new StringList();
				  // The loop bound is the total number of entries in the context map, so the
				  // numbered pointedModel keys must start at 1 without gaps to fall within it.
				  // Example: a map with pointedModel1, pointedModel2 and three other keys has size
				  // 5, so i runs from 1 to 5; i = 3, 4 and 5 return null and are skipped, leaving
				  // two models.
				  for (int i = 1; i <= HMapContext.size(); i++) 
				  {
					  String pointedModelSel =  HMapContext.get("pointedModel"+i);
					  if (pointedModelSel!= null  && ! pointedModelSel.isEmpty())
					  {
						  ConfigTrace.Trace("ConfigCheckerTools", "Found pointed model : " + pointedModelSel + " for context : " + configContextPID);
						  listOfModels.add(pointedModelSel);
					  }
				  }

				  // listOfModels is set only when at least one model was found, so a reference
				  // without a context or without models keeps the field's initial value.
				  if ( ! listOfModels.isEmpty())
				  {
					  ConfigTrace.Trace("ConfigCheckerTools", "list of attached models : " + listOfModels.toString()); 

					  ccId.listOfModels = listOfModels.toString();
				  }

				}

				ConfigTrace.Trace("ConfigCheckerTools", "reference RefExternalID       : " + referenceExtID);
				ConfigTrace.Trace("ConfigCheckerTools", "referencePID                  : " + referencePID);
				ConfigTrace.Trace("ConfigCheckerTools", "referenceType                 : " + referenceType);
				ConfigTrace.Trace("ConfigCheckerTools", "reference has config context  : " + referenceHasCC);
				ConfigTrace.Trace("ConfigCheckerTools", "list of context mapping       : " + listOfContext.toString());

				ccId.RefExternalID = referenceExtID;
				ccId.refPID        = referencePID;
				ccId.refType       = referenceType;
				ccId.HasConfigContext = referenceHasCC;

			    StringList listOfInstancePIDs = null;
			    listOfInstancePIDs = listOfChildrenInstancesPerReference.get(referencePID);

			    String instPID             = null;
				String instType            = null;
				String instHasEffectivity  = null;
				String instEffectivityPID  = null;
				String instCompiledForm    = null;
				CfgObjectStatus instCFGStatus = null;
				String instExternalID      = null;
				String instIRPFlag         = null;
				
			    // References without an entry here add no output object at all, so they appear
			    // only in the reference count of the reports.
			    if (listOfInstancePIDs != null )
			    {
			       int instanceSize = listOfInstancePIDs.size();
				   ConfigTrace.Trace("ConfigCheckerTools", "referencePID : " + referencePID+ " having " + instanceSize + " number of children instances" + ", They are : " + listOfInstancePIDs.toString());

				   for (int kc = 0; kc < instanceSize ; kc++) 
				   {
					   instPID             = listOfInstancePIDs.get(kc);
					   // Precondition: every listed instance PID has a map in listOfInstances, and
					   // that map carries isIRPC and the V_hasConfigEffectivity attribute, since
					   // both are dereferenced below without a null check.
					   HashMap<String,String> HMapInstance = listOfInstances.get(instPID);
					   instExternalID      = HMapInstance.get("attribute[PLMInstance.PLM_ExternalID]"); 
					   instType            = HMapInstance.get("type");
					   instHasEffectivity  = HMapInstance.get("attribute[PLMInstance.V_hasConfigEffectivity]");
					   // Only the first effectivity of the instance is recorded, and repairData
					   // later compiles that one alone.
					   instEffectivityPID  = HMapInstance.get("effectivityPID1");
					   instCompiledForm    = HMapInstance.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
					   instIRPFlag         = HMapInstance.get("isIRPC");
					   
					   ConfigTrace.Trace("ConfigCheckerTools", "   instExternalID   : " + instExternalID);			
					   ConfigTrace.Trace("ConfigCheckerTools", "   Instance         : " + instPID);
					   ConfigTrace.Trace("ConfigCheckerTools", "   instHasEff       : " + instHasEffectivity);
					   ConfigTrace.Trace("ConfigCheckerTools", "   instType         : " + instType);
					   ConfigTrace.Trace("ConfigCheckerTools", "   instEffPID       : " + instEffectivityPID);
					   ConfigTrace.Trace("ConfigCheckerTools", "   instCompiledForm : " + instCompiledForm);
					   
					   ccId.instExternalID = instExternalID;			
					   ccId.instPID        = instPID;
					   ccId.instType       = instType;
					   ccId.instHasEff     = instHasEffectivity;
					   ccId.instEffPID     = instEffectivityPID;
					   ccId.instCompiledForm = instCompiledForm;
					   // isIRPC chooses the attribute that repairData writes. When it holds, the
					   // value goes to "PLMInstance.V_EffectivityCompiledForm". Otherwise it goes
					   // to "Effectivity Compiled Form". It is false only for the exact,
					   // case-sensitive value "FALSE".
					   ccId.isIRPC = !instIRPFlag.equals("FALSE");
					   
					   // Any casing of TRUE, such as "true" or "True", marks the instance for
					   // computation; every other value, including an empty one, marks it as
					   // having no effectivity.
					   if (instHasEffectivity.equalsIgnoreCase("TRUE"))
					   {
						   instCFGStatus = CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED;
					   }
					   else					   
						   instCFGStatus = CfgObjectStatus.CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY;
		
					   ccId.status = instCFGStatus;

					// A new object built from ccId is queued rather than ccId itself, because ccId
					// is overwritten again for the next instance of this reference.
					ComputeInstancesCompiledFormOutputObject ccId1 = new ComputeInstancesCompiledFormOutputObject(ccId);

						listOfObjectsToBeModify.add(ccId1);
	
				   }
			    }
			}

		} catch (Exception ex) {
			// The error is traced and then rethrown so the caller sees the failure; the finally
			// block closes the trace in both cases.
			ConfigTrace.Trace("ConfigCheckerTools", ex);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + ex.getMessage());

			throw ex;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
		return true;
	}

	/**
	 * Implementors must use this method to repair objects (objects for which a
	 * severe error has been found). The method will loop on
	 * listOfObjectsToBeModify
	 */
	@Override
	protected boolean repairData() throws Exception {
		
		// Works in two passes. The first pass collects, in matching order, one expression per
		// instance to compute together with that instance's PID. The second compiles them all with
		// a single updateBinaries call and writes each result back. Instances without effectivity
		// go straight to listOfModifiedObjects unchanged, so the reports list them as well.
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");


		try
		{

			// Maps an instance PID to its output object; if the same instance PID is queued twice,
			// the later object replaces the earlier one.
			Map<String, ComputeInstancesCompiledFormOutputObject > mapInstanceToOutputObject = new HashMap<String,ComputeInstancesCompiledFormOutputObject >(); 

			// exprDataList and instPidsList are filled together, so index i in both refers to the
			// same instance; the result loop below relies on this pairing.
			List<ExpressionCfgData> exprDataList = new ArrayList<ExpressionCfgData>();
			List<String> instPidsList = new ArrayList<String>();
			// The LinkedHashSet drops model PIDs shared by several effectivities while keeping
			// first-seen order, so each model PID is passed only once to the dictionary loader.
			Set<String> contextAttachedModelsPIds = new LinkedHashSet<String>();

			for(IConfigCheckerOutputData obj : listOfObjectsToBeModify) {

				ComputeInstancesCompiledFormOutputObject ccId = (ComputeInstancesCompiledFormOutputObject )obj;
				ConfigTrace.Trace("ConfigCheckerTools", "Object found to repair : " + ccId.toString());
				CfgObjectStatus ccstatus = ccId.status;

				if ( CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED.equals(ccstatus) ) 
				{

					// The expression holds the effectivity's criteria, dictionaries and impacting
					// criteria sorted by application index, plus its V_Expression definition.
					ExpressionCfgData exprData =  generateExpressionCfgData(ccId.instEffPID);
					exprDataList.add(exprData);
					instPidsList.add(ccId.instPID);
					contextAttachedModelsPIds.addAll(exprData.listOfOrderedCriteriaDictionaries);
					mapInstanceToOutputObject.put(ccId.instPID, ccId);

				}
				else if (CfgObjectStatus.CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY.equals(ccstatus) ){
					listOfModifiedObjects.add(ccId);
				}

			}

			ConfigTrace.Trace("ConfigCheckerTools", "exprDataList              : " + exprDataList.toString());
			ConfigTrace.Trace("ConfigCheckerTools", "instPidsList              : " + instPidsList.toString());
			ConfigTrace.Trace("ConfigCheckerTools", "contextAttachedModelsPIds : " + contextAttachedModelsPIds.toString());
			ConfigTrace.Trace("ConfigCheckerTools", "instToOutputObjMapping    : " + mapInstanceToOutputObject.toString());
			
			// getExpressionServices returns null instead of throwing when the engine cannot be
			// obtained; in that case nothing is written and only the without-effectivity objects
			// reach listOfModifiedObjects.
			IConfigExpressionServices service = getExpressionServices();
			if(service!= null)
			{		
				
				/* Use this object to save the result of updateBinaries*/
				ExpressionCfgData[] exprCfgDataResults = null;
				
				int nExprDataList = exprDataList.size();
				// With no instance to compute, neither the dictionary loader nor the expression
				// service is called.
				if(nExprDataList>0)
				{
					/* Convert the Expression Datas list -> array*/
					ExpressionCfgData[] exprDataArray =exprDataList.toArray(new ExpressionCfgData[nExprDataList]);
					
					ExpressionContext context = new ExpressionContext();
					// this.context is the session, while the local context is the expression
					// context that the partial loader fills for these expressions and the
					// collected model PIDs; the two share a name, so the qualifier matters.
					ConfigPartialDictionaryLoader dicoDecoupledLoader  = new ConfigPartialDictionaryLoader(true);
					ArrayList<String> contextAttachedModelsPIdsList=new ArrayList<String>(contextAttachedModelsPIds);
					dicoDecoupledLoader.computePartialExpressionContextList(this.context, context, null, exprDataArray, contextAttachedModelsPIdsList);
					
					String[] instPidsArray=instPidsList.toArray(new String[instPidsList.size()]);
				
					exprCfgDataResults = service.updateBinaries(context,exprDataArray);
					
					/*
					 *  iterate on the exprCfgDataResults
					 */
					for(int i=0; i < exprCfgDataResults.length;i++)
					{
						/*Retrieve binary  from the current exprCfgDataResults*/
						String binary = exprCfgDataResults[i].exprCompiledForm;
						ConfigTrace.Trace("ConfigCheckerTools", "New Compiled form is : [" + binary + "]");

						// Result i is matched to instance i by position, which relies on
						// updateBinaries returning one result per input in the same order. A null
						// or empty compiled form leaves the instance untouched and keeps it out of
						// listOfModifiedObjects, so it appears in no repair summary.
						if(binary!= null && !binary.isEmpty() )
						{
							String instPid=instPidsArray[i];
							
							ComputeInstancesCompiledFormOutputObject ccId = mapInstanceToOutputObject.get(instPid);

							// Every PID in instPidsArray was put in the map during the first pass;
							// the check skips the write if no object is found.
							if(ccId!= null)
							{
								ConfigTrace.Trace("ConfigCheckerTools", "setting compiled form : " + binary + " on an instance : " + instPid);
								// The relationship is opened on the session before writing and
								// closed in finally, so it is closed even if setting the attribute
								// fails; the exception then propagates and later instances are not
								// processed.
								Relationship instance = new Relationship(instPid);
								instance.open(this.context);
								try
								{
								// Setting the compiled form attribute
							    if (ccId.isIRPC)
								   setAttribute(instance,"PLMInstance.V_EffectivityCompiledForm",binary);
							    else
							       setAttribute(instance,"Effectivity Compiled Form",binary);
								}
								finally
								{
									instance.close(this.context);
								}

								// Create a new object for modification report
								ComputeInstancesCompiledFormOutputObject ccId1 = new ComputeInstancesCompiledFormOutputObject(ccId);
								// The report entry is a new object carrying the written binary and
								// the set status, while the object in listOfObjectsToBeModify
								// keeps its analysis status for the to-be-computed summary.
								ccId1.instCompiledForm = binary;
								ccId1.status = CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET;
								
								listOfModifiedObjects.add(ccId1);

							}
						}
					}
				}

			}
		}catch (Exception ex) {
			ConfigTrace.Trace("ConfigCheckerTools", ex);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + ex.getMessage());

			throw ex;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
		return true;
	}

	/**
	 * Overload this method to complete/modify the SELECT clause used for the
	 * effectivity extraction phase. This should be used only for those elements
	 * that should be handled by this optional tool.
	 * 
	 * AN EXAMPLE : selectClause.add(
	 * "attribute[vplmintegWUCGPSDesignAttributes.KeyIndexUserName]" ); <br>
	 */

	@Override
	protected void completeEffectivitySelectClause(StringList selectClause) {
		// Adds nothing to the effectivity select clause; only the trace entry and exit run.
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");

		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Overload this method to complete/modify the SELECT clause used for the
	 * instance extraction phase. This should be used only for those elements
	 * that should be handled by this optional tool.
	 * 
	 * AN EXAMPLE : selectClause.add(
	 * "attribute[vplmintegWUCGPSDesignAttributes.KeyIndexUserName]" ); <br>
	 */

	@Override
	protected void completeInstanceSelectClause(StringList selectClause) {

		// Leaves the instance select clause as the base class built it; the instance keys read in
		// analyzeData are not added here.
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");

		ConfigTrace.TraceOut("ConfigCheckerTools");

	}

	/**
	 * Overload this method to complete/modify the SELECT clause used for the
	 * reference extraction phase.
	 * 
	 * This should be used only for those elements that should be handled by
	 * this optional tool.
	 * 
	 * AN EXAMPLE : selectClause.add(
	 * "attribute[vplmintegWUCGPSDesignAttributes.KeyIndexUserName]" ); <br>
	 */
	@Override
	protected void completeReferenceSelectClause(StringList selectClause) {
		// Leaves the reference select clause unchanged; only the trace entry and exit run.
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");

		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	public boolean createReports() throws Exception {
		// Writes a TXT summary and then a CSV detail file. listOfObjectsToBeModify drives the
		// analysis counts and listOfModifiedObjects drives the repair section, so the STEP 2 part
		// is left out while listOfModifiedObjects is empty. It returns true, and a report failure
		// throws.
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		boolean returnStatus = true;
		
		// Counter, to calculate the total operations number
		int operationsNumber = 0;

		// Create a ConfigCheckerReport to print a TXT report
		ConfigCheckerReport reportFile = new ConfigCheckerReport (context, outputReportDirectory,toolName,"TXT");
		reportFile.printEmptyLine();
		reportFile.printLine(toolName);
		reportFile.printLine(new Date().toString());
		
		// Only CFG_SIMULATION_MODE prints Simulation mode; every other mode value is reported as
		// repair mode.
		if (toolMode == CfgToolMode.CFG_SIMULATION_MODE)
			reportFile.printLine("Simulation mode");
		else
			reportFile.printLine("Repair mode");

		// Instances whose compiled form is to be computed, and instances without effectivity
		List<IConfigCheckerOutputData> listOfToBeComputedObjects = new ArrayList<IConfigCheckerOutputData>(); 
		List<IConfigCheckerOutputData> listOfWithoutEffObjects = new ArrayList<IConfigCheckerOutputData>(); 

		// Splits the analysed objects by status, and operationsNumber ends equal to the number of
		// to-be-computed objects. Example: 3 instances with effectivity and 2 without give 3
		// operations, one list of 3 and one list of 2.
		for(IConfigCheckerOutputData obj: listOfObjectsToBeModify) {

			ComputeInstancesCompiledFormOutputObject outputObjIntermediate = (ComputeInstancesCompiledFormOutputObject)obj;

			if ( CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED.equals(outputObjIntermediate.getStatus()) )
			{
				operationsNumber++;
				listOfToBeComputedObjects.add(outputObjIntermediate);
			}
			else if (CfgObjectStatus.CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY.equals(outputObjIntermediate.getStatus()) )
			{
				listOfWithoutEffObjects.add(outputObjIntermediate);
			}
		}  
		
		// first part: a synthesis of informations
		reportFile.printLine("Execution time : " + executionTime);// ExecutionTime
		reportFile.printEmptyLine();
		reportFile.printLine("*********************************");
		reportFile.printLine("* STEP 1: Analyze the structure *");
		reportFile.printLine("*********************************");
		
		// These counts are the sizes of the inherited maps, so they include references and
		// instances that produced no output object.
		reportFile.printLine("Number of references checked     : "+ listOfReferences.size());
		reportFile.printLine("Number of instances checked      : "+ listOfInstances.size());
		
		reportFile.printEmptyLine();
		reportFile.printLine("Total number of operations to do : "+ operationsNumber);
		reportFile.printEmptyLine();
		reportFile.printEmptyLine();
		reportFile.printLine("--------------------------------------------------------------------------------");
		reportFile.printEmptyLine();
		reportFile.printEmptyLine();

		// 1st summary : Instances whose compiled form is to be computed
		int effNb = listOfToBeComputedObjects.size();
		// Each summary is printed only when its list is non-empty, and its header uses the
		// singular for exactly one object.
		if (effNb > 0)
		{
			if (effNb == 1) {
				reportFile.printLine("[1 object] The \"Compiled Form\" attribute to be computed : ");
			}
			else
			{
				reportFile.printLine("[" + effNb + " objects] The \"Compiled Form\" attribute to be computed : ");
			}
			reportFile.printList(listOfToBeComputedObjects);
			reportFile.printEmptyLine();
		}

		// 2nd summary : Instances without effectivity, so nothing to do
		effNb = listOfWithoutEffObjects.size();
		if ( effNb > 0 )
		{
			if (effNb == 1) {
				reportFile.printLine("[1 object] No effectivity found, nothing to do : ");
			}
			else
			{
				reportFile.printLine("[" + effNb + " objects] No effectivity found, nothing to do : ");
			}
			reportFile.printList(listOfWithoutEffObjects);
			reportFile.printEmptyLine();
		}

		// repairData also puts without-effectivity objects in listOfModifiedObjects, so the STEP 2
		// header can appear even when no compiled form was set, with no summary under it.
		if(listOfModifiedObjects.size()>0)
		{
			reportFile.printEmptyLine();
			reportFile.printEmptyLine();
			reportFile.printLine("--------------------------------------------------------------------------------");
			reportFile.printEmptyLine();
			reportFile.printEmptyLine();
			reportFile.printLine("********************************");
			reportFile.printLine("* STEP 2: Repair the structure *");
			reportFile.printLine("********************************");
			reportFile.printEmptyLine();
			reportFile.printEmptyLine();

			// List of instances having actually a compiled form set
			List<IConfigCheckerOutputData> listOfCompiledFormSet = new ArrayList<IConfigCheckerOutputData>();

			int objNumber = listOfModifiedObjects.size();
			for (int i=0;i<objNumber;i++)
			{
				IConfigCheckerOutputData outputObj = listOfModifiedObjects.get(i);   
				// Status is compared by identity, which is valid for enum constants.
				if (outputObj.getStatus() == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET) 
					listOfCompiledFormSet.add(outputObj);
			}

			// Summary : Compiled forms set
			effNb = listOfCompiledFormSet.size();
			if (effNb > 0)
			{
				if (effNb == 1) {
					reportFile.printLine("[1 object] The \"Compiled Form\" attribute has been set : ");
				}
				else
				{
					reportFile.printLine("[" + effNb + " objects] The \"Compiled Form\" attribute has been set : ");
				}
				reportFile.printList(listOfCompiledFormSet);
				reportFile.printEmptyLine();
			}

		}

		reportFile.close();

		// Second part: the details, On CSV
		ConfigCheckerReport reportFile1 = new ConfigCheckerReport (context, outputReportDirectory, toolName, "CSV");
		// The column titles come from an empty output object. After a repair, the rows are the
		// modified objects, including the without-effectivity ones; when nothing was modified, the
		// analysis list is printed instead.
		reportFile1.printLine(new ComputeInstancesCompiledFormOutputObject().getCSVColumnsTitle());
		
		// Modified objects if any, otherwise the objects still to be repaired
		if(listOfModifiedObjects.size()>0)
			reportFile1.printList(listOfModifiedObjects);
		else
		    reportFile1.printList(listOfObjectsToBeModify);
		    
		reportFile1.close();

		ConfigTrace.TraceOut("ConfigCheckerTools");
		return returnStatus;
	}
	
	public ExpressionCfgData generateExpressionCfgData(String instEffPID) throws Exception 
	{
		
		// Builds the expression input for one effectivity from its numbered selectables. For each
		// index i it reads pointedCriteria, pointedModel and pointedImpactingCriteria, all keyed
		// by the same pointedAppIndex i, and the TreeMaps order each list by that application
		// index rather than by i. A null PID returns the new expression with none of these fields
		// filled in.
		ConfigTrace.TraceIn("ConfigCheckerTools", "generateExpressionCfgData");

		ExpressionCfgData expressionData = new ExpressionCfgData();

		try
		{
			if (instEffPID != null )
			{
				/*Use a tree map to sort the ordered criteria list*/
				Map<Integer, String> orderedCriteriaMap = new TreeMap<Integer, String>();
				/*Use a tree map to sort the ordered criteria dictionaries list*/
				Map<Integer, String> orderedCriteriaDicoMap = new TreeMap<Integer, String>();
				/*Use a tree map to sort the ordered impacting criteria Map*/
				Map<Integer, String> orderedImpCriteriaMap = new TreeMap<Integer, String>();

				HashMap<String,String> HMapEffec = listOfEffectivities.get(instEffPID);
				// As with the context map, the bound is the map's total size, and absent numbered
				// keys return null and are skipped. Example: pointedCriteria1 = A with
				// pointedAppIndex1 = 3 and pointedCriteria2 = B with pointedAppIndex2 = 1 give the
				// ordered criteria list [B, A].
				for (int i = 1; i <= HMapEffec.size(); i++) 
				{
					/*Feed  orderedCriteria*/
					String pointedOCSel =HMapEffec.get("pointedCriteria"+i);
					String appOrderCriteriaIndexSel =HMapEffec.get("pointedAppIndex"+i);
					if (pointedOCSel!= null  && ! pointedOCSel.isEmpty() && appOrderCriteriaIndexSel!= null  && ! appOrderCriteriaIndexSel.isEmpty())
					{
					  ConfigTrace.Trace("ConfigCheckerTools", "Found orderedCriteria : " + pointedOCSel + " App Index : " + appOrderCriteriaIndexSel+ ", for effectivity : " + instEffPID);
					  // Two criteria with the same application index abort the computation for the
					  // whole batch; a non-numeric index throws NumberFormatException, which is
					  // traced and rethrown like any other error.
					  if (orderedCriteriaMap.put(Integer.parseInt(appOrderCriteriaIndexSel),pointedOCSel)!=null)
						  throw new Exception("More than one path found..., AppIndex " + appOrderCriteriaIndexSel+ ", Object - " + pointedOCSel + " on effectivity " + instEffPID);
					}

					/*Feed  orderedCriteriaDictionaries*/
					String pointedOCDSel =HMapEffec.get("pointedModel"+i);
					// The three index reads use the same key, so a criterion, model and impacting
					// criterion with the same i share one application index.
					String appOrderCriteriaDicoIndexSel =HMapEffec.get("pointedAppIndex"+i);
					if (pointedOCDSel!= null  && ! pointedOCDSel.isEmpty() && appOrderCriteriaDicoIndexSel!= null  && ! appOrderCriteriaDicoIndexSel.isEmpty())
					{
					  ConfigTrace.Trace("ConfigCheckerTools", "Found pointed orderedCriteriaDictionary : " + pointedOCDSel + " App Index : " + appOrderCriteriaDicoIndexSel+ ", for effectivity : " + instEffPID);
					  if (orderedCriteriaDicoMap.put(Integer.parseInt(appOrderCriteriaDicoIndexSel),pointedOCDSel)!=null)
						  throw new Exception("More than one path found..., AppIndex " + appOrderCriteriaDicoIndexSel+ ", Object : " + pointedOCDSel + " on effectivity " + instEffPID);
					}

					/*Feed  orderedImpactingCriteria*/
					String pointedImpObjSel =HMapEffec.get("pointedImpactingCriteria"+i);
					String appOrderImpCriteriaIndexSel =HMapEffec.get("pointedAppIndex"+i);
					if (pointedImpObjSel!= null  && ! pointedImpObjSel.isEmpty() && appOrderImpCriteriaIndexSel!= null  && ! appOrderImpCriteriaIndexSel.isEmpty())
					{
					  ConfigTrace.Trace("ConfigCheckerTools", "Found pointed impactingCriteria : " + pointedImpObjSel + " App Index : " + appOrderImpCriteriaIndexSel+ ", for effectivity : " + instEffPID);
					  if (orderedImpCriteriaMap.put(Integer.parseInt(appOrderImpCriteriaIndexSel),pointedImpObjSel)!=null)
						  throw new Exception("More than one path found..., AppIndex " + appOrderImpCriteriaIndexSel+ ", Object : " + pointedImpObjSel + " on effectivity " + instEffPID);
					}

				}

				// The values of a TreeMap come out in ascending key order, so each list receives
				// its entries sorted by application index.
				expressionData.listOfOrderedCriteriaUUID.addAll(orderedCriteriaMap.values());
				expressionData.listOfOrderedCriteriaDictionaries.addAll(orderedCriteriaDicoMap.values());
				expressionData.listOfOrderedImpactingCriteria.addAll(orderedImpCriteriaMap.values());

				// The V_Expression attribute is passed on unchanged as the definition; if the
				// attribute is absent from the map, exprDefinition is null.
				String binaryExpression = HMapEffec.get("attribute[VPMCfgCoreExpression.V_Expression]");
				ConfigTrace.Trace("ConfigCheckerTools", "Binary Expression : " + binaryExpression);

				expressionData.exprDefinition=binaryExpression;

				ConfigTrace.Trace("ConfigCheckerTools", "expressionData : " + expressionData.toString());

			}

		} catch (Exception ex) {
			ConfigTrace.Trace("ConfigCheckerTools", ex);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + ex.getMessage());
			throw ex;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}

	    return expressionData;
	}

	private IConfigExpressionServices getExpressionServices() throws Exception 
	{
		//================================
		// Get expression  engine
		//================================

		IConfigExpressionServices service = null;
		try 
		{
			// Reads the decoupling setting and the XSD path from the session and asks the toolbox
			// for an engine in that mode. Any failure is traced and swallowed, so callers must
			// handle a null result, as repairData does.
			boolean decoupledMode = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
			String xsdFileName = ConfigExpressionXMLServices.getXSDPath(context);
			service = ConfigServicesToolbox.getExpressionServices(context, xsdFileName,decoupledMode);
		} 
		catch (Exception e) 
		{
			ConfigTrace.Trace("ConfigCheckerTools", e);
		}
		return service;
	}
	
	/**
	 * set the attribute value
	 * @param instance
	 * @param attrName
	 * @param attrValue
	 * @throws Exception
	 */
	private void setAttribute(Relationship instance,String attrName, String attrValue) throws Exception 
	{
		// Sets one attribute on an already opened relationship through a one-element
		// AttributeList, using the session context field; the caller opens and closes the
		// relationship.
		ConfigTrace.TraceIn("ConfigCheckerTools", "setAttribute");

		ConfigTrace.Trace("ConfigCheckerTools", "attributeName : " + attrName + "  attributeValue : " + attrValue);

		//Create new attribute values list 
		AttributeList attrList = new AttributeList(); 
		attrList.add(new Attribute(new AttributeType(attrName), attrValue ));

		// Set attribute values on instance
		instance.setAttributeValues(context, attrList);

		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	@Override
	public JsonObject createJsonReports() throws Exception 
	{
		// Builds the same summaries as createReports as a single JSON object. Count and list keys
		// are added only when their list is non-empty, so a missing key means zero. Tool name,
		// date, mode, execution time and the three overall counts are added on every call.
		ConfigTrace.TraceIn("ConfigCheckerTools", "createJsonReports");

		JsonObjectBuilder jsonreport = Json.createObjectBuilder();

		// Add date
        Date date = new Date();
        // The date carries milliseconds and a numeric time-zone offset, unlike the Date.toString
        // text used in the TXT report.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String outPutDate = ft.format(date);            

		jsonreport.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(),toolName);
		jsonreport.add(ConfigCheckerOutpuEnum.DATE.getName(),outPutDate);

		// Add tool mode
		jsonreport.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(),toolMode.name());

		// Add execution time
		jsonreport.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(),executionTime);

		// Number of operations
		int operationsNumber = 0;

		// Instances whose compiled form is to be computed, and instances without effectivity
		List<IConfigCheckerOutputData> listOfToBeComputedObjects = new ArrayList<IConfigCheckerOutputData>(); 
		List<IConfigCheckerOutputData> listOfWithoutEffObjects = new ArrayList<IConfigCheckerOutputData>(); 

		// Repeats the status split of createReports, so a change to one classification must be
		// made in both places to keep the TXT and JSON counts equal.
		for(IConfigCheckerOutputData obj: listOfObjectsToBeModify) {

			ComputeInstancesCompiledFormOutputObject outputObjIntermediate = (ComputeInstancesCompiledFormOutputObject)obj;

			if ( CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED.equals(outputObjIntermediate.getStatus()) )
			{
				operationsNumber++;
				listOfToBeComputedObjects.add(outputObjIntermediate);
			}
			else if (CfgObjectStatus.CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY.equals(outputObjIntermediate.getStatus()) )
			{
				listOfWithoutEffObjects.add(outputObjIntermediate);
			}
		}  

		// Add statistics
		jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_REFERENCES_CHECKED.getName(),listOfReferences.size());

		jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_INSTANCES_CHECKED.getName(),listOfInstances.size());

		jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_OPERATIONS.getName(),operationsNumber);

		// 1st summary : Instances with compiled form to be computed
		int effNb = listOfToBeComputedObjects.size();
		if (effNb > 0)
		{
			jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_WITH_COMPILED_FORMS_TO_BE_COMPUTED.getName(),effNb);

			jsonreport.add(ConfigCheckerOutpuEnum.OBJECTS_WITH_COMPILED_FORMS_TO_BE_COMPUTED.getName(),formatConfigCheckerOutputDataArraybuilder(listOfToBeComputedObjects, effNb));
		}

		// 2nd summary : Instances without effectivity, so nothing to do
		effNb = listOfWithoutEffObjects.size();
		if ( effNb > 0 )
		{
			jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_WITHOUT_EFFECTIVITY.getName(),effNb);
			jsonreport.add(ConfigCheckerOutpuEnum.OBJECTS_WITHOUT_EFFECTIVITY.getName(),formatConfigCheckerOutputDataArraybuilder(listOfWithoutEffObjects, effNb));
		}

		// As in the TXT report, only objects with the set status are listed here;
		// without-effectivity entries in listOfModifiedObjects are filtered out.
		if(listOfModifiedObjects.size()>0)
		{
			// List of instances having actually a compiled form set
			List<IConfigCheckerOutputData> listOfCompiledFormSet = new ArrayList<IConfigCheckerOutputData>();

			int objNumber = listOfModifiedObjects.size();
			for (int i=0;i<objNumber;i++)
			{
				IConfigCheckerOutputData outputObj = listOfModifiedObjects.get(i);   
				if (outputObj.getStatus() == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET) 
					listOfCompiledFormSet.add(outputObj);
			}

			// Summary : Compiled forms set
			effNb = listOfCompiledFormSet.size();
			if (effNb > 0)
			{
				jsonreport.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_WITH_COMPILED_FORM_SET.getName(),effNb);
				jsonreport.add(ConfigCheckerOutpuEnum.OBJECTS_WITH_COMPILED_FORM_SET.getName(),formatConfigCheckerOutputDataArraybuilder(listOfCompiledFormSet, effNb));
			}
		}

		ConfigTrace.TraceOut("ConfigCheckerTools");
		return jsonreport.build();
	}	
}
