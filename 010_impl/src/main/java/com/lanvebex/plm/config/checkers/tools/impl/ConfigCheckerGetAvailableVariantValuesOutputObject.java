/*
 * Carries one model version's identity and the two variant-value answers, one from CV and one from
 * the database. It formats them as a three-line text block for the report.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.JsonObject;

public class ConfigCheckerGetAvailableVariantValuesOutputObject implements IConfigCheckerOutputData
{
	// Input objects
	public String MVPID 				 	= null;
	public String MVRevision 			 	= null;
	public String MVName 				 	= null;
	
	public CfgObjectStatus status			= CfgObjectStatus.CFG_STATUS_OK;
	
	// CloudView
	public String CVVariantValues			= null;
	
	// Database
	public String DBVariantValues			= null;
	
	// Constructors
	
	public ConfigCheckerGetAvailableVariantValuesOutputObject()
	{
		
	}

	@Override
	public CfgObjectStatus getStatus() 
	{
		return status;
	}

	public String getCSVColumnsTitle() {
		return "";
	}
	
	public String getCSVOutput() {
		return "";
	}

	@Override
	public String getTXTOutput() 
	{
		String theOutput = "";
		
		// Null fields print as the text null. The third line is indented so that it sits under the
		// label of the second.
		theOutput+="Model Version            : "+MVName +" "+MVRevision+" ["+MVPID+"]\n";
		theOutput+="Available Variant Values (On CloudView) : "+CVVariantValues+"\n";
		theOutput+="                         (On Database)  : "+DBVariantValues;
		
		return theOutput;
	}

	public JsonObject getJsonOutput() 
	{
		return null;
	}
}
