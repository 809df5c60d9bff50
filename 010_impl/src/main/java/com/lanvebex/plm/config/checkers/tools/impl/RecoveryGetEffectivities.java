/*
 * Scans configured instances in simulation mode, records for each whether it carries an
 * effectivity, and writes text reports from the results. analyzeData walks the instance rows,
 * finds each parent reference row and the first effectivity row, and builds one
 * RecoveryOutputObject per instance. When the compiled effectivity belongs to a change domain, it
 * also fetches the current variant and evolution XML expressions through a filterables list.
 * Objects with an unreadable expression go to the corrupted list and all others to the good list.
 * createReports then prints both lists and writes the plain variant and evolution lines of the
 * good objects to a second file.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

/**
 * Checker tool to get the effectivities
 *
 */
public class RecoveryGetEffectivities extends ConfigCheckerBase {

	/**
	 * Constructor
	 * @throws Exception
	 */
	public RecoveryGetEffectivities() throws Exception {
		super ("RecoveryGetEffectivities");
		// Each TraceIn in this class is closed by a TraceOut on the same channel before the method
		// returns.
		ConfigTrace.TraceIn("ConfigCheckerTools", "RecoveryGetEffectivities");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void completeReferenceSelectClause (StringList pReferenceSelect) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		// Requests the kind-of test for each reference row; analyzeData reads this key back and
		// treats only the exact value "TRUE" as a PLMReference.
		pReferenceSelect.add("type.kindof[PLMReference]");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void completeInstanceSelectClause (StringList pInstanceSelect) {
		// Adds nothing; this checker needs no extra instance selectables from this hook.
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void completeEffectivitySelectClause (StringList pEffectivitySelect) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected boolean analyzeData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Retrieve the effectivities");
		boolean lOK = true;
		// Only simulation mode collects data; in any other mode no output object is built and the
		// method just returns true.
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
			ConfigTrace.Trace("ConfigCheckerTools", "simulation mode, get the effectivity expressions");
			// The whole loop runs under the context returned by switchToUserAgent, which
			// try-with-resources closes when the loop ends or throws.
			try (ConfigContextUtil useAgent = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
				int lNbInstances = listOfInstances.size();
				ConfigTrace.Trace("AlwaysTraceOut", "There are " + lNbInstances + " instances to process");
				// One-based position used for the progress trace, e.g. instance 3 of 8 shows
				// floor(100*3/8) = 37.0%.
				int lInstanceNumber = 1;
				for (String lInstancePID : listOfInstances.keySet()) {
					HashMap lInstanceData = (HashMap) listOfInstances.get(lInstancePID);
					// An instance with no row, or whose "from.physicalid" reference has no row, is
					// skipped with no output object, so it is counted neither as good nor as
					// corrupted.
					if (lInstanceData != null) {
						String lReferencePID = (String)lInstanceData.get("from.physicalid");
						HashMap lReferenceData = (HashMap) listOfReferences.get(lReferencePID);
						if (lReferenceData != null) {
							ConfigTrace.Trace("ConfigCheckerTools", "Processing instance PID : " + lInstancePID);
							ConfigTrace.Trace("AlwaysTraceOut", new Date().toString() + "  Processing instance PID : " + lInstancePID + "   [instance number " + lInstanceNumber + " out of " + lNbInstances + "   " + Math.floor(100.0*lInstanceNumber/lNbInstances)+"%]");
							// Only the first effectivity key of the instance is examined.
							String lEffectivityPID = (String)lInstanceData.get("effectivityPID1");
							boolean lIsReference = true;
							String lIsReferenceStr = (String)lReferenceData.get("type.kindof[PLMReference]");
							// Any value other than exactly "TRUE", including null or empty, makes
							// the instance use the "Effectivity Compiled Form" attribute instead
							// of the PLMInstance one.
							if (lIsReferenceStr == null || lIsReferenceStr.isEmpty() || !lIsReferenceStr.equals("TRUE"))
								lIsReference = false;
							// A new object starts with status OK, so it lands in the good list
							// unless an unreadable expression is found below.
							RecoveryOutputObject lOutputObject = new RecoveryOutputObject();
							lOutputObject.InstancePID = lInstancePID;
							boolean lPointExternalElement = false;
							// With no effectivity PID, or with a PID whose row is missing or
							// empty, hasEffectivity stays false and the object is reported as
							// having no effectivity.
							if (lEffectivityPID != null && ! lEffectivityPID.isEmpty()) {
								HashMap lEffectivityData = (HashMap) listOfEffectivities.get(lEffectivityPID);
								if (lEffectivityData != null && lEffectivityData.size() > 0) {
									// An effectivity pointing to impacting criteria is controlled by a Change Action
									Iterator<String> iterator = lEffectivityData.keySet().iterator();
									// Stops at the first key starting with
									// "pointedImpactingCriteria" that has a non-empty value; a
									// single such key marks the instance as controlled by a Change
									// Action.
									while(iterator.hasNext() && !lPointExternalElement) {
										String lKey;
										lKey = iterator.next();
										String lValScopeProgCrit = (String)lEffectivityData.get(lKey);
										if(lValScopeProgCrit!=null && !lValScopeProgCrit.isEmpty() && lKey.startsWith("pointedImpactingCriteria")) {
											lPointExternalElement = true;
										}
									}
									
									// Set whether or not a Change Action controls the instance;
									// isControlledByCA only adds to it.
									lOutputObject.hasEffectivity = true;
									if (lPointExternalElement) {
										ConfigTrace.Trace("ConfigCheckerTools", "The instance is controlled by a Change Action");
										lOutputObject.isControlledByCA = true;
									} else
										ConfigTrace.Trace("ConfigCheckerTools", "The instance has an effectivity");
									String lEffectivityCompiledForm = null;
									if (lIsReference)
										lEffectivityCompiledForm = (String)lInstanceData.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
									else
										lEffectivityCompiledForm = (String)lInstanceData.get("attribute[Effectivity Compiled Form]");
									// The XSD path and expression services are fetched again for
									// every instance that has an effectivity.
									String lXSDPath = ConfigExpressionXMLServices.getXSDPath(context);
									IConfigExpressionServices lConfigExpressionServices = ConfigServicesToolbox.getExpressionServices(context, lXSDPath, true);
									// Decodes the compiled binary form into the list of domains it
									// uses; List.of throws NullPointerException if the returned
									// array, or any element of it, is null.
									List<IConfigExpressionServices.CfgDomain> lDomains = List.of(lConfigExpressionServices.getValuatedDomainsFromBinary(lEffectivityCompiledForm, true));
									// True when any of the three change domains is present; with
									// no domains at all the instance counts as Engineering
									// Activation.
									boolean lIsCM = false;
									for (IConfigExpressionServices.CfgDomain lDomain : lDomains) {
										if (lDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE ||
												lDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ||
													lDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
											lIsCM = true;
									}
									// Engineering Activation instances get no XML expressions and
									// keep status OK.
									if (!lIsCM) {
										ConfigTrace.Trace("ConfigCheckerTools", "The instance " + lInstancePID + " has Engineering Activation effectivity");
										lOutputObject.isEngineeringActivation = true;
									} else {
										// Builds a one-element list of filterables from the
										// connection oxid of the instance, so the expressions
										// below are read for this instance alone.
										INavBusProvider lNavBusProvider = NavigationServicesProvider.getNavBusProvider();
										IOxidService lOxidService = IdentificationServicesProvider.getOxidService();
										List lListOfBusConnections = new ArrayList<>();
										lListOfBusConnections.add(lNavBusProvider.createNavBusConnection(context,
												lOxidService.getOxidFromPidAndKind(context, lInstancePID, BaseKind.connection)));
										ConfigFilterablesFactory lConfigFilterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
										IConfigNavListOfFilterables lListOfFilterables = lConfigFilterablesFactory.createListOfFilterables(context, lListOfBusConnections);
										Map lMapExpressionXML = lListOfFilterables.getExpressions(context,
												IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
												EnumTypeExpr.TypeXML,
												IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
												true,
												false, false);
										boolean lExpressionOK = true;
										// The result map is keyed by instance PID, and only the
										// first expression in its list is kept.
										List<String> lListOfExpressions = (List<String>) lMapExpressionXML.get(lInstancePID);
										if (lListOfExpressions != null && lListOfExpressions.size() > 0) {
											lOutputObject.XMLVariant = lListOfExpressions.get(0);
											if (lOutputObject.XMLVariant != null && !lOutputObject.XMLVariant.isEmpty()) {
												// A read failure comes back as this message text
												// inside the expression string, so a substring match
												// is what marks the effectivity as unreadable.
												if (lOutputObject.XMLVariant.indexOf("Error while retrieving the expression of the effectivity") > -1) {
													lExpressionOK = false;
												}
											}
										}
										// The evolution expression is read even when the variant
										// one failed; a failure in either one makes the instance
										// corrupted.
										lMapExpressionXML = lListOfFilterables.getExpressions(context, 
												IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
												EnumTypeExpr.TypeXML,
												IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
												true,
												false, false);
										lListOfExpressions = (List<String>) lMapExpressionXML.get(lInstancePID);
										if (lListOfExpressions != null && lListOfExpressions.size() > 0) {
											lOutputObject.XMLEvolution = lListOfExpressions.get(0);
											if (lOutputObject.XMLEvolution != null && !lOutputObject.XMLEvolution.isEmpty()) {
												if (lOutputObject.XMLEvolution.indexOf("Error while retrieving the expression of the effectivity") > -1) {
													lExpressionOK = false;
												}
											}
										}
										if (!lExpressionOK) {
											// The error text stays in XMLVariant or XMLEvolution,
											// so the corrupted entry in the report shows it.
											lOutputObject.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_NON_READABLE_BINARIES;
											lOutputObject.message = "Corruption : the instance " + lInstancePID + " has an effectivity that cannot be read";
											ConfigTrace.Trace("AlwaysTraceOut", "Corruption : the instance " + lInstancePID + " has an effectivity that cannot be read");
										}
									}
								}
							} else
								ConfigTrace.Trace("ConfigCheckerTools", "The instance does not have effectivity");
							// Routes on status alone: only objects flagged with unreadable
							// binaries go to the corrupted list.
							if (lOutputObject.status == IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_OK)
								listOfGoodObjects.add(lOutputObject);
							else
								listOfCorruptedObjects.add(lOutputObject);
						}
					}
					lInstanceNumber++;
				}
			}
		}
		ConfigTrace.TraceOut("AlwaysTraceOut");
		ConfigTrace.TraceOut("ConfigCheckerTools");
		// Returns true on every path; failures from the services surface as exceptions.
		return lOK;
	}

	@Override
	protected boolean repairData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");
		boolean lOK = true;
		// Repair mode only writes a trace; no data is changed.
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE) {
			ConfigTrace.Trace("ConfigCheckerTools", "repair mode, nothing to do");
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return lOK;
	}

