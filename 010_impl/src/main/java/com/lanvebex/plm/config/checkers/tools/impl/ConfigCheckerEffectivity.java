/*
 * Checks the consistency of configuration data, then reports the result in text, CSV and JSON
 * forms. For each reference, analyzeData compares its context flag with the context actually
 * attached. For each child instance, it compares the effectivity flag with the attached
 * effectivities and the compiled form. For each child effectivity, it checks the pointed instance,
 * whether the effectivity and that instance share a parent reference, and whether Evolution or
 * Variant effectivities sit under a reference without a context. Every finding is stored in the
 * inherited good or corrupted lists. createReports and createJsonReports only read those lists, so
 * they show whatever the last analysis left there.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData.CfgObjectStatus;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import matrix.util.StringList;

/**
 * Works on inherited state: the reference, instance and effectivity maps keyed by physical id, the
 * per-reference child id lists, and the output lists this class fills.
 */
public class ConfigCheckerEffectivity extends ConfigCheckerBase
{	
	//*****************************************************************************************************
	//	Constructor
	//*****************************************************************************************************
	public ConfigCheckerEffectivity() throws Exception {
		// The string passed here matches the class name, and the constructor's trace calls use the
		// same literal.
		super("ConfigCheckerEffectivity");
		// Both navigation directions are registered, so the base class is given the way from
		// instances to effectivities and the way back.
		this.navigationDirections.add(CfgEffectivityNavigation.CFG_FROMINSTANCESTOEFFECTIVITIES);
		this.navigationDirections.add(CfgEffectivityNavigation.CFG_FROMEFFECTIVITIESTOINSTANCES);
		
		// The TraceIn and TraceOut pair brackets nothing, so it only marks the construction in the
		// trace.
		ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigCheckerEffectivity");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	
	//*****************************************************************************************************
	//	Functions overridden from base superclass
	//*****************************************************************************************************
	protected void completeReferenceSelectClause(StringList selects) {
		// Extends the base select list for references, so each reference map also carries the
		// physical id of its owned context.
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		
		// analyzeData reads this value back with the exact same string as the map key, so the two
		// literals must stay identical.
		selects.add("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	
	/**
	 * Extends the base select list for instances with the physical id of the parent reference.
	 */
	protected void completeInstanceSelectClause(StringList selects) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		
		// This string is the key that the effectivity analysis uses to read an instance's parent
		// reference when comparing parents.
		selects.add("from[VPMReference].physicalid");

		ConfigTrace.TraceOut("ConfigCheckerTools");		
	}
	
	/**
	 * Extends the base select list for effectivities with the physical id of the object owning
	 * them through the owner relation.
	 */
	protected void completeEffectivitySelectClause(StringList selects) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		
		// This string is the key read back as effParentRefPID, which is compared with the pointed
		// instance's parent.
		selects.add("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");		
	}	
	
	/**
	 * Runs three passes for each reference: the reference's own context flag, its child instances,
	 * then its child effectivities. Each problem becomes its own output object in
	 * listOfCorruptedObjects, and clean objects go to listOfGoodObjects. The value returned is
	 * true on every path that reaches the end; exceptions thrown by map lookups or services
	 * propagate to the caller.
	 */
	protected boolean analyzeData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");

		// Nothing below changes this flag, so a completed analysis always reports true.
		boolean returnCode = true;
		
		//***********************************************************
		// Processing using map of references
		//***********************************************************
		HashMap referenceMap, instanceMap, effectivityMap, pointedInstanceMap;
		String refExternalID, refType, refPID, refHasContext, refContextPID, refConfigured;
		String instExternalID, instType, instPID, instHasEff, instCompiledForm;
		String effPID1, effPID2, effType, effPID, effBinExpr;
		String pointedInstance, pointedInstExternalID, instParentRefPID, effParentRefPID;
		String pointedCompiledForm;
		StringList instanceIDList, effectivityIDList;
		boolean referenceCorrupted, instanceCorrupted;
		ConfigCheckerEffOutputObject outputObjectReference, outputObjectInstance;
		
		// The state of each reference is reset here: referenceCorrupted starts false, and later
		// findings for the context flag or the no-context rule set it.
		for (String referenceID : listOfReferences.keySet()) {
			ConfigTrace.Trace("ConfigCheckerTools", "analyzing reference : " + referenceID);		
			referenceCorrupted = false;
			
			//****************************************
			// Analysis of the reference itself
			//****************************************
			referenceMap = (HashMap) listOfReferences.get(referenceID);
			
			refExternalID = (String) referenceMap.get("attribute[PLMEntity.PLM_ExternalID]");
			refType = (String) referenceMap.get("type");
			refPID = (String) referenceMap.get("physicalid");
			refHasContext = (String) referenceMap.get("attribute[PLMReference.V_hasConfigContext]");
			// A missing relation gives null, and null is handled like an empty string in the
			// context checks below.
			refContextPID = (String) referenceMap.get("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
			refConfigured = (String) referenceMap.get("interface[ConfiguredReference]");
			// This object stands for the reference in the good list, and in the corrupted list
			// when the context flag disagrees with the context.
			outputObjectReference = new ConfigCheckerEffOutputObject();
			outputObjectReference.refPID = refPID;
			outputObjectReference.refType = refType;
			outputObjectReference.refExternalID = refExternalID;
			
			// Flag TRUE with no context id gives CONFIG_CONTEXT_WRONG_BOOLEAN. The comparison is
			// exact, so a value like "true" in lowercase matches neither this check nor the next
			// one.
			if ("TRUE".equals(refHasContext) && 
					(refContextPID == null || refContextPID.isEmpty()) ) {
				referenceCorrupted = true;
				outputObjectReference.status = CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN;
				listOfCorruptedObjects.add(outputObjectReference);

				ConfigTrace.Trace("ConfigCheckerTools", "      the reference says that it has a context but it does not");
			}
			
			// Flag FALSE with a non-empty context id gives the same status. Only one of the two
			// checks can match, because refHasContext cannot equal both literals.
			if ("FALSE".equals(refHasContext) && 
					(refContextPID != null && !refContextPID.isEmpty())) {
				referenceCorrupted = true;
				outputObjectReference.status = CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN;
				listOfCorruptedObjects.add(outputObjectReference);

				ConfigTrace.Trace("ConfigCheckerTools", "      the reference says that it does not have a context but it does");
			}
			
			//****************************************
			// Analysis of the instances
			//****************************************
			instanceIDList = (StringList) listOfChildrenInstancesPerReference.get(referenceID);
			// A reference with no entry in the per-reference instance map skips the instance pass
			// entirely.
			if (instanceIDList != null) {
				for (int j = 0, size2 = instanceIDList.size(); j < size2; j++) {
					instanceCorrupted = false;
					String instanceID = instanceIDList.get(j);
					ConfigTrace.Trace("ConfigCheckerTools", "   instance : " + instanceID);
					
					//****************************************
					// Analysis of the instance itself
					//****************************************
					instanceMap = (HashMap) listOfInstances.get(instanceID);

					// Instance attributes are read by key from the map built by the base class;
					// effectivityPID1 and effectivityPID2 hold up to two effectivity ids linked to
					// the instance.
					instExternalID = (String) instanceMap.get("attribute[PLMInstance.PLM_ExternalID]");
					instType = (String) instanceMap.get("type");
					instPID = (String) instanceMap.get("physicalid");
					instHasEff = (String) instanceMap.get("attribute[PLMInstance.V_hasConfigEffectivity]");
					instCompiledForm = (String) instanceMap.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
					effPID1 = (String) instanceMap.get("effectivityPID1");
					effPID2 = (String) instanceMap.get("effectivityPID2");
					// A base record shared by all findings for this instance. effPID is set to the
					// first effectivity id even when that id is empty.
					outputObjectInstance = new ConfigCheckerEffOutputObject();
					outputObjectInstance.refPID = refPID;
					outputObjectInstance.refType = refType;
					outputObjectInstance.refExternalID = refExternalID;
					outputObjectInstance.instPID = instPID;
					outputObjectInstance.instHasEff = instHasEff;					
					outputObjectInstance.instExternalID = instExternalID;
					outputObjectInstance.instType = instType;			
					outputObjectInstance.instCompiledForm = instCompiledForm;
					// effPID02 is not set here; only the multiple-effectivity finding fills it,
					// with effPID2.
					outputObjectInstance.effPID = effPID1;
					
					// we check if the boolean is coherent with the effectivity
					if (instHasEff.equalsIgnoreCase("TRUE")) {
						// the instance says that it has an effectivity, so we need to have one
						if (effPID1 == null || effPID1.isEmpty()) {
							// Flag TRUE but no first effectivity id gives WRONG_BOOLEAN, and none
							// of the expression or compiled-form checks run.
							ConfigTrace.Trace("ConfigCheckerTools", "      the instance says that it has an effectivity but there is none");
							instanceCorrupted = true;
							// Each finding gets a new object built from outputObjectInstance, so
							// setting its status leaves the base record's status alone. One
							// instance can therefore appear several times, once per status.
							ConfigCheckerEffOutputObject outputObjectInstance2 = 
									new ConfigCheckerEffOutputObject(outputObjectInstance);
							outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN;
							listOfCorruptedObjects.add(outputObjectInstance2);
						} else {
							// we retrieve the effectivity expression
							effectivityMap = (HashMap) listOfEffectivities.get(effPID1);
							
							// effType and effPID are read but not used in this branch; only
							// effBinExpr feeds the record.
							effType = (String) effectivityMap.get("type");
							effPID = (String) effectivityMap.get("physicalid"); 
							effBinExpr = (String) effectivityMap.get("attribute[VPMCfgCoreExpression.V_Expression]");
							// Stored on the base record before any finding objects are built from
							// it below, so later findings are built from a record that already
							// holds the expression.
							outputObjectInstance.effBinExpr = effBinExpr;
							
							// We need to check if the expression is not empty
							if (effBinExpr == null || effBinExpr.isEmpty()) {
								// The three checks that follow are independent. For example, an
								// empty expression plus an empty compiled form plus a second
								// effectivity id gives three separate corrupted entries for one
								// instance.
								ConfigTrace.Trace("ConfigCheckerTools", "      the instance says that it has an effectivity but its binary expression is empty");
								
								ConfigCheckerEffOutputObject outputObjectInstance2 = 
										new ConfigCheckerEffOutputObject(outputObjectInstance);
								outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION;
								listOfCorruptedObjects.add(outputObjectInstance2);

								instanceCorrupted = true;
							}
							
							// we need to check also if the compiled form is filled
							if (instCompiledForm == null || instCompiledForm.isEmpty()) {
								// The compiled form is an attribute of the instance itself, not of
								// the effectivity, so it is checked here against the TRUE flag.
								ConfigTrace.Trace("ConfigCheckerTools", "      the instance says that it has an effectivity but its compiled form is empty");
								
								ConfigCheckerEffOutputObject outputObjectInstance2 = 
										new ConfigCheckerEffOutputObject(outputObjectInstance);
								
								outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM;
								listOfCorruptedObjects.add(outputObjectInstance2);
								
								instanceCorrupted = true;
							}
							
							// If there are several effectivities, this should not be the case
							if (effPID2 != null && !effPID2.isEmpty()) {
								// A non-empty second id means two effectivities are linked. Only
								// this finding records the second id, in effPID02.
								ConfigTrace.Trace("ConfigCheckerTools", "      the instance is pointed by more than one effectivity");
								
								ConfigCheckerEffOutputObject outputObjectInstance2 = 
										new ConfigCheckerEffOutputObject(outputObjectInstance);
								outputObjectInstance2.effPID02 = effPID2;				
								outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS;
								listOfCorruptedObjects.add(outputObjectInstance2);
								
								instanceCorrupted = true;
							}
						}
					} else {
						// the instance says that it does not have an effectivity, so we should not have one
						if (effPID1 != null && !effPID1.isEmpty()) {
							// we retrieve the effectivity expression
							effectivityMap = (HashMap) listOfEffectivities.get(effPID1);
							// The expression of the unexpected effectivity is copied onto the base
							// record so the WRONG_BOOLEAN entry shows it.
							effType = (String) effectivityMap.get("type");
							effPID = (String) effectivityMap.get("physicalid");
							outputObjectInstance.effBinExpr = (String) effectivityMap.get("attribute[VPMCfgCoreExpression.V_Expression]");
							
							ConfigTrace.Trace("ConfigCheckerTools", "      the instance says that it does not have an effectivity but it does");
							instanceCorrupted = true;
							ConfigCheckerEffOutputObject outputObjectInstance2 = 
									new ConfigCheckerEffOutputObject(outputObjectInstance);
							outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN;
							listOfCorruptedObjects.add(outputObjectInstance2);
						}
						
						// we need also to check that the compiled form is empty
						if (instCompiledForm != null && !instCompiledForm.isEmpty()) {
							// This runs whether or not an effectivity was found, so a non-TRUE
							// flag with a leftover compiled form gives NOT_EMPTY_COMPILED_FORM by
							// itself.
							ConfigTrace.Trace("ConfigCheckerTools", "      the instance says that it does not have an effectivity but its compiled form is not empty");
							
							ConfigCheckerEffOutputObject outputObjectInstance2 = 
									new ConfigCheckerEffOutputObject(outputObjectInstance);
							outputObjectInstance2.status = CfgObjectStatus.CFG_STATUS_NOT_EMPTY_COMPILED_FORM;
							listOfCorruptedObjects.add(outputObjectInstance2);
							
							instanceCorrupted = true;
						}
					}
					
					// The base record goes to the good list only when no check above fired, which
					// gives one good entry per clean instance.
					if (!instanceCorrupted) {
						listOfGoodObjects.add(outputObjectInstance);
					}
				}				
			}
			
			//****************************************
			// Analysis of the effectivities
			//****************************************
			String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
			// The expression services are fetched once per reference and used only to decode
			// compiled forms in the no-context check below.
			IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices(context, xsdPath, true);
			// As with instances, a reference with no effectivity list skips this pass.
			effectivityIDList = (StringList) listOfChildrenEffectivitiesPerReference.get(referenceID);
			if (effectivityIDList != null) {
				for (int j = 0, size2 = effectivityIDList.size(); j < size2; j++) {
					String effectivityID = effectivityIDList.get(j);
					ConfigTrace.Trace("ConfigCheckerTools", "   effectivity : " + effectivityID);
					
					effectivityMap = (HashMap) listOfEffectivities.get(effectivityID);
					
					// attributes of the effectivity
					effType = (String) effectivityMap.get("type");
					// Unlike the instance pass, these values come from the effectivity's own map,
					// keyed by the ids in the per-reference list.
					effPID = (String) effectivityMap.get("physicalid");
					effBinExpr = (String) effectivityMap.get("attribute[VPMCfgCoreExpression.V_Expression]");
					
					// analysis of the pointed instance
					pointedInstanceMap = null;
					// nbOfPaths is stored as a string, and the candidate ids sit under keys
					// pointedInstance1 to pointedInstanceN. For example, with nbOfPaths "3", if
					// pointedInstance1 is not in listOfInstances and pointedInstance2 is, the loop
					// stops at k = 1. With "0" the loop does not run at all.
					for (int k = 0, numberOfPathsForThisEffectivity = Integer.valueOf((String) effectivityMap.get("nbOfPaths")).intValue(); k < numberOfPathsForThisEffectivity; k++) {
						ConfigTrace.Trace("ConfigCheckerTools", "      analyzing the path number " + (k + 1));
						
						pointedInstance = (String) effectivityMap.get("pointedInstance" + (k + 1));
						pointedInstanceMap = (HashMap) listOfInstances.get(pointedInstance);
						
						// The first path whose instance is among the loaded instances wins; later
						// paths are never looked at.
						if (pointedInstanceMap != null) {
							ConfigTrace.Trace("ConfigCheckerTools", "      we found the pointed instance at the end of the path number " + (k + 1));
							break;						
						}
					}
					
					// pointedInstanceMap is reset to null before the loop, so null here means no
					// path reached a loaded instance (or there were no paths), not a value left
					// over from the previous effectivity.
					if (pointedInstanceMap == null) {
						ConfigTrace.Trace("ConfigCheckerTools", "      the effectivity does not point to a valid instance");
						ConfigCheckerEffOutputObject outputObjectEffectivity = new ConfigCheckerEffOutputObject();
						outputObjectEffectivity.refPID = refPID;
						outputObjectEffectivity.refType = refType;
						outputObjectEffectivity.refExternalID = refExternalID;
						outputObjectEffectivity.effBinExpr = effBinExpr;
						outputObjectEffectivity.effPID = effPID;
						outputObjectEffectivity.status = CfgObjectStatus.CFG_STATUS_POINTED_INST_ERROR;
						listOfCorruptedObjects.add(outputObjectEffectivity);
					} else {
						// we check now if the pointed instance has the same reference parent than the effectivity
						instParentRefPID = (String) pointedInstanceMap.get("from[VPMReference].physicalid");
						effParentRefPID = (String) effectivityMap.get("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
						ConfigTrace.Trace("ConfigCheckerTools", "      Instance's parent ref PID : " + instParentRefPID + ", Effectivity's parent ref PID : " + effParentRefPID);
						pointedInstExternalID = (String) pointedInstanceMap.get("attribute[PLMInstance.PLM_ExternalID]");
						
						// The mismatch record carries the pointed instance's external id but not
						// its physical id. This finding does not mark the reference as corrupted.
						if (!instParentRefPID.equals(effParentRefPID)) {
							ConfigTrace.Trace("ConfigCheckerTools", "      the effectivity's parent reference is different than the pointed instance's one");
							
							ConfigCheckerEffOutputObject outputObjectEffectivity = new ConfigCheckerEffOutputObject();
							outputObjectEffectivity.refPID = refPID;
							outputObjectEffectivity.refType = refType;
							outputObjectEffectivity.refExternalID = refExternalID;
							outputObjectEffectivity.effBinExpr = effBinExpr;
							outputObjectEffectivity.effPID = effPID;
							outputObjectEffectivity.instExternalID = pointedInstExternalID;
							outputObjectEffectivity.status = CfgObjectStatus.CFG_STATUS_EFF_POINTED_INST_HAVE_DIFFERENT_PARENTREF;
							listOfCorruptedObjects.add(outputObjectEffectivity);							
						}
						
						// reference without context and not configured
						if ("FALSE".equals(refHasContext) && "FALSE".equals(refConfigured)) {
							// an effectivity in Evolution and/or Variant requires a context on its parent reference
							pointedCompiledForm = (String) pointedInstanceMap.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
							// This rule applies only when both the context flag and the configured
							// interface value are exactly FALSE. The compiled form is taken from
							// the pointed instance, not from the effectivity.
							boolean hasEvolutionOrVariant = false;
							if (pointedCompiledForm != null && !pointedCompiledForm.isEmpty()) {
								// The binary compiled form is decoded into the domains it uses.
								// Set.of throws if the returned array contains a duplicate or a
								// null entry.
								Set<CfgDomain> valuatedDomains = Set.of(expressionServices.getValuatedDomainsFromBinary(pointedCompiledForm, true));								
								for (CfgDomain domain : valuatedDomains) {
									// Any one of the three change domains is enough. The loop
									// keeps going after a match, which does not change the result.
									if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE ||
											domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ||
											domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
										hasEvolutionOrVariant = true;
									}
								}
							}
							
							// When the flag stays false, for example when the compiled form is
							// empty or uses only other domains, only a trace line is written and
							// no record is made.
							if (hasEvolutionOrVariant) {
								ConfigTrace.Trace("ConfigCheckerTools", "      the effectivity is in Evolution and/or Variant, but no context is attached to its parent reference");
								
								// This is the only finding from the effectivity pass that keeps
								// the reference out of the good list.
								referenceCorrupted = true;
								
								// A fresh reference record replaces the one from the start of the
								// loop. Each offending effectivity adds its own entry carrying the
								// pointed instance's and the effectivity's details.
								outputObjectReference = new ConfigCheckerEffOutputObject();
								outputObjectReference.refPID = refPID;
								outputObjectReference.refType = refType;
								outputObjectReference.refExternalID = refExternalID;
								outputObjectReference.instType = (String) pointedInstanceMap.get("type");
								outputObjectReference.instPID = (String) pointedInstanceMap.get("physicalid");
								outputObjectReference.instExternalID = (String) pointedInstanceMap.get("attribute[PLMInstance.PLM_ExternalID]");
								outputObjectReference.instCompiledForm = pointedCompiledForm;
								outputObjectReference.effPID = effPID;
								outputObjectReference.effBinExpr = effBinExpr;
								outputObjectReference.status = CfgObjectStatus.CFG_STATUS_NO_CONTEXT_BUT_EFFECTIVITY_PRESENT;
								listOfCorruptedObjects.add(outputObjectReference);
							} else {
								// This trace line describes every domain other than the three
								// change domains as Engineering Action.
								ConfigTrace.Trace("ConfigCheckerTools", "      the effectivity is in Engineering Action, no context is attached to its parent reference and we do not need to have one");
							}
						}
					}
				}
			}
			
			// outputObjectReference may be the replaced record by now, but that can only happen
			// when referenceCorrupted is true, so the good list always gets the original reference
			// record.
			if (!referenceCorrupted) {
				listOfGoodObjects.add(outputObjectReference);
			}
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		// Callers cannot tell clean data from corrupted data by this value; the two output lists
		// carry the findings.
		return returnCode;		
	}
	
	
	protected boolean repairData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");		
		boolean returnCode = true;
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return returnCode;
	}
	
	
	
	//*****************************************************************************************************
	//	Global Services
	//*****************************************************************************************************
	public boolean createReports() throws Exception {
		// Writes two files through ConfigCheckerReport: a text report with a header, the good
		// objects and the corruptions grouped by status, then a CSV with every object. Both read
		// only the lists filled by analyzeData.
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		
		boolean returnCode = true;
		
		int nbGoodObjects, nbCorruptedObjects;
		String date;
		IConfigCheckerOutputData outputObject;
		
		
		//*******************************************************
		//  Detailed report in TXT format
		//*******************************************************
		nbGoodObjects = listOfGoodObjects.size();
		// These counts cover output records, not distinct objects, because one instance can
		// produce several corrupted records.
		nbCorruptedObjects = listOfCorruptedObjects.size();
		
		// The last constructor argument picks the file kind; the same directory and tool name are
		// used for the CSV report below.
		ConfigCheckerReport aDetailReport = new ConfigCheckerReport(context, this.outputReportDirectory, this.toolName, "txt");
		aDetailReport.printEmptyLine();
		
		// General informations
		aDetailReport.printLine(this.toolName);
		// Date.toString uses the default JVM format and zone, unlike the fixed pattern used in the
		// JSON report.
		date = (new Date()).toString();
		aDetailReport.printLine(date);
		// Any mode other than simulation is printed as repair mode.
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
			aDetailReport.printLine("simulation mode");
		} else {
			aDetailReport.printLine("repair mode");
		}
		aDetailReport.printLine("Execution time : " + executionTime);
		aDetailReport.printEmptyLine();
		// These are the sizes of the loaded maps, so they count all loaded objects, whether or not
		// they belong to a reference that was analyzed.
		aDetailReport.printLine("Number of references checked    : " + listOfReferences.size());
		aDetailReport.printLine("Number of instances checked     : " + listOfInstances.size());
		aDetailReport.printLine("Number of effectivities checked : " + listOfEffectivities.size());
		aDetailReport.printEmptyLine();
		aDetailReport.printLine("Number of good objects          : " + nbGoodObjects);
		aDetailReport.printLine("Number of corruptions           : " + nbCorruptedObjects);
		aDetailReport.printEmptyLine();
		aDetailReport.printEmptyLine();
		
		// Good Objects
		aDetailReport.printLine("--------------------------------------------------------------------------------");
		aDetailReport.printLine("  Good Objects");
		aDetailReport.printEmptyLine();
		// Good objects are printed in the order analyzeData added them: the instances of a
		// reference, then the reference itself.
		aDetailReport.printList(listOfGoodObjects);
		aDetailReport.printEmptyLine();
		aDetailReport.printEmptyLine();
		
		// Corrupted Objects
		aDetailReport.printLine("--------------------------------------------------------------------------------");
		aDetailReport.printLine("  Corruptions");
		aDetailReport.printEmptyLine();
		// One bucket per status. The text report prints them in a fixed order that differs from
		// the order in which they are filled.
		List<IConfigCheckerOutputData> listOfEmptyCompiledForms = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfNotEmptyCompiledForms = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfEmptyBinaryExpressions = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongBooleans = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongPointedInsts = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfMultiplePointedEffs = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongParentRefs = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfNoContextButEffectivities = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongConfigContextBooleans = new ArrayList<IConfigCheckerOutputData>();
		// Each corrupted record lands in exactly one bucket. A status not listed here is left out
		// of the text grouping but still appears in the CSV.
		for (int j = 0; j < nbCorruptedObjects; j++) {
			outputObject = listOfCorruptedObjects.get(j);
			if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM) {
				listOfEmptyCompiledForms.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_NOT_EMPTY_COMPILED_FORM) {
				listOfNotEmptyCompiledForms.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION) {
				listOfEmptyBinaryExpressions.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN) {
				listOfWrongBooleans.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_POINTED_INST_ERROR) {
				listOfWrongPointedInsts.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS) {
				listOfMultiplePointedEffs.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN) {
				listOfWrongConfigContextBooleans.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EFF_POINTED_INST_HAVE_DIFFERENT_PARENTREF) {
				listOfWrongParentRefs.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_NO_CONTEXT_BUT_EFFECTIVITY_PRESENT) {
				listOfNoContextButEffectivities.add(outputObject);
			}
		}

