/*
 * Finds configuration data on a set of root references and their child instances and, in repair
 * mode, removes it. analyzeData reads the inherited reference maps, context lists and instance
 * lists. It queues status-tagged ConfigurationResetterOutputObject entries in
 * listOfObjectsToBeModify: one per pending change, plus a no-context entry for references with
 * nothing to change. repairData walks that queue, deletes context and effectivity business objects
 * through MQL, rewrites reference and instance attributes, and records a has-been-reset entry per
 * applied change in listOfModifiedObjects. createReports and createJsonReports group both lists by
 * status into text, CSV and JSON output, so they show repair results only when run after
 * repairData.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData.CfgObjectStatus;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool.CfgToolMode;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * Reset tool on top of ConfigCheckerBase: the collections it reads and fills (listOfRootPIDs,
 * listOfReferences, listOfInstances, listOfObjectsToBeModify, listOfModifiedObjects and others),
 * context, toolMode and executionTime are all inherited, while this class supplies the analysis,
 * repair and reporting steps.
 */
public class ConfigurationResetter extends ConfigCheckerBase {

	/**
	 * Trace channel name passed to every ConfigTrace call in this class, so all its
	 * TraceIn/TraceOut pairs and messages share one logger.
	 */
	private static final String LOGGER = "ConfigCheckerTools";

	/**
	 * Adds two entries to the inherited navigationDirections list during construction, so they are
	 * in place before analyzeData runs.
	 */
	public ConfigurationResetter() throws Exception {

		super("ConfigurationResetter");
		navigationDirections.add(CfgEffectivityNavigation.CFG_FROMINSTANCESTOEFFECTIVITIES);
		navigationDirections.add(CfgEffectivityNavigation.CFG_FROMCONTEXTTOMODELS);
		ConfigTrace.TraceIn(LOGGER, "ConfigurationResetter");

		ConfigTrace.TraceOut(LOGGER);

	}

