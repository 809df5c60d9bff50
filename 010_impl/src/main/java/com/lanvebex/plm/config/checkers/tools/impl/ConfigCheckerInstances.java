/*
 * Checks configured instances (connections between a parent and a child reference) for effectivity
 * and configuration-context inconsistencies, and reports the results as a text file or a JSON
 * object. analyzeData first bulk-loads reference criteria, Models, xRevision graphs and change
 * actions into the maps below. It then walks each instance: it resolves the Models attached to the
 * parent reference, reads the instance's effectivity expressions and criteria through the
 * filterables services, and files one output object into the corrupted or good list, with
 * setOfCorruptedInstances keeping each instance in the corrupted list at most once. A second phase
 * expands the parent references to find effectivities and static mappings whose pointed instance
 * no longer exists, and reconciles the static-mapping boolean. createReports and createJsonReports
 * only read the lists, so they give meaningful output only after analyzeData has run; repairData
 * changes nothing.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerDefaultElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerModelElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData.CfgObjectStatus;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionFactory;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Adds instance-level checks to the checker base. The instance, reference, effectivity, static
 * mapping and context maps, the database context, the input list and the good, corrupted and
 * wrong-input output lists used here are not declared in this class, so they come from the base.
 * This class fills the output lists and the orphan lists declared below.
 */
public class ConfigCheckerInstances extends ConfigCheckerBase
{
	
	/**
	 * Model physical id to an attribute map with the keys physicalid, type, name, revision,
	 * current and owner, filled by queryModels. A PID with no entry here is treated everywhere as
	 * a Model that is unknown or missing in the database.
	 */
	HashMap<String,HashMap<String,String>> MapOfModels                      = new HashMap<String,HashMap<String,String>>();
	/**
	 * xRevision graph PID to its display name, filled by queryxRevGraphs only for graph masters
	 * the factory returned. analyzeData treats a missing or empty name as "no xRevision master
	 * found" for that graph.
	 */
	HashMap<String,String> MapOfxRevGraphs                                  = new HashMap<String,String>();
	/**
	 * xRevision graph PID to the list of Model PIDs in its scope, taken from the keys of the
	 * graph's scope map. It is read when building the scoped-Model text and when checking that a
	 * unified effectivity references every scoped Model.
	 */
	HashMap<String,List<String>> MapOfScopedModelsForxRevGraphs             = new HashMap<String,List<String>>();
	/**
	 * Parent reference PID to a readable text listing the enabled criteria. It is built by the two
	 * convert methods during getReferenceData. getInstanceInformation tests used criteria by
	 * substring search in this text, so the label words written there ("Features", "Units", and so
	 * on) must match the words searched for.
	 */
	HashMap<String,String> criteriaForReference                             = new HashMap<String,String>();	
	/**
	 * Change action PID to an attribute map (physicalid, type, name, revision, publication status,
	 * owner, applicability), filled by queryChangeActions and read when listing the change actions
	 * that impact an instance.
	 */
	HashMap<String,HashMap<String,String>> MapOfChangeActions               = new HashMap<String,HashMap<String,String>>();
	
	/**
	 * PIDs of instances already placed in listOfCorruptedObjects. Many independent checks can flag
	 * the same instance; each one adds a status and a message, but consults this set so the output
	 * object is appended to the corrupted list only once.
	 */
	HashSet<String> setOfCorruptedInstances = new HashSet<String>();
	
