/*
 * Checks, for each reference's child instances that declare a configuration effectivity, whether
 * the instance's reserved flag and reserving user agree with those of its effectivity, and can
 * realign the effectivity to match the instance. The select-clause hooks add the "reserved" and
 * "reservedby" columns, which analyzeData later reads from the instance and effectivity maps held
 * by the base class. analyzeData sorts instances into the shared good and corrupted lists, each
 * with a status. repairData walks only the corrupted list, runs MQL modifications on the
 * effectivity, and records clones in the modified list. createReports and createJsonReports only
 * read these lists and the collected maps, so they show whatever analysis and repair ran before
 * them.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.MQLCommand;
import matrix.util.StringList;

/**
 * This class does check and repair the consistency of reserved status between
 * the instances of a structure and their effectivities.
 */
public class ConfigCheckerReservedStatus extends ConfigCheckerBase {

	/**
	 * Constructor.
	 * 
	 * @throws Exception
	 *             when an error occurs
	 */
	public ConfigCheckerReservedStatus() throws Exception {
		super("ConfigCheckerReservedStatus");
		// analyzeData reads effectivity data reached from each instance, so it relies on this
		// instance-to-effectivity navigation direction being registered before collection.
		navigationDirections.add(CfgEffectivityNavigation.CFG_FROMINSTANCESTOEFFECTIVITIES);
		final String methodName = "ConfigCheckerReservedStatus";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * References need no extra columns, because analyzeData reads only their external id, type and
	 * physical id.
	 */
	@Override
	protected void completeReferenceSelectClause(final StringList selectClause) {
		final String methodName = "completeReferenceSelectClause";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		/*
		 * Do nothing
		 */
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * The two added select expressions become the map keys that analyzeData reads for each
	 * instance. Without them those values are null, and an instance with a null reserved value
	 * gets no check and lands in the good list.
	 */
	@Override
	protected void completeInstanceSelectClause(final StringList selectClause) {
		final String methodName = "completeInstanceSelectClause";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		selectClause.add("reserved");
		selectClause.add("reservedby");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Adds the same two keys for effectivities, so analyzeData can compare each instance value
	 * with the effectivity value stored under the same key.
	 */
	@Override
	protected void completeEffectivitySelectClause(final StringList selectClause) {
		final String methodName = "completeEffectivitySelectClause";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		selectClause.add("reserved");
		selectClause.add("reservedby");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}


	/**
	 * Each reference's child instances are classified into either listOfGoodObjects or
	 * listOfCorruptedObjects, and never both. Instances whose effectivity flag is not "true" go
	 * into neither list. result is never changed, so the method returns true unless an exception
	 * escapes.
	 */
	@Override
	protected boolean analyzeData() throws Exception {
		final String methodName = "analyzeData";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		boolean result = true;
		/* Looping on the references */
		for(String referencePID : listOfReferences.keySet()) {
			ConfigTrace.Trace("ConfigCheckerTools", "analyzing reference : " + referencePID);
			/* Recuperating information for the reference */

			@SuppressWarnings("unchecked")
			Map<String, String> reference = listOfReferences.get(referencePID);
			// Map keys are the select expressions themselves, so a renamed attribute in the select
			// clause must be renamed here too.
			String refExternalID = reference.get("attribute[PLMEntity.PLM_ExternalID]");
			String refType = reference.get("type");
			String refPID = reference.get("physicalid");
			// A reference with no entry here takes the else branch below and is listed as good
			// with only its own fields.
			StringList linkedInstancesPIDList = listOfChildrenInstancesPerReference.get(referencePID);
			if (linkedInstancesPIDList != null) {
				int nbLinkedInstances = linkedInstancesPIDList.size();
				/* Looping on the instances */
				for (int ii = 0; ii < nbLinkedInstances; ii++) {
					// isCorrupted records whether this instance was already put in the corrupted
					// list. The check before the good list uses it, so each instance with an
					// effectivity lands in exactly one list.
					boolean isCorrupted = false;
					String instancePID = linkedInstancesPIDList.get(ii);
					ConfigTrace.Trace("ConfigCheckerTools", "   instance : " + instancePID);
					/* Recuperating information for the instances */

					@SuppressWarnings("unchecked")
					Map<String, String> instance = listOfInstances.get(instancePID);
					String instExternalID = instance.get("attribute[PLMInstance.PLM_ExternalID]");
					String instType = instance.get("type");
					String instPID = instance.get("physicalid");
					String instHasEff = instance.get("attribute[PLMInstance.V_hasConfigEffectivity]");
					String instEffPID = instance.get("effectivityPID1");
					String instReserved = instance.get("reserved");
					String instReservedby = instance.get("reservedby");
    				/*
    				 * In case an effectivity is expected (has effectivity="true")
    				 */
					ConfigCheckerReservedStatusOutputObject outputData = new ConfigCheckerReservedStatusOutputObject();
					outputData.refPID = refPID;
					outputData.refType = refType;
					outputData.refExternalID = refExternalID;
					outputData.instPID = instPID;
					outputData.instHasEff = instHasEff;
					outputData.instExternalID = instExternalID;
					outputData.instType = instType;
					outputData.effPID = instEffPID;
					outputData.instReserved = instReserved;
					outputData.instReservedby = instReservedby;
					// The flag is compared ignoring case. For any other value, including null, the
					// object built above is dropped, and the instance counts only in
					// listOfInstances.
					if ("true".equalsIgnoreCase(instHasEff)) {
						// A set flag with an absent or empty effectivity id falls to the else
						// branch and is reported as CFG_STATUS_WRONG_BOOLEAN.
						if ((instEffPID != null) && (!instEffPID.isEmpty())) {
							/*
							 * Checking the consistency between the instance and
							 * the effectivity
							 */
							Map<String, String> effectivity = listOfEffectivities.get(instEffPID);
							// The id read from the instance must be a key of listOfEffectivities,
							// since the returned map is dereferenced directly.
							String effType = effectivity.get("type");
							String effPID = effectivity.get("physicalid");
							String effReserved = effectivity.get("reserved");
							String effReservedby = effectivity.get("reservedby");
							outputData.effReserved = effReserved;
							outputData.effReservedby = effReservedby;
							outputData.effType = effType;
							
							// With the instance reserved, an unreserved effectivity is accepted as
							// good, as the trace states. A reserved effectivity needs matching
							// users. Any other effectivity value is CFG_INCORRECT_RESERVED.
							if ("true".equalsIgnoreCase(instReserved)) {
								if ("false".equalsIgnoreCase(effReserved)) {
									String message = "OK case: Not a corruption. Instance reserved status is true while effectivity reserved status is false.";
									ConfigTrace.Trace("ConfigCheckerTools", message);
									
								} else if ("true".equalsIgnoreCase(effReserved)) {
									// Both users must be present before they can be compared. One
									// null or empty user on either side gives CFG_EMPTY_RESERVEDBY
									// rather than a mismatch.
									if (instReservedby == null || instReservedby.isEmpty() || effReservedby == null || effReservedby.isEmpty()) {
										isCorrupted = true;
										outputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_EMPTY_RESERVEDBY;
										listOfCorruptedObjects.add(outputData);
									} else {
										// Users are compared ignoring case. An instance reserved
										// by "u1" and an effectivity reserved by "U1" stay good,
										// while "u1" against "u2" gives CFG_RESERVEDBY_MISMATCH.
										if (!instReservedby.equalsIgnoreCase(effReservedby)) {
											isCorrupted = true;
											outputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_RESERVEDBY_MISMATCH;
											listOfCorruptedObjects.add(outputData);
										}
									}
									
								} else {
									// The effectivity's reserved value is neither "true" nor
									// "false" (for example null) while the instance is reserved.
									isCorrupted = true;
									outputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_INCORRECT_RESERVED;
									listOfCorruptedObjects.add(outputData);
								}
							} else if ("false".equalsIgnoreCase(instReserved)) {
								// With the instance unreserved, only a reserved effectivity is a
								// corruption. An instance reserved value that is neither "true"
								// nor "false" gets no check and is listed as good.
								if ("true".equalsIgnoreCase(effReserved)) {
									isCorrupted = true;
									outputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_RESERVED_MISMATCH;
									listOfCorruptedObjects.add(outputData);
								} 
							}
							// Reached by every instance with an effectivity, so anything not
							// flagged above, including the accepted reserved/unreserved pair, is
							// counted as good.
							if (!isCorrupted) {
								listOfGoodObjects.add(outputData);
							}
						} else {
							/*
							 * Corruption, Instance says that it has effectivity
							 * but there is none
							 */
							ConfigTrace.Trace("ConfigCheckerTools", "The instance says that it has an effectivity but there is none");
							// This object has no effectivity columns, so the reports show null for
							// them.
							isCorrupted = true;
							outputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN;
							listOfCorruptedObjects.add(outputData);
						}
					}
				}
			} else {
				// Instance and effectivity fields of this row keep their default values.
				ConfigCheckerReservedStatusOutputObject outputData = new ConfigCheckerReservedStatusOutputObject();
				outputData.refPID = refPID;
				outputData.refType = refType;
				outputData.refExternalID = refExternalID;
				listOfGoodObjects.add(outputData);
			}
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}
	
	@Override
	protected boolean repairData() throws Exception {
		final String methodName = "repairData";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		boolean result = true;
		for (IConfigCheckerOutputData iOutputData : listOfCorruptedObjects) {
			// A fresh command per entry keeps the getError check after the try tied to this
			// entry's command alone.
			MQLCommand command = new MQLCommand();
			ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
			// Working on a clone means the corrupted list, which both reports print, is not
			// altered by repair.
			ConfigCheckerReservedStatusOutputObject resultOutputData = (ConfigCheckerReservedStatusOutputObject) outputData.clone();
			try {
				// Repeats the flag and effectivity-id checks made in analyzeData, so an entry
				// lacking either is skipped without running a command.
				if ("true".equalsIgnoreCase(outputData.instHasEff)) {
					/* Getting information */
					String effPID = outputData.effPID;
					
					/* doublecheck */
					if ((effPID != null) && (!effPID.isEmpty())) {
						String effReserved = outputData.effReserved;
						String instReserved = outputData.instReserved;
						String instReservedby = outputData.instReservedby;
						IConfigCheckerOutputData.CfgObjectStatus status = outputData.status;
						// Which way the mismatch goes decides the action: a reserved instance
						// makes the effectivity reserved, an unreserved instance makes it
						// unreserved. analyzeData sets this status only for an unreserved instance
						// with a reserved effectivity, which takes the unreserve branch.
						if (IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_RESERVED_MISMATCH.equals(status)) {
							if ("true".equalsIgnoreCase(instReserved) && 
								"false".equalsIgnoreCase(effReserved)) {
								/*
								 * Effectivity is not reserved but the
								 * instance used by it is reserved -> Reserve
								 * the effectivity
								 */
								/* MQL Syntax */
								command.executeCommand(context,
										"mod bus $1 $2 $3 $4",
										new String[] { effPID, "reserve", "user", instReservedby });
								// The array values fill $1 to $4 in order. After reserving, the
								// clone records the effectivity as reserved by the instance's
								// user, which the report prints as the new shared state.
								resultOutputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY;
								resultOutputData.effReserved = "true";
								resultOutputData.effReservedby = instReservedby;
								listOfModifiedObjects.add(resultOutputData);
							} else if ("false".equalsIgnoreCase(instReserved) && 
									"true".equalsIgnoreCase(effReserved)) {
								/*
								 * Effectivity is reserved but the instance used
								 * by it is not reserved -> unreserve the
								 * effectivity
								 */
								/* MQL Syntax */
								command.executeCommand(context,
										"mod bus $1 $2 ",
										new String[] { effPID, "unreserve" });
								// Unreserving clears the clone's reservedby to an empty string,
								// not null, so the CSV row shows an empty user.
								resultOutputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_UNRESERVED;
								resultOutputData.effReserved = "false";
								resultOutputData.effReservedby = "";
								listOfModifiedObjects.add(resultOutputData);
							}
							
						} else if (IConfigCheckerOutputData.CfgObjectStatus.CFG_RESERVEDBY_MISMATCH.equals(status)) {
							/*
							 * Effectivity is reserved but reserved by a user
							 * that does not reserve the instance used by it ->
							 * change reservedby
							 */
							/* MQL Syntax */
							command.executeCommand(context,
									"mod bus $1 $2 $3 $4",
									new String[] { effPID, "reserve", "user", instReservedby });
							// For a user mismatch the effectivity is reserved again under the
							// instance's user. Only reservedby changes in the clone, since both
							// sides were already reserved.
							resultOutputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_RESERVEDBY;
							resultOutputData.effReservedby = instReservedby;
							listOfModifiedObjects.add(resultOutputData);
						}
					}
				}
			} catch (Exception e) {
				/* Seems there is an error during repair */
				ConfigTrace.Trace("ConfigCheckerTools", e);
				// A thrown exception marks the clone as an error and lists it. Its status now
				// differs from the original, so the getError check below does not add it a second
				// time.
				ConfigTrace.TraceOut("Error during modification");
				resultOutputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION;
				listOfModifiedObjects.add(resultOutputData);
			}
			// An error reported by the MQL command without an exception is also recorded as a
			// failed modification. Each iteration uses its own command object.
			if (command.getError().length() > 0) {
				/* Seems there is an error during repair */
				ConfigTrace.TraceOut("Error during modification");
				// The status comparison tells whether the clone was already listed. After a
				// successful reserve the clone holds a success status, which differs from the
				// original mismatch status, so alreadyListed is true. The status of the listed
				// clone is then overwritten to the error status in place. If no branch ran, the
				// status is unchanged and the clone is added here.
				boolean alreadyListed = resultOutputData.status != outputData.status;
				resultOutputData.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION;
				if (!alreadyListed) {
					listOfModifiedObjects.add(resultOutputData);
				}
			}
		}
		// A single commit after the loop applies the changes of all entries together when a
		// transaction is open.
		if (context.isTransactionActive()) {
			context.commit();
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}

	@Override
	public boolean createReports() throws Exception {
		final String methodName = "createReports";
		ConfigTrace.TraceIn("ConfigCheckerTools", methodName);
		boolean result = true;
		/* Calculating information to display in the reports */
		int sizeGoodObjects = listOfGoodObjects.size();
		int sizeCorruptions = listOfCorruptedObjects.size();
		/* Creating the txt report */
		ConfigCheckerReport configCheckerReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
		configCheckerReport.printEmptyLine();
		configCheckerReport.printLine(toolName);
		configCheckerReport.printLine((new Date()).toString());
		// Any mode other than simulation is printed as repair mode.
		if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
			configCheckerReport.printLine("Simulation mode");
		} else {
			configCheckerReport.printLine("Repair mode");
		}
		configCheckerReport.printLine("Execution time : " + executionTime);
		configCheckerReport.printEmptyLine();
		configCheckerReport.printLine("*********************************");
		configCheckerReport.printLine("* STEP 1: Analyze the structure *");
		configCheckerReport.printLine("*********************************");
		// These are sizes of the collected maps. The instance count includes instances without an
		// effectivity flag, which appear in neither the good nor the corrupted list.
		configCheckerReport.printLine("Number of references checked    : " + listOfReferences.size());
		configCheckerReport.printLine("Number of instances checked     : " + listOfInstances.size());
		configCheckerReport.printLine("Number of effectivities checked : " + listOfEffectivities.size());
		configCheckerReport.printEmptyLine();
		configCheckerReport.printLine("Number of good objects          : " + sizeGoodObjects);
		configCheckerReport.printLine("Number of corruptions           : " + sizeCorruptions);
		configCheckerReport.printEmptyLine();
		configCheckerReport.printEmptyLine();
		configCheckerReport.printLine("--------------------------------------------------------------------------------");
		configCheckerReport.printLine("  Good Objects");
		configCheckerReport.printEmptyLine();
		configCheckerReport.printList(listOfGoodObjects);
		configCheckerReport.printEmptyLine();
		configCheckerReport.printEmptyLine();
		configCheckerReport.printLine("--------------------------------------------------------------------------------");
		configCheckerReport.printLine("  Corruptions");
		configCheckerReport.printEmptyLine();
		// Only two statuses get a section of their own. Corruptions with other statuses are
		// included in the total printed above but are not listed under any heading.
		List<IConfigCheckerOutputData> typeOfCorruption1 = new ArrayList<>();
		List<IConfigCheckerOutputData> typeOfCorruption2 = new ArrayList<>();
		for (int ii = 0; ii < sizeCorruptions; ii++) {
			IConfigCheckerOutputData data = listOfCorruptedObjects.get(ii);
			
			switch (data.getStatus()) {
			case CFG_STATUS_RESERVED_MISMATCH:
				typeOfCorruption1.add(data);
				break;
			case CFG_RESERVEDBY_MISMATCH:
				typeOfCorruption2.add(data);
				break;
			default:
				break;
			}
		}
		/* Printing the first type of corruption */
		int sizeType1 = typeOfCorruption1.size();
		if (sizeType1 > 0) {
			// Singular or plural wording. For example, three reserved-status mismatches print "[3
			// objects] ...".
			if (sizeType1 == 1) {
				configCheckerReport.printLine("[1 object] The reserved status for the instance does not match the reserved status for its effectivity");
			} else {
				configCheckerReport.printLine("[" + sizeType1 + " objects] The reserved status for the instance does not match the reserved status for its effectivity");
			}
			configCheckerReport.printList(typeOfCorruption1);
			configCheckerReport.printEmptyLine();
		}
		int sizeType2 = typeOfCorruption2.size();
		if (sizeType2 > 0) {
			if (sizeType2 == 1) {
				configCheckerReport.printLine("[1 object] The reservedby user for the instance does not match the reservedby user for its effectivity");
			} else {
				configCheckerReport.printLine("[" + sizeType2 + " objects] The reservedby user for the instance does not match the reservedby user for its effectivity");
			}
			configCheckerReport.printList(typeOfCorruption2);
			configCheckerReport.printEmptyLine();
		}
		int sizeModification = listOfModifiedObjects.size();
		// The repair step appears only when repairData listed at least one clone, so an
		// analysis-only run prints nothing past the corruptions.
		if (sizeModification > 0) {
			configCheckerReport.printLine("********************************");
			configCheckerReport.printLine("* STEP 2: Repair the structure *");
			configCheckerReport.printLine("********************************");
			List<IConfigCheckerOutputData> successModification_1 = new ArrayList<>();
			List<IConfigCheckerOutputData> successModification_2 = new ArrayList<>();
			List<IConfigCheckerOutputData> successModification_3 = new ArrayList<>();
			List<IConfigCheckerOutputData> nonModification = new ArrayList<>();
			for (IConfigCheckerOutputData iOutputData : listOfModifiedObjects) {
				ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
				
				IConfigCheckerOutputData.CfgObjectStatus status = outputData.getStatus();
				switch (status) {
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY:
					successModification_1.add(outputData);
					break;
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_RESERVEDBY:
					successModification_2.add(outputData);
					break;
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_UNRESERVED:
					successModification_3.add(outputData);
					break;
				case CFG_STATUS_ERROR_MODIFICATION:
					nonModification.add(outputData);
					break;
				default:
					break;
				}
			}
			// Modified clones are grouped by their final status. An entry that was modified but
			// later overwritten to the error status is listed only under could-not-be-repaired.
			if (!successModification_1.isEmpty()) {
				configCheckerReport.printEmptyLine();
				configCheckerReport.printLine("The reserved status and the reservedby status for the effectivities are updated with that of their instances for below instances:");
				for (IConfigCheckerOutputData iOutputData : successModification_1) {
					ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
					// instReserved and instReservedby are the instance values copied into the
					// clone during analysis. They are the values the effectivity was aligned to.
					configCheckerReport.printLine(outputData.instExternalID + "(" + outputData.instPID + ") with effectivity " + outputData.effPID + " + they both have reserved status= " + outputData.instReserved + " and they are now both reserved by " + outputData.instReservedby);
				}
			}
			
			if (!successModification_2.isEmpty()) {
				configCheckerReport.printEmptyLine();
				configCheckerReport.printLine("The reservedBy status for the effectivities are updated with that of their instances for the below instances: ");
				for (IConfigCheckerOutputData iOutputData : successModification_2) {
					ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
					
					configCheckerReport.printLine(outputData.instExternalID + "(" + outputData.instPID + ") with effectivity " + outputData.effPID + " + they are now both reserved by " + outputData.instReservedby);
				}
			}
			if (!successModification_3.isEmpty()) {
				configCheckerReport.printEmptyLine();
				configCheckerReport.printLine("The reserved status for the effectivities are updated with that of their instances for below instances:");
				for (IConfigCheckerOutputData iOutputData : successModification_3) {
					ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
					configCheckerReport.printLine(outputData.instExternalID + "(" + outputData.instPID + ") with effectivity " + outputData.effPID + " + they are now both unreserved");
				}
			}
			if (!nonModification.isEmpty()) {
				configCheckerReport.printEmptyLine();
				configCheckerReport.printLine("Reserve status for below instances could not be repaired:");
				for (IConfigCheckerOutputData iOutputData : nonModification) {
					ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
					configCheckerReport.printLine(outputData.instExternalID + "(" + outputData.instPID + ") with effectivity " + outputData.effPID);
				}
			}
		}
		// The text report is closed before the CSV report is opened. The two reports differ only
		// by the extension argument.
		configCheckerReport.close();
		/* Creating the CSV report */
		ConfigCheckerReport csvConfigCheckerReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "csv");
		// This empty object is used only for its column header line.
		ConfigCheckerReservedStatusOutputObject dataObject = new ConfigCheckerReservedStatusOutputObject();
		csvConfigCheckerReport.printLine(dataObject.getCSVColumnsTitle());
		// Rows are written as corrupted, good, then modified. A repaired entry therefore appears
		// twice: its original from the corrupted list and its clone from the modified list.
		csvConfigCheckerReport.printList(listOfCorruptedObjects);
		csvConfigCheckerReport.printList(listOfGoodObjects);
		csvConfigCheckerReport.printList(listOfModifiedObjects);
		csvConfigCheckerReport.close();
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return result;
	}
	
	@Override
	public JsonObject createJsonReports() throws Exception {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		Date currentDate = new Date();
		
		// Timestamp with milliseconds and a numeric zone offset from the Z pattern letter, such as
		// "+0100".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String strDate = formatter.format(currentDate);
		builder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		builder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		// name() writes the enum constant's identifier as the mode.
		builder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		builder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);
		int sizeReferences = listOfReferences.size();
		int sizeInstances = listOfInstances.size();
		int sizeEffectivities = listOfEffectivities.size();
		int sizeGoodObjects = listOfGoodObjects.size();
		int sizeCorruptions = listOfCorruptedObjects.size();
		builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_REFERENCES_CHECKED.getName(), sizeReferences);
		builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INSTANCES_CHECKED.getName(), sizeInstances);
		builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_EFFECTIVITIES_CHECKED.getName(), sizeEffectivities);
		builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_OBJECTS.getName(), sizeGoodObjects);
		builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), sizeCorruptions);
		builder.add(ConfigCheckerOutpuEnum.GOOD_OBJECTS.getName(), formatConfigCheckerOutputDataArraybuilder(listOfGoodObjects, sizeGoodObjects));
		List<IConfigCheckerOutputData> typeOfCorruption1 = new ArrayList<>();
		List<IConfigCheckerOutputData> typeOfCorruption2 = new ArrayList<>();
		for (int ii = 0; ii < sizeCorruptions; ii++) {
			IConfigCheckerOutputData data = listOfCorruptedObjects.get(ii);
			
			switch (data.getStatus()) {
			case CFG_STATUS_RESERVED_MISMATCH:
				typeOfCorruption1.add(data);
				break;
			case CFG_RESERVEDBY_MISMATCH:
				typeOfCorruption2.add(data);
				break;
			default:
				break;
			}
		}
		JsonObjectBuilder typesOfCorruptionBuilder = Json.createObjectBuilder();
		// Both corruption groups are always written, with a zero count when empty. Statuses
		// outside these two groups appear only in the overall corrupted count.
		addTypeOfCorruptedObject(typesOfCorruptionBuilder,
				typeOfCorruption1,
				ConfigCheckerOutpuEnum.OBJECTS_WITH_INCORRECT_RESERVED_STATUS.getName(),
				"Error: The reserved status for the instance does not match the reserved status for its effectivity");
		addTypeOfCorruptedObject(typesOfCorruptionBuilder,
				typeOfCorruption2,
				ConfigCheckerOutpuEnum.OBJECTS_WITH_INCORRECT_RESERVED_BY.getName(),
				"Error: The reservedby user for the instance does not match the reservedby user for its effectivity");
		builder.add(ConfigCheckerOutpuEnum.CORRUPTED_OBJECTS.getName(), typesOfCorruptionBuilder);
		
		int sizeModification = listOfModifiedObjects.size();
		// Each success group is written inside MODIFIED_OBJECTS only when it has entries, because
		// addTypeOfModifiedObject skips empty lists.
		if (sizeModification > 0) {
			List<IConfigCheckerOutputData> successModification_1 = new ArrayList<>();
			List<IConfigCheckerOutputData> successModification_2 = new ArrayList<>();
			List<IConfigCheckerOutputData> successModification_3 = new ArrayList<>();
			List<IConfigCheckerOutputData> nonModification = new ArrayList<>();
			for (IConfigCheckerOutputData iOutputData : listOfModifiedObjects) {
				ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
				
				IConfigCheckerOutputData.CfgObjectStatus status = outputData.getStatus();
				switch (status) {
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY:
					successModification_1.add(outputData);
					break;
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_RESERVEDBY:
					successModification_2.add(outputData);
					break;
				case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_UNRESERVED:
					successModification_3.add(outputData);
					break;
				case CFG_STATUS_ERROR_MODIFICATION:
					nonModification.add(outputData);
					break;
				default:
					break;
				}
			}
			JsonObjectBuilder typesOfModificationBuilder = Json.createObjectBuilder();
			addTypeOfModifiedObject(typesOfModificationBuilder,
					successModification_1,
					ConfigCheckerOutpuEnum.OBJECTS_WITH_MODIFIED_RESERVED_STATUS.getName(),
					"<instExternalID>(<instPID>) with effectivity <effPID> they both have reserved status= <instReserved> and they are now both reserved by <instReservedby>");
			addTypeOfModifiedObject(typesOfModificationBuilder,
					successModification_2,
					ConfigCheckerOutpuEnum.OBJECTS_WITH_MODIFIED_RESERVED_BY.getName(),
					"<instExternalID>(<instPID>) with effectivity <effPID> they are now both reserved by <instReservedby>");
			addTypeOfModifiedObject(typesOfModificationBuilder,
					successModification_3,
					ConfigCheckerOutpuEnum.OBJECTS_WITH_MODIFIED_UNRESERVED.getName(),
					"<instExternalID>(<instPID>) with effectivity <effPID> they are now both unreserved");
			builder.add(ConfigCheckerOutpuEnum.MODIFIED_OBJECTS.getName(), typesOfModificationBuilder);
			// The could-not-be-modified group is added to the top-level object, next to
			// MODIFIED_OBJECTS rather than inside it.
			addTypeOfModifiedObject(builder,
					nonModification,
					ConfigCheckerOutpuEnum.OBJECTS_THAT_COULD_NOT_BE_MODIFIED.getName(),
					"<instExternalID>(<instPID>) with effectivity <effPID>");
		}
		
		return builder.build();
	}
	
	/**
	 * Always writes an entry under objectName holding the count. The message and the object array
	 * are added only when the count is above zero.
	 */
	private void addTypeOfCorruptedObject(JsonObjectBuilder builder, List<IConfigCheckerOutputData> sublistOfCorruptedObjects, String objectName, String message) {
		int sizeSublistCorruptedObjects = sublistOfCorruptedObjects.size();
		JsonObjectBuilder typesOfCorruptionBuilder = Json.createObjectBuilder();
		typesOfCorruptionBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), sizeSublistCorruptedObjects);
		if (sizeSublistCorruptedObjects > 0) {
			typesOfCorruptionBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
			typesOfCorruptionBuilder.add(ConfigCheckerOutpuEnum.CORRUPTED_OBJECTS.getName(), formatConfigCheckerOutputDataArraybuilder(sublistOfCorruptedObjects, sizeSublistCorruptedObjects));
		}
		builder.add(objectName, typesOfCorruptionBuilder);
	}
	
	/**
	 * Writes one array under objectName, holding for each object its instance data with a nested
	 * effectivity object, plus a filled-in message. An empty list writes nothing, so the key is
	 * absent rather than an empty array.
	 */
	private void addTypeOfModifiedObject(JsonObjectBuilder builder, List<IConfigCheckerOutputData> sublistOfModifiedObjects, String objectName, String message) {
		int sizeSublistModifiedObjects = sublistOfModifiedObjects.size();
		if (!sublistOfModifiedObjects.isEmpty()) {
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (IConfigCheckerOutputData iOutputData : sublistOfModifiedObjects) {
				ConfigCheckerReservedStatusOutputObject outputData = (ConfigCheckerReservedStatusOutputObject) iOutputData;
				String instExternalID = outputData.instExternalID;
				String instPID = outputData.instPID;
				String effPID = outputData.effPID;
				String instReserved = outputData.instReserved;
				String instReservedby = outputData.instReservedby;
				/* Each object fills its own copy of the message template */
				String objectMessage = message;
				
				JsonObjectBuilder modificationBuilder = Json.createObjectBuilder();
				JsonObjectBuilder jsonBuilderI = Json.createObjectBuilder();
				if (instExternalID != null) {
					jsonBuilderI.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), instExternalID);
				}
				// JsonObjectBuilder.add throws NullPointerException for a null value, so instPID
				// here and effPID below must be set. Only the external id is guarded.
				jsonBuilderI.add(ConfigCheckerOutpuEnum.PID.getName(), instPID);
				JsonObjectBuilder jsonBuilderE = Json.createObjectBuilder();
				jsonBuilderE.add(ConfigCheckerOutpuEnum.PID.getName(), effPID);
				jsonBuilderI.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(), jsonBuilderE);
				// Example: with the first success template, external id "A", instance "P1",
				// effectivity "E1", reserved "true" and user "u1", the message becomes "A(P1) with
				// effectivity E1 they both have reserved status= true and they are now both
				// reserved by u1".
				if (instReserved != null && !instReserved.isEmpty()) {
					jsonBuilderI.add(ConfigCheckerOutpuEnum.RESERVED_STATUS.getName(), instReserved);
					// replace copies values literally, so "$" and "\" need no escaping. A null
					// or empty reserved value leaves its placeholder in the message as literal
					// text.
					objectMessage = objectMessage.replace("<instReserved>", instReserved);
				}
				// Templates without this placeholder, such as the unreserved one, are unchanged by
				// the replace, but the user is still written to the JSON.
				if (instReservedby != null && !instReservedby.isEmpty()) {
					jsonBuilderI.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(), instReservedby);
					objectMessage = objectMessage.replace("<instReservedby>", instReservedby);
				}
				modificationBuilder.add(ConfigCheckerOutpuEnum.INSTANCE.getName(), jsonBuilderI);
				// A null value among these three is written as "null" in the message.
				objectMessage = objectMessage.replace("<instExternalID>", String.valueOf(instExternalID))
						.replace("<instPID>", String.valueOf(instPID))
						.replace("<effPID>", String.valueOf(effPID));
				modificationBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), objectMessage);
				arrayBuilder.add(modificationBuilder);
			}
			// The array replaces nothing else under objectName, since each group name is passed
			// once per builder.
			builder.add(objectName, arrayBuilder);
		}
	}
}
