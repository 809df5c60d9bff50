/*
 * Holds the findings for one Variant Values object and renders them as indented text or as a
 * nested JSON object. The findings cover its parent Variant, its child Variant Value, its
 * effectivity strings and the sets of Models and relationships around it. A checker fills the
 * public fields and status. Each renderer then chooses its sections from which fields are non-null
 * and which status is set, so both renderers must be updated together when a status is added. Both
 * CSV methods return empty strings. The two private helpers turn the false-model array into a
 * bracketed list and a HashSet into a JSON array builder.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.HashSet;
import java.util.Iterator;

/**
 *
 * The corrupted Variant Value object outputs
 */
public class ConfigCheckerVariantValuesOutputObject implements IConfigCheckerOutputData {

	public String VariantValuesPID = null;
	public String VariantValuesType = null;
	
	public String VariantPID = null;
	public String VariantType = null;
	public String VariantName = null;
	public String VariantRevision = null;

	public String VariantValuePID = null;
	public String VariantValueType = null;
	public String VariantValueName = null;
	public String VariantValueRevision = null;
	
	public String hasInterface = null;

	public String InstanceCompiledForm = null;
	public String IndexCompiledForm = null;
	public String InstanceExpressionBinary = null;
	public String InstanceOrderedCriteria = null;
	public String InstanceDictionaryCriteria = null;
	public String InstanceImpactingCriteria = null;

	/**
	 * Its m_FalseModelsCurrent array lists the Models named in the partial-false message. This
	 * field, globalStatus and InstanceCompiledForm must all be non-null for any status message to
	 * appear.
	 */
	public IConfigExpressionOperationServices.CfgDetailedFalseExpressionInEffectivity detailedStatus = null;
	public IConfigExpressionOperationServices.FalseStatus globalStatus = null;
	
	/**
	 * The via-context and deleted sets are tested for both null and empty. HashSet iteration order
	 * is unspecified, so the listed order of Models can differ between runs.
	 */
	public HashSet<String> setOfModelsAttachedDirectly = null;
	public HashSet<String> setOfModelsAttachedViaCfgCtxt = null;
	public HashSet<String> setOfCfgCtxtRels = null;
	public HashSet<String> setOfModelsAsOrderedCriteria = null;
	public HashSet<String> setOfDeletedCfgCtxtRels = null;

	/**
	 * Defaults to OK; both renderers choose most of their messages from it.
	 */
	public CfgObjectStatus status = CfgObjectStatus.CFG_STATUS_OK;
	
	@Override
	public CfgObjectStatus getStatus() {
		return status;
	}
	
	/**
	 * This object has no CSV form, so both CSV methods return an empty string.
	 */
	public String getCSVColumnsTitle() {
		return "";
	}

	public String getCSVOutput() {
		return "";
	}

