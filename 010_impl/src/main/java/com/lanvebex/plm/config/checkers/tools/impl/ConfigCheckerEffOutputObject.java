/*
 * Holds one checked reference, the instance its effectivity points at, up to two effectivity PIDs
 * and a status. It renders them as a semicolon-separated CSV row, a one-line text message or a
 * nested JSON object. The caller fills the public fields before any output method runs, and the
 * output methods only read them. The text and JSON forms choose between the same three cases based
 * on which of instType and effPID are null. Within the instance case, a non-null effPID02 switches
 * both forms to the multiple-effectivity report.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

public class ConfigCheckerEffOutputObject implements IConfigCheckerOutputData
{
	// Input objects
	public String refPID 				 = null;
	public String refType 				 = null;
	public String refExternalID 		 = null;
	
	// Refered object (instance that has an effectivity)
	public String instPID 				 = null;
	public String instHasEff 			 = null;
	public String instCompiledForm 	 = null;
	public String instExternalID 		 = null;
	public String instType 			 = null;
	
	// Effectivities (should be 1)
	public String effPID 				 = null;
	/**
	 * A second effectivity found on the same instance. When it is set, the text and JSON outputs
	 * report both PIDs instead of the binary expression, and the CSV row leaves it out.
	 */
	public String effPID02 			 = null;
	
	// Binary expression of the effectivity
	public String effBinExpr 		 	 = null;
	
	
	// Status 
	public CfgObjectStatus status 		 = CfgObjectStatus.CFG_STATUS_OK;
	
	// Constructors
	
	public ConfigCheckerEffOutputObject()
	{
	}
	
	// Equivalent to a clone
	public ConfigCheckerEffOutputObject(ConfigCheckerEffOutputObject iObj)
	{
		// Every field is copied by reference. The Strings and the enum status are immutable, so
		// the copy shares no mutable state with iObj.
		refPID 				 = iObj.refPID;
		refType 			 = iObj.refType;
		refExternalID 		 = iObj.refExternalID;
		
		instPID 			 = iObj.instPID;
		instHasEff 			 = iObj.instHasEff;
		instCompiledForm 	 = iObj.instCompiledForm;
		instExternalID 		 = iObj.instExternalID;
		instType 			 = iObj.instType;
		
		effPID 				= iObj.effPID;
		effPID02 			= iObj.effPID02;
		
		effBinExpr = iObj.effBinExpr;
		
		status 			    = iObj.status;
	}
	
	@Override
	public CfgObjectStatus getStatus() {
		return status;
	}
	
	public String getCSVColumnsTitle() 
	{
		// Eleven columns, in the same order in which getCSVOutput writes its values.
		return "Status;Reference type;Reference external ID;Reference PID;Instance type;Instance external ID;Instance PID;Instance has effectivity;Compiled form;Effectivity PID;Binary expression";
	}

	public String getCSVOutput() 
	{

		// Each status branch writes its bracketed tag and the reference type as the first two
		// columns, and the rest of the row then adds nine more. A status with no branch leaves
		// theOutput null, so the concatenation begins the row with the text null.
		String theOutput = null;
		
		// Status of the object
		if(status == CfgObjectStatus.CFG_STATUS_OK)
		{
			theOutput = "[STATUS_OK];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM)
		{
			theOutput = "[EMPTY_COMPILED_FORM];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_NOT_EMPTY_COMPILED_FORM)
		{
			theOutput = "[NOT_EMPTY_COMPILED_FORM];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION)
		{
			theOutput = "[EMPTY_BINARY_EXPRESSION];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN)
		{
			theOutput = "[WRONG_BOOLEAN];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_POINTED_INST_ERROR)
		{
			theOutput = "[POINTED_INST_ERROR];"+refType;
		}
		else if(status == CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS)
		{
			theOutput = "[MULTIPLE_POINTING_EFFS];"+refType;
		}
		
		// Add the rest
		theOutput=theOutput+";"+refExternalID+";"+refPID+";"+instType+";"+instExternalID+";"+instPID+";"+instHasEff+";"+instCompiledForm+";"+effPID+";"+effBinExpr;
	
		return theOutput;
	}
	
	@Override
	public String getTXTOutput() {
		String theOutput = null;
		
		// Shared prefix: for example, refType Part, refExternalID P1 and refPID 123 give "Part P1
		// (123) : ".
		String firstPart = refType+" "+refExternalID+" ("+refPID+") : " ;
		
		// Configuration error
		if(instType==null && effPID == null)
		{
			// When both instType and effPID are null, only the reference itself can be reported.
			theOutput = firstPart + " has no children (or not specified for this output)";
		}
		else if(instType==null && effPID != null)
		{
			// An effectivity PID without an instance type means the effectivity did not resolve to
			// an instance.
			theOutput = firstPart + " has a corrupted effectivity ("+effPID+") not pointing to a valid instance";
		}
		else
		{
			// Start of message
			theOutput = firstPart+instType+" "+instExternalID+" ("+instPID+")";
			
		   // Effectivity
		    if(effPID!=null)
		    {
				// A second effectivity PID takes precedence, so the binary expression is not
				// printed in that case.
				if(effPID02!=null)
				{
					theOutput = theOutput + " is pointed by at least two effectivities ("+ effPID + " and " + effPID02 + ")";
				}
				else
				{
					theOutput = theOutput + " has effectivity ("+ effPID + ")  binary expression : "+effBinExpr;
				}
			}
		    else
		    {
		    	theOutput = theOutput + " does not have an effectivity";
		    }
		    
		    // The compiled form is appended in every instance case, including when there is no
		    // effectivity.
		    theOutput = theOutput+"   instance compiled form : "+instCompiledForm;
		}
		
		return theOutput;
	}
	
	public JsonObject getJsonOutput() 
	{
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		// Reference
		JsonObjectBuilder refObjBuilder = Json.createObjectBuilder();
		// JsonObjectBuilder.add throws NullPointerException on a null String value, so refType,
		// refExternalID and refPID must be set before this method is called.
		refObjBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), refType);
		refObjBuilder.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), refExternalID);
		refObjBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), refPID);
		
		// Configuration error
		if(instType==null && effPID == null)
		{
			String message = "This refrence has no children (or not specified for this output)";
			refObjBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
		}
		else if(instType==null && effPID != null)
		{
			String message = "This refrence has a corrupted effectivity ( "+effPID+" ) not pointing to a valid instance";
			refObjBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
			refObjBuilder.add(ConfigCheckerOutpuEnum.CORRUPTED_EFF_PID.getName(), effPID);
		}
		else
		{
			// Instance
			// ---------
			JsonObjectBuilder instObjBuilder = Json.createObjectBuilder();
			// In this branch instType is non-null, but instExternalID and instPID must also be
			// non-null for these adds to succeed.
			instObjBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), instType);
			instObjBuilder.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), instExternalID);
			instObjBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), instPID);
			
		    // Instance compiled form
			if(instCompiledForm!=null && !instCompiledForm.isEmpty())
			{
				// An absent or empty compiled form leaves the key out rather than writing an empty
				// value.
				instObjBuilder.add(ConfigCheckerOutpuEnum.COMPILED_FORM.getName(), instCompiledForm);
			}
			
		    // Effectivity
		    if(effPID!=null)
		    {
		    	JsonObjectBuilder effObjBuilder = Json.createObjectBuilder();
		    	
		    	// 2 Effectivities
				if(effPID02!=null)
				{
					// Two effectivities become a PIDS array plus a message. The binary expression
					// is left out, as in the text output.
					JsonArrayBuilder effPIDsArray = Json.createArrayBuilder();
					effPIDsArray.add(effPID);
					effPIDsArray.add(effPID02);
					effObjBuilder.add(ConfigCheckerOutpuEnum.PIDS.getName(), effPIDsArray);
					
					String message = "This instance is pointed by at least two effectivities ("+ effPID + " and " + effPID02 + ")";
					effObjBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
				}
				// 1 Effectivity
				else
				{
					// With a single effectivity, effBinExpr is added as it is, so it must be
					// non-null here.
					effObjBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), effPID);
				    effObjBuilder.add(ConfigCheckerOutpuEnum.BINARY_EXPRESSION.getName(), effBinExpr);
				}
				
				// Effectivity is associated to the instance
				instObjBuilder.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(), effObjBuilder);
			}
		    else
		    {
		    	String message = "This instance does not have an effectivity";
		    	instObjBuilder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
		    	
		    }
		    
		    // Instance is associated to the reference
		    refObjBuilder.add(ConfigCheckerOutpuEnum.INSTANCE.getName(), instObjBuilder);
		}
		
		// Main builder
		builder.add(ConfigCheckerOutpuEnum.REFERENCE.getName(), refObjBuilder);

		return  builder.build();
	}

}
