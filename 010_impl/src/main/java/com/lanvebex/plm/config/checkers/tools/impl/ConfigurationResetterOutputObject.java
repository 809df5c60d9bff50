/*
 * Holds one row of a configuration reset result: a reference with its configuration context and
 * attached models, one instance with its effectivity PID, and a status. It renders the row as CSV,
 * text or JSON. The copy constructor duplicates every field. Text and JSON apply the same rules
 * for when context, models and the instance appear.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * Concrete implementation of the IConfigCheckerOutputData interface<BR>
 * represent one output object
 *
 */
public class ConfigurationResetterOutputObject implements IConfigCheckerOutputData, Cloneable  {
	public String refPID = null;
	public String refType = null;
	/**
	 * refHasConfigContext and instHasEff are copied by the copy constructor but written by none of
	 * the output methods.
	 */
	public String refHasConfigContext = null;
	public String VPMCfgContext = null;
	public String instPID = null;
	public String instHasEff = null;
	public String instType = null;
	public String instEffPID = null;
	public String RefExternalID = null;
	public String listOfModels = null;

	/**
	 * getCSVOutput switches on this value, so it must be non-null before that call.
	 */
	public CfgObjectStatus status = null;

	@Override
	public CfgObjectStatus getStatus() {
		return this.status;
	}

	public ConfigurationResetterOutputObject() {

	}

	/**
	 * Copies each field; strings are immutable and status is an enum constant, so later changes to
	 * either object do not affect the other.
	 */
	public ConfigurationResetterOutputObject(ConfigurationResetterOutputObject configResetterOutput) {
		this.status=configResetterOutput.status;
		this.refType=configResetterOutput.refType;
		this.refPID=configResetterOutput.refPID;
		this.refHasConfigContext=configResetterOutput.refHasConfigContext;
		this.VPMCfgContext=configResetterOutput.VPMCfgContext;
		this.listOfModels=configResetterOutput.listOfModels;
		this.instType=configResetterOutput.instType;
		this.instPID=configResetterOutput.instPID;
		this.instHasEff=configResetterOutput.instHasEff;
		this.instEffPID=configResetterOutput.instEffPID;
		this.RefExternalID=configResetterOutput.RefExternalID;
	}


	/**
	 * Nine titles, each followed by a semicolon, in the same order as getCSVOutput's values.
	 */
	@Override
	public String getCSVColumnsTitle() {
		StringBuilder retour= new StringBuilder();
		retour.append("Status");
		retour.append(";");
		retour.append("External ID");
		retour.append(";");
		retour.append("Reference type");
		retour.append(";");
		retour.append("Reference PID");
		retour.append(";");
		retour.append("VPMCfgContext");
		retour.append(";");
		retour.append("Models attached");
		retour.append(";");
		retour.append("Instance type");
		retour.append(";");
		retour.append("Instance PID");
		retour.append(";");
		retour.append("Effectivity PID");
		retour.append(";");
		return retour.toString();
	}

	@Override
	public String getCSVOutput() {
		// A status with no case falls to default and leaves strStatus null, which is then written
		// as the text null.
		String strStatus = null;
		switch (status) {
		case CFG_STATUS_COMPILED_FORM_TO_BE_RESET : strStatus="[COMPILED FORM TO BE RESET]";
		break;
		case CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET : strStatus="[CONFIG CONTEXT TO BE RESET]";
		break;
		case CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET : strStatus="[CONFIG EFFECTIVITY KIND TO BE RESET]";
		break;
		case CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET : strStatus="[HAS EFFECTIVITY TO BE RESET]";
		break;
		case CFG_STATUS_NO_CONTEXT_FOUND : strStatus="[NO CONTEXT FOUND]";
		break;
		case CFG_STATUS_HAS_CONFIG_CONTEXT_HAS_BEEN_RESET : strStatus="[CONFIG CONTEXT HAS BEEN RESET]";
		break;
		case CFG_STATUS_EFFECTIVITY_KIND_HAS_BEEN_RESET : strStatus="[CONFIG EFFECTIVITY KIND HAS BEEN RESET]";
		break;
		case CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET : strStatus="[COMPILED FORM HAS BEEN RESET]";
		break;
		case CFG_STATUS_HAS_EFFECTIVITY_HAS_BEEN_RESET : strStatus="[HAS EFFECTIVITY HAS BEEN RESET]";
		break;
		default: break;
		}

		StringBuilder strBu = new StringBuilder();
		strBu.append(strStatus+";");
		strBu.append(this.RefExternalID+";");
		strBu.append(this.refType+";");
		strBu.append(this.refPID+";");
		strBu.append(this.VPMCfgContext+";");
		strBu.append(this.listOfModels+";");

		strBu.append(this.instType+";");
		strBu.append(this.instPID+";");
		strBu.append(this.instEffPID+";");

		return strBu.toString();
	}