	public String getTXTOutput() {
		String str;

		str = "Variant Values : "+this.VariantValuesType+" ["+this.VariantValuesPID+"]\n";
		
		str = str + "   parent Variant : "+this.VariantName+" "+this.VariantType+" "+this.VariantRevision+" ["+this.VariantPID+"]";
		str = str + "   child Variant Value : "+this.VariantValueName+" "+this.VariantValueType+" "+this.VariantValueRevision+" ["+this.VariantValuePID+"]";
		
		// The effectivity section appears in two cases: the compiled form and both evaluation
		// statuses are present, or the parent Variant is still attached through Configuration
		// Context relationships. Each half adds its own lines, and the current effectivity dump
		// below is printed in both cases.
		if( ((this.InstanceCompiledForm!=null)&&(this.detailedStatus!=null)&&(this.globalStatus!=null))||
			((this.setOfModelsAttachedViaCfgCtxt!=null)&&(this.setOfModelsAttachedViaCfgCtxt.size()>0)))
		{
			if( (this.InstanceCompiledForm!=null)&&(this.detailedStatus!=null)&&(this.globalStatus!=null))
			{
				// At most one of these messages is printed, since status holds a single value. Any
				// other status adds nothing here.
				if(this.status == CfgObjectStatus.CFG_STATUS_EFF_FALSE)
				{
					str = str + "\n   The effectivity is entirely false, it will be reset";
				}
				else if(this.status == CfgObjectStatus.CFG_STATUS_EFF_PARTIAL_FALSE)
				{
					// convertArrayToString renders the false Models, for example two Models M1 and
					// M2 as [M1,M2].
					str = str + "\n   The effectivity is false on the following Models ("+convertArrayToString(this.detailedStatus.m_FalseModelsCurrent)+"), it will be recomputed";
				}
				else if(this.status == CfgObjectStatus.CFG_STATUS_IMPACTED_BY_CA)
				{
					str = str + "\n   This Variant Values is impacted by Change Actions, it should not, check the data with your admin";
				}
				else if(this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_DIFF_INDEX_DATABASE)
				{
					str = str + "\n   This Variant Values has a compiled form in the CloudView index different from the one in database, there are indexation issues";
				}
				
			}

			if((this.setOfModelsAttachedViaCfgCtxt!=null)&&(this.setOfModelsAttachedViaCfgCtxt.size()>0))
			{
				str = str + "\n   The parent Variant is still attached to Models with Configuration Context relationships, to : "+this.setOfModelsAttachedViaCfgCtxt+"";
				
				str = str + "\n   Its effectivity is using the following Models : "+this.setOfModelsAsOrderedCriteria+"";
				str = str + "\n   It's attached to the following Models         : "+this.setOfModelsAttachedDirectly+"";
			}
			
			
			// A null effectivity string prints as the text null.
			str = str + "\n   Current effectivity    : ";
			str = str + "\n      Compiled form (in database) : "+this.InstanceCompiledForm;
			str = str + "\n      Compiled form (in index)    : "+this.IndexCompiledForm;
			str = str + "\n      Expression binary   : "+this.InstanceExpressionBinary;
			str = str + "\n      Dictionary criteria : "+this.InstanceDictionaryCriteria;
			str = str + "\n      Ordered criteria    : "+this.InstanceOrderedCriteria;
			str = str + "\n      Impacting criteria  : "+this.InstanceImpactingCriteria;
		}

		// Checked independently of the section above, so an EMPTY_COMPILED_FORM row whose
		// via-context set is non-empty gets both blocks.
		if(this.status == CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM)
		{
			str = str + "\n   The parent Variant is attached to the following Models : "+this.setOfModelsAttachedDirectly+"";
			str = str + "\n   The effectivity is empty, it will be reset";
		}
		
		// Post-action section, entered when relationships were deleted or the status records a
		// reset, a recompute or a failure. The deleted list and the status lines are independent,
		// so one row can show both.
		if( ( (this.setOfDeletedCfgCtxtRels!=null)&&(this.setOfDeletedCfgCtxtRels.size()>0) ) ||
			(this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)||
			(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY)||
			(this.status == CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION) )
		{
			if( (this.setOfDeletedCfgCtxtRels!=null)&&(this.setOfDeletedCfgCtxtRels.size()>0))
			{
				str = str + "\n   The parent Variant is now detached from Models with the deleted Configuration Context relationships : "+this.setOfDeletedCfgCtxtRels;
			}
			
			if(this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)
			{
				str = str + "\n   The effectivity has been reset";
			}
						
			if(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY)
			{
				str = str + "\n   The effectivity has been recomputed";
			}
			
			// After a reset or a recompute, the Instance* fields are printed under the
			// new-effectivity heading. The index compiled form is not repeated here.
			if( (this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)||
				(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY))
			{
				str = str + "\n   New effectivity        : ";
				str = str + "\n      Compiled form       : "+this.InstanceCompiledForm;
				str = str + "\n      Expression binary   : "+this.InstanceExpressionBinary;
				str = str + "\n      Dictionary criteria : "+this.InstanceDictionaryCriteria;
				str = str + "\n      Ordered criteria    : "+this.InstanceOrderedCriteria;
				str = str + "\n      Impacting criteria  : "+this.InstanceImpactingCriteria;
			}
			
			if(this.status == CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION)
			{
				str = str + "\n   An error occured during the update of the effectivity of that Variant Values";
			}
		}
                
		return str;
	}

	/**
	 * Joins the elements with commas and no spaces, inside brackets. {"M1","M2"} gives [M1,M2], an
	 * empty array gives [], and null gives the text null.
	 */
	private String convertArrayToString(String[] falseModelsCurrent) {
		if(falseModelsCurrent==null)
		{
			return "null";
		}
		
		String str = "[";
		for(int i=0;i<falseModelsCurrent.length;i++)
		{
			if(i>0)
			{
				str = str + ",";
			}
			str = str + falseModelsCurrent[i];
		}
		str = str + "]";
		
		return str;
	}