		// Empty groups are skipped, and the header switches between singular and plural: a count
		// of 1 gives "[1 object] ...", a count of 4 gives "[4 objects] ...".
		int nbEmptyCompiledFormObjects = listOfEmptyCompiledForms.size();
		if (nbEmptyCompiledFormObjects > 0) {
			if (nbEmptyCompiledFormObjects == 1) {
				aDetailReport.printLine("[1 object] The compiled form is empty (should be filled)");
			} else {
				aDetailReport.printLine("[" + nbEmptyCompiledFormObjects + " objects] The compiled form is empty (should be filled)");
			}
			aDetailReport.printList(listOfEmptyCompiledForms);
			aDetailReport.printEmptyLine();
		}
	
		int nbNotEmptyCompiledFormObjects = listOfNotEmptyCompiledForms.size();
		if (nbNotEmptyCompiledFormObjects > 0) {
			if (nbNotEmptyCompiledFormObjects == 1) {
				aDetailReport.printLine("[1 object] The compiled form has a value (should be empty)");
			} else {
				aDetailReport.printLine("[" + nbNotEmptyCompiledFormObjects + " objects] The compiled form has a value (should be empty)");
			}
			aDetailReport.printList(listOfNotEmptyCompiledForms);
			aDetailReport.printEmptyLine();
		}
		
