/*
 * Reports, for each Change Action, the instances it impacts, grouped by their parent reference.
 * analyzeData reads the inherited maps listOfChangeActions, listOfImpactedInstancesPerCA and
 * listOfInstances. It builds one ConfigCheckerCAImpactOutputObject per action and appends it to
 * listOfGoodObjects. createReports and createJsonReports only render that list and the action
 * count, so analyzeData must run before them to give any content. Of the select-clause hooks, only
 * the reference one adds a selectable, and repairData only traces.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import matrix.util.StringList;

public class ConfigCheckerCAImpact extends ConfigCheckerBase {
       
    /**
     * The tool name goes to the base class, which exposes it as toolName for the report file names
     * and headers.
     */
    public ConfigCheckerCAImpact() throws Exception {
        super("ConfigCheckerCAImpact");
        ConfigTrace.TraceIn("ConfigCheckerTools","ConfigCheckerCAImpact");
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }
     

  


    /**
     * Complete Reference Select statement
     */
    protected void completeReferenceSelectClause(StringList referenceSelect) {
        ConfigTrace.TraceIn("ConfigCheckerTools","completeReferenceSelectClause");
        // "name" is the only extra selectable this checker asks for on references; the instance
        // and effectivity hooks add none.
        referenceSelect.add("name");

        ConfigTrace.TraceOut("ConfigCheckerTools");
    }
    
    
    /**
     * Complete Instance Select statement
     */
    protected void completeInstanceSelectClause(StringList instanceSelect) {
        ConfigTrace.TraceIn("ConfigCheckerTools","completeInstanceSelectClause");
        // nothing to do
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }
    
    
    /**
     * Complete Effectivity Select statement
     */
    protected void completeEffectivitySelectClause(StringList effectivitySelect) {
        ConfigTrace.TraceIn("ConfigCheckerTools","completeEffectivitySelectClause");
        // nothing to do
    	ConfigTrace.TraceOut("ConfigCheckerTools");
    }

   
   
    /**
     * Builds one output object per Change Action, holding the instances it impacts.
     * @return always true
     * @throws Exception 
     */
    protected boolean analyzeData() throws Exception{
        ConfigTrace.TraceIn("ConfigCheckerTools","analyzeData");
        // Nothing in this method sets this flag to false.
        boolean worstSeverity = true ;
        
        // listOfChangeActions is keyed by Change Action physical ID; the double cast is kept from
        // when the map was raw. Each value is a map holding at least "name" and "type".
        for(String cAPid : (Set<String>) (Set) listOfChangeActions.keySet()){

            // Each value is cast to a raw HashMap. A missing "name" or "type" key leaves that
            // field null in the output object.
            HashMap listcASp = (HashMap) listOfChangeActions.get(cAPid);
            String s_cAName = (String) listcASp.get("name");
            String s_cAtype = (String) listcASp.get("type");
            String s_cAPID = cAPid ;
            ConfigCheckerCAImpactOutputObject repObj = new ConfigCheckerCAImpactOutputObject();
            repObj.CAName = s_cAName;
            repObj.CAType = s_cAtype;
            repObj.CAPID = s_cAPID;
            // Every Change Action key needs a list here, because size() is called on it with no
            // null check.
            StringList listOfInstancesPids = (StringList) listOfImpactedInstancesPerCA.get(cAPid);
            int numberOfInstances = listOfInstancesPids.size() ;
            for (int i = 0 ; i < numberOfInstances ; i++ ) {
            	String instPID = listOfInstancesPids.get(i);
            	// Each impacted PID is looked up in listOfInstances, and the map is added as is.
            	// arrangeData later reads keys from it, so every PID must be present.
            	HashMap instanceMap = (HashMap) listOfInstances.get(instPID);
            	repObj.listOfInstances.add(instanceMap);
            }
            

            // Group the impacted instances by their parent reference
            repObj.arrangeData();

            // An action with no impacted instances is still added, and its renderers then write a
            // "does not impact any instance" line.
            listOfGoodObjects.add(repObj);


        }  

        ConfigTrace.TraceOut("ConfigCheckerTools");
        return worstSeverity;
    }
    
    protected boolean repairData() throws Exception {
    	ConfigTrace.TraceIn("ConfigCheckerTools","repairData");
    	boolean worstSeverity = true;
    	
    	ConfigTrace.TraceOut("ConfigCheckerTools");
    	return worstSeverity;
    }
    
    /**
     *  create the TXT and CSV reports
     * @return
     * @throws Exception 
     */
    public boolean createReports() throws Exception {
        // The text report is written and closed before a second writer is opened for the CSV file;
        // the two share the tool name and differ by extension.
        ConfigTrace.TraceIn("ConfigCheckerTools","createReports");
        boolean worstSeverity = true ;

        
        // Create output object
        ConfigCheckerReport reportWriter = new ConfigCheckerReport(context, outputReportDirectory, toolName,"txt");

        //PrintHeader
        reportWriter.printEmptyLine();
        reportWriter.printLine(toolName);
        reportWriter.printLine((new Date()).toString());
        reportWriter.printLine("simulation mode");
        reportWriter.printLine("Execution time : "+ executionTime);

        reportWriter.printEmptyLine();
        // This counts the entries in the Change Action map, not the number of impacted instances.
        reportWriter.printLine("Number of ChangeAction checked : " + listOfChangeActions.size());

        reportWriter.printEmptyLine();
        reportWriter.printLine("--------------------------------------------------------------------------------");

        // print good objects
        reportWriter.printLine("Change Actions");
        reportWriter.printEmptyLine();
        reportWriter.printList(listOfGoodObjects);
        reportWriter.printEmptyLine();
        reportWriter.printLine("--------------------------------------------------------------------------------");

        // The change-log section and its separator appear only when changeLogsReportPart has been
        // set.
        if (changeLogsReportPart != null) { 
            reportWriter.printLine("ChangeLogs");
            reportWriter.printEmptyLine();
            reportWriter.printLines(changeLogsReportPart);
            reportWriter.printEmptyLine();
            reportWriter.printLine("--------------------------------------------------------------------------------");
        }
        reportWriter.close();
        
        // create CSV output
        reportWriter = new ConfigCheckerReport(context, outputReportDirectory, toolName,"csv");
        // A throwaway instance is created only because getCSVColumnsTitle is an instance method;
        // its fields are never read.
        ConfigCheckerCAImpactOutputObject  tempObj = new ConfigCheckerCAImpactOutputObject();
        reportWriter.printLine(tempObj.getCSVColumnsTitle());
        reportWriter.printEmptyLine();
        // The CSV has the title line, an empty line, and then the rows for listOfGoodObjects.
        reportWriter.printList(listOfGoodObjects);
        reportWriter.close();


        ConfigTrace.TraceOut("ConfigCheckerTools");
        return worstSeverity; 
    }

    public JsonObject createJsonReports() throws Exception {

    	JsonObjectBuilder objBuilder = Json.createObjectBuilder();

		// The timestamp has millisecond precision and a numeric zone offset, for example +0100 at
		// the end.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		Date date = new Date();
		String dateAsString = fmt.format(date);

		objBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), this.toolName);
		objBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), dateAsString);
		// toolMode.name() needs toolMode to be set, or this throws NullPointerException.
		objBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), this.toolMode.name());
		objBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime);
	
		// There are two counts. One is the size of the Change Action map, and the other is the
		// number of output objects collected in listOfGoodObjects.
		int numberOfCAChecked =  this.listOfChangeActions.size();
		objBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CHANGE_ACTIONS_CHECKED.getName(), numberOfCAChecked);
		int numberOfCheckedObjects =  listOfGoodObjects.size();
		objBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_CHECKED.getName(), numberOfCheckedObjects);
		 // print good objects
		 if (numberOfCheckedObjects > 0) {
			JsonArrayBuilder changeActionsArrayBuilder = formatConfigCheckerOutputDataArraybuilder(listOfGoodObjects, numberOfCheckedObjects);
			objBuilder.add(ConfigCheckerOutpuEnum.OBJECTS_CHECKED.getName(), changeActionsArrayBuilder);
		 }
		 
		 // Print change logs
		 if (changeLogsJsonReportPart != null) { 
			// Change logs are attached only when the JSON part is non-null, mirroring the text
			// report.
			objBuilder.add(ConfigCheckerOutpuEnum.CHANGE_LOG_REPORTS.getName(), changeLogsJsonReportPart);
	     }
	   
		return objBuilder.build();
		
    }
}
