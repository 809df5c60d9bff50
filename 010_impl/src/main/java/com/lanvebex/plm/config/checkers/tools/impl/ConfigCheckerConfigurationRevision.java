/*
 * Reports, for each reference the checker holds, its configuration revisions in creation order,
 * the change actions each revision is built on, and the photo effectivity expressions of its
 * instances. createReports writes this as a text report and a semicolon-separated CSV, and
 * createJsonReports builds the same tree as one JSON object. Both walk reference, then revision,
 * then change actions, then instances, using getObjectsData for batched attribute fetches and
 * putInChronologicalOrder to sort revisions. The data-analysis and repair steps do nothing except
 * trace and return true, so running this checker changes no data.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision.ConfigurationRevisionInstanceDefinition;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision.configurationRevisionExpressions;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.util.StringList;

/**
 * Reads state it never sets itself: context, listOfReferences, listOfInstances,
 * outputReportDirectory, toolName, toolMode and executionTime come from ConfigCheckerBase.
 */
public class ConfigCheckerConfigurationRevision extends ConfigCheckerBase{

	/**
	 * Constructor
	 */
	public ConfigCheckerConfigurationRevision() throws Exception {
		super("ConfigCheckerConfigurationRevision");
		// The method bodies pair each TraceIn with a TraceOut under the ConfigCheckerTools
		// category on normal return; an exception skips the TraceOut.
		ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigCheckerConfigurationRevision");

		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * The report methods read revision, name, owner, originated, current and type from each
	 * reference's data map; all but type are requested here.
	 */
	@Override
	protected void completeReferenceSelectClause(StringList iSelectClause){
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		iSelectClause.add("revision");
		iSelectClause.add("name");
		iSelectClause.add("owner");
		iSelectClause.add("originated");
		iSelectClause.add("current");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Adds nothing, yet both report methods read "type" and the PLM_ExternalID attribute from
	 * listOfInstances entries.
	 */
	@Override
	protected void completeInstanceSelectClause(StringList iSelectClause){
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void completeEffectivitySelectClause(StringList iSelectClause) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * No analysis is done; the result is always true.
	 */
	@Override
	protected boolean analyzeData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");
		boolean isAnalysisOK = true;
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isAnalysisOK;
	} 

	/**
	 * Fetches seven selectables for every given physical id in a single call and returns them
	 * keyed by the physicalid each object reports; each inner map uses the selectable names as
	 * keys, so callers can read "originated" or "type" directly.
	 */
	private HashMap <String, HashMap <String, String>> getObjectsData(List<String> listOfCfgRevPids) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "getObjectsData");
		HashMap <String, HashMap <String, String>> objectsData = new HashMap <String, HashMap <String, String>>();
		String[] listOfCfgRevPidTab = listOfCfgRevPids.toArray(new String[] {});

		// The physicalid selectable is required because it becomes the outer map key.
		StringList iSelect = new StringList();
		iSelect.add("physicalid");
		iSelect.add("type");
		iSelect.add("revision");
		iSelect.add("name");
		iSelect.add("owner");
		iSelect.add("originated");
		iSelect.add("current");
		BusinessObjectWithSelectList listOfCfgRevBO = BusinessObject.getSelectBusinessObjectData(context, listOfCfgRevPidTab, iSelect, false);
		ConfigTrace.Trace("ConfigCheckerTools", "listOfCfgRevBO.size : " + listOfCfgRevBO.size());
		BusinessObjectWithSelectItr listOfCfgRevBOItr = new BusinessObjectWithSelectItr(listOfCfgRevBO);
		while (listOfCfgRevBOItr.next()) {
			BusinessObjectWithSelect bosel = listOfCfgRevBOItr.obj();
			String pid = bosel.getSelectData("physicalid");
			String type = bosel.getSelectData("type");
			String revision = bosel.getSelectData("revision");
			String name = bosel.getSelectData("name");
			String owner = bosel.getSelectData("owner");
			String originated = bosel.getSelectData("originated");
			String currentStatus = bosel.getSelectData("current");
			ConfigTrace.Trace("ConfigCheckerTools", "Object PID : " + pid 
					+ "  Type : " + type
					+ "  Revision : " + revision
					+ "  Name : " + name
					+ "  Owner : " + owner
					+ "  Created : " + originated
					+ "  Status : " + currentStatus);
			HashMap <String, String> data = new HashMap <String, String>();
			data.put("physicalid", pid);
			data.put("type", type);
			data.put("revision", revision);
			data.put("name", name);
			data.put("owner", owner);
			data.put("originated", originated);
			data.put("current", currentStatus);
			// Keying by the returned physicalid lets callers look entries up with the ids they
			// passed in; a repeated id leaves one entry.
			objectsData.put(pid,  data);
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return objectsData;
	}

	/**
	 * No repair is done; the result is always true.
	 */
	@Override
	protected boolean repairData() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");
		boolean isRepairOK = true;
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isRepairOK;
	} 

