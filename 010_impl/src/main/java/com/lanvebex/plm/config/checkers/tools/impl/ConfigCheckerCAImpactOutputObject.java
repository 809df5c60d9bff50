/*
 * Collects the instances one Change Action impacts and renders them grouped by parent reference.
 * The caller fills CAName, CAType, CAPID and listOfInstances, then calls arrangeData. arrangeData
 * builds four private maps keyed by reference physical ID: reference labels, reference elements,
 * instance label lists and instance element lists. The CSV and text renderers read the label maps,
 * and the JSON renderer reads the element maps. A renderer called before arrangeData on a
 * non-empty list finds empty maps and writes no reference entries.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerDefaultElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigCheckerCAImpactOutputObject implements IConfigCheckerOutputData {

    public CfgObjectStatus getStatus() {
        return status;
    }
    /**
     * Starts as CFG_STATUS_OK, and nothing in this class changes it.
     */
    public  CfgObjectStatus status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_OK;
    public  String CAName  = null;
    public  String CAType = null;
    public  String CAPID = null;
    /**
     * Raw maps from the instance query, keyed by selectable strings such as "physicalid",
     * "from.physicalid" and "from.name".
     */
    public  ArrayList <HashMap> listOfInstances = new ArrayList <HashMap>();
    /**
     * Maps a reference PID to its display label; used by the CSV and text output.
     */
    private  HashMap localListOfReferences =  new HashMap();
    private  HashMap<String, ConfigCheckerDefaultElement> localListOfExplicitReferences = new HashMap<String, ConfigCheckerDefaultElement>();
    /**
     * Maps a reference PID to its child instance elements, in the order they appear in
     * listOfInstances; used by the JSON output.
     */
    private  HashMap<String , List<ConfigCheckerDefaultElement>> localListOfExplicitInstancesPerReferencePID =  new HashMap<String ,  List<ConfigCheckerDefaultElement>>()  ;
    /**
     * Maps a reference PID to an ArrayList of instance label strings, filled in step with the
     * element map above.
     */
    private HashMap localListOfInstancesPerReference =  new HashMap();
    /**
     * Prefixes that draw the left tree column and the arrow before each instance in the text
     * report.
     */
    private String leftColumn = "   |";
    private String leftArrow = "----> ";
    
    
    /**
     * arrange data for render
     */
    public void arrangeData() {
        String instPID = null;
        String instType = null;
        String instName1 = null;
        String instName2 = null;
        String instLabel = null;
        String refPID = null;
        String refType = null;
        String refName = null;
        String refLabel = null;
        

        int numberOfInstances = listOfInstances.size() ;
        for(int i = 0  ; i < numberOfInstances ; i++ ) {
        	HashMap<String,String> instMap = listOfInstances.get(i);
        	instPID = instMap.get("physicalid");
        	instType = instMap.get("type");
        	instName1 = instMap.get("attribute[PLMInstance.PLM_ExternalID]");
        	instName2 = instMap.get("attribute[PLM_ExternalID]");
        	refPID = instMap.get("from.physicalid");
        	refType = instMap.get("from.type");
        	refName = instMap.get("from.name");
        	// For name R1, type T and PID P, the label is "R1 [ type : T, physical id : P ]".
        	refLabel = refName + " [ type : " + refType + ", physical id : " + refPID + " ]";
        	// Instances that share a parent write the same key again, so there is one entry per
        	// distinct parent.
        	this.localListOfReferences.put(refPID, refLabel);
        	
        	ConfigCheckerDefaultElement refObj = new ConfigCheckerDefaultElement();
        	refObj.name = refName;
        	refObj.type = refType;
        	refObj.physicalID = refPID;
        	// A later instance with the same parent replaces this element with an equal one built
        	// from the same row values.
        	this.localListOfExplicitReferences.put(refPID, refObj);
        	
        	String targetInstName = instName1; 
        	// The PLMInstance external ID is used unless it is null or empty; then PLM_ExternalID
        	// is used, which may itself be null.
        	if ( targetInstName == null || (targetInstName != null && targetInstName.isEmpty()) ) targetInstName = instName2;
        	instLabel = targetInstName + " [ type : " + instType + ", physical id : " + instPID + " ]";
        	ArrayList instancesList = (ArrayList) this.localListOfInstancesPerReference.get(refPID);
        	// The first instance of a parent creates its list. Later ones append, keeping their
        	// input order and any duplicates.
        	if (instancesList == null) {
        		instancesList = new ArrayList();
        		instancesList.add(instLabel);
        		this.localListOfInstancesPerReference.put(refPID, instancesList);
        	} else {
        		instancesList.add(instLabel);
        	}
        	
        	ConfigCheckerDefaultElement instObj = new ConfigCheckerDefaultElement();
        	instObj.name = targetInstName;
        	instObj.type = instType;
        	instObj.physicalID = instPID;
        	// add the instance to the list of its parent reference
        	List<ConfigCheckerDefaultElement> referenceList = this.localListOfExplicitInstancesPerReferencePID.get(refPID);
        	// This list is created and filled in step with the label list, so both maps hold the
        	// same reference PIDs.
        	if (referenceList == null) {
        		referenceList = new ArrayList<ConfigCheckerDefaultElement>();
        		referenceList.add(instObj);
        		this.localListOfExplicitInstancesPerReferencePID.put(refPID, referenceList);
        	} else {
        		referenceList.add(instObj);
        	}
        }
        
    }
    
    
         
    
    public String getCSVColumnsTitle() {
        return "Change Action;Impacted Instance;parent Reference";
        
    }

    /**
     * Writes one line per impacted instance, in the form "action;instance;reference". References
     * come out in HashMap order, not in input order.
     */
    public String getCSVOutput() {

        String output = "";
        // build CA line
        String caLine = CAName + " [ type : " + CAType + ", physical id : " + CAPID + " ]";
        int numberOfInstances = this.listOfInstances.size();
         // An action with no instances still gets one line, with blank instance and reference
         // cells.
         if (numberOfInstances == 0) {
            output = caLine + "; ; \n";   
         } else {
             // create lines information for each instance
            Iterator refIterator = this.localListOfReferences.keySet().iterator();
            while (refIterator.hasNext()) {
                String refPID = (String) refIterator.next();
                String refLine = (String) this.localListOfReferences.get(refPID); 
                // This list is never null for a key taken from localListOfReferences, because
                // arrangeData fills both maps for every reference PID.
                ArrayList instancesList = (ArrayList) this.localListOfInstancesPerReference.get(refPID);
                int numberOfImpactedInstances = instancesList.size();
                for (int i = 0 ; i < numberOfImpactedInstances ; i++) {
                    String instanceInfo = (String) instancesList.get(i);
                    output += caLine + ";" + instanceInfo + ";" + refLine;
                    output += "\n";              
                }
            }
         }
        return output;
    }


    public String getTXTOutput() {

        String output = "";
        // build CA line
        String caLine = "\n\nChange Action : "+ CAName + " [ type : " + CAType + ", physical id : " + CAPID + " ]";
        int numberOfInstances = this.listOfInstances.size();
         if (numberOfInstances == 0) {
            output = caLine + "\n    This Change Action does not impact any instance";  
         } else {
             output = caLine;
             // The count is the size of listOfInstances, so duplicates in the input are counted.
             output += "\n"+ this.leftColumn + "        " + "Number of impacted instances : " + numberOfInstances;  
            // create lines information for each instance
            Iterator refIterator = this.localListOfReferences.keySet().iterator();
            while (refIterator.hasNext()) {
                output += "\n" + this.leftColumn;
                String refPID = (String) refIterator.next();
                String refLine = "Reference : " + (String) this.localListOfReferences.get(refPID); 
                // The long run of spaces pushes the reference label far to the right of the
                // instance lines below it.
                output += "\n" + this.leftColumn + "                                                                                                 " + refLine; 
                ArrayList instancesList = (ArrayList) this.localListOfInstancesPerReference.get(refPID);
                int numberOfImpactedInstances = instancesList.size();
                for (int i = 0 ; i < numberOfImpactedInstances ; i++) {
                    String instanceInfo = this.leftColumn + this.leftArrow + "Instance : " + (String) instancesList.get(i) + " -";
                    // Dashes pad the line to 150 characters before the closing bar. For example, a
                    // 60-character line gets 90 dashes and ends at 151 characters. A line already
                    // 150 or longer gets only the bar.
                    for (int j = instanceInfo.length(); j < 150 ; j++) instanceInfo += "-";
                    instanceInfo += "|";
                    output += "\n" + instanceInfo;                
                }
            }
         }
        
        return output;
    }


    public JsonObject getJsonOutput() {
        // create json builder
    	JsonObjectBuilder jsonOutputBuilder =  Json.createObjectBuilder();
		
		// Add Change Action Info 
		jsonOutputBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(), this.CAName);
        // The jakarta builder rejects null values, so CAName, CAType and CAPID must all be set
        // before this is called.
        jsonOutputBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), this.CAType);
        jsonOutputBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), this.CAPID);

        // Add the number of impacted instances
        int numberOfInstances = this.listOfInstances.size();
        jsonOutputBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_IMPACTED_INSTANCES.getName(), numberOfInstances);
        
        // When there are no instances, a message is written in place of the REFERENCES array.
        if (this.listOfInstances.size() == 0) {
        	jsonOutputBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "This Change Action does not impact any instance");
        } else {
        	// Add the impacted object information sorted by Reference
        	JsonArrayBuilder jsonImpactedObjectArrayBuilder = Json.createArrayBuilder();
        	// This writes one array entry per distinct parent reference, in HashMap order.
        	for ( Map.Entry<String,ConfigCheckerDefaultElement> refEntry : this.localListOfExplicitReferences.entrySet()) {
        		ConfigCheckerDefaultElement ref = refEntry.getValue();
        		String refPid= refEntry.getKey();
        		JsonObjectBuilder jsonReferenceBuilder = Json.createObjectBuilder();
        		jsonReferenceBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), refPid);
        		jsonReferenceBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(), ref.name);
        		jsonReferenceBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), ref.type);

        		// Add the impacted instances sorted by Reference
        		JsonArrayBuilder jsonImpactedInstancesArrayBuilder = Json.createArrayBuilder();
        		// The instance list exists for every key in localListOfExplicitReferences, because
        		// arrangeData fills both maps for each row.
        		Iterator<ConfigCheckerDefaultElement> instancesIterator = this.localListOfExplicitInstancesPerReferencePID.get(refPid).iterator();
        		while (instancesIterator.hasNext()) {
        			ConfigCheckerDefaultElement inst = instancesIterator.next();
        			JsonObjectBuilder jsonInstBuilder = Json.createObjectBuilder();
        			// Each instance needs a non-null PID, name and type here. The name is null
        			// when both external-ID attributes were missing.
        			jsonInstBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), inst.physicalID);
        			jsonInstBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(), inst.name);
        			jsonInstBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), inst.type);
        			jsonImpactedInstancesArrayBuilder.add(jsonInstBuilder);
        		}
        		jsonReferenceBuilder.add(ConfigCheckerOutpuEnum.INSTANCES.getName(), jsonImpactedInstancesArrayBuilder);
        		jsonImpactedObjectArrayBuilder.add(jsonReferenceBuilder);
        	}
        	jsonOutputBuilder.add(ConfigCheckerOutpuEnum.REFERENCES.getName(), jsonImpactedObjectArrayBuilder);
        }
        
        return jsonOutputBuilder.build();
    }
    
}
