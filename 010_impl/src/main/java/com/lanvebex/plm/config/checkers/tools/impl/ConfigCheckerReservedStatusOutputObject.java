/*
 * Holds one reference, instance and effectivity row from a reserved-status check and renders it
 * three ways: a semicolon-separated CSV line, a readable sentence, or a nested JSON object. The
 * checker fills the public fields and sets status directly. getStatus exposes that status, and
 * clone copies every field into a new instance. The three renderers read the same fields
 * independently, so they can be called in any order and any number of times. Each renderer treats
 * a row with neither instType nor effPID as a reference without children.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 *
 * The reserved status checker object outputs
 */
public class ConfigCheckerReservedStatusOutputObject implements IConfigCheckerOutputData, Cloneable {

	/**
	 * Identity fields are plain strings. The CSV and text renderers print a null field as the text
	 * null.
	 */
	public String refPID = null;
	public String refType = null;
	public String refExternalID = null;
	public String instPID = null;
	public String instHasEff = null;
	public String instExternalID = null;
	public String instType = null;
	public String effPID = null;
	/**
	 * Reserved flags are compared with "true" ignoring case, so any other value, including null,
	 * counts as not reserved.
	 */
	public String effReserved = null;
	public String instReserved = null;
	public String instReservedby = null;
	public String effReservedby = null;
	public String effType = null;
	
	/**
	 * Starts as OK; getStatus and getCSVOutput read it.
	 */
	public CfgObjectStatus status = CfgObjectStatus.CFG_STATUS_OK;
	
	@Override
	public CfgObjectStatus getStatus() {
		return status;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		ConfigCheckerReservedStatusOutputObject copy, source;

		// super.clone() succeeds only because the class implements Cloneable. Its result serves
		// only as the source of values, and the copy is a new instance filled field by field.
		// Strings and the enum are immutable, so copying the references is enough to make the copy
		// independent.
		source = (ConfigCheckerReservedStatusOutputObject) super.clone();
		copy = new ConfigCheckerReservedStatusOutputObject();

		copy.refPID = source.refPID;
		copy.refType = source.refType;
		copy.refExternalID = source.refExternalID;
		
		copy.instPID = source.instPID;
		copy.instExternalID = source.instExternalID;
		copy.instType = source.instType;
		copy.instReserved = source.instReserved;
		copy.instReservedby = source.instReservedby;
		
		copy.effPID = source.effPID;
		copy.effReserved = source.effReserved;
		copy.effReservedby = source.effReservedby;
		copy.effType = source.effType;

		copy.instHasEff = source.instHasEff;
		copy.status = source.status;

		return copy;
	}
	
	/**
	 * Thirteen titles, in the same order as the thirteen values getCSVOutput emits. Keep both in
	 * step when adding a column.
	 */
	public String getCSVColumnsTitle() {
		return "Status;Reference type;Reference external ID;Reference PID;Instance type;Instance external ID;Instance PID;Instance has effectivity;Instance Reserved status;Instance Reservedby;Effectivity PID;Effectivity Reserved status;Effectivity Reservedby";
	}

	public String getCSVOutput() {
		String str;
		String status = null;
		// Maps the status to a bracketed label. A status not listed leaves the label null, so the
		// line then starts with the text null.
		switch (this.status) {
			case CFG_STATUS_OK:
				status = "[STATUS_OK]";
				break;
			case CFG_STATUS_RESERVED_MISMATCH:
				status = "[RESERVED STATUS MISMATCH]";
				break;
			case CFG_RESERVEDBY_MISMATCH:
				status = "[RESERVEDBY MISMATCH]";
				break;
			case CFG_EMPTY_RESERVEDBY:
				status = "[EMPTY RESERVEDBY]";
				break;
			case CFG_INCORRECT_RESERVED:
				status = "[INCORRECT RESERVED STATUS]";
				break;
			case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY:
				status = "[EFFECTIVITY RESERVED MODIFIED]";
				break;
			case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_RESERVEDBY:
				status = "[EFFECTIVITY RESERVEDBY MODIFIED]";
				break;
			case CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_UNRESERVED:
				status = "[EFFECTIVITY UNRESERVED MODIFIED]";
				break;
			case CFG_STATUS_ERROR_MODIFICATION:
				status = "[ERROR MODIFICATION]";
				break;
			default:
		}
		// Example: status CFG_RESERVEDBY_MISMATCH with refType T, refExternalID E and refPID P
		// gives a line starting "[RESERVEDBY MISMATCH];T;E;P;", followed by the instance and
		// effectivity values.
		str = status;
		str = str + ";" + this.refType + ";" + this.refExternalID + ";" + this.refPID;
		str = str + ";" + this.instType + ";" + this.instExternalID + ";" + this.instPID; 
		str = str + ";" + this.instHasEff + ";" + this.instReserved + ";" + this.instReservedby; 
		str = str + ";" + this.effPID + ";" + this.effReserved + ";" + this.effReservedby;
		return str;
	}

