/*
 * Keeps effectivity-criteria dependency connections in the database in step with criteria changes.
 * For each dependency relationship PID, the criteria marked toCreate or toDelete are resolved into
 * ConfigNavERDependencyData targets, and all deletions run before any creation. Deletion asks the
 * database for the connections already hanging from each dependency, reads their TargetPID
 * attribute, matches it against the targets to remove and disconnects only the matches. Creation
 * issues one MQL add connection per target. The two public entry points set the
 * manageImpactingCriteria field, which every later step reads to choose between the
 * EffectivityImpactingCriteria and EffectivityExprCriteria relationship and attribute names.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.plm.config.expression.storage.ConfigNavERDependencyData;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderCriteriaData;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderCriteriaStatus;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

public class ConfigUnifiedEffectivitiesDependencies {

	/**
	 * MQL template: $1 relationship type, $2 and $3 the dependency PID used as both fromrel and
	 * torel, $4/$5 TargetPID attribute name and value, $6/$7 TargetType attribute name and value,
	 * $8 the selectable, $9 the dump separator.
	 */
	private  String sCmdEUfromreltorel        = "add connection $1 fromrel $2 torel $3 $4 $5 $6 $7 select $8 dump $9" ;
	/**
	 * Instance state set by each public entry point before any work. Because it is a field, two
	 * calls on the same instance must not overlap or they would mix relationship names.
	 */
	private boolean manageImpactingCriteria   = false                ; 
	
	public ConfigUnifiedEffectivitiesDependencies() {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesDependencies");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Regular criteria: the criteria-data map is passed so that each criterion can be resolved to
	 * a model or model item target.
	 */
	public void manageDependencies(Context context, StringList iDependencies, ConfigPartialLoaderUnifiedEffCriteriaMap iCriteriaMap) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "manageDependencies");
		manageImpactingCriteria = false ;
		manageInternalDependencies(context                                                                     
				                 , iDependencies                                                              
				                 , iCriteriaMap.getListOfCriteriaPerInstance()                                                               
				                 , iCriteriaMap.getListOfCriteriaData());
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Impacting criteria: the criteria-data map is null, so every toCreate or toDelete criterion
	 * becomes a "Change Action" target using its own physical ID.
	 */
	public void manageImpactingDependencies(Context context, StringList iDependencies, ConfigPartialLoaderUnifiedEffCriteriaMap iCriteriaMap) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "manageImpactingDependencies");
		manageImpactingCriteria = true ;
		manageInternalDependencies(context                                                                     
                ,iDependencies                                                                
                ,iCriteriaMap.getListOfImpactingCriteriaPerInstance()                         
                ,null);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
    
	/**
	 * Builds per-dependency create and delete lists. A dependency PID that is absent from the
	 * per-instance map, or that yields no qualifying criteria, gets no entry in either map.
	 */
	private void manageInternalDependencies(Context context                                                                     
			                                 ,StringList iDependencies                                                                
			                                 ,Map<String, HashSet<ConfigPartialLoaderCriteriaData> > iListOfCriteriaPerInstance             
			                                 ,Map<String, Object > iListOfCriteriaData) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "manageInternalDependencies");
		Map<String, List<ConfigNavERDependencyData>> dependenciesToCreate       = new HashMap<String, List<ConfigNavERDependencyData>>() ;
		Map<String, List<ConfigNavERDependencyData>> dependenciesToDelete       = new HashMap<String, List<ConfigNavERDependencyData>>() ;
		
		int size = iDependencies.size() ;
		for (int i = 0 ; i < size ; i++) {
			String dependencyPID = iDependencies.get(i) ;
			List<ConfigNavERDependencyData> currentDependenciesToCreate = new ArrayList<ConfigNavERDependencyData>();
			List<ConfigNavERDependencyData> currentDependenciesToDelete = new ArrayList<ConfigNavERDependencyData>();
			Set<ConfigPartialLoaderCriteriaData> listOfChanges = iListOfCriteriaPerInstance.get(dependencyPID) ;
			if (listOfChanges != null) {
			Iterator<ConfigPartialLoaderCriteriaData> iterator =  listOfChanges.iterator() ;
				while (iterator.hasNext()) {
					ConfigPartialLoaderCriteriaData currentCriteria = iterator.next() ;
					if (currentCriteria != null) {
						// Criteria with any other status are skipped.
						if (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toDelete || currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toCreate) {
							ConfigNavERDependencyData data = new ConfigNavERDependencyData() ;
							boolean addDependency = false ;
							ConfigTrace.Trace("ConfigExpressionModeler", "currentCriteria.physicalID : " + currentCriteria.physicalID);
							if (iListOfCriteriaData == null) {
								data.EffUsageTarget = currentCriteria.physicalID ;
								data.EffUsageTargetType = "Change Action" ;
								addDependency = true ;
							} else {
								// A criterion whose physical ID is missing from the map or maps to
								// another type leaves addDependency false and is dropped.
								Object currentObject = iListOfCriteriaData.get(currentCriteria.physicalID) ;
								if (currentObject != null && currentObject instanceof modelData) {
									// dependency with a Model
									modelData currentModel = (modelData)currentObject ;
									data.EffUsageTarget = currentModel.modelPID  ;
									data.EffUsageTargetType = currentModel.modelRealType   ;
									// Only real Models become targets; the other case is an
									// xRevision master.
									if (currentModel.isModel) {
										ConfigTrace.Trace("ConfigExpressionModeler", "found a Model");
										addDependency = true ;
									} else {
										ConfigTrace.Trace("ConfigExpressionModeler", "found a " + xRevisionStrings.masterType + " - ignore, those objects will not be deleted anyway");
										addDependency = false ;
									}
								} else if (currentObject != null && currentObject instanceof modelItemData) {
									// dependency with a model item
									modelItemData currentItem = (modelItemData)currentObject ;
									data.EffUsageTargetType = currentItem.itemRealType   ;
									if (currentItem.itemType.equals("Configuration Feature")) {
										// Configuration Features are ignored
										addDependency = false ;
										ConfigTrace.Trace("ConfigExpressionModeler", "found a Configuration Feature");
									} else if (currentItem.itemType.equals("Configuration Option")) { 
										// Configuration Option : target the feature/option link
										data.EffUsageTarget = currentItem.CFCOLinkPID   ;
										data.EffUsageBusObj = false                     ;
										ConfigTrace.Trace("ConfigExpressionModeler", "found a Configuration Option");
										addDependency = true ;
									} else {
									// any other item type : target the item itself
									data.EffUsageTarget = currentItem.itemPID       ;
									ConfigTrace.Trace("ConfigExpressionModeler", "found a " + currentItem.itemType + " with PID : " + data.EffUsageTarget);
									addDependency = true ;
									}
								}
							}
							// Status is already limited to toDelete or toCreate, so each resolved
							// criterion lands in exactly one of the two lists.
							if (addDependency == true) {
								if (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toDelete) {
									currentDependenciesToDelete.add(data);
									continue;
								}
								if (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toCreate) {
									currentDependenciesToCreate.add(data);
								}
							}
						}
					}
				}
			}
			// Only non-empty lists are recorded, so later steps see only dependencies with real
			// work.
			if (currentDependenciesToCreate.size() > 0) {
				dependenciesToCreate.put(dependencyPID, currentDependenciesToCreate) ;
			}
			if (currentDependenciesToDelete.size() > 0) {
				dependenciesToDelete.put(dependencyPID, currentDependenciesToDelete) ;
			}
		}
		
		// Deletion always runs before creation, and both use the manageImpactingCriteria value set
		// by the entry point.
		findAndDeleteDependencies (context
				                   , dependenciesToDelete);
		
		createDependencies(context                                                                     
                           ,dependenciesToCreate);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	private void findAndDeleteDependencies (Context context
			                                , Map<String, List<ConfigNavERDependencyData>> iDependenciesToDelete ) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "findAndDeleteDependencies");
		// Maps each existing connection physical id back to the dependency PID it hangs from.
		Map<String, String> physicalIDtoDepIDs              = new  HashMap<String, String>()              ; 
		StringList listOfPhysicalIds                       = new StringList()                       ;
		// Per dependency, target PID to data; two entries with the same target keep only the last
		// one.
		Map<String, HashMap<String,ConfigNavERDependencyData> > dependenciesToDeletePerDependencies  = new  HashMap<String, HashMap<String,ConfigNavERDependencyData> >()     ; 
	    // Builds the selectable "frommid[<relationship>].physicalid", which lists connections
	    // whose from side is the dependency relationship.
	    StringBuffer  fromListOfCriteria = new StringBuffer();
		fromListOfCriteria.append("frommid[") ;
		if (manageImpactingCriteria) {
			fromListOfCriteria.append("EffectivityImpactingCriteria");
		} else {
			fromListOfCriteria.append("EffectivityExprCriteria");
		}
		fromListOfCriteria.append("].");
		for(  Map.Entry< String,List<ConfigNavERDependencyData> > entry  : iDependenciesToDelete.entrySet())
		  {
		    String currentDependencyPID = entry.getKey() ;
		    List<ConfigNavERDependencyData> listOfCurrentDepDataToDelete = entry.getValue() ; 
		    if (listOfCurrentDepDataToDelete != null) {
		    	HashMap<String,ConfigNavERDependencyData> currentDepMap = new HashMap<String,ConfigNavERDependencyData>() ;
		    	int sizeOfCurrentList = listOfCurrentDepDataToDelete.size() ;
		    	for (int i = 0 ; i < sizeOfCurrentList ; i++) {
		    		ConfigNavERDependencyData currentDepData =  listOfCurrentDepDataToDelete.get(i) ;
		    		if (currentDepData != null) {
		    			currentDepMap.put(currentDepData.EffUsageTarget, currentDepData) ;
		    		}
		    	}
		    	dependenciesToDeletePerDependencies.put(currentDependencyPID, currentDepMap) ;
		    }
		    // The result is a "|"-separated list of connection physical ids.
		    String sResult       =  MqlUtil.mqlCommand(context,"print connection $1 select $2 dump $3", new String[]{currentDependencyPID ,fromListOfCriteria.toString() + "physicalid" , "|"});
		    ConfigTrace.Trace("ConfigExpressionModeler", "print connection $1 select $2 dump $3 with "+   currentDependencyPID + " % " + fromListOfCriteria.toString() + "physicalid");
			ConfigTrace.Trace("ConfigExpressionModeler", "sResult : " + sResult);
			Map<String,ConfigNavERDependencyData> DependencyDataMap    = new HashMap<String,ConfigNavERDependencyData>()    ;// Map<EffUsageTarget<->DepData> 
		    if (sResult != null && sResult.length() > 0) {
				StringTokenizer st = new StringTokenizer(sResult, "|");
				while (st.hasMoreTokens()) {
					String currentPhysicalId = st.nextToken() ;
					// Only tokens of exactly 32 characters are taken as physical ids; any other
					// token is ignored.
					if (currentPhysicalId != null && currentPhysicalId.length() == 32) {
						listOfPhysicalIds.add(currentPhysicalId) ;
						physicalIDtoDepIDs.put(currentPhysicalId, currentDependencyPID) ;
					}
				}
			}
		  }
		
		// If no existing connection was found, nothing is read or deleted.
		if (listOfPhysicalIds.size() > 0) {
	    	String[] listOfPhysicalIdsArray = listOfPhysicalIds.toArray(new String[0])  ;  
	    	ConfigTrace.Trace("ConfigExpressionModeler", "number of relationshipPIDs : " + listOfPhysicalIdsArray.length);
	    	StringList relSel = new StringList();
	    	relSel.add("physicalid");
	    	if (manageImpactingCriteria) {
	    		relSel.add("attribute[EffectivityImpactingCriteria.TargetPID]");
	    		relSel.add("attribute[EffectivityImpactingCriteria.TargetType]");
	    	} else {
	    		relSel.add("attribute[EffectivityExprCriteria.TargetPID]");
	    		relSel.add("attribute[EffectivityExprCriteria.TargetType]");
	    	}
	    	// One batch read returns the physical id, TargetPID and TargetType of every found
	    	// connection.
	    	RelationshipWithSelectList objList = Relationship.getSelectRelationshipData(context,listOfPhysicalIdsArray,relSel);
	    	int sizeOfPhysical = objList.size() ;
	    	for (int i = 0 ; i < sizeOfPhysical ; i++) {
	    		RelationshipWithSelect currentDepData = (RelationshipWithSelect) objList.getElement(i) ;
	    		String physicalID = currentDepData.getSelectData("physicalid");
	    		String effCriteriaTargetPID =null ;
	    		String effCriteriaTargetType=null ;
	    		if (manageImpactingCriteria) {
	    			effCriteriaTargetPID = currentDepData.getSelectData("attribute[EffectivityImpactingCriteria.TargetPID]"); 
		    		effCriteriaTargetType = currentDepData.getSelectData("attribute[EffectivityImpactingCriteria.TargetType]"); 
		    	} else {
		    		effCriteriaTargetPID = currentDepData.getSelectData("attribute[EffectivityExprCriteria.TargetPID]"); 
		    		effCriteriaTargetType = currentDepData.getSelectData("attribute[EffectivityExprCriteria.TargetType]"); 
		    	}
	    		ConfigTrace.Trace("ConfigExpressionModeler", "dependency PID : " + physicalID);
	    		ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to pid      : " + effCriteriaTargetPID);
	    		ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to type     : " + effCriteriaTargetType);
	    		// Match chain: connection, then its dependency, then the target PID in that
	    		// dependency's map. Connections with no matching data are left in place.
	    		String depID = physicalIDtoDepIDs.get(physicalID) ;
	    		if (depID != null) {
	    		HashMap<String,ConfigNavERDependencyData>  listOfDepToDelete = dependenciesToDeletePerDependencies.get(depID) ;
	    		if (listOfDepToDelete != null && effCriteriaTargetPID != null && !effCriteriaTargetPID.isEmpty()) {
	    			ConfigNavERDependencyData currentDepDataToDelete = listOfDepToDelete.get(effCriteriaTargetPID) ;
	    			if (currentDepDataToDelete != null) {
	    				// The connection id is stored in the shared data object, which also sits
	    				// in the caller's lists; deleteOldDependencies picks it up from there.
	    				currentDepDataToDelete.EffUsagePID = physicalID ; 
	    				ConfigTrace.Trace("ConfigExpressionModeler", "updating existing dependency to delete (tophysicalid) : " + currentDepDataToDelete.toString());
	    			}
	    		}
	    		}
	    	}
	    	// The original map is passed, because its list entries are the same objects just
	    	// updated through currentDepMap.
	    	deleteOldDependencies(context,iDependenciesToDelete) ;
		}

		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Two passes: count the entries that have an EffUsagePID, then fill an array of exactly that
	 * size. Example: lists of 3 and 1 entries, of which 2 and 1 have a PID, give an array of
	 * length 3.
	 */
	private void deleteOldDependencies(Context context, Map<String, List<ConfigNavERDependencyData>>  iDependenciesDataToDelete ) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteOldDependencies");
		int nbOfDeps = 0 ;
		if (iDependenciesDataToDelete != null) {
			for (List<ConfigNavERDependencyData> value:iDependenciesDataToDelete.values()){
			     if (value != null) {
			        int currentSize = value.size() ;
			        if (currentSize > 0) {
			        	for (int i = 0 ; i < currentSize ; i ++) {
			        		ConfigNavERDependencyData pData = value.get(i) ;
			        		if (pData.EffUsagePID != null && !pData.EffUsagePID.isEmpty()) {
			        			nbOfDeps += 1 ; 
			        		}
			        	}
			        }
			     }
			}
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to delete : " + nbOfDeps);
		
		// Zero matched connections means no disconnect call is made.
		if (nbOfDeps > 0) {
			String[] dependenciesToDelete  = new String[nbOfDeps] ; 
			int index = 0 ;
			for(String key:iDependenciesDataToDelete.keySet()){
			    List<ConfigNavERDependencyData> currentList = iDependenciesDataToDelete.get(key) ;
			    if (currentList != null) {
			    	int size = currentList.size() ;
			    	if (size > 0) {
			    		for (int i = 0 ; i < size ; i++) {
			    			ConfigNavERDependencyData pData = currentList.get(i) ;
			        		if (pData.EffUsagePID != null && !pData.EffUsagePID.isEmpty()) {
			        			dependenciesToDelete[index] = pData.EffUsagePID ;
			        			index += 1 ; 
			        		}
			    		}
			    	}
			    }
			}
			deleteDependencies(context, dependenciesToDelete) ; 
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	private void deleteDependencies(Context context, String[] iDependenciesToDelete )  throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteDependencies");
		if (iDependenciesToDelete != null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to delete : " + iDependenciesToDelete.length);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "no dependency to delete");
		}
		if (iDependenciesToDelete != null) {
			// Sets MX_ALLOW_EFFECTIVITY_USAGE_DELETE to "true" on the context before
			// disconnecting; this method does not reset it afterwards.
			PropertyUtil.setRPEValue(context, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);
			DomainRelationship.disconnect(context, iDependenciesToDelete, false);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * For each dependency PID, one connection is created per target, with the dependency as both
	 * fromrel and torel and the target recorded only in the TargetPID and TargetType attributes.
	 * The returned physical id is only traced.
	 */
	private void createDependencies(Context context                                                                     
            ,Map<String, List<ConfigNavERDependencyData> > iDependenciesData) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");
		for(  Map.Entry< String,List<ConfigNavERDependencyData> > entry  : iDependenciesData.entrySet())
		{
		  String currentPID = entry.getKey() ;
		  List<ConfigNavERDependencyData> listOfenfConnectionsForCurrentPID = entry.getValue() ;
		  ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to create for instance " + currentPID + " : " + listOfenfConnectionsForCurrentPID.size());
		  Iterator<ConfigNavERDependencyData> iterator = listOfenfConnectionsForCurrentPID.iterator() ;
		  while (iterator.hasNext()) {
			  ConfigNavERDependencyData currentData = iterator.next() ;
			  // The relationship and attribute names follow the flag set by the entry point,
			  // matching the names the delete step searched.
			  if (manageImpactingCriteria) {
				  ConfigTrace.Trace("ConfigExpressionModeler", "- rel. executing " + sCmdEUfromreltorel                                        + " with " + "EffectivityImpactingCriteria % " +   currentPID + " % " + currentPID + " % EffectivityImpactingCriteria.TargetPID % " + currentData.EffUsageTarget + " % " + "EffectivityImpactingCriteria.TargetType % " + currentData.EffUsageTargetType) ;
				  ConfigTrace.Trace("ConfigExpressionModeler", "- rel. result : " + MqlUtil.mqlCommand(context,sCmdEUfromreltorel, new String[]{"EffectivityImpactingCriteria", currentPID ,currentPID ,"EffectivityImpactingCriteria.TargetPID" ,currentData.EffUsageTarget,"EffectivityImpactingCriteria.TargetType",currentData.EffUsageTargetType,"physicalid", "|"}));
			  } else {
				  ConfigTrace.Trace("ConfigExpressionModeler", "- rel. executing " + sCmdEUfromreltorel                                        + " with " + "EffectivityExprCriteria % " +   currentPID + " % " + currentPID + " % EffectivityExprCriteria.TargetPID % " + currentData.EffUsageTarget + " % " + "EffectivityExprCriteria.TargetType % " + currentData.EffUsageTargetType) ;
				  ConfigTrace.Trace("ConfigExpressionModeler", "- rel. result : " + MqlUtil.mqlCommand(context,sCmdEUfromreltorel, new String[]{"EffectivityExprCriteria", currentPID ,currentPID ,"EffectivityExprCriteria.TargetPID" ,currentData.EffUsageTarget,"EffectivityExprCriteria.TargetType",currentData.EffUsageTargetType,"physicalid", "|"}));
			  }
		  }
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
}