	/**
	 * Writes the text and CSV reports side by side while walking the references, so a maintainer
	 * changing one format usually needs the matching change in the other.
	 */
	@Override
	public boolean createReports() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		boolean isReportCreationOK = true;

		// TEXT FILE
		ConfigCheckerReport txtOutputReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
		// Declared outside the try and left null until created, so the finally block closes it
		// only if its construction succeeded.
		ConfigCheckerReport csvOutputReport = null;
		try {
		txtOutputReport.printEmptyLine();
		txtOutputReport.printLine(toolName);
		txtOutputReport.printLine((new Date()).toString());
		txtOutputReport.printLine("simulation mode");
		txtOutputReport.printLine("Execution time : " + executionTime);
		txtOutputReport.printEmptyLine();
		txtOutputReport.printLine("****************************************************************************************************************************************");

		// CSV FILE
		csvOutputReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "csv");
		// Fourteen columns: reference 4, configuration revision 4, instance 3, then evolution,
		// variant and change action definition; rows fill only the columns that apply to them.
		String csvHeader = "Reference physical id;Reference type;Reference name;Reference version";
		csvHeader = csvHeader + ";Configuration Revision physical id;Configuration Revision type;Configuration Revision name;Configuration Revision version";
		csvHeader = csvHeader + ";Instance physical id;Instance type;Instance name";
		csvHeader = csvHeader + ";Photo evolution expression;Photo variant expression;Change Action definition";
		csvOutputReport.printLine(csvHeader);

