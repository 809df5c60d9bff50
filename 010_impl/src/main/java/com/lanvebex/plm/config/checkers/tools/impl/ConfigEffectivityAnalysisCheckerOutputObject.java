/*
 * Holds one row of an effectivity analysis: a reference, one of its instances and that instance's
 * effectivity, all as public string fields. It renders the row as semicolon-separated CSV, as a
 * text line or as nested JSON. Fields are filled one by one or through the full constructor, and
 * the output methods only read them. The text and JSON forms take the same decisions: no instance
 * type and no instance PID means no children, an empty compiled form means no effectivity, and
 * classification and operator counts appear only when non-empty.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

public class ConfigEffectivityAnalysisCheckerOutputObject implements IConfigCheckerOutputData {
	/**
	 * Every field defaults to null except the newline suffix; getCSVOutput writes a null field as
	 * the text null, while the other outputs test null and empty alike.
	 */
	public String strReferenceType = null;
	public String strReferencePID = null;
	public String strReferenceExternalID = null;
	public String strInstanceType = null;
	public String strInstancePID = null;
	public String strInstanceExternalID = null;
	public String strInstanceHasEff=null;
	public String strEffectivityType = null;
	public String strClassification = null;
	public String strNoOfORsInExpression = null;
	public String strNoOfANDsInExpression = null;
	public String strInstanceCompiledForm = null;
	/**
	 * Added only at the end of getTXTOutput; the default empty string means the text line carries
	 * no line break unless a suffix is supplied.
	 */
	public String strAddNewLineCharacter = "";
	
	public ConfigEffectivityAnalysisCheckerOutputObject()
	{
		
	}


	/**
	 * The parameter order puts PID before external ID, while both CSV methods put external ID
	 * before PID.
	 */
	public ConfigEffectivityAnalysisCheckerOutputObject(String strReferenceType, String strReferencePID,
			String strReferenceExternalID, String strInstanceType, String strInstancePID, String strInstanceExternalID,  String strInstanceHasEff, String strEffectivityType,
			String strClassification, String strNoOfORsInExpression, String strNoOfANDsInExpression,
			String strInstanceCompiledForm, String strAddNewLineCharacter) {
		
		this.strReferenceType = strReferenceType;
		this.strReferencePID = strReferencePID;
		this.strReferenceExternalID = strReferenceExternalID;
		this.strInstanceType = strInstanceType;
		this.strInstancePID = strInstancePID;
		this.strInstanceExternalID = strInstanceExternalID;
		this.strInstanceHasEff = strInstanceHasEff;
		this.strEffectivityType = strEffectivityType;
		this.strClassification = strClassification;
		this.strNoOfORsInExpression = strNoOfORsInExpression;
		this.strNoOfANDsInExpression = strNoOfANDsInExpression;
		this.strInstanceCompiledForm = strInstanceCompiledForm;
		this.strAddNewLineCharacter = strAddNewLineCharacter;
	}


	/**
	 * Twelve titles in the same order as getCSVOutput's values; the title line has no trailing
	 * semicolon, whereas each data row ends with one.
	 */
	@Override
	public String getCSVColumnsTitle() {
		 StringBuilder strBu = new StringBuilder();
		strBu.append("Reference Type");
		strBu.append(";");
		strBu.append("Reference External ID");
		strBu.append(";");
		strBu.append("Reference PID");
		strBu.append(";");
		strBu.append("Instance Type");
		strBu.append(";");
		strBu.append("Instance External ID");
		strBu.append(";");
		strBu.append("Instance PID");
		strBu.append(";");
		
		strBu.append("Instance has effectivity");
		strBu.append(";");
		strBu.append("Effectivity Type");
		strBu.append(";");
		
		strBu.append("Classification");
		strBu.append(";");
		
		strBu.append("Number Of ORs");
		strBu.append(";");
		
		strBu.append("Number Of ANDs");
		strBu.append(";");
		
		strBu.append("Instance Compiled Form");
		return strBu.toString();
	}

	/**
	 * Writes every field even when null or empty, so each row keeps the column positions of the
	 * title line; the newline suffix is not included.
	 */
	@Override
	public String getCSVOutput() {
		StringBuilder strBu = new StringBuilder();
		strBu.append(strReferenceType);
		strBu.append(";");
		strBu.append(strReferenceExternalID);
		strBu.append(";");
		strBu.append(strReferencePID);
		strBu.append(";");
		strBu.append(strInstanceType);
		strBu.append(";");
		strBu.append(strInstanceExternalID);
		strBu.append(";");
		strBu.append(strInstancePID);
		strBu.append(";");
		
		strBu.append(strInstanceHasEff);
		strBu.append(";");
		strBu.append(strEffectivityType);
		strBu.append(";");
		strBu.append(strClassification);
		strBu.append(";");
		strBu.append(strNoOfORsInExpression);
		strBu.append(";");
		strBu.append(strNoOfANDsInExpression);
		strBu.append(";");
		strBu.append(strInstanceCompiledForm);
		strBu.append(";");
		return strBu.toString();
	}

	/**
	 * Example: reference type Part, external ID P1 and PID 42, with no instance type or PID, give
	 * Part P1 (42) : has no children followed by the suffix.
	 */
	@Override
	public String getTXTOutput() {
		String strOutput;
		strOutput=strReferenceType+" "+strReferenceExternalID+" ("+strReferencePID+") : ";
		
	
		// Both instance type and PID must be null or empty for the no-children case; if only one
		// is set, the instance branch runs and the missing value prints as null or as nothing.
		if((strInstanceType==null || strInstanceType.isEmpty()) && (strInstancePID==null || strInstancePID.isEmpty()))
		{
			// no children and no effectivity
			strOutput=strOutput+"has no children";
		}
		else
		{
			
			// has a child
			strOutput=strOutput+strInstanceType+" "+strInstanceExternalID+" ("+strInstancePID+")" ;
			
			// The compiled form alone decides whether the instance has effectivity;
			// strInstanceHasEff is not consulted here.
			if((strInstanceCompiledForm==null || strInstanceCompiledForm.isEmpty()))
			{
				//children has no effectivity
				strOutput=strOutput+" does not have an effectivity" ;
			}
			else
			{
				//children has an effectivity
				
				strOutput=strOutput+" has effectivity of "+strEffectivityType+" domain" ;
				
				if(strClassification!=null && !strClassification.isEmpty()) 
				{
					strOutput=strOutput+", Classification : "+strClassification ;
				}
			
				if(strNoOfORsInExpression!=null && !strNoOfORsInExpression.isEmpty()) 
				{
					strOutput=strOutput+", Number of OR operator in the expression : "+strNoOfORsInExpression ;
				}
			
				if(strNoOfANDsInExpression!=null && !strNoOfANDsInExpression.isEmpty()) 
				{
					strOutput=strOutput+", Number of AND operator in the expression : "+strNoOfANDsInExpression ;
				}
			
				strOutput=strOutput+", Instance Compiled Form : "+strInstanceCompiledForm ;
			}
			
		}
		
		strOutput=strOutput+strAddNewLineCharacter ;
		return strOutput;
    }
	
	
	/**
	 * Nests a reference object holding either a message or an instance object, which in turn holds
	 * either a message or an effectivity object. Reference type, external ID and PID, and the
	 * effectivity type, go through the plain string add, which in jakarta.json rejects null, so
	 * they must be set first.
	 */
	public JsonObject getJsonOutput() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
         
        JsonObjectBuilder reference = Json.createObjectBuilder();
        reference.add(ConfigCheckerOutpuEnum.TYPE.getName(), strReferenceType);
		reference.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), strReferenceExternalID);
		reference.add(ConfigCheckerOutpuEnum.PID.getName(), strReferencePID);
		
		
		if((strInstanceType==null || strInstanceType.isEmpty()) && (strInstancePID==null || strInstancePID.isEmpty()))
		{
			// no children and no effectivity
			reference.add(ConfigCheckerOutpuEnum.MESSAGE.getName(),"This refrence has no children" );
		}
		else
		{
			
			// has a child
			
			JsonObjectBuilder instance = Json.createObjectBuilder();
			// A null type, external ID or PID is written as JSON null, since the branch is
			// entered when only one of type or PID is set.
			instance.add(ConfigCheckerOutpuEnum.TYPE.getName(), strInstanceType != null ? Json.createValue(strInstanceType) : JsonValue.NULL);
			instance.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), strInstanceExternalID != null ? Json.createValue(strInstanceExternalID) : JsonValue.NULL);
			instance.add(ConfigCheckerOutpuEnum.PID.getName(), strInstancePID != null ? Json.createValue(strInstancePID) : JsonValue.NULL);
			if((strInstanceCompiledForm==null || strInstanceCompiledForm.isEmpty()))
			{
				//children has no effectivity
				
				instance.add(ConfigCheckerOutpuEnum.MESSAGE.getName(),"This instance does not have an effectivity");
			}
			else
			{
				//children has an effectivity
				
				JsonObjectBuilder effectivity= Json.createObjectBuilder();
				effectivity.add(ConfigCheckerOutpuEnum.TYPE.getName(), strEffectivityType);
				if(strClassification!=null && !strClassification.isEmpty()) 
				{
					effectivity.add(ConfigCheckerOutpuEnum.CLASSIFICATION.getName(), strClassification);
				}
				
				if(strNoOfORsInExpression!=null && !strNoOfORsInExpression.isEmpty()) 
				{
					effectivity.add(ConfigCheckerOutpuEnum.NUMBER_OF_OR_OPERATOR_IN_THE_EXPRESSION.getName(), strNoOfORsInExpression);
				}
								
	
				if(strNoOfANDsInExpression!=null && !strNoOfANDsInExpression.isEmpty()) 
				{
					effectivity.add(ConfigCheckerOutpuEnum.NUMBER_OF_AND_OPERATOR_IN_THE_EXPRESSION.getName(), strNoOfANDsInExpression);
				}
				
				effectivity.add(ConfigCheckerOutpuEnum.COMPILED_FORM.getName(), strInstanceCompiledForm);
				
				// The effectivity builder is attached after its optional fields are added, because
				// add builds the nested object at that point.
				instance.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(),effectivity);
				
			}
			reference.add(ConfigCheckerOutpuEnum.INSTANCE.getName(),instance);
		}
		builder.add(ConfigCheckerOutpuEnum.REFERENCE.getName(), reference);
		return builder.build();
		
       
    }
	/**
	 * Returns null: this row type carries no status value.
	 */
	@Override
	public CfgObjectStatus getStatus() {
		return null;
	}
	

}
