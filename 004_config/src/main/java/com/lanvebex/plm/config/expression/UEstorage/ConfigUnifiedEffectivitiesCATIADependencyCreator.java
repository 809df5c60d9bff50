/*
 * Prepares and saves dependencies between instances and the criteria their unified effectivities
 * use. prepareData walks each instance with data, recording its new compiled binaries and, for an
 * instance whose CRUD attribute is Update, rebuilding its old effectivity from stored attributes
 * of the instance and of one of its couples. Along the way it collects every model and revision
 * family PID, criteria UUID and impacting criterion into sets, then loads them through a partial
 * dictionary loader bound to the shared criteria map. createDependencies runs prepareData and then
 * internalCreateDependencies, which reads the filled map and instance PID list to save impacting
 * dependencies and then start a save job.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.util.ConfigJob;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

public class ConfigUnifiedEffectivitiesCATIADependencyCreator{

	/** trace values */
	private static final String LOGGER = "ConfigExpressionModeler";
	/**
	 * Used only for the trace around createDependencies.
	 */
	private static final String LOGGERPCS = "CfgImmutabilityChecks";
	
	/**
	 * Holds no state; the constructor only emits trace entry and exit.
	 */
	public ConfigUnifiedEffectivitiesCATIADependencyCreator(){
		
		ConfigTrace.TraceIn(LOGGER, "ConfigUnifiedEffectivitiesCATIADependencyCreator");
				
		ConfigTrace.TraceOut(LOGGER);		
		
	}
	
	public void createDependencies(Context boCtx, 
			 Map<String, Map<String, Object>> oldInstanceAttrMap,
			 Map<String, Map<String, Object>> oldCoupleAttrMap,
			 Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceDataMaps
			 ) throws Exception{
		
		ConfigTrace.TraceIn(LOGGERPCS, "createDependencies");
		StringList listOfInstancePID = new StringList();
		ConfigPartialLoaderUnifiedEffCriteriaMap unifiedEffCriteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
		// listOfInstancePID and unifiedEffCriteriaMap are output parameters filled here, so they
		// must be complete before internalCreateDependencies reads them.
		prepareData(boCtx, oldInstanceAttrMap, oldCoupleAttrMap, instanceDataMaps, listOfInstancePID, unifiedEffCriteriaMap);
		internalCreateDependencies(boCtx, listOfInstancePID, unifiedEffCriteriaMap);
		ConfigTrace.TraceOut(LOGGERPCS);	
	}
	
	private void prepareData(Context boCtx, 
			 Map<String, Map<String, Object>> oldInstanceAttrMap,
			 Map<String, Map<String, Object>> oldCoupleAttrMap,
			 Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceDataMaps,
			 StringList listOfInstancePID,
			 ConfigPartialLoaderUnifiedEffCriteriaMap unifiedEffCriteriaMap
			 ) throws Exception{
		
		ConfigTrace.TraceIn(LOGGER, "prepareData");
		
		// Maps each processed PID to itself and goes to setOldInstanceData, so it lists every
		// instance with data, including those without rebuilt old data.
		Map<String, String> instanceMap = new HashMap<String,String>();
		Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> oldInstanceDataMap = new HashMap<String,IConfigEngineEffectivityServices.EffectivityCfgData>();
		Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> newInstanceDataMap = new HashMap<String,IConfigEngineEffectivityServices.EffectivityCfgData>();
		
		// These sets merge PIDs and UUIDs from all instances and from both old and new data, so
		// each one is passed to the loader once.
		Set<String> dictionaryPIDSet = new HashSet<String>();
		Set<String> criteriaUUIDSet = new HashSet<String>();
		Set<String> impactingCriteriaSet = new HashSet<String>();
		
		for(String instancePID : instanceDataMaps.keySet()){
			
			ConfigUnifiedEffectivitiesInstanceData instanceData = instanceDataMaps.get(instancePID);
			// An entry with null data is skipped completely: it joins neither the PID list nor any
			// map, so no dependencies are handled for it.
			if(null != instanceData){
				ConfigTrace.Trace(LOGGER,"");
				ConfigTrace.Trace(LOGGER, "found instance " + instancePID);

				instanceMap.put(instancePID, instancePID);
				listOfInstancePID.add(instancePID);
				
				// Null binaries mean the effectivity was unset; the instance still gets a null
				// entry in the new data map to record that empty state.
				IConfigEngineEffectivityServices.EffectivityCfgData effectivitiesData = instanceData.getBinaries();
				if(null != effectivitiesData){
					ConfigTrace.Trace(LOGGER,"the new binaries are not null");
					newInstanceDataMap.put(instancePID, effectivitiesData);
					if(null != effectivitiesData.listOfOrderedImpactingCriteria &&
							effectivitiesData.listOfOrderedImpactingCriteria.size() > 0){
						impactingCriteriaSet.addAll(effectivitiesData.listOfOrderedImpactingCriteria);
					}
					
					// Prepare data from effectivities criteria data
					for ( int i = 0; i < effectivitiesData.coupleToModelToExpressionData.size(); i++) {
						// Holds one list per couple, each list holding expression data; every
						// non-null entry adds its model and revision family PIDs to the dictionary
						// set and its variant and evolution criteria to the criteria set.
						List<IConfigEngineEffectivityServices.ExpressionData> currentExpressionDataList = effectivitiesData.coupleToModelToExpressionData.get(i);
						if((null != currentExpressionDataList) &&
								currentExpressionDataList.size() > 0 )
						{ 
							for ( int j = 0; j < currentExpressionDataList.size(); j++) {
								IConfigEngineEffectivityServices.ExpressionData currentExpressionData = currentExpressionDataList.get(j);
								if(null != currentExpressionData){
								
									// Model
									// If modelPID is null, no model can be identified or used
									if(null != currentExpressionData.modelPID){
										dictionaryPIDSet.add(currentExpressionData.modelPID);
									}
									
									// xRevisionFamilyPID
									// If xRevisionFamilyPID is null, no xRevision can be identified or used
									if(null != currentExpressionData.xRevisionFamilyPID){
										dictionaryPIDSet.add(currentExpressionData.xRevisionFamilyPID);
									}
							
									// Variant OCC
									if((null != currentExpressionData.variant_listOfOrderedCriteriaUUID) &&
											currentExpressionData.variant_listOfOrderedCriteriaUUID.size() > 0)
									{
										criteriaUUIDSet.addAll(currentExpressionData.variant_listOfOrderedCriteriaUUID);										
									}

									// Evolution OCC
									if((null != currentExpressionData.evolution_listOfOrderedCriteriaUUID) &&
											currentExpressionData.evolution_listOfOrderedCriteriaUUID.size() > 0)
									{
										criteriaUUIDSet.addAll(currentExpressionData.evolution_listOfOrderedCriteriaUUID);											
									}
								}
							}
						}		
					}
					
				} else {					
					ConfigTrace.Trace(LOGGER,"the new binaries are null (unset)");
					newInstanceDataMap.put(instancePID, null);
				}
				
				// Get the old values from attributes in case of update
				Map<String, Object> instanceAttrMap = oldInstanceAttrMap.get(instancePID);
				if(null != instanceAttrMap){
					// Only Update rebuilds old data; Create and Delete are just traced, and a
					// missing or other CRUD value does nothing.
					String crudValue = getAttributeValue("CRUD", instanceAttrMap);
					if(null != crudValue ){
						
						if(crudValue.equalsIgnoreCase("Create")){
							ConfigTrace.Trace(LOGGER, "instance " + instancePID + " is created, no old effectivity");
						} else if(crudValue.equalsIgnoreCase("Delete")){
							ConfigTrace.Trace(LOGGER, "instance " + instancePID + " is deleted, all dependencies will be deleted automatically");
						} else if(crudValue.equalsIgnoreCase("Update")){
							ConfigTrace.Trace(LOGGER, "instance " + instancePID + " is updated");
							
							// In case of update we rebuild the old unified dependency 
							String oldCompiledForm = getAttributeValue("OldCompiledForm", instanceAttrMap);
							// Without an old compiled form no old effectivity is built, so the
							// instance has no entry in the old data map.
							if(null != oldCompiledForm){
								
								String oldImpactingCriteria = getAttributeValue("OldImpactingCriteria", instanceAttrMap);
								
								Set<String> couplePIDSet = instanceData.getCouplePIDs();
								if(null != couplePIDSet && couplePIDSet.size() > 0){
									// Only one couple is read, the first the set's iterator
									// yields, so the rebuilt old effectivity holds exactly one
									// couple with one expression.
									String couplePID = couplePIDSet.iterator().next();
									Map<String, Object> coupleAttrMap = oldCoupleAttrMap.get(couplePID);
									if(null != coupleAttrMap){
										
										String modelPID = getAttributeValue("OldModelPID", coupleAttrMap);
										String variantExpressionBinary = getAttributeValue("OldVariantExprBinary", coupleAttrMap);
										String variantOrderedCriteria = getAttributeValue("OldVariantOrderedCriteria", coupleAttrMap);
										String xRevisionFamilyPID = getAttributeValue("OldContextPID", coupleAttrMap);
										String evolutionExpressionBinary = getAttributeValue("OldEvolutionExprBinary", coupleAttrMap);
										String evolutionOrderedCriteria = getAttributeValue("OldEvolutionOrderedCriteria", coupleAttrMap);
										
										IConfigEngineEffectivityServices.ExpressionData expressionData = new IConfigEngineEffectivityServices.ExpressionData(); 
										
										if(null != evolutionExpressionBinary){
											expressionData.evolutionExpressionBinary = evolutionExpressionBinary;
										}
										
										if(null != evolutionOrderedCriteria){
											// Stored criteria are comma separated, so "a,b"
											// becomes the list [a, b]; adding them to the criteria
											// set too means criteria referenced only by the old
											// effectivity are also loaded.
											expressionData.evolution_listOfOrderedCriteriaUUID = ConfigUtil.split(evolutionOrderedCriteria,",");
											criteriaUUIDSet.addAll(ConfigUtil.split(evolutionOrderedCriteria, ","));
										}
										
										if(null != variantExpressionBinary){
											expressionData.variantExpressionBinary = variantExpressionBinary;
										}
										
										if(null != variantOrderedCriteria){
											expressionData.variant_listOfOrderedCriteriaUUID = ConfigUtil.split(variantOrderedCriteria,",");
											criteriaUUIDSet.addAll(ConfigUtil.split(variantOrderedCriteria, ","));
										}
										
										if(null != modelPID){
											expressionData.modelPID = modelPID;
											dictionaryPIDSet.add(modelPID);
										}
										
										if(null != xRevisionFamilyPID){
											expressionData.xRevisionFamilyPID = xRevisionFamilyPID;
											dictionaryPIDSet.add(xRevisionFamilyPID);
										}
									
										// The rebuilt old expression is always marked
										// CoupleToKeep.
										expressionData.exprDataStatus = IConfigEngineEffectivityServices.coupleStatus.CoupleToKeep;
										
										List<List<IConfigEngineEffectivityServices.ExpressionData>> coupleToModelToExpressionData = new ArrayList<List<IConfigEngineEffectivityServices.ExpressionData>>();
										List<IConfigEngineEffectivityServices.ExpressionData> modelToExpressionData = new ArrayList<IConfigEngineEffectivityServices.ExpressionData>();
										modelToExpressionData.add(expressionData);
										coupleToModelToExpressionData.add(modelToExpressionData);
										
										IConfigEngineEffectivityServices.EffectivityCfgData oldEffectivit = null;
										// A missing old impacting criteria attribute gives a null
										// list rather than an empty one.
										if(null != oldImpactingCriteria){
											oldEffectivit = new IConfigEngineEffectivityServices.EffectivityCfgData(oldCompiledForm, ConfigUtil.split(oldImpactingCriteria,","), coupleToModelToExpressionData);											
											impactingCriteriaSet.addAll(ConfigUtil.split(oldImpactingCriteria, ","));
										} else {
											oldEffectivit = new IConfigEngineEffectivityServices.EffectivityCfgData(oldCompiledForm, null, coupleToModelToExpressionData);
										}
										
										oldInstanceDataMap.put(instancePID, oldEffectivit);
									}
								}								
							}
						}
					}
				}				
			}			
		}
		
		// Set old values in map
		unifiedEffCriteriaMap.setOldInstanceData(instanceMap, oldInstanceDataMap);
		
		// Load the criteria
		// We create a partial dictionary loader with a partial map
		ConfigPartialDictionaryLoader partialDictionaryLoader = new ConfigPartialDictionaryLoader(false, true, false);
		partialDictionaryLoader.activateInstanceCriteriaMap(unifiedEffCriteriaMap);
		
		IConfigExpressionServices.ExpressionContext expressionContext = new IConfigExpressionServices.ExpressionContext();
		List<String> listOfDictionaryPID = new ArrayList<String>();
		listOfDictionaryPID.addAll(dictionaryPIDSet);		
		// A single expression carrying the union of all criteria, impacting criteria and
		// dictionaries, so one computePartialExpressionContext call covers every instance, old and
		// new.
		IConfigExpressionServices.ExpressionCfgData newExpr = new IConfigExpressionServices.ExpressionCfgData();		
		newExpr.listOfOrderedCriteriaUUID.addAll(criteriaUUIDSet);
		newExpr.listOfOrderedImpactingCriteria.addAll(impactingCriteriaSet);
		newExpr.listOfOrderedCriteriaDictionaries.addAll(dictionaryPIDSet);
		partialDictionaryLoader.computePartialExpressionContext(boCtx, expressionContext, null, newExpr, listOfDictionaryPID);
		
		unifiedEffCriteriaMap.setNewInstanceData(newInstanceDataMap);
		
		ConfigTrace.TraceOut(LOGGER);		
	}
	
	/**
	 * Returns the value only when it is stored as a String; a missing key or any other type gives
	 * null, which the callers treat as absent.
	 */
	private String getAttributeValue(String attributeName, Map<String,Object> attributeMap) throws Exception{
		
		String value = null;
		Object object = attributeMap.get(attributeName);
		if( null != object && object instanceof String){
			value = (String)object;
			ConfigTrace.Trace(LOGGER, "attribute name : " + attributeName + " value : " + value);
		}
		
		return value;
	}
	
	/**
	 * The two steps run in order and each traces and rethrows any exception, so a failure in the
	 * impacting step means the save job is never started.
	 */
	private void internalCreateDependencies(Context boCtx, StringList listOfInstancePID, 
			ConfigPartialLoaderUnifiedEffCriteriaMap unifiedEffCriteriaMap
			) throws Exception{
	
		ConfigTrace.TraceIn(LOGGER, "internalCreateDependencies");
		
		ConfigTrace.Trace(LOGGER,"Saving the impacting criteria dependencies");
		try{
			ConfigUnifiedEffectivitiesDependencies configUnifiedEffectivitiesDependencies = new ConfigUnifiedEffectivitiesDependencies();
			configUnifiedEffectivitiesDependencies.manageImpactingDependencies( boCtx, listOfInstancePID, unifiedEffCriteriaMap);
		} catch(Exception ex){
			ConfigTrace.Trace(LOGGER,"an error occurred during manageImpactingDependencies");
			ConfigTrace.Trace(LOGGER,"exception : " + ex);
			throw ex;
		}

		
		ConfigTrace.Trace(LOGGER,"Saving the dependencies using a JOB");
		try	{
			// The job gets the same criteria map and instance PID list that the impacting step
			// used, passed under these two keys.
			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put( "unifiedEffCriteriaMap", (Object)unifiedEffCriteriaMap);
			objectMap.put( "listOfInstancePID", (Object)listOfInstancePID);
			ConfigJob saveDependenciesJob	= new ConfigJob( "ConfigurationSaveDependencies", "saveDependencies", objectMap );
			saveDependenciesJob.setTitle("ConfigurationSaveDependenciesJob");
			saveDependenciesJob.setDescription("saving dependencies of unified effectivities");
			
			// run returns the job's name, which is only traced here.
			String jobName = saveDependenciesJob.run(boCtx);
			ConfigTrace.Trace( LOGGER,"job name : " + jobName);
		}
		catch(Exception ex){
			ConfigTrace.Trace(LOGGER,"an error occurred during saveDependencies");
			ConfigTrace.Trace(LOGGER,"exception : " + ex);
			throw ex;
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}	
}