	public String getTXTOutput() {
		String str;
		
		str = "" + this.refType + " " + this.refExternalID + " (" + this.refPID + ") : ";
		// No instance type and no effectivity PID means the reference was found without children.
		if( (this.instType == null)&&(this.effPID==null) )
		{
			str = str + " has no children";
		}
		else
		{
			str = str + this.instType + " " + this.instExternalID+" ("+this.instPID+")";
			if(this.effPID!=null)
			{
				str = str + " has effectivity ("+this.effPID+") ";				
				str = str + "with instance reserved status = "+this.instReserved;				
				// The reserver is appended only for a side whose flag is true.
				if("true".equalsIgnoreCase(this.instReserved))
				{
					str = str + " (reserved by "+this.instReservedby+")";	
				}
				
				str = str + " and effectivity reserved status = "+this.effReserved;				
				if("true".equalsIgnoreCase(this.effReserved))
				{
					str = str + " (reserved by "+this.effReservedby+").";	
				}
				
				// A reserved instance needs the effectivity to be reserved by the same user,
				// ignoring case; a null effectivity reserver also fails. If the instance is not
				// reserved, a reserved effectivity alone is reported as out of sync. Both
				// unreserved gives no warning.
				if("true".equalsIgnoreCase(this.instReserved))
				{
					if(effReservedby == null || !effReservedby.equalsIgnoreCase(instReservedby))
					{
						str = str + " The instance and effectivity are not reserved by the same user!";
					}
				}
				else if("true".equalsIgnoreCase(this.effReserved))
				{
					str = str + " The reserved status for the instance is not synchronous with the reserved status of its effectivity ";
				}
			}
			else
			{
				str = str + " does not have an effectivity \r\n";
			}
			
			
		}
		
		return str;
	}

	/**
	 * Builds a REFERENCE object holding type, external ID and PID, plus either a no-children
	 * MESSAGE or an INSTANCE object. JsonObjectBuilder.add throws NullPointerException on a null
	 * String value. So refType, refExternalID and refPID must be set, and instType and instPID
	 * must be set on the child branch; only instExternalID is guarded.
	 */
	public JsonObject getJsonOutput() {

		JsonObjectBuilder result;
		JsonObjectBuilder referenceJson;
		JsonObjectBuilder instanceJson;

		result = Json.createObjectBuilder();
        referenceJson = Json.createObjectBuilder();
        referenceJson.add(ConfigCheckerOutpuEnum.TYPE.getName(), refType);
        referenceJson.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), refExternalID);
        referenceJson.add(ConfigCheckerOutpuEnum.PID.getName(), refPID);
        if( (this.instType == null)&&(this.effPID==null) )
		{
        	referenceJson.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "This refrence has no children");
		}
        else
        {

        	instanceJson = Json.createObjectBuilder();
        	instanceJson.add(ConfigCheckerOutpuEnum.TYPE.getName(), instType);
        	if (instExternalID != null)
        		instanceJson.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), instExternalID);
        	instanceJson.add(ConfigCheckerOutpuEnum.PID.getName(), instPID);
        	if(this.effPID!=null)
        	{
        		// Reserved status and the nested EFFECTIVITY object are written only when an
        		// effectivity exists. instReserved, effPID and effReserved must then be non-null
        		// for the same reason, and each reserver is required only when its flag is true.
        		instanceJson.add(ConfigCheckerOutpuEnum.RESERVED_STATUS.getName(), instReserved);
        		
        		if("true".equalsIgnoreCase(this.instReserved))
        		{
        			instanceJson.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(), instReservedby);	
        		}        		
        		
        		JsonObjectBuilder effectivityJson;
        		
        		effectivityJson = Json.createObjectBuilder();
        		
        		effectivityJson.add(ConfigCheckerOutpuEnum.PID.getName(), effPID);
        		effectivityJson.add(ConfigCheckerOutpuEnum.RESERVED_STATUS.getName(), effReserved);
        		
        		if("true".equalsIgnoreCase(effReserved))
        		{
        			effectivityJson.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(), effReservedby);
        		}                
				

                // Same consistency rule as getTXTOutput. The MESSAGE goes on the instance object,
                // and the effectivity object is attached after it.
                if("true".equalsIgnoreCase(this.instReserved))
                {
            		if(effReservedby == null || !effReservedby.equalsIgnoreCase(instReservedby))
            		{
            			instanceJson.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The instance and effectivity are not reserved by the same user!");
            		}
                }
                else if("true".equalsIgnoreCase(this.effReserved))
                {
                	instanceJson.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The reserved status for the instance is not synchronous with the reserved status of its effectivity");
                }

        		instanceJson.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(), effectivityJson);
        	}
            else
            {
            	// Without an effectivity, the instance carries only its identity and this message.
            	instanceJson.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The instance does not have an effectivity");
            }
        	referenceJson.add(ConfigCheckerOutpuEnum.INSTANCE.getName(), instanceJson);

        	
        }
        result.add(ConfigCheckerOutpuEnum.REFERENCE.getName(), referenceJson);

        return result.build();
    }

	

}