		int nbEmptyBinaryExpressionObjects = listOfEmptyBinaryExpressions.size();
		if (nbEmptyBinaryExpressionObjects > 0) {
			if (nbEmptyBinaryExpressionObjects == 1) {
				aDetailReport.printLine("[1 object] The binary expression is empty (should be filled)");
			} else {
				aDetailReport.printLine("[" + nbEmptyBinaryExpressionObjects + " objects] The binary expression is empty (should be filled)");
			}
			aDetailReport.printList(listOfEmptyBinaryExpressions);
			aDetailReport.printEmptyLine();
		}
		
		int nbWrongBooleansObjects = listOfWrongBooleans.size();
		if (nbWrongBooleansObjects > 0) {
			if (nbWrongBooleansObjects == 1) {
				aDetailReport.printLine("[1 object] The V_hasConfigEffectivity boolean is not coherent with the effectivity");
			} else {
				aDetailReport.printLine("[" + nbWrongBooleansObjects + " objects] The V_hasConfigEffectivity boolean is not coherent with the effectivity");
			}
			aDetailReport.printList(listOfWrongBooleans);
			aDetailReport.printEmptyLine();
		}
		
		int nbWrongPointedInstsObjects = listOfWrongPointedInsts.size();
		if (nbWrongPointedInstsObjects > 0) {
			if (nbWrongPointedInstsObjects == 1) {
				aDetailReport.printLine("[1 object] The effectivity does not point to a valid instance");
			} else {
				aDetailReport.printLine("[" + nbWrongPointedInstsObjects + " objects] The effectivity does not point to a valid instance");
			}
			aDetailReport.printList(listOfWrongPointedInsts);
			aDetailReport.printEmptyLine();
		}
		