	/**
	 * Effectivities under an expanded parent reference whose pointed instance was not returned by
	 * the relationship query; each entry carries the effectivity and parent reference details for
	 * the report.
	 */
	protected List<IConfigCheckerOutputData> listOfOrphanEffectivities    = new ArrayList<IConfigCheckerOutputData>();
	/**
	 * Same as the orphan effectivities list, for static mapping objects whose pointed instance is
	 * not found.
	 */
	protected List<IConfigCheckerOutputData> listOfOrphanStaticMappings    = new ArrayList<IConfigCheckerOutputData>();
	
	
	/**
	 * Passes the tool name to the base, which uses it as the report name in createReports; the
	 * trace calls only bracket the constructor for logging.
	 */
	public ConfigCheckerInstances() throws Exception
	{
		super("ConfigCheckerInstances");                
        ConfigTrace.TraceIn("ConfigCheckerTools", "ConfigCheckerInstances");
        ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	
	/**
	 * Adds the reference selects that analyzeData and getReferenceData later read back from the
	 * listOfReferences entries by the exact same strings, so a select renamed here must be renamed
	 * there too. Multi-valued selects come back as one comma-joined string, which the readers
	 * split on commas.
	 */
	protected void completeReferenceSelectClause(StringList selectClause) 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		
		selectClause.add("name");
		// PIDs of the context objects reached through the owner connection; used for references
		// without the ConfiguredReference interface whose instances are IRPC.
		selectClause.add("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		// PIDs of the objects connected by Configuration Context, used for non-IRPC references
		// without the ConfiguredReference interface.
		selectClause.add("from[Configuration Context].to.physicalid");
		selectClause.add("owner");
		selectClause.add("current");
		// Boolean flag on the reference compared against the Models actually found; a mismatch in
		// either direction is reported as a wrong boolean.
		selectClause.add("attribute[PLMReference.V_hasConfigContext]");
		selectClause.add("organization");
		selectClause.add("project");
		selectClause.add("reserved");
		selectClause.add("reservedby");
		selectClause.add("interface[ConfiguredReference]");
		// First element of each Configuration Context path, which for a ConfiguredReference gives
		// the PIDs of the Models in its scope.
		selectClause.add("paths[Configuration Context].path.element[0]");
		// Effectivity kind of a ConfiguredReference, decoded as a bitmask by
		// convertEnabledCriteriaForIRPCRef and compared to "0" to detect a kind that was not
		// reset.
		selectClause.add("attribute[ConfiguredReference.V_RefEffectivityKind]");
		selectClause.add("type.kindof[PLMReference]");
		
		
		// The first select gives the xRevision graph PIDs read by the checks; the second gives the
		// connection PIDs themselves, which no code here reads.
		selectClause.add("from[xRevisionContext].to.physicalid");	
		selectClause.add("from[xRevisionContext].physicalid");			
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Adds no instance selects; the method only emits the trace pair, so instance attributes read
	 * in this class must be selected elsewhere.
	 */
	protected void completeInstanceSelectClause(StringList selectClause) 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Reservation fields are needed on effectivities because getInstanceInformation compares the
	 * lock state and locker of an IRPC instance with those of its effectivity.
	 */
	protected void completeEffectivitySelectClause(StringList selectClause) 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		selectClause.add("reserved");
		selectClause.add("reservedby");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Runs every check. Returns true unless an exception escapes; the result variable is not
	 * changed anywhere below, so failures surface only as thrown exceptions from the queries and
	 * services called.
	 */
	protected boolean analyzeData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");
	
		boolean result = true;
	
		// Order matters: the loop below reads MapOfModels, MapOfxRevGraphs,
		// MapOfScopedModelsForxRevGraphs, listOfContext and criteriaForReference, which
		// getReferenceData fills, and MapOfChangeActions, which getChangeActionData fills.
		getReferenceData();
		getChangeActionData();
		        

		// check if the effectivity is consistent
        
        for (String instPID : listOfInstances.keySet()) 
        {  
        	// Each instance map is keyed by select strings; values are cast to String because the
        	// map is raw.
        	HashMap InstAttrToValues = listOfInstances.get(instPID);
        	String instType = (String) InstAttrToValues.get("type");
        	String instExternalID = (String) InstAttrToValues.get("attribute[PLMInstance.PLM_ExternalID]");
        	String instOwner = (String) InstAttrToValues.get("owner");
        	String instOrg = (String) InstAttrToValues.get("organization");
        	String instProject = (String) InstAttrToValues.get("project");
        	String instReserved = (String) InstAttrToValues.get("reserved");
        	String instReservedBy = null;
        	// The locker is kept only when the reserved flag is "true" in any case, so the report
        	// shows a reserver only for reserved objects and null otherwise.
        	if ("true".equalsIgnoreCase(instReserved))
        	{
        		instReservedBy = (String) InstAttrToValues.get("reservedby");
        	}
        	
        	// The child reference must be a key of listOfReferences; its attributes are copied
        	// into the output object for display only.
        	String toRefPID = (String) InstAttrToValues.get("to.physicalid");
        	HashMap toRefInfo = listOfReferences.get(toRefPID);
        	String toRefType = (String) toRefInfo.get("type");
        	String toRefName = (String) toRefInfo.get("attribute[PLMEntity.PLM_ExternalID]");
        	String toRefRevision = (String) toRefInfo.get("revision");
        	String toRefOwner = (String) toRefInfo.get("owner");
        	String toRefStatus = (String) toRefInfo.get("current");
        	String toRefOrg = (String) toRefInfo.get("organization");
        	String toRefProject = (String) toRefInfo.get("project");
        	String toRefReserved = (String) toRefInfo.get("reserved");
        	String toRefReservedBy = null;
        	if ("true".equalsIgnoreCase(toRefReserved))
        	{
        		toRefReservedBy = (String) toRefInfo.get("reservedby");
        	}
        	
        	// The parent reference drives all context checks below; its PID also keys
        	// criteriaForReference and is later used to look up the enabled criteria text.
        	String fromRefPID = (String) InstAttrToValues.get("from.physicalid");
        	HashMap fromRefInfo = listOfReferences.get(fromRefPID);
        	String fromRefType = (String) fromRefInfo.get("type");
        	String fromRefName = (String) fromRefInfo.get("attribute[PLMEntity.PLM_ExternalID]");
        	String fromRefRevision = (String) fromRefInfo.get("revision");
        	String fromRefOwner = (String) fromRefInfo.get("owner");
        	String fromRefStatus = (String) fromRefInfo.get("current");
        	String fromRefOrg = (String) fromRefInfo.get("organization");
        	String fromRefProject = (String) fromRefInfo.get("project");
        	String fromRefReserved = (String) fromRefInfo.get("reserved");
        	String fromRefReservedBy = null;
        	if ("true".equalsIgnoreCase(fromRefReserved))
        	{
        		fromRefReservedBy = (String) fromRefInfo.get("reservedby");
        	}
        	
        	        	
        	// One output object per instance; it collects the displayed attributes, the statuses
        	// and messages from every check, and ends up in exactly one of the good or corrupted
        	// lists when getInstanceInformation finishes.
        	ConfigCheckerInstancesOutputObject instanceInformation = new ConfigCheckerInstancesOutputObject();
        	instanceInformation.instPID = instPID;
        	instanceInformation.instType = instType;
        	instanceInformation.instExternalID = instExternalID;
        	instanceInformation.instOwner = instOwner;
        	instanceInformation.instOrg = instOrg;
        	instanceInformation.instProject = instProject;
        	instanceInformation.instReservedBy = instReservedBy;
        	
        	instanceInformation.toRefPID = toRefPID;
        	instanceInformation.toRefType = toRefType;
        	instanceInformation.toRefName = toRefName;
        	instanceInformation.toRefRevision = toRefRevision;
        	instanceInformation.toRefOwner = toRefOwner;
        	instanceInformation.toRefStatus = toRefStatus;
        	instanceInformation.toRefOrg = toRefOrg;
        	instanceInformation.toRefProject = toRefProject;
        	instanceInformation.toRefReservedBy = toRefReservedBy;
        	
        	instanceInformation.fromRefPID = fromRefPID;
        	instanceInformation.fromRefType = fromRefType;
        	instanceInformation.fromRefName = fromRefName;
        	instanceInformation.fromRefRevision = fromRefRevision;
        	// The enabled-criteria text computed in getReferenceData for this parent reference,
        	// shown in the report next to the parent.
        	instanceInformation.fromRefCriteria = criteriaForReference.get(fromRefPID);
        	instanceInformation.fromRefOwner = fromRefOwner;
        	instanceInformation.fromRefStatus = fromRefStatus;
        	instanceInformation.fromRefOrg = fromRefOrg;
        	instanceInformation.fromRefProject = fromRefProject;
        	instanceInformation.fromRefReservedBy = fromRefReservedBy;
        	
        	
        	// PIDs of Models, and for configured references of xRevision graphs, attached to the
        	// parent reference. getInstanceInformation passes it to checkCriteriaExistence, which
        	// flags Models used in the effectivity but absent from this set.
        	HashSet<String> listOfModelPIDs                                = new HashSet<String>();
        	
        	
        	// analysis of the models attached to the parent reference
		    	        
			String fromRefInterface = (String) fromRefInfo.get("interface[ConfiguredReference]");
			// for a configured reference, the Models come from the configuration context paths or from the xRevision graphs
			if(fromRefInterface != null && !fromRefInterface.isEmpty() && fromRefInterface.equals("TRUE"))
			{
	        	// For a ConfiguredReference, whether the type is a kind of PLMReference decides
	        	// isIRPC, which later chooses between warning-only and corruption handling for
	        	// missing criteria and which attributes hold the compiled form.
	        	String kindOfPLMReference = (String) fromRefInfo.get("type.kindof[PLMReference]");
	            if(kindOfPLMReference != null && !kindOfPLMReference.isEmpty() && kindOfPLMReference.equals("TRUE"))	            	
	            {
	            	instanceInformation.isIRPC = true;
	            }
	            else
	            {
	            	instanceInformation.isIRPC = false;
	            }
			
	            
	            // where is the connection on the reference ?
	            String ListOfxRevisionGraphs = (String) fromRefInfo.get("from[xRevisionContext].to.physicalid");
	            // Example: graphs "G1" with scope "" takes the xRevision branch; scope "M1,M2"
	            // with no graphs takes the scope branch; when both are filled or both are empty
	            // the final else branch checks the effectivity kind.
	            String listOfConfiguredReferenceScope = (String) fromRefInfo.get("paths[Configuration Context].path.element[0]");
	            if(ListOfxRevisionGraphs != null && !ListOfxRevisionGraphs.isEmpty() && (listOfConfiguredReferenceScope == null || listOfConfiguredReferenceScope.isEmpty())) // the context is on the xRevisionContext, not on the reference itself
				{
	            	// Each known graph contributes its own PID to listOfModelPIDs, so an
	            	// effectivity that points to the graph is not reported as using an unattached
	            	// Model.
	            	for (String xRevPID : ListOfxRevisionGraphs.split(","))
	            	{
	            		// A null or empty name means queryxRevGraphs did not obtain a master for
	            		// this PID, which is reported as corruption in the else branch.
	            		String xRevName = MapOfxRevGraphs.get(xRevPID);
	            		if (xRevName != null && !xRevName.isEmpty())
	            		{
	            			instanceInformation.listOfxRevGraphs.add(xRevName + " (" + xRevPID + ")");
	            			listOfModelPIDs.add(xRevPID);
	            			
	            			// The scoped Models are listed for display only; they are not added to
	            			// listOfModelPIDs, and a scoped PID missing from MapOfModels is
	            			// skipped silently.
	            			List listOfScopedModels = MapOfScopedModelsForxRevGraphs.get(xRevPID);
	            			if (listOfScopedModels != null && listOfScopedModels.size() > 0)
	            			{
	            				for (int j=0;j<listOfScopedModels.size();j++)
	            				{
		            				String scopedModelPID = (String) listOfScopedModels.get(j);
		            				if (scopedModelPID != null && !scopedModelPID.isEmpty())
		            				{
		            					HashMap modelAttrs = MapOfModels.get(scopedModelPID);
		            					if (modelAttrs != null && modelAttrs.size() > 0)
		            					{
		            						// Display text has the form "type name revision owner
		            						// current (physicalid)".
		            						String msgModel = (String) modelAttrs.get("type")
		            								+ " " + (String) modelAttrs.get("name")
		            								+ " " + (String) modelAttrs.get("revision")
		            								+ " ";
		            						msgModel = msgModel + (String) modelAttrs.get("owner")
		            								+ " " +  (String) modelAttrs.get("current")
		            								+ " (" + (String) modelAttrs.get("physicalid") + ")";
		            						instanceInformation.listOfScopedModels.add(msgModel);
		            					}
		            				}
	            				}
	            			}
	            		}
	            		else
	            		{
	            			// This branch runs once per unknown graph, so several unknown graphs
	            			// add several statuses and messages, while the set check keeps the
	            			// object in the corrupted list once.
	            			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its parent reference with an xRevision connection but no xRevisionMaster found");
	            			instanceInformation.status = CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND;
	                        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND);
	                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with an xRevision connection but no xRevisionMaster found");
	                        if (!setOfCorruptedInstances.contains(instPID))
	    	        		{
	                        	listOfCorruptedObjects.add(instanceInformation);
	    	        			setOfCorruptedInstances.add(instPID);
	    	        		}
	            		}	            		
	            	}
				}
	            else if (listOfConfiguredReferenceScope != null && !listOfConfiguredReferenceScope.isEmpty() && (ListOfxRevisionGraphs == null || ListOfxRevisionGraphs.isEmpty()))
	            {
	            	// Each scope ID is looked up in MapOfModels; IDs the Model query did not
	            	// return are skipped without a message.
	            	String listOfIDs[] = listOfConfiguredReferenceScope.split(",");
	            	for(String thisID : listOfIDs)
	            	{
	            		HashMap infosModel = MapOfModels.get(thisID);
	            		if (infosModel != null && infosModel.size() > 0)
          				{
	            			// The stored physicalid equals the lookup key because queryModels keys
	            			// MapOfModels by that same value.
	            			listOfModelPIDs.add((String) infosModel.get("physicalid"));
		            		String msgModel = (String) infosModel.get("type")
    								+ " " + (String) infosModel.get("name")
    								+ " " + (String) infosModel.get("revision")
    								+ " ";
    					
		            		msgModel = msgModel + (String) infosModel.get("owner")
    								+ " " +  (String) infosModel.get("current")
    								+ " (" + (String) infosModel.get("physicalid") + ")";
		            		// Only the text list is filled here, unlike addModelInformation, which
		            		// also fills listOfModelsExplicit.
		            		instanceInformation.listOfModels.add(msgModel);
          				}
	            	}
	            }
	            else // no xRevisionGraph on the reference, no xRev connection
	            {
                    // when both the configuration context and the xRevision context are empty, check the effectivity kind
                    String referenceRefEffectivityKind = (String) fromRefInfo.get("attribute[ConfiguredReference.V_RefEffectivityKind]");
                    // Only an empty value or exactly "0" counts as reset; for example a kind of
                    // "3" on a reference with neither scope nor graphs is flagged as an
                    // effectivity kind to be reset.
                    if(referenceRefEffectivityKind != null && !referenceRefEffectivityKind.isEmpty() && !referenceRefEffectivityKind.equals("0"))
                    {
                        instanceInformation.status = CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET;
                        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET);
                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with no attached Model but effectivity kind not reset");
                        if (!setOfCorruptedInstances.contains(instPID))
                        {
                            listOfCorruptedObjects.add(instanceInformation);
                            setOfCorruptedInstances.add(instPID);
                        }
                    }
	            }
	            
			}
			// for a reference without the ConfiguredReference interface
			else
			{
				// The isIRPC flag comes from the instance map as a string and is compared ignoring
				// case; the instance data must carry this key for references without the
				// ConfiguredReference interface.
				String isIRPC = (String) InstAttrToValues.get("isIRPC");
				// the Models come from the VPMCfgContext connections
				if(isIRPC.equalsIgnoreCase("TRUE"))
				{
					instanceInformation.isIRPC = true;
					// Context PIDs reached through the owner connection; getReferenceData created
					// a listOfContext entry for each of them, so the lookups below find those
					// entries.
					String ListOfContexts = (String) fromRefInfo.get("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
					if(ListOfContexts != null && !ListOfContexts.isEmpty())
					{
						boolean hasValidModel = false;
						// A comma means more than one context connection. Models are still
						// collected from every context so the report lists them, and the instance
						// is then flagged as having multiple contexts whether or not any Model was
						// found.
						if (ListOfContexts.indexOf(",") > -1)
						{
							for (String IDSplitted : ListOfContexts.split(","))
							{
								// The context maps hold a physicalid key from getReferenceData
								// plus one key per pointed Model, and only keys starting with
								// "pointedModel" are read.
								HashMap includedModelAttrToValues = (HashMap)listOfContext.get(IDSplitted);
								if (includedModelAttrToValues != null && includedModelAttrToValues.size() > 0)
								{
									for (Object key : includedModelAttrToValues.keySet())
									{
							            // Keys such as "pointedModel1" and "pointedModel2" each
							            // hold one Model PID; a PID that MapOfModels does not
							            // contain leaves hasValidModel unchanged.
							            if (((String)key).startsWith("pointedModel"))
							            {
							            	String tempID = (String) includedModelAttrToValues.get(key);
							            	
							            	HashMap ModelAttrToValues = MapOfModels.get(tempID);
							            	if (ModelAttrToValues != null && ModelAttrToValues.size() > 0)
											{
							            		hasValidModel = true;
							            		addModelInformation(ModelAttrToValues, listOfModelPIDs, instanceInformation);
											}								
							            }
									}
								}									
							}
							// The multiple-context status is set after the loop, so it is the
							// status recorded last for this branch, independent of the Models
							// found.
							ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its parent reference with multiple context connections");
							instanceInformation.status = CfgObjectStatus.CFG_STATUS_MULTIPLE_VPMCFGCONTEXT;
	                        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_MULTIPLE_VPMCFGCONTEXT);
	                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with multiple context connections");
	                        if (!setOfCorruptedInstances.contains(instPID))
	    	        		{
	                            listOfCorruptedObjects.add(instanceInformation);
	     	        			setOfCorruptedInstances.add(instPID);
	    	        		}
						}
						else
						{
							HashMap includedModelAttrToValues = (HashMap)listOfContext.get(ListOfContexts);
							if (includedModelAttrToValues != null && includedModelAttrToValues.size() > 0)
							{
								for (Object key : includedModelAttrToValues.keySet())
								{
						            if (((String)key).startsWith("pointedModel"))
						            {
						            	String tempID = (String) includedModelAttrToValues.get(key);
						            	
						            	HashMap ModelAttrToValues = MapOfModels.get(tempID);
						            	if (ModelAttrToValues != null && ModelAttrToValues.size() > 0)
										{
						            		hasValidModel = true;
						            		addModelInformation(ModelAttrToValues, listOfModelPIDs, instanceInformation);
										}								
						            }
								}
							}								
						}
						// hasValidModel is true when at least one pointed Model of any context was
						// returned by the Model query.
						if(hasValidModel)
						{
							// Only an explicit "FALSE" is flagged when Models exist; a null or any
							// other value passes.
							String refHasModel = (String) fromRefInfo.get("attribute[PLMReference.V_hasConfigContext]");
							if(refHasModel != null && refHasModel.equalsIgnoreCase("FALSE"))
							{
								ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its parent reference with attached Models but a boolean at FALSE");
								instanceInformation.status = CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN;
								instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN);
								instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with attached Models but a boolean at FALSE");
								if (!setOfCorruptedInstances.contains(instPID))
		    	        		{
									listOfCorruptedObjects.add(instanceInformation);
		     	        			setOfCorruptedInstances.add(instPID);
		    	        		}
							}
						}
						else
						{
	                        // The reference has a context connection, but none of its pointed
	                        // Models is known, so the context is reported as not found.
	                        ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its parent reference with a VPMCfgContext connection but no Model attached");	                        
	                        instanceInformation.status = CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND;
	                        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_NO_CONTEXT_FOUND);
	                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with a VPMCfgContext connection but no Model attached");
	                        if (!setOfCorruptedInstances.contains(instPID))
	    	        		{
	     	        			listOfCorruptedObjects.add(instanceInformation);
	    	        			setOfCorruptedInstances.add(instPID);
	    	        		}
	                    }
					}
					else
					{
						// No context connection at all: an explicit "TRUE" on the flag is wrong;
						// then the effectivity kind must also be reset, checked right below.
						String refHasModel = (String) fromRefInfo.get("attribute[PLMReference.V_hasConfigContext]");
						if(refHasModel != null && refHasModel.equalsIgnoreCase("TRUE"))
						{
							ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its parent reference without attached Models but a boolean at TRUE");
							instanceInformation.status = CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN;
	                        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN);
	                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference without attached Models but a boolean at TRUE");
							if (!setOfCorruptedInstances.contains(instPID))
	    	        		{
	 	        				listOfCorruptedObjects.add(instanceInformation);
	    	        			setOfCorruptedInstances.add(instPID);
	    	        		}
						}
                        
                        // when the configuration context is empty, check the effectivity kind
					    String referenceEffectivityKind = (String) fromRefInfo.get("attribute[PLMReference.V_EffectivityKind]");
                        // Same rule as for configured references, but on the PLMReference
                        // effectivity kind: an empty value or "0" passes, any other value is
                        // flagged.
                        if(referenceEffectivityKind != null && !referenceEffectivityKind.isEmpty() && !referenceEffectivityKind.equals("0"))
                        {
                            instanceInformation.status = CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET;
                            instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET);
                            instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its parent reference with no attached Model but effectivity kind not reset");
                            if (!setOfCorruptedInstances.contains(instPID))
                        {
                                listOfCorruptedObjects.add(instanceInformation);
                                setOfCorruptedInstances.add(instPID);
                            }
                        }
					}
				}
				else // the Models come from the Configuration Context connections
				{
					// Non-IRPC references only list their Configuration Context Models; this
					// branch raises no corruption.
					instanceInformation.isIRPC = false;
					
					String ListOfFromContexts = (String) fromRefInfo.get("from[Configuration Context].to.physicalid");
					
					if(ListOfFromContexts != null && !ListOfFromContexts.isEmpty())
					{
						
						String listOfIDs[] = ListOfFromContexts.split(",");
						for(String thisID : listOfIDs)
						{
							HashMap infosModel = MapOfModels.get(thisID);
							if (infosModel != null && infosModel.size() > 0)
	        				{
								// Uses addModelInformation, which fills both the text list and the
								// explicit Model list and records the PID in listOfModelPIDs.
								addModelInformation(infosModel, listOfModelPIDs, instanceInformation);
	        				}
						}
					}
				}
			}
				
        	        	
			// Change actions are listed from the first effectivity only; its PID must be a key of
			// listOfEffectivities, and every key starting with "pointedImpactingCriteria" holds
			// one change action PID.
			String effectivity1 = (String) InstAttrToValues.get("effectivityPID1");
			if (effectivity1 != null && !effectivity1.isEmpty())
			{
				HashMap effectivityAttrToValues = listOfEffectivities.get(effectivity1);
				for (Object key : effectivityAttrToValues.keySet())
				{
		            if (((String)key).startsWith("pointedImpactingCriteria"))
		            {
		            	String tempID = (String) effectivityAttrToValues.get(key);
		            	if (tempID != null && !tempID.isEmpty())
						{
		            		HashMap changeActionAttrToValues = MapOfChangeActions.get(tempID);
		            		// A change action that queryChangeActions did not return is skipped
		            		// here; its absence is reported later by checkCriteriaExistence as a
		            		// missing impacting criteria.
		            		if(changeActionAttrToValues != null && changeActionAttrToValues.size() > 0)
		            		{
		            			String phyID = (String) changeActionAttrToValues.get("physicalid");
		            			String type = (String) changeActionAttrToValues.get("type");
		            			String externalID = (String) changeActionAttrToValues.get("name");
		            			String revision = (String) changeActionAttrToValues.get("revision");
		            			String owner = (String) changeActionAttrToValues.get("owner");
		            			String pubStatus = (String) changeActionAttrToValues.get("attribute[Publication Status]");
		            			String app = (String) changeActionAttrToValues.get("applicability");
		            			
		            			ConfigCheckerDefaultElement thisChangeAction = new ConfigCheckerDefaultElement();
		            			thisChangeAction.physicalID = phyID;
		            			thisChangeAction.type = type;
		            			thisChangeAction.name = externalID;
		            			thisChangeAction.revision = revision;
		            			thisChangeAction.owner = owner;
		            			thisChangeAction.pubStatus = pubStatus;
		            			thisChangeAction.applicability = app;
		            			
		            			// The explicit element feeds structured output while the text line
		            			// below feeds the text report; both are filled for the same change
		            			// action.
		            			instanceInformation.listOfChangeActionsExplicit.add(thisChangeAction);
		            			
		            			
		            			// Text has the form "type name revision owner publicationStatus
		            			// (physicalid) Applicability : text", where the applicability text
		            			// may be the placeholder set when its retrieval failed.
		            			String outputCA = type + " " + externalID + " " + revision;
		            			outputCA = outputCA + " " + owner + " " + pubStatus + " (" + phyID + ")" ;
		            			outputCA = outputCA + " Applicability : " + app;
		            			instanceInformation.listOfChangeActions.add(outputCA);
		            		}
						}		            	
		            }
				}
			}
			
			
			// Runs the effectivity checks and decides where the object goes; it must come after
			// the Model collection because it reads listOfModelPIDs and the parent's criteria
			// text.
			getInstanceInformation(instPID, instanceInformation, listOfModelPIDs);        	       	
    		           
        }
        
        // The orphan and static-mapping phase runs only when parent reference PIDs were collected
        // from the input instances.
        if(listOfRefPIDsFromInputInst.size() > 0)
		{
			// Copies the set into an array because runExpand takes an array of parent reference
			// PIDs.
			String[] listOfParentRefPIDs = new String[listOfRefPIDsFromInputInst.size()];
			int i = 0;
			for(String thisParentRefPID : listOfRefPIDsFromInputInst)
			{
				listOfParentRefPIDs[i] = thisParentRefPID;
				i++;
			}
			
			// expand the parent references
			runExpand(listOfParentRefPIDs);
			
			
			context = context;
			
			// navigation from effectivities
			navigateFromEffectivitiesToInstances();
			
			// navigation from static mappings
			navigateFromStaticMappingsToInstances();
			
			// navigation from instances to effectivities
			navigateFromInstancesToEffectivities();
			displayLists();
			
			// for each parent reference PID, check the instances pointed by its effectivities
			if (listOfChildrenEffectivitiesPerReference.size() > 0)
			{
				// For each expanded parent, the pointed instances of its effectivities are fetched
				// in one query; any pointed instance not returned makes its effectivity an orphan.
				for (String thisParentReference : listOfChildrenEffectivitiesPerReference.keySet())
				{
					// create the list of pointed instances
					ArrayList<String> listOfPointedInst = new ArrayList<String>();
					// Effectivity PIDs must be keys of listOfEffectivities; unknown IDs are
					// skipped in both passes.
					StringList listOfEffIDs = listOfChildrenEffectivitiesPerReference.get(thisParentReference);
					if(listOfEffIDs != null && listOfEffIDs.size() > 0)
					{
						for(int j = 0;j<listOfEffIDs.size();j++)
						{
							String thisEffID = listOfEffIDs.get(j);
							HashMap<String,String> EffectivityAttrToValues = listOfEffectivities.get(thisEffID);
							
							if(EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0)
			        		{
								// Only the first pointed instance key of each effectivity is
								// checked; empty values are not queried.
								String pointedInst = EffectivityAttrToValues.get("pointedInstance1");
								ConfigTrace.Trace("ConfigCheckerTools", "Checking effectivity : " + thisEffID + " with pointed instance : " + pointedInst);
								
								if (pointedInst != null && !pointedInst.isEmpty())
								{
									listOfPointedInst.add(pointedInst);
								}
								
			                }							
						}
					}
					// check that all instances exist
					if(listOfPointedInst.size() > 0)
					{
						// listOfPIDs collects the PIDs of the pointed instances that exist, and
						// the second pass compares each effectivity against it.
						HashSet<String> listOfPIDs = new HashSet<String>();
						String listOfPointedInstArray[] = new String[listOfPointedInst.size()];
						listOfPointedInstArray = listOfPointedInst.toArray(listOfPointedInstArray);
						
						StringList sl = new StringList();
						sl.add("physicalid");
						sl.add("type");
						
						// One relationship query for all pointed instances of this parent; only
						// rows with both a physicalid and a type count as existing, so an ID
						// missing from listOfPIDs is treated as deleted.
						RelationshipWithSelectList rel = Relationship.getSelectRelationshipData(context,listOfPointedInstArray, sl);
						for (RelationshipWithSelectItr relItr1 = new RelationshipWithSelectItr(rel); relItr1.next();) 
						{
							RelationshipWithSelect relObj = (RelationshipWithSelect) relItr1.obj();
							String refPID = relObj.getSelectData("physicalid");
							String refType = relObj.getSelectData("type");
							// A row with an empty physicalid or type is ignored, so its
							// effectivity is reported as an orphan.
							if(refPID != null && !refPID.isEmpty() && refType != null && !refType.isEmpty())
							{
								listOfPIDs.add(refPID);
							}
						} // end all objects
						
						// Second pass over the same effectivity list, now with the existing PIDs
						// known.
						if(listOfEffIDs != null && listOfEffIDs.size() > 0)
						{
							for(int j = 0;j<listOfEffIDs.size();j++)
							{
								String thisEffID = listOfEffIDs.get(j);
								HashMap<String,String> EffectivityAttrToValues = listOfEffectivities.get(thisEffID);
								
								if(EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0)
				        		{
									String pointedInst = EffectivityAttrToValues.get("pointedInstance1");
									if (pointedInst != null && !pointedInst.isEmpty())
									{
										// Example: effectivities E1 and E2 point to instances I1
										// and I2; the query returns only I1, so E2 becomes an
										// orphan while E1 is not reported.
										if(!listOfPIDs.contains(pointedInst))
										{
											ConfigTrace.Trace("ConfigCheckerTools", "Effectivity : " + thisEffID + " with pointed instance : " + pointedInst + " that does not exist");
											// The orphan output carries the effectivity type and
											// expression text so the report can show what was left
											// behind.
											ConfigCheckerInstEffOutputObject effectivityX = new ConfigCheckerInstEffOutputObject();
											effectivityX.effPID = thisEffID;
											effectivityX.effType = EffectivityAttrToValues.get("type");
											
											effectivityX.effExpr = EffectivityAttrToValues.get("attribute[VPMCfgCoreExpression.V_Expression]");
											
											
											// The parent reference details are filled only when
											// the reference is in listOfReferences; otherwise
											// those fields stay unset in the orphan output.
											HashMap InstAttrToValues = listOfReferences.get(thisParentReference);
											if(InstAttrToValues != null)
						        			{
												
												effectivityX.fromRefPID = thisParentReference;
												effectivityX.fromRefType = (String) InstAttrToValues.get("type");
												effectivityX.fromRefName = (String) InstAttrToValues.get("attribute[PLMEntity.PLM_ExternalID]");
												effectivityX.fromRefRevision = (String) InstAttrToValues.get("revision");
												effectivityX.fromRefOwner = (String) InstAttrToValues.get("owner");
												effectivityX.fromRefStatus = (String) InstAttrToValues.get("current");
												effectivityX.fromRefOrg = (String) InstAttrToValues.get("organization");
												effectivityX.fromRefProject = (String) InstAttrToValues.get("project");
												effectivityX.fromRefReservedBy = (String) InstAttrToValues.get("reservedby");
						        			}
											
											// Orphans are kept apart from the good and corrupted
											// lists and counted separately in both reports.
											listOfOrphanEffectivities.add(effectivityX);
										}
									}
				                }							
							}
						}
					}
				} // end all the parent reference PID
			}
			
			if (listOfChildrenStaticMappingPerReference.size() > 0)
			{
				// Mirrors the effectivity orphan check, but reads listOfStaticMapping and the
				// first "staticmappingpointedInstance1" key.
				for (String thisParentReference : listOfChildrenStaticMappingPerReference.keySet())
				{
					// create the list of pointed instances
					ArrayList<String> listOfPointedInst = new ArrayList<String>();
					// Static mapping PIDs for this parent; they must be keys of
					// listOfStaticMapping to be checked.
					StringList listOfEffIDs = listOfChildrenStaticMappingPerReference.get(thisParentReference);
					if(listOfEffIDs != null && listOfEffIDs.size() > 0)
					{
						for(int j = 0;j<listOfEffIDs.size();j++)
						{
							String thisEffID = listOfEffIDs.get(j);
							HashMap<String,String> EffectivityAttrToValues = listOfStaticMapping.get(thisEffID);
							
							if(EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0)
			        		{
								// Only the first pointed instance of each static mapping is
								// considered.
								String pointedInst = EffectivityAttrToValues.get("staticmappingpointedInstance1");
								ConfigTrace.Trace("ConfigCheckerTools", "Checking static mapping : " + thisEffID + " with pointed instance : " + pointedInst);
								
								if (pointedInst != null && !pointedInst.isEmpty())
								{
									listOfPointedInst.add(pointedInst);
								}
								
			                }							
						}
					}
					// check that all instances exist
					if(listOfPointedInst.size() > 0)
					{
						HashSet<String> listOfPIDs = new HashSet<String>();
						String listOfPointedInstArray[] = new String[listOfPointedInst.size()];
						listOfPointedInstArray = listOfPointedInst.toArray(listOfPointedInstArray);
						
						StringList sl = new StringList();
						sl.add("physicalid");
						sl.add("type");
						
						// Same existence rule as for effectivities: only rows with a non-empty
						// physicalid and type count as existing instances.
						RelationshipWithSelectList rel = Relationship.getSelectRelationshipData(context,listOfPointedInstArray, sl);
						for (RelationshipWithSelectItr relItr1 = new RelationshipWithSelectItr(rel); relItr1.next();) 
						{
							RelationshipWithSelect relObj = (RelationshipWithSelect) relItr1.obj();
							String refPID = relObj.getSelectData("physicalid");
							String refType = relObj.getSelectData("type");
							if(refPID != null && !refPID.isEmpty() && refType != null && !refType.isEmpty())
							{
								listOfPIDs.add(refPID);
							}
						} // end all objects
						
						if(listOfEffIDs != null && listOfEffIDs.size() > 0)
						{
							for(int j = 0;j<listOfEffIDs.size();j++)
							{
								String thisEffID = listOfEffIDs.get(j);
								HashMap<String,String> EffectivityAttrToValues = listOfStaticMapping.get(thisEffID);
								
								if(EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0)
				        		{
									String pointedInst = EffectivityAttrToValues.get("staticmappingpointedInstance1");
									if (pointedInst != null && !pointedInst.isEmpty())
									{
										// A static mapping whose pointed instance is absent from
										// the query result is reported as an orphan static
										// mapping.
										if(!listOfPIDs.contains(pointedInst))
										{
											ConfigTrace.Trace("ConfigCheckerTools", "Static mapping : " + thisEffID + " with pointed instance : " + pointedInst + " that does not exist");
											ConfigCheckerInstEffOutputObject effectivityX = new ConfigCheckerInstEffOutputObject();
											effectivityX.effPID = thisEffID;
											effectivityX.effType = EffectivityAttrToValues.get("type");
											
											effectivityX.effExpr = EffectivityAttrToValues.get("attribute[VPMCfgCoreExpression.V_Expression]");
											
											
											HashMap InstAttrToValues = listOfReferences.get(thisParentReference);
											if(InstAttrToValues != null)
						        			{
												
												effectivityX.fromRefPID = thisParentReference;
												effectivityX.fromRefType = (String) InstAttrToValues.get("type");
												effectivityX.fromRefName = (String) InstAttrToValues.get("attribute[PLMEntity.PLM_ExternalID]");
												effectivityX.fromRefRevision = (String) InstAttrToValues.get("revision");
												effectivityX.fromRefOwner = (String) InstAttrToValues.get("owner");
												effectivityX.fromRefStatus = (String) InstAttrToValues.get("current");
												effectivityX.fromRefOrg = (String) InstAttrToValues.get("organization");
												effectivityX.fromRefProject = (String) InstAttrToValues.get("project");
												effectivityX.fromRefReservedBy = (String) InstAttrToValues.get("reservedby");
						        			}
											
											// Recorded for the orphan static mapping section of
											// both reports.
											listOfOrphanStaticMappings.add(effectivityX);
										}
									}
				                }							
							}
						}
					}
				} // end all the parent reference PID
			
				// check if static mapping on instance and boolean coherency
				for (String instPID : listOfInstances.keySet()) 
	            {
					// This boolean check sits inside the static mapping block, so it runs only
					// when at least one expanded parent reference has static mappings.
					HashMap InstAttrToValues = listOfInstances.get(instPID);
					// A null first static mapping PID means the instance has no static mapping;
					// the boolean read next is compared ignoring case.
					String staticMappingPID = (String) InstAttrToValues.get("staticmappingPID1");
					ConfigTrace.Trace("ConfigCheckerTools", "staticMappingPID : " + staticMappingPID);
					String hasSM = (String) InstAttrToValues.get("attribute[PLMInstance.V_hasConfigStaticMapping]");
					ConfigTrace.Trace("ConfigCheckerTools", "hasStaticMapping : " + hasSM);
					
					// Of the four combinations of mapping presence and boolean, only "no mapping
					// but TRUE" and "mapping but FALSE" produce a message; other boolean values
					// produce none.
					String message = null;
						
					// if no mapping and false
					if(staticMappingPID == null && hasSM.equalsIgnoreCase("FALSE") )
					{
						ConfigTrace.Trace("ConfigCheckerTools", "The instance " + instPID + " does not have static mapping and is valid (boolean false)");
					} 
					// if no mapping and true
					else if (staticMappingPID == null && hasSM.equalsIgnoreCase("TRUE") )
					{
						ConfigTrace.Trace("ConfigCheckerTools", "The instance " + instPID + " does not have static mapping and is not valid (boolean true)");
						message = "Corruption : the instance " + instPID + " has the boolean V_hasConfigStaticMapping at TRUE but no static mapping";
					}
					// if mapping and false
					else if (staticMappingPID != null && hasSM.equalsIgnoreCase("FALSE"))
					{
						ConfigTrace.Trace("ConfigCheckerTools", "The instance " + instPID + " has static mapping and is not valid (boolean false)");
						message = "Corruption : the instance " + instPID + " has the boolean V_hasConfigStaticMapping at FALSE but a static mapping";
					}
					// if mapping and true
					else if (staticMappingPID != null && hasSM.equalsIgnoreCase("TRUE"))
					{
						ConfigTrace.Trace("ConfigCheckerTools", "The instance " + instPID + " has static mapping and is valid (boolean true)");
					}
						
					// An instance with a static mapping gets a note on its output object, searched
					// in whichever list setOfCorruptedInstances says it is in.
					if(staticMappingPID != null)
					{
						// Linear scans by instance PID; analyzeData adds at most one object per
						// instance PID to each list, so the scan finds the one object for this
						// instance.
						if (setOfCorruptedInstances.contains(instPID))
						{
							for (int j = 0;j<listOfCorruptedObjects.size();j++)
							{
								ConfigCheckerInstancesOutputObject instObj = (ConfigCheckerInstancesOutputObject) listOfCorruptedObjects.get(j);
								if(instObj != null && instObj.instPID != null && instObj.instPID.equals(instPID))
								{								
									instObj.staticMapping = "there is a static mapping connection [" + staticMappingPID + "]";
								}
							}
						}
						else
						{
							for (int j = 0;j<listOfGoodObjects.size();j++)
							{
								ConfigCheckerInstancesOutputObject instObj = (ConfigCheckerInstancesOutputObject) listOfGoodObjects.get(j);
								if(instObj != null && instObj.instPID != null && instObj.instPID.equals(instPID))
								{								
									instObj.staticMapping = "there is a static mapping connection [" + staticMappingPID + "]";
								}	
							}
						}
					}
					
					// A mismatch message goes to an already corrupted instance as an extra status,
					// or moves a good instance to the corrupted list.
					if(message != null)
					{
						boolean found = false;
						// For an already corrupted instance the status and message are appended,
						// but its main status field is left as the earlier check set it.
						if(setOfCorruptedInstances.contains(instPID))
						{
							for (int j = 0;j<listOfCorruptedObjects.size();j++)
							{
								ConfigCheckerInstancesOutputObject instObj = (ConfigCheckerInstancesOutputObject) listOfCorruptedObjects.get(j);
								if(instObj != null && instObj.instPID != null && instObj.instPID.equals(instPID))
								{	
									instObj.listOfStatus.add(CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN);
									instObj.listOfMessages.add(message);
								}
							}
						} 
						else
						{
							ConfigCheckerInstancesOutputObject objX = null;
							// The search stops at the first match because found becomes true.
							for (int j = 0;j<listOfGoodObjects.size() && found == false;j++)
							{
								ConfigCheckerInstancesOutputObject instObj = (ConfigCheckerInstancesOutputObject) listOfGoodObjects.get(j);
								if(instObj != null && instObj.instPID != null && instObj.instPID.equals(instPID))
								{	
									// For a good instance the main status is overwritten, since
									// this is its first corruption.
									instObj.status = CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN;
									instObj.listOfStatus.add(CfgObjectStatus.CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN);
									instObj.listOfMessages.add(message);
									found = true;
									objX = instObj;
								}
							}
							// The move happens after the loop so the good list is not modified
							// while it is being scanned; the set update keeps later checks from
							// adding it twice.
							if(found == true)
							{
								listOfGoodObjects.remove(objX);
								listOfCorruptedObjects.add(objX);
								setOfCorruptedInstances.add(instPID);
							}
						}
					}
				}
			}
		}
        ConfigTrace.TraceOut("ConfigCheckerTools");

        // Always true here; errors propagate as exceptions instead.
        return result;
    }
	
	/**
	 * Records one Model three ways: its PID in the caller's set (later used to decide whether
	 * Models used by the effectivity are attached), a structured element and a display line. The
	 * map must use the key names written by queryModels.
	 */
	private void addModelInformation(HashMap<String,String> modelAttrs, HashSet<String> listOfModelPIDs, ConfigCheckerInstancesOutputObject instanceInformation)
	{
		// The Model's "current" value is stored as its status.
		String phyID = modelAttrs.get("physicalid");
		String type = modelAttrs.get("type");
		String externalID = modelAttrs.get("name");
		String revision = modelAttrs.get("revision");
		String owner = modelAttrs.get("owner");
		String pubStatus = modelAttrs.get("current");
		
		listOfModelPIDs.add(phyID);
		ConfigCheckerModelElement thisModel = new ConfigCheckerModelElement();
		thisModel.physicalID = phyID;
		thisModel.type = type;
		thisModel.name = externalID;
		thisModel.revision = revision;
		thisModel.owner = owner;
		thisModel.status = pubStatus;
		
		instanceInformation.listOfModelsExplicit.add(thisModel);
		
		// Display text has the form "type name revision owner current (physicalid)".
		String outputModel = type + " " + externalID + " " + revision;
		outputModel = outputModel + " " + owner + " " + pubStatus + " (" + phyID + ")";
		
		instanceInformation.listOfModels.add(outputModel);
	}

	

	/**
	 * Collects, from the parent reference of every instance, the Model PIDs, xRevision graph PIDs
	 * and context objects to load, records the enabled criteria text per parent, then runs the
	 * navigation and bulk queries that fill the maps read by analyzeData. Each parent reference
	 * gets a criteria text in exactly one of the three branches.
	 */
	private void getReferenceData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "getReferenceData");
		// Local sets collapse duplicates, so a Model shared by many parents is queried once.
		HashSet<String> listOfModelPIDs                                = new HashSet<String>();
		HashSet<String> listOfxRevisionGraphPIDs                       = new HashSet<String>();
		
		// Each instance's parent PID must be a key of listOfReferences; its map is read with the
		// same select strings added in completeReferenceSelectClause.
		for (String instPID : listOfInstances.keySet()) 
        {
			HashMap InstAttrToValues = listOfInstances.get(instPID);
			// The whole instance and reference maps are traced on every iteration, so trace output
			// grows with the square of the data size.
			ConfigTrace.Trace("ConfigCheckerTools", "listOfInstances : " + listOfInstances.toString());
			ConfigTrace.Trace("ConfigCheckerTools", "instPID : " + instPID);
			ConfigTrace.Trace("ConfigCheckerTools", "InstAttrToValues : " + InstAttrToValues.toString());
			
			String fromRefPID = (String) InstAttrToValues.get("from.physicalid");
			ConfigTrace.Trace("ConfigCheckerTools", "fromRefPID : " + fromRefPID);
			ConfigTrace.Trace("ConfigCheckerTools", "listOfReferences : " + listOfReferences.toString());
			
			HashMap RefAttrToValues = listOfReferences.get(fromRefPID);           	
        	
			String fromRefInterface = (String) RefAttrToValues.get("interface[ConfiguredReference]");
			
			// Only an exact "TRUE" selects the ConfiguredReference branch; that branch collects
			// both the scope Models and the xRevision graphs.
			if(fromRefInterface != null && fromRefInterface.equals("TRUE"))
			{
				String listOfConfiguredReferenceScope = (String) RefAttrToValues.get("paths[Configuration Context].path.element[0]");
				if(listOfConfiguredReferenceScope != null && !listOfConfiguredReferenceScope.isEmpty())	            	
				{
	            	// Comma-split scope Model PIDs are added to the Model set to be queried.
	            	String IDs[] = listOfConfiguredReferenceScope.split(",");
	            	for(String ID : IDs)
	            	{
	            		ConfigTrace.Trace("ConfigCheckerTools", "Model PID : " + ID);
	            		listOfModelPIDs.add(ID);
	            	}
				}
				
				// Graph PIDs are queried later through the xRevision factory, which also adds
				// their scoped Models to the Model set.
				String listOfxRevisionGraphs = (String) RefAttrToValues.get("from[xRevisionContext].to.physicalid");
				if(listOfxRevisionGraphs != null && !listOfxRevisionGraphs.isEmpty())	            	
				{
	            	String IDs[] = listOfxRevisionGraphs.split(",");
	            	for(String ID : IDs)
	            	{
	            		ConfigTrace.Trace("ConfigCheckerTools", "xRev graph PID : " + ID);
	            		listOfxRevisionGraphPIDs.add(ID);
	            	}
				}
				
				// The effectivity kind must be empty or a decimal integer string; null or empty
				// counts as 0. parseInt throws on other text, and that exception propagates out of
				// analyzeData.
				convertEnabledCriteriaForIRPCRef(fromRefPID, (String) RefAttrToValues.get("attribute[ConfiguredReference.V_RefEffectivityKind]"));
			}
			else
			{
				String isIRPC = (String) InstAttrToValues.get("isIRPC");
				if(isIRPC.equalsIgnoreCase("TRUE"))
				{
					// find the context to get the scope
					String ListOfFromContexts = (String) RefAttrToValues.get("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
					// For IRPC references the Models are not known yet: placeholder context
					// entries are created here, and navigateFromContextToModels runs after the
					// loop.
					if(ListOfFromContexts != null && !ListOfFromContexts.isEmpty())
					{
						// Each context PID, whether one or several, gets a map holding only its
						// physicalid; the later loop reads keys starting with "pointedModel" from
						// these same maps.
						if (ListOfFromContexts.indexOf(",") > -1)
						{
							for (String IDSplitted : ListOfFromContexts.split(","))
							{
								ConfigTrace.Trace("ConfigCheckerTools", "Multiple VPMCfgContext PID : " + IDSplitted);
								// A small initial capacity, since each context map starts with one
								// key.
								HashMap includedModelAttrToValues = new HashMap(5);
								includedModelAttrToValues.put("physicalid", IDSplitted);
								listOfContext.put(IDSplitted,includedModelAttrToValues);							
							}
						}
						else
						{
							ConfigTrace.Trace("ConfigCheckerTools", "VPMCfgContext PID : " + ListOfFromContexts);
							HashMap includedModelAttrToValues = new HashMap(5);
							includedModelAttrToValues.put("physicalid", ListOfFromContexts);
							listOfContext.put(ListOfFromContexts,includedModelAttrToValues);
						}
					}
					// IRPC references use the PLMReference effectivity kind bitmask, decoded the
					// same way as for configured references.
					convertEnabledCriteriaForIRPCRef(fromRefPID, (String) RefAttrToValues.get("attribute[PLMReference.V_EffectivityKind]"));
				}
				else
				{
					// Non-IRPC references list their Configuration Context Models directly.
					String listOfFromContexts = (String) RefAttrToValues.get("from[Configuration Context].to.physicalid");
					if(listOfFromContexts != null && !listOfFromContexts.isEmpty())	            	
					{
		            	String IDs[] = listOfFromContexts.split(",");
		            	for(String ID : IDs)
		            	{
		            		ConfigTrace.Trace("ConfigCheckerTools", "Model PID : " + ID);
		            		listOfModelPIDs.add(ID);
		            	}
					}
					
					// ER references derive their enabled criteria from their type instead of from
					// a bitmask.
					convertEnabledCriteriaForERRef(fromRefPID, (String) RefAttrToValues.get("type"));
				}
			}            	
        }
		
		// The navigation runs only when IRPC contexts were found; afterwards every pointedModel
		// value is added to the Model set so queryModels also loads these Models.
		if(listOfContext.size() > 0)
		{
			navigateFromContextToModels();
			for (String ContextPID : listOfContext.keySet())
			{
				HashMap contextModelAttrToValues = listOfContext.get(ContextPID);					
				if (contextModelAttrToValues != null && contextModelAttrToValues.size() > 0)
				{
					for (Object key : contextModelAttrToValues.keySet())
					{
			            if (((String)key).startsWith("pointedModel"))
			            {
			            	String modelPID = (String) contextModelAttrToValues.get(key);
			            	ConfigTrace.Trace("ConfigCheckerTools", "Model PID : " + modelPID);
			            	listOfModelPIDs.add(modelPID);
			            }
					}
				}
			}
		}
		
		// Graph masters are loaded first because their scope adds more Model PIDs to load.
		if(listOfxRevisionGraphPIDs.size() > 0)
		{
			HashSet<String> listOfScopedModelPIDs = queryxRevGraphs(listOfxRevisionGraphPIDs);
			listOfModelPIDs.addAll(listOfScopedModelPIDs);
		}
		
		// One bulk query for every Model collected; it is skipped when the set is empty.
		if(listOfModelPIDs.size() > 0)
		{
			queryModels(listOfModelPIDs);
		}
		
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Fetches the given Models in one query and stores each returned object in MapOfModels keyed
	 * by its physicalid. PIDs the database does not return get no entry, which later code treats
	 * as an unknown Model.
	 */
	private void queryModels(HashSet<String> listOfModelPIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "queryModels");
		
		// The set is copied into an array because the bulk select takes an array of IDs.
		String listOfModelPIDsArray[] = new String[listOfModelPIDs.size()];
		
		listOfModelPIDsArray = listOfModelPIDs.toArray(listOfModelPIDsArray);
		
    	StringList sl = new StringList();
    	sl.add("physicalid");
    	sl.add("type");
    	sl.add("name");
    	sl.add("revision");
    	sl.add("current");
    	sl.add("owner");
    	
    	
    	BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, listOfModelPIDsArray, sl, false);
    	ConfigTrace.Trace("ConfigCheckerTools", "listOfModelBO.size : " + objList.size());
    	
    	// Each returned object becomes one map entry; a later duplicate PID would replace the
    	// earlier entry.
    	for(BusinessObjectWithSelectItr linkItr1 = new BusinessObjectWithSelectItr(objList); linkItr1.next();)
		{
    		BusinessObjectWithSelect thisBO = (BusinessObjectWithSelect)linkItr1.obj();
    		String phyID = thisBO.getSelectData("physicalid");
    		String type = thisBO.getSelectData("type");
    		String externalIDUP = thisBO.getSelectData("name");
    		String revisionUP = thisBO.getSelectData("revision");
    		String pubStatus = thisBO.getSelectData("current");
    		String owner = thisBO.getSelectData("owner");
    		
			ConfigTrace.Trace("ConfigCheckerTools", "Model : " + type + " " + externalIDUP + " " + revisionUP + " " + pubStatus + " " + owner + " (" + phyID + ")" );
			
			// The key names here are the exact ones read by addModelInformation and by the message
			// building in analyzeData.
			HashMap Model = new HashMap();
			Model.put("physicalid", phyID);
			Model.put("type", type);
			Model.put("name", externalIDUP);
			Model.put("revision", revisionUP);
			Model.put("current", pubStatus);
			Model.put("owner", owner);
			MapOfModels.put(phyID, Model);
		}
    	ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Loads the xRevision graph masters for the given PIDs, records each found graph's display
	 * name and scoped Models, and returns the union of all scoped Model PIDs so the caller can
	 * query them with the other Models.
	 */
	private HashSet<String> queryxRevGraphs(HashSet<String> listOfxRevisionGraphPIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "queryxRevGraphs");
		HashSet <String> setOfScopedModels = new HashSet<String>();
		
		
    	// One factory call retrieves all masters; a PID missing from the returned map gets no
    	// name, which analyzeData reports as a missing master.
    	Map <String,IxRevisionGraphMaster> listOfxRevisionMasters = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphMasters(context, listOfxRevisionGraphPIDs);
    	for(String graphPID : listOfxRevisionMasters.keySet()) 
    	{	    		
			// A null master is skipped the same way as a missing one.
			IxRevisionGraphMaster listOfxRevisionMaster = listOfxRevisionMasters.get(graphPID);
			if(listOfxRevisionMaster != null)
			{
				// The name is stored before the scope is read, so a graph with an empty scope
				// still counts as found.
				MapOfxRevGraphs.put(graphPID, listOfxRevisionMaster.getDisplayName(context));
				// The scope map's keys are the Model PIDs; its values are not read.
				Map listOfInfos = listOfxRevisionMaster.getScope(context);
				
				// the keys of the scope are the PIDs of the scoped Models
				if (listOfInfos != null && listOfInfos.size() > 0)
				{
					for (Object keyy : listOfInfos.keySet())
					{
						String infoPID = (String) keyy;
						if(infoPID != null && !infoPID.isEmpty())
						{
							// The per-graph list is created on first use and shared through the
							// map, so appending to it updates the stored list.
							List existingList = MapOfScopedModelsForxRevGraphs.get(graphPID);
							if(existingList == null)
							{
								existingList = new ArrayList();
								MapOfScopedModelsForxRevGraphs.put(graphPID, existingList);
							}
							existingList.add(infoPID);
							// The returned set merges the scopes of all graphs, without
							// duplicates.
							setOfScopedModels.add(infoPID);
						}
					}
				}
			}
    	}
    	
    	ConfigTrace.TraceOut("ConfigCheckerTools");
    	
    	return setOfScopedModels;
	}
	
	/**
	 * Decodes an effectivity kind bitmask into the enabled criteria text for a parent reference.
	 * Only bits 1, 2, 16, 32, 64, 128, 256 and 512 are read. Example: "35" is 32 + 2 + 1, giving
	 * "Enabled criteria on the parent reference :   Features   Model Versions   Units".
	 */
	private void convertEnabledCriteriaForIRPCRef(String fromRefPID, String criteriaEnabled) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "convertEnabledCriteriaForIRPCRef");
		
		// each bit of the effectivity kind enables one criteria
		String text = "Enabled criteria on the parent reference :";
		// Null or empty counts as 0; any other non-numeric text makes parseInt throw
		// NumberFormatException, which propagates to the caller.
		int criteriaValue = (criteriaEnabled == null || criteriaEnabled.isEmpty()) ? 0 : Integer.parseInt(criteriaEnabled);
		// Zero, like any value with none of the tested bits set, yields a text that names no
		// criteria; a value of 4 keeps the header with nothing appended.
		if(criteriaValue == 0)
		{
			text = "No criteria is enabled on the parent reference";
		}
		else
		{
			// Each test masks one bit and compares it to that bit, so the labels are appended in
			// ascending bit order.
			int value1 = 1 & criteriaValue;
			if(1 == value1)
			{
				text = text + "   Features";
			}
			int value2 = 2 & criteriaValue;
			if(2 == value2)
			{
				text = text + "   Model Versions";
			}
			int value3 = 16 & criteriaValue;
			if(16 == value3)
			{
				text = text + "   Manufacturing Plans";
			}
			int value4 = 32 & criteriaValue;
			if(32 == value4)
			{
				text = text + "   Units";
			}
			int value5 = 64 & criteriaValue; 
			if(64 == value5)
			{
				text = text + "   Global Dates";
			}
			int value6 = 128 & criteriaValue;
			if(128 == value6)
			{
				text = text + "   Contextual Dates";
			}
			int value7 = 256 & criteriaValue;
			if(256 == value7)
			{
				text = text + "   Milestones";
			}
			// Bit 512 is the only source of the "xRevision" label, which getInstanceInformation
			// searches for when an effectivity uses xRevision.
			int value8 = 512 & criteriaValue;
			if(512 == value8)
			{
				text = text + "   xRevision";
			}
		}
		// Every instance of the same parent recomputes the same text, and the later write replaces
		// the earlier one.
		criteriaForReference.put(fromRefPID, text);
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
	}
	
	/**
	 * Builds the enabled criteria text for an ER reference from its type: for every filterable
	 * instance type, a static method loaded by reflection returns a comma-separated list of
	 * criteria tokens, and their union is mapped to labels. Reflection and invocation failures
	 * propagate as exceptions.
	 */
	private void convertEnabledCriteriaForERRef(String fromRefPID,String refType) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "convertEnabledCriteriaForERRef");
		
		// Raw set of criteria tokens from all filterable types; duplicates collapse.
		HashSet enabledCriteriaTypes = new HashSet();
		// Filterable ER instance types for this reference type; a null list leaves the set empty
		// and gives the "no criteria" text.
		List listOfFilterables = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context, refType);
		if(listOfFilterables != null)
		{
			for (String thisType : (List<String>) listOfFilterables)
			{
				// The class and its method are looked up again for each type; Class.forName throws
				// if the class cannot be loaded.
				Class configuredEntity = Class.forName("com.calnera.apps.effectivity.ConfiguredEntity");
				if(configuredEntity != null)
				{
					// Expects a static method taking the context, a type name and a string.
					Method method = configuredEntity.getMethod("getConfiguredEffectivityTypes", new Class[] { Context.class, String.class, String.class });
					if(method != null)
					{
						// Invoked with a null target because the method is static; "relationship"
						// is passed as the third argument.
						String criteriaEnabled = (String) method.invoke(null,new Object[] { context, thisType, "relationship" });
						if(criteriaEnabled != null && !criteriaEnabled.isEmpty())
						{
							// Example: "Date,Unit" adds the tokens Date and Unit.
							enabledCriteriaTypes.addAll(Arrays.asList(criteriaEnabled.split(",")));
						}
					}
				}
			}
		}
		
		String text = "Enabled criteria on the parent reference :";
		// Tokens map to labels in a fixed order; with Date and Unit the text is "Enabled criteria
		// on the parent reference :   Units   Global Dates". No token maps to "xRevision", so an
		// ER parent's text never contains it.
		if(enabledCriteriaTypes.size() == 0)
		{
			text = "No criteria is enabled on the parent reference";
		}
		else
		{
			// Token matching is exact and case-sensitive, including the lowercase "milestone"
			// below.
			if(enabledCriteriaTypes.contains("FeatureOption"))
			{
				text = text + "   Features";
			}
			if(enabledCriteriaTypes.contains("ProductRevision"))
			{
				text = text + "   Model Versions";
			}
			if(enabledCriteriaTypes.contains("ManufacturingPlans"))
			{
				text = text + "   Manufacturing Plans";
			}
			if(enabledCriteriaTypes.contains("Unit"))
			{
				text = text + "   Units";
			}
			if(enabledCriteriaTypes.contains("Date"))
			{
				text = text + "   Global Dates";
			}
			if(enabledCriteriaTypes.contains("ContextDate"))
			{
				text = text + "   Contextual Dates";
			}
			if(enabledCriteriaTypes.contains("milestone"))
			{
				text = text + "   Milestones";
			}
		}
		
		// Stored under the parent PID, replacing any text written for an earlier instance of the
		// same parent.
		criteriaForReference.put(fromRefPID, text);
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
	}
	
	/**
	 * Gathers the change action PIDs pointed by every loaded effectivity under keys starting with
	 * "pointedImpactingCriteria" and loads them in one query, so analyzeData can list them per
	 * instance.
	 */
	private void getChangeActionData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "getChangeActionData");
		// A set, so a change action shared by many effectivities is queried once.
		HashSet<String> listOfChangeActionPIDs                                = new HashSet<String>();
		for (String thisEffectivity : listOfEffectivities.keySet()) 
		{
			HashMap EffectivityAttrToValues = listOfEffectivities.get(thisEffectivity);
			for (Object key : EffectivityAttrToValues.keySet())
			{
	            if (((String)key).startsWith("pointedImpactingCriteria"))
	            {
	            	String tempID = (String) EffectivityAttrToValues.get(key);
	            	listOfChangeActionPIDs.add(tempID);
	            }
			}
		}
		// The query is skipped when no effectivity points to a change action.
		if(listOfChangeActionPIDs.size() > 0)
		{
			queryChangeActions(listOfChangeActionPIDs);
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Loads the change actions in one query and stores each returned object, with its
	 * applicability text, in MapOfChangeActions keyed by physicalid.
	 */
	private void queryChangeActions(HashSet<String> listOfChangeActionPIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "queryChangeActions");
		
		String listOfChangeActionPIDsArray[] = new String[listOfChangeActionPIDs.size()];
		
		listOfChangeActionPIDsArray = listOfChangeActionPIDs.toArray(listOfChangeActionPIDsArray);
		
    	StringList sl = new StringList();
    	sl.add("physicalid");
    	sl.add("type");
    	sl.add("name");
    	sl.add("revision");
    	// Publication status is read instead of "current" and shown as the change action's status.
    	sl.add("attribute[Publication Status]");
    	sl.add("owner");
    	
    	BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, listOfChangeActionPIDsArray, sl, false);
    	ConfigTrace.Trace("ConfigCheckerTools", "listOfCABO.size : " + objList.size());
    	
    	// Only objects the database returned are stored; missing PIDs simply get no entry.
    	for(BusinessObjectWithSelectItr linkItr1 = new BusinessObjectWithSelectItr(objList); linkItr1.next();)
		{
    		BusinessObjectWithSelect thisBO = (BusinessObjectWithSelect)linkItr1.obj();
    		String phyID = thisBO.getSelectData("physicalid");
    		String type = thisBO.getSelectData("type");
    		String externalIDUP = thisBO.getSelectData("name");
    		String revisionUP = thisBO.getSelectData("revision");
    		String pubStatus = thisBO.getSelectData("attribute[Publication Status]");
    		String owner = thisBO.getSelectData("owner");
    		
			ConfigTrace.Trace("ConfigCheckerTools", "Change Action : " + type + " " + externalIDUP + " " + revisionUP + " " + pubStatus + " " + owner + " (" + phyID + ")" );
			
			HashMap ChangeAction = new HashMap();
			ChangeAction.put("physicalid", phyID);
			ChangeAction.put("type", type);
			ChangeAction.put("name", externalIDUP);
			ChangeAction.put("revision", revisionUP);
			ChangeAction.put("attribute[Publication Status]", pubStatus);
			ChangeAction.put("owner", owner);
			
			// The applicability is read per change action; any exception is caught and replaced by
			// a fixed explanatory text, so one unreadable change action does not stop the check.
			try
			{
				// The object is built from the physical id alone and handed to the expression
				// factory.
				BusinessObject tempObj = new BusinessObject(phyID);
	            // The applicability is rendered in the transformed display form together with its
	            // description.
	            String app = ConfigExpressionFactory.initApplicabilityExpression(context, tempObj).getExpressionAndDescription(context, EnumTypeExpr.TypeXSLTransformed, true);
				ChangeAction.put("applicability", app);
			}
			catch (Exception e)
			{
				ChangeAction.put("applicability", "Error retrieving the applicability, or no applicability");
			}
			
			// Keyed by the returned physicalid, which is what the effectivity's pointed keys hold.
			MapOfChangeActions.put(phyID, ChangeAction);
		}
    	ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	

	/**
	 * Runs the effectivity checks on one instance: it reads the variant and evolution expressions,
	 * compares used criteria with the parent's enabled criteria, checks booleans, locks, compiled
	 * forms, dependencies and criteria existence, and finally puts the object in the good list
	 * when no check changed its status. Checks that find corruption set the status and append the
	 * object to the corrupted list at most once through setOfCorruptedInstances.
	 */
	private void getInstanceInformation(String instPID, ConfigCheckerInstancesOutputObject instanceInformation, HashSet<String> listOfModelPIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "getInstanceInformation");
		// unreadable is set when any expression text contains the retrieval error marker; it is
		// acted on only at the end, and only if no other check changed the status.
		boolean unreadable = false;
		boolean hasImpactingCriteria = false;
		boolean hasFrozenCriteria = false;
		boolean hasFeature = false;
		boolean hasXRev = false;
		
		// Uses the PID stored on the output object, which analyzeData set to the same value as
		// instPID.
		String instancePID = instanceInformation.instPID;
		HashMap InstAttrToValues = listOfInstances.get(instancePID);
		
		// PID of the first effectivity on the instance; for unified effectivities it is replaced
		// below.
		String effPID = (String) InstAttrToValues.get("effectivityPID1");
		// An "isUNIFIED" flag of "TRUE" in any case switches all reads to the unified effectivity
		// attributes on the instance.
		String effUnified = (String) InstAttrToValues.get("isUNIFIED");
		
		boolean isUEff = false;
		
		if (effUnified != null && !effUnified.isEmpty() && effUnified.equalsIgnoreCase("TRUE"))
		{
			isUEff = true;
			String hasUEff = (String) InstAttrToValues.get("interface[UnifiedEffectivity]");
			
			// a unified effectivity is carried by the instance itself
			if (hasUEff != null && hasUEff.equalsIgnoreCase("TRUE"))
			{
				// A unified effectivity lives on the instance, so its PID stands in as the
				// effectivity PID for the checks below.
				effPID = instancePID;
			}
			else
			{
				// Without the interface there is no effectivity, so the effectivity-dependent
				// checks further down are skipped.
				effPID = null;
			}
		}
		
		// Stored so checkCriteriaExistence can choose the unified dependency lookup and warning
		// rules.
		instanceInformation.isUnified = isUEff;
		
		IConfigNavListOfFilterables listOfFilterables = null;
		IConfigNavUEListOfFilterables listOfUEffFilterables = null;
		
		// The services take a list of navigation connections and return maps keyed by instance
		// PID; the list holds only this instance.
		List connectionList = new ArrayList();
		INavBusProvider bus = NavigationServicesProvider.getNavBusProvider();
		IOxidService oxid = IdentificationServicesProvider.getOxidService();
		// The instance PID is turned into an object id of connection kind before the navigation
		// connection is built.
		connectionList.add(bus.createNavBusConnection(context, oxid.getOxidFromPidAndKind(context, instPID, BaseKind.connection)));
		
		
		// Maps instance PID to the list of criteria types used; filled by whichever branch runs.
		Map UsedCriteriaTypes = null;
		
		// Unified and classic effectivities go through different filterables services with
		// parallel logic.
		if(isUEff)
		{
			// Filterables for unified effectivities, built on the single-connection list.
			listOfUEffFilterables = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context).createListOfFilterables(context, connectionList);
			// A non-empty impacting criteria attribute means change actions impact this
			// effectivity, which selects the projected evolution view below.
			String unifiedEffectivityAttr = (String) InstAttrToValues.get("attribute[UnifiedEffectivity.EffImpactingCriteria]");
			if(unifiedEffectivityAttr != null && !unifiedEffectivityAttr.isEmpty())
			{
				hasImpactingCriteria = true;
			}
			// get variant expression			
			if(!ConfigInfraDicoAccess.isKindOfRelationClass(context,instanceInformation.instType,"Configuration Options"))
			{
				// Only the first expression for this instance is kept.
				List listOfExpressions = (List) listOfUEffFilterables.getEffectivities(context,false,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_CURRENT).get(instPID);
				if (listOfExpressions != null && listOfExpressions.size() > 0)
				{
					// The first expression is shown as the variant expression.
					instanceInformation.variantExpr = (String) listOfExpressions.get(0);
					if(instanceInformation.variantExpr != null && !instanceInformation.variantExpr.isEmpty())
					{
						// The error text is produced by the expression service when an expression
						// cannot be read; its presence marks the effectivity unreadable.
						if(instanceInformation.variantExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
						{
							unreadable = true;
						}
					}					
				}	
			}
			
			// get evolution expression 
			List listOfcurrentEvolutionExpressions = (List) listOfUEffFilterables.getEffectivities(context,false,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_CURRENT).get(instPID);
			// The current evolution view is always read; the projected view depends on impacting
			// criteria.
			if (listOfcurrentEvolutionExpressions != null && listOfcurrentEvolutionExpressions.size() > 0)
			{
				// Stored as the current evolution expression shown in the report.
				instanceInformation.evolCurExpr = (String) listOfcurrentEvolutionExpressions.get(0);
				if(instanceInformation.evolCurExpr != null && !instanceInformation.evolCurExpr.isEmpty())
				{
					if(instanceInformation.evolCurExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
					{
						unreadable = true;
					}
				}					
			}	
			
			// With impacting criteria the projected view is read separately; without them the
			// projected expression simply repeats the current one.
			if(hasImpactingCriteria)
			{
				// Projected evolution view, which takes the impacting change actions into account.
				List listOfEvolutionExpressions = (List) listOfUEffFilterables.getEffectivities(context,false,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_PROJECTED).get(instPID);
				if (listOfEvolutionExpressions != null && listOfEvolutionExpressions.size() > 0)
				{
					instanceInformation.evolProExpr = (String) listOfEvolutionExpressions.get(0);
					if(instanceInformation.evolProExpr != null && !instanceInformation.evolProExpr.isEmpty())
					{
						if(instanceInformation.evolProExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
						{
							unreadable = true;
						}
					}					
				}
			}
			else
			{				
				// No impacting criteria, so current and projected evolution are the same text.
				if (listOfcurrentEvolutionExpressions != null && listOfcurrentEvolutionExpressions.size() > 0)
				{
					// Copies the current expression into the projected slot.
					instanceInformation.evolProExpr = (String) listOfcurrentEvolutionExpressions.get(0);
				}
			}
			// For unified effectivities the frozen-criteria result is discarded; an exception only
			// adds a warning, and hasFrozenCriteria stays false, so no frozen criteria text is
			// built.
			try
			{
				// The call is kept only for its exception, which signals a Model used by the
				// effectivity that is missing in the database.
				listOfUEffFilterables.hasAnyFrozenCriteriaPresenceInEffectivities(context);
			}			
			catch (Exception e)
			{
				instanceInformation.listOfMessages.add("Warning, there is at least one Model used to define the effectivity but which does not exist in the database. It could still be imported, the instance is not considered corrupted.");
			}
			
			// Used criteria types per instance, read after the expressions.
			UsedCriteriaTypes = (Map) listOfUEffFilterables.getUsedCriteriaTypes(context);
		}			
		else
		{
			// Classic effectivities use the general filterables service on the same connection
			// list.
			listOfFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, connectionList);

			// check if the effectivity points at least one impacting criteria
			if(effPID != null && !effPID.isEmpty())
			{
				// The effectivity map is read only to detect impacting change actions.
				HashMap EffectivityAttrToValues = listOfEffectivities.get(effPID);
				if (EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0)
				{
					// Any non-empty value under a key starting with "pointedImpactingCriteria"
					// sets the flag; the guard only skips work after the first match.
					for (Object key : EffectivityAttrToValues.keySet())
					{
						// Once the flag is set, the remaining keys are iterated but not tested.
						if (hasImpactingCriteria == false)
						{
							String attr = (String) key;
							String attrValue = (String) EffectivityAttrToValues.get(key);
							if(attrValue != null && !attrValue.isEmpty())
							{
								// Only impacting criteria keys matter here; other pointed keys are
								// handled in the existence check later.
								if (attr.startsWith("pointedImpactingCriteria"))
						    	{
									hasImpactingCriteria = true;									
						    	}
							}							    
						}
					}
					
					
				}
			}
			
			// get variant expression
			if(!ConfigInfraDicoAccess.isKindOfRelationClass(context,instanceInformation.instType,"Configuration Options"))
			{
				// The three trailing flags are passed unchanged to every classic expression call
				// in this method.
				List listOfExpressions = (List) listOfFilterables.getExpressions(context,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, true, false).get(instPID);
				if (listOfExpressions != null && listOfExpressions.size() > 0)
				{
					instanceInformation.variantExpr = (String) listOfExpressions.get(0);
					if(instanceInformation.variantExpr != null && !instanceInformation.variantExpr.isEmpty())
					{
						if(instanceInformation.variantExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
						{
							unreadable = true;
						}
					}					
				}	
			}			
						
			// get evolution expression 
			List listOfcurrentEvolutionExpressions = (List) listOfFilterables.getExpressions(context,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, true, false).get(instPID);
			// Current evolution view for the classic effectivity.
			if (listOfcurrentEvolutionExpressions != null && listOfcurrentEvolutionExpressions.size() > 0)
			{
				instanceInformation.evolCurExpr = (String) listOfcurrentEvolutionExpressions.get(0);
				if(instanceInformation.evolCurExpr != null && !instanceInformation.evolCurExpr.isEmpty())
				{
					if(instanceInformation.evolCurExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
					{
						unreadable = true;
					}
				}					
			}	
			
			// Same rule as the unified branch: projected view only when impacting criteria exist,
			// otherwise a copy of the current one.
			if(hasImpactingCriteria)
			{
				List listOfEvolutionExpressions = (List) listOfFilterables.getExpressions(context,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, true, false).get(instPID);
				if (listOfEvolutionExpressions != null && listOfEvolutionExpressions.size() > 0)
				{
					instanceInformation.evolProExpr = (String) listOfEvolutionExpressions.get(0);
					if(instanceInformation.evolProExpr != null && !instanceInformation.evolProExpr.isEmpty())
					{
						if(instanceInformation.evolProExpr.indexOf("Error while retrieving the expression of the effectivity") > -1)
						{
							unreadable = true;
						}
					}					
				}
			}
			else
			{				
				// Copies the current expression into the projected slot.
				if (listOfcurrentEvolutionExpressions != null && listOfcurrentEvolutionExpressions.size() > 0)
				{
					instanceInformation.evolProExpr = (String) listOfcurrentEvolutionExpressions.get(0);
				}
			}
			
			// Read before the frozen check so it is set even when that check throws.
			UsedCriteriaTypes = (Map) listOfFilterables.getUsedCriteriaTypes(context);
			// A failing frozen-criteria check means a Model used by the effectivity is missing;
			// IRPC instances get a warning only, others are flagged as having a deleted
			// dependency.
			try
			{
				// Its result decides whether the frozen criteria text is built below.
				hasFrozenCriteria = listOfFilterables.hasAnyFrozenCriteriaPresenceInEffectivities(context);
			}
			catch (Exception e)
			{
				// IRPC data may still be imported later, so a missing Model there is only a
				// warning.
				if (instanceInformation.isIRPC)
				{
					instanceInformation.listOfMessages.add("Warning, there is at least one Model used to define the effectivity but which does not exist in the database. It could still be imported, the instance is not considered corrupted.");
				}
				else
				{
					// For non-IRPC instances a missing Model is corruption.
					instanceInformation.listOfMessages.add("Error, there is at least one Model used to define the effectivity but which does not exist in the database.");
					instanceInformation.status = CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY;
					instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY);
					if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
	        		{
	        			listOfCorruptedObjects.add(instanceInformation);
	        			setOfCorruptedInstances.add(instanceInformation.instPID);
	        		}
				}
			}
			
			// Builds a multi-line text listing, per known Model, the frozen Model Versions,
			// Manufacturing Plans and Units.
			if (hasFrozenCriteria)
			{
				// Starts from an empty string so the appends below do not start with "null".
				instanceInformation.frozenCriteria = "";
				// Frozen evolutions for this instance, keyed by Model PID.
				Map frozenEvoMap = (Map) listOfFilterables.getFrozenEvolutionsFromListOfInstances(context, null, null).get(instPID);
				if (frozenEvoMap != null && frozenEvoMap.size() > 0)
				{
					// First pass collects the PIDs to label; the labels come from one query before
					// the second pass writes the text.
					Set setOfFrozenCriteriaPIDs = new HashSet();
					HashMap mapOfFrozenCriteriaPIDToLabel = new HashMap();
					for (Object key1 : frozenEvoMap.keySet())
					{
						// Only Models present in MapOfModels are described; frozen data for
						// unknown Models is ignored in both passes.
						HashMap ModelAttrToValues = MapOfModels.get((String)key1);
						if (ModelAttrToValues != null && ModelAttrToValues.size() > 0)
						{							
							// Each value holds three sets of frozen PIDs, one per criteria kind.
							IConfigNavListOfFilterables.FrozenEvolutionsInfo tempinfo = (IConfigNavListOfFilterables.FrozenEvolutionsInfo) frozenEvoMap.get(key1);					
							Set set1 = tempinfo.getListOfFrozenModelVersionPIDs();
							if(set1 != null && set1.size() > 0)
							{
								for (Object key2 : set1)
								{
									String frozenPID = (String) key2;
									// The set may contain a fixed "not enabled" sentence instead
									// of PIDs; such entries and empty values are not queried.
									if(frozenPID != null && !frozenPID.isEmpty() && !frozenPID.equals("Model Versions criteria is not enabled."))
									{							
										setOfFrozenCriteriaPIDs.add(frozenPID);
									}							
								}
							}
							
							Set set2 = tempinfo.getListOfFrozenManufacturingPlanPIDs();
							if (set2 != null && set2.size() > 0)
							{
								for (Object key2 : set2)
								{
									String frozenPID = (String) key2;
									// Same filter with the sentence used for disabled
									// Manufacturing Plans.
									if(frozenPID != null && !frozenPID.isEmpty() && !frozenPID.equals("Manufacturing Plans criteria is not enabled."))
									{							
										setOfFrozenCriteriaPIDs.add(frozenPID);
									}							
								}
							}

							Set set3 = tempinfo.getListOfFrozenUnitPIDs();
							if (set3 != null && set3.size() > 0)
							{
								for (Object key2 : set3)
								{
									String frozenPID = (String) key2;
									// Same filter with the sentence used for disabled Units.
									if(frozenPID != null && !frozenPID.isEmpty() && !frozenPID.equals("Units criteria is not enabled."))
									{							
										setOfFrozenCriteriaPIDs.add(frozenPID);
									}							
								}
							}
							
						}
					}
					// One query labels every collected PID as "type name revision owner current
					// (physicalid)".
					queryFrozenCriteria(setOfFrozenCriteriaPIDs,mapOfFrozenCriteriaPIDToLabel);
					// first prevents a separator before the first Model's block.
					boolean first = true;
					for (Object key1 : frozenEvoMap.keySet())
					{
						HashMap ModelAttrToValues = MapOfModels.get((String)key1);
						if (ModelAttrToValues != null && ModelAttrToValues.size() > 0)
						{
							// Each later Model starts on a new indented line.
							if(first == false)
							{
								instanceInformation.frozenCriteria = instanceInformation.frozenCriteria + "\n                    ";
							}
							// The Model name comes from the queried Model attributes.
							String modelName = (String) ModelAttrToValues.get("name");
							instanceInformation.frozenCriteria = instanceInformation.frozenCriteria + "for Model " + modelName + " : ";
							// Second pass over the same Model keys, now writing the labels.
							IConfigNavListOfFilterables.FrozenEvolutionsInfo tempinfo = (IConfigNavListOfFilterables.FrozenEvolutionsInfo) frozenEvoMap.get(key1);							
							Set set1 = tempinfo.getListOfFrozenModelVersionPIDs();
							if(set1 != null && set1.size() > 0)
							{
								for (Object key2 : set1)
								{
									String frozenPID = (String) key2;									
									// Each frozen entry goes on its own indented line, with its
									// label looked up by PID.
									instanceInformation.frozenCriteria = instanceInformation.frozenCriteria + "\n                  frozen Model Versions - " + mapOfFrozenCriteriaPIDToLabel.get(frozenPID);
								}
							}
							
							Set set2 = tempinfo.getListOfFrozenManufacturingPlanPIDs();
							if (set2 != null && set2.size() > 0)
							{
								for (Object key2 : set2)
								{
									String frozenPID = (String) key2;									
									instanceInformation.frozenCriteria = instanceInformation.frozenCriteria + "\n                  frozen Manufacturing Plan - " + mapOfFrozenCriteriaPIDToLabel.get(frozenPID);
								}
							}

							Set set3 = tempinfo.getListOfFrozenUnitPIDs();
							if (set3 != null && set3.size() > 0)
							{
								for (Object key2 : set3)
								{
									String frozenPID = (String) key2;										
									instanceInformation.frozenCriteria = instanceInformation.frozenCriteria + "\n                  frozen Unit - " + mapOfFrozenCriteriaPIDToLabel.get(frozenPID);
								}
							}
							
							// Later Models get a line separator before their block.
							first = false;							
						}
					}
				}
			}
		}
		
		
		
		// Compares each used criteria type with the parent's enabled criteria text;
		// getReferenceData wrote that text for every parent reference reached through an instance,
		// so the lookup below has a value.
		if(UsedCriteriaTypes != null && UsedCriteriaTypes.size() > 0)
		{
			// Used criteria for this instance only; a missing or empty list skips all comparisons.
			List listOfCriteriaTypesUsed = (List) UsedCriteriaTypes.get(instPID);
			
			if(listOfCriteriaTypesUsed != null && listOfCriteriaTypesUsed.size() > 0)
			{
				// The check is a substring search, so the label words must match those produced by
				// the convert methods.
				String enabledCriteriaString = criteriaForReference.get(instanceInformation.fromRefPID);
				// Collects the used criteria labels, each preceded by two spaces, for example "
				// Features  Units".
				String usedCriteria = "";
				
				// Features also set hasFeature, one of the conditions for the scoped-Model check
				// below.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.FEATURES))
				{
					hasFeature = true;
					usedCriteria = usedCriteria + "  Features";
					// Example: used Features against "Enabled criteria on the parent reference :
					// Units" gives -1, so the instance is flagged as using a criteria that is not
					// enabled.
					if(enabledCriteriaString.indexOf("Features") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using features but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using features but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.MANUFACTURING_PLANS))
				{
					usedCriteria = usedCriteria + "  Manufacturing Plans";
					if(enabledCriteriaString.indexOf("Manufacturing Plans") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Manufacturing Plans but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Manufacturing Plans but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// The STATES criteria type is reported under the "Model Versions" label and
				// checked against that label.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.STATES))
				{
					usedCriteria = usedCriteria + "  Model Versions";
					if(enabledCriteriaString.indexOf("Model Versions") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Model Versions but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Model Versions but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// Units are checked against the "Units" label.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.UNITS))
				{
					usedCriteria = usedCriteria + "  Units";
					if(enabledCriteriaString.indexOf("Units") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Units but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Units but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// Global dates are checked against the "Global Dates" label.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.GLOBAL_DATE))
				{
					usedCriteria = usedCriteria + "  Global Dates";
					if(enabledCriteriaString.indexOf("Global Dates") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Global Dates but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Global Dates but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// Contextual dates are checked against the "Contextual Dates" label.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.CONTEXTUAL_DATE))
				{
					usedCriteria = usedCriteria + "  Contextual Dates";
					if(enabledCriteriaString.indexOf("Contextual Dates") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Contextual Dates but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Contextual Dates but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// Milestones are checked against the "Milestones" label, which the ER text spells
				// from the lowercase token.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.MILESTONE))
				{
					usedCriteria = usedCriteria + "  Milestones";
					if(enabledCriteriaString.indexOf("Milestones") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using Milestones but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using Milestones but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// xRevision also sets hasXRev for the scoped-Model check below.
				if (listOfCriteriaTypesUsed.contains(ConfigurationConstants.Criteria.XREVISIONS))
				{
					hasXRev = true;
					usedCriteria = usedCriteria + "  xRevision";
					// "xRevision" appears only in texts built from bit 512 of a bitmask, so this
					// check flags every ER parent reference that uses xRevision.
					if(enabledCriteriaString.indexOf("xRevision") == -1)
		    		{
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using xRevision but this criteria is not activated on the parent reference");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_CRITERIA_NOT_ENABLED);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using xRevision but this criteria is not activated on the parent reference");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
		    		}
				}
				// Kept on the output object; the dependency check later searches it for "Units" or
				// "Dates".
				instanceInformation.usedCriteria = usedCriteria;				
			}			
		}
		
		
		// a unified effectivity using features and xRevision must reference the Models scoped by its xRevision graphs
		if(hasFeature && hasXRev && isUEff)
		{
			// Comma-separated graph PIDs stored as the evolution context of the unified
			// effectivity.
			String contextOption = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
			ConfigTrace.Trace("ConfigCheckerTools","listOfxRevisionGraphs (unified effectivity) : " + contextOption);
			// An empty context means xRevision is used with no graph to scope it, reported in the
			// else branch.
			if (contextOption != null && !contextOption.isEmpty())
			{				
				// Each graph's scoped Models must appear in the variant Model list.
				String contextOptionIDs[] = contextOption.split(",");
										
				for (String thisxRevGraph : contextOptionIDs)
				{						
					// Scoped Models come from queryxRevGraphs; a graph that was not loaded has no
					// list and is reported as having no scoped Model.
					List listOfScopedModels = MapOfScopedModelsForxRevGraphs.get(thisxRevGraph);
					// A non-empty list is checked Model by Model; an empty or missing list is
					// flagged as having no scoped Model.
					if (listOfScopedModels != null && listOfScopedModels.size() != 0)
					{
						// Comma-separated Model PIDs of the variant part of the unified
						// effectivity.
						String variantModel = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]");
						ConfigTrace.Trace("ConfigCheckerTools","listOfVariantModels (unified effectivity) : " + variantModel);
						for (int i = 0;i<listOfScopedModels.size();i++)
						{
							// A scoped Model counts as present when its PID appears anywhere in
							// the variant Model text; each missing Model adds its own status and
							// message.
							if (variantModel.indexOf((String)listOfScopedModels.get(i)) == -1)
							{
								ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using xRevision and variant but the scoped Model is not in the effectivity definition");
								instanceInformation.status = CfgObjectStatus.CFG_STATUS_WRONG_SCOPED_MODEL;
								instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_WRONG_SCOPED_MODEL);
								instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using xRevision and variant but the scoped Model is not in the effectivity definition");
								if (!setOfCorruptedInstances.contains(instPID))
				        		{
				         			listOfCorruptedObjects.add(instanceInformation);
				        			setOfCorruptedInstances.add(instPID);
				        		}
							}
						}
					}
					else
					{
						// The graph has no scope, so the variant part cannot be tied to a scoped
						// Model.
						ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using xRevision and variant but there is no scoped Model");
						instanceInformation.status = CfgObjectStatus.CFG_STATUS_NO_SCOPED_MODEL;
						instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_NO_SCOPED_MODEL);
						instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using xRevision and variant but there is no scoped Model");
						if (!setOfCorruptedInstances.contains(instPID))
		        		{
		         			listOfCorruptedObjects.add(instanceInformation);
		        			setOfCorruptedInstances.add(instPID);
		        		}
					}
				}					
			}
			else
			{
				// The instance uses features and xRevision, but its unified effectivity stores no
				// graph as context.
				ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has its effectivity using xRevision but there is no xRevision graph stored as context on the effectivity");
				instanceInformation.status = CfgObjectStatus.CFG_STATUS_NO_XREVISION_FOUND;
				instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_NO_XREVISION_FOUND);
				instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has its effectivity using xRevision but there is no xRevision graph stored as context on the effectivity");
				if (!setOfCorruptedInstances.contains(instPID))
        		{
         			listOfCorruptedObjects.add(instanceInformation);
        			setOfCorruptedInstances.add(instPID);
        		}
			}
			
		}
			
		
		
      
		// for an IRPC instance, check the boolean V_hasConfigEffectivity against the effectivities found
        if(instanceInformation.isIRPC)
        {		        	
        	// The effectivity flag on the instance, compared ignoring case.
        	String instanceHasEffectivity = (String) InstAttrToValues.get("attribute[PLMInstance.V_hasConfigEffectivity]");
        	// FALSE with an effectivity PID is a wrong boolean; for unified effectivities the PID
        	// is the instance itself when the interface is present.
        	if (instanceHasEffectivity != null && !instanceHasEffectivity.isEmpty() && instanceHasEffectivity.equalsIgnoreCase("FALSE"))
        	{
        		// Any effectivity PID, including a unified one, contradicts a FALSE flag.
        		if(effPID != null && !effPID.isEmpty())
        		{
        			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has the boolean hasEff at FALSE but has an effectivity (" + effPID + ")");
        			instanceInformation.status = CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN;
        			instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN);
        			instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has the boolean V_hasConfigEffectivity at FALSE but has an effectivity (" + effPID + ")");
        			if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
    				{
        				listOfCorruptedObjects.add(instanceInformation);
    					setOfCorruptedInstances.add(instanceInformation.instPID);				
    				}
        		}
        	}
        	else if(instanceHasEffectivity != null && !instanceHasEffectivity.isEmpty() && instanceHasEffectivity.equalsIgnoreCase("TRUE"))
        	{
        		// TRUE without an effectivity PID is a wrong boolean.
        		if(effPID == null || effPID.isEmpty())
        		{
        			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has the boolean hasEff at TRUE but no effectivity");
        			instanceInformation.status = CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN;
        			instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_WRONG_BOOLEAN);
        			instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has the boolean V_hasConfigEffectivity at TRUE but no effectivity");
        			if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
    				{
        				listOfCorruptedObjects.add(instanceInformation);
    					setOfCorruptedInstances.add(instanceInformation.instPID);				
    				}
        		}
        		
        		// A second effectivity PID on an instance whose flag is TRUE is flagged as
        		// multiple pointing effectivities.
        		String effPID2 = (String) InstAttrToValues.get("effectivityPID2");
        		if(effPID2 != null && !effPID2.isEmpty())
        		{
        			// Both PIDs are named in the message so they can be inspected.
        			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has at least two effectivities (" + effPID + " and " + effPID2 + ")");
        			instanceInformation.status = CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS;
        			instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_MULTIPLE_POINTING_EFFS);
        			instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has at least two effectivities (" + effPID + " and " + effPID2 + ")");
        			if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
    				{
        				listOfCorruptedObjects.add(instanceInformation);
    					setOfCorruptedInstances.add(instanceInformation.instPID);				
    				}
        		}
        	}
        }
        
        // !empty effectivity
        if((effPID != null && !effPID.isEmpty()) && !isUEff)
        {
        	// The compiled form attribute depends on the instance family: PLMInstance attributes
        	// for IRPC, Effectivity attributes otherwise.
        	String fromInstStaticCompiledEffectivity = null;
        	// IRPC instances keep the compiled form on the instance under the PLMInstance
        	// attribute.
        	if (instanceInformation.isIRPC)
        	{
        		fromInstStaticCompiledEffectivity = (String) InstAttrToValues.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
        	}
        	else
        	{
        		fromInstStaticCompiledEffectivity = (String) InstAttrToValues.get("attribute[Effectivity Compiled Form]");
        	}
            // The expression source also differs: the effectivity object for IRPC, the instance
            // itself for the others.
            String fromInstStaticEffectivity = null;
            if(instanceInformation.isIRPC)
            {
            	// The effectivity PID must be a key of listOfEffectivities for IRPC instances.
            	HashMap EffectivityAttrToValues = listOfEffectivities.get(effPID);
            	// For IRPC instances the expression text is read from the effectivity object.
            	fromInstStaticEffectivity = (String) EffectivityAttrToValues.get("attribute[VPMCfgCoreExpression.V_Expression]");
            	
            	// for an IRPC instance, check the reservation of the instance and of its effectivity
            	String locked = (String) InstAttrToValues.get("reserved");
            	// Lock comparison only for IRPC instances with a classic effectivity.
            	String lockedBy = (String) InstAttrToValues.get("reservedby");
            	
            	// The effectivity's lock fields come from the selects added in
            	// completeEffectivitySelectClause.
            	String eff_locked = (String) EffectivityAttrToValues.get("reserved");
            	String eff_lockedBy = (String) EffectivityAttrToValues.get("reservedby");
            	
            	// Cases: both locked, with a missing or different locker, is flagged; instance
            	// unlocked but effectivity locked is flagged; instance locked with the effectivity
            	// unlocked is not flagged.
            	if("true".equalsIgnoreCase(locked))
            	{
            		if("true".equalsIgnoreCase(eff_locked))
            		{
            			// Both are locked but at least one locker is unknown; the next test then
            			// cannot also match.
            			if(lockedBy == null || lockedBy.isEmpty() || eff_lockedBy == null || eff_lockedBy.isEmpty())
            			{
            				ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " is locked and its effectivity(" + effPID + ") also but the locker is unknown");
        	        		instanceInformation.status = CfgObjectStatus.CFG_EMPTY_RESERVEDBY;
        	        		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_EMPTY_RESERVEDBY);
        	                instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " is locked and its effectivity(" + effPID + ") also but the locker is unknown");
        	                if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
        	        		{
        	                	listOfCorruptedObjects.add(instanceInformation);
        	    				setOfCorruptedInstances.add(instanceInformation.instPID);            				
        	        		}
            			}
            			// Both lockers are known, so they are compared.
            			if(lockedBy != null && !lockedBy.isEmpty() && eff_lockedBy != null && !eff_lockedBy.isEmpty())
            			{
            				// Locker names are compared ignoring case.
            				if(!lockedBy.equalsIgnoreCase(eff_lockedBy))
            				{
            					ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " is locked by " + lockedBy + " and its effectivity(" + effPID + ") is locked by " + eff_lockedBy);
                        		instanceInformation.status = CfgObjectStatus.CFG_RESERVEDBY_MISMATCH;
                        		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_RESERVEDBY_MISMATCH);
                                instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " is locked by " + lockedBy + " and its effectivity(" + effPID + ") is locked by " + eff_lockedBy);
                                if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                        		{
                                	listOfCorruptedObjects.add(instanceInformation);
                    				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                        		}
            				}
            			} 
            		}
            		
            	}
            	else
            	{
            		// The effectivity is locked on its own, without its instance.
            		if("true".equalsIgnoreCase(eff_locked))
            		{
            			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " is not locked but has an effectivity(" + effPID + ") which is locked");
                		instanceInformation.status = CfgObjectStatus.CFG_STATUS_RESERVED_MISMATCH;
                		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_RESERVED_MISMATCH);
                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " is not locked but has an effectivity(" + effPID + ") which is locked");
                        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                		{
                        	listOfCorruptedObjects.add(instanceInformation);
            				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                		}
            		}
            	}
            }
            else
            {
            	// ER instances keep the expression binary directly on the instance.
            	fromInstStaticEffectivity = (String) InstAttrToValues.get("attribute[Effectivity Expression Binary]");
            }
            
            
            
            // check the compiled form: without any configuration change domain, it is an Engineering Activation effectivity
            if(fromInstStaticCompiledEffectivity != null && !fromInstStaticCompiledEffectivity.isEmpty())
        	{
        		// The compiled form must be decodable into domains; when none of the three
        		// configuration change domains is present, the effectivity counts as Engineering
        		// Activation.
        		boolean hasConfigChangeDomain = false;
        		
        		// The schema path is resolved from the context and handed to the expression
        		// services.
        		String XSDPath = ConfigExpressionXMLServices.getXSDPath(context);
                // Expression services built with that schema are used only to list the domains set
                // in the compiled form.
                IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices(context, XSDPath, true);
                // A compiled form that cannot be decoded would throw out of this method.
                for (CfgDomain domain : expressionServices.getValuatedDomainsFromBinary(fromInstStaticCompiledEffectivity, true))
                {
                	// Any one of the three configuration change domains is enough to rule out
                	// Engineering Activation.
                	if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE || domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION || domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
                	{
                		hasConfigChangeDomain = true;
                	}
                }
            	// Engineering Activation has no variant or evolution meaning, so the expressions
            	// read earlier are dropped from the report.
            	if(!hasConfigChangeDomain)
            	{
            		ConfigTrace.Trace("ConfigCheckerTools", "the instance " + instPID + " has Engineering Activation effectivity");
            		// remove the variant, current evolution and projected evolution
            		instanceInformation.variantExpr = null;
            		instanceInformation.evolCurExpr = null;
            		instanceInformation.evolProExpr = null;
            		
            		// Flags the instance as Engineering Activation for the report.
            		instanceInformation.isEngActivation = true;
            	}
        	}
            else
            {
    			// An effectivity PID with no compiled form is corruption.
    			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no compiled form");
        		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM;
        		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM);
                instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no compiled form");
                if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
        		{
                	listOfCorruptedObjects.add(instanceInformation);
    				setOfCorruptedInstances.add(instanceInformation.instPID);            				
        		}
            }
        	
        	
        	// check that expression binary is !empty
            if (fromInstStaticEffectivity == null || fromInstStaticEffectivity.isEmpty())
        	{
        		// A Configuration Options relation with an empty expression binary is accepted
        		// when its compiled form equals the fixed constant below, compared ignoring case;
        		// the trace names that case a Variant Value created without Model Version.
        		if(ConfigInfraDicoAccess.isKindOfRelationClass(context,instanceInformation.instType,"Configuration Options") && (fromInstStaticCompiledEffectivity != null && !fromInstStaticCompiledEffectivity.isEmpty()))
            	{
            		String defaultEffectivity = "666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400";
            		// Any other compiled form with an empty binary is flagged as an empty binary
            		// expression.
            		if(fromInstStaticCompiledEffectivity.equalsIgnoreCase(defaultEffectivity))
            		{
            			ConfigTrace.Trace("ConfigCheckerTools", "the instance " + instPID + " is a Variant Values created without Model Version");
            		}
            		else
            		{
            			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no expression binary");
                		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION;
                		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION);
                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no expression binary");
                        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                		{
                        	listOfCorruptedObjects.add(instanceInformation);
            				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                		}
            		}
            	}
        		else
        		{
        			// Instances of other relation kinds, or without a compiled form, are flagged
        			// when the binary is empty.
        			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no expression binary");
            		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION;
            		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION);
                    instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has an effectivity(" + effPID + ") but no expression binary");
                    if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
            		{
                    	listOfCorruptedObjects.add(instanceInformation);
        				setOfCorruptedInstances.add(instanceInformation.instPID);            				
            		}
        		}
        	}
        	
        }
        else if((effPID != null && !effPID.isEmpty()) && isUEff)
        {
        	// Unified effectivities keep their compiled form on the instance.
        	String fromInstStaticCompiledEffectivity = (String) InstAttrToValues.get("attribute[UnifiedEffectivity.EffCompiledForm]");
        	// check that compiled form is !empty
        	if(fromInstStaticCompiledEffectivity == null || fromInstStaticCompiledEffectivity.isEmpty())
        	{
    			// Empty compiled form on a unified effectivity is corruption.
    			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has a unified effectivity but no compiled form");
        		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM;
        		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_COMPILED_FORM);
                instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has a unified effectivity but no compiled form");
                if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
        		{
                	listOfCorruptedObjects.add(instanceInformation);
    				setOfCorruptedInstances.add(instanceInformation.instPID);            				
        		}
        	}
        	
        	// check that evolution and variant expressions are !empty
        	String fromInstStaticEffectivityEvolBinary = (String) InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
        	// The evolution and variant binaries come from the UnifiedEffectivityInfo connection;
        	// both must be readable strings here, since isEmpty is called on each.
        	String fromInstStaticEffectivityVarBinary = (String) InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]");
        	// Only when both binaries are empty is the instance checked; one non-empty binary is
        	// enough.
        	if(fromInstStaticEffectivityEvolBinary.isEmpty() && fromInstStaticEffectivityVarBinary.isEmpty())
        	{
        		// Same exception as the classic case: a Configuration Options relation whose
        		// compiled form equals the fixed constant is accepted.
        		if(ConfigInfraDicoAccess.isKindOfRelationClass(context,instanceInformation.instType,"Configuration Options") && (fromInstStaticCompiledEffectivity != null && !fromInstStaticCompiledEffectivity.isEmpty()))
            	{
            		String defaultEffectivity = "666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400";
            		if(fromInstStaticCompiledEffectivity.equalsIgnoreCase(defaultEffectivity))
            		{
            			ConfigTrace.Trace("ConfigCheckerTools", "the instance " + instPID + " is a Variant Values created without Model Version");
            		}
            		else
            		{
            			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has a unified effectivity but no expression binary");
                		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION;
                		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION);
                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has a unified effectivity but no expression binary");
                        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                		{
                        	listOfCorruptedObjects.add(instanceInformation);
            				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                		}
            		}
            	}
        		else
        		{
        			// All other unified effectivities with both binaries empty are flagged.
        			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has a unified effectivity but no expression binary");
            		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION;
            		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_BINARY_EXPRESSION);
                    instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has a unified effectivity but no expression binary");
                    if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
            		{
                    	listOfCorruptedObjects.add(instanceInformation);
        				setOfCorruptedInstances.add(instanceInformation.instPID);            				
            		}
        		}
        	}
        }

        // Dependency attribute checks apply only to classic ER effectivities: not IRPC and not
        // unified.
        if((effPID != null && !effPID.isEmpty()) && !instanceInformation.isIRPC && !isUEff)
        {
        	// check that the dependencies are not empty when relevant
        	String effectivityOrderedCriteria = (String) InstAttrToValues.get("attribute[Effectivity Ordered Criteria]");
        	// The dictionary criteria attribute is checked together with the ordered criteria
        	// attribute.
        	String effectivityOrderedDictionaryCriteria = (String) InstAttrToValues.get("attribute[Effectivity Ordered Criteria Dictionary]");
        	// These checks run only when the impacting criteria attribute is empty; with impacting
        	// criteria nothing below is checked.
        	String effectivityOrderedImpactingCriteria = (String) InstAttrToValues.get("attribute[Effectivity Ordered Impacting Criteria]");
        	// Empty impacting criteria: the ordered criteria and dictionary criteria are then
        	// compared.
        	if (effectivityOrderedImpactingCriteria == null || effectivityOrderedImpactingCriteria.isEmpty())
        	{
        		// At least one of the two is filled; the next test finds the case where exactly
        		// one is filled.
        		if((effectivityOrderedCriteria != null && !effectivityOrderedCriteria.isEmpty()) || (effectivityOrderedDictionaryCriteria != null && !effectivityOrderedDictionaryCriteria.isEmpty()))
            	{
        			// One filled and one empty is a partial dependency; both filled passes.
        			if (effectivityOrderedCriteria == null || effectivityOrderedCriteria.isEmpty() || effectivityOrderedDictionaryCriteria == null || effectivityOrderedDictionaryCriteria.isEmpty())
                	{
        				// Example: ordered criteria filled, dictionary empty, usedCriteria "
        				// Units" is accepted as normal; with "  Features" instead it is flagged.
        				if(instanceInformation.usedCriteria != null && !instanceInformation.usedCriteria.isEmpty() && (instanceInformation.usedCriteria.contains("Units") || instanceInformation.usedCriteria.contains("Dates")))
        				{
        					ConfigTrace.Trace("ConfigCheckerTools", "the instance " + instPID + " has empty dependency with Units or Dates, which is normal");
        				}
        				else
        				{
        					// Partial dependencies while using criteria other than units or dates
        					// are corruption.
        					ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has at least one empty dependency and yet is using some criteria");
                    		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY;
                    		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY);
                            instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has empty dependencies");
                            if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                    		{
                            	listOfCorruptedObjects.add(instanceInformation);
                				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                    		}
        				}
        				
                	}
            		
            	}
        		else // case when both criteria are empty
            	{
        			// Both attributes are empty; the compiled form decides whether this is the
        			// accepted default Variant Value.
        			String fromInstStaticCompiledEffectivity = (String) InstAttrToValues.get("attribute[Effectivity Compiled Form]");
        			// check that this is not a default, empty variant values
                	if(ConfigInfraDicoAccess.isKindOfRelationClass(context,instanceInformation.instType,"Configuration Options") && (fromInstStaticCompiledEffectivity != null && !fromInstStaticCompiledEffectivity.isEmpty()))
                	{
                		// Same fixed compiled-form constant as in the checks above.
                		String defaultEffectivity = "666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400";
                		// A match is accepted and its display is overridden below.
                		if(fromInstStaticCompiledEffectivity.equalsIgnoreCase(defaultEffectivity))
                		{
                			ConfigTrace.Trace("ConfigCheckerTools", "the instance " + instPID + " is a Variant Values created without Model Version");
                			// The reset keeps the final step from flagging this accepted default
                			// as unreadable.
                			unreadable = false;
                			// The variant expression is shown empty for the default Variant Value.
                			instanceInformation.variantExpr = "";
                			// Both evolution slots show a fixed explanatory text instead of the
                			// expressions read earlier.
                			instanceInformation.evolCurExpr = "Default non allocated Variant Value expression";
	        				instanceInformation.evolProExpr = "Default non allocated Variant Value expression";
                		}
                		else
                		{
                			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has empty dependencies (ordered criteria and ordered dictionary criteria)");
                    		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY;
                    		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY);
                            instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has empty dependencies");
                            if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                    		{
                            	listOfCorruptedObjects.add(instanceInformation);
                				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                    		}
                		}
                	}
                	else
                	{
                		// Both dependency attributes empty, outside the default Variant Value
                		// case, is corruption.
                		ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has empty dependencies (ordered criteria and ordered dictionary criteria)");
                		instanceInformation.status = CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY;
                		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_EMPTY_DEPENDENCY);
                        instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has empty dependencies");
                        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
                		{
                        	listOfCorruptedObjects.add(instanceInformation);
            				setOfCorruptedInstances.add(instanceInformation.instPID);            				
                		}
                	}
            	}
        	}
        	        	
        }
        
        // Collects every object the effectivity depends on and checks that it exists and is
        // linked; unified effectivities read their lists from the instance, classic ones from the
        // effectivity map.
        if((effPID != null && !effPID.isEmpty()))
        {        	
        	// The map stays null for unified effectivities, whose PID is the instance PID.
        	HashMap EffectivityAttrToValues = listOfEffectivities.get(effPID);
			// Because && binds tighter than ||, this reads as "(map present and non-empty) or
			// unified", so unified effectivities enter without a map.
			if (EffectivityAttrToValues != null && EffectivityAttrToValues.size() > 0 || isUEff)
			{
				
				// Every PID to test for existence.
				HashSet<String> listOfCriteriaPIDs = new HashSet<String>();
				// Impacting change actions; they must exist, and for non-IRPC or unified
				// effectivities must be linked as impacting dependencies.
				HashSet<String> listOfImpactCriteria = new HashSet<String>();
				// PIDs that must have a dependency link from the instance.
				HashSet<String> listOfCriteriaPIDsToAttach = new HashSet<String>();
				// Model PIDs used by the effectivity, checked against the Models attached to the
				// parent.
				HashSet<String> listOfModelsFound = new HashSet<String>();
				// Unified effectivities add nothing to the impacting set, so only criteria and
				// Model links are checked for them.
				if (isUEff)
				{
					// Comma-separated evolution criteria PIDs from the unified effectivity info.
					String evolutionCriteria = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
					ConfigTrace.Trace("ConfigCheckerTools","listOfEvolutionCriteria (unified effectivity) : " + evolutionCriteria);
					if (evolutionCriteria != null && !evolutionCriteria.isEmpty())
					{
						// Each evolution criteria must exist and be linked.
						String evolutionCriteriaDictionaryIDs[] = evolutionCriteria.split(",");
						for (String thisEvoCriteria : evolutionCriteriaDictionaryIDs)
						{
							ConfigTrace.Trace("ConfigCheckerTools","found an evolution criteria to check (unified effectivity) : " + thisEvoCriteria);
							listOfCriteriaPIDs.add(thisEvoCriteria);
							listOfCriteriaPIDsToAttach.add(thisEvoCriteria);
						}
					}
					
					// Comma-separated variant criteria PIDs, treated the same way.
					String variantCriteria = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
					ConfigTrace.Trace("ConfigCheckerTools","listOfVariantCriteria (unified effectivity) : " + variantCriteria);
					if (variantCriteria != null && !variantCriteria.isEmpty())
					{
						String variantCriteriaDictionaryIDs[] = variantCriteria.split(",");
						for (String thisVarCriteria : variantCriteriaDictionaryIDs)
						{
							ConfigTrace.Trace("ConfigCheckerTools","found a variant criteria to check (unified effectivity) : " + thisVarCriteria);
							listOfCriteriaPIDs.add(thisVarCriteria);
							listOfCriteriaPIDsToAttach.add(thisVarCriteria);
						}
					}
					
					// Variant Models must exist and be linked, but are not checked against the
					// attached Models.
					String variantModel = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]");
					ConfigTrace.Trace("ConfigCheckerTools","listOfVariantModels (unified effectivity) : " + variantModel);
					if (variantModel != null && !variantModel.isEmpty())
					{
						String variantModelIDs[] = variantModel.split(",");
						for (String thisVarModel : variantModelIDs)
						{
							ConfigTrace.Trace("ConfigCheckerTools","found a variant Model to check (unified effectivity) : " + thisVarModel);
							listOfCriteriaPIDs.add(thisVarModel);
							listOfCriteriaPIDsToAttach.add(thisVarModel);
						}
					}
					
					// Evolution context PIDs are also recorded as Models found, so they are
					// checked against the parent's attached Models and graphs.
					String evolutionModel = (String)InstAttrToValues.get("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
					ConfigTrace.Trace("ConfigCheckerTools","listOfEvolutionModels (unified effectivity) : " + evolutionModel);
					if (evolutionModel != null && !evolutionModel.isEmpty())
					{
						String evolutionModelIDs[] = evolutionModel.split(",");
						for (String thisEvoModel : evolutionModelIDs)
						{
							ConfigTrace.Trace("ConfigCheckerTools","found an evolution Model to check (unified effectivity) : " + thisEvoModel);
							listOfCriteriaPIDs.add(thisEvoModel);
							listOfCriteriaPIDsToAttach.add(thisEvoModel);
							// An evolution context that is an attached xRevision graph passes that
							// check because analyzeData added the graph PID to listOfModelPIDs.
							listOfModelsFound.add(thisEvoModel);
						}
					}
				}
				else
				{
					// Keys are sorted by prefix: impacting criteria go to the impact set only,
					// pointed criteria and pointed Models to the link set, Models also to the
					// Model set.
					for (Object key : EffectivityAttrToValues.keySet())
					{
						// Null values are skipped; other keys of the effectivity map are ignored.
						String effPIDvalue = (String) EffectivityAttrToValues.get(key);
						String key1 = (String) key;
						// Null values are skipped before the prefix tests.
						if(effPIDvalue != null)
						{
							// Impacting change actions are tested for existence and for an
							// impacting link, not for a criteria link.
							if (key1.startsWith("pointedImpactingCriteria"))
							{
								ConfigTrace.Trace("ConfigCheckerTools","found an impacting criteria to check : " + effPIDvalue);
								listOfCriteriaPIDs.add(effPIDvalue);
								listOfImpactCriteria.add(effPIDvalue);
							}
							else if (key1.startsWith("pointedCriteria"))
							{
								ConfigTrace.Trace("ConfigCheckerTools","found a pointed criteria to check   : " + effPIDvalue);
								listOfCriteriaPIDs.add(effPIDvalue);
								listOfCriteriaPIDsToAttach.add(effPIDvalue);
							}
							else if (key1.startsWith("pointedModel"))
							{
								ConfigTrace.Trace("ConfigCheckerTools","found a pointed model to check      : " + effPIDvalue);
								listOfCriteriaPIDs.add(effPIDvalue);
								listOfCriteriaPIDsToAttach.add(effPIDvalue);
								listOfModelsFound.add(effPIDvalue);
							}
						}
					}
				}				
					
				// Nothing is queried when the effectivity points to no objects.
				if (listOfCriteriaPIDs.size() > 0)
				{								
					// Writes its findings straight onto the output object and the corrupted list.
					checkCriteriaExistence(instanceInformation, listOfCriteriaPIDs, listOfImpactCriteria, listOfCriteriaPIDsToAttach, listOfModelsFound, listOfModelPIDs);
				}
			
				
			}
        }
		
        // The good list receives only instances no earlier check flagged; an unreadable expression
        // still turns an otherwise clean instance into corruption. Warnings added to the messages
        // do not change the status, so such instances still count as good.
        if(instanceInformation.status == CfgObjectStatus.CFG_STATUS_OK)
        {
        	// unreadable is checked only when no other status was set.
        	if (unreadable == true)
        	{
    			ConfigTrace.Trace("ConfigCheckerTools","Corruption : the instance " + instPID + " has an effectivity that cannot be read");
        		instanceInformation.status = CfgObjectStatus.CFG_STATUS_NON_READABLE_BINARIES;
        		instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_NON_READABLE_BINARIES);
                instanceInformation.listOfMessages.add("Corruption : the instance " + instPID + " has an effectivity that cannot be read");
                if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
        		{
                	listOfCorruptedObjects.add(instanceInformation);
    				setOfCorruptedInstances.add(instanceInformation.instPID);            				
        		}
        	}
        	else
        	{
        		// The good list receives the instance only at this point, after all checks.
        		listOfGoodObjects.add(instanceInformation);
        	}
        }
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Checks that every object an effectivity depends on exists and, where relevant, is still
	 * linked. A missing PID is retried as a logical id; existence, attached Models, impacting
	 * change action links and criteria links are then checked in turn. Findings go straight onto
	 * the output object and into the corrupted list.
	 */
	private void checkCriteriaExistence(ConfigCheckerInstancesOutputObject instanceInformation, HashSet<String> listOfCriteriaPIDs, HashSet<String> listOfImpactCriteria, HashSet<String> listOfCriteriaPIDsToAttach, HashSet<String> listOfModelsFound, HashSet<String> listOfModelPIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "checkCriteriaExistence");		
    	// The set is copied into an array for the bulk select.
    	String listOfCriteriaPIDsArray[] = new String[listOfCriteriaPIDs.size()];
		
    	listOfCriteriaPIDsArray = listOfCriteriaPIDs.toArray(listOfCriteriaPIDsArray);
		
    	StringList sl = new StringList();
    	sl.add("physicalid");
    	sl.add("type");
    	sl.add("name");
    	sl.add("revision");
    	// For Variant Values, the physicalid of the Configuration Options relationship pointing to
    	// them, used as an accepted substitute link.
    	sl.add("to[Configuration Options].physicalid");
    	
    	// PIDs found in the database, by physical or logical id.
    	HashSet<String> listOfExistingPIDs = new HashSet<String>();
    	// PIDs the physical query did not return, reduced later by the logical-id retry.
    	HashSet<String> listOfMissingPIDs = new HashSet<String>();
    	// xRevision graph masters, exempt from the link check.
    	HashSet<String> listOfxRevMasterPIDs = new HashSet<String>();
    	// Variant Value PID to its parent relationship PID, used as an alternative link target.
    	HashMap mapOfVarValPIDstoCFPIDs = new HashMap();
    	// PIDs found only as logical ids, exempt from the link check.
    	HashSet<String> listOfFeaturePIDs = new HashSet();
    	
    	// One query for all PIDs; a returned object counts as existing only if its physicalid and
    	// type are non-empty.
    	BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, listOfCriteriaPIDsArray, sl, false);
    	ConfigTrace.Trace("ConfigCheckerTools", "listOfCritBO.size : " + objList.size());
    	
    	for(BusinessObjectWithSelectItr linkItr1 = new BusinessObjectWithSelectItr(objList); linkItr1.next();)
		{
    		BusinessObjectWithSelect thisBO = (BusinessObjectWithSelect)linkItr1.obj();
    		String phyID = thisBO.getSelectData("physicalid");
    		String type = thisBO.getSelectData("type");
    		String externalID = thisBO.getSelectData("name");
    		String revision = thisBO.getSelectData("revision");
    		// The parent relationship PID of a Variant Value, recorded only when the type is a
    		// kind of Configuration Option.
    		String cfPID = thisBO.getSelectData("to[Configuration Options].physicalid");
    		
    		
    		String criteriaToLog = type + " " + externalID + " " + revision + " (" + phyID + ")";
			ConfigTrace.Trace("ConfigCheckerTools","Found criteria : " + criteriaToLog);
			// Rows lacking a physicalid or type do not count as existing.
			if(phyID != null && !phyID.isEmpty() && type != null && !type.isEmpty())
			{
				listOfExistingPIDs.add(phyID);
				// Variant Values record their parent relationship so a link to that relationship
				// satisfies the check; GenericPLMItem objects are treated as xRevision master
				// graphs.
				if(ConfigInfraDicoAccess.isKindOfType(context,type,"Configuration Option"))
				{
					ConfigTrace.Trace("ConfigCheckerTools","it is a Variant Value with parent rel PID : " + cfPID);
					mapOfVarValPIDstoCFPIDs.put(phyID, cfPID);
				}
				else if(ConfigInfraDicoAccess.isKindOfType(context,type,"GenericPLMItem"))
				{
					ConfigTrace.Trace("ConfigCheckerTools","it is a GenericPLMItem (xRevision master graph)");
					// Masters are exempt from the link check.
					listOfxRevMasterPIDs.add(phyID);
				}
			}    		
		} // end all criteria
    	
    	// Any PID the query did not return is first marked missing.
    	for (String thisCriteriaPID : listOfCriteriaPIDs)
    	{
    		if(!listOfExistingPIDs.contains(thisCriteriaPID))
    		{
    			listOfMissingPIDs.add(thisCriteriaPID);
    		}    		
    	}
    	
    	// check existence of the missing criteria by logical ID - for features
    	if(listOfMissingPIDs.size() > 0)
    	{
    		// Logical ids that the retry query found.
    		HashSet<String> listOfReFoundLIDs = new HashSet<String>();
    		// One query per missing PID, matching on logicalid, so the cost grows with the number
    		// of missing criteria.
    		for(String thisMissingFeatureLID : listOfMissingPIDs)
       		{
    			String queryBusType = "*";
    			String queryBusName = "*";
    			String queryBusRev = "*";
    			// The where clause compares the logical id to the missing PID as text.
    			String queryWhere = "logicalid==" + thisMissingFeatureLID;
    			String queryObjSelect = "physicalid";
    			ConfigTrace.Trace("ConfigDictionaryServices", "checking again for LID : " + thisMissingFeatureLID);
    			
    			// Any type, name and revision; any non-empty output means at least one object with
    			// that logical id exists.
    			String objQueryRes = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", true, new String[] {queryBusType, queryBusName,queryBusRev,queryWhere, queryObjSelect,"|"});
    			ConfigTrace.Trace("ConfigDictionaryServices", "objQueryRes : " + objQueryRes);
    			// Empty output keeps the PID missing.
    			if(objQueryRes != null && !objQueryRes.isEmpty())
    			{
    				listOfReFoundLIDs.add(thisMissingFeatureLID);
    				// Found by logical id, which the trace describes as a feature; such PIDs skip
    				// the link check because the link points to a physical object instead.
    				listOfFeaturePIDs.add(thisMissingFeatureLID);
    			}
       		}
    		
    		// Updates happen after the loop so the missing set is not changed while it is being
    		// iterated.
    		for (String thisLID : listOfReFoundLIDs)
       		{
    			listOfExistingPIDs.add(thisLID);
    			listOfMissingPIDs.remove(thisLID);
       		}
    	}
    	
    	
    	// Each PID is now either existing or missing, and only missing ones produce messages.
    	for(String thisCriteriaPID : listOfCriteriaPIDs)
		{
    		// Existing criteria only produce a trace line.
    		if(listOfExistingPIDs.contains(thisCriteriaPID))
    		{
    			ConfigTrace.Trace("ConfigCheckerTools","The criteria " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " exists in database");
    			continue;
    		}
			// Missing criteria are reported according to the instance family.
			if(listOfMissingPIDs.contains(thisCriteriaPID))
			{
				ConfigTrace.Trace("ConfigCheckerTools","The criteria " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " does not exist in database");
				// IRPC and unified effectivities tolerate missing criteria as a warning, except
				// impacting change actions, which are also reported as a deleted dependency.
				if(instanceInformation.isIRPC || instanceInformation.isUnified)
				{
					instanceInformation.listOfMessages.add("Warning, the criteria " + thisCriteriaPID + " is used to define the effectivity but does not exist in the database. It could still be imported, the instance is not considered corrupted.");
					
					// A missing impacting change action is corruption even in the tolerant case.
					if (listOfImpactCriteria.contains(thisCriteriaPID))
					{
						instanceInformation.listOfMessages.add("Error, the Change Action " + thisCriteriaPID + " is impacting the current instance but does not exist in the database.");
			        				        	
			        	instanceInformation.status = CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY;
			        	instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY);
			            if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
			    		{
			    			listOfCorruptedObjects.add(instanceInformation);
			    			setOfCorruptedInstances.add(instanceInformation.instPID);
			    		}
					}
				}
				else
				{	
					// Classic non-IRPC effectivities treat every missing criteria as corruption,
					// with a message worded for change actions or other criteria.
					if (listOfImpactCriteria.contains(thisCriteriaPID))
					{
						instanceInformation.listOfMessages.add("Error, the Change Action " + thisCriteriaPID + " is impacting the current instance but does not exist in the database.");
					}
					else
					{
						instanceInformation.listOfMessages.add("Error, the criteria " + thisCriteriaPID + " is used to define the effectivity but does not exist in the database");
					}
					
					// The deleted dependency status is added for every missing PID, so one
					// instance can carry it several times.
					instanceInformation.status = CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY;
			        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY);
			        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
					{
						listOfCorruptedObjects.add(instanceInformation);
						setOfCorruptedInstances.add(instanceInformation.instPID);
					}
				}				
			}
		}
		
		// check that models are attached
		for(String thisModelPID : listOfModelsFound)
		{
			// A Model used by the effectivity must be among the parent's attached Models or graphs
			// collected in analyzeData.
			if(!listOfModelPIDs.contains(thisModelPID))
			{
				// Parents whose type is a kind of Configuration Feature or Model are exempt; the
				// trace says the Model is no longer attached directly to them.
				if(ConfigInfraDicoAccess.isKindOfType(context,instanceInformation.fromRefType, "Configuration Feature") || ConfigInfraDicoAccess.isKindOfType(context,instanceInformation.fromRefType, "Model"))
				{
					ConfigTrace.Trace("ConfigCheckerTools","Model element, the Model is not attached anymore directly");
				}
				else
				{
					// Other parent types are flagged for each used Model that is not attached.
					ConfigTrace.Trace("ConfigCheckerTools","The Model " + thisModelPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but is not attached on the parent reference");
					instanceInformation.listOfMessages.add("Error, the Model " + thisModelPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but is not attached on the parent reference");        	
			    	instanceInformation.status = CfgObjectStatus.CFG_STATUS_USED_MODEL_NOT_ATTACHED;
			        instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_USED_MODEL_NOT_ATTACHED);
			        if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
					{
						listOfCorruptedObjects.add(instanceInformation);
						setOfCorruptedInstances.add(instanceInformation.instPID);
					}
				}				
			}
		}
    	
		// Link checks apply to non-IRPC effectivities and to every unified one; classic IRPC
		// effectivities skip them.
		if (!instanceInformation.isIRPC || instanceInformation.isUnified)
		{
			// check that change actions are still linked
	    	HashSet<String> listOfExistingChangeAction = null;
	    	// Relationship names are resolved from schema properties before building the queries.
	    	String relNameCA = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");
			String relNamePE = PropertyUtil.getSchemaProperty("relationship_EffectivityUsage");
			// Unified effectivities store their links as connections with a target PID attribute,
			// so a different lookup is used.
			if (instanceInformation.isUnified)
			{
				// Target PIDs of the impacting criteria connections of the unified effectivity.
				listOfExistingChangeAction = findAllUnifiedDependencies(instanceInformation.instPID, "EffectivityImpactingCriteria");				    	
			}
			else
			{
				// Objects and relationships reached from the instance through the named change
				// action usage relationship.
				listOfExistingChangeAction = findAllDependencies(instanceInformation.instPID, relNameCA);
			}			
			
			// Each impacting change action must be among the linked PIDs; the lookups return an
			// empty set, not null, when nothing is linked.
			for(String thisCAPID : listOfImpactCriteria)
			{
				// Example: the effectivity points to change action C1, the query returns no link
				// to it, so the instance gets a deleted dependency relationship status.
				if(!listOfExistingChangeAction.contains(thisCAPID))
				{
					ConfigTrace.Trace("ConfigCheckerTools","The Change Action " + thisCAPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but its dependency is deleted");
					instanceInformation.listOfMessages.add("Error, the Change Action " + thisCAPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but its dependency is deleted");        	
		        	instanceInformation.status = CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY_REL;
		            instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY_REL);
		            if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
		    		{
		    			listOfCorruptedObjects.add(instanceInformation);
		    			setOfCorruptedInstances.add(instanceInformation.instPID);
		    		}
				}
			}
    		
	    	
	    	// Links for the remaining pointed criteria and Models.
	    	HashSet<String> listOfExistingPointedElements = null;
			// Unified effectivities again read target PID attributes instead of relationship ends.
			if (instanceInformation.isUnified)
			{
				listOfExistingPointedElements = findAllUnifiedDependencies(instanceInformation.instPID, "EffectivityExprCriteria");
			}
			else
			{
				listOfExistingPointedElements = findAllDependencies(instanceInformation.instPID, relNamePE);
			}
			
			
			// Each object in the link set must be linked, with three exemptions: logical ids found
			// in the retry, xRevision masters, and Variant Values whose parent relationship is
			// linked.
			for(String thisCriteriaPID : listOfCriteriaPIDsToAttach)
			{
				
				// Only unlinked objects go through the exemptions below.
				if(!listOfExistingPointedElements.contains(thisCriteriaPID))
				{					
					// Logical-id matches have no direct link by design.
					if(listOfFeaturePIDs.contains(thisCriteriaPID))
					{
						ConfigTrace.Trace("ConfigCheckerTools","The object " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " is the logicalid of a feature, there is no direct dependency link");
						continue;
					}
					
					// xRevision masters have no direct link.
					if(listOfxRevMasterPIDs.contains(thisCriteriaPID))
					{
						ConfigTrace.Trace("ConfigCheckerTools","The object " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " is an xRevision master graph, there is no direct dependency link");
						continue;
					}
					
					// a Variant Value is linked through the relationship to its parent
					String cfPID = (String)mapOfVarValPIDstoCFPIDs.get(thisCriteriaPID);
					// The parent relationship PID is null for objects that are not Variant Values.
					ConfigTrace.Trace("ConfigCheckerTools","relToCFPID : " +  cfPID);
					// Only Variant Values have a parent relationship to fall back on.
					if(cfPID != null)
					{						
						// A link to the Variant Value's parent relationship is accepted in place
						// of a link to the value itself.
						if(listOfExistingPointedElements.contains(cfPID))
						{							
							continue;
						}
					}
				
					// No exemption applies, so the link is treated as deleted.
					ConfigTrace.Trace("ConfigCheckerTools","The object " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but its dependency is deleted");
					instanceInformation.listOfMessages.add("Error, the object " + thisCriteriaPID + " on instance " + instanceInformation.instPID + " is used in the effectivity but its dependency is deleted");        	
		        	instanceInformation.status = CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY_REL;
		            instanceInformation.listOfStatus.add(CfgObjectStatus.CFG_STATUS_DELETED_DEPENDENCY_REL);
		            if (!setOfCorruptedInstances.contains(instanceInformation.instPID))
		    		{
		    			listOfCorruptedObjects.add(instanceInformation);
		    			setOfCorruptedInstances.add(instanceInformation.instPID);
		    		}
				}
				
			}
		}
		
		
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	
	/**
	 * Returns the PIDs of both the objects and the relationships reached from the connection pid
	 * through connections named relName. Two print commands are run, one reading the target object
	 * ends and one reading the target relationship ends, and their "|"-separated outputs are
	 * merged into one set. Empty outputs give an empty set, never null.
	 */
	private HashSet<String> findAllDependencies(String pid, String relName) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "findAllDependencies");
		ConfigTrace.Trace("ConfigCheckerTools", "finding dependencies of type : " + relName);
		// The filter restricts the connections by name to relName.
		StringBuffer whereSB = new StringBuffer();
		// Example: relName "R" gives the select "frommid[R|name=='R'].to.physicalid".
		whereSB.append("name=='").append(relName).append("'");
		HashSet<String> listOfPIDs       = new HashSet<String>();
		
		// The connection PID and select are passed as command parameters.
		String sResult = MqlUtil.mqlCommand(context, "print connection $1 select $2 dump $3", new String[] {pid,"frommid["+relName+"|"+whereSB.toString()+"].to.physicalid","|"});
		ConfigTrace.Trace("ConfigCheckerTools", "print connection $1 select $2 dump $3 with " + pid + " % frommid["+relName+"|"+whereSB.toString()+"].to.physicalid");
		ConfigTrace.Trace("ConfigCheckerTools", "sResult : " + sResult);
		
    	// Null or empty output adds nothing.
    	if (sResult!=null && sResult.length()>0)
    	{
        	// StringTokenizer skips empty tokens, so doubled separators do not add empty PIDs.
        	StringTokenizer tokenizer = new StringTokenizer(sResult, "|");
        	while (tokenizer.hasMoreTokens())
        	{
                String otherPID = tokenizer.nextToken();               
                ConfigTrace.Trace("ConfigCheckerTools", "   found a pointed object with PID : " + otherPID);
                
                listOfPIDs.add(otherPID);
            }
    	}

    	// Second command for connections that end on a relationship, such as a Variant Value's
    	// parent relationship.
    	String sResult1 = MqlUtil.mqlCommand(context, "print connection $1 select $2 dump $3", new String[] {pid,"frommid["+relName+"|"+whereSB.toString()+"].torel.physicalid","|"});
		ConfigTrace.Trace("ConfigCheckerTools", "print connection $1 select $2 dump $3 with " + pid + " % frommid["+relName+"|"+whereSB.toString()+"].torel.physicalid");
		ConfigTrace.Trace("ConfigCheckerTools", "sResult : " + sResult1);
		
    	if (sResult1!=null && sResult1.length()>0)
    	{
        	StringTokenizer tokenizer = new StringTokenizer(sResult1, "|");
        	while (tokenizer.hasMoreTokens())
        	{
                String otherPID = tokenizer.nextToken();
                
                ConfigTrace.Trace("ConfigCheckerTools", "   found a pointed object (rel) with PID : " + otherPID);
                listOfPIDs.add(otherPID);
            }
    	}
    	ConfigTrace.TraceOut("ConfigCheckerTools");
		// Union of both queries.
		return listOfPIDs;
	}
	
	/**
	 * Returns the target PIDs stored on the connections named relName that hang off the connection
	 * pid, read from their TargetPID attribute. Empty output gives an empty set.
	 */
	private HashSet<String> findAllUnifiedDependencies(String pid, String relName) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "findAllUnifiedDependencies");
		ConfigTrace.Trace("ConfigCheckerTools", "finding dependencies of type : " + relName);
		HashSet<String> listOfPIDs       = new HashSet<String>();
		
		// Example: relName "EffectivityImpactingCriteria" selects
		// "frommid[EffectivityImpactingCriteria].attribute[EffectivityImpactingCriteria.TargetPID]".
		String sResult = MqlUtil.mqlCommand(context, "print connection $1 select $2 dump $3", new String[] {pid,"frommid["+relName+"].attribute["+relName+".TargetPID]","|"});
		ConfigTrace.Trace("ConfigCheckerTools", "print connection $1 select $2 dump $3 with " + pid + " % frommid["+relName+"].attribute["+relName+".TargetPID]");
		ConfigTrace.Trace("ConfigCheckerTools", "sResult : " + sResult);
		
    	if (sResult!=null && sResult.length()>0)
    	{
        	StringTokenizer tokenizer = new StringTokenizer(sResult, "|");
        	while (tokenizer.hasMoreTokens())
        	{
                String otherPID = tokenizer.nextToken();               
                ConfigTrace.Trace("ConfigCheckerTools", "   found a pointed object with PID : " + otherPID);
                
                listOfPIDs.add(otherPID);
            }
    	}
    	ConfigTrace.TraceOut("ConfigCheckerTools");
		return listOfPIDs;
	}
	
	/**
	 * Fills the caller's map with a display label for each frozen criteria PID, in the form "type
	 * name revision owner current (physicalid)". An empty set skips the query; PIDs not returned
	 * get no label.
	 */
	private void queryFrozenCriteria(Set<String> setOfFrozenCriteriaPIDs, HashMap<String,String> mapOfFrozenCriteriaPIDToLabel) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "queryFrozenCriteria");
		// The query is skipped when there is nothing to label.
		if(setOfFrozenCriteriaPIDs.size() > 0)
		{
			String listOfCriteriaPIDsArray[] = new String[setOfFrozenCriteriaPIDs.size()];
			
			listOfCriteriaPIDsArray = setOfFrozenCriteriaPIDs.toArray(listOfCriteriaPIDsArray);
			
	    	StringList sl = new StringList();
	    	sl.add("physicalid");
	    	sl.add("type");
	    	sl.add("name");
	    	sl.add("revision");
	    	sl.add("current");
	    	sl.add("owner");
	    	
	    	BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, listOfCriteriaPIDsArray, sl, false);
	    	ConfigTrace.Trace("ConfigCheckerTools", "listOfCritBO.size : " + objList.size());
	    	
	    	for(BusinessObjectWithSelectItr linkItr1 = new BusinessObjectWithSelectItr(objList); linkItr1.next();)
			{
	    		BusinessObjectWithSelect thisBO = (BusinessObjectWithSelect)linkItr1.obj();
	    		String phyID = thisBO.getSelectData("physicalid");
	    		String type = thisBO.getSelectData("type");
	    		String externalID = thisBO.getSelectData("name");
	    		String revision = thisBO.getSelectData("revision");
	    		String currentStatus = thisBO.getSelectData("current");
	    		String owner = thisBO.getSelectData("owner");
	    		
	    		
	    		// Same label text that is traced and stored.
	    		String criteriaToLog = type + " " + externalID + " " + revision + " " + owner + " " + currentStatus + " (" + phyID + ")";
				ConfigTrace.Trace("ConfigCheckerTools","Frozen criteria : " + criteriaToLog);
				// Keyed by the returned physicalid, which matches the PIDs in the frozen sets.
				mapOfFrozenCriteriaPIDToLabel.put(phyID, criteriaToLog);	    		
			} // end all criteria
		}
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	

    /**
     * Repair mode performs no changes for this checker; it only returns true.
     */
    protected boolean repairData() throws Exception
    {
        ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");
        boolean result = true;
        ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }
    
    
    /**
     * Writes the text report: header, counts, then the wrong inputs, good instances (unless only
     * corruptions are shown), corrupted instances, orphan effectivities and orphan static
     * mappings, each section only when non-empty. Returns true unless writing throws.
     */
    public boolean createReports() throws Exception
    {
    	ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
    	
    	boolean result = true;
    	
    	
    	// Counts are taken once, before writing.
    	int goodObj = listOfGoodObjects.size();
        int corruptedObj = listOfCorruptedObjects.size();
        // The total counts only the good and corrupted instances; orphans and wrong inputs are
        // reported separately.
        int totalObj = goodObj + corruptedObj;
        
        // Orphans come from the second phase of analyzeData.
        int orphanEffectivities = listOfOrphanEffectivities.size();
        
        int orphanStaticMappings = listOfOrphanStaticMappings.size();
        
        // Wrong inputs are counted separately and not included in the total.
        int nbInstWithIncorrectInput = listOfWrongInputData.size();
    	
    	// The report is named after the tool with a "txt" extension in the output directory.
    	ConfigCheckerReport outFile = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
    	outFile.printEmptyLine();
    	outFile.printLine(toolName);
    	Date date = new Date();
    	outFile.printLine(date.toString());
    	// Any mode other than simulation is reported as repair mode.
    	if(toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE)
        {
        	outFile.printLine("Simulation mode");
        } 
        else
        {
        	outFile.printLine("Repair mode");
        }
    	
    	outFile.printLine("Execution time : " + executionTime);
    	outFile.printEmptyLine();
    	outFile.printEmptyLine();
    	outFile.printLine("Number of wrong input data        : " + nbInstWithIncorrectInput);
        outFile.printLine("Total number of instances checked : " + totalObj);
        outFile.printLine("Number of good instances          : " + goodObj);
        outFile.printLine("Number of corrupted instances     : " + corruptedObj);
        
        outFile.printLine("Number of orphan effectivities    : " + orphanEffectivities);
        
        outFile.printLine("Number of orphan static mappings  : " + orphanStaticMappings);
        
        // adding wrong inputs, list of good instances, list of corrupted instances, orphan effectivities and static mappings
        if(nbInstWithIncorrectInput > 0)
        {
        	// Lists the invalid inputs before any instance section.
        	outFile.printEmptyLine();
        	outFile.printLine("===================================================================================================================");
            outFile.printLine("List of wrong input data (deleted instance, physical id of something else than an instance");
            outFile.printEmptyLine();
            for(int j = 0;j<listOfWrongInputData.size();j++)
            {
            	String thisInput = listOfWrongInputData.get(j);
            	outFile.printLine(thisInput);
            }
            outFile.printEmptyLine();
            outFile.printLine("===================================================================================================================");
            outFile.printEmptyLine();
        }
        // Good instances are skipped when only corruptions are requested, though their count is
        // still printed above.
        if(goodObj > 0 && !onlyDisplayCorruptions)
        {
        	// Extra spacing only when the wrong-input section preceded this one.
        	if(nbInstWithIncorrectInput > 0)
            {
        		outFile.printEmptyLine();
            	outFile.printEmptyLine();
            }
    		outFile.printEmptyLine();
        	outFile.printLine("===================================================================================================================");
            outFile.printLine("List of good instances");
            outFile.printLine("===================================================================================================================");
            outFile.printEmptyLine();
            
            // Each object prints its own text output.
            for (int j = 0;j<goodObj;j++)
            {
            	IConfigCheckerOutputData thisObject = listOfGoodObjects.get(j);
            	outFile.printLine(thisObject.getTXTOutput());
            	// The separator goes between entries, not after the last one.
            	if (j < (goodObj - 1))
            	{
            		outFile.printEmptyLine();outFile.printEmptyLine();
            		outFile.printLine("-------------------------------------------------------------------------------------------------------------------");
                    outFile.printEmptyLine();
            	}            		
            }
        }
        // Corrupted instances are always listed when present.
        if(corruptedObj > 0)
        {
        	outFile.printEmptyLine();outFile.printEmptyLine();outFile.printEmptyLine();
        	outFile.printLine("===================================================================================================================");
            outFile.printLine("List of corrupted instances");
            outFile.printLine("===================================================================================================================");
            outFile.printEmptyLine();
            for (int j = 0;j<corruptedObj;j++)
            {
            	IConfigCheckerOutputData thisObject = listOfCorruptedObjects.get(j);
            	outFile.printLine(thisObject.getTXTOutput());
            	if (j < (corruptedObj - 1))
            	{
            		outFile.printEmptyLine();outFile.printEmptyLine();
            		outFile.printLine("-------------------------------------------------------------------------------------------------------------------");
                    outFile.printEmptyLine();
            	}            		
            }
        }
       
        // Orphan effectivity section, printed with the same separator rules.
        if(orphanEffectivities > 0)
        {
        	outFile.printEmptyLine();outFile.printEmptyLine();outFile.printEmptyLine();
        	outFile.printLine("===================================================================================================================");
            outFile.printLine("List of orphan effectivities");
            outFile.printLine("===================================================================================================================");
            outFile.printEmptyLine();
            
            for (int j = 0;j<orphanEffectivities;j++)
            {
            	outFile.printLine(listOfOrphanEffectivities.get(j).getTXTOutput());
            	if (j < (orphanEffectivities - 1))
            	{
            		outFile.printEmptyLine();outFile.printEmptyLine();
            		outFile.printLine("-------------------------------------------------------------------------------------------------------------------");
                    outFile.printEmptyLine();
            	}            		
            }
        }
        
        // Orphan static mapping section, printed with the same separator rules.
        if(orphanStaticMappings > 0)
        {
        	outFile.printEmptyLine();outFile.printEmptyLine();outFile.printEmptyLine();
        	outFile.printLine("===================================================================================================================");
            outFile.printLine("List of orphan static mappings");
            outFile.printLine("===================================================================================================================");
            outFile.printEmptyLine();
            
            for (int j = 0;j<orphanStaticMappings;j++)
            {
            	outFile.printLine(listOfOrphanStaticMappings.get(j).getTXTOutput());
            	if (j < (orphanStaticMappings - 1))
            	{
            		outFile.printEmptyLine();outFile.printEmptyLine();
            		outFile.printLine("-------------------------------------------------------------------------------------------------------------------");
                    outFile.printEmptyLine();
            	}            		
            }
        }
        
        
		outFile.printEmptyLine();outFile.printEmptyLine();
		// Closed after the last line so the file is complete.
		outFile.close();
		
        ConfigTrace.TraceOut("ConfigCheckerTools");
    	return result;
    }

	/**
	 * Returns the live list, so callers see and can change the checker's own data.
	 */
	public List<IConfigCheckerOutputData> getListOfOrphanEffectivities() 
	{		
		return listOfOrphanEffectivities;
	}
	
	
	/**
	 * Returns the live list, as for orphan effectivities.
	 */
	public List<IConfigCheckerOutputData> getListOfOrphanStaticMappings() 
	{		
		return listOfOrphanStaticMappings;
	}
	

    /**
     * Builds the same results as createReports as a JSON object: the header fields, the counts,
     * the invalid inputs array when there are any, and a nested structure analysis object holding
     * only the non-empty lists, with good objects left out when only corruptions are shown.
     */
    public JsonObject createJsonReports() throws Exception
    {
        // Top-level object; the nested analysis object is added to it at the end.
        JsonObjectBuilder outputStructure = Json.createObjectBuilder();
        
        
        int goodObj = listOfGoodObjects.size();
        int corruptedObj = listOfCorruptedObjects.size();
        int totalObj = goodObj + corruptedObj;
        
        int orphanEffectivities = listOfOrphanEffectivities.size();
        
        int orphanStaticMappings = listOfOrphanStaticMappings.size();
        
        int nbOfInvalidInputs = listOfWrongInputData.size();
        
        Date date = new Date();
        // The timestamp includes milliseconds and a numeric zone offset.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String tempResultInString = formatter.format(date);
        
        outputStructure.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
        outputStructure.add(ConfigCheckerOutpuEnum.DATE.getName(), tempResultInString);
        
        // The mode is written as the enum constant name, unlike the text report's wording.
        outputStructure.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), (toolMode.name()));
        // Same execution time value as in the text report.
        outputStructure.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);
                
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_OBJECTS.getName(), goodObj);
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), corruptedObj);
        
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_CHECKED.getName(), totalObj);
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_ORPHAN_EFFECTIVITIES.getName(), orphanEffectivities);
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_ORPHAN_STATIC_MAPPINGS.getName(), orphanStaticMappings);
        outputStructure.add(ConfigCheckerOutpuEnum.NUMBER_OF_INVALID_INPUTS.getName(), nbOfInvalidInputs);
        // The invalid inputs array is present only when at least one input was invalid.
        if(nbOfInvalidInputs > 0)
        {
            JsonArrayBuilder invalidInputstBuilder = Json.createArrayBuilder();
            for(int i=0;i<nbOfInvalidInputs;i++)
            {
            	String thisInvalidInput = listOfWrongInputData.get(i);
            	invalidInputstBuilder.add(thisInvalidInput);
                
            }
            outputStructure.add(ConfigCheckerOutpuEnum.INVALID_INPUTS.getName(), invalidInputstBuilder);
        }
        
      
        // Nested object for the lists; absent lists are simply missing keys, so consumers must not
        // expect every key.
        JsonObjectBuilder outputStructureTypeServices = Json.createObjectBuilder();
        // Same rule as the text report: good objects are listed only when corruptions-only output
        // is off.
        if(goodObj > 0 && !onlyDisplayCorruptions)
        {
        	outputStructureTypeServices.add(ConfigCheckerOutpuEnum.GOOD_OBJECTS.getName()           , formatConfigCheckerOutputDataArraybuilder(listOfGoodObjects, goodObj));
        }
        
        if(corruptedObj > 0)
        {
        	outputStructureTypeServices.add(ConfigCheckerOutpuEnum.CORRUPTED_OBJECTS.getName()      , formatConfigCheckerOutputDataArraybuilder(listOfCorruptedObjects, corruptedObj));
        }        
        
        if(orphanEffectivities > 0)
        {
        	outputStructureTypeServices.add(ConfigCheckerOutpuEnum.ORPHAN_EFFECTIVITIES.getName()     , formatConfigCheckerOutputDataArraybuilder(listOfOrphanEffectivities, orphanEffectivities));
        }
        
        if(orphanStaticMappings > 0)
        {
        	outputStructureTypeServices.add(ConfigCheckerOutpuEnum.ORPHAN_STATIC_MAPPINGS.getName()     , formatConfigCheckerOutputDataArraybuilder(listOfOrphanStaticMappings, orphanStaticMappings));
        }
        // The nested object is added even when all lists are empty.
        outputStructure.add(ConfigCheckerOutpuEnum.STRUCTURE_ANALYSIS.getName(), outputStructureTypeServices);
        // Builds an immutable JSON object from the accumulated fields.
        return outputStructure.build();
    }

}