	/**
	 * Mirrors getTXTOutput as nested JSON. The Variant Values type and PID sit at the top,
	 * followed by a parent-variant object and a child-variant-value object. An EFFECTIVITY object
	 * is added under the same condition as the text section, and a NEW_EFFECTIVITY object under
	 * the post-action condition. JsonObjectBuilder.add rejects null String values with
	 * NullPointerException, so these identity fields must be set; only the child revision is
	 * optional.
	 */
	public JsonObject getJsonOutput() {
		
		JsonObjectBuilder result;
		JsonObjectBuilder object2;
		JsonObjectBuilder childVariantValueJson;
		
		result = Json.createObjectBuilder();
        
        
        result.add(ConfigCheckerOutpuEnum.TYPE.getName(), VariantValuesType);
        result.add(ConfigCheckerOutpuEnum.PID.getName(), VariantValuesPID);
        

        // object2 is reused, and each section gets a fresh builder only after the previous one has
        // been added to result.
        object2 = Json.createObjectBuilder();
        object2.add(ConfigCheckerOutpuEnum.NAME.getName(), VariantName);
        object2.add(ConfigCheckerOutpuEnum.TYPE.getName(), VariantType);
        object2.add(ConfigCheckerOutpuEnum.REVISION.getName(), VariantRevision);
        object2.add(ConfigCheckerOutpuEnum.PID.getName(), VariantPID);
        result.add(ConfigCheckerOutpuEnum.PARENT_VARIANT.getName(), object2);

        
        childVariantValueJson = Json.createObjectBuilder();
        childVariantValueJson.add(ConfigCheckerOutpuEnum.NAME.getName(), VariantValueName);
        childVariantValueJson.add(ConfigCheckerOutpuEnum.TYPE.getName(), VariantValueType);
        if(this.VariantValueRevision!=null)
        {
            childVariantValueJson.add(ConfigCheckerOutpuEnum.REVISION.getName(), VariantValueRevision);
        }
        childVariantValueJson.add(ConfigCheckerOutpuEnum.PID.getName(), VariantValuePID);
        result.add(ConfigCheckerOutpuEnum.CHILD_VARIANT_VALUE.getName(), childVariantValueJson);
        
        if( ((this.InstanceCompiledForm!=null)&&(this.detailedStatus!=null)&&(this.globalStatus!=null))||
    		((this.setOfModelsAttachedViaCfgCtxt!=null)&&(this.setOfModelsAttachedViaCfgCtxt.size()>0)))
		{
        	object2 = Json.createObjectBuilder();
        	if( (this.InstanceCompiledForm!=null)&&(this.detailedStatus!=null)&&(this.globalStatus!=null))
    		{
        		// Unlike the text form, the JSON records the status name. It also has no message
        		// for CFG_STATUS_COMPILED_FORM_DIFF_INDEX_DATABASE.
        		if(this.status!=null)
        		{
        			object2.add(ConfigCheckerOutpuEnum.STATUS.getName(), this.status.name());
        		}
        		if(this.status == CfgObjectStatus.CFG_STATUS_EFF_FALSE)
				{
        			object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The effectivity is entirely false, it will be reset");
				}
				else if(this.status == CfgObjectStatus.CFG_STATUS_EFF_PARTIAL_FALSE)
				{
					object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The effectivity is false on the following Models ("+convertArrayToString(this.detailedStatus.m_FalseModelsCurrent)+"), it will be recomputed");
				}
				else if(this.status == CfgObjectStatus.CFG_STATUS_IMPACTED_BY_CA)
				{
					object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "This Variant Values is impacted by Change Actions, it should not, check the data with your admin");
				}
    		}
			
			if((this.setOfModelsAttachedViaCfgCtxt!=null)&&(this.setOfModelsAttachedViaCfgCtxt.size()>0))
			{				
				// convertHashSetToJsonArray returns null for a null set, and add rejects a null
				// builder. So the ordered-criteria and directly-attached sets must be non-null
				// whenever the via-context set is non-empty.
				object2.add(ConfigCheckerOutpuEnum.SET_OF_MODELS_ATTACHED_VIA_CFG.getName(), convertHashSetToJsonArray(this.setOfModelsAttachedViaCfgCtxt));
				object2.add(ConfigCheckerOutpuEnum.SET_OF_MODELS_AS_ORDERED_CRITERIA.getName(), convertHashSetToJsonArray(this.setOfModelsAsOrderedCriteria));
				object2.add(ConfigCheckerOutpuEnum.SET_OF_MODELS_ATTACHED_DIRECTLY.getName(), convertHashSetToJsonArray(this.setOfModelsAttachedDirectly));				
			}            
            
            // Here a null effectivity string becomes JSON null, unlike in the new-effectivity
            // block below.
            object2.add(ConfigCheckerOutpuEnum.COMPILED_FORM.getName(), this.InstanceCompiledForm == null ? JsonValue.NULL : Json.createValue(this.InstanceCompiledForm));
            object2.add(ConfigCheckerOutpuEnum.EXPRESSION_BINARY.getName(), this.InstanceExpressionBinary == null ? JsonValue.NULL : Json.createValue(this.InstanceExpressionBinary));
            object2.add(ConfigCheckerOutpuEnum.DICTIONARY_CRITERIA.getName(), this.InstanceDictionaryCriteria == null ? JsonValue.NULL : Json.createValue(this.InstanceDictionaryCriteria));
            object2.add(ConfigCheckerOutpuEnum.ORDERED_CRITERIA.getName(), this.InstanceOrderedCriteria == null ? JsonValue.NULL : Json.createValue(this.InstanceOrderedCriteria));
            object2.add(ConfigCheckerOutpuEnum.IMPACTING_CRITERIA.getName(), this.InstanceImpactingCriteria == null ? JsonValue.NULL : Json.createValue(this.InstanceImpactingCriteria));
            
            result.add(ConfigCheckerOutpuEnum.EFFECTIVITY.getName(), object2);
		}

