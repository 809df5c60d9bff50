package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import matrix.util.StringList;

/**
 * This class is the implementation of the findConfigurables tool
 * this tool is supposed to find references with Models attached with the old schema and to report them
 * 
 */

public class ConfigFindConfigurablesChecker extends ConfigCheckerBase   {

	/**
	 * Class constructor<BR>
	 * Call the construtor of the super class with the tool name<BR>
	 * 
	 * @throws Exception if execution fails
	 */
	public ConfigFindConfigurablesChecker() throws Exception {
		super("ConfigFindConfigurablesChecker");
		 ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigFindConfigurablesChecker");
		 ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Adds the V_Name attribute to the reference select clause
	 * 
	 * @param refSelectFrom StringList of strings containing the select on references
	 * 
	 */
	@Override
	protected void completeReferenceSelectClause(StringList refSelectFrom) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		// V_Name is the last name fallback read by createReports.
		refSelectFrom.add("attribute[V_Name]");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Not used in this tool 
	 * 
	 * @param instanceSelect StringList of strings containing the select on relationships
	 * 
	 */
	@Override
	protected void completeInstanceSelectClause(StringList instanceSelect) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Not used in this  tool
	 * 
	 * @param effectivitySelect StringList of strings containing the select on the effectivity
	 * 
	 */
	@Override
	protected void completeEffectivitySelectClause(StringList effectivitySelect) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");

	}

	/**
	 * In analyze mode, nothing more to do
	 * 
	 */
	@Override
	protected boolean analyzeData() throws Exception {
		// Always returns true without looking at the data. The report uses only listOfRootPIDs and
		// listOfReferences.
		boolean bRetour=true;
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");
		ConfigTrace.Trace("ConfigCheckerTools","toolName : "+this.toolName);
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return bRetour;

	}
	
	/**
	 * In repair mode, nothing more to do
	 * 
	 */
	@Override
	protected boolean repairData() throws Exception {
		boolean bRetour=true;
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");
		ConfigTrace.Trace("ConfigCheckerTools","toolName : "+this.toolName);
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return bRetour;

	}
	

	/**
	 * create the reports in the txt file
	 * 
	 */
	public boolean createReports() throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		boolean bRetour=true;
		
		ConfigCheckerReport report = new ConfigCheckerReport(context, this.outputReportDirectory,toolName, "txt");
		report.printEmptyLine();
		report.printLine(this.toolName);
		Date date = new Date();
		report.printLine(date.toString());
		// The text header always says simulation mode, while the JSON report gives toolMode.
		report.printLine("simulation mode");
		report.printLine("Execution time : "+this.executionTime);
		report.printEmptyLine();
		report.printLine("****************************************************************************************************************************************");
		report.printEmptyLine();
		
		// The count and the empty check use listOfRootPIDs, but the rows are read from
		// listOfReferences.
		if(listOfRootPIDs.size()==0)
		{
			// Echoes the input so that an empty report still shows what was searched.
			// executionInfo may be null.
			if(executionInfo!=null) report.printLine(executionInfo.get("Input"));
			report.printLine("No reference found with Models attached with the old schema, no migration to perform");
			
		}
		else
		{
			report.printLine("Number of references found with Models attached with the old schema : "+listOfRootPIDs.size());
			report.printLine("A migration is necessary for the following references");
			report.printEmptyLine();
			report.printEmptyLine();
			report.printLine(formatLine("Type", "Name", "Revision", "Physicalid"));
			report.printEmptyLine();
			
			Set<String> setPhysical = listOfReferences.keySet();
			Iterator<String> it = setPhysical.iterator();
			while(it.hasNext())
			{
				String physicalid=it.next();
				HashMap<String, String> infoMap=listOfReferences.get(physicalid);
				String name;
				// Keys that have no info map are skipped without a row.
				if(infoMap!=null)
				{
					// The first non-empty value wins: name, then PLMEntity.PLM_ExternalID, then
					// PLMEntity.V_Name, then V_Name. If all are empty, the result may be null and
					// is printed as "null".
					name = infoMap.get("name");
					if(name==null || name.isEmpty()) name = infoMap.get("attribute[PLMEntity.PLM_ExternalID]");
					if(name==null || name.isEmpty()) name = infoMap.get("attribute[PLMEntity.V_Name]");
					if(name==null || name.isEmpty()) name = infoMap.get("attribute[V_Name]");
					
					report.printLine(formatLine(infoMap.get("type"), name, infoMap.get("revision"), physicalid));
				}
			}
			
			
		}
		report.close();
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return bRetour;
	}
	
	/**
	 * Lays out fixed columns. strType must be non-null, because length() is called on it. Longer
	 * values are not cut and push the later columns right. For example, "Type" (4 chars) gets 37
	 * spaces, giving 41 chars, because the loop runs up to and including 40. " Name" then follows
	 * and the line is padded to 120. " Revision" follows and the line is padded to 140, then "
	 * (Physicalid)".
	 */
	private String formatLine(String strType, String strName, String strRevision, String strPhysicalid)
	{
		String strRetour = strType;
		int strLength = strRetour.length();
		if(strLength<40) {
			for(int i=strLength;i<=40;i++) strRetour+=" ";
		}
		strRetour+=" "+strName;
		strLength = strRetour.length();
		if(strLength<120) {
			for(int i=strLength;i<120;i++) strRetour+=" ";
		}
		strRetour+=" "+strRevision;
		strLength = strRetour.length();
		if(strLength<140) {
			for(int i=strLength;i<140;i++) strRetour+=" ";
		}
		strRetour+=" ("+strPhysicalid+")";
		return strRetour;
	}

	/**
	 * Create Json reports
	 * 
	 */
	public JsonObject createJsonReports() throws Exception {
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		Date date = new Date();
		// The date has milliseconds and a numeric zone offset.
		String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(date);
		
		builder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		builder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		builder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		builder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime);
        
        return builder.build();
	}

}