	/**
	 * Example: Part, P1, 42, context C1, models M1, instance Inst with PID 7 and effectivity E9
	 * give Part P1 ( 42 ) has VPM Cfg context connection - C1, Models attached - M1 Inst : 7 has
	 * effectivity : E9.
	 */
	@Override
	public String getTXTOutput() {

		StringBuilder strBu = new StringBuilder();
		strBu.append("");
		strBu.append(this.refType);
		strBu.append(" ");
		strBu.append(this.RefExternalID);
		strBu.append(" ( ");
		strBu.append(this.refPID);
		strBu.append(" )");
		if(this.VPMCfgContext != null && this.VPMCfgContext.isEmpty()==false){
			strBu.append(" has VPM Cfg context connection - ");
			strBu.append(this.VPMCfgContext);
			if(listOfModels.isEmpty() ==false){
				strBu.append(", Models attached - ");
				strBu.append(this.listOfModels);
			}
		}

		// A row with an instance type but no instance PID, or with only an effectivity PID,
		// matches neither branch and ends after the reference part.
		if(this.instType == null && this.instEffPID == null ) {
			strBu.append(" has no children");
		} else 	if(this.instType != null && this.instPID != null) {
			strBu.append(" ");
			strBu.append(this.instType);
			strBu.append(" : ");
			strBu.append(this.instPID);
			if(this.instEffPID != null) {
				strBu.append(" has effectivity : ");
				strBu.append(this.instEffPID);
			}
		}
		return strBu.toString();
	}

	
	/**
	 * Follows the same rules as getTXTOutput; the effectivity object holds only its PID. refType,
	 * RefExternalID and refPID use the plain string add, which rejects null.
	 */
	public JsonObject getJsonOutput() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
         
        JsonObjectBuilder reference = Json.createObjectBuilder();
        reference.add(ConfigCheckerOutpuEnum.TYPE.getName(), refType);
		reference.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), RefExternalID);
		reference.add(ConfigCheckerOutpuEnum.PID.getName(), refPID);
		if(VPMCfgContext != null && VPMCfgContext.isEmpty()==false){
			reference.add(ConfigCheckerOutpuEnum.VPM_CFG_CONTEXT.getName(), VPMCfgContext);
			if(listOfModels.isEmpty() ==false){
				reference.add(ConfigCheckerOutpuEnum.MODELS.getName(), listOfModels);
			}
		}
		
		if(instType == null && instEffPID == null) {
			reference.add(ConfigCheckerOutpuEnum.MESSAGE.getName(),"This refrence has no children");
		} else if(instType != null && instPID != null){
		
			JsonObjectBuilder instance = Json.createObjectBuilder();
			instance.add(ConfigCheckerOutpuEnum.TYPE.getName(), instType);
			instance.add(ConfigCheckerOutpuEnum.PID.getName(), instPID);
			if(instEffPID != null) {
				JsonObjectBuilder effectivity= Json.createObjectBuilder();
				effectivity.add(ConfigCheckerOutpuEnum.PID.getName(), instEffPID);
				instance.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(),effectivity);
			}
			reference.add(ConfigCheckerOutpuEnum.INSTANCE.getName(),instance);
			
		}
		
		builder.add(ConfigCheckerOutpuEnum.REFERENCE.getName(), reference);
		return builder.build();
		
       
    }

}