		if( ( (this.setOfDeletedCfgCtxtRels!=null)&&(this.setOfDeletedCfgCtxtRels.size()>0) ) ||
				(this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)||
				(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY)||
				(this.status == CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION) )
		{
			object2 = Json.createObjectBuilder();

			if( (this.setOfDeletedCfgCtxtRels!=null)&&(this.setOfDeletedCfgCtxtRels.size()>0))
			{
				object2.add(ConfigCheckerOutpuEnum.SET_OF_DELETED_CFG_CTXT_RELS.getName(), convertHashSetToJsonArray(this.setOfDeletedCfgCtxtRels));
			}
			
			// status holds one value, so at most one MESSAGE key is added to this object.
			if(this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)
			{
				object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The effectivity has been reset");
			}
						
			if(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY)
			{
				object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "The effectivity has been recomputed");
			}
			
			// These adds are unguarded, so after a reset or a recompute all five Instance* strings
			// must be non-null.
			if( (this.status == CfgObjectStatus.CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET)||
				(this.status == CfgObjectStatus.CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY))
			{
				object2.add(ConfigCheckerOutpuEnum.COMPILED_FORM.getName(), this.InstanceCompiledForm);
				object2.add(ConfigCheckerOutpuEnum.EXPRESSION_BINARY.getName(), this.InstanceExpressionBinary);
				object2.add(ConfigCheckerOutpuEnum.DICTIONARY_CRITERIA.getName(), this.InstanceDictionaryCriteria);
				object2.add(ConfigCheckerOutpuEnum.ORDERED_CRITERIA.getName(), this.InstanceOrderedCriteria);
				object2.add(ConfigCheckerOutpuEnum.IMPACTING_CRITERIA.getName(), this.InstanceImpactingCriteria);
			}
			if(this.status == CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION)
			{
				object2.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), "An error occured during the update of the effectivity of that Variant Values");
			}
			
			result.add(ConfigCheckerOutpuEnum.NEW_EFFECTIVITY.getName(), object2);
		}
                
		return result.build();
	}

	/**
	 * Copies the set's elements into a JSON array in the set's iteration order. A null input
	 * returns null rather than an empty builder, and callers must not pass that result to add.
	 */
	private JsonArrayBuilder convertHashSetToJsonArray(HashSet<String> setOfData) {

		JsonArrayBuilder arrayBuilder=null;
		
		if(setOfData==null)
		{
			return arrayBuilder;
		}

		arrayBuilder = Json.createArrayBuilder();
		
		Iterator<String> itr = setOfData.iterator();

		while (itr.hasNext()){
			
			arrayBuilder.add( itr.next() );
        }
		
		return arrayBuilder;
	}
	
}