		// The factory is fetched once and reused for every reference and revision below.
		IConfigurationRevisionFactory cfgRevFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);

		for (String refPid : listOfReferences.keySet()){
			ConfigTrace.Trace("ConfigCheckerTools", "reference PID : " + refPid);
			// One service query per reference returns the physical ids of its configuration
			// revisions.
			List<String> listOfCfgRevPids = cfgRevFactory.getConfigurationRevisionServices(context).getCfgRevsForReference(context, refPid);
			txtOutputReport.printEmptyLine();
			txtOutputReport.printEmptyLine();
			txtOutputReport.printEmptyLine();
			txtOutputReport.printEmptyLine();
			// A blank CSV line separates the block of each reference.
			csvOutputReport.printEmptyLine();

			HashMap <String, String> refData = listOfReferences.get(refPid);
			txtOutputReport.printLine("Reference : " + refPid 
					+ " [" + refData.get("type") + " " + refData.get("revision")  + "]"
					+ "  Name : " + refData.get("name")
					+ "  Owner : " + refData.get("owner") 
					+ "  Created on : " + refData.get("originated")
					+ "  Status : " + refData.get("current"));
			// Holds the four reference columns that prefix every CSV row of this reference.
			String csvLine_Ref = refPid + ";" + refData.get("type") + ";" + refData.get("name")+ ";" + refData.get("revision");
			// With no revision, the else branch writes a CSV row holding only these four columns.
			if (listOfCfgRevPids.size() > 0) {

				// get all Configuration revisions for this reference
				HashMap <String, HashMap <String, String>> objectsData = getObjectsData(listOfCfgRevPids);
						
				// The text and CSV blocks list revisions oldest first, whatever order the service
				// returned.
				List<String> listOfCfgRevPidsInOrder = putInChronologicalOrder(listOfCfgRevPids, objectsData);
				for (int i=0; i<listOfCfgRevPidsInOrder.size(); i++) {
					String cfgRevPid = listOfCfgRevPidsInOrder.get(i);
					HashMap <String, String> revData = objectsData.get(cfgRevPid);
					txtOutputReport.printEmptyLine();
					txtOutputReport.printLine("   Configuration Revision : " + revData.get("physicalid")
					+ " [" + revData.get("type") + " " + revData.get("revision") + "]"
					+ "  Name : " + revData.get("name")
					+ "  Owner : " + revData.get("owner") 
					+ "  Created on : " + revData.get("originated")
					+ "  Status : " + revData.get("current"));
					// Each revision is loaded once and queried three times: expressions in
					// XSL-transformed form, instance-based content with its status, and
					// change-based content.
					IConfigurationRevision configRev = cfgRevFactory.getConfigurationRevision(context, cfgRevPid);
					
					Map<String,configurationRevisionExpressions>  listOfInstancesAndExprWithPhotoExpr = configRev.getConfigurationRevisionExpressions(context,EnumTypeExpr.TypeXSLTransformed);
					Map<String,ConfigurationRevisionInstanceDefinition>  listOfInstancesWithStatus = configRev.getContentInstanceBased(context); 
					Map<String, ConfigurationRevisionChangeDefinition> listOfChangeActionsWithStatus = configRev.getContentChangeBased(context);

					// Eight columns, reference then revision, shared by all change action and
					// instance rows of this revision.
					String csvLine_FullConfigRev = csvLine_Ref + ";" + revData.get("physicalid") + ";" + revData.get("type") + ";" + revData.get("name") + ";" + revData.get("revision");

					// The keys are copied into a List because getObjectsData takes one; all change
					// actions are then fetched in one batch.
					List<String> changePids = new ArrayList<String>();
					for (String changePid : listOfChangeActionsWithStatus.keySet()) {
						changePids.add(changePid);
					}
					HashMap <String, HashMap <String, String>> objectsChangeData = getObjectsData(changePids);
					for (String changePid : listOfChangeActionsWithStatus.keySet()) {
						HashMap <String, String> changeData = objectsChangeData.get(changePid);
						ConfigurationRevisionChangeDefinition status = listOfChangeActionsWithStatus.get(changePid);
						// The change action line reads type, name, owner and originated from the
						// batched fetch and its status text from display().
						txtOutputReport.printLine("      " + status.display() + " [" + changeData.get("type") + "]" + "  Name : " + changeData.get("name") + "  Owner : " + changeData.get("owner") + "  Created on : " + changeData.get("originated"));
						String csvLine_ChangeAction_Status = status.display();
						// Worked count: eight prefix columns, five blank columns from this literal
						// (instance id, type, name, evolution, variant), then the status lands in
						// column 14, the change action definition.
						String csvLine_ChangeAction = csvLine_FullConfigRev + "; ; ; ; ; ";
						csvOutputReport.printLine(csvLine_ChangeAction + ";" + csvLine_ChangeAction_Status);
					}
					
					// Instances come from the expressions map, so an instance appears only if it
					// has an expressions entry; its attributes come from the checker's
					// listOfInstances by the same physical id.
					for (String instPid: listOfInstancesAndExprWithPhotoExpr.keySet()) {
						HashMap <String, String> instanceData = listOfInstances.get(instPid);
						ConfigurationRevisionInstanceDefinition status = listOfInstancesWithStatus.get(instPid);
						String instName = instanceData.get("attribute[PLMInstance.PLM_ExternalID]");
						// A missing or empty external id is shown as <empty> in both reports.
						if ((instName == null) || (instName.isEmpty())) {
							instName = "<empty>";
						}
						configurationRevisionExpressions allExp = listOfInstancesAndExprWithPhotoExpr.get(instPid);
						ConfigTrace.Trace("ConfigCheckerTools", "   instance PID : " + instPid);
						ConfigTrace.Trace("ConfigCheckerTools", "      evolution : " + allExp.EvolutionExpression);
						ConfigTrace.Trace("ConfigCheckerTools", "      variant   : " + allExp.VariantExpression);
						// A null status means the instance is absent from the instance-based
						// content and is labelled as impacted by a change action.
						if (status != null) {
							txtOutputReport.printLine("      Instance : " + instPid 
									+ " [" + instanceData.get("type")  + "]"
									+ "  Status : " +  status
									+ "  Name : " + instName
									);
						} else {
							txtOutputReport.printLine("      Instance : " + instPid
									+ " [" + instanceData.get("type")  + "]"
									+ "  Status : " + "impacted by a ChangeAction" 
									+ "  Name : " + instName
									);
						}
						// Only a non-null, non-empty expression gets a text line; with neither
						// one, the single line "empty photo effectivity" is written instead.
						boolean isPhotoFilled = false;
						if ((allExp.EvolutionExpression != null) && (!allExp.EvolutionExpression.isEmpty())) {
							txtOutputReport.printLine("         photo effectivity evolution expression : " + allExp.EvolutionExpression);
							isPhotoFilled = true;
						}
						if ((allExp.VariantExpression != null) && (!allExp.VariantExpression.isEmpty())) {
							txtOutputReport.printLine("         photo effectivity variant expression   : " + allExp.VariantExpression);
							isPhotoFilled = true;
						}
						if (isPhotoFilled == false) {
							txtOutputReport.printLine("         empty photo effectivity");
						}
						// Instance rows fill 13 columns: the eight prefix columns, instance id,
						// type and name, then both expressions written as they are, leaving the
						// change action column empty.
						String csvLine_Instance = csvLine_FullConfigRev + ";" + instPid + ";" + instanceData.get("type")+ ";" + instName;
						csvOutputReport.printLine(csvLine_Instance + ";" + allExp.EvolutionExpression + ";" + allExp.VariantExpression);
					}
				}
			} else {
				// The text report notes the absence, and the CSV gets just the reference columns.
				ConfigTrace.Trace("ConfigCheckerTools", "No Configuration Revision for this reference");
				txtOutputReport.printLine("No Configuration Revision for this reference");
				csvOutputReport.printLine(csvLine_Ref);
			}
		}
		} finally {
			// Both reports are closed whether or not an exception occurred.
			txtOutputReport.close();
			// Null when the text report was built but an exception came before the CSV report was
			// created.
			if (csvOutputReport != null) {
				csvOutputReport.close();
			}
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isReportCreationOK;
	}

	/**
	 * Insertion sort on the "originated" value: each id is placed before the first already-placed
	 * id whose date is strictly later, else appended. Example with creation times 3, 1, 2 for A,
	 * B, C: [A], then B goes before A giving [B, A], then C is not before B but is before A,
	 * giving [B, C, A]. Equal dates keep input order.
	 */
	private List<String> putInChronologicalOrder(List<String> listOfCfgRevPids, HashMap <String, HashMap <String, String>> objectsData) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "putInChronologicalOrder");
		List<String> listOfCfgRevPidsInOrder = new ArrayList<String>();
		// Dates must match this pattern; SimpleDateFormat.parse throws ParseException on
		// unparseable text, which propagates through the declared throws Exception.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
		for (int i=0; i<listOfCfgRevPids.size(); i++) {
			String configRevPid = listOfCfgRevPids.get(i);
			// The first id is added without parsing its date.
			if (listOfCfgRevPidsInOrder.size() == 0) {
				listOfCfgRevPidsInOrder.add(configRevPid);
			} else {
				boolean isInserted = false;
				HashMap <String, String> configRevData = objectsData.get(configRevPid);
				Date creationDate = sdf.parse(configRevData.get("originated"));
				// The stored element's date is parsed again on every comparison; the loop stops as
				// soon as the id is inserted.
				for (int j=0; (j<listOfCfgRevPidsInOrder.size()) && (isInserted == false);j++) {
					HashMap <String, String> otherConfigRevData = objectsData.get(listOfCfgRevPidsInOrder.get(j));
					Date otherCreationDate = sdf.parse(otherConfigRevData.get("originated"));
					if (creationDate.before(otherCreationDate)) {
						listOfCfgRevPidsInOrder.add(j, configRevPid);
						isInserted = true;
					}
				}
				// Not earlier than any placed id, so it goes to the end.
				if (isInserted == false) {
					listOfCfgRevPidsInOrder.add(configRevPid);
				}
			}
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return listOfCfgRevPidsInOrder;
	}

	/**
	 * Builds the same reference, revision, change action and instance tree as createReports, but
	 * as nested JSON objects keyed by ConfigCheckerOutpuEnum names, and returns it instead of
	 * writing files.
	 */
	@Override
	public JsonObject createJsonReports() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		JsonObjectBuilder jsonTool = Json.createObjectBuilder();
		Date day = new Date();
		// The Z letter formats the zone as a numeric offset such as +0100, and SSS gives
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String DateStr = sdf.format(day);
		jsonTool.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		jsonTool.add(ConfigCheckerOutpuEnum.DATE.getName(), DateStr);
		// The enum constant name of the current mode is stored.
		jsonTool.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		jsonTool.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);
		IConfigurationRevisionFactory cfgRevFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
		// References are visited in the key order of listOfReferences, so the JSON array follows
		// that map's iteration order.
		Iterator<String> refPidIt = listOfReferences.keySet().iterator();
		JsonArrayBuilder jsonReferenceArray = Json.createArrayBuilder();
		while(refPidIt.hasNext()) {
			String refPid = refPidIt.next();
			ConfigTrace.Trace("ConfigCheckerTools", "reference PID : " + refPid);
			List<String> listOfCfgRevPids = cfgRevFactory.getConfigurationRevisionServices(context).getCfgRevsForReference(context, refPid);
			HashMap <String, String> refData = listOfReferences.get(refPid);
			JsonObjectBuilder jsonReference = Json.createObjectBuilder();
			jsonReference.add(ConfigCheckerOutpuEnum.PID.getName(), refPid);
			jsonReference.add(ConfigCheckerOutpuEnum.TYPE.getName(), refData.get("type"));
			jsonReference.add(ConfigCheckerOutpuEnum.REVISION.getName(), refData.get("revision"));
			jsonReference.add(ConfigCheckerOutpuEnum.NAME.getName(), refData.get("name"));
			jsonReference.add(ConfigCheckerOutpuEnum.OWNER.getName(), refData.get("owner"));
			jsonReference.add(ConfigCheckerOutpuEnum.CREATED.getName(), refData.get("originated"));
			jsonReference.add(ConfigCheckerOutpuEnum.STATUS.getName(), refData.get("current"));
			if (listOfCfgRevPids.size() > 0) {
				// get all Configuration revisions for this reference
				HashMap <String, HashMap <String, String>> objectsData = getObjectsData(listOfCfgRevPids);
				// Revisions are sorted exactly as in the text report, so both outputs list them
				// oldest first.
				List<String> listOfCfgRevPidsInOrder = putInChronologicalOrder(listOfCfgRevPids, objectsData);
				JsonArrayBuilder jsonConfigRevisionArray = Json.createArrayBuilder();
				for (int i=0; i<listOfCfgRevPidsInOrder.size(); i++) {
					String cfgRevPid = listOfCfgRevPidsInOrder.get(i);
					HashMap <String, String> revData = objectsData.get(cfgRevPid);
					JsonObjectBuilder jsonConfigRevision = Json.createObjectBuilder();
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.PID.getName(), revData.get("physicalid"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.TYPE.getName(), revData.get("type"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.REVISION.getName(), revData.get("revision"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.NAME.getName(), revData.get("name"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.OWNER.getName(), revData.get("owner"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.CREATED.getName(), revData.get("originated"));
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.STATUS.getName(), revData.get("current"));

					IConfigurationRevision configRev = cfgRevFactory.getConfigurationRevision(context, cfgRevPid);
					Map<String,configurationRevisionExpressions>  listOfInstancesAndExprWithPhotoExpr = configRev.getConfigurationRevisionExpressions(context,EnumTypeExpr.TypeXSLTransformed);
					Map<String,ConfigurationRevisionInstanceDefinition>  listOfInstancesWithStatus = configRev.getContentInstanceBased(context); 
					Map<String, ConfigurationRevisionChangeDefinition> listOfChangeActionsWithStatus = configRev.getContentChangeBased(context);
					// All change actions of this revision are fetched in one batch before the loop
					// builds their objects.
					List<String> changePids = new ArrayList<String>();
					for (String changePid : listOfChangeActionsWithStatus.keySet()) {
						changePids.add(changePid);
					}
					HashMap <String, HashMap <String, String>> objectsChangeData = getObjectsData(changePids);
					Iterator<String> changePidIt = listOfChangeActionsWithStatus.keySet().iterator();
					JsonArrayBuilder jsonChangeAction_AllArray = Json.createArrayBuilder();
					while(changePidIt.hasNext()) {
						String changePid= changePidIt.next();
						HashMap <String, String> changeData = objectsChangeData.get(changePid);
						ConfigurationRevisionChangeDefinition status = listOfChangeActionsWithStatus.get(changePid);
						JsonObjectBuilder jsonChangeAction = Json.createObjectBuilder();
						jsonChangeAction.add(ConfigCheckerOutpuEnum.PID.getName(), changePid);
						JsonArrayBuilder jsonChangeAction_Implicit_Array = Json.createArrayBuilder();
						// Implicit change action ids are copied into an array that is attached
						// only when at least one exists.
						ArrayList<String> listOfImplicitChangeActionPIDs = status.listOfImplicitChangeActionPIDs;
						for (String implicitChangeActionPid : listOfImplicitChangeActionPIDs) {
							jsonChangeAction_Implicit_Array.add(implicitChangeActionPid);
						}
						if (listOfImplicitChangeActionPIDs.size() > 0) {
							jsonChangeAction.add(ConfigCheckerOutpuEnum.IMPLICIT_CHANGE_ACTIONS.getName(), jsonChangeAction_Implicit_Array);
						}
						jsonChangeAction.add(ConfigCheckerOutpuEnum.TYPE.getName(), changeData.get("type"));
						jsonChangeAction.add(ConfigCheckerOutpuEnum.NAME.getName(), changeData.get("name"));
						jsonChangeAction.add(ConfigCheckerOutpuEnum.OWNER.getName(), changeData.get("owner"));
						jsonChangeAction.add(ConfigCheckerOutpuEnum.CREATED.getName(), changeData.get("originated"));
						jsonChangeAction_AllArray.add(jsonChangeAction);
					}
					// The change actions array is always attached, empty when the revision has no
					// change-based content.
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.CHANGE_ACTIONS.getName(), jsonChangeAction_AllArray);
					Iterator<String> instPidIt = listOfInstancesAndExprWithPhotoExpr.keySet().iterator();
					JsonArrayBuilder jsonInstanceArray = Json.createArrayBuilder();
					while(instPidIt.hasNext()) {
						String instPid = instPidIt.next();
						// Instance attributes come from listOfInstances, keyed by the instance
						// physical id from the expressions map.
						HashMap <String, String> instanceData = listOfInstances.get(instPid);
						ConfigurationRevisionInstanceDefinition status = listOfInstancesWithStatus.get(instPid);
						String instName = instanceData.get("attribute[PLMInstance.PLM_ExternalID]");
						if ((instName == null) || (instName.isEmpty())) {
							instName = "<empty>";
						}
						configurationRevisionExpressions allExp = listOfInstancesAndExprWithPhotoExpr.get(instPid);
						ConfigTrace.Trace("ConfigCheckerTools", "   instance PID : " + instPid);
						ConfigTrace.Trace("ConfigCheckerTools", "      evolution : " + allExp.EvolutionExpression);
						ConfigTrace.Trace("ConfigCheckerTools", "      variant   : " + allExp.VariantExpression);

						JsonObjectBuilder jsonInstance = Json.createObjectBuilder();
						jsonInstance.add(ConfigCheckerOutpuEnum.PID.getName(), instPid);
						jsonInstance.add(ConfigCheckerOutpuEnum.TYPE.getName(), instanceData.get("type"));
						// The JSON takes status.name(), whereas the text report concatenates the
						// status object; a null status gets the impacted-by-change-action label.
						if (status != null) {
							jsonInstance.add(ConfigCheckerOutpuEnum.STATUS.getName(), status.name());
						} else {
							jsonInstance.add(ConfigCheckerOutpuEnum.STATUS.getName(), "impacted by a ChangeAction");
						}
						jsonInstance.add(ConfigCheckerOutpuEnum.NAME.getName(), instName);

						// Each expression key is added only for a non-null, non-empty value.
						boolean isPhotoFilled = false;
						if ((allExp.EvolutionExpression != null) && (!allExp.EvolutionExpression.isEmpty())) {
							jsonInstance.add(ConfigCheckerOutpuEnum.PHOTO_EFFECTIVITY_EVOLUTION_EXPRESSION.getName(), allExp.EvolutionExpression);
							isPhotoFilled = true;
						}
						if ((allExp.VariantExpression != null) && (!allExp.VariantExpression.isEmpty())) {
							jsonInstance.add(ConfigCheckerOutpuEnum.PHOTO_EFFECTIVITY_VARIANT_EXPRESSION.getName(), allExp.VariantExpression);
							isPhotoFilled = true;
						}
						// With neither expression, a MESSAGE entry replaces the two expression
						// keys.
						if (isPhotoFilled == false) {
							jsonInstance.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "This instance has an empty photo effectivity");
						}
						jsonInstanceArray.add(jsonInstance);
					}
					jsonConfigRevision.add(ConfigCheckerOutpuEnum.INSTANCES.getName(), jsonInstanceArray);
					jsonConfigRevisionArray.add(jsonConfigRevision);
				}
				// A reference object carries either a configuration revisions array or a MESSAGE,
				// never both.
				jsonReference.add(ConfigCheckerOutpuEnum.CONFIGURATION_REVISIONS.getName(), jsonConfigRevisionArray);
			} else {
				ConfigTrace.Trace("ConfigCheckerTools", "No Configuration Revision for this reference");
				jsonReference.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "No Configuration Revision for this reference");
			}
			jsonReferenceArray.add(jsonReference);
		}
		// The references array is attached after the loop, so every reference is in it.
		jsonTool.add(ConfigCheckerOutpuEnum.REFERENCES.getName(), jsonReferenceArray);
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return jsonTool.build();
	}

}
