/*
 * Turns the results of a variant-grid query into a JSON object builder with up to four sections:
 * "criterias" lists each feature with its type and options, "expressions" holds OR-of-AND option
 * selections per instance, and "classification" and "xmlExpression" hold one entry per instance. A
 * section is written only when the status is "SUCCEEDED" and its input map is non-null, while
 * "status" and "version" are added on every path that completes. Feature and option attributes
 * come from ConfigWebServicesHelper. They are fetched in one bulk call per kind when the
 * CFG_ACTIVATE_ATTR_BYLIST environment variable exists, and one call per object otherwise.
 */
package com.lanvebex.plm.config.webservices.navigation_services.output;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.classification;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.featureUsed;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.optionsSelected;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is used to create Json out of GetFilterablesVariantGrid webservice call
 */

public class GetFilterablesVariantGridOutputBuilder 
{	
	/**
	 * The same key is used by GetMultipleFilterableObjectInfoOutputBuilder, so both classes trace
	 * together.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
	private JsonBuilderFactory jsonOutputBuilderFactory;
	public GetFilterablesVariantGridOutputBuilder(){
		// A null configuration map gives a factory with default builder settings.
		jsonOutputBuilderFactory = Json.createBuilderFactory(null);
	}

	/**
	 * Fills and returns the top-level builder without building it, so the caller can still add
	 * members. Arrays follow the iteration order of the given maps, and a status other than
	 * "SUCCEEDED" yields only {"status": ..., "version": ...}. Exceptions are traced and rethrown
	 * unchanged.
	 */
	public JsonObjectBuilder getJsonBuilder_GetFilterablesVariantGrid(Context context,
			String version,
			String status,
			String modelPID,
			boolean bModelAttributesRequested,
			boolean bFeatureMask,
			boolean bOptionMask,
			Map<featureUsed, String[]> mapFeaturesAndOptionsUsed,
			Map<String, optionsSelected[][]> mapEffectivities,
			Map<String,classification> mapClassifications,
			Map<String ,String> mapXMLExpressions
			) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_GetFilterablesVariantGrid");

