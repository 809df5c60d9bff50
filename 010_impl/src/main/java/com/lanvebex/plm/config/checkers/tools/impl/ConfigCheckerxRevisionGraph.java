/*
 * Produces the report files for the cross-revision graph check without changing any data. The
 * three select-clause hooks add no columns, and analyzeData and repairData only trace the tool
 * name and report success. createReports writes a plain-text report: a header, then a body
 * supplied by the xRevGraphChecker field when that field is set. createJsonReports returns a
 * summary holding only the tool name, timestamp, operation mode and execution time. toolName,
 * context, outputReportDirectory, toolMode and executionTime are not declared here, so they are
 * inherited from ConfigCheckerBase.
 */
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

import matrix.util.StringList;

public class ConfigCheckerxRevisionGraph
extends ConfigCheckerBase
{	
	/* #######################################################  
	********************     CONSTRUCTOR     *******************
	##########################################################*/
	public ConfigCheckerxRevisionGraph()
			throws Exception
	{
		super("ConfigCheckerxRevisionGraph");

		ConfigTrace.TraceIn( "ConfigCheckerTools", "ConfigCheckerxRevisionGraph");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	/* #######################################################  
	********************     API METHODS     ******************
	##########################################################*/
	
	@Override
	protected void 
	completeReferenceSelectClause(
		StringList iReferenceSelect)
	{
		// The select lists are left exactly as the caller passed them, so this checker adds
		// nothing to what gets loaded.
		ConfigTrace.TraceIn( "ConfigCheckerTools", "completeReferenceSelectClause");
		// Nothing to do
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void 
	completeInstanceSelectClause(
		StringList iInstanceSelect)
	{
		ConfigTrace.TraceIn( "ConfigCheckerTools", "completeInstanceSelectClause");
		// Nothing to do
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	@Override
	protected void 
	completeEffectivitySelectClause(
		StringList iEffectivitySelect)
	{
		ConfigTrace.TraceIn( "ConfigCheckerTools", "completeEffectivitySelectClause");
		// Nothing to do
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}

	
	@Override
	protected boolean 
	analyzeData()
			throws Exception
	{
		ConfigTrace.TraceIn( "ConfigCheckerTools", "analyzeData");
		ConfigTrace.Trace("ConfigCheckerTools", "toolName : " + toolName);

		// The result is always true because no data is inspected, so nothing here can fail.
		boolean isSuccessful = true;

		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isSuccessful;
	}
	

	@Override
	protected boolean 
	repairData()
			throws Exception
	{
		ConfigTrace.TraceIn( "ConfigCheckerTools", "repairData");
		ConfigTrace.Trace("ConfigCheckerTools", "toolName : " + toolName);

		// Repair makes no change either and returns true unconditionally.
		boolean isSuccessful = true;

		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isSuccessful;
	}

	
	@Override
	public boolean 
	createReports()
			throws Exception
	{
		ConfigTrace.TraceIn( "ConfigCheckerTools", "createReports");

		boolean isSuccessful = true;

		// The header lines below are written before any checker output. close() runs only after
		// printReports has written into this same report.
		ConfigCheckerReport iSimulationReport = new ConfigCheckerReport(context,outputReportDirectory,toolName,"txt");

		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine(this.toolName);
		iSimulationReport.printLine(new Date().toString());
		iSimulationReport.printLine("simulation mode");
		iSimulationReport.printLine("Execution time : " + this.executionTime );
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("****************************************************************************************************************************************");

		// Without a revision-graph checker the report still contains the header and the separator
		// line, but no body.
		if ( xRevGraphChecker != null )
		{
			xRevGraphChecker.printReports(iSimulationReport);
		}

		iSimulationReport.close();

		ConfigTrace.TraceOut("ConfigCheckerTools");
		return isSuccessful;
	}


	@Override
	public JsonObject 
	createJsonReports() 
			throws Exception 
	{
		// Unlike createReports, this JSON carries no checker results, only four global status
		// entries.
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

		Date date = new Date();  
		// The pattern yields a local timestamp with milliseconds and a numeric zone offset.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String strDate = formatter.format(date);

		// Global status
		jsonBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(),toolName);
		jsonBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		// name() gives the enum constant's identifier, not the "simulation mode" wording used in
		// the text report.
		jsonBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), this.toolMode.name() );
		jsonBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime );
		
        return jsonBuilder.build();
	}
}