	/**
	 * Builds the work queue without changing anything in the database: for each root PID it reads
	 * the reference's attribute map and emits entries whose CfgObjectStatus tells repairData and
	 * the report methods what to do. Per reference, instance-level entries (has-effectivity, then
	 * compiled-form) come first, then the reference-level entries (has-config-context,
	 * effectivity-kind or no-context). Any exception is printed, traced and rethrown, so true is
	 * returned only after a complete pass.
	 */
	protected boolean analyzeData() throws Exception {

		ConfigTrace.TraceIn(LOGGER, "analyzeData");

		try {

			//	We create a ConfigurationResetterOutputObject based on the listOfReferences
			//  and add them in the listOfObjectsToBeModify if the Configuration Context must be removed 

			String referencePID;
			HashMap referenceAttributes;
			String refType;
			String refHasConfigContext;
			String vpmCfgContext;
			StringList cfgContextList;

			String instancePID;
			HashMap instanceAttributes;
			StringList instances;
			String instType;

			String refExternalID;
			String instEffPID;
			String instHasEff;
			String effectivityKind;

			ConfigTrace.Trace(LOGGER, "Input list of references : " + listOfRootPIDs.toString());

			// listOfRootPIDs is treated through a raw-type cast as a list of physical-id strings;
			// each root gets its own new template object, so fields never carry over from one
			// reference to the next.
			for (String rootPID : (List<String>) (List) listOfRootPIDs) {

				ConfigurationResetterOutputObject configurationResetterOutputObject = new ConfigurationResetterOutputObject();

				// The reference map is looked up by root PID; a map without a physicalid value is
				// skipped with no entry, so that root appears in neither the queue nor the report
				// sections.
				referenceAttributes = (HashMap) listOfReferences.get(rootPID);
				referencePID = (String) referenceAttributes.get("physicalid");

				if ( null != referencePID ) {

					refType = (String) referenceAttributes.get("type");
					refHasConfigContext = (String) referenceAttributes.get("attribute[PLMReference.V_hasConfigContext]");
					refExternalID = (String) referenceAttributes.get("attribute[PLMEntity.PLM_ExternalID]");
					effectivityKind = (String) referenceAttributes.get("attribute[PLMReference.V_EffectivityKind]");

					// Only the first context in the reference's child context list is used; with
					// two contexts, the second is never deleted or reported. A missing list leaves
					// vpmCfgContext null, which keeps the effectivity-kind entry out of the TRUE
					// branch below and keeps repairData from deleting anything for this reference.
					cfgContextList = (StringList) listOfChildrenContextPerReference.get(rootPID);
					vpmCfgContext = null;

					if (null != cfgContextList) {

						vpmCfgContext = cfgContextList.get(0);

					}

					ConfigTrace.Trace(LOGGER, "referencePID : " + referencePID);
					ConfigTrace.Trace(LOGGER, "referenceType : " + refType);
					ConfigTrace.Trace(LOGGER, "reference has config context  : " + refHasConfigContext);
					ConfigTrace.Trace(LOGGER, "reference RefExternalID  : " + refExternalID);
					ConfigTrace.Trace(LOGGER, "reference has vpm cfg Context relationship  : " + vpmCfgContext);
					ConfigTrace.Trace(LOGGER, "list of context mapping - " + listOfContext.toString());
					ConfigTrace.Trace(LOGGER, "reference effectivity kind                 : " + effectivityKind);
					ConfigTrace.Trace(LOGGER, "list of context mapping                    : " + listOfContext.toString());

					// rootPID - The root physicalid of the input object such as EBOM Reference, Manufacturing Assembly of a Manufacturing Top Object
					// refType - The  type of the input object such as PLMReference, ManufacturingAssembly etc 
					// refHasConfigContext - The Value of the V_hasConfigContext attribute
					// refExternalID - The value of the ExternalID attribute of the input object
					// VPMCfgContext - The first configuration context found under the reference

					configurationResetterOutputObject.refPID             = referencePID;
					configurationResetterOutputObject.refType            = refType;
					configurationResetterOutputObject.refHasConfigContext= refHasConfigContext;
					configurationResetterOutputObject.RefExternalID      = refExternalID;
					configurationResetterOutputObject.VPMCfgContext      = vpmCfgContext;

					if ( null != vpmCfgContext) {

						HashMap contextAttributes = (HashMap) listOfContext.get(vpmCfgContext);

						// Only for display purpose
						StringList listOfModels = new StringList();
						String pointedModel;
						// Keys are probed as pointedModel1, pointedModel2 and so on, up to the
						// map's size; e.g. a map of 4 entries with models under pointedModel1 and
						// pointedModel2 checks indexes 1 to 4 and keeps the 2 non-empty values.
						for ( int i = 1; i <= contextAttributes.size(); i++ ) {

							pointedModel = (String) contextAttributes.get("pointedModel" + i );

							if ( pointedModel != null && ! pointedModel.isEmpty() ) {

								ConfigTrace.Trace(LOGGER, "Found pointed model : " + pointedModel  + " for context : " + vpmCfgContext );
								listOfModels.add(pointedModel);
							}
						}

						if ( ! listOfModels.isEmpty() )
						{
							// Stored as the StringList's string form; it stays null when no model
							// was found, and that null is what decides whether repairData appends
							// the Disconnected label.
							configurationResetterOutputObject.listOfModels = listOfModels.toString();
						}
					}

					// Loop over the children instances of the reference

					instances = (StringList) listOfChildrenInstancesPerReference.get(referencePID);

					// A reference without a child instance list goes straight to the
					// reference-level checks below.
					if ( null != instances ) {

						int size = instances.size();
						ConfigTrace.Trace(LOGGER, "referencePID : " + referencePID + " having " + size + " number of children instances, They are : " + instances.toString());

						for (int i = 0; i < size; i++) {

							instancePID = instances.get(i);

							instanceAttributes = (HashMap) listOfInstances.get(instancePID);

							instHasEff = (String) instanceAttributes.get("attribute[PLMInstance.V_hasConfigEffectivity]");
							instType   = (String) instanceAttributes.get("type");
							// Only the first effectivity of each instance, stored under
							// effectivityPID1, is considered.
							instEffPID = (String) instanceAttributes.get("effectivityPID1");

							ConfigTrace.Trace(LOGGER, "   Instance : " + instancePID);
							ConfigTrace.Trace(LOGGER, "   instHasEff : " + instHasEff);
							ConfigTrace.Trace(LOGGER, "   instType : " + instType);
							ConfigTrace.Trace(LOGGER, "   instEffPID : " + instEffPID);

							// The instance fields are written into the shared template, so each
							// instance overwrites the previous one; the reference-level entries
							// built after this loop therefore carry the fields of the last
							// instance processed, or the template's initial values if the
							// reference had no instances.
							configurationResetterOutputObject.instPID             = instancePID;
							configurationResetterOutputObject.instHasEff          = instHasEff;
							configurationResetterOutputObject.instType            = instType;
							configurationResetterOutputObject.instEffPID          = instEffPID;

							// To reset the V_EffectivityCompiledForm in the instance relationship
							// If the instHasEff is TRUE

							if ( instHasEff.equalsIgnoreCase("TRUE")) {

								ConfigTrace.Trace(LOGGER, "   V_EffectivityCompiledForm attribute will be reset for Instance : " + instancePID);

								// An instance flagged TRUE but with no effectivity PID gets no
								// entry at all, so its flag and its compiled form stay as they
								// are.
								if ( null != instEffPID ) {

									ConfigTrace.Trace(LOGGER, "   Effectivity with id : " + instEffPID + " will be deleted and V_hasConfigEffectivity attribute will be reset in the Instance : " + instancePID);
									// add the hasEffectivity and the CompiledForm to be reset
									ConfigurationResetterOutputObject hasEffectivityConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
									// Two entries are queued for the same instance,
									// has-effectivity first and compiled-form second; repairData
									// applies them in that order, and both write an empty
									// V_EffectivityCompiledForm.
									hasEffectivityConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET;
									listOfObjectsToBeModify.add(hasEffectivityConfigurationResetterOutputObject);

									ConfigurationResetterOutputObject compiledFormConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
									compiledFormConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_RESET;
									listOfObjectsToBeModify.add(compiledFormConfigurationResetterOutputObject);

								}

							}

						}

					}

					// Reference-level choice, traced with sample values: V_hasConfigContext TRUE
					// (in any letter case) with a context queues a config-context and an
					// effectivity-kind entry; TRUE without a context queues only the
					// config-context entry; otherwise a kind of 1 queues an effectivity-kind
					// entry, while a null, empty or 0 kind yields a no-context entry.
					if ( refHasConfigContext.equalsIgnoreCase("TRUE") ) {

						// add the Has Config Context to be reset

						ConfigurationResetterOutputObject hasConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
						hasConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET;
						listOfObjectsToBeModify.add(hasConfigurationResetterOutputObject);

						if ( null != vpmCfgContext && ! vpmCfgContext.isEmpty() ) {

							// add the Effectivity kind to be reset if the context is not empty

							ConfigurationResetterOutputObject effectivityKindConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
							effectivityKindConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET;
							listOfObjectsToBeModify.add(effectivityKindConfigurationResetterOutputObject);

						}

					} else {

						// The value 0 counts as no kind. It is also the value repairData writes
						// when it resets the kind, so a reference reset in an earlier run lands in
						// the no-context group.
						if ( null != effectivityKind && ! effectivityKind.isEmpty() && !effectivityKind.equals("0") ) {

							// add the Effectivity kind to be reset if not empty

							ConfigurationResetterOutputObject effectivityKindConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
							effectivityKindConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET;
							listOfObjectsToBeModify.add(effectivityKindConfigurationResetterOutputObject);

						} else {

							ConfigTrace.Trace(LOGGER, "There is no context found on the reference : " + referencePID + ". Nothing to do...!");
							// we keep the object in the output report
							ConfigurationResetterOutputObject noContextConfigurationResetterOutputObject = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
							// No repairData branch handles this status; the entry only feeds the
							// no-context report sections, and the CSV when nothing was modified.
							noContextConfigurationResetterOutputObject.status = CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND;
							listOfObjectsToBeModify.add(noContextConfigurationResetterOutputObject);

						}

					}

				}

			}



		} catch (Exception exception) {

			exception.printStackTrace();

			ConfigTrace.Trace(LOGGER, "ERROR : " + exception.getMessage());

			// Rethrown after tracing, so the caller sees the failure; entries queued before it
			// stay in listOfObjectsToBeModify.
			throw exception;

		} finally {

			ConfigTrace.TraceOut(LOGGER);

		}


		// Reached only when every root was processed without an exception.
		return true;

	}