	@Override
	public boolean createReports() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		ConfigTrace.TraceIn("AlwaysTraceOut", "create the output report");
		boolean lOK = true;
		int lNbWrongInputData = listOfWrongInputData.size();
		int lNbGoodObjects = listOfGoodObjects.size();
		int lNbCorruptedObjects = listOfCorruptedObjects.size();
		// Counts only instances that produced an output object, so skipped instances and wrong
		// input data are not included in this total.
		int lNbInstances = lNbGoodObjects + lNbCorruptedObjects;
		// Main text report, written with the tool name and the "txt" extension.
		ConfigCheckerReport lReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
		lReport.printEmptyLine();
		lReport.printLine(toolName);
        lReport.printLine(new Date().toString());
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE)
			lReport.printLine("simulation mode");
		else
			lReport.printLine("repair mode");
		lReport.printLine("Execution time : " + executionTime);
		lReport.printEmptyLine();
		lReport.printLine("Number of wrong input data        : " + lNbWrongInputData);
		lReport.printLine("Total number of instances checked : " + lNbInstances);
		lReport.printLine("Number of good instances          : " + lNbGoodObjects);
		lReport.printLine("Number of corrupted instances     : " + lNbCorruptedObjects);
		if (lNbWrongInputData > 0) {
			lReport.printEmptyLine();
			lReport.printLine("===================================================================================================================");
			lReport.printLine("List of wrong input data (deleted instance, physical id of something else than an instance");
			lReport.printEmptyLine();
			for (int i=0; i < lNbWrongInputData; i++) {
				lReport.printLine(listOfWrongInputData.get(i));
			}
			lReport.printEmptyLine();
			lReport.printLine("===================================================================================================================");
			lReport.printEmptyLine();
		}
		if (lNbGoodObjects >  0) {
			lReport.printLine("****************************************************************************************************************************************");
			lReport.printLine("  " + lNbGoodObjects + " Instances");
			lReport.printLine("****************************************************************************************************************************************");
			lReport.printEmptyLine();
			lReport.printEmptyLine();
			// The second file is opened only when there are good objects; it receives one line per
			// plain evolution or variant expression.
			ConfigCheckerReport lRecoveryReport = new ConfigCheckerReport (context, outputReportDirectory, "RecoveryGet.txt");
			for (int i=0; i < lNbGoodObjects; i++) {
				IConfigCheckerOutputData lOutputData = listOfGoodObjects.get(i);
				lReport.printLine(lOutputData.getTXTOutput());
				// Every object in the good list is built by analyzeData as a RecoveryOutputObject,
				// which is what makes this cast hold.
				RecoveryOutputObject lRecoveryOutputData = (RecoveryOutputObject)lOutputData;
				if (lRecoveryOutputData != null) {
					String lOutputRecovery = lRecoveryOutputData.getEvolutionOutput();
					if (lOutputRecovery != null)
						lRecoveryReport.printLine(lOutputRecovery);
					lOutputRecovery = lRecoveryOutputData.getVariantOutput();
					if (lOutputRecovery != null)
						lRecoveryReport.printLine(lOutputRecovery);
				}
				// Separators go between entries only, not after the last one.
				if (i < lNbGoodObjects-1) {
					lReport.printEmptyLine();
					lReport.printEmptyLine();
					lReport.printLine("-------------------------------------------------------------------------------------------------------------------");
					lReport.printEmptyLine();
				}
			}
			// Closed once all good objects are written; the main report stays open for the
			// corrupted section.
			lRecoveryReport.close();
		}
		if (lNbCorruptedObjects >  0) {
			lReport.printEmptyLine();
			lReport.printEmptyLine();
			lReport.printEmptyLine();
			lReport.printLine("****************************************************************************************************************************************");
			lReport.printLine("  " + lNbCorruptedObjects + " corrupted Instances");
			lReport.printLine("****************************************************************************************************************************************");
			lReport.printEmptyLine();
			lReport.printEmptyLine();
			// Corrupted objects appear only in the main report, never in the second file.
			for (int i=0; i < lNbCorruptedObjects; i++) {
				lReport.printLine(listOfCorruptedObjects.get(i).getTXTOutput());
				if (i < lNbCorruptedObjects-1) {
					lReport.printEmptyLine();
					lReport.printEmptyLine();
					lReport.printLine("-------------------------------------------------------------------------------------------------------------------");
					lReport.printEmptyLine();
				}
			}
		}
		lReport.close();
		ConfigTrace.TraceOut("AlwaysTraceOut");
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return lOK;
	}

	@Override
	public JsonObject createJsonReports() throws Exception {
		// JSON reporting is not offered, and callers get UnsupportedOperationException.
		throw new UnsupportedOperationException("Unimplemented method 'createJsonReports'");
	}

}
