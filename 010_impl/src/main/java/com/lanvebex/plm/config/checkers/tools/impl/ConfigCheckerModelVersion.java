package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerExploreModels;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerModelElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerModelLink;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import matrix.util.StringList;

/**
 * This class implements the model version consistency tests.
 * 
 * - check the frozen state of models connected by derivation links.
 * 
 *
 */
public class ConfigCheckerModelVersion 
  extends ConfigCheckerBase   {
  
  /**
   * Traces from this tool go under the infra logger category.
   */
  private static String LOGGER = "ConfigCheckerInfra";
  
  /**
   * Constructor.
   * 
   * @throws Exception 
   */
  public ConfigCheckerModelVersion() throws Exception {
    super("ConfigCheckerModelVersion");
    ConfigTrace.TraceIn(LOGGER,"ConfigCheckerModelVersion");
    ConfigTrace.TraceOut(LOGGER);
    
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
    ConfigTrace.TraceIn(LOGGER,"completeReferenceSelectClause");

    ConfigTrace.TraceOut(LOGGER);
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
    ConfigTrace.TraceIn(LOGGER,"completeInstanceSelectClause");

    ConfigTrace.TraceOut(LOGGER);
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
    ConfigTrace.TraceIn(LOGGER,"completeEffectivitySelectClause");

    ConfigTrace.TraceOut(LOGGER);
    return;
  }
  

  /**
   * 
   * analyze data: explore the models and flag each derived model that is frozen
   * while the model it is derived from is not.
   * 
   * @throws Exception 
   * 
   */
  protected boolean analyzeData() throws Exception {
    ConfigTrace.TraceIn(LOGGER,"analyzeData");

    ConfigCheckerModelElement fromElement;
    ConfigCheckerModelElement toElement;
    
    // When the PID list is null or empty, nothing is explored and modelChecker keeps whatever
    // value it already had.
    if(listOfModelPIDs != null && listOfModelPIDs.size()>0) {
      modelChecker = new ConfigCheckerExploreModels(context, listOfModelPIDs);
      modelChecker.exploreModels(true);
      
      // The raw casts assume that the map keys are String physical IDs and the values are
      // ConfigCheckerModelElement.
      for (String elementPID: (Set<String>) (Set) modelChecker.listOfModelElements.keySet()) {
        fromElement = modelChecker.listOfModelElements.get(elementPID);
        // Only elements of a "Products" kind are checked as derivation sources. Other elements
        // keep their existing message.
        if(isKindOfType(context, fromElement.type, "Products")) {
          // A message already set, such as an ERROR from an earlier link, is kept.
          if (fromElement.message==null) {
            fromElement.message ="OK";
          }
          for (ConfigCheckerModelLink link: (ArrayList<ConfigCheckerModelLink>) (ArrayList) fromElement.listOfLinks) {
            // Only "Main Derived" and "Derived" links are checked. Any other link type is ignored.
            if (link.type.equals("Main Derived") || link.type.equals("Derived")) {
              // link.to must be a key of listOfModelElements, otherwise toElement is null and the
              // next line throws.
              toElement=modelChecker.listOfModelElements.get(link.to);
              // Check frozen state coherency
              if( (!isFrozen(context, fromElement.physicalID) && (isFrozen(context, toElement.physicalID)))) {
                // An ERROR set on the target by any derivation link is kept; OK is only set
                // when the target has no message yet.
                toElement.message = "ERROR : " + fromElement.type + " " + fromElement.name + " " + fromElement.revision + 
                          " ( " + fromElement.physicalID + " ) is not frozen";
              } else if (toElement.message == null) {
                toElement.message = "OK";
              }
            }
          }
        }
      }
    }
    
    ConfigTrace.TraceOut(LOGGER );
    
    // Always true: inconsistencies are reported only through element messages, never through this
    // return value.
    return true;
  }
  


  /**
   * 
   *  repair data; this tool does not modify the database.
   * 
   * @throws Exception 
   * 
   */
  protected boolean repairData() throws Exception {
    ConfigTrace.TraceIn(LOGGER,"repairData");

    ConfigTrace.TraceOut(LOGGER );

    return true;
  }

  /**
   * 
   * Generate the txt and csv reports from analyze step
   * 
   * @throws Exception 
   * 
   */
  public boolean createReports() throws Exception {
    ConfigTrace.TraceIn(LOGGER,"createReports");
    ConfigCheckerReport txtReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
    
    txtReport.printEmptyLine();
    txtReport.printLine(toolName);
    Date week = new Date();
    txtReport.printLine(week.toString());
    // Any mode other than simulation is printed as "Repair".
    txtReport.printLine("Execution mode : " + (toolMode==IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE ? "Simulation" : "Repair"));
    txtReport.printLine("Execution time : " + executionTime);
    txtReport.printEmptyLine();
    txtReport.printLine("****************************************************************************************************************************************");
    ConfigCheckerReport csvReport = new ConfigCheckerReport(context, outputReportDirectory, toolName, "csv");
    csvReport.printLine("Parent;Physical ID;Type;Name;Information");
    
    // Without a model checker, both reports hold only their headers.
    if(modelChecker != null) {
      modelChecker.printReports(txtReport,csvReport);
    }
    
    txtReport.close();
    csvReport.close();

    ConfigTrace.TraceOut(LOGGER );
    return true;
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

    if (modelChecker != null) {
      modelChecker.printJsonReports(localBuilder);
    }
    return localBuilder.build();
  }
}
