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
 * This class is the implementation of the findFiltrables tool
 * this tool is supposed to find instances with effectivity defined in the old schema and to report them
 * 
 * 
 */

public class ConfigFindFiltrablesChecker extends ConfigCheckerBase   {

	/**
	 * Class constructor<BR>
	 * Call the construtor of the super class with the tool name<BR>
	 * 
	 * @throws Exception if execution fails
	 */
	public ConfigFindFiltrablesChecker() throws Exception {
		// The tool name passed here is also the report name used by createReports.
		super("ConfigFindFiltrablesChecker");
		 ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigFindFiltrablesChecker");
		 ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/**
	 * Not used in this tool 
	 * 
	 * @param refSelectFrom StringList of strings containing the select on references
	 * 
	 */
	@Override
	protected void completeReferenceSelectClause(StringList refSelectFrom) {
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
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
		// Always returns true without looking at the data. The report uses only listOfInstances.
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
		
		// Echoes the input so that an empty report still shows what was searched. executionInfo
		// may be null.
		if(listOfInstances.size()==0)
		{
			if(executionInfo!=null) report.printLine(executionInfo.get("Input"));
			report.printLine("No instance found with effectivity defined with the old schema, no migration to perform");
			
		}
		else
		{
			report.printLine("Number of instances found with effectivity defined with the old schema : "+listOfInstances.size());
			report.printLine("A migration is necessary for the following instances");
			report.printEmptyLine();
			report.printEmptyLine();
			report.printLine(formatLine("Type", "Name", "Physicalid"));
			report.printEmptyLine();
			
			Set<String> setPhysical = listOfInstances.keySet();
			Iterator<String> it = setPhysical.iterator();
			while(it.hasNext())
			{
				String physicalid=it.next();
				HashMap<String, String> infoMap=listOfInstances.get(physicalid);
				String name;
				// Keys that have no info map are skipped without a row.
				if(infoMap!=null)
				{
					// There is no name fallback. A missing PLM_ExternalID is printed as "null".
					name = infoMap.get("attribute[PLMInstance.PLM_ExternalID]");
					report.printLine(formatLine(infoMap.get("type"), name, physicalid));
				}
			}
			
			
		}
		report.close();
		ConfigTrace.TraceOut("ConfigCheckerTools");
		return bRetour;
	}
	
	/**
	 * Two padded columns. strType must be non-null. For example, "Type" gets 37 spaces, reaching
	 * 41 chars, then " Name" follows and the line is padded to 120. The physical id always starts
	 * after that unless the name is longer.
	 */
	private String formatLine(String strType, String strName, String strPhysicalid)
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
		String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(date);
		
		builder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
		builder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		builder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
		builder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime);
        
        return builder.build();
	}

}
