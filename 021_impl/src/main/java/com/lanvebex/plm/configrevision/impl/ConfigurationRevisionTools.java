/*
 * Reads and checks configuration-revision data in the database through batch select calls on
 * business objects and relationships, MQL listing, change action services and the versioning
 * graph. The code treats objects of kind ConfiguredBaseline as ConfigurationRevisions. Instances
 * are relationships tied to a revision through ConfigurationBaselineEffectivity relationships,
 * whose from end is the instance relationship and whose attributes hold expressions, user
 * selection and change lists. Two public lookups chain a private candidate search into a private
 * reader, and the open-revision search chains getGenericItems into filterOpenCfgRev. The class
 * keeps no fields, so shared data passes only through collections the caller owns. Each method
 * opens with ConfigTrace.TraceIn, and most paths call TraceOut before returning or rethrowing so
 * the trace nesting stays matched.
 */
package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Stateless helper: every method takes the database Context as a parameter and builds its own
 * selects, queries and factories per call, so nothing carries over from one call to the next.
 */
public class ConfigurationRevisionTools {
	
	/**
	 * Only emits a trace enter/exit pair; no setup is needed before calling any method.
	 */
	public ConfigurationRevisionTools() {
		ConfigTrace.TraceIn("ConfigRevisionModeler","ConfigurationRevisionTools");
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
	}
	
	/**
	 * Reports whether the ConfigurationBaselineByChange interface is defined in the schema. Any
	 * non-empty text from the MQL listing counts as present; null or empty output gives false. An
	 * exception from the MQL call propagates without the matching TraceOut.
	 */
	public boolean isCfgRevInterfaceDeclared(Context iContext) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","isCfgRevInterfaceDeclared");
		boolean retour = false;
		// The interface name is passed as the $1 argument rather than concatenated into the
		// command text.
		String sTest = MqlUtil.mqlCommand(iContext, "list interface $1", new String[] {"ConfigurationBaselineByChange"});
		if (sTest != null && !sTest.isEmpty()) {
			ConfigTrace.Trace("ConfigRevisionModeler","existence check : "+sTest);
			ConfigTrace.Trace("ConfigRevisionModeler","ConfigurationBaselineByChange interface exists in database");
			retour = true;
		} else {
			ConfigTrace.Trace("ConfigRevisionModeler","ConfigurationBaselineByChange interface does not exist in database");
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}

	/**
	 * Same check as isCfgRevInterfaceDeclared, but for the ConfigurationBaselineEffectivity
	 * relationship type: non-empty output from the listing means the type exists.
	 */
	public boolean isCfgRevEffRelationshipTypeDeclared(Context iContext) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","isCfgRevEffRelationshipTypeDeclared");
		boolean retour = false;
		String sTest = MqlUtil.mqlCommand(iContext, "list relationship $1", new String[] {"ConfigurationBaselineEffectivity"});
		if (sTest != null && !sTest.isEmpty()) {
			ConfigTrace.Trace("ConfigRevisionModeler","existence check : "+sTest);
			ConfigTrace.Trace("ConfigRevisionModeler","ConfigurationBaselineEffectivity relationship type exists in database");
			retour = true;
		} else {
			ConfigTrace.Trace("ConfigRevisionModeler","ConfigurationBaselineEffectivity relationship type does not exist in database");
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}
		
	/**
	 * Loads each change action by physical id, in list order, and stops at the first one that
	 * cannot be loaded, is null, or is cancelled, throwing an exception; later entries are then
	 * never checked. An empty list returns normally. Returns nothing, so callers use it only as a
	 * guard before using the change actions.
	 */
	public void loadAndCheckChangeActionsAreNotCancelled(Context iContext, List<String> iListOfChangeActionsPIDs) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","loadAndCheckChangeActionsAreNotCancelled");
		
		// A new change action service is obtained on each call and used only inside this loop.
		IChangeActionServices theCAFactory = ChangeActionFactory.CreateChangeActionFactory();
		
		int ichange = 0;
		int icount = iListOfChangeActionsPIDs.size();
		ConfigTrace.Trace("ConfigRevisionModeler", "number of physical ids to check : "+icount);
		