	// For repair mode
	protected boolean repairData() throws Exception {

		// Applies the queued entries in queue order, dispatching on status; statuses with no
		// branch, such as no-context, are passed over. Each applied change adds a new
		// has-been-reset entry to listOfModifiedObjects and leaves the queued entry unchanged. An
		// exception while opening or writing an object ends the whole pass; entries recorded
		// before it stay in listOfModifiedObjects.
		ConfigTrace.TraceIn(LOGGER, "repairData");

		try {

			Iterator<IConfigCheckerOutputData> itListOfObjectsToBeModify = ((List<IConfigCheckerOutputData>) (List) listOfObjectsToBeModify).iterator();

			while (itListOfObjectsToBeModify.hasNext()) {

				IConfigCheckerOutputData configCheckerOutputData = itListOfObjectsToBeModify.next();

				// analyzeData queues only ConfigurationResetterOutputObject instances, which this
				// cast relies on.
				ConfigurationResetterOutputObject configurationResetterOutputObject = (ConfigurationResetterOutputObject) configCheckerOutputData;

				String refPid          = configurationResetterOutputObject.refPID;
				String vpmCfgContext   = configurationResetterOutputObject.VPMCfgContext;
				String hasConfigContext= configurationResetterOutputObject.refHasConfigContext;
				CfgObjectStatus status = configurationResetterOutputObject.status;
				String instHasEff      = configurationResetterOutputObject.instHasEff;
				String instPID         = configurationResetterOutputObject.instPID;
				String instEffPID      = configurationResetterOutputObject.instEffPID;

				ConfigTrace.Trace(LOGGER, "refPid           : " + refPid);
				ConfigTrace.Trace(LOGGER, "VpmCfgContext    : " + vpmCfgContext);
				ConfigTrace.Trace(LOGGER, "hasConfigContext : " + hasConfigContext);
				ConfigTrace.Trace(LOGGER, "status           : " + status.toString());
				ConfigTrace.Trace(LOGGER, "instHasEff       : " + instHasEff);
				ConfigTrace.Trace(LOGGER, "instPID          : " + instPID);
				ConfigTrace.Trace(LOGGER, "instEffPID       : " + instEffPID);


				if ( null != status) {

					// Config-context entries act only when a context id was recorded; with a null
					// or empty context the reference keeps its V_hasConfigContext and
					// V_EffectivityKind values and no has-been-reset entry is recorded.
					if ( status == CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET ) {

						// Remove VpmCfgContext
						if ( (null != vpmCfgContext) && (! vpmCfgContext.isEmpty() )) {

							try {
								// The context is deleted through MQL with its id passed as the $1
								// argument; a failed delete is only traced, so the attribute reset
								// below still runs.
								MqlUtil.mqlCommand(context, "delete bus $1", vpmCfgContext);
							} catch ( Exception e) {
								ConfigTrace.Trace(LOGGER,"Message : "+e.getMessage());
								ConfigTrace.Trace(LOGGER, e);
							}

							// Reset the attributes of the business object
							BusinessObject obj = new BusinessObject(refPid);
							// The reference is opened by physical id and both attributes are
							// reset, V_hasConfigContext to FALSE and V_EffectivityKind to 0, so
							// the effectivity-kind entry queued next for the same reference writes
							// the same 0 again.
							obj.open(context);

							obj.setAttributeValue(context,  "PLMReference.V_hasConfigContext", "FALSE");
							obj.setAttributeValue(context,  "PLMReference.V_EffectivityKind", "0");
							obj.close(context);

							ConfigurationResetterOutputObject configurationResetterOutputObjectfinal = new ConfigurationResetterOutputObject(
									configurationResetterOutputObject);
							// The has-been-reset entry is a new object built from the queued one,
							// so the queued entry keeps its to-be-reset status for the step-1
							// report sections.
							configurationResetterOutputObjectfinal.status = CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_HAS_BEEN_RESET;

							// The labels depend only on which fields are non-null, not on what
							// this branch did; e.g. a context id X becomes "X ( Deleted ) ", and a
							// model list gets " ( Disconnected ) " appended.
							if (configurationResetterOutputObjectfinal.VPMCfgContext != null)
							configurationResetterOutputObjectfinal.VPMCfgContext = configurationResetterOutputObjectfinal.VPMCfgContext + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.instEffPID != null )
							configurationResetterOutputObjectfinal.instEffPID = configurationResetterOutputObjectfinal.instEffPID + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.listOfModels != null )
							configurationResetterOutputObjectfinal.listOfModels = configurationResetterOutputObjectfinal.listOfModels + " ( Disconnected ) ";

							listOfModifiedObjects.add(configurationResetterOutputObjectfinal);

						}

					} else if ( status == CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET ) {

						// Only reset the effectivity kind of the Business object
						BusinessObject obj = new BusinessObject(refPid);
						// Effectivity-kind entries are applied with no condition: the reference is
						// opened and V_EffectivityKind is set to 0, even when a config-context
						// entry before it already did so.
						obj.open(context);	

						obj.setAttributeValue(context,  "PLMReference.V_EffectivityKind", "0");
						obj.close(context);

						ConfigurationResetterOutputObject configurationResetterOutputObjectfinal = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
						configurationResetterOutputObjectfinal.status = CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_HAS_BEEN_RESET;

						if ( configurationResetterOutputObjectfinal.VPMCfgContext != null )
						configurationResetterOutputObjectfinal.VPMCfgContext = configurationResetterOutputObjectfinal.VPMCfgContext + " ( Deleted ) ";

						if ( configurationResetterOutputObjectfinal.instEffPID != null )
						configurationResetterOutputObjectfinal.instEffPID = configurationResetterOutputObjectfinal.instEffPID + " ( Deleted ) ";

						if ( configurationResetterOutputObjectfinal.listOfModels != null )
						configurationResetterOutputObjectfinal.listOfModels = configurationResetterOutputObjectfinal.listOfModels + " ( Disconnected ) ";

						listOfModifiedObjects.add(configurationResetterOutputObjectfinal);


					} else if ( status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_RESET ) {

						// Remove compiled form
						if ( (null != instHasEff) && ( ! instHasEff.isEmpty() ) ) {

							// Compiled-form entries run only when the instance flag text is
							// non-empty. analyzeData creates them only for a TRUE flag, so every
							// entry it creates passes this check. The relationship is opened by
							// instance PID and closed after the write.
							Relationship instRel = new Relationship(instPID);
							instRel.open(context);

							// Reset compiled form attribute in the instance relationship
							setAttribute( instRel, "PLMInstance.V_EffectivityCompiledForm", "");
							instRel.close(context);

							ConfigurationResetterOutputObject configurationResetterOutputObjectfinal = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
							configurationResetterOutputObjectfinal.status = CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET;

							if ( configurationResetterOutputObjectfinal.VPMCfgContext != null )
							configurationResetterOutputObjectfinal.VPMCfgContext = configurationResetterOutputObjectfinal.VPMCfgContext + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.instEffPID != null )
							configurationResetterOutputObjectfinal.instEffPID = configurationResetterOutputObjectfinal.instEffPID + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.listOfModels != null )
							configurationResetterOutputObjectfinal.listOfModels = configurationResetterOutputObjectfinal.listOfModels + " ( Disconnected ) ";

							listOfModifiedObjects.add(configurationResetterOutputObjectfinal);

						}

					} else if ( status == CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET ) {

						// Remove effectivity object
						if ( (null != instEffPID) && ( ! instEffPID.isEmpty() ) ) {

							// As with the context, a failed effectivity delete is only traced, so
							// the instance attributes below are still reset.
							try {
								MqlUtil.mqlCommand(context, "delete bus $1", instEffPID);
							} catch ( Exception e) {
								ConfigTrace.Trace(LOGGER, e);
							}

							// Both instance attributes are written through setAttribute while the
							// relationship is open: V_hasConfigEffectivity becomes FALSE and
							// V_EffectivityCompiledForm becomes empty. The compiled-form entry
							// queued right after this one then writes the same empty value again.
							Relationship instRel = new Relationship(instPID);
							instRel.open(context);

							// Reset the V_HasConfigEffectivity attribute in the Instance relationship
							setAttribute( instRel, "PLMInstance.V_hasConfigEffectivity", "FALSE");

							// Reset also the V_EffectivityCompiledForm
							setAttribute( instRel, "PLMInstance.V_EffectivityCompiledForm", "");
							instRel.close(context);

							ConfigurationResetterOutputObject configurationResetterOutputObjectfinal = new ConfigurationResetterOutputObject(configurationResetterOutputObject);
							configurationResetterOutputObjectfinal.status = CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_HAS_BEEN_RESET;

							if (configurationResetterOutputObjectfinal.VPMCfgContext != null)
							configurationResetterOutputObjectfinal.VPMCfgContext = configurationResetterOutputObjectfinal.VPMCfgContext + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.instEffPID != null )
							configurationResetterOutputObjectfinal.instEffPID = configurationResetterOutputObjectfinal.instEffPID + " ( Deleted ) ";

							if ( configurationResetterOutputObjectfinal.listOfModels != null )
							configurationResetterOutputObjectfinal.listOfModels = configurationResetterOutputObjectfinal.listOfModels + " ( Disconnected ) ";

							listOfModifiedObjects.add(configurationResetterOutputObjectfinal);
						}

					}

				}

			}

		} catch (Exception exception) {
			// Traced and rethrown, with TraceOut still run by the finally block; true is returned
			// only when every queued entry was handled.
			ConfigTrace.Trace(LOGGER, exception);
			ConfigTrace.Trace(LOGGER, "ERROR : " + exception.getMessage());
			throw exception;

		} finally {

			ConfigTrace.TraceOut(LOGGER);

		}

		return true;

	}


	/**
	 * Adds nothing to the effectivity select list it receives; only the trace pair runs.
	 */
	protected void completeEffectivitySelectClause(StringList selects) {

		ConfigTrace.TraceIn(LOGGER, "completeEffectivitySelectClause");

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Adds nothing to the instance select list it receives; only the trace pair runs.
	 */
	protected void completeInstanceSelectClause(StringList selects) {

		ConfigTrace.TraceIn(LOGGER, "completeInstanceSelectClause");

		ConfigTrace.TraceOut(LOGGER);

	}

	/**
	 * Adds nothing to the reference select list it receives; only the trace pair runs.
	 */
	protected void completeReferenceSelectClause(StringList selects) {

		ConfigTrace.TraceIn(LOGGER, "completeReferenceSelectClause");

		ConfigTrace.TraceOut(LOGGER);
	}


	/**
	 * Writes the text report and then the CSV report for the current lists, and returns true;
	 * errors from the report objects propagate as exceptions. The text report has a step-1 section
	 * that groups listOfObjectsToBeModify by status. It has a step-2 section for the
	 * has-been-reset entries only when listOfModifiedObjects is non-empty.
	 */
	public boolean createReports() throws Exception {

		ConfigTrace.TraceIn(LOGGER, "createReports");

		boolean bOk = true;
		ConfigCheckerReport report;
		int numberOfOperations = 0;

		// The text report is closed before the CSV report object is created, so only one report is
		// open at a time.
		report = new ConfigCheckerReport(context, outputReportDirectory, toolName, "TXT");

		report.printEmptyLine();
		report.printLine(toolName);

		//Generate the date
		Date date = new Date();
		report.printLine(date.toString());

		// The operation count follows the mode: in simulation it is the queue size, otherwise the
		// number of recorded changes. E.g. a queue of 5 entries, one of them a no-context entry
		// that repairData passes over, reports 4 operations in repair mode.
		if (toolMode == CfgToolMode.CFG_SIMULATION_MODE) {

			report.printLine("Simulation mode");
			numberOfOperations = listOfObjectsToBeModify.size();

		} else {

			report.printLine("Repair mode");
			numberOfOperations = listOfModifiedObjects.size();
		}

		String modeStr = "Execution time : " + executionTime;
		report.printLine(modeStr);

		report.printEmptyLine();

		report.printLine("*********************************");
		report.printLine("* STEP 1: Analyze the structure *");
		report.printLine("*********************************");

		// These are the sizes of the collected maps, so a reference skipped in analyzeData for
		// lacking a physicalid is still counted as checked.
		modeStr = "Number of references checked     : " + listOfReferences.size();
		report.printLine(modeStr);

		modeStr = "Number of instances checked      : " + listOfInstances.size();
		report.printLine(modeStr);

		report.printEmptyLine();

		modeStr = "Total number of operations to do : " + numberOfOperations;
		report.printLine(modeStr);
		
		report.printEmptyLine();
		report.printEmptyLine();
		
		report.printLine("--------------------------------------------------------------------------------");
		report.printEmptyLine();
		report.printEmptyLine();
		
		
		List<IConfigCheckerOutputData> listOfHasConfigContextToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfEffectivityKindToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfCompliledFormToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfHasEffectivityReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfReferencesWithNoContext = new ArrayList<IConfigCheckerOutputData>();


		// The five buckets match the five statuses analyzeData assigns, so every queued entry
		// lands in exactly one of them, keeping its queue order.
		Iterator<IConfigCheckerOutputData> itlistOfObjectsToBeModify = ((List<IConfigCheckerOutputData>) (List) listOfObjectsToBeModify).iterator();

		while (itlistOfObjectsToBeModify.hasNext()) {

			IConfigCheckerOutputData configCheckerOutputData = itlistOfObjectsToBeModify.next();

			ConfigurationResetterOutputObject configurationResetterOutputObject = (ConfigurationResetterOutputObject) configCheckerOutputData;

			CfgObjectStatus status = configurationResetterOutputObject.getStatus();

			if (status == CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET ) {

				listOfHasConfigContextToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET ) {

				listOfEffectivityKindToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_RESET ) {

				listOfCompliledFormToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET ) {

				listOfHasEffectivityReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND ) {

				listOfReferencesWithNoContext.add(configurationResetterOutputObject);
			}

		}
		
		int listSize = listOfHasConfigContextToBeReset.size();
		
		if ( listSize > 0 ) {
			
			// Header wording depends on the bucket size: 1 gives "[1 object] ..." and 3 gives "[3
			// objects] ..."; an empty bucket prints no section at all.
			if (listSize == 1 ) {

				modeStr = "[1 object] " + "The \"Has config context\" to be reset : ";
				
			} else {

				modeStr = "[" + listSize + " objects] " + "The \"Has config context\" to be reset : ";
				
			}
			report.printLine(modeStr);
			report.printList(listOfHasConfigContextToBeReset);
			
			report.printEmptyLine();
		}
		
		listSize = listOfEffectivityKindToBeReset.size();
		
		if ( listSize > 0 ) {
			
			if (listSize == 1 ) {

				modeStr = "[1 object] " + "The \"Effectivity kind\" to be reset : ";
				
			} else {

				modeStr = "[" + listSize + " objects] " + "The \"Effectivity kind\" to be reset : ";
				
			}
			report.printLine(modeStr);
			report.printList(listOfEffectivityKindToBeReset);
			
			report.printEmptyLine();
		}
		
		listSize = listOfCompliledFormToBeReset.size();
		
		if ( listSize > 0 ) {
			
			if (listSize == 1 ) {

				modeStr = "[1 object] " + "The \"Compiled form\" to be reset : ";
				
			} else {

				modeStr = "[" + listSize + " objects] " + "The \"Compiled form\" to be reset : ";
				
			}
			report.printLine(modeStr);
			
			report.printList(listOfCompliledFormToBeReset);
			
			report.printEmptyLine();
		}
		
		listSize = listOfHasEffectivityReset.size();
		
		if ( listSize > 0 ) {
			
			if (listSize == 1 ) {

				modeStr = "[1 object] " + "The \"Has Effectivity\" to be reset : ";
				
			} else {

				modeStr = "[" + listSize + " objects] " + "The \"Has Effectivity\" to be reset : ";
				
			}
			report.printLine(modeStr);
			
			report.printList(listOfHasEffectivityReset);
			
			report.printEmptyLine();
		}
		
		listSize = listOfReferencesWithNoContext.size();
		
		if ( listSize > 0 ) {
			
			if ( listSize == 1 ) {

				modeStr = "[1 object] " + "No \"Configuration context\" found, nothing to do : ";

			} else {

				modeStr = "[" + listSize + " objects] " + "No config context found : ";
			}
			
			report.printLine(modeStr);
			report.printList(listOfReferencesWithNoContext);
			report.printEmptyLine();
		}

		// Step 2 is printed only after a repair that recorded at least one change, so a simulation
		// run, or a repair that changed nothing, ends after step 1.
		if (listOfModifiedObjects.size() > 0) {

			report.printEmptyLine();
			report.printEmptyLine();

			report.printLine("--------------------------------------------------------------------------------");
			report.printEmptyLine();
			report.printEmptyLine();
			report.printLine("********************************");
			report.printLine("* STEP 2: Repair the structure *");
			report.printLine("********************************");
			
			report.printEmptyLine();
			report.printEmptyLine();
			
			List<IConfigCheckerOutputData> listOfModifiedHasConfigContextToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedEffectivityKindToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedCompliledFormToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedHasEffectivityReset = new ArrayList<IConfigCheckerOutputData>();

			listSize = listOfModifiedObjects.size();
			IConfigCheckerOutputData configCheckerOutputData;

			// The modified list is bucketed by the four has-been-reset statuses that repairData
			// sets, which are the only statuses it contains.
			for ( int i = 0; i < listSize; i++ ) {

				configCheckerOutputData = listOfModifiedObjects.get(i);

				if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_HAS_BEEN_RESET ) {

					listOfModifiedHasConfigContextToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_HAS_BEEN_RESET ) {

					listOfModifiedEffectivityKindToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET ) {

					listOfModifiedCompliledFormToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_HAS_BEEN_RESET ) {

					listOfModifiedHasEffectivityReset.add(configCheckerOutputData);
				}

			}
			
			listSize = listOfModifiedHasConfigContextToBeReset.size();
			
			if ( listSize > 0 ) {
				
				if (listSize == 1 ) {

					modeStr = "[1 object] " + "The \"Has config context\" has been reset : ";
					
				} else {

					modeStr = "[" + listSize + " objects] " + "The \"Has config context\" has been reset : ";
					
				}
				report.printLine(modeStr);
				report.printList(listOfModifiedHasConfigContextToBeReset);
				
				report.printEmptyLine();
				
			}
			
			listSize = listOfModifiedEffectivityKindToBeReset.size();
			
			if ( listSize > 0 ) {
				
				if (listSize == 1 ) {

					modeStr = "[1 object] " + "The \"Effectivity kind\" has been reset : ";
					
				} else {

					modeStr = "[" + listSize + " objects] " + "The \"Effectivity kind\" has been reset : ";
					
				}
				report.printLine(modeStr);
				report.printList(listOfModifiedEffectivityKindToBeReset);
				
				report.printEmptyLine();
				
			}
			
			listSize = listOfModifiedCompliledFormToBeReset.size();
			
			if ( listSize > 0 ) {
				
				if (listSize == 1 ) {

					modeStr = "[1 object] " + "The \"Compiled form\" has been reset : ";
					
				} else {

					modeStr = "[" + listSize + " objects] " + "The \"Compiled form\" has been reset : ";
					
				}
				report.printLine(modeStr);
				report.printList(listOfModifiedCompliledFormToBeReset);
				
				report.printEmptyLine();
				
			}
			
			listSize = listOfModifiedHasEffectivityReset.size();
			
			if ( listSize > 0 ) {
				
				if (listSize == 1 ) {

					modeStr = "[1 object] " + "The \"Has Effectivity\" has been reset : ";
					
				} else {

					modeStr = "[" + listSize + " objects] " + "The \"Has Effectivity\" has been reset : ";
					
				}
				report.printLine(modeStr);
				report.printList(listOfModifiedHasEffectivityReset);
				
				report.printEmptyLine();
				
			}

			
		}

		report.close();
		
		// The CSV header comes from a freshly built output object, so the column titles do not
		// depend on any entry.
		report = new ConfigCheckerReport(context, outputReportDirectory, toolName, "CSV");
		String titlesCSV = (new ConfigurationResetterOutputObject()).getCSVColumnsTitle();
		report.printLine(titlesCSV);

		// The CSV lists the recorded changes when there are any, and otherwise the queued entries,
		// so a simulation, or a repair that changed nothing, exports the analysis result.
		if (listOfModifiedObjects.size() > 0) {
			
			report.printList(listOfModifiedObjects);
		}
			
		else {
			
			report.printList(listOfObjectsToBeModify);
		}
			
		report.close();

		ConfigTrace.TraceOut(LOGGER);

		// bOk is never set to false, so a normal return always reports success.
		return bOk;

	}
	
	/**
	 * Writes one attribute on a relationship by wrapping it in a single-element AttributeList for
	 * setAttributeValues. repairData opens the relationship before each call and closes it
	 * afterwards; errors from the write propagate to its catch block.
	 */
	private void setAttribute(Relationship rel , String name, String value) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "setAttribute");

		ConfigTrace.Trace(LOGGER,"attributeName : " + name + "  attributeValue : " + value);

		AttributeList attributeList = new AttributeList();

		Attribute attribute = new Attribute(new AttributeType(name), value);

		attributeList.add(attribute);

		rel.setAttributeValues(context, attributeList);

		ConfigTrace.TraceOut(LOGGER);

		return;

	}

	/**
	 * Builds the JSON form of the report without writing a file. It holds the header fields, the
	 * three counts and an objects-to-be-reset object with four status buckets. A separate
	 * top-level no-context bucket follows and, only when changes were recorded, an
	 * objects-have-been-reset object with four buckets.
	 */
	public JsonObject createJsonReports() throws Exception {

		ConfigTrace.TraceIn(LOGGER, "createJsonReports");

		int numberOfOperations = 0;

		JsonObjectBuilder jObjBuilder = Json.createObjectBuilder();

		//Generate the date
		Date date = new Date();
		// Timestamp pattern with milliseconds and a numeric zone offset, formatted in the JVM
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String strDate = format.format(date);

		jObjBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		jObjBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		// The mode is exported as its enum constant name, not as the text labels printed in the
		// text report.
		jObjBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		jObjBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);

		if (toolMode == CfgToolMode.CFG_SIMULATION_MODE) {

			numberOfOperations = listOfObjectsToBeModify.size();

		} else {

			numberOfOperations = listOfModifiedObjects.size();
		}

		jObjBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_REFERENCES_CHECKED.getName(), listOfReferences.size());

		jObjBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INSTANCES_CHECKED.getName(), listOfInstances.size());

		jObjBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_OPERATIONS.getName(), numberOfOperations);


		List<IConfigCheckerOutputData> listOfHasConfigContextToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfEffectivityKindToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfCompliledFormToBeReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfHasEffectivityReset = new ArrayList<IConfigCheckerOutputData>();
		List<IConfigCheckerOutputData> listOfReferencesWithNoContext = new ArrayList<IConfigCheckerOutputData>();


		Iterator<IConfigCheckerOutputData> itlistOfObjectsToBeModify = ((List<IConfigCheckerOutputData>) (List) listOfObjectsToBeModify).iterator();

		while (itlistOfObjectsToBeModify.hasNext()) {

			IConfigCheckerOutputData configCheckerOutputData = itlistOfObjectsToBeModify.next();

			ConfigurationResetterOutputObject configurationResetterOutputObject = (ConfigurationResetterOutputObject) configCheckerOutputData;

			CfgObjectStatus status = configurationResetterOutputObject.getStatus();

			if (status == CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET ) {

				listOfHasConfigContextToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET ) {

				listOfEffectivityKindToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_TO_BE_RESET ) {

				listOfCompliledFormToBeReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET ) {

				listOfHasEffectivityReset.add(configurationResetterOutputObject);

			} else if (status == CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND ) {

				listOfReferencesWithNoContext.add(configurationResetterOutputObject);
			}

		}

		// The four to-be-reset buckets go into a nested builder, which is then added to the
		// top-level builder under a single key.
		JsonObjectBuilder toBeResetJObjBuilder = Json.createObjectBuilder();
		//Add list of objects to be reset
		addObjects(toBeResetJObjBuilder, listOfHasConfigContextToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WITH_CONFIG_CONTEXT_TO_BE_RESET.getName());
		addObjects(toBeResetJObjBuilder, listOfEffectivityKindToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WITH_EFFECTIVITY_KIND_TO_BE_RESET.getName());
		addObjects(toBeResetJObjBuilder, listOfCompliledFormToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WITH_COMPILED_FORM_TO_BE_RESET.getName());
		addObjects(toBeResetJObjBuilder, listOfHasEffectivityReset, ConfigCheckerOutpuEnum.OBJECTS_WITH_HAS_EFFECTIVITY_TO_BE_RESET.getName());

		//Add the objects to be reset and the objects with no context in Json
		jObjBuilder.add(ConfigCheckerOutpuEnum.OBJECTS_TO_BE_RESET.getName(), toBeResetJObjBuilder);
		// The no-context bucket sits at the top level, next to the objects-to-be-reset key rather
		// than inside it.
		addObjects(jObjBuilder, listOfReferencesWithNoContext, ConfigCheckerOutpuEnum.OBJECTS_WITH_NO_CONFIG_CONTEXT_FOUND.getName());

		// With no recorded changes the objects-have-been-reset key is left out entirely, rather
		// than added empty.
		if (listOfModifiedObjects.size() > 0) {

			List<IConfigCheckerOutputData> listOfModifiedHasConfigContextToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedEffectivityKindToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedCompliledFormToBeReset = new ArrayList<IConfigCheckerOutputData>();
			List<IConfigCheckerOutputData> listOfModifiedHasEffectivityReset = new ArrayList<IConfigCheckerOutputData>();

			int listSize = listOfModifiedObjects.size();
			IConfigCheckerOutputData configCheckerOutputData;

			for ( int i = 0; i < listSize; i++ ) {

				configCheckerOutputData = listOfModifiedObjects.get(i);

				if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_HAS_CONFIG_CONTEXT_HAS_BEEN_RESET ) {

					listOfModifiedHasConfigContextToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_HAS_BEEN_RESET ) {

					listOfModifiedEffectivityKindToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET ) {

					listOfModifiedCompliledFormToBeReset.add(configCheckerOutputData);

				} else if ( configCheckerOutputData.getStatus() == CfgObjectStatus.CFG_STATUS_HAS_EFFECTIVITY_HAS_BEEN_RESET ) {

					listOfModifiedHasEffectivityReset.add(configCheckerOutputData);
				}

			}

			JsonObjectBuilder modResetJObjBuilder = Json.createObjectBuilder();
			//Add list of objects which have been reset
			addObjects(modResetJObjBuilder, listOfModifiedHasConfigContextToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WHERE_CONFIG_CONTEXT_HAS_BEEN_RESET.getName());
			addObjects(modResetJObjBuilder, listOfModifiedEffectivityKindToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WHERE_EFFECTIVITY_KIND_HAS_BEEN_RESET.getName());
			addObjects(modResetJObjBuilder, listOfModifiedCompliledFormToBeReset, ConfigCheckerOutpuEnum.OBJECTS_WHERE_COMPILED_FORM_HAS_BEEN_RESET.getName());
			addObjects(modResetJObjBuilder, listOfModifiedHasEffectivityReset, ConfigCheckerOutpuEnum.OBJECTS_WHERE_HAS_EFFECTIVITY_HAS_BEEN_RESET.getName());

			//Add the objects which have been reset in Json
			jObjBuilder.add(ConfigCheckerOutpuEnum.OBJECTS_HAVE_BEEN_RESET.getName(), modResetJObjBuilder);

		}

		ConfigTrace.TraceOut(LOGGER);

		return jObjBuilder.build();

	}

	/**
	 * Adds one bucket under the given key as an object holding its count and, only when the count
	 * is above 0, the array built by formatConfigCheckerOutputDataArraybuilder. An empty bucket
	 * therefore still appears, with a count of 0 and no objects key.
	 */
	private void addObjects(JsonObjectBuilder jObjBuilder, List<IConfigCheckerOutputData> listOfObjectsToBeModifyLoc, String name) {

		int listSize = listOfObjectsToBeModifyLoc.size();

		JsonObjectBuilder toBeResetJObjBuilder = Json.createObjectBuilder();
		toBeResetJObjBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_CHECKED.getName(), listSize);

		if ( listSize > 0 ) {

			toBeResetJObjBuilder.add(ConfigCheckerOutpuEnum.OBJECTS_CHECKED.getName(), formatConfigCheckerOutputDataArraybuilder (listOfObjectsToBeModifyLoc, listSize) );
		}

		jObjBuilder.add(name, toBeResetJObjBuilder);
	}



}