		int nbMultiplePointedEffsObjects = listOfMultiplePointedEffs.size();
		if (nbMultiplePointedEffsObjects > 0) {
			if (nbMultiplePointedEffsObjects == 1) {
				aDetailReport.printLine("[1 object] The instance is pointed by multiple effectivities");
			} else {
				aDetailReport.printLine("[" + nbMultiplePointedEffsObjects + " objects] The instance is pointed by multiple effectivities");
			}
			aDetailReport.printList(listOfMultiplePointedEffs);
			aDetailReport.printEmptyLine();
		}
		
		int nbWrongParentRefsObjects = listOfWrongParentRefs.size();
		if (nbWrongParentRefsObjects > 0) {
			if (nbWrongParentRefsObjects == 1) {
				aDetailReport.printLine("[1 object] The effectivity and its pointed instance have different parent references");
			} else {
				aDetailReport.printLine("[" + nbWrongParentRefsObjects + " objects] The effectivity and its pointed instance have different parent references");
			}
			aDetailReport.printList(listOfWrongParentRefs);
			aDetailReport.printEmptyLine();
		}
		
		// The context-boolean group is printed after the parent-reference group, even though it is
		// filled before it in the loop above.
		int nbWrongContextObjects = listOfWrongConfigContextBooleans.size();
		if (nbWrongContextObjects > 0) {
			if (nbWrongContextObjects == 1) {
				aDetailReport.printLine("[1 object] The V_hasConfigContext boolean is not coherent with the Context");
			} else {
				aDetailReport.printLine("[" + nbWrongContextObjects + " objects] The V_hasConfigContext boolean is not coherent with the Context");
			}
			aDetailReport.printList(listOfWrongConfigContextBooleans);
			aDetailReport.printEmptyLine();
		}
		