		for (ichange = 0; ichange < icount; ichange++) {
			String sCurrentChangeActionPID = iListOfChangeActionsPIDs.get(ichange);
			IChangeAction theCurrentCA = null;
			try {
				theCurrentCA = theCAFactory.retrieveChangeActionFromDatabase(iContext, sCurrentChangeActionPID);
			} catch (Exception e) {
				// TraceOut runs before each throw so the trace's enter/exit pairs stay balanced on
				// the error path.
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
			
			if (theCurrentCA != null) {
				if (theCurrentCA.isCancelled(iContext)==true) {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is cancelled, it cannot be used for a configuration revision");
					ConfigTrace.TraceOut("ConfigRevisionModeler");
					throw new Exception("The current ChangeAction "+sCurrentChangeActionPID+" is cancelled, it cannot be used for a configuration revision");
				} else {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is valid to be used in a configuration revision");
				}
			} else {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
	}

	/**
	 * Guard that every listed change action is complete; fails on the first one that cannot be
	 * loaded, is null, or reports isComplete false. An empty list passes.
	 */
	public void loadAndCheckChangeActionsAreCompleted(Context iContext, List<String> iListOfChangeActionsPIDs) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","loadAndCheckChangeActionsAreCompleted");
		
		IChangeActionServices theCAFactory = ChangeActionFactory.CreateChangeActionFactory();
		
		int ichange = 0;
		int icount = iListOfChangeActionsPIDs.size();
		ConfigTrace.Trace("ConfigRevisionModeler", "number of physical ids to check : "+icount);
		
		for (ichange = 0; ichange < icount; ichange++) {
			String sCurrentChangeActionPID = iListOfChangeActionsPIDs.get(ichange);
			IChangeAction theCurrentCA = null;
			try {
				theCurrentCA = theCAFactory.retrieveChangeActionFromDatabase(iContext, sCurrentChangeActionPID);
			} catch (Exception e) {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
			
			if (theCurrentCA != null) {
				// Only the completion flag is tested here; a cancelled change action that reports
				// complete passes this check.
				if (theCurrentCA.isComplete(iContext)==false) {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is not completed");
					ConfigTrace.TraceOut("ConfigRevisionModeler");
					throw new Exception("The current ChangeAction "+sCurrentChangeActionPID+" is not completed");
				} else {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is completed");
				}
			} else {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
	}

	/**
	 * Guard that every listed change action is still open: the first one that is complete or
	 * cancelled, or that cannot be loaded, raises an exception. An empty list passes.
	 */
	public void loadAndCheckChangeActionsAreNotCompletedNorCancelled(Context iContext, List<String> iListOfChangeActionsPIDs) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","loadAndCheckChangeActionsAreNotCompletedNorCancelled");
		
		IChangeActionServices theCAFactory = ChangeActionFactory.CreateChangeActionFactory();
		
		int ichange = 0;
		int icount = iListOfChangeActionsPIDs.size();
		ConfigTrace.Trace("ConfigRevisionModeler", "number of physical ids to check : "+icount);
		
		for (ichange = 0; ichange < icount; ichange++) {
			String sCurrentChangeActionPID = iListOfChangeActionsPIDs.get(ichange);
			IChangeAction theCurrentCA = null;
			try {
				theCurrentCA = theCAFactory.retrieveChangeActionFromDatabase(iContext, sCurrentChangeActionPID);
			} catch (Exception e) {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
			
			if (theCurrentCA != null) {
				// The || short-circuits, so isCancelled is queried only when the change action is
				// not complete.
				if ((theCurrentCA.isComplete(iContext)==true) || (theCurrentCA.isCancelled(iContext)==true)) {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is completed or cancelled");
					ConfigTrace.TraceOut("ConfigRevisionModeler");
					throw new Exception("The current ChangeAction "+sCurrentChangeActionPID+" is completed or cancelled");
				} else {
					ConfigTrace.Trace("ConfigRevisionModeler", "The current ChangeAction "+sCurrentChangeActionPID+" is not completed nor cancelled");
				}
			} else {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw new Exception("The input object is not a Change Action");
			}
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
	}

	/**
	 * Fetches core fields and configuration-revision data for a batch of objects in one database
	 * call and returns one map of select results per object. Null or empty input returns null
	 * rather than an empty map, so callers must test for null. Each inner map uses the select
	 * strings as keys.
	 */
	public Map<String,Map<String,String>> retrieveObjects(Context iContext, List<String> theListOfPIDs) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "retrieveObjects");
		if (theListOfPIDs==null || theListOfPIDs.size()==0) {
			ConfigTrace.Trace("ConfigRevisionModeler", "Input list empty or null, nothing to process");
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			return null;
		}
		
		Map<String,Map<String,String>> retour = new HashMap<String,Map<String,String>>();
		
		try {
			// The same select strings are reused as keys of the inner map, so callers read results
			// with exactly these texts.
			StringList slBusSelect = new StringList();
			slBusSelect.add("id");
			slBusSelect.add("physicalid");
			slBusSelect.add("type");
			slBusSelect.add("name");
			slBusSelect.add("revision");
			slBusSelect.add("current");
			slBusSelect.add("current.access[modify]");
			slBusSelect.add("interface[ConfigurationBaselineByChange]");
			String fullQuery = "attribute[ConfigurationBaselineByChange.FullChangeSpecification]";
			slBusSelect.add(fullQuery);
			fullQuery = "attribute[ConfigurationBaselineByChange.LocalChangeSpecification]";
			slBusSelect.add(fullQuery);
			// Follows the isVersionOf link from the object and reads familyId on its target; it is
			// stored under the full select string.
			fullQuery = "from[isVersionOf].to.attribute[familyId]";
			slBusSelect.add(fullQuery);

			int icount = theListOfPIDs.size();
			ConfigTrace.Trace("ConfigRevisionModeler", "Number of objects to look for : "+icount);
			
			// The batch API takes an array of ids, so the list is copied in order.
			String[] aPIDs = new String[icount];
			for (int i = 0; i < icount; i++) {
				aPIDs[i] = theListOfPIDs.get(i);
			}
			
			BusinessObjectWithSelectList theList =  
				    BusinessObject.getSelectBusinessObjectData(iContext, aPIDs, slBusSelect,false);  
			
			ConfigTrace.Trace("ConfigRevisionModeler", "Number of objects found       : "+theList.size());
			
			for (int ibus = 0 ; ibus < theList.size(); ibus++) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) theList.getElement(ibus);		
				
				String sBusId = bws.getSelectData("id");
				String sBusPhysicalId = bws.getSelectData("physicalid");
				String sBusType = bws.getSelectData("type");
				String sBusName = bws.getSelectData("name");
				String sBusRev = bws.getSelectData("revision");
				String sCurrent = bws.getSelectData("current");
				String sCurrentModify = bws.getSelectData("current.access[modify]");
				String sCfgRevInterface = bws.getSelectData("interface[ConfigurationBaselineByChange]");
				fullQuery = "attribute[ConfigurationBaselineByChange.FullChangeSpecification]";
				String sFullChangeSpec = bws.getSelectData(fullQuery);
				fullQuery = "attribute[ConfigurationBaselineByChange.LocalChangeSpecification]";
				String sLocalChangeSpec = bws.getSelectData(fullQuery);
				fullQuery = "from[isVersionOf].to.attribute[familyId]";
				String sFamilyPID = bws.getSelectData(fullQuery);
				
				ConfigTrace.Trace("ConfigRevisionModeler", "Object "+sBusPhysicalId+"  "+sBusType+"  "+sBusName
						+"  "+sBusRev+"  "+sBusId+"  "+sCurrent
						+"  "+sCurrentModify+"   Root Reference PID : "+sFamilyPID);
				ConfigTrace.Trace("ConfigRevisionModeler", "   interface ConfigurationBaselineByChange : "+sCfgRevInterface);
				ConfigTrace.Trace("ConfigRevisionModeler", "   attribute ConfigurationBaselineByChange.FullChangeSpecification : "+sFullChangeSpec);
				ConfigTrace.Trace("ConfigRevisionModeler", "   attribute ConfigurationBaselineByChange.LocalChangeSpecification : "+sLocalChangeSpec);
				
				HashMap<String,String> currentData = new HashMap<String,String>();
				currentData.put("physicalid", sBusPhysicalId);
				currentData.put("id", sBusId);
				currentData.put("type", sBusType);
				currentData.put("name", sBusName);
				currentData.put("revision", sBusRev);
				currentData.put("current", sCurrent);
				currentData.put("current.access[modify]", sCurrentModify);
				currentData.put("from[isVersionOf].to.attribute[familyId]", sFamilyPID);
				// The interface flag and the two change-specification attributes are stored only
				// when non-empty, so a missing key means the value was empty or null, not that the
				// lookup failed.
				if (sCfgRevInterface!=null && !sCfgRevInterface.isEmpty()) {
					currentData.put("interface[ConfigurationBaselineByChange]", sCfgRevInterface);
				}
				if (sFullChangeSpec!=null && !sFullChangeSpec.isEmpty()) {
					currentData.put("attribute[ConfigurationBaselineByChange.FullChangeSpecification]", sFullChangeSpec);
				}
				if (sLocalChangeSpec!=null && !sLocalChangeSpec.isEmpty()) {
					currentData.put("attribute[ConfigurationBaselineByChange.LocalChangeSpecification]", sLocalChangeSpec);
				}
				// An object is keyed by whichever identifier the caller passed: if its id is in
				// the input it is keyed by id, otherwise by physical id. Example: input ["P9"]
				// where P9 is the physical id and the id differs, so the entry goes under "P9".
				// Two inputs naming the same object produce one entry.
				if (theListOfPIDs.contains(sBusId)) {
					retour.put(sBusId, currentData);
				} else {
					retour.put(sBusPhysicalId, currentData);
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}
	
	/**
	 * Reads every ConfigurationBaselineEffectivity relationship pointing at one
	 * ConfigurationRevision and builds a record for each, keyed by the relationship's physical id.
	 * Each attribute select returns a list with one value per relationship; the record for
	 * position i takes element i of every list. If the revision has no such relationships the
	 * physical-id list is null and the map is empty.
	 */
	public Map<String, ConfigurationRevisionEffectivity> getExistingCfgRevEffFromCfgRev(Context iContext, String iCfgRevPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getExistingCfgRevEffFromCfgRev");
		
		Map<String, ConfigurationRevisionEffectivity> retour = new HashMap<String, ConfigurationRevisionEffectivity>();
		
		try {
			String[] aInputPID = new String[1];
			aInputPID[0] = iCfgRevPID;
			
			StringList busSelect = new StringList();
			// to[...] walks from the revision to the effectivity relationships whose to end it is;
			// each select below appends one field of that relationship.
			String basicFullQuery = "to[ConfigurationBaselineEffectivity].";
			String physicalidFullQuery = basicFullQuery + "physicalid" ;
			physicalidFullQuery = physicalidFullQuery.intern() ;
			busSelect.add(physicalidFullQuery);
			String from = basicFullQuery.intern() ;
			String reltocompiledform = from + "attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]" ;
			reltocompiledform = reltocompiledform.intern() ;
			busSelect.add(reltocompiledform);
			String evolExpQuery = from + "attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]" ;
			evolExpQuery = evolExpQuery.intern() ;
			busSelect.add(evolExpQuery);
			String variExpQuery = from + "attribute[ConfigurationBaselineEffectivity.VariantExpression]" ;
			variExpQuery = variExpQuery.intern() ;
			busSelect.add(variExpQuery);
			String userSelQuery = from + "attribute[ConfigurationBaselineEffectivity.UserSelection]" ;
			userSelQuery = userSelQuery.intern() ;
			busSelect.add(userSelQuery);
			String localModQuery = from + "attribute[ConfigurationBaselineEffectivity.LocalModification]" ;
			localModQuery = localModQuery.intern() ;
			busSelect.add(localModQuery);
			String changeActionQuery = from + "attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]" ;
			changeActionQuery = changeActionQuery.intern() ;
			busSelect.add(changeActionQuery);
			String nextCPIDQuery = from + "attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]" ;
			nextCPIDQuery = nextCPIDQuery.intern() ;
			busSelect.add(nextCPIDQuery);
			// fromrel reads the relationship on the from end of each effectivity, which is the
			// instance relationship it configures.
			String fullQuery = from + "fromrel.physicalid" ;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			
			BusinessObjectWithSelectList theList =  
				    BusinessObject.getSelectBusinessObjectData(iContext, aInputPID, busSelect,false);  
			
			ConfigTrace.Trace("ConfigRevisionModeler", "Number of ConfigurationRevision found : "+theList.size());
			
			// Only one id is passed, so this loop runs at most once.
			for (int ibus = 0 ; ibus < theList.size(); ibus++) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) theList.getElement(ibus);
				
				StringList theCfgRevEffPIDs = bws.getSelectDataList(physicalidFullQuery);
				StringList revtoCompiledForm = bws.getSelectDataList(reltocompiledform);
				StringList evolutionExpr = bws.getSelectDataList(evolExpQuery);
				StringList variantExpr = bws.getSelectDataList(variExpQuery);
				StringList userSelection = bws.getSelectDataList(userSelQuery);
				StringList localModifications = bws.getSelectDataList(localModQuery);
				StringList selectedFromChanges = bws.getSelectDataList(changeActionQuery);
				StringList revNextCPIDs = bws.getSelectDataList(nextCPIDQuery);
				StringList instancePIDs = bws.getSelectDataList(fullQuery);
				
				if (theCfgRevEffPIDs != null) {
					int iCount = theCfgRevEffPIDs.size();
					for (int icfg = 0; icfg < iCount; icfg++) {
						ConfigurationRevisionEffectivity theCfgRevEff = new ConfigurationRevisionEffectivity();
						theCfgRevEff.PID = theCfgRevEffPIDs.get(icfg);
						// The revision id is copied from the input rather than selected, since all
						// relationships read here point at it.
						theCfgRevEff.configurationRevisionPID = iCfgRevPID;
						theCfgRevEff.instancePID = instancePIDs.get(icfg);
						theCfgRevEff.compiledForm = revtoCompiledForm.get(icfg);
						theCfgRevEff.evolutionExpression = evolutionExpr.get(icfg);
						theCfgRevEff.variantExpression = variantExpr.get(icfg);
						theCfgRevEff.userSelection = userSelection.get(icfg);
						theCfgRevEff.localModification = localModifications.get(icfg);
						theCfgRevEff.listOfChangeActions = selectedFromChanges.get(icfg);
						theCfgRevEff.compositionRevisionPID = revNextCPIDs.get(icfg);
						retour.put(theCfgRevEff.PID, theCfgRevEff);
						ConfigTrace.Trace("ConfigRevisionModeler", "Adding ConfigurationRevisionEffectivity : "+theCfgRevEff.display(true));
					}
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}
	
	/**
	 * Collects the physical ids of effectivity relationships that start from the given instance
	 * relationships and point at a revision in state In Work or Private. Results of all instances
	 * are merged into one flat list in the order the database returns them.
	 */
	private List<String> getListOfConfigurationRevisionEffectivity(Context iContext,
			Set<String> iListOfInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getListOfConfigurationRevisionEffectivity");
		
		List<String> retour = new ArrayList<String>();
		
		try {
			int icount = iListOfInstances.size();
			ConfigTrace.Trace("ConfigRevisionModeler", "number of input instances : "+icount);
			String[] aInputIDs = new String[icount];
			int iIndex = 0;
			Iterator<String> iter = iListOfInstances.iterator();
			while (iter.hasNext()) {
				aInputIDs[iIndex] = iter.next();
				iIndex++;
			}
			
			StringList busSelect = new StringList();
			// frommid lists relationships whose from end is the instance relationship itself; the
			// where clause keeps only those whose to-end revision is In Work or Private, so
			// effectivities on revisions in other states are never candidates.
			String basicFullQuery = "frommid[ConfigurationBaselineEffectivity|(to.current=='In Work'||to.current==Private)].";
			String fullQuery = basicFullQuery + "physicalid" ;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			// selected values are read back under the key without the where clause
			String resultKey = "frommid[ConfigurationBaselineEffectivity].physicalid";
			
			RelationshipWithSelectList theRels =  
				Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
			for (int i = 0; i < theRels.size(); i++) {
				RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(i);
				
				String sConfigurationRevisionEffectivityPID = eachRelationship.getSelectData(resultKey);
				ConfigTrace.Trace("ConfigRevisionModeler","configuration revision effectivity PID : "+sConfigurationRevisionEffectivityPID);
				// An instance with no matching effectivity yields an empty first value and is
				// skipped; otherwise all of its values are appended.
				if (sConfigurationRevisionEffectivityPID != null && !sConfigurationRevisionEffectivityPID.isEmpty()) {
					retour.addAll(eachRelationship.getSelectDataList(resultKey));
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;		
	}
	
	/**
	 * Reads the given effectivity relationships and keeps those whose target revision has the
	 * ConfigurationBaselineByChange interface set to TRUE and whose local change specification
	 * contains the change action id. Kept records are grouped by instance physical id. As a side
	 * effect, the comma-separated entries of each kept revision's full change specification are
	 * added to the caller's set. An empty input returns an empty map without a database call.
	 */
	private Map<String, List<ConfigurationRevisionEffectivity>> readListOfConfigurationRevisionEffectivityForChangeAction(Context iContext,
			List<String> iListOfConfigurationRevisionEffectivityPID, String iChangeActionPID, HashSet<String> oListOfReferenceRootPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","readListOfConfigurationRevisionEffectivityForChangeAction");
		
		Map<String, List<ConfigurationRevisionEffectivity>> retour = new HashMap<String, List<ConfigurationRevisionEffectivity>>();
		
		int icount = iListOfConfigurationRevisionEffectivityPID.size();
		ConfigTrace.Trace("ConfigRevisionModeler", "number of input cfgRevEff : "+icount);
		if (icount > 0) {
			try {
				String[] aInputIDs = new String[icount];
				int iIndex = 0;
				for (iIndex = 0; iIndex < icount; iIndex++) {
					aInputIDs[iIndex] = iListOfConfigurationRevisionEffectivityPID.get(iIndex);
				}
				
				StringList busSelect = new StringList();
				String instanceQuery = "fromrel.physicalid" ;
				instanceQuery = instanceQuery.intern() ;
				busSelect.add(instanceQuery);
				// Prefix for fields of the target revision; the remaining selects without a prefix
				// read the effectivity relationship itself.
				String basicFullQuery = "to.";
				String toinworkFullQuery = basicFullQuery + "physicalid" ;
				toinworkFullQuery = toinworkFullQuery.intern() ;
				busSelect.add(toinworkFullQuery);
				String interfaceQuery = basicFullQuery + "interface[ConfigurationBaselineByChange]" ;
				interfaceQuery = interfaceQuery.intern() ;
				busSelect.add(interfaceQuery);
				String fullQueryLocalChangeSpec = basicFullQuery + "attribute[ConfigurationBaselineByChange.LocalChangeSpecification]" ;
				fullQueryLocalChangeSpec = fullQueryLocalChangeSpec.intern() ;
				busSelect.add(fullQueryLocalChangeSpec);
				String fullQueryFullChangeSpec = basicFullQuery + "attribute[ConfigurationBaselineByChange.FullChangeSpecification]" ;
				fullQueryFullChangeSpec = fullQueryFullChangeSpec.intern() ;
				busSelect.add(fullQueryFullChangeSpec);
				busSelect.add("physicalid");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.UserSelection]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.LocalModification]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
				
				RelationshipWithSelectList theRels =  
					Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
				
				for (iIndex = 0; iIndex < theRels.size(); iIndex++) {
					RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(iIndex);
					String sInputID = eachRelationship.getSelectData(instanceQuery);
					String sCfgRevInterface = eachRelationship.getSelectData(interfaceQuery);
					// The interface select yields the text "TRUE" when the interface is present on
					// the revision; anything else drops the relationship.
					if (sCfgRevInterface.equals("TRUE")) {
						// the to is an in Work ConfigurationRevision
						String sLocalChangeSpec = eachRelationship.getSelectData(fullQueryLocalChangeSpec);
						// This is a plain substring test on the attribute text. Example: a local
						// specification "CA1,CA2" matches the input "CA2", so the effectivity is
						// kept.
						if (sLocalChangeSpec.contains(iChangeActionPID)) {
							// the CfgRev has the current ChangeAction
							String sSpaceId = eachRelationship.getSelectData(toinworkFullQuery);
							ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sInputID+" points to the in work ConfigurationRevision "+sSpaceId
									+" that has the ChangAction "+iChangeActionPID+" in its local Changes specification");
							
							ConfigurationRevisionEffectivity theCfgRevEff = new ConfigurationRevisionEffectivity();
							theCfgRevEff.PID = eachRelationship.getSelectData("physicalid");
							theCfgRevEff.configurationRevisionPID = sSpaceId;
							theCfgRevEff.instancePID = sInputID;
							theCfgRevEff.compiledForm = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
							theCfgRevEff.evolutionExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
							theCfgRevEff.variantExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
							theCfgRevEff.userSelection = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.UserSelection]");
							theCfgRevEff.localModification = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.LocalModification]");
							theCfgRevEff.listOfChangeActions = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
							theCfgRevEff.compositionRevisionPID = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
							ConfigTrace.Trace("ConfigRevisionModeler", "    adding ConfigurationRevisionEffectivity to update : "+theCfgRevEff.display(true));
							
							// Creates the list for an instance on first use, so an instance linked
							// to several matching revisions gets all of them in one list.
							List<ConfigurationRevisionEffectivity> listOfCfgRevEffToUpdate = retour.get(sInputID);
							if (listOfCfgRevEffToUpdate == null) {
								listOfCfgRevEffToUpdate = new ArrayList<ConfigurationRevisionEffectivity>();
								retour.put(sInputID, listOfCfgRevEffToUpdate);
							}
							listOfCfgRevEffToUpdate.add(theCfgRevEff);
							
							// Despite the local variable name, this reads the full change
							// specification. Example: "R1,R2" adds R1 and R2 to the caller's set;
							// because it is a HashSet, entries already present from other
							// revisions are not repeated.
							String sAttrLocalChangesSpec = eachRelationship.getSelectData(fullQueryFullChangeSpec);
							if ( (sAttrLocalChangesSpec != null) && (!sAttrLocalChangesSpec.isEmpty()) ) {
								String[] aCurLocalChangesSpec = sAttrLocalChangesSpec.split(",");
								for (String sCurChange : aCurLocalChangesSpec) {
									oListOfReferenceRootPID.add(sCurChange);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw e;
			}
		}
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Same reading and grouping as the change-action variant, but with no interface or
	 * local-specification filter: every given effectivity relationship becomes a record, and every
	 * target revision's full change specification feeds the caller's set. An empty input returns
	 * an empty map without a database call.
	 */
	private Map<String, List<ConfigurationRevisionEffectivity>> readListOfConfigurationRevisionEffectivityForEffectivity(Context iContext,
			List<String> iListOfConfigurationRevisionEffectivityPID, HashSet<String> oListOfReferenceRootPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","readListOfConfigurationRevisionEffectivityForEffectivity");
		
		Map<String, List<ConfigurationRevisionEffectivity>> retour = new HashMap<String, List<ConfigurationRevisionEffectivity>>();
		
		int icount = iListOfConfigurationRevisionEffectivityPID.size();
		ConfigTrace.Trace("ConfigRevisionModeler", "number of input cfgRevEff : "+icount);
		if (icount > 0) {
			try {
				String[] aInputIDs = new String[icount];
				int iIndex = 0;
				for (iIndex = 0; iIndex < icount; iIndex++) {
					aInputIDs[iIndex] = iListOfConfigurationRevisionEffectivityPID.get(iIndex);
				}
				
				StringList busSelect = new StringList();
				String instanceQuery = "fromrel.physicalid" ;
				instanceQuery = instanceQuery.intern() ;
				busSelect.add(instanceQuery);
				String basicFullQuery = "to.";
				String toinworkFullQuery = basicFullQuery + "physicalid" ;
				toinworkFullQuery = toinworkFullQuery.intern() ;
				busSelect.add(toinworkFullQuery);
				String fullQueryFullChangeSpec = basicFullQuery + "attribute[ConfigurationBaselineByChange.FullChangeSpecification]" ;
				fullQueryFullChangeSpec = fullQueryFullChangeSpec.intern() ;
				busSelect.add(fullQueryFullChangeSpec);
				busSelect.add("physicalid");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.UserSelection]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.LocalModification]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
				busSelect.add("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
				
				RelationshipWithSelectList theRels =  
					Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
				
				for (iIndex = 0; iIndex < theRels.size(); iIndex++) {
					RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(iIndex);
					String sInputID = eachRelationship.getSelectData(instanceQuery);
					String sSpaceId = eachRelationship.getSelectData(toinworkFullQuery);
					
					ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sInputID+" points to the in work ConfigurationRevision "+sSpaceId);
					
					ConfigurationRevisionEffectivity theCfgRevEff = new ConfigurationRevisionEffectivity();
					theCfgRevEff.PID = eachRelationship.getSelectData("physicalid");
					theCfgRevEff.configurationRevisionPID = sSpaceId;
					theCfgRevEff.instancePID = sInputID;
					theCfgRevEff.compiledForm = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
					theCfgRevEff.evolutionExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
					theCfgRevEff.variantExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
					theCfgRevEff.userSelection = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.UserSelection]");
					theCfgRevEff.localModification = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.LocalModification]");
					theCfgRevEff.listOfChangeActions = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
					theCfgRevEff.compositionRevisionPID = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
					ConfigTrace.Trace("ConfigRevisionModeler", "    adding ConfigurationRevisionEffectivity to update : "+theCfgRevEff.display(true));
					
					List<ConfigurationRevisionEffectivity> listOfCfgRevEffToUpdate = retour.get(sInputID);
					if (listOfCfgRevEffToUpdate == null) {
						listOfCfgRevEffToUpdate = new ArrayList<ConfigurationRevisionEffectivity>();
						retour.put(sInputID, listOfCfgRevEffToUpdate);
					}
					listOfCfgRevEffToUpdate.add(theCfgRevEff);
					
					String sAttrLocalChangesSpec = eachRelationship.getSelectData(fullQueryFullChangeSpec);
					if ( (sAttrLocalChangesSpec != null) && (!sAttrLocalChangesSpec.isEmpty()) ) {
						String[] aCurLocalChangesSpec = sAttrLocalChangesSpec.split(",");
						for (String sCurChange : aCurLocalChangesSpec) {
							oListOfReferenceRootPID.add(sCurChange);
						}
					}
				}
			} catch (Exception e) {
				ConfigTrace.TraceOut("ConfigRevisionModeler");
				throw e;
			}
		}
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Two-step lookup: first find the effectivities of the instances that sit on In Work or
	 * Private revisions, then keep those whose revision lists the change action locally. Returns
	 * records grouped by instance and fills the caller-supplied set with the full change
	 * specifications of the kept revisions.
	 */
	public Map<String, List<ConfigurationRevisionEffectivity>> getCfgRevEffForChangeAction(Context iContext,
			Set<String> iListOfInstances, String iChangeActionPID, HashSet<String> oListOfReferenceRootPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getCfgRevEffForChangeAction");
		
		List<String> lCfgRevEffCandidatesPIDs = getListOfConfigurationRevisionEffectivity(iContext, iListOfInstances);
		
		Map<String, List<ConfigurationRevisionEffectivity>> retour = readListOfConfigurationRevisionEffectivityForChangeAction(iContext,
				lCfgRevEffCandidatesPIDs, iChangeActionPID,oListOfReferenceRootPID);
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Same two-step lookup as getCfgRevEffForChangeAction but without the change action filter, so
	 * every effectivity on an In Work or Private revision is returned for the given instances.
	 */
	public Map<String, List<ConfigurationRevisionEffectivity>> getCfgRevEffForEffectivityModification(Context iContext,
			Set<String> iListOfInstances, HashSet<String> oListOfReferenceRootPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getCfgRevEffForEffectivityModification");
		
		List<String> lCfgRevEffCandidatesPIDs = getListOfConfigurationRevisionEffectivity(iContext, iListOfInstances);
		
		Map<String, List<ConfigurationRevisionEffectivity>> retour = 
				readListOfConfigurationRevisionEffectivityForEffectivity(iContext, lCfgRevEffCandidatesPIDs, oListOfReferenceRootPID);
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Answers, for each input instance, whether the given revision has an effectivity coming from
	 * it. All instance ids linked to the revision are loaded once into a set, and each input is
	 * then tested against it. Example: the revision links I1 and I2; input [I1, I3] gives
	 * {I1=true, I3=false}. Every input gets an entry; a repeated input collapses to one key.
	 */
	public Map<String, Boolean> doInstancesHaveConfigurationRevisionEffectivity(Context iContext,
			List<String> iListOfInstances, String iCfgRevPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","doInstancesHaveConfigurationRevisionEffectivity");
		
		Map<String, Boolean> retour = new HashMap<String, Boolean>();
		
		try {
			Set<String> actualInstanceWithEff = new HashSet<String>();
			String[] aInputPID = new String[1];
			aInputPID[0] = iCfgRevPID;
			
			StringList busSelect = new StringList();
			String fullQuery = "to[ConfigurationBaselineEffectivity].fromrel.physicalid";
			busSelect.add(fullQuery);
			
			BusinessObjectWithSelectList theList =  
				    BusinessObject.getSelectBusinessObjectData(iContext, aInputPID, busSelect,false);  
			
			ConfigTrace.Trace("ConfigRevisionModeler", "Number of ConfigurationRevision found : "+theList.size());
			
			for (int ibus = 0 ; ibus < theList.size(); ibus++) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) theList.getElement(ibus);
				
				StringList theInstances = bws.getSelectDataList(fullQuery);
				
				if (theInstances != null && theInstances.size() > 0) {
					int icount = theInstances.size();
					ConfigTrace.Trace("ConfigRevisionModeler", "Number of linked instances found : "+icount);
					for (int i = 0; i < icount; i++) {
						actualInstanceWithEff.add(theInstances.get(i));
					}
				}
			}
			
			int icount = iListOfInstances.size();
			for (int i = 0; i < icount; i++) {
				String sInstancePID = iListOfInstances.get(i);
				// Membership in the set gives false for any instance not linked, including when
				// the revision has no effectivities at all.
				retour.put(sInstancePID, actualInstanceWithEff.contains(sInstancePID));
				ConfigTrace.Trace("ConfigRevisionModeler", "Input instance PID : "
			+sInstancePID+" has configuration revision effectivity : "+actualInstanceWithEff.contains(sInstancePID));
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}

	/**
	 * Returns, per linked instance, the evolution expression, variant expression and composition
	 * value of each effectivity on the revision. When TypeXSLTransformed is requested both
	 * expressions are passed through the XML formatter with compact view; otherwise the stored
	 * text is returned unchanged. Results are keyed by instance physical id, so two effectivities
	 * from the same instance leave only the last one read.
	 */
	public Map<String, IConfigurationRevision.configurationRevisionExpressions> getConfigurationRevisionExpressions(Context iContext,
			String iCfgRevPID, EnumTypeExpr iTypeExpr) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getConfigurationRevisionExpressions");
		ConfigTrace.Trace("ConfigRevisionModeler", "configurationRevisionPID : "+iCfgRevPID);

		// Formatting options built per call and passed to both formatExpression calls; only
		// CompactView=true is set.
		Map<String, String> TRANSFORM_OPTS = new HashMap<String, String>();
		TRANSFORM_OPTS.put("CompactView", Boolean.toString(true));
		
		Map<String, IConfigurationRevision.configurationRevisionExpressions> retour
			= new HashMap<String, IConfigurationRevision.configurationRevisionExpressions>();
		
		try {
			String[] aInputPID = new String[1];
			aInputPID[0] = iCfgRevPID;
			
			StringList busSelect = new StringList();
			String basicFullQuery = "to[ConfigurationBaselineEffectivity].";
			String from = basicFullQuery.intern() ;
			String evolExpQuery = from + "attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]" ;
			evolExpQuery = evolExpQuery.intern() ;
			busSelect.add(evolExpQuery);
			String variExpQuery = from + "attribute[ConfigurationBaselineEffectivity.VariantExpression]" ;
			variExpQuery = variExpQuery.intern() ;
			busSelect.add(variExpQuery);
			String nextCPIDQuery = from + "attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]" ;
			nextCPIDQuery = nextCPIDQuery.intern() ;
			busSelect.add(nextCPIDQuery);
			String fullQuery = from + "fromrel.physicalid" ;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			
			BusinessObjectWithSelectList theList =  
				    BusinessObject.getSelectBusinessObjectData(iContext, aInputPID, busSelect,false);  
			
			ConfigTrace.Trace("ConfigRevisionModeler", "Number of ConfigurationRevision found : "+theList.size());
			
			for (int ibus = 0 ; ibus < theList.size(); ibus++) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) theList.getElement(ibus);
				
				StringList slIRPCEvolutionExpressions = bws.getSelectDataList(evolExpQuery);
				StringList slIRPCVariantExpressions = bws.getSelectDataList(variExpQuery);
				StringList slIRPCCPIDs = bws.getSelectDataList(nextCPIDQuery);
				StringList theInstances = bws.getSelectDataList(fullQuery);
				
				if (theInstances != null) {
					int icount = theInstances.size();
					for (int i = 0; i < icount; i++) {
						IConfigurationRevision.configurationRevisionExpressions corrEff
						    = new IConfigurationRevision.configurationRevisionExpressions();
						corrEff.EvolutionExpression = slIRPCEvolutionExpressions.get(i);
						corrEff.VariantExpression = slIRPCVariantExpressions.get(i);
						corrEff.nextLevelCPID = slIRPCCPIDs.get(i);
						// A formatting failure is only traced: the record is still stored, with
						// whichever expressions were formatted before the failure and the rest
						// left as stored text.
						try {
							if (iTypeExpr==EnumTypeExpr.TypeXSLTransformed) {
								corrEff.EvolutionExpression = ConfigExpressionXMLServices.formatExpression(iContext, corrEff.EvolutionExpression, TRANSFORM_OPTS);
								corrEff.VariantExpression = ConfigExpressionXMLServices.formatExpression(iContext, corrEff.VariantExpression, TRANSFORM_OPTS);
							} 
						} catch (Exception ex) {
							ConfigTrace.Trace("ConfigRevisionModeler", "Error during the call format the expression : ");
							ConfigTrace.Trace("ConfigRevisionModeler", ex);
						}
						String sInstancePID = theInstances.get(i);
						retour.put(sInstancePID, corrEff);
						ConfigTrace.Trace("ConfigRevisionModeler", "Adding instance "+sInstancePID+" with evolution : "+
								corrEff.EvolutionExpression+" and variant : "+corrEff.VariantExpression);
					}
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Maps each instance relationship's physical id to the physical ids of every revision its
	 * effectivities point to, in any state. Instances without effectivities are left out of the
	 * result rather than mapped to an empty list.
	 */
	public Map<String, List<String>> getListOfConfigRevisionForListOfInstances(Context iContext, List<String> iListOfInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getListOfConfigRevisionForListOfInstances");
		
		Map<String, List<String>> retour = new HashMap<String, List<String>>();
		
		try {
			int icount = iListOfInstances.size();
			String[] aInputIDs = new String[icount];
			int iIndex = 0;
			for (iIndex = 0; iIndex < icount; iIndex++) {
				aInputIDs[iIndex] = iListOfInstances.get(iIndex);
			}
			
			StringList busSelect = new StringList();
			String basicFullQuery = "physicalid";
			String fullQuery = basicFullQuery;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			// fullQuery is reused for the revision select, while basicFullQuery still holds
			// "physicalid" and is used to read the instance's own id.
			fullQuery = "frommid[ConfigurationBaselineEffectivity].";
			fullQuery +=  "to.physicalid";
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			
			RelationshipWithSelectList theRels =  
				Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
			
			ConfigTrace.Trace("ConfigRevisionModeler", "number of instances : "+theRels.size());
			
			for (iIndex = 0; iIndex < theRels.size(); iIndex++) {
				RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(iIndex);
				
				String sPID = eachRelationship.getSelectData(basicFullQuery);
				
				StringList slCompositeIDs = eachRelationship.getSelectDataList(fullQuery);
				if (slCompositeIDs != null && slCompositeIDs.size() > 0) {
					ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sPID
							+" is connected to the ConfigurationRevisions : "+slCompositeIDs );
					retour.put(sPID, slCompositeIDs);
				} else {
					ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sPID+" does not have ConfigurationRevisions");
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Like getListOfConfigRevisionForListOfInstances, but keeps only revisions in a non-empty
	 * state other than Private or In Work. Unlike that method, every instance returned by the
	 * query gets an entry, with an empty list when none qualify.
	 */
	public Map<String, List<String>> getListOfFrozenConfigRevisionForListOfInstances(Context iContext, List<String> iListOfInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getListOfFrozenConfigRevisionForListOfInstances");
		
		Map<String, List<String>> retour = new HashMap<String, List<String>>();
		
		try {
			int icount = iListOfInstances.size();
			String[] aInputIDs = new String[icount];
			int iIndex = 0;
			for (iIndex = 0; iIndex < icount; iIndex++) {
				aInputIDs[iIndex] = iListOfInstances.get(iIndex);
			}
			
			StringList busSelect = new StringList();
			String basicFullQuery = "physicalid";
			String fullQuery = basicFullQuery;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			fullQuery = "frommid[ConfigurationBaselineEffectivity].";
			// The state select is built from the same frommid prefix as the id select, so both
			// lists index the same effectivities and position i of one matches position i of the
			// other.
			String fullStateQuery = fullQuery + "to.current";
			fullStateQuery = fullStateQuery.intern() ;
			busSelect.add(fullStateQuery);
			fullQuery +=  "to.physicalid";
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			
			RelationshipWithSelectList theRels =  
				Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
			
			ConfigTrace.Trace("ConfigRevisionModeler", "number of instances : "+theRels.size());
			
			for (iIndex = 0; iIndex < theRels.size(); iIndex++) {
				RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(iIndex);
				
				String sPID = eachRelationship.getSelectData(basicFullQuery);
				
				StringList slCompositeIDs = eachRelationship.getSelectDataList(fullQuery);
				StringList slCompositeStates = eachRelationship.getSelectDataList(fullStateQuery);
				// The lists are paired only when their sizes match; a mismatch is handled as if
				// the instance had no revisions.
				if (slCompositeIDs != null && slCompositeIDs.size() > 0
					&& slCompositeStates != null && slCompositeStates.size() == slCompositeIDs.size()) {
					ArrayList<String> theListOfFrozenCPIDs = new ArrayList<String>();
					for (int icurcpid = 0; icurcpid < slCompositeIDs.size(); icurcpid++) {
						String currentCPID = slCompositeIDs.get(icurcpid);
						String currentCPIDState = slCompositeStates.get(icurcpid);
						// Example: revision ids [C1, C2] with states ["In Work", S], where S is
						// any other non-empty state, keep only C2.
						if (currentCPIDState != null && !currentCPIDState.isEmpty()
								&& !currentCPIDState.equals("Private")
								&& !currentCPIDState.equals("In Work")) {
							ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sPID
									+" is connected to the frozen ConfigurationRevisions : "+currentCPID );
							theListOfFrozenCPIDs.add(currentCPID);
						}
					}
					ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sPID
							+" is connected to "+theListOfFrozenCPIDs.size()+" frozen ConfigurationRevisions" );
					retour.put(sPID, theListOfFrozenCPIDs);
				} else {
					ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+sPID+" does not have ConfigurationRevisions");
					retour.put(sPID, new ArrayList<String>());
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}

	/**
	 * Keeps the root references that carry a configuration context in any of three ways: the
	 * V_hasConfigContext attribute, a Configuration Context relationship, or the
	 * ConfiguredReference interface. Each test compares the selected text with "TRUE". The order
	 * of the tests only changes the trace message, since any match adds the same id. An empty
	 * input returns an empty set without querying.
	 */
	public HashSet<String> retrieveReferenceData(Context iContext, ArrayList<String> iListOfRootReferences) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "retrieveReferenceData");
		
		HashSet<String> retour = new HashSet<String>();
		
		int icount = iListOfRootReferences.size();
		if (icount > 0) {
			ConfigTrace.Trace("ConfigRevisionModeler", "number of references to check : "+icount);
			
			String[] aPIDs = new String[icount];
			for (int i = 0; i < icount; i++) {
				aPIDs[i] = iListOfRootReferences.get(i);
			}
			
			StringList slBusSelect = new StringList();
			slBusSelect.add("physicalid");
			slBusSelect.add("attribute[PLMReference.V_hasConfigContext]");
			slBusSelect.add("from[Configuration Context]");
			slBusSelect.add("interface[ConfiguredReference]");
			
			BusinessObjectWithSelectList theList =  
				    BusinessObject.getSelectBusinessObjectData(iContext, aPIDs, slBusSelect);  
			
			BusinessObjectWithSelectItr bwsItr = new BusinessObjectWithSelectItr(theList) ;        
	        while (bwsItr.next()) { 
	        	BusinessObjectWithSelect bwsCur = bwsItr.obj();       
	        	String sRefPID = bwsCur.getSelectData("physicalid");
	        	String sRefIRPCHasContext = bwsCur.getSelectData("attribute[PLMReference.V_hasConfigContext]");
	        	String sRefERHasContext = bwsCur.getSelectData("from[Configuration Context]");
	        	String sRefUnifiedHasContext = bwsCur.getSelectData("interface[ConfiguredReference]");
	        	ConfigTrace.Trace("ConfigRevisionModeler", "referencePID : "+sRefPID
	        			+"   IRPCHasContext : "+sRefIRPCHasContext
	        			+"   ERHasContext : "+sRefERHasContext
	        			+"   UnifiedHasContext : "+sRefUnifiedHasContext);
	        	if ( (sRefIRPCHasContext != null)&& (sRefIRPCHasContext.equals("TRUE"))) {
	        		ConfigTrace.Trace("ConfigRevisionModeler", "the reference "+sRefPID+" is an IRPC configured reference");
	        		retour.add(sRefPID);
	        	} else if ( (sRefERHasContext != null)&& (sRefERHasContext.equals("TRUE"))) {
	        		ConfigTrace.Trace("ConfigRevisionModeler", "the reference "+sRefPID+" is an ER configured reference");
	        		retour.add(sRefPID);
	        	} else if ( (sRefUnifiedHasContext != null)&& (sRefUnifiedHasContext.equals("TRUE"))) {
	        		ConfigTrace.Trace("ConfigRevisionModeler", "the reference "+sRefPID+" is a unified configured reference");
	        		retour.add(sRefPID);
	        	}
	        }
		} else {
			ConfigTrace.Trace("ConfigRevisionModeler", "no reference to check");
		}

		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}

	/**
	 * For each root reference, lists its ConfiguredBaseline versions that are in state Private or
	 * In Work. Returns null, not an empty map, when no reference has any such version at all, so
	 * callers must test for null. References whose version graph is empty are absent; references
	 * with versions but none open map to an empty list.
	 */
	public HashMap<String, StringList> findOpenedConfigurationRevision(Context iContext, HashSet<String> iListOfRootReferences) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "findOpenedConfigurationRevision");

		HashMap<String, StringList> theGenericList = new HashMap<String, StringList>();
		StringList slCfgRevOpenedPIDs = new StringList();
		
		HashMap<String, StringList> theOpenedList = null;
		
		getGenericItems(iContext, iListOfRootReferences, theGenericList, slCfgRevOpenedPIDs);
		
		if (slCfgRevOpenedPIDs.size() > 0) {
			theOpenedList = filterOpenCfgRev(iContext, theGenericList, slCfgRevOpenedPIDs);
		}		
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return theOpenedList;
	}

	/**
	 * Walks the versioning graph of each reference and keeps each entry other than the reference
	 * itself whose type is a kind of ConfiguredBaseline. Fills two caller-owned outputs: a map
	 * from reference to its kept ids, and a flat list of all kept ids across references. A
	 * reference with a non-empty graph gets a map entry even when nothing is kept.
	 */
	private void getGenericItems(Context iContext, HashSet<String> iListOfRootReferencePIDs, HashMap<String, StringList> oMapReferenceCfgRev,
			StringList oListOfAllCfgRev) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "getGenericItems");
		IVersioningServices theVerServ = VersioningFactory.getVersioningServices();
		Iterator<String> iterRef = iListOfRootReferencePIDs.iterator();
		ConfigTrace.Trace("ConfigRevisionModeler", "setOfConfiguredReferences size: "+Integer.toString(iListOfRootReferencePIDs.size()));
		while (iterRef.hasNext()) {
			String sRefPID = iterRef.next();
			List<ENOVersioningVersion> listOfCfgRev = theVerServ.getGraph(iContext, sRefPID);
			ConfigTrace.Trace("ConfigRevisionModeler", "listOfCfgRev size: "+Integer.toString(listOfCfgRev.size()));
			if (listOfCfgRev.size() > 0) {
				StringList slCfgRevPIDs = new StringList();
				for (int irev = 0 ; irev < listOfCfgRev.size(); irev ++) {
					ENOVersioningVersion verCurRev = listOfCfgRev.get(irev);
					String sCfgRevPID = verCurRev.getPhysicalId();
					String sCfgRevType = verCurRev.getType();
					ConfigTrace.Trace("ConfigRevisionModeler", sCfgRevPID+" : "+sCfgRevType);
					// Excludes entries with a null id or type and the reference's own node, since
					// the graph includes the reference itself.
					if (sCfgRevPID != null && !sCfgRevPID.equals(sRefPID) && sCfgRevType != null
							&& ConfigInfraDicoAccess.isKindOfType(iContext, sCfgRevType, "ConfiguredBaseline")) {
						ConfigTrace.Trace("ConfigRevisionModeler", "reference PID : "+sRefPID+"  ConfigRev PID : "+sCfgRevPID);
						slCfgRevPIDs.add(sCfgRevPID);
						oListOfAllCfgRev.add(sCfgRevPID);
					}
				}
				oMapReferenceCfgRev.put(sRefPID, slCfgRevPIDs);
			}
		}
		ConfigTrace.TraceOut("ConfigRevisionModeler");
	}
	
	/**
	 * Reads the state of every candidate revision in one batch call, collects those in Private or
	 * In Work into a set, then rebuilds each reference's list keeping only open ids in their
	 * original order. Every reference in the input map gets an entry, possibly empty.
	 */
	private HashMap<String, StringList> filterOpenCfgRev(Context iContext, HashMap<String, StringList> iGenericData, StringList iOpenOnlyPID)
		throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "filterOpenCfgRev");
		HashSet<String> slOpenPID = new HashSet<String>();
		HashMap<String, StringList> theOpenList = new HashMap<String, StringList>();
		String[] aPIDs = iOpenOnlyPID.toArray(new String[0]);
		StringList slBusSelect = new StringList();
		slBusSelect.add("physicalid");
		slBusSelect.add("current");
	    BusinessObjectWithSelectList theList =  
			    BusinessObject.getSelectBusinessObjectData(iContext, aPIDs, slBusSelect);  
	    BusinessObjectWithSelectItr bwsItr = new BusinessObjectWithSelectItr(theList) ;        
        while (bwsItr.next()) 
        {        
        	BusinessObjectWithSelect bwsCur = bwsItr.obj();       
        	String sCfgRevPID = bwsCur.getSelectData("physicalid");
        	String sCfgRevStatus = bwsCur.getSelectData("current");
        	ConfigTrace.Trace("ConfigRevisionModeler", "cfgRevPID : "+sCfgRevPID+"   cfgRevStatus : "+sCfgRevStatus);
        	if ( (sCfgRevStatus !=  null) && (!sCfgRevStatus.isEmpty())
        			&& ( (sCfgRevStatus.equals("Private"))||(sCfgRevStatus.equals("In Work")) ) ) {
        		slOpenPID.add(sCfgRevPID);
        	}
        }
        
        Iterator<String> iterRef = iGenericData.keySet().iterator();
		while (iterRef.hasNext()) {
			String sRefPID = iterRef.next();
			StringList slCfgRevPID = iGenericData.get(sRefPID);
			StringList slOpenCfgRevPID = new StringList();
			for (int i = 0; i < slCfgRevPID.size(); i++) {
				String currentCfgRevPID = slCfgRevPID.get(i);
				if (slOpenPID.contains(currentCfgRevPID)) {
					ConfigTrace.Trace("ConfigRevisionModeler", "Reference : "+sRefPID+"   open cfgRev : "+currentCfgRevPID);
					slOpenCfgRevPID.add(currentCfgRevPID);
				}
			}
			theOpenList.put(sRefPID, slOpenCfgRevPID);
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return theOpenList;
	}
	
	/**
	 * Maps each instance relationship's physical id to the physical id of its to end. Pairs where
	 * either id is empty or null are skipped, so an instance may be missing from the result.
	 */
	public Map<String, String> getChildReferencePIDs(Context iContext,
			HashSet<String> iListOfInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getChildReferencePIDs");
		
		Map<String, String> retour = new HashMap<String, String>();
		try {
			int icount = iListOfInstances.size();
			ConfigTrace.Trace("ConfigRevisionModeler", "number of input instances : "+icount);
			String[] aInputIDs = new String[icount];
			int iIndex = 0;
			Iterator<String> iter = iListOfInstances.iterator();
			while (iter.hasNext()) {
				aInputIDs[iIndex] = iter.next();
				iIndex++;
			}
			
			StringList busSelect = new StringList();
			String basicFullQuery = "physicalid";
			String fullQuery = basicFullQuery;
			fullQuery = fullQuery.intern() ;
			busSelect.add(fullQuery);
			// This select is read back with the same string below; basicFullQuery keeps the
			// "physicalid" key for the instance itself.
			fullQuery = "to.physicalid";
			busSelect.add(fullQuery);
			
			RelationshipWithSelectList theRels =  
				Relationship.getSelectRelationshipData(iContext, aInputIDs, busSelect);
			
			for (iIndex = 0; iIndex < theRels.size(); iIndex++) {
				RelationshipWithSelect eachRelationship = (RelationshipWithSelect)theRels.getElement(iIndex);
				String sPID = eachRelationship.getSelectData(basicFullQuery);
				String sSpaceId = eachRelationship.getSelectData(fullQuery);
				ConfigTrace.Trace("ConfigRevisionModeler", "instance PID : "+sPID+"  child reference PID : "+sSpaceId);
				if (sPID != null && !sPID.isEmpty() && sSpaceId != null && !sSpaceId.isEmpty()) {
					retour.put(sPID,sSpaceId);
				}
				
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigRevisionModeler");
			throw e;
		}
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return retour;
	}
	
	/**
	 * Lists every ConfiguredBaseline version of one reference, in any state, by reusing
	 * getGenericItems with a one-element set and returning only the flat list; the per-reference
	 * map is discarded. A reference with an empty graph yields an empty list.
	 */
	public StringList getCfgRevsForReference(Context iContext, String iReferencePID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "getCfgRevsForReference");
		
		HashSet<String> setOfRefPIDs = new HashSet<String>();
		setOfRefPIDs.add(iReferencePID);
		HashMap<String, StringList> theGenericList = new HashMap<String, StringList>();
		StringList slOverallCfgRevPIDList = new StringList();
		
		getGenericItems(iContext, setOfRefPIDs, theGenericList, slOverallCfgRevPIDList);
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		return slOverallCfgRevPIDList;
	}
	
	/**
	 * Scans all ConfiguredBaseline objects in the database that are In Work or Private and carry
	 * the ConfigurationBaselineByChange interface, and returns the physical ids of those whose
	 * local change specification contains the change action id. The containment is a substring
	 * test on the attribute text.
	 */
	public StringList getOpenCfgRevsForChangeAction(Context iContext, String iChangeActionPID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler", "getOpenCfgRevsForChangeAction");
		
		StringList retour = new StringList();
		
		StringList busSelect = new StringList();
		String fullQuery = "physicalid";
		fullQuery = fullQuery.intern() ;
		busSelect.add(fullQuery);
		fullQuery = "attribute[ConfigurationBaselineByChange.LocalChangeSpecification]";
		fullQuery = fullQuery.intern() ;
		busSelect.add(fullQuery);
		String sExpQuery = "((current=='In Work'||current==Private) && (interface[ConfigurationBaselineByChange]==TRUE))";
		ConfigTrace.Trace("ConfigRevisionModeler", "Looking for ConfigurationRevision where "+sExpQuery);
		
		Query basicQuery = new Query("Query to get opened ConfigurationRevision");
		basicQuery.setBusinessObjectType("ConfiguredBaseline");
		basicQuery.setWhereExpression(sExpQuery);
		// Results are read through an iterator rather than loaded as one list; it must be closed,
		// which the finally block does.
		QueryIterator queryItr = basicQuery.getIterator(iContext, busSelect, (short)1024);
		// Counts every revision the query returns, not only the ones added, so the traced total
		// can exceed the size of the result.
		int icount = 0;
		try {
			while (queryItr.hasNext()) {
				icount++;
			BusinessObjectWithSelect curBws = (BusinessObjectWithSelect)queryItr.next();
			fullQuery = "physicalid";
			String sCfgRevPID = curBws.getSelectData(fullQuery);
			fullQuery = "attribute[ConfigurationBaselineByChange.LocalChangeSpecification]";
			String sCfgRevLocalChangeSpec = curBws.getSelectData(fullQuery);
			if ((sCfgRevLocalChangeSpec != null) && (!sCfgRevLocalChangeSpec.isEmpty()) ) {
				if (sCfgRevLocalChangeSpec.contains(iChangeActionPID)) {
					ConfigTrace.Trace("ConfigRevisionModeler", "this ConfigurationRevision ("
							+sCfgRevPID+") has the input CA in its local definition");
					retour.add(sCfgRevPID);
				}
			}
			}
		} finally {
			// Iterator and query are closed in finally so both are released even if reading a row
			// throws.
			queryItr.close();
			basicQuery.close(iContext);
			
		}
		ConfigTrace.Trace("ConfigRevisionModeler","number of opened ConfigurationRevision with the Change interface : "+icount);
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}
	
	/**
	 * Finds the effectivity relationship linking one instance to one revision. Returns null when
	 * none exists; if several match, each replaces the previous one, so the last one iterated is
	 * returned. The revision and instance ids in the result are copied from the inputs, not
	 * selected.
	 */
	public ConfigurationRevisionEffectivity getCfgRevEffForCfgRevAndInstance(Context iContext,
			String iCfgRevPID, String iInstancePID) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionModeler","getCfgRevEffForCfgRevAndInstance");
		
		ConfigurationRevisionEffectivity retour = null;
		
		StringList busSelect = new StringList();
		busSelect.add("physicalid");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.UserSelection]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.LocalModification]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
		busSelect.add("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
		
		// Example: instance "I1" and revision "C1" give the where clause ((fromrel.physicalid==I1)
		// && (to.physicalid==C1)).
		String sExpQuery = "((fromrel.physicalid=="+iInstancePID
				+") && (to.physicalid=="+iCfgRevPID+"))";
		ConfigTrace.Trace("ConfigRevisionModeler", "Looking for ConfigurationRevision where "+sExpQuery);
		
		RelationshipQuery basicQuery = new RelationshipQuery();
		basicQuery.setRelationshipType("ConfigurationBaselineEffectivity");
		basicQuery.setWhereExpression(sExpQuery);
		RelationshipQueryIterator queryItr = basicQuery.getIterator(iContext, busSelect, (short)1024);
		try {
			while (queryItr.hasNext()) {
				RelationshipWithSelect eachRelationship = (RelationshipWithSelect)queryItr.next();

				retour = new ConfigurationRevisionEffectivity();
				retour.PID = eachRelationship.getSelectData("physicalid");
				retour.configurationRevisionPID = iCfgRevPID;
				retour.instancePID = iInstancePID;
				retour.compiledForm = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EffectivityCompiledForm]");
				retour.evolutionExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.EvolutionExprAttr]");
				retour.variantExpression = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.VariantExpression]");
				retour.userSelection = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.UserSelection]");
				retour.localModification = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.LocalModification]");
				retour.listOfChangeActions = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.SelectedFromChanges]");
				retour.compositionRevisionPID = eachRelationship.getSelectData("attribute[ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary]");
				ConfigTrace.Trace("ConfigRevisionModeler", "found ConfigurationRevisionEffectivity : "+retour.display(true));
			}
		} finally {
			// As in getOpenCfgRevsForChangeAction, the iterator and the query are both closed even
			// when a row fails to read.
			queryItr.close();
			basicQuery.close(iContext);
			
		}
		
		ConfigTrace.TraceOut("ConfigRevisionModeler");
		
		return retour;
	}
}
