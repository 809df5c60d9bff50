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

/**
 * This class implements the model consistency tool.
 * 
 *
 */
public class ConfigCheckerModel 
  extends ConfigCheckerBase   {
  
  /**
   * Constructor.
   * 
   * @throws Exception 
   */
  public ConfigCheckerModel() throws Exception {
    // The name passed to the base class identifies this tool.
    super("ConfigCheckerModel");
    ConfigTrace.TraceIn("ConfigCheckerTools","ConfigCheckerModel");
    ConfigTrace.TraceOut("ConfigCheckerTools");
    
    return;
  }
  
  
  /**
   * 
   * Complete the select clause to read additionnal attributes on references.
   * those attributes will be informational data on output.
   * at least can be overloaded to add attributes to the list of 
   * relevant data (to be read in simulation mode and output) 
   * <li>read additional data on the reference</li>
   * 
   * @param selectReference
   *     The default select clause used for reading references.
   *     
   */
  protected void completeReferenceSelectClause(StringList selectReference) {
    // This hook leaves the select clause unchanged and only traces entry and exit. The two hooks
    // below do the same.
    ConfigTrace.TraceIn("ConfigCheckerTools","completeReferenceSelectClause");

    ConfigTrace.TraceOut("ConfigCheckerTools");
    return;
  }
  
  
  /**
   * 
   * Complete the select clause to read additionnal attributes on instances.
   * those attributes will be informational data on output.
   * at least can be overloaded to add attributes to the list of 
   * relevant data (to be read in simulation mode and output) 
   * <li>read additional data on the instance</li>
   * 
   * @param selectInstance
   *     The default select clause used for reading instances.
   *     
   */
  protected void completeInstanceSelectClause(StringList selectInstance) {
    ConfigTrace.TraceIn("ConfigCheckerTools","completeInstanceSelectClause");

    ConfigTrace.TraceOut("ConfigCheckerTools");
    return;
  }
 

  /**
   * 
   * Complete the select clause to read additionnal attributes on effectivities.
   * those attributes will be informational data on output.
   * at least can be overloaded to add attributes to the list of 
   * relevant data (to be read in simulation mode and output) 
   * <li>read additional data on the effectivities</li>
   * 
   * @param selectEffectivity
   *     The default select clause used for reading effectivities.
   *     
   */
  protected void completeEffectivitySelectClause(StringList selectEffectivity) {
    ConfigTrace.TraceIn("ConfigCheckerTools","completeEffectivitySelectClause");

    ConfigTrace.TraceOut("ConfigCheckerTools");
    return;
  }
  

  /**
   * 
   * analyze data; this tool has nothing to analyze.
   * 
   * @throws Exception 
   * 
   */
  protected boolean analyzeData() throws Exception {
    // No check is run and the result is always true, so nothing this method adds can fail the
    // tool.
    ConfigTrace.TraceIn("ConfigCheckerTools","analyzeData");
    boolean status = true;
    ConfigTrace.TraceOut("ConfigCheckerTools" );
    
    return status;
  }
  


  /**
   * 
   *  repair data; this tool does not modify the database.
   * 
   * @throws Exception 
   * 
   */
  protected boolean repairData() throws Exception {
    // Always true, with no database writes, whatever the requested mode.
    ConfigTrace.TraceIn("ConfigCheckerTools","repairData");
    boolean status = true;
    ConfigTrace.TraceOut("ConfigCheckerTools" );

    return status;
  }

  /**
   * 
   * Generate the txt and csv reports from analyze step
   * 
   * @throws Exception 
   * 
   */
  public boolean createReports() throws Exception {
    ConfigTrace.TraceIn("ConfigCheckerTools","createReports");
    boolean                       report_status = true;
    // The TXT report gets a header block first, then the CSV report is opened. Both are closed
    // only after the model checker has printed into them.
    ConfigCheckerReport txtReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");

    txtReport.printEmptyLine();
    txtReport.printLine(toolName);
    Date week = new Date();
    txtReport.printLine(week.toString());
    // The mode line is fixed text and does not read toolMode.
    txtReport.printLine("simulation mode");
    txtReport.printLine("Execution time : " + executionTime);
    txtReport.printEmptyLine();
    txtReport.printLine("****************************************************************************************************************************************");
    ConfigCheckerReport csvReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "csv");

    // CSV rows written by the model checker must follow these five semicolon-separated columns.
    csvReport.printLine("Parent;Physical ID;Type;Name;Information");
    // Without a model checker, both reports hold only their header lines.
    if(modelChecker != null) {
      modelChecker.setOutputDirectory(outputReportDirectory);
      modelChecker.printReports(txtReport,csvReport);
    }
    txtReport.close();
    csvReport.close();

    ConfigTrace.TraceOut("ConfigCheckerTools" );
    return report_status;
  }
  
  
  /**
   * 
   * Generate Json objects used to notify starting of tool execution and
   * send back the result of the control.
   * 
   * @return a json object representing the checking reports.
   * @throws Exception 
   * 
   */
  public JsonObject createJsonReports() throws Exception {
    JsonObjectBuilder localBuilder   = Json.createObjectBuilder();

    Date date = new Date();
    // The "Z" pattern appends the numeric zone offset, for example "+0100".
    String format="yyyy-MM-dd HH:mm:ss.SSSZ"; 
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    String sDate         = sdf.format(date);
    
    // one dimension array of reports related to control details.
    localBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(),         toolName);
    localBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(),              sDate);
    localBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(),    toolMode.name());
    localBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(),    executionTime);

    // Without a model checker, the JSON holds only the four header keys.
    if (modelChecker != null) {
      modelChecker.printJsonReports(localBuilder);
    }
    return localBuilder.build();
  }
}
