/*
 * Describes one effectivity or static mapping, the parent reference that holds it and any messages
 * attached by the code that fills it. It renders this as a text block or a JSON object. The caller
 * sets the public fields, and both output methods only read them. The text form has two lines plus
 * one indented line per non-null message. The JSON form nests the reference and its messages under
 * PARENT_REFERENCE.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

public class ConfigCheckerInstEffOutputObject implements IConfigCheckerOutputData
{
	// Effectivity objects
	public String effPID 				 = null;
	public String effType 				 = null;
	public String effExpr				 = null;
	
	// Reference objects
	public String fromRefPID 			 = null;
	public String fromRefType 			 = null;
	public String fromRefName 			 = null;
	public String fromRefRevision 		 = null;
	public String fromRefOwner 		 = null;
	public String fromRefStatus 		 = null;
	public String fromRefOrg 			 = null;
	public String fromRefProject 		 = null;
	public String fromRefReservedBy 	 = null;

	// Status 
	public CfgObjectStatus status 		 = CfgObjectStatus.CFG_STATUS_OK;
	
	// List of status for this objects
	public List<CfgObjectStatus> listOfStatus       = new ArrayList<CfgObjectStatus>();
	
	// List of messages
	public List<String> listOfMessages      = new ArrayList<String>();
	
	// Constructors
	
	public ConfigCheckerInstEffOutputObject()
	{
	}
	
	// Equivalent to a clone
	public ConfigCheckerInstEffOutputObject(ConfigCheckerInstEffOutputObject iObj)
	{
		effPID 				 = iObj.effPID;
		effType 			 = iObj.effType;
		effExpr 		 	 = iObj.effExpr;
		
		fromRefPID 			 = iObj.fromRefPID;
		fromRefType 		 = iObj.fromRefType;
		fromRefName 		 = iObj.fromRefName;
		fromRefRevision 	 = iObj.fromRefRevision;
		fromRefOwner 	     = iObj.fromRefOwner;
		fromRefStatus 		 = iObj.fromRefStatus;
		fromRefOrg 			 = iObj.fromRefOrg;
		fromRefProject 		 = iObj.fromRefProject;
		fromRefReservedBy 	 = iObj.fromRefReservedBy;
		
		status 			    = iObj.status;
		
		// Both lists are copied element by element into the new object's own lists, so adding to
		// one object's lists does not change the other's.
		for(int i=0;i<iObj.listOfStatus.size();i++)
		{
			CfgObjectStatus aStatus = iObj.listOfStatus.get(i);
			listOfStatus.add(aStatus);
		}
		
		for(int i=0;i<iObj.listOfMessages.size();i++)
		{
			String aMessage = iObj.listOfMessages.get(i);
			listOfMessages.add(aMessage);
		}
	}
	
	@Override
	public CfgObjectStatus getStatus() 
	{
		return status;
	}
	
	public String getCSVColumnsTitle() 
	{
		return "";
	}

	public String getCSVOutput() 
	{
		return "";
	}	

	@Override
	public String getTXTOutput() 
	{
		String theOutput = null;
		
		String firstPart = null;
		
		// effType must be non-null, or equals throws NullPointerException. A type other than the
		// two named ones leaves firstPart null, and the first line then starts with the text null.
		if(effType.equals("VPMCfgEffectivity"))
		{
			firstPart = "Effectivity      : "+effPID + " " + effType ;
		}
		else if(effType.equals("VPMCfgInstanceConfiguration"))
		{
			firstPart = "Static Mapping   : "+effPID + " " + effType ;
		}
		
		// Effectivity
	    if(effExpr!=null && !effExpr.isEmpty())
	    {
	    	// The expression is shown only when it is non-empty. For example, effPID E1 of type
	    	// VPMCfgEffectivity with expression X gives "Effectivity      : E1 VPMCfgEffectivity
	    	// [Expression : X]".
	    	theOutput = firstPart + " [Expression : " + effExpr + "]";
	    	theOutput=theOutput+"\n";
	    }
	    else
	    {
	    	theOutput = firstPart;
	    	theOutput=theOutput+"\n";
	    }
		
		
	    // Owner, org and project share one bracket, for example "[u1,o1,p1] ". The reserved-by
	    // bracket is added only when set, and comes before the status and PID.
	    String secondPart = "Parent reference : "+fromRefType+" "+ fromRefName +" "+fromRefRevision+
				                                                           " ["+fromRefOwner+","+fromRefOrg+","+fromRefProject+"] ";
	    
		if(fromRefReservedBy!=null)
		{
			secondPart+="[reserved by : "+fromRefReservedBy+"] ";
		}
		
		secondPart+= fromRefStatus +" ("+fromRefPID+")";
		theOutput+=secondPart;
		
		if(listOfMessages.size()>0)
		{
			for(int i=0;i<listOfMessages.size();i++)
			{
				String aMessage = listOfMessages.get(i);
				if(aMessage != null)
				{
					// Each message gets its own line, indented by five spaces.
					theOutput = theOutput+ "\n     "+ aMessage;
				}
			}
		}
	
		return theOutput;
	}
	
	public JsonObject getJsonOutput() {

		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		// Effectivity
		builder.add(ConfigCheckerOutpuEnum.PID.getName(), effPID);
		// JsonObjectBuilder.add throws NullPointerException on a null String, so effPID and
		// effType must be set. An empty expression is left out instead.
		builder.add(ConfigCheckerOutpuEnum.TYPE.getName(), effType);
		if(effExpr!=null && !effExpr.isEmpty())
		{
			builder.add(ConfigCheckerOutpuEnum.EXPRESSION.getName(), effExpr);
		}
		
		// Reference that has the effectivity
		JsonObjectBuilder refObjBuilder = Json.createObjectBuilder();
		// Every reference field except fromRefReservedBy must be non-null for these adds.
		// fromRefReservedBy alone is optional.
		refObjBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(), fromRefType);
		refObjBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(), fromRefName);
		refObjBuilder.add(ConfigCheckerOutpuEnum.REVISION.getName(), fromRefRevision);
		refObjBuilder.add(ConfigCheckerOutpuEnum.OWNER.getName(), fromRefOwner);
		
		refObjBuilder.add(ConfigCheckerOutpuEnum.ORG.getName(), fromRefOrg);	
		refObjBuilder.add(ConfigCheckerOutpuEnum.PROJECT.getName(), fromRefProject);
		if(fromRefReservedBy!=null)
		{
			refObjBuilder.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(), fromRefReservedBy);
		}
		refObjBuilder.add(ConfigCheckerOutpuEnum.STATUS.getName(), fromRefStatus);
		refObjBuilder.add(ConfigCheckerOutpuEnum.PID.getName(), fromRefPID);
		
		// Messages objBuilder
		if(listOfMessages.size()>0)
		{
			// The array is added whenever the list is non-empty, so a list holding only nulls
			// yields an empty MESSAGES array. For example, [null, "m"] gives ["m"].
			JsonArrayBuilder messageArray = Json.createArrayBuilder();
			for(int i=0;i<listOfMessages.size();i++)
			{
				String aMessage = listOfMessages.get(i);
				if(aMessage != null)
				{
					messageArray.add(aMessage);
				}
			}
			refObjBuilder.add(ConfigCheckerOutpuEnum.MESSAGES.getName(), messageArray);
		}	

	    // Reference is associated to the effectivity
	    builder.add(ConfigCheckerOutpuEnum.PARENT_REFERENCE.getName(), refObjBuilder);

		return  builder.build();
	}
	
}