		JsonObjectBuilder jsonObjectBuilder = jsonOutputBuilderFactory.createObjectBuilder();
		ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
		try{
			//only if the status is success
			if(status.equals("SUCCEEDED")) {
				//Criterias
				if(mapFeaturesAndOptionsUsed!=null)
				{
					// The status comparison above is case-sensitive, so "succeeded" counts as a
					// failure and skips every section.
					JsonObjectBuilder jsonObject_Criterias = jsonOutputBuilderFactory.createObjectBuilder();
					jsonObject_Criterias.add("modelPID", modelPID);
					if(bModelAttributesRequested) {
						// Model attributes always come from the single-PID helper call, whatever
						// the list flag says.
						jsonObject_Criterias.add("modelAttributes", configWebServicesHelper.getObjectAttributes(context, modelPID));
					}
					JsonArrayBuilder arrayBuilder_Features = jsonOutputBuilderFactory.createArrayBuilder();
					// One option builder and one feature builder serve every iteration; each
					// build() call produces the object that is then appended to its array.
					JsonObjectBuilder jsonObject_Feature = jsonOutputBuilderFactory.createObjectBuilder();
					JsonObjectBuilder jsonObject_Option = jsonOutputBuilderFactory.createObjectBuilder();
					
					Map<String,JsonObject> jo_OptionAttributesMap = null;
					Map<String,JsonObject> jo_FeatureAttributesMap = null;

					// Attributes are fetched in bulk by list when the CFG_ACTIVATE_ATTR_BYLIST environment variable is set,
					// otherwise they are fetched one object at a time
					boolean isListApproachActive = null != System.getenv("CFG_ACTIVATE_ATTR_BYLIST");
					ConfigTrace.Trace(strTraceKey, "The flag to Get the attributes by list is active? " + isListApproachActive);


					// In list mode an attribute map stays null unless its mask is set, and it is
					// read below only under that same mask and flag.
					if(isListApproachActive){
						Set<String> setDistinctOptions = null;
						Set<String> setDistinctFeatures = null;

						if(bOptionMask || bFeatureMask){

							ConfigTrace.Trace(strTraceKey, "bOptionMask = "+bOptionMask+" bFeatureMask = "+bFeatureMask);

							// Sets drop repeats, so an option used by two features, for example O1
							// under both F1 and F2, is fetched once.
							setDistinctOptions = new HashSet<String>();
							setDistinctFeatures = new HashSet<String>();

							 Object obj;
							// Retrieving all the options and features without duplication

							for (Map.Entry<featureUsed, String[]> entry : mapFeaturesAndOptionsUsed.entrySet()){
								obj = entry.getKey();

								// Only the feature PID is collected here; exclusivity is read in
								// the second pass.
								String strCurrentFeatureID = ((featureUsed)obj)._featurePID;

								if(bOptionMask){
									String[] strArrayOpt = entry.getValue();
									for(String currentOption : strArrayOpt){
										setDistinctOptions.add(currentOption);
									}
								}

								if (bFeatureMask) {
									setDistinctFeatures.add(strCurrentFeatureID);
								}
							}

							if(bOptionMask){
								// Both bulk results are keyed by PID and looked up per option or
								// feature in the loop below.
								jo_OptionAttributesMap =  configWebServicesHelper.getObjectAttributes(context, new ArrayList<String>(setDistinctOptions));
							}
							
							if(bFeatureMask){
								jo_FeatureAttributesMap = configWebServicesHelper.getObjectAttributes(context, new ArrayList<String>(setDistinctFeatures));
							}


							// TRACES
							if(ConfigTrace.areTracesOn(strTraceKey)){
					
								// Printing list of options
								if(setDistinctOptions.isEmpty()){
									ConfigTrace.Trace(strTraceKey, "Options list is empty");
								}else{
									ConfigTrace.Trace(strTraceKey, "Unique list of options:-");
									Iterator<String> it = setDistinctOptions.iterator();
									while(it.hasNext()){
										ConfigTrace.Trace(strTraceKey," "+ it.next());
									}
								}

								// Printing list of features
								if(setDistinctFeatures.isEmpty()){
									ConfigTrace.Trace(strTraceKey, "Features list is empty");
								}else{
									ConfigTrace.Trace(strTraceKey, "Unique list of features:-");
									Iterator<String> it = setDistinctFeatures.iterator();
									while(it.hasNext()){
										ConfigTrace.Trace(strTraceKey," "+ it.next());
									}
								}
							
							
							}
							
						}

					}


					//loop on map based on Features
					Object objFeatureUsed;
					// Builds one feature object per map entry, reading attributes from the
					// prefetched maps in list mode. Otherwise it calls the helper once per option
					// and once per feature, so 3 features with 4 options each cost 15 calls when
					// both masks are set.
					for (Map.Entry<featureUsed, String[]> entry : mapFeaturesAndOptionsUsed.entrySet()) 
					{
						//Feature and its related options
						objFeatureUsed =entry.getKey();
						String featureID = ((featureUsed)objFeatureUsed)._featurePID;
						boolean isExclusive = ((featureUsed)objFeatureUsed)._isExclusive;
						String[] options =  entry.getValue();
						JsonArrayBuilder arrayBuilder_Options = jsonOutputBuilderFactory.createArrayBuilder();

						// A feature with no options gets "options": [].
						int ilength = options.length;
						for(int index_Opts=0;index_Opts<ilength;index_Opts++) 
						{
							jsonObject_Option.add("optionPID", options[index_Opts]);
							if(bOptionMask)
							{
								if(isListApproachActive){ 
									jsonObject_Option.add("optionAttributes", jo_OptionAttributesMap.get(options[index_Opts]));
								}else{
									jsonObject_Option.add("optionAttributes", configWebServicesHelper.getObjectAttributes(context, options[index_Opts]));
								}
								
							}
							//options array
							JsonObject jsonObjectOption = jsonObject_Option.build();
							arrayBuilder_Options.add(jsonObjectOption);
						}



						jsonObject_Feature.add("options", arrayBuilder_Options.build());	
						jsonObject_Feature.add("featurePID",featureID);
						// _isExclusive decides between the strings "Exclusive" and "NonExclusive".
						if(isExclusive){
							jsonObject_Feature.add("featureType", "Exclusive");
						}else{
							jsonObject_Feature.add("featureType", "NonExclusive");
						}
						
						if(bFeatureMask) {
							
							if(isListApproachActive){
								jsonObject_Feature.add("featureAttributes", jo_FeatureAttributesMap.get(featureID));
							}else{
								jsonObject_Feature.add("featureAttributes", configWebServicesHelper.getObjectAttributes(context, featureID));
							}
							
						}
						//feature array
						JsonObject jsonObjectFeature = jsonObject_Feature.build();
						arrayBuilder_Features.add(jsonObjectFeature);

					}
					jsonObject_Criterias.add("features", arrayBuilder_Features.build());

					JsonObject jsonObjectFeaturesAndOptions = jsonObject_Criterias.build();
					//Criterias
					jsonObjectBuilder.add("criterias", jsonObjectFeaturesAndOptions);
				}
				//Effectivities
				if(mapEffectivities!=null)
				{
					// Each map entry becomes {"effectivity": [...], "instancePID": key}. The outer
					// array is the OR of AND groups, so [[A, not B], [C]] reads as (A and not B)
					// or C, and each option is written as {"optionPID": ..., "isSelected": "YES"
					// or "NOT"}.
					JsonArrayBuilder jsonArrayEffectivities =  jsonOutputBuilderFactory.createArrayBuilder();
					JsonObjectBuilder jsonObjectEffectivities = jsonOutputBuilderFactory.createObjectBuilder();

					JsonObjectBuilder jsonObjectBuilderAndOperator = jsonOutputBuilderFactory.createObjectBuilder();
					JsonObjectBuilder jsonObjectBuilderOption = jsonOutputBuilderFactory.createObjectBuilder();
					//loop on map based on InputId
					for (Map.Entry<String, optionsSelected[][]> entry : mapEffectivities.entrySet()) 
					{
						String intputId = entry.getKey();
						optionsSelected[][] effectivities = entry.getValue();
						JsonArrayBuilder eff = jsonOutputBuilderFactory.createArrayBuilder();
						//effectivities array

						for (int index_effectivity = 0; index_effectivity < effectivities.length; index_effectivity++) 
						{
							JsonArrayBuilder AndEff = jsonOutputBuilderFactory.createArrayBuilder();
							//optionsSelection array

							for (int index_Options = 0 ;index_Options < effectivities[index_effectivity].length ;index_Options++) 
							{
								optionsSelected selectedOption = effectivities[index_effectivity][index_Options];

								jsonObjectBuilderOption.add("optionPID", selectedOption._optionPID);
								if(selectedOption._isNot)
									jsonObjectBuilderOption.add("isSelected", "NOT");
								else
									jsonObjectBuilderOption.add("isSelected", "YES");
								JsonObject jsonObjectOption = jsonObjectBuilderOption.build();
								//optionSelection array
								AndEff.add(jsonObjectOption);
							}

							jsonObjectBuilderAndOperator.add("optionSelection", AndEff.build());
							//Or array
							eff.add(jsonObjectBuilderAndOperator.build());
						}

						jsonObjectEffectivities.add("effectivity", eff.build());
						jsonObjectEffectivities.add("instancePID", intputId);

						//expressions array
						jsonArrayEffectivities.add(jsonObjectEffectivities.build());
					}
					jsonObjectBuilder.add("expressions", jsonArrayEffectivities.build());
				}

				//Classifications
				if(mapClassifications != null)
				{
					// One object per instance, holding its classification code and message.
					JsonArrayBuilder jsonArrayClassifications = jsonOutputBuilderFactory.createArrayBuilder();
					JsonObjectBuilder jsonObjectBuilderClassifications = jsonOutputBuilderFactory.createObjectBuilder();

					for (Map.Entry<String, classification> entry : mapClassifications.entrySet()) 
					{
						String intputId = entry.getKey();
						classification value = entry.getValue();
						jsonObjectBuilderClassifications.add("instancePID", intputId);
						// The code is written through toString, so its text form is what reaches
						// the JSON.
						jsonObjectBuilderClassifications.add("classificationCode", value._code.toString());
						jsonObjectBuilderClassifications.add("classificationMsg", value._message);
						jsonArrayClassifications.add(jsonObjectBuilderClassifications.build());

					}
					jsonObjectBuilder.add("classification", jsonArrayClassifications.build());

				}

				//XML expressions
				if(mapXMLExpressions != null)
				{
					JsonArrayBuilder jsonArrayXMLExpressions = jsonOutputBuilderFactory.createArrayBuilder();
					JsonObjectBuilder jsonObjectBuilderXMLExpressions = jsonOutputBuilderFactory.createObjectBuilder();

					for (Map.Entry<String, String> entry : mapXMLExpressions.entrySet()) 
					{
						String intputId = entry.getKey();
						String xmlExpression = entry.getValue();
						jsonObjectBuilderXMLExpressions.add("instancePID", intputId);
						jsonObjectBuilderXMLExpressions.add("xmlExpression", xmlExpression);
						// Adding the object builder itself makes the array builder build it into
						// an object at this point.
						jsonArrayXMLExpressions.add(jsonObjectBuilderXMLExpressions);

					}
					jsonObjectBuilder.add("xmlExpression", jsonArrayXMLExpressions.build());
				}

			}
			// Added after the sections, so these two members come last in the object's insertion
			// order.
			jsonObjectBuilder.add("status", status);
			jsonObjectBuilder.add("version",version);

		}catch (Exception ex) {
			ConfigTrace.Trace(strTraceKey, "Exception : GetFilterablesVariantGridOutputBuilder.getJsonBuilder_GetFilterablesVariantGrid - "+ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonObjectBuilder;
	}


}