		int nbNoContextButEffectivitiesObjects = listOfNoContextButEffectivities.size();
		if (nbNoContextButEffectivitiesObjects > 0) {
			if (nbNoContextButEffectivitiesObjects == 1) {
				aDetailReport.printLine("[1 object] The V_hasConfigContext boolean is set to false but there is at least 1 effectivity related to the reference");
			} else {
				aDetailReport.printLine("[" + nbNoContextButEffectivitiesObjects + " objects] The V_hasConfigContext boolean is set to false but there is at least 1 effectivity related to the reference");
			}
			aDetailReport.printList(listOfNoContextButEffectivities);
			aDetailReport.printEmptyLine();
		}
		
		// The text report is closed before the CSV report is opened, so only one report is open at
		// a time.
		aDetailReport.close();
		
		
		//*******************************************************
		//  Detailed report in CSV format
		//*******************************************************
		ConfigCheckerReport aDetailReport2 = new ConfigCheckerReport(context, this.outputReportDirectory, this.toolName, "csv");
		// Column title
		aDetailReport2.printLine((new ConfigCheckerEffOutputObject()).getCSVColumnsTitle());
		// The header row comes from a new, empty output object, then the corrupted records, then
		// the good ones, each list in insertion order and without grouping.
		aDetailReport2.printList(listOfCorruptedObjects);
		aDetailReport2.printList(listOfGoodObjects);
		aDetailReport2.close();
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return returnCode;
	}

	/**
	 * Builds the same content as createReports as one JSON object: the tool name, a formatted
	 * date, the mode and execution time, counts, the good objects, and a CORRUPTED_OBJECTS object
	 * with one entry per status.
	 */
	@Override
	public JsonObject createJsonReports() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "createJsonReports");

		JsonObjectBuilder globalReportBuilder = Json.createObjectBuilder();
		int nbGoodObjects = listOfGoodObjects.size();
		int nbCorruptedObjects = listOfCorruptedObjects.size();
		int nbReferencesChecked = listOfReferences.size();
		int nbInstancesChecked = listOfInstances.size();
		int nbEffectivitiesChecked = listOfEffectivities.size();
		
		Date date = new Date();
		// The pattern gives year-month-day, 24-hour time with milliseconds, and a numeric zone
		// offset, so the value sorts and parses the same way whatever the JVM locale.
		String pattern = "yyyy-MM-dd HH:mm:ss.SSSZ";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String dateStr = simpleDateFormat.format(date);

		globalReportBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), this.toolName);
		globalReportBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), dateStr);
		// The mode is written as its enum constant name, not as the simulation or repair wording
		// used in the text report.
		globalReportBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		globalReportBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime);

		globalReportBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_OBJECTS.getName(), nbGoodObjects);
		globalReportBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), nbCorruptedObjects);
		
		globalReportBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_REFERENCES_CHECKED.getName(), nbReferencesChecked);
		globalReportBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INSTANCES_CHECKED.getName(), nbInstancesChecked);
		globalReportBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_EFFECTIVITIES_CHECKED.getName(), nbEffectivitiesChecked);

		
		// The GOOD_OBJECTS key is left out when there are no good objects, while the count is
		// always present.
		if (nbGoodObjects > 0) {
			globalReportBuilder.add(ConfigCheckerOutpuEnum.GOOD_OBJECTS.getName(),
					formatConfigCheckerOutputDataArraybuilder(listOfGoodObjects, nbGoodObjects));
		}

		// Corrupted Objects

		List<IConfigCheckerOutputData> listOfEmptyCompiledForms = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfNotEmptyCompiledForms = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfEmptyBinaryExpressions = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongBooleans = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongPointedInsts = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfMultiplePointedEffs = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongParentRefs = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfNoContextButEffectivities = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfWrongConfigContextBooleans = new ArrayList<IConfigCheckerOutputData>();
		IConfigCheckerOutputData outputObject;
		// This grouping is the same as in createReports, so the two outputs place each status in
		// the same category.
		for (int j = 0; j < nbCorruptedObjects; j++) {
			outputObject = listOfCorruptedObjects.get(j);
			if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM) {
				listOfEmptyCompiledForms.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_NOT_EMPTY_COMPILED_FORM) {
				listOfNotEmptyCompiledForms.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION) {
				listOfEmptyBinaryExpressions.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN) {
				listOfWrongBooleans.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_POINTED_INST_ERROR) {
				listOfWrongPointedInsts.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS) {
				listOfMultiplePointedEffs.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN) {
				listOfWrongConfigContextBooleans.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_EFF_POINTED_INST_HAVE_DIFFERENT_PARENTREF) {
				listOfWrongParentRefs.add(outputObject);
			} else if (outputObject.getStatus() == CfgObjectStatus.CFG_STATUS_NO_CONTEXT_BUT_EFFECTIVITY_PRESENT) {
				listOfNoContextButEffectivities.add(outputObject);
			}
		}

		// All nine status entries are added even when empty, so clients can count on every key
		// being present under CORRUPTED_OBJECTS.
		JsonObjectBuilder errorsBuilder = Json.createObjectBuilder();

		// Each call adds one key with the record count, plus the message and the list when the
		// count is above zero.
		addTypeOfCorruptedObject(errorsBuilder, listOfEmptyCompiledForms,
				ConfigCheckerOutpuEnum.OBJECTS_COMPILED_FORM_SHOULD_BE_FILLED.getName(),
				"Error: The compiled form is empty (should be filled)");
		addTypeOfCorruptedObject(errorsBuilder, listOfNotEmptyCompiledForms,
				ConfigCheckerOutpuEnum.OBJECTS_COMPILED_FORM_SHOULD_BE_EMPTY.getName(),
				"Error: The compiled form has a value (should be empty)");
		addTypeOfCorruptedObject(errorsBuilder, listOfEmptyBinaryExpressions,
				ConfigCheckerOutpuEnum.OBJECTS_BINARY_EXP_SHOULD_BE_FILLED.getName(),
				"Error: The binary expression is empty (should be filled)");
		addTypeOfCorruptedObject(errorsBuilder, listOfWrongBooleans,
				ConfigCheckerOutpuEnum.OBJECTS_V_HAS_CONFIG_EFF_WRONG_BOOLEAN.getName(),
				"Error: The V_hasConfigEffectivity boolean is not coherent with the effectivity");
		addTypeOfCorruptedObject(errorsBuilder, listOfWrongPointedInsts,
				ConfigCheckerOutpuEnum.OBJECTS_EFF_NOT_POINT_VALID_INST.getName(),
				"Error: The effectivity does not point to a valid instance");
		addTypeOfCorruptedObject(errorsBuilder, listOfMultiplePointedEffs,
				ConfigCheckerOutpuEnum.OBJECTS_INST_POINTED_BY_MULTIPLE_EFF.getName(),
				"Error: The instance is pointed by multiple effectivities");
		addTypeOfCorruptedObject(errorsBuilder, listOfWrongParentRefs,
				ConfigCheckerOutpuEnum.OBJECTS_INST_AND_EFF_DIFF_PARENT_REFF.getName(),
				"Error: The effectivity and its pointed instance have different parent references");
		addTypeOfCorruptedObject(errorsBuilder, listOfWrongConfigContextBooleans,
				ConfigCheckerOutpuEnum.OBJECTS_V_HAS_CONFIG_CONTEXT_BOOLEAN_INCOHERENT_CONTEXT.getName(),
				"Error: The V_hasConfigContext boolean is not coherent with the Context");
		addTypeOfCorruptedObject(errorsBuilder, listOfNoContextButEffectivities,
				ConfigCheckerOutpuEnum.OBJECTS_NO_CONTEXT_BUT_EFF_PRESENT.getName(),
				"Error: The V_hasConfigContext boolean is set to false but there is at least 1 effectivity related to the reference");

		// The errors builder is passed in unbuilt; the JSON builder builds it as part of the
		// enclosing object.
		globalReportBuilder.add(ConfigCheckerOutpuEnum.CORRUPTED_OBJECTS.getName(), errorsBuilder);

		ConfigTrace.TraceOut("ConfigCheckerTools");
		// The result is a built, immutable JsonObject, so later changes to the output lists do not
		// affect it.
		return globalReportBuilder.build();
	}
	
	/**
	 * The parameter named listOfCorruptedObjects hides the inherited field of the same name, so
	 * inside this method it means the single-status list passed in, not every corrupted record.
	 */
	private void addTypeOfCorruptedObject(JsonObjectBuilder errorsBuilder,
			List<IConfigCheckerOutputData> listOfCorruptedObjects, String errorName, String message) {
		int nbCorruptedObjects;
		nbCorruptedObjects = listOfCorruptedObjects.size();

		JsonObjectBuilder corruptedObject = Json.createObjectBuilder();
		corruptedObject.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), nbCorruptedObjects);
		// For an empty group the entry holds only a zero count, with no message and no list, which
		// keeps the JSON small while the key stays present.
		if (nbCorruptedObjects > 0) {
			corruptedObject.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
			corruptedObject.add(ConfigCheckerOutpuEnum.OBJECTS_CHECKED.getName(),
					formatConfigCheckerOutputDataArraybuilder(listOfCorruptedObjects, nbCorruptedObjects));
		}
		// Reusing an errorName on the same builder would replace the earlier entry, so each status
		// needs its own key.
		errorsBuilder.add(errorName, corruptedObject);
	}
}
