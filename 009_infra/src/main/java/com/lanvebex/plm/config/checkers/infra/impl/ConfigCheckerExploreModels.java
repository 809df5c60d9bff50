/*
 * Loads a configuration model graph from the database, starting at a list of root model PIDs, and
 * renders it as text, CSV, JSON and one XML text file per root. exploreModels reads the roots in
 * one batched select, then passes the far-end PIDs it collects to one explore method per element
 * kind; each batches its own select and may queue further kinds, so the graph loads level by
 * level. Every object lands in listOfModelElements keyed by physical ID, with the links read from
 * it. Effectivities are then read for links gathered in listOfModelLinks; the print methods walk
 * these maps, so exploration must come first.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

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
import matrix.util.StringList;

/**
 * An instance is never reset: every explore method adds to or replaces entries in the same
 * instance maps, and listOfNonAllocatedVariantValues only grows. Calling exploreModels twice on
 * one instance therefore merges both results, and a later put for an already known PID replaces
 * the earlier element with all its links. The print methods read whatever the maps hold at the
 * time they are called and never query the graph again, except the Configuration Feature name
 * query and the XML loader.
 */
public class ConfigCheckerExploreModels {
	
	// list of input ones (PIDs)
	private ArrayList<String> listOfModelPIDs					= null;
	
	// list of results	
	public  HashMap<String,ConfigCheckerModelElement>	listOfModelElements			= new HashMap<>();
	
	// list of links retrieving Variant and Evolution criteria
	private HashMap<String,ConfigCheckerModelLink   >	listOfModelLinks			= new HashMap<>();
	/**
	 * Holds relationship PIDs of Configuration Options links whose compiled effectivity equals the
	 * fixed value tested in exploreConfigurationFeatures. The map declared just above,
	 * listOfModelLinks, holds the links whose effectivities retrieveEffectivities reads, keyed by
	 * relationship PID; links in this set are registered there too, but they are left out of the
	 * service input and instead receive a fixed text for both effectivities. Both collections are
	 * keyed by relationship PID, never by object PID, so they cannot be checked against
	 * listOfModelElements.
	 */
	private HashSet<String                          >   listOfNonAllocatedVariantValues = new HashSet<String>();
	
	// context (passed through constructor)
	private Context                        context						= null;
	
	// Dictionary requirements
	IPLMDictionaryPublicFactory            DicoTypesFactory        	= new IPLMDictionaryPublicFactory();
	/**
	 * The dictionary is obtained once per instance, when the instance is created.
	 * checkModelElementType asks it, through isKindOfType, whether an element's type belongs to
	 * each listed kind, so the statistics classify elements by kind name rather than by comparing
	 * the exact type string stored on the element.
	 */
	IPLMDictionaryPublicItf                DicoTypes               	= DicoTypesFactory.getDictionary();

	// Misc.
	private String                         emptySpaces                   = "      ";
	/**
	 * Passed as the directory to every ConfigCheckerReport that generateXMLs creates. It stays
	 * null until setOutputDirectory is called, and printReports runs generateXMLs first, so the
	 * directory has to be set before printReports is called for the XML files to go where
	 * intended.
	 */
	private String                         outputReportDirectory         = null;

	/**
	 * Constructor :
	 * @param c context passed by the Main Caller 
	 * @param l list of input model PIDs
	 */
    public ConfigCheckerExploreModels(Context c, ArrayList<String> l) {
    	// The constructor only stores its arguments: no query runs until exploreModels. The list
    	// is kept by reference, not copied, and printReports, printJsonReports and generateXMLs
    	// iterate it later, so any change the caller makes to it afterwards changes which roots
    	// are printed and in what order.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "ConfigCheckerExploreModels");
    	
    	// set attributes
    	context        	    = c;
    	listOfModelPIDs		= l;
    	
    	// Every TraceIn in this class is paired with a TraceOut on each exit path, including the
    	// early returns, so that the trace nesting stays balanced across calls.
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * common select clause
     * @param selects select clause fulfilled with common selectables
     */
    private void fillCommonSelectClause (StringList selects) {
    	// attributes
    	selects.add("physicalid");
    	// Every explore method and the root query start from this same list before adding their
    	// own relationship selectables, so any of these values can be read from any loaded object.
    	// logicalid is read back only by exploreConfigurationFeatures, which stores it on the
    	// feature element.
    	selects.add("logicalid");
    	selects.add("type");
    	selects.add("name");
    	selects.add("revision");
    	selects.add("owner");
    	selects.add("originated");
    	selects.add("current");
    	selects.add("description");
    	// The attributes below are read back only for the kinds that carry them: Marketing Name
    	// for roots and model versions, Node Index for plans, milestones and versions, Milestone
    	// Discipline for holders, Milestone Date for milestones, Subfeature Count and
    	// Configuration Selection Type for features, Filter Compiled Form for builds, plans,
    	// versions and product configurations. For every other kind the value is fetched with the
    	// rest and simply not read.
    	selects.add("attribute[Marketing Name]");
    	selects.add("attribute[Node Index]");
    	selects.add("attribute[Milestone Discipline]");
    	selects.add("attribute[Title]");
    	selects.add("attribute[Subfeature Count]");
    	selects.add("attribute[Configuration Selection Type]");
    	selects.add("attribute[Milestone Date]");
    	selects.add("attribute[Filter Compiled Form]");
    }
    
    /**
     * start exploring context
     * @throws Exception
     */
    public void exploreModels() throws Exception {
    	// Full exploration: passing false follows every relationship kind the roots and model
    	// versions are queried for, and also runs retrieveEffectivities at the end.
    	exploreModels(false);
    }
    
    /**
     * start exploring context
     * 
     * @param mainProductOnly boolean indicating whether the exploration starts from the Main model version (true) or not (false)
     * 
     * @throws Exception
     */
    public void exploreModels(boolean mainProductOnly) throws Exception {
    	// With mainProductOnly true only the Main Product and Products links of the roots are
    	// followed, model versions follow only Main Derived and Derived, and effectivities are
    	// never read. With false the whole graph below the roots is loaded and effectivities are
    	// read for the registered links.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreModels");
    	
    	// An empty input list returns before any query is built, leaving every result map exactly
    	// as it was, so printing afterwards shows whatever an earlier call loaded, or nothing.
    	if( listOfModelPIDs.size() == 0) {
    		ConfigTrace.Trace( "ConfigCheckerInfra", "No Model to explore, nothing to do");
	    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
	    	return;
    	}
    	
    	// first level 
    	// storing key : linked PID, value : relationship PID
    	HashMap<String,String> listOfBuildPIDs 					= new HashMap<>();
    	// Each map is keyed by the far-end object PID and holds the PID of the relationship that
    	// reached it; that value later becomes the element's parentPID. Keying by target merges
    	// duplicates across all roots of this call: if two roots both link the same Build, the
    	// Build is queried once, and its parent value is whichever relationship was put last
    	// unless the loop guards against repeats.
    	HashMap<String,String> listOfMilestoneHolderPIDs 		= new HashMap<>();
    	HashMap<String,String> listOfModelVersionPIDs 			= new HashMap<>();
    	HashMap<String,String> listOfRVDPIDs 					= new HashMap<>();
    	HashMap<String,String> listOfCfgRulePIDs 				= new HashMap<>();
    	HashMap<String,String> listOfVariantParameterPIDs 		= new HashMap<>();
    	HashMap<String,String> listOfManufacturingPlanMasterPIDs= new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfModelPIDs.toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	if( mainProductOnly) {
		 	// Each relationship is read through three parallel selectables: relationship PID,
		 	// relationship type and far-end PID. The loops below pair the three returned lists by
		 	// index, so the selectables for one relationship must be added together and read back
		 	// in step.
		 	selects.add("from[Main Product].physicalid");
		 	selects.add("from[Main Product].type");
		 	selects.add("from[Main Product].to.physicalid");
		 	
		 	selects.add("from[Products].physicalid");
		 	selects.add("from[Products].type");
		 	selects.add("from[Products].to.physicalid");
	 	}
	 	else{
			 	// to[Series Master] reads the relationship in the incoming direction, so its far
			 	// end is from.physicalid. The link built from it still records the root as from
			 	// and the plan master as to, which is the direction the printed tree follows.
			 	selects.add("to[Series Master].physicalid");
			 	selects.add("to[Series Master].type");
			 	selects.add("to[Series Master].from.physicalid");

			 	selects.add("from[Configuration Criteria].physicalid");
			 	selects.add("from[Configuration Criteria].type");
			 	selects.add("from[Configuration Criteria].to.physicalid");

			 	selects.add("from[Model Build].physicalid");
			 	selects.add("from[Model Build].type");
			 	selects.add("from[Model Build].to.physicalid");
			 	
			 	selects.add("from[Main Product].physicalid");
			 	selects.add("from[Main Product].type");
			 	selects.add("from[Main Product].to.physicalid");
			 	
			 	selects.add("from[Products].physicalid");
			 	selects.add("from[Products].type");
			 	selects.add("from[Products].to.physicalid");
			 	
			 	selects.add("from[Model Template].physicalid");
			 	selects.add("from[Model Template].type");
			 	selects.add("from[Model Template].to.physicalid");

			 	selects.add("from[Refined Dictionary].physicalid");
			 	selects.add("from[Refined Dictionary].type");
			 	selects.add("from[Refined Dictionary].to.physicalid");

			 	selects.add("from[Configuration Rules].physicalid");
			 	selects.add("from[Configuration Rules].type");
			 	selects.add("from[Configuration Rules].to.physicalid");

			 	selects.add("from[Configuration Features].physicalid");
			 	selects.add("from[Configuration Features].type");
			 	selects.add("from[Configuration Features].to.physicalid");
	 	}

	 	// request
		BusinessObjectWithSelectList listOfModelBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		// All roots are fetched in one call with the full select list, rather than one query per
		// PID; the selected values are then read back per object from the returned list.
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfModelBO.size : " + listOfModelBO.size());
		
		BusinessObjectWithSelectItr modelItr = new BusinessObjectWithSelectItr( listOfModelBO);
		while( modelItr.next()) {
			BusinessObjectWithSelect    bows          		= modelItr.obj();

			// Only the attributes relevant to a root are copied onto its element; the other common
			// values fetched with it, such as Node Index or Milestone Date, are ignored here.
			String  		  modelPID						= bows.getSelectData( "physicalid");
			String  		  modelType                     = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  description                   = bows.getSelectData( "description");
			String  		  marketingName                 = bows.getSelectData( "attribute[Marketing Name]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Model  : " + modelPID + " " + modelType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement modelElement  = new ConfigCheckerModelElement();
			
			modelElement.physicalID       = modelPID;
			modelElement.type              = modelType;
			modelElement.name              = name;
			modelElement.revision          = revision;
			modelElement.owner             = owner;
			modelElement.created           = created;
			modelElement.status            = status;
			modelElement.description       = description;
			modelElement.marketingName     = marketingName;
			// A root is not reached through any relationship, so its parentPID is set to its own
			// PID, whereas every other element gets the PID of the relationship that reached it.
			modelElement.parentPID         = modelPID;
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( modelPID, modelElement);
			
			// The links of both branches are appended to the root's own listOfLinks, so the order
			// of these blocks fixes the order in which links are printed under the root.
			if( mainProductOnly) {
				StringList     mmRelPIDs     				= bows.getSelectDataList( "from[Main Product].physicalid");
				StringList     mmRelTypes     				= bows.getSelectDataList( "from[Main Product].type");
				StringList     mmRelModelVersionPIDs 	    = bows.getSelectDataList( "from[Main Product].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Version (Main) : " + mmRelModelVersionPIDs);
				
				// The loop is skipped when any of the three lists is null; otherwise index i of
				// each list describes the same relationship, which is why all three are read with
				// the same index.
				if( ( mmRelPIDs != null) && ( mmRelTypes != null) && ( mmRelModelVersionPIDs != null)) {
					for( int i = 0; i < mmRelPIDs.size(); i++) {
						// listOfModelVersionPIDs spans every root in this call, so a version
						// already collected through any Main Product or Products link gets no
						// second link. Example: root R has Main Product to V and Products to V and
						// W; V keeps only the Main Product link, W gets its Products link, and
						// each version is explored once.
						if( listOfModelVersionPIDs.get( mmRelModelVersionPIDs.get( i)) == null) {
							String  mmRelPID     			= mmRelPIDs.get( i);
							String  mmRelType     			= mmRelTypes.get( i);
							String  mmRelModelVersionPID    = mmRelModelVersionPIDs.get( i);

							ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
							
							modelLink.physicalID 			= mmRelPID;
							modelLink.type                 	= mmRelType;
							modelLink.from                 	= modelPID;
							modelLink.to                 	= mmRelModelVersionPID;
							
							listOfModelVersionPIDs.put( mmRelModelVersionPID, mmRelPID);
							
							modelElement.listOfLinks.add( modelLink);
						}
					}
				}

				// Products links are read after Main Product, so a version reached both ways keeps
				// the Main Product link and the Main Product relationship as its parent value.
				StringList     mRelPIDs     			= bows.getSelectDataList( "from[Products].physicalid");
				StringList     mRelTypes     			= bows.getSelectDataList( "from[Products].type");
				StringList     mRelModelVersionPIDs 	= bows.getSelectDataList( "from[Products].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions : " + mRelModelVersionPIDs);
				
				if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelModelVersionPIDs != null)) {
					for( int i = 0; i < mRelPIDs.size(); i++) {
						if( listOfModelVersionPIDs.get( mRelModelVersionPIDs.get( i)) == null) {
							String  mRelPID     			= mRelPIDs.get( i);
							String  mRelType     			= mRelTypes.get( i);
							String  mRelModelVersionPID    = mRelModelVersionPIDs.get( i);

							ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
							
							modelLink.physicalID 			= mRelPID;
							modelLink.type                 	= mRelType;
							modelLink.from                 	= modelPID;
							modelLink.to                 	= mRelModelVersionPID;
							
							listOfModelVersionPIDs.put( mRelModelVersionPID, mRelPID);
							
							modelElement.listOfLinks.add( modelLink);
						}
					}
				}
			}
			else {
				// In full mode each target kind goes into its own PID map, and each explore call
				// below takes exactly one of those maps. A link added without a matching put, as
				// for Model Template, reaches no explore call, so its target stays unloaded unless
				// another path loads it.
				StringList     smRelPIDs     					= bows.getSelectDataList( "to[Series Master].physicalid");
				StringList     smRelTypes     					= bows.getSelectDataList( "to[Series Master].type");
				StringList     smRelManufacturingPlanMasterPIDs = bows.getSelectDataList( "to[Series Master].from.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plan Masters : " + smRelManufacturingPlanMasterPIDs);
				
				if( ( smRelPIDs != null) && ( smRelTypes != null) && ( smRelManufacturingPlanMasterPIDs != null)) {
					for( int i = 0; i < smRelPIDs.size(); i++) {
						String  smRelPID     			        = smRelPIDs.get( i);
						String  smRelType     			        = smRelTypes.get( i);
						String  smRelManufacturingPlanMasterPID = smRelManufacturingPlanMasterPIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= smRelPID;
						modelLink.type                 	= smRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= smRelManufacturingPlanMasterPID;
						
						// Unlike the Main Product and Products loops, this put has no guard: if
						// two Series Master relationships reach the same plan master, the one read
						// later replaces the earlier as its parent value, while both links stay on
						// their roots.
						listOfManufacturingPlanMasterPIDs.put( smRelManufacturingPlanMasterPID, smRelPID);
						
						modelElement.listOfLinks.add( modelLink);
					}
				}
	
				// Configuration Criteria targets go to the milestone-holder map, which
				// exploreMilestoneHolders reads; the put is unguarded, so the last relationship
				// read for a holder becomes its parent value.
				StringList     cRelPIDs     				= bows.getSelectDataList( "from[Configuration Criteria].physicalid");
				StringList     cRelTypes     				= bows.getSelectDataList( "from[Configuration Criteria].type");
				StringList     cRelMilestoneHolderPIDs 	= bows.getSelectDataList( "from[Configuration Criteria].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Milestone Holders : " + cRelMilestoneHolderPIDs);
				
				if( ( cRelPIDs != null) && ( cRelTypes != null) && ( cRelMilestoneHolderPIDs != null)) {
					for( int i = 0; i < cRelPIDs.size(); i++) {
						String  cRelPID     			= cRelPIDs.get( i);
						String  cRelType     			= cRelTypes.get( i);
						String  cRelMilestoneHolderPID  = cRelMilestoneHolderPIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= cRelPID;
						modelLink.type                 	= cRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= cRelMilestoneHolderPID;
						
						listOfMilestoneHolderPIDs.put( cRelMilestoneHolderPID, cRelPID);
						
						modelElement.listOfLinks.add( modelLink);
					}
				}
	
				// Model Build targets are collected for exploreBuilds; builds reached from several
				// roots are queried once because the map merges them by PID.
				StringList     mbRelPIDs     		= bows.getSelectDataList( "from[Model Build].physicalid");
				StringList     mbRelTypes     		= bows.getSelectDataList( "from[Model Build].type");
				StringList     mbRelBuildPIDs 		= bows.getSelectDataList( "from[Model Build].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Builds : " + mbRelBuildPIDs);
				
				if( ( mbRelPIDs != null) && ( mbRelTypes != null) && ( mbRelBuildPIDs != null)) {
					for( int i = 0; i < mbRelPIDs.size(); i++) {
						String  mbRelPID     			= mbRelPIDs.get( i);
						String  mbRelType     			= mbRelTypes.get( i);
						String  mbRelBuildPID     		= mbRelBuildPIDs.get( i);
	
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= mbRelPID;
						modelLink.type                 	= mbRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= mbRelBuildPID;
						
						listOfBuildPIDs.put( mbRelBuildPID, mbRelPID);
						
						modelElement.listOfLinks.add( modelLink);
					}
				}			
				
				// Same first-wins guard as in the mainProductOnly branch, working on the same map;
				// when changing one copy of these two loops, keep the other in step.
				StringList     mmRelPIDs     				= bows.getSelectDataList( "from[Main Product].physicalid");
				StringList     mmRelTypes     				= bows.getSelectDataList( "from[Main Product].type");
				StringList     mmRelModelVersionPIDs 	    = bows.getSelectDataList( "from[Main Product].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Version (Main) : " + mmRelModelVersionPIDs);
				
				if( ( mmRelPIDs != null) && ( mmRelTypes != null) && ( mmRelModelVersionPIDs != null)) {
					for( int i = 0; i < mmRelPIDs.size(); i++) {
						if( listOfModelVersionPIDs.get( mmRelModelVersionPIDs.get( i)) == null) {
							String  mmRelPID     			= mmRelPIDs.get( i);
							String  mmRelType     			= mmRelTypes.get( i);
							String  mmRelModelVersionPID    = mmRelModelVersionPIDs.get( i);
			
							ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
							
							modelLink.physicalID 			= mmRelPID;
							modelLink.type                 	= mmRelType;
							modelLink.from                 	= modelPID;
							modelLink.to                 	= mmRelModelVersionPID;
							
							listOfModelVersionPIDs.put( mmRelModelVersionPID, mmRelPID);
							
							modelElement.listOfLinks.add( modelLink);
						}
					}
				}

				StringList     mRelPIDs     			= bows.getSelectDataList( "from[Products].physicalid");
				StringList     mRelTypes     			= bows.getSelectDataList( "from[Products].type");
				StringList     mRelModelVersionPIDs 	= bows.getSelectDataList( "from[Products].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions : " + mRelModelVersionPIDs);
				
				if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelModelVersionPIDs != null)) {
					for( int i = 0; i < mRelPIDs.size(); i++) {
						if( listOfModelVersionPIDs.get( mRelModelVersionPIDs.get( i)) == null) {
							String  mRelPID     			= mRelPIDs.get( i);
							String  mRelType     			= mRelTypes.get( i);
							String  mRelModelVersionPID    = mRelModelVersionPIDs.get( i);
	
							ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
							
							modelLink.physicalID 			= mRelPID;
							modelLink.type                 	= mRelType;
							modelLink.from                 	= modelPID;
							modelLink.to                 	= mRelModelVersionPID;
	
							listOfModelVersionPIDs.put( mRelModelVersionPID, mRelPID);
							
							modelElement.listOfLinks.add( modelLink);
						}
					}
				}

				// Model Template targets are linked but never put in a PID map, and continueExpand
				// is false, so they are loaded only if another path reaches them; otherwise
				// printLevel shows the link alone and nothing below it.
				StringList     mtRelPIDs     	            = bows.getSelectDataList( "from[Model Template].physicalid");
				StringList     mtRelTypes     				= bows.getSelectDataList( "from[Model Template].type");
				StringList     mtRelModelVersionPIDs 	    = bows.getSelectDataList( "from[Model Template].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Models (Composition Matrix) : " + mtRelModelVersionPIDs);
				
				if( ( mtRelPIDs != null) && ( mtRelTypes != null) && ( mtRelModelVersionPIDs != null)) {
					for( int i = 0; i < mtRelPIDs.size(); i++) {
						String  mtRelPID     			= mtRelPIDs.get( i);
						String  mtRelType     			= mtRelTypes.get( i);
						String  mtRelModelVersionPID    = mtRelModelVersionPIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= mtRelPID;
						modelLink.type                 	= mtRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= mtRelModelVersionPID;
						modelLink.continueExpand       	= false;
						
						modelElement.listOfLinks.add( modelLink);
					}
				}
	
				// Refined Dictionary targets go to the RVD map; exploreRVDs then loads them and,
				// through them, their Configuration Features and options.
				StringList     rRelPIDs     				= bows.getSelectDataList( "from[Refined Dictionary].physicalid");
				StringList     rRelTypes     				= bows.getSelectDataList( "from[Refined Dictionary].type");
				StringList     rRelRVDPIDs    				= bows.getSelectDataList( "from[Refined Dictionary].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "RVDs : " + rRelRVDPIDs);
				
				if( ( rRelPIDs != null) && ( rRelTypes != null) && ( rRelRVDPIDs != null)) {
					for( int i = 0; i < rRelPIDs.size(); i++) {
						String  rRelPID     			= rRelPIDs.get( i);
						String  rRelType     			= rRelTypes.get( i);
						String  rRelRVDPID     			= rRelRVDPIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= rRelPID;
						modelLink.type                 	= rRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= rRelRVDPID;
						
						listOfRVDPIDs.put( rRelRVDPID, rRelPID);
						
						modelElement.listOfLinks.add( modelLink);
					}
				}
	
				// Configuration Rules and Configuration Features links of the root are the only
				// root links also registered in listOfModelLinks, keyed by relationship PID, which
				// makes them inputs of retrieveEffectivities; the effectivity read there is
				// written onto these same link objects.
				StringList     cfRelPIDs     	  		= bows.getSelectDataList( "from[Configuration Rules].physicalid");
				StringList     cfRelTypes     			= bows.getSelectDataList( "from[Configuration Rules].type");
				StringList     cfRelCfgRulePIDs 		= bows.getSelectDataList( "from[Configuration Rules].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Rules : " + cfRelCfgRulePIDs);
				
				if( ( cfRelPIDs != null) && ( cfRelTypes != null) && ( cfRelCfgRulePIDs != null)) {
					for( int i = 0; i < cfRelPIDs.size(); i++) {
						String  cfRelPID     			= cfRelPIDs.get( i);
						String  cfRelType     			= cfRelTypes.get( i);
						String  cfRelCfgRulePID    		= cfRelCfgRulePIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= cfRelPID;
						modelLink.type                 	= cfRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= cfRelCfgRulePID;
						
						listOfCfgRulePIDs.put( cfRelCfgRulePID, cfRelPID);
						
						modelElement.listOfLinks.add( modelLink);
						listOfModelLinks.put( cfRelPID, modelLink);
					}
				}
	
				// Configuration Features targets of the root wait in listOfVariantParameterPIDs;
				// they are loaded only after exploreRVDs and exploreModelVersions, and only if
				// neither of those already loaded them.
				StringList     vRelPIDs     	  		= bows.getSelectDataList( "from[Configuration Features].physicalid");
				StringList     vRelTypes     			= bows.getSelectDataList( "from[Configuration Features].type");
				StringList     vRelVariantParameterPIDs	= bows.getSelectDataList( "from[Configuration Features].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Variant parameter : " + vRelVariantParameterPIDs);
				
				if( ( vRelPIDs != null) && ( vRelTypes != null) && ( vRelVariantParameterPIDs != null)) {
					for( int i = 0; i < vRelPIDs.size(); i++) {
						String  vRelPID     			= vRelPIDs.get( i);
						String  vRelType     			= vRelTypes.get( i);
						String  vRelVariantParameterPID	= vRelVariantParameterPIDs.get( i);
		
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();
						
						modelLink.physicalID 			= vRelPID;
						modelLink.type                 	= vRelType;
						modelLink.from                 	= modelPID;
						modelLink.to                 	= vRelVariantParameterPID;
						
						listOfVariantParameterPIDs.put( vRelVariantParameterPID, vRelPID);
						
						modelElement.listOfLinks.add( modelLink);
						listOfModelLinks.put( vRelPID, modelLink);
					}
				}
			}
			
			// An empty trace line separates the trace output of consecutive roots.
			ConfigTrace.Trace( "ConfigCheckerInfra", "");
	    }
		
		// The explore calls start only after every root is read, so each runs one batched query
		// for all roots together. Their order matters where kinds overlap, because a later call's
		// put replaces any listOfModelElements entry written earlier for the same PID, together
		// with that entry's links.
		if( listOfManufacturingPlanMasterPIDs.size() > 0)
			exploreManufacturingPlanMasters( listOfManufacturingPlanMasterPIDs);
		
		if( listOfMilestoneHolderPIDs.size() > 0)
			exploreMilestoneHolders( listOfMilestoneHolderPIDs);
		
		// exploreManufacturingPlans, run above through the plan masters, also queues Planned
		// Builds targets and loads them with the plan select clause. When such a PID is also a
		// Model Build target, exploreBuilds runs later and its put replaces that entry with the
		// build data and Parent Composition Binary links.
		if( listOfBuildPIDs.size() > 0)
			exploreBuilds( listOfBuildPIDs);
		
		// Model versions are explored after builds and plans. Their Associated Manufacturing Plans
		// go straight into exploreManufacturingPlans, whose first level does not filter against
		// loaded elements, so a plan already present is queried again and its entry replaced.
		if( listOfModelVersionPIDs.size() > 0)
			exploreModelVersions( listOfModelVersionPIDs, mainProductOnly);
		
		// exploreRVDs runs before exploreVariantParameters. A Configuration Features target
		// already loaded through an RVD or a model version is not loaded again directly from the
		// root, so it keeps the entry with its Configuration Options links.
		if( listOfRVDPIDs.size() > 0)
			exploreRVDs( listOfRVDPIDs);

		// Configuration rules are explored after the RVDs; they are leaves and queue nothing
		// further.
		if( listOfCfgRulePIDs.size() > 0)
			exploreCfgRules( listOfCfgRulePIDs);

		// Removing through keySet edits listOfVariantParameterPIDs itself. Example: the root links
		// features F1 and F2, and an RVD also links F1; F1 was loaded with its options by
		// exploreRVDs, so only F2 is loaded here, without options.
		listOfVariantParameterPIDs.keySet().removeAll( listOfModelElements.keySet());
		if( listOfVariantParameterPIDs.size() > 0)
			exploreVariantParameters( listOfVariantParameterPIDs);

		// Effectivities are read only in full mode and only after every explore call, because
		// exploreConfigurationFeatures keeps adding to listOfModelLinks and
		// listOfNonAllocatedVariantValues while the graph is being explored.
		if( ! mainProductOnly) {
			retrieveEffectivities();
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Variant Parameters
     * 
     * @param listOfVariantParameterElements list of Variant parameters to explore
     * 
     * @throws Exception
     */
    private void exploreVariantParameters( HashMap<String,String> listOfVariantParameterElements) throws Exception {
    	// Loads only the common attributes and follows no relationship, so a feature reached only
    	// this way carries no links and its Configuration Options are never loaded; that is why
    	// features already loaded elsewhere are removed before this call.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreVariantParameters"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfVariantParameterElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// request
		BusinessObjectWithSelectList listOfVPBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfVPBO.size : " + listOfVPBO.size());
		
		BusinessObjectWithSelectItr VPItr = new BusinessObjectWithSelectItr( listOfVPBO);
		while( VPItr.next()) {
			BusinessObjectWithSelect    bows          		= VPItr.obj();

			String  		  VPPID							= bows.getSelectData( "physicalid");
			String  		  VPType                     	= bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "VP  : " + VPPID + " " + VPType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement VPElement  = new ConfigCheckerModelElement();
			
			VPElement.physicalID       = VPPID;
			VPElement.type          = VPType;
			VPElement.name          = name;
			VPElement.revision      = revision;
			VPElement.owner         = owner;
			VPElement.created       = created;
			VPElement.status        = status;
			// The map value is the relationship PID that reached the feature from a root, not the
			// root's PID; the same holds for parentPID in every explore method below.
			VPElement.parentPID     = listOfVariantParameterElements.get( VPPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( VPPID, VPElement);
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    /**
     * Explore RVDs
     * 
     * @param listOfParentRVDElements list of RVDs to explore
     * 
     * @throws Exception
     */
    private void exploreRVDs( HashMap<String,String> listOfParentRVDElements) throws Exception {
    	// One query loads every RVD; the Configuration Features links of all RVDs are gathered
    	// into one map, and every feature reached is passed to exploreConfigurationFeatures in a
    	// single batch after the loop.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreRVDs"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfVariantParameterPIDs = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentRVDElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Configuration Features].physicalid");
	 	selects.add("from[Configuration Features].type");
	 	selects.add("from[Configuration Features].to.physicalid");

	 	// request
		BusinessObjectWithSelectList listOfRVDBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfRVDBO.size : " + listOfRVDBO.size());
		
		BusinessObjectWithSelectItr RVDItr = new BusinessObjectWithSelectItr( listOfRVDBO);
		while( RVDItr.next()) {
			BusinessObjectWithSelect    bows          		= RVDItr.obj();

			String  		  RVDPID						= bows.getSelectData( "physicalid");
			String  		  RVDType                     	= bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "RVD  : " + RVDPID + " " + RVDType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement RVDElement  = new ConfigCheckerModelElement();
			
			RVDElement.physicalID       = RVDPID;
			RVDElement.type          = RVDType;
			RVDElement.name          = name;
			RVDElement.revision      = revision;
			RVDElement.owner         = owner;
			RVDElement.created       = created;
			RVDElement.status        = status;
			RVDElement.parentPID     = listOfParentRVDElements.get( RVDPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( RVDPID, RVDElement);

			// The feature lists are read with the same index i, so the relationship PID, its type
			// and its far-end feature stay paired as in the root query.
			StringList     vRelPIDs     	  		= bows.getSelectDataList( "from[Configuration Features].physicalid");
			StringList     vRelTypes     			= bows.getSelectDataList( "from[Configuration Features].type");
			StringList     vRelVariantParameterPIDs	= bows.getSelectDataList( "from[Configuration Features].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Features : " + vRelVariantParameterPIDs);
			
			if( ( vRelPIDs != null) && ( vRelTypes != null) && ( vRelVariantParameterPIDs != null)) {
				for( int i = 0; i < vRelPIDs.size(); i++) {
					
					// create new link
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= vRelPIDs.get( i);
					modelLink.type                 	= vRelTypes.get( i);
					modelLink.from                 	= RVDPID;
					modelLink.to                 	= vRelVariantParameterPIDs.get( i);
					// continueExpand false stops the printed tree at the feature under an RVD,
					// although the feature and its options are still loaded and are counted by
					// checkModelElementType, which ignores this flag.
					modelLink.continueExpand       	= false;

					// A feature linked from several RVDs is queried once; its parent value is the
					// relationship read last. These links are not registered in listOfModelLinks,
					// so no effectivity is read for them.
					listOfVariantParameterPIDs.put( vRelVariantParameterPIDs.get( i), vRelPIDs.get( i));
					
					RVDElement.listOfLinks.add( modelLink);
				}
			}
			
		}
		
		// Features are explored once, after all RVDs are read, which also loads their
		// Configuration Options.
		if( listOfVariantParameterPIDs.size() > 0)
			exploreConfigurationFeatures( listOfVariantParameterPIDs);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    /**
     * Explore Configuration Rules
     * 
     * @param listOfCfgRuleElements list of Configuration Rules to explore
     * 
     * @throws Exception
     */
    private void exploreCfgRules( HashMap<String,String> listOfCfgRuleElements) throws Exception {
    	// Rules are leaves: only their common attributes are loaded and no link is added to them,
    	// so any effectivity shown for a rule sits on the root link registered in
    	// listOfModelLinks, not on the rule element.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreCfgRules"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfCfgRuleElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// request
		BusinessObjectWithSelectList listOfCfgRuleBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfCfgRuleBO.size : " + listOfCfgRuleBO.size());
		
		BusinessObjectWithSelectItr cfgRuleItr = new BusinessObjectWithSelectItr( listOfCfgRuleBO);
		while( cfgRuleItr.next()) {
			BusinessObjectWithSelect    bows          		= cfgRuleItr.obj();

			String  		  cfgRulePID					= bows.getSelectData( "physicalid");
			String  		  cfgRuleType                   = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Rule  : " + cfgRulePID + " " + cfgRuleType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement cfgRuleElement  = new ConfigCheckerModelElement();
			
			cfgRuleElement.physicalID       = cfgRulePID;
			cfgRuleElement.type          = cfgRuleType;
			cfgRuleElement.name          = name;
			cfgRuleElement.revision      = revision;
			cfgRuleElement.owner         = owner;
			cfgRuleElement.created       = created;
			cfgRuleElement.status        = status;
			cfgRuleElement.parentPID     = listOfCfgRuleElements.get( cfgRulePID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( cfgRulePID, cfgRuleElement);
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    /**
     * Explore Manufacturing Plan Masters
	 * 
	 * @param listOfParentManufacturingPlanMasterElements list of Manufacturing Plan Masters to explore
     * 
     * @throws Exception
     */
    private void exploreManufacturingPlanMasters( HashMap<String,String> listOfParentManufacturingPlanMasterElements) throws Exception {
    	// Loads plan masters, links each to the plans reached through Managed Root and Managed
    	// Series, then explores every plan reached in one batch after the loop.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreManufacturingPlanMasters"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfManufacturingPlanPIDs 	 = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentManufacturingPlanMasterElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
    	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Managed Root].physicalid");
	 	selects.add("from[Managed Root].type");
	 	selects.add("from[Managed Root].to.physicalid");
	 	
	 	selects.add("from[Managed Series].physicalid");
	 	selects.add("from[Managed Series].type");
	 	selects.add("from[Managed Series].to.physicalid");
	 	
	 	// request
		BusinessObjectWithSelectList listOfMPMasterBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfMPMasterBO.size : " + listOfMPMasterBO.size());
		
		BusinessObjectWithSelectItr MPMasterItr = new BusinessObjectWithSelectItr( listOfMPMasterBO);
		while( MPMasterItr.next()) {
			BusinessObjectWithSelect    bows          			= MPMasterItr.obj();

			String  		  MPMasterPID						= bows.getSelectData( "physicalid");
			String  		  MPMasterType                      = bows.getSelectData( "type");
			String  		  name                              = bows.getSelectData( "name");
			String  		  revision                          = bows.getSelectData( "revision");
			String  		  owner                      		= bows.getSelectData( "owner");
			String  		  created                       	= bows.getSelectData( "originated");
			String  		  status                        	= bows.getSelectData( "current");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plan Master  : " + MPMasterPID + " " + MPMasterType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement MPMasterElement  = new ConfigCheckerModelElement();
			
			MPMasterElement.physicalID       = MPMasterPID;
			MPMasterElement.type          = MPMasterType;
			MPMasterElement.name          = name;
			MPMasterElement.revision      = revision;
			MPMasterElement.owner         = owner;
			MPMasterElement.created       = created;
			MPMasterElement.status        = status;
			MPMasterElement.parentPID     = listOfParentManufacturingPlanMasterElements.get( MPMasterPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( MPMasterPID, MPMasterElement);

			StringList     mRootPIDs     		= bows.getSelectDataList( "from[Managed Root].physicalid");
			StringList     mRootTypes     		= bows.getSelectDataList( "from[Managed Root].type");
			StringList     mRootMPPIDs 			= bows.getSelectDataList( "from[Managed Root].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plans (first) : " + mRootMPPIDs);
			
			if( ( mRootPIDs != null) && ( mRootTypes != null) && ( mRootMPPIDs != null)) {
				for( int i = 0; i < mRootPIDs.size(); i++) {
					// The guard works on the map shared by all masters in this call, so a plan
					// reached through both Managed Root and Managed Series, or from two masters,
					// is linked only by the first relationship read. Managed Root is read first,
					// so it wins for its own master.
					if( listOfManufacturingPlanPIDs.get( mRootMPPIDs.get( i)) == null) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mRootPIDs.get( i);
						modelLink.type                 	= mRootTypes.get( i);
						modelLink.from                 	= MPMasterPID;
						modelLink.to                 	= mRootMPPIDs.get( i);

						listOfManufacturingPlanPIDs.put( mRootMPPIDs.get( i), mRootPIDs.get( i));
						
						MPMasterElement.listOfLinks.add( modelLink);
					}
				}
			}
			
			StringList     mSeriesPIDs     		= bows.getSelectDataList( "from[Managed Series].physicalid");
			StringList     mSeriesTypes     	= bows.getSelectDataList( "from[Managed Series].type");
			StringList     mSeriesMPPIDs 		= bows.getSelectDataList( "from[Managed Series].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plans : " + mSeriesMPPIDs);
			
			if( ( mSeriesPIDs != null) && ( mSeriesTypes != null) && ( mSeriesMPPIDs != null)) {
				for( int i = 0; i < mSeriesPIDs.size(); i++) {
					// Managed Series uses the same guard, so a plan already reached by Managed
					// Root from any master gets no Managed Series link at all.
					if( listOfManufacturingPlanPIDs.get( mSeriesMPPIDs.get( i)) == null) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mSeriesPIDs.get( i);
						modelLink.type                 	= mSeriesTypes.get( i);
						modelLink.from                 	= MPMasterPID;
						modelLink.to                 	= mSeriesMPPIDs.get( i);

						listOfManufacturingPlanPIDs.put( mSeriesMPPIDs.get( i), mSeriesPIDs.get( i));
						
						MPMasterElement.listOfLinks.add( modelLink);
					}
				}
			}
		}

		// The plans collected from all masters are explored together, one query for the whole
		// level.
		if( listOfManufacturingPlanPIDs.size() > 0)
			exploreManufacturingPlans( listOfManufacturingPlanPIDs);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Manufacturing Plans
     * 
     * @param listOfParentManufacturingPlanElements list of Manufacturing Plans to explore
     * 
     * @throws Exception
     */
    private void exploreManufacturingPlans( HashMap<String,String> listOfParentManufacturingPlanElements) throws Exception {
    	// Recurses level by level: each call loads one batch of plans, collects every object they
    	// reach through Main Derived, Derived or Planned Builds, and calls itself on the ones not
    	// yet in listOfModelElements.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreManufacturingPlans"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfManufacturingPlanPIDs 	 = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentManufacturingPlanElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Main Derived].physicalid");
	 	selects.add("from[Main Derived].type");
	 	selects.add("from[Main Derived].to.physicalid");
	 	
	 	selects.add("from[Derived].physicalid");
	 	selects.add("from[Derived].type");
	 	selects.add("from[Derived].to.physicalid");
	 	
	 	selects.add("from[Planned Builds].physicalid");
	 	selects.add("from[Planned Builds].type");
	 	selects.add("from[Planned Builds].to.physicalid");
	 	
	 	// request
		BusinessObjectWithSelectList listOfManufacturingPlanBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfManufacturingPlanBO.size : " + listOfManufacturingPlanBO.size());
		
		BusinessObjectWithSelectItr ManufacturingPlanItr = new BusinessObjectWithSelectItr( listOfManufacturingPlanBO);
		while( ManufacturingPlanItr.next()) {
			BusinessObjectWithSelect    bows          			= ManufacturingPlanItr.obj();

			String  		  ManufacturingPlanPID			= bows.getSelectData( "physicalid");
			String  		  ManufacturingPlanType         = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  description                   = bows.getSelectData( "description");
			String  		  title                         = bows.getSelectData( "attribute[Title]");
			String  		  nodeIndex                     = bows.getSelectData( "attribute[Node Index]");
			String  		  filterCompiledBin             = bows.getSelectData( "attribute[Filter Compiled Form]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plan  : " + ManufacturingPlanPID + " " + ManufacturingPlanType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement ManufacturingPlanElement  = new ConfigCheckerModelElement();
			
			ManufacturingPlanElement.physicalID       	= ManufacturingPlanPID;
			ManufacturingPlanElement.type             	= ManufacturingPlanType;
			ManufacturingPlanElement.name             	= name;
			ManufacturingPlanElement.revision         	= revision;
			ManufacturingPlanElement.owner            	= owner;
			ManufacturingPlanElement.created          	= created;
			ManufacturingPlanElement.status           	= status;
			ManufacturingPlanElement.description      	= description;
			ManufacturingPlanElement.title            	= title;
			ManufacturingPlanElement.nodeIndex        	= nodeIndex;
			// The parent value is the relationship from the master, the version or the previous
			// plan level that queued this plan.
			ManufacturingPlanElement.parentPID        	= listOfParentManufacturingPlanElements.get( ManufacturingPlanPID);
			ManufacturingPlanElement.filterCompiledBin	= filterCompiledBin;
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( ManufacturingPlanPID, ManufacturingPlanElement);

			StringList     mfRelPIDs     		= bows.getSelectDataList( "from[Main Derived].physicalid");
			StringList     mfRelTypes     		= bows.getSelectDataList( "from[Main Derived].type");
			StringList     mfRelMPPIDs 			= bows.getSelectDataList( "from[Main Derived].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plans (Main Derived links) : " + mfRelMPPIDs);
			
			if( ( mfRelPIDs != null) && ( mfRelTypes != null) && ( mfRelMPPIDs != null)) {
				for( int i = 0; i < mfRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= mfRelPIDs.get( i);
					modelLink.type                 	= mfRelTypes.get( i);
					modelLink.from                 	= ManufacturingPlanPID;
					modelLink.to                 	= mfRelMPPIDs.get( i);
					// continueExpand false makes printLevel show a derived plan without descending
					// into its own links, which keeps the printed tree from following derivation
					// chains below this level.
					modelLink.continueExpand       	= false;

					// Main Derived and Derived share one map without a guard, so a plan reached
					// both ways keeps the relationship read last as its parent value.
					listOfManufacturingPlanPIDs.put( mfRelMPPIDs.get( i), mfRelPIDs.get( i));
					
					ManufacturingPlanElement.listOfLinks.add( modelLink);
				}
			}

			StringList     mRelPIDs     			= bows.getSelectDataList( "from[Derived].physicalid");
			StringList     mRelTypes     			= bows.getSelectDataList( "from[Derived].type");
			StringList     mRelMPPIDs 				= bows.getSelectDataList( "from[Derived].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plans (Derived links) : " + mRelMPPIDs);
			
			if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelMPPIDs != null)) {
				for( int i = 0; i < mRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= mRelPIDs.get( i);
					modelLink.type                 	= mRelTypes.get( i);
					modelLink.from                 	= ManufacturingPlanPID;
					modelLink.to                 	= mRelMPPIDs.get( i);
					modelLink.continueExpand       	= false;

					listOfManufacturingPlanPIDs.put( mRelMPPIDs.get( i), mRelPIDs.get( i));
					
					ManufacturingPlanElement.listOfLinks.add( modelLink);
				}
			}

			StringList     pbRelPIDs     			= bows.getSelectDataList( "from[Planned Builds].physicalid");
			StringList     pbRelTypes     			= bows.getSelectDataList( "from[Planned Builds].type");
			StringList     pbRelMPPIDs 				= bows.getSelectDataList( "from[Planned Builds].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Builds (Planned Builds links) : " + pbRelMPPIDs);
			
			if( ( pbRelPIDs != null) && ( pbRelTypes != null) && ( pbRelMPPIDs != null)) {
				for( int i = 0; i < pbRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= pbRelPIDs.get( i);
					modelLink.type                 	= pbRelTypes.get( i);
					modelLink.from                 	= ManufacturingPlanPID;
					modelLink.to                 	= pbRelMPPIDs.get( i);
					modelLink.continueExpand       	= false;

					// Planned Builds targets go into the same map as derived plans, so they are
					// queued for the next level and loaded with the plan select clause unless
					// already present.
					listOfManufacturingPlanPIDs.put( pbRelMPPIDs.get( i), pbRelPIDs.get( i));
					
					ManufacturingPlanElement.listOfLinks.add( modelLink);
				}
			}
		}
		
		// Filtering against listOfModelElements, which already holds every plan of this level, is
		// what ends the recursion. Example: level one loads A and B; A derives C and B derives A;
		// A is found loaded, so only C is queued for level two, and a derivation cycle stops.
		if( listOfManufacturingPlanPIDs.size() > 0) {
			HashMap<String, String> listOfSubManufacturingPlanPIDs = new HashMap<>();
			Set<String> cles = listOfManufacturingPlanPIDs.keySet();
			for( String cle : cles) {
				String                   value        = listOfManufacturingPlanPIDs.get( cle);
				ConfigCheckerModelElement foundElement = listOfModelElements.get( cle);
				if( foundElement == null)
					// not found
					listOfSubManufacturingPlanPIDs.put( cle, value);
			}
			// sub level
			if( listOfSubManufacturingPlanPIDs.size() > 0)
				exploreManufacturingPlans( listOfSubManufacturingPlanPIDs);
		}

    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Milestone Holders
     * 
     * @param listOfParentMilestoneHolderElements list of Milestone Holders to explore
     * 
     * @throws Exception
     */
    private void exploreMilestoneHolders( HashMap<String,String> listOfParentMilestoneHolderElements) throws Exception {
    	// Loads milestone holders, links each to the milestones it reaches through First
    	// Configuration Item and Configuration Item, then explores every milestone reached in one
    	// batch.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreMilestoneHolders"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfMilestonePIDs   = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentMilestoneHolderElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[First Configuration Item].physicalid");
	 	selects.add("from[First Configuration Item].type");
	 	selects.add("from[First Configuration Item].to.physicalid");
	 	
	 	selects.add("from[Configuration Item].physicalid");
	 	selects.add("from[Configuration Item].type");
	 	selects.add("from[Configuration Item].to.physicalid");
	 	
	 	// request
		BusinessObjectWithSelectList listOfMHolderBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfMHolderBO.size : " + listOfMHolderBO.size());
		
		BusinessObjectWithSelectItr MHolderItr = new BusinessObjectWithSelectItr( listOfMHolderBO);
		while( MHolderItr.next()) {
			BusinessObjectWithSelect    bows          		= MHolderItr.obj();

			String  		  MHolderPID					= bows.getSelectData( "physicalid");
			String  		  MHolderType                   = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  milestoneDiscipline           = bows.getSelectData( "attribute[Milestone Discipline]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Milestone Holder  : " + MHolderPID + " " + MHolderType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement MHolderElement  = new ConfigCheckerModelElement();
			
			MHolderElement.physicalID          = MHolderPID;
			MHolderElement.type                = MHolderType;
			MHolderElement.name                = name;
			MHolderElement.revision            = revision;
			MHolderElement.owner               = owner;
			MHolderElement.created             = created;
			MHolderElement.status              = status;
			// Milestone Discipline is read only for holders; the other kinds ignore this
			// attribute.
			MHolderElement.milestoneDiscipline = milestoneDiscipline;
			MHolderElement.parentPID           = listOfParentMilestoneHolderElements.get( MHolderPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( MHolderPID, MHolderElement);

			StringList     mRootPIDs     		= bows.getSelectDataList( "from[First Configuration Item].physicalid");
			StringList     mRootTypes     		= bows.getSelectDataList( "from[First Configuration Item].type");
			StringList     mRootMPPIDs 			= bows.getSelectDataList( "from[First Configuration Item].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Milestone (first) : " + mRootMPPIDs);
			
			if( ( mRootPIDs != null) && ( mRootTypes != null) && ( mRootMPPIDs != null)) {
				for( int i = 0; i < mRootPIDs.size(); i++) {
					// First Configuration Item is guarded against repeats, but the Configuration
					// Item loop below is not: a milestone reached by both gets two links on the
					// holder, and its parent value becomes the Configuration Item relationship
					// PID, read second.
					if( listOfMilestonePIDs.get( mRootMPPIDs.get( i)) == null) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mRootPIDs.get( i);
						modelLink.type                 	= mRootTypes.get( i);
						modelLink.from                 	= MHolderPID;
						modelLink.to                 	= mRootMPPIDs.get( i);

						listOfMilestonePIDs.put( mRootMPPIDs.get( i), mRootPIDs.get( i));
						
						MHolderElement.listOfLinks.add( modelLink);
					}
				}
			}
			
			StringList     mSeriesPIDs     		= bows.getSelectDataList( "from[Configuration Item].physicalid");
			StringList     mSeriesTypes     	= bows.getSelectDataList( "from[Configuration Item].type");
			StringList     mSeriesMPPIDs 		= bows.getSelectDataList( "from[Configuration Item].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Milestones : " + mSeriesMPPIDs);
			
			if( ( mSeriesPIDs != null) && ( mSeriesTypes != null) && ( mSeriesMPPIDs != null)) {
				for( int i = 0; i < mSeriesPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= mSeriesPIDs.get( i);
					modelLink.type                 	= mSeriesTypes.get( i);
					modelLink.from                 	= MHolderPID;
					modelLink.to                 	= mSeriesMPPIDs.get( i);

					listOfMilestonePIDs.put( mSeriesMPPIDs.get( i), mSeriesPIDs.get( i));
					
					MHolderElement.listOfLinks.add( modelLink);
				}
			}
		}
		
		// All milestones of all holders go to exploreMilestones together.
		if( listOfMilestonePIDs.size() > 0)
			exploreMilestones( listOfMilestonePIDs);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Milestones
     * 
     * @param listOfParentMilestoneElements list of Milestones to explore
     * 
     * @throws Exception
     */
    private void exploreMilestones( HashMap<String,String> listOfParentMilestoneElements) throws Exception {
    	// Loads one level of milestones, then recurses along Dependency links into the milestones
    	// not yet loaded, one batch per level.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreMilestones"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfMilestonePIDs   = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentMilestoneElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Dependency].physicalid");
	 	selects.add("from[Dependency].type");
	 	selects.add("from[Dependency].to.physicalid");
	 	
	 	// request
		BusinessObjectWithSelectList listOfMilestoneBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfMilestoneBO.size : " + listOfMilestoneBO.size());
		
		BusinessObjectWithSelectItr MilestoneItr = new BusinessObjectWithSelectItr( listOfMilestoneBO);
		while( MilestoneItr.next()) {
			BusinessObjectWithSelect    bows          		= MilestoneItr.obj();

			String  		  milestonePID					= bows.getSelectData( "physicalid");
			String  		  milestoneType                 = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  description                   = bows.getSelectData( "description");
			String  		  nodeIndex                     = bows.getSelectData( "attribute[Node Index]");
			String  		  milestoneDate                 = bows.getSelectData( "attribute[Milestone Date]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Milestone  : " + milestonePID + " " + milestoneType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement milestoneElement  = new ConfigCheckerModelElement();
			
			milestoneElement.physicalID       	= milestonePID;
			milestoneElement.type             	= milestoneType;
			milestoneElement.name             	= name;
			milestoneElement.revision         	= revision;
			milestoneElement.owner            	= owner;
			milestoneElement.created          	= created;
			milestoneElement.status           	= status;
			milestoneElement.description      	= description;
			milestoneElement.nodeIndex        	= nodeIndex;
			milestoneElement.milestoneDate    	= milestoneDate;
			milestoneElement.parentPID        	= listOfParentMilestoneElements.get( milestonePID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( milestonePID, milestoneElement);

			StringList     mRelPIDs     	   		= bows.getSelectDataList( "from[Dependency].physicalid");
			StringList     mRelTypes     			= bows.getSelectDataList( "from[Dependency].type");
			StringList     mRelMilestonePIDs		= bows.getSelectDataList( "from[Dependency].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Milestones (Dependency) : " + mRelMilestonePIDs);
			
			if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelMilestonePIDs != null)) {
				for( int i = 0; i < mRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= mRelPIDs.get( i);
					modelLink.type                 	= mRelTypes.get( i);
					modelLink.from                 	= milestonePID;
					modelLink.to                 	= mRelMilestonePIDs.get( i);
					// continueExpand false keeps the printed tree from following dependency
					// chains; every milestone reached is still loaded and linked.
					modelLink.continueExpand       	= false;

					listOfMilestonePIDs.put( mRelMilestonePIDs.get( i), mRelPIDs.get( i));
					
					milestoneElement.listOfLinks.add( modelLink);
				}
			}
		}
		
		// Same termination rule as exploreManufacturingPlans: dependencies already in
		// listOfModelElements are dropped, so a dependency cycle between milestones ends once
		// every milestone in it is loaded.
		if( listOfMilestonePIDs.size() > 0) {
			HashMap<String, String> listOfSubMilestonePIDs = new HashMap<>();
			Set<String> cles = listOfMilestonePIDs.keySet();
			for( String cle : cles) {
				String                   value        = listOfMilestonePIDs.get( cle);
				ConfigCheckerModelElement foundElement = listOfModelElements.get( cle);
				if( foundElement == null)
					// not found
					listOfSubMilestonePIDs.put( cle, value);
			}
			// sub level
			if( listOfSubMilestonePIDs.size() > 0)
				exploreMilestones( listOfSubMilestonePIDs);
		}

    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Builds
     * 
     * @param listOfParentBuildElements list of builds to explore
     * 
     * @throws Exception
     */
    private void exploreBuilds( HashMap<String,String> listOfParentBuildElements) throws Exception {
    	// Builds are leaves of the exploration: Parent Composition Binary targets are linked but
    	// never queued, so they resolve to elements only if another path loads them.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreBuilds"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentBuildElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Parent Composition Binary].physicalid");
	 	selects.add("from[Parent Composition Binary].type");
	 	selects.add("from[Parent Composition Binary].attribute[Composition Binary Key]");
	 	selects.add("from[Parent Composition Binary].attribute[Composition Binary]");
	 	selects.add("from[Parent Composition Binary].to.physicalid");

	 	// request
		BusinessObjectWithSelectList listOfBuildBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfBuildBO.size : " + listOfBuildBO.size());
		
		BusinessObjectWithSelectItr BuildItr = new BusinessObjectWithSelectItr( listOfBuildBO);
		while( BuildItr.next()) {
			BusinessObjectWithSelect    bows          		= BuildItr.obj();

			String  		  BuildPID						= bows.getSelectData( "physicalid");
			String  		  BuildType                     = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  description                   = bows.getSelectData( "description");
			String  		  filterCompiledBin             = bows.getSelectData( "attribute[Filter Compiled Form]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Build  : " + BuildPID + " " + BuildType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement BuildElement  = new ConfigCheckerModelElement();
			
			BuildElement.physicalID       	 = BuildPID;
			BuildElement.type             	 = BuildType;
			BuildElement.name             	 = name;
			BuildElement.revision         	 = revision;
			BuildElement.owner            	 = owner;
			BuildElement.created          	 = created;
			BuildElement.status           	 = status;
			BuildElement.description      	 = description;
			BuildElement.parentPID        	 = listOfParentBuildElements.get( BuildPID);
			BuildElement.filterCompiledBin	 = filterCompiledBin;
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( BuildPID, BuildElement);

			StringList     pcbRelPIDs     	       = bows.getSelectDataList( "from[Parent Composition Binary].physicalid");
			StringList     pcbRelTypes     		   = bows.getSelectDataList( "from[Parent Composition Binary].type");
			StringList     pcbRelCompositionBinKeys= bows.getSelectDataList( "from[Parent Composition Binary].attribute[Composition Binary Key]");
			StringList     pcbRelCompositionBins   = bows.getSelectDataList( "from[Parent Composition Binary].attribute[Composition Binary]");
			StringList     pcbRelBuildPIDs		   = bows.getSelectDataList( "from[Parent Composition Binary].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Builds (Parent Composition Binary links) : " + pcbRelBuildPIDs);
			
			// All five parallel lists must be present, because each link also copies the
			// composition binary key and value found at the same index as the relationship.
			if( ( pcbRelPIDs != null) && ( pcbRelTypes != null) && ( pcbRelBuildPIDs != null) &&
				 ( pcbRelCompositionBinKeys != null) && ( pcbRelCompositionBins!= null)) {
					
				for( int i = 0; i < pcbRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= pcbRelPIDs.get( i);
					modelLink.type                 	= pcbRelTypes.get( i);
					modelLink.compoBinKey          	= pcbRelCompositionBinKeys.get( i);
					modelLink.compoBin             	= pcbRelCompositionBins.get( i);
					modelLink.from                 	= BuildPID;
					modelLink.to                 	= pcbRelBuildPIDs.get( i);
					modelLink.continueExpand       	= false;

					BuildElement.listOfLinks.add( modelLink);
				}
			}
		}
		
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Model Versions
     * 
     * @param listOfParentModelVersionElements list of model versions to explore
     * 
     * @throws Exception
     */
    private void exploreModelVersions( HashMap<String,String> listOfParentModelVersionElements, boolean mainProductOnly) throws Exception {
    	// In full mode one query reads ten relationship kinds per version. Targets are split into
    	// five PID maps, each explored after the loop, and sub-versions are recursed into last, so
    	// every child of a level is loaded before the next level of versions is.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreModelVersions"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfConfigurationFeaturePIDs     	  = new HashMap<>();
    	HashMap<String,String> listOfProductConfigurationPIDs     	  = new HashMap<>();
    	HashMap<String,String> listOfModelVersions 					  = new HashMap<>();
    	HashMap<String,String> listOfManufacturingPlanPIDs 	 		  = new HashMap<>();
    	HashMap<String,String> listOfLogFeaPIDs 	                  = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentModelVersionElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
    	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	if( mainProductOnly) {
		 	// With mainProductOnly only the derivation links are read, so sub-versions are still
		 	// followed but nothing else below a version is loaded.
		 	selects.add("from[Main Derived].physicalid");
		 	selects.add("from[Main Derived].type");
		 	selects.add("from[Main Derived].to.physicalid");
		 	
		 	selects.add("from[Derived].physicalid");
		 	selects.add("from[Derived].type");
		 	selects.add("from[Derived].to.physicalid");
	 	}
	 	else {
		 	selects.add("from[Configuration Features].physicalid");
		 	selects.add("from[Configuration Features].type");
		 	selects.add("from[Configuration Features].to.physicalid");
		 	
		 	selects.add("from[Varies By].physicalid");
		 	selects.add("from[Varies By].type");
		 	selects.add("from[Varies By].to.physicalid");
		 	
		 	selects.add("from[Main Derived].physicalid");
		 	selects.add("from[Main Derived].type");
		 	selects.add("from[Main Derived].to.physicalid");
		 	
		 	selects.add("from[Derived].physicalid");
		 	selects.add("from[Derived].type");
		 	selects.add("from[Derived].to.physicalid");
		 	
		 	selects.add("from[Product Configuration].physicalid");
		 	selects.add("from[Product Configuration].type");
		 	selects.add("from[Product Configuration].to.physicalid");
		 	
		 	selects.add("from[Feature Product Configuration].physicalid");
		 	selects.add("from[Feature Product Configuration].type");
		 	selects.add("from[Feature Product Configuration].to.physicalid");
		 	
		 	selects.add("from[Associated Manufacturing Plans].physicalid");
		 	selects.add("from[Associated Manufacturing Plans].type");
		 	selects.add("from[Associated Manufacturing Plans].to.physicalid");
		 	
		 	selects.add("from[Child Composition Binary].physicalid");
		 	selects.add("from[Child Composition Binary].type");
		 	selects.add("from[Child Composition Binary].attribute[Composition Binary Key]");
		 	selects.add("from[Child Composition Binary].attribute[Composition Binary]");
		 	selects.add("from[Child Composition Binary].to.physicalid");
		 	
		 	selects.add("from[Product Build].physicalid");
		 	selects.add("from[Product Build].type");
		 	selects.add("from[Product Build].to.physicalid");
		 	
		 	selects.add("from[Logical Features].physicalid");
		 	selects.add("from[Logical Features].type");
		 	selects.add("from[Logical Features].to.physicalid");
	 	}

	 	// request
		BusinessObjectWithSelectList listOfModelVersionBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfModelVersionBO.size : " + listOfModelVersionBO.size());
		
		BusinessObjectWithSelectItr ModelVersionItr = new BusinessObjectWithSelectItr( listOfModelVersionBO);
		while( ModelVersionItr.next()) {
			BusinessObjectWithSelect    bows          		   = ModelVersionItr.obj();

			String  		  ModelVersionPID			   	   = bows.getSelectData( "physicalid");
			String  		  ModelVersionType         	       = bows.getSelectData( "type");
			String  		  name                             = bows.getSelectData( "name");
			String  		  revision                      	= bows.getSelectData( "revision");
			String  		  owner                      	 	= bows.getSelectData( "owner");
			String  		  created                          	= bows.getSelectData( "originated");
			String  		  status                           	= bows.getSelectData( "current");
			String  		  description                      	= bows.getSelectData( "description");
			String  		  nodeIndex                        	= bows.getSelectData( "attribute[Node Index]");
			String  		  marketingName                    	= bows.getSelectData( "attribute[Marketing Name]");
			String  		  filterCompiledBin                = bows.getSelectData( "attribute[Filter Compiled Form]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Model Version  : " + ModelVersionPID + " " + ModelVersionType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement ModelVersionElement  = new ConfigCheckerModelElement();
			
			ModelVersionElement.physicalID       	  = ModelVersionPID;
			ModelVersionElement.type             	  = ModelVersionType;
			ModelVersionElement.name             	  = name;
			ModelVersionElement.revision         	  = revision;
			ModelVersionElement.owner            	  = owner;
			ModelVersionElement.created          	  = created;
			ModelVersionElement.status           	  = status;
			ModelVersionElement.description      	  = description;
			ModelVersionElement.nodeIndex        	  = nodeIndex;
			ModelVersionElement.marketingName		  = marketingName;
			ModelVersionElement.parentPID        	  = listOfParentModelVersionElements.get( ModelVersionPID);
			ModelVersionElement.filterCompiledBin	  = filterCompiledBin;
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( ModelVersionPID, ModelVersionElement);
			
			if( mainProductOnly) {
				StringList     mfRelPIDs     		= bows.getSelectDataList( "from[Main Derived].physicalid");
				StringList     mfRelTypes     		= bows.getSelectDataList( "from[Main Derived].type");
				StringList     mfRelMPPIDs 			= bows.getSelectDataList( "from[Main Derived].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions (Main Derived links) : " + mfRelMPPIDs);
				
				if( ( mfRelPIDs != null) && ( mfRelTypes != null) && ( mfRelMPPIDs != null)) {
					for( int i = 0; i < mfRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mfRelPIDs.get( i);
						modelLink.type                 	= mfRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= mfRelMPPIDs.get( i);
						modelLink.continueExpand       	= false;

						// Main Derived and Derived targets share listOfModelVersions without a
						// guard, so a version reached both ways keeps the relationship read last
						// as its parent value.
						listOfModelVersions.put( mfRelMPPIDs.get( i), mfRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     mRelPIDs     		  = bows.getSelectDataList( "from[Derived].physicalid");
				StringList     mRelTypes     		  = bows.getSelectDataList( "from[Derived].type");
				StringList     mRelModelVersionPIDs   = bows.getSelectDataList( "from[Derived].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions (Derived links) : " + mRelModelVersionPIDs);
				
				if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelModelVersionPIDs != null)) {
					for( int i = 0; i < mRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mRelPIDs.get( i);
						modelLink.type                 	= mRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= mRelModelVersionPIDs.get( i);
						modelLink.continueExpand       	= false;

						listOfModelVersions.put( mRelModelVersionPIDs.get( i), mRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}
			}
			else {
				StringList     cfRelPIDs     	  		= bows.getSelectDataList( "from[Configuration Features].physicalid");
				StringList     cfRelTypes     			= bows.getSelectDataList( "from[Configuration Features].type");
				StringList     cfRelConfigurationFeaturePIDs= bows.getSelectDataList( "from[Configuration Features].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Features (Configuration Features links) : " + cfRelConfigurationFeaturePIDs);
				
				if( ( cfRelPIDs != null) && ( cfRelTypes != null) && ( cfRelConfigurationFeaturePIDs != null)) {
					for( int i = 0; i < cfRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= cfRelPIDs.get( i);
						modelLink.type                 	= cfRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= cfRelConfigurationFeaturePIDs.get( i);

						// Configuration Features and Varies By targets share one map, so a feature
						// reached both ways is queried once and the Varies By relationship, read
						// second, becomes its parent value.
						listOfConfigurationFeaturePIDs.put( cfRelConfigurationFeaturePIDs.get( i), cfRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     vbRelPIDs     	  		= bows.getSelectDataList( "from[Varies By].physicalid");
				StringList     vbRelTypes     			= bows.getSelectDataList( "from[Varies By].type");
				StringList     vbRelConfigurationFeaturePIDs= bows.getSelectDataList( "from[Varies By].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Features (Varies By links) : " + vbRelConfigurationFeaturePIDs);
				
				if( ( vbRelPIDs != null) && ( vbRelTypes != null) && ( vbRelConfigurationFeaturePIDs != null)) {
					for( int i = 0; i < vbRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= vbRelPIDs.get( i);
						modelLink.type                 	= vbRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= vbRelConfigurationFeaturePIDs.get( i);

						listOfConfigurationFeaturePIDs.put( vbRelConfigurationFeaturePIDs.get( i), vbRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     mfRelPIDs     		= bows.getSelectDataList( "from[Main Derived].physicalid");
				StringList     mfRelTypes     		= bows.getSelectDataList( "from[Main Derived].type");
				StringList     mfRelMPPIDs 			= bows.getSelectDataList( "from[Main Derived].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions (Main Derived links) : " + mfRelMPPIDs);
				
				if( ( mfRelPIDs != null) && ( mfRelTypes != null) && ( mfRelMPPIDs != null)) {
					for( int i = 0; i < mfRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mfRelPIDs.get( i);
						modelLink.type                 	= mfRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= mfRelMPPIDs.get( i);
						modelLink.continueExpand       	= false;

						listOfModelVersions.put( mfRelMPPIDs.get( i), mfRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     mRelPIDs     		  = bows.getSelectDataList( "from[Derived].physicalid");
				StringList     mRelTypes     		  = bows.getSelectDataList( "from[Derived].type");
				StringList     mRelModelVersionPIDs   = bows.getSelectDataList( "from[Derived].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions (Derived links) : " + mRelModelVersionPIDs);
				
				if( ( mRelPIDs != null) && ( mRelTypes != null) && ( mRelModelVersionPIDs != null)) {
					for( int i = 0; i < mRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= mRelPIDs.get( i);
						modelLink.type                 	= mRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= mRelModelVersionPIDs.get( i);
						modelLink.continueExpand       	= false;

						listOfModelVersions.put( mRelModelVersionPIDs.get( i), mRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     pcRelPIDs     	  	        = bows.getSelectDataList( "from[Product Configuration].physicalid");
				StringList     pcRelTypes     			    = bows.getSelectDataList( "from[Product Configuration].type");
				StringList     pcRelProductConfigurationPIDs= bows.getSelectDataList( "from[Product Configuration].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Product Configurations (Product Configuration links) : " + pcRelProductConfigurationPIDs);
				
				if( ( pcRelPIDs != null) && ( pcRelTypes != null) && ( pcRelProductConfigurationPIDs != null)) {
					for( int i = 0; i < pcRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= pcRelPIDs.get( i);
						modelLink.type                 	= pcRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= pcRelProductConfigurationPIDs.get( i);

						listOfProductConfigurationPIDs.put( pcRelProductConfigurationPIDs.get( i), pcRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     fRelPIDs     	  	       = bows.getSelectDataList( "from[Feature Product Configuration].physicalid");
				StringList     fRelTypes     		       = bows.getSelectDataList( "from[Feature Product Configuration].type");
				StringList     fRelProductConfigurationPIDs= bows.getSelectDataList( "from[Feature Product Configuration].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Product Configurations (Feature Product Configuration links) : " + fRelProductConfigurationPIDs);
				
				if( ( fRelPIDs != null) && ( fRelTypes != null) && ( fRelProductConfigurationPIDs != null)) {
					for( int i = 0; i < fRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			   = fRelPIDs.get( i);
						modelLink.type                 	   = fRelTypes.get( i);
						modelLink.from                 	   = ModelVersionPID;
						modelLink.to                 	   = fRelProductConfigurationPIDs.get( i);
						modelLink.continueExpand       	   = false;

						// Feature Product Configuration does not replace a relationship already
						// stored for the same target, so the Product Configuration relationship
						// stays the parent value; both links are still kept on the version.
						if( listOfProductConfigurationPIDs.get( fRelProductConfigurationPIDs.get( i)) == null) {
							listOfProductConfigurationPIDs.put( fRelProductConfigurationPIDs.get( i), fRelPIDs.get( i));
						}
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     amRelPIDs                      = bows.getSelectDataList( "from[Associated Manufacturing Plans].physicalid");
				StringList     amRelTypes                     = bows.getSelectDataList( "from[Associated Manufacturing Plans].type");
				StringList     amRelManufacturingPlanPIDs     = bows.getSelectDataList( "from[Associated Manufacturing Plans].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Manufacturing Plans (Associated Manufacturing Plan links) : " + amRelManufacturingPlanPIDs);
				
				if( ( amRelPIDs != null) && ( amRelTypes != null) && ( amRelManufacturingPlanPIDs != null)) {
					for( int i = 0; i < amRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= amRelPIDs.get( i);
						modelLink.type                 	= amRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= amRelManufacturingPlanPIDs.get( i);
						modelLink.continueExpand       	= false;

						// Associated plans are queued for exploreManufacturingPlans, which then
						// follows their derivations and planned builds.
						listOfManufacturingPlanPIDs.put( amRelManufacturingPlanPIDs.get( i), amRelPIDs.get( i));
						
						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     cbRelPIDs     	    = bows.getSelectDataList( "from[Child Composition Binary].physicalid");
				StringList     cbRelTypes  			= bows.getSelectDataList( "from[Child Composition Binary].type");
				StringList     cbRelCompositionBinKeys= bows.getSelectDataList( "from[Child Composition Binary].attribute[Composition Binary Key]");
				StringList     cbRelCompositionBins   = bows.getSelectDataList( "from[Child Composition Binary].attribute[Composition Binary]");
				StringList     cbRelBuildPIDs		  = bows.getSelectDataList( "from[Child Composition Binary].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Model Versions (Child Composition Binary links) : " + cbRelBuildPIDs);
				
				// Child Composition Binary targets are linked with their key and value but never
				// queued, like the Parent Composition Binary targets of builds.
				if( ( cbRelPIDs != null) && ( cbRelTypes != null) && ( cbRelBuildPIDs != null) &&
					( cbRelCompositionBinKeys != null) && ( cbRelCompositionBins!= null)) {
						
					for( int i = 0; i < cbRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= cbRelPIDs.get( i);
						modelLink.type                 	= cbRelTypes.get( i);
						modelLink.compoBinKey          	= cbRelCompositionBinKeys.get( i);
						modelLink.compoBin             	= cbRelCompositionBins.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= cbRelBuildPIDs.get( i);
						modelLink.continueExpand       	= false;

						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList     pbRelPIDs     	  	        = bows.getSelectDataList( "from[Product Build].physicalid");
				StringList     pbRelTypes     			   = bows.getSelectDataList( "from[Product Build].type");
				StringList     pbRelProductConfigurationPIDs= bows.getSelectDataList( "from[Product Build].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Builds (Product Builds links) : " + pbRelProductConfigurationPIDs);
				
				// Product Build targets are linked but not queued; they resolve to elements only
				// when loaded through another path.
				if( ( pbRelPIDs != null) && ( pbRelTypes != null) && ( pbRelProductConfigurationPIDs != null)) {
					for( int i = 0; i < pbRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= pbRelPIDs.get( i);
						modelLink.type                 	= pbRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= pbRelProductConfigurationPIDs.get( i);
						modelLink.continueExpand       	= false;

						ModelVersionElement.listOfLinks.add( modelLink);
					}
				}

				StringList logFeaRelPIDs     	  	    = bows.getSelectDataList( "from[Logical Features].physicalid");
				StringList logFeaRelTypes  			    = bows.getSelectDataList( "from[Logical Features].type");
				StringList logFeaRelLogicalFeaPIDs		= bows.getSelectDataList( "from[Logical Features].to.physicalid");
				
				ConfigTrace.Trace( "ConfigCheckerInfra", "Logical Feature (Logical Features links) : " + logFeaRelLogicalFeaPIDs);
				
				if( ( logFeaRelPIDs != null) && ( logFeaRelTypes != null) && ( logFeaRelLogicalFeaPIDs != null)) {
					for( int i = 0; i < logFeaRelPIDs.size(); i++) {
						ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

						modelLink.physicalID 			= logFeaRelPIDs.get( i);
						modelLink.type                 	= logFeaRelTypes.get( i);
						modelLink.from                 	= ModelVersionPID;
						modelLink.to                 	= logFeaRelLogicalFeaPIDs.get( i);
						
						ModelVersionElement.listOfLinks.add( modelLink);

						// Logical Features targets are queued for exploreLogicalFeatures, which
						// records their Configuration Context links used by displayCycles.
						listOfLogFeaPIDs.put( logFeaRelLogicalFeaPIDs.get( i), logFeaRelPIDs.get( i));
					}
				}
			}
		}
		
		// The four child kinds are explored in this order, each as one batch covering all versions
		// of this level, before moving to the next version level.
		if( listOfConfigurationFeaturePIDs.size() > 0)
			exploreConfigurationFeatures( listOfConfigurationFeaturePIDs);
		
		if( listOfProductConfigurationPIDs.size() > 0)
			exploreProductConfigurations( listOfProductConfigurationPIDs);
		
		if( listOfManufacturingPlanPIDs.size() > 0)
			exploreManufacturingPlans( listOfManufacturingPlanPIDs);
		
		if( listOfLogFeaPIDs.size() > 0)
			exploreLogicalFeatures( listOfLogFeaPIDs);
		
		// Sub-versions already in listOfModelElements are dropped, which ends recursion on
		// derivation cycles; the mode flag is passed on so deeper levels read the same
		// relationship set.
		if( listOfModelVersions.size() > 0) {
			HashMap<String, String> listOfSubModelVersionPIDs = new HashMap<>();
			Set<String> cles = listOfModelVersions.keySet();
			for( String cle : cles) {
				String                   value        = listOfModelVersions.get( cle);
				ConfigCheckerModelElement foundElement = listOfModelElements.get( cle);
				if( foundElement == null)
					// not found
					listOfSubModelVersionPIDs.put( cle, value);
			}
			// sub level
			if( listOfSubModelVersionPIDs.size() > 0)
				exploreModelVersions( listOfSubModelVersionPIDs, mainProductOnly);
		}

    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Logical Features
     * 
     * @param listOfParentLogicalFeatureElements list of Logical Features to explore
     * 
     * @throws Exception
     */
    private void exploreLogicalFeatures( HashMap<String,String> listOfParentLogicalFeatureElements) throws Exception {
    	// Loads logical features; their Varies By, Inactive Varies By and Configuration Context
    	// links are recorded with continueExpand false, and no target is queued, so only targets
    	// loaded elsewhere, such as a root reached back through Configuration Context, resolve to
    	// elements.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreLogicalFeatures"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentLogicalFeatureElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
	 	// relationships
	 	selects.add("from[Varies By].physicalid");
	 	selects.add("from[Varies By].type");
	 	selects.add("from[Varies By].to.physicalid");
	 	
	 	selects.add("from[Inactive Varies By].physicalid");
	 	selects.add("from[Inactive Varies By].type");
	 	selects.add("from[Inactive Varies By].to.physicalid");
	 	
	 	selects.add("from[Configuration Context].physicalid");
	 	selects.add("from[Configuration Context].type");
	 	selects.add("from[Configuration Context].to.physicalid");
	 	
		// request
		BusinessObjectWithSelectList listOfLFBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfLFBO.size : " + listOfLFBO.size());
		
		BusinessObjectWithSelectItr ModelItr = new BusinessObjectWithSelectItr( listOfLFBO);
		while( ModelItr.next()) {
			BusinessObjectWithSelect    bows          	= ModelItr.obj();

			String  		  modelPID						= bows.getSelectData( "physicalid");
			String  		  modelType                     = bows.getSelectData( "type");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  name                          = bows.getSelectData( "name");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Logical Feature : " + modelPID + " " + modelType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement modelElement  = new ConfigCheckerModelElement();
			
			modelElement.physicalID      = modelPID;
			modelElement.type            = modelType;
			modelElement.revision        = revision;
			modelElement.name            = name;
			modelElement.owner           = owner;
			modelElement.created         = created;
			modelElement.status          = status;
			modelElement.parentPID       = listOfParentLogicalFeatureElements.get( modelPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( modelPID, modelElement);

			StringList     vbRelPIDs     	  		= bows.getSelectDataList( "from[Varies By].physicalid");
			StringList     vbRelTypes     			= bows.getSelectDataList( "from[Varies By].type");
			StringList     vbRelConfigurationFeaturePIDs = bows.getSelectDataList( "from[Varies By].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Features (Varies By) : " + vbRelConfigurationFeaturePIDs);
			
			if( ( vbRelPIDs != null) && ( vbRelTypes != null) && ( vbRelConfigurationFeaturePIDs != null)) {
				for( int i = 0; i < vbRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= vbRelPIDs.get( i);
					modelLink.type                 	= vbRelTypes.get( i);
					modelLink.from                 	= modelPID;
					modelLink.to                 	= vbRelConfigurationFeaturePIDs.get( i);
					modelLink.continueExpand       	= false;

					modelElement.listOfLinks.add( modelLink);
				}
			}

			StringList     ivbRelPIDs     	  		    = bows.getSelectDataList( "from[Inactive Varies By].physicalid");
			StringList     ivbRelTypes     			    = bows.getSelectDataList( "from[Inactive Varies By].type");
			StringList     ivbRelConfigurationFeaturePIDs= bows.getSelectDataList( "from[Inactive Varies By].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Features (Inactive Varies By) : " + ivbRelConfigurationFeaturePIDs);
			
			if( ( ivbRelPIDs != null) && ( ivbRelTypes != null) && ( ivbRelConfigurationFeaturePIDs != null)) {
				for( int i = 0; i < ivbRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= ivbRelPIDs.get( i);
					modelLink.type                 	= ivbRelTypes.get( i);
					modelLink.from                 	= modelPID;
					modelLink.to                 	= ivbRelConfigurationFeaturePIDs.get( i);
					modelLink.continueExpand       	= false;

					modelElement.listOfLinks.add( modelLink);
				}
			}

			StringList     mcRelPIDs     	  	            = bows.getSelectDataList( "from[Configuration Context].physicalid");
			StringList     mcRelTypes     			        = bows.getSelectDataList( "from[Configuration Context].type");
			// The Configuration Context far ends are what displayCycles compares with the root PID
			// when it reports cycles.
			StringList     mcRelModelVersionPIDs            = bows.getSelectDataList( "from[Configuration Context].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Models (Configuration Context) : " + mcRelModelVersionPIDs);
			
			if( ( mcRelPIDs != null) && ( mcRelTypes != null) && ( mcRelModelVersionPIDs != null)) {
				for( int i = 0; i < mcRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= mcRelPIDs.get( i);
					modelLink.type                 	= mcRelTypes.get( i);
					modelLink.from                 	= modelPID;
					modelLink.to                 	= mcRelModelVersionPIDs.get( i);
					modelLink.continueExpand       	= false;

					modelElement.listOfLinks.add( modelLink);
				}
			}
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Configuration Features
     * 
     * @param listOfParentConfigurationFeatureElements list of Configuration Features to explore
     * 
     * @throws Exception
     */
    private void exploreConfigurationFeatures( HashMap<String,String> listOfParentConfigurationFeatureElements) throws Exception {
    	// Loads one batch of features, links each to its Configuration Options, registers links
    	// with a compiled effectivity for retrieveEffectivities, then loads all options reached in
    	// one batch.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreConfigurationFeatures"); 
    	
    	// created to explore these new elements
    	HashMap<String,String> listOfConfigurationOptionPIDs = new HashMap<>();
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentConfigurationFeatureElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
    	// relationships
	 	selects.add("from[Configuration Options].physicalid");
	 	selects.add("from[Configuration Options].type");
	 	selects.add("from[Configuration Options].attribute[Sequence Order]");
	 	selects.add("from[Configuration Options].attribute[Effectivity Compiled Form]");
	 	selects.add("from[Configuration Options].to.physicalid");

	 	// request
		BusinessObjectWithSelectList listOfCFBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfCFBO.size : " + listOfCFBO.size());
		
		BusinessObjectWithSelectItr ConfigurationFeatureItr = new BusinessObjectWithSelectItr( listOfCFBO);
		while( ConfigurationFeatureItr.next()) {
			BusinessObjectWithSelect    bows          		= ConfigurationFeatureItr.obj();

			String  		  ConfigurationFeaturePID		= bows.getSelectData( "physicalid");
			// The logical id is kept on the feature element, next to its physical id.
			String  		  ConfigurationFeatureLID       = bows.getSelectData( "logicalid");
			String  		  ConfigurationFeatureType      = bows.getSelectData( "type");
			String  		  name                          = bows.getSelectData( "name");
			String  		  revision                      = bows.getSelectData( "revision");
			String  		  owner                      	= bows.getSelectData( "owner");
			String  		  created                       = bows.getSelectData( "originated");
			String  		  status                        = bows.getSelectData( "current");
			String  		  description                   = bows.getSelectData( "description");
			String  		  COCount                       = bows.getSelectData( "attribute[Subfeature Count]");
			String  		  CFSelectionType               = bows.getSelectData( "attribute[Configuration Selection Type]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Feature  : " + ConfigurationFeaturePID + " " + ConfigurationFeatureType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement ConfigurationFeatureElement  = new ConfigCheckerModelElement();
			
			ConfigurationFeatureElement.physicalID        = ConfigurationFeaturePID;
			ConfigurationFeatureElement.logicalID         = ConfigurationFeatureLID;
			ConfigurationFeatureElement.type              = ConfigurationFeatureType;
			ConfigurationFeatureElement.name              = name;
			ConfigurationFeatureElement.revision          = revision;
			ConfigurationFeatureElement.owner             = owner;
			ConfigurationFeatureElement.created           = created;
			ConfigurationFeatureElement.status            = status;
			ConfigurationFeatureElement.description       = description;
			ConfigurationFeatureElement.COCount           = COCount;
			ConfigurationFeatureElement.CFSelectionType   = CFSelectionType;
			ConfigurationFeatureElement.parentPID         = listOfParentConfigurationFeatureElements.get( ConfigurationFeaturePID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( ConfigurationFeaturePID, ConfigurationFeatureElement);

			StringList     coRelPIDs     			= bows.getSelectDataList( "from[Configuration Options].physicalid");
			StringList     coRelTypes     			= bows.getSelectDataList( "from[Configuration Options].type");
			StringList     coRelSequenceOrders 		= bows.getSelectDataList( "from[Configuration Options].attribute[Sequence Order]");
			StringList     coRelSequenceCFs 		= bows.getSelectDataList( "from[Configuration Options].attribute[Effectivity Compiled Form]");
			StringList     coRelConfigurationOptionPIDs	= bows.getSelectDataList( "from[Configuration Options].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Options : " + coRelConfigurationOptionPIDs);
			
			if( ( coRelPIDs != null) && ( coRelTypes != null) && ( coRelSequenceOrders != null) && ( coRelConfigurationOptionPIDs != null)) {
				for( int i = 0; i < coRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= coRelPIDs.get( i);
					modelLink.type                 	= coRelTypes.get( i);
					// Sequence Order is stored on the link as read; no ordering of the links is
					// done here.
					modelLink.sequenceOrder       	= coRelSequenceOrders.get( i);
					modelLink.from                 	= ConfigurationFeaturePID;
					modelLink.to                 	= coRelConfigurationOptionPIDs.get( i);

					// An option reached from two features is queried once; its parent value is the
					// relationship read last.
					listOfConfigurationOptionPIDs.put( coRelConfigurationOptionPIDs.get( i), coRelPIDs.get( i));
					
					ConfigurationFeatureElement.listOfLinks.add( modelLink);
					
					// Only links with a non-empty compiled effectivity are registered in
					// listOfModelLinks, so options without one are never given effectivities by
					// retrieveEffectivities.
					String  effTxt = coRelSequenceCFs.get( i);
					if( ( effTxt != null) && ( ! effTxt.isEmpty())) {
						// compiled form of a non allocated Variant Value
						if( effTxt.equals("666C74040400000000010102000000000002083E36B056EF5C0000C3F0675B01000B00093E36B056EF5C0000C3F0675B01000B0003000001000001010001000002020001000003000000000100000001141201000001030001000000000001773594000000000001000000011412010000010300010000000000017735940000000000010000000114120100000103000100000000000177359400")) {
							// its effectivity is not retrieved, the link is tagged later on
							listOfNonAllocatedVariantValues.add( coRelPIDs.get( i));
						}
					
						listOfModelLinks.put( coRelPIDs.get( i), modelLink);
					}
				}
			}
		}
		
		// Options are explored once, after every feature of this batch is read.
		if( listOfConfigurationOptionPIDs.size() > 0)
			exploreConfigurationOptions( listOfConfigurationOptionPIDs);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Configuration Options
     * 
     * @param listOfParentConfigurationOptionElements list of configuration options to explore
     * 
     * @throws Exception
     */
    private void exploreConfigurationOptions( HashMap<String,String> listOfParentConfigurationOptionElements) throws Exception {
    	// Options are leaves: only their common attributes and description are loaded and no link
    	// is read from them.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreConfigurationOptions"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentConfigurationOptionElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
	 	// request
		BusinessObjectWithSelectList listOfCOBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfCOBO.size : " + listOfCOBO.size());
		
		BusinessObjectWithSelectItr ConfigurationOptionItr = new BusinessObjectWithSelectItr( listOfCOBO);
		while( ConfigurationOptionItr.next()) {
			BusinessObjectWithSelect    bows          			= ConfigurationOptionItr.obj();

			String  		  ConfigurationOptionPID			= bows.getSelectData( "physicalid");
			String  		  ConfigurationOptionType           = bows.getSelectData( "type");
			String  		  name                              = bows.getSelectData( "name");
			String  		  revision                          = bows.getSelectData( "revision");
			String  		  owner                      		= bows.getSelectData( "owner");
			String  		  created                       	= bows.getSelectData( "originated");
			String  		  status                        	= bows.getSelectData( "current");
			String  		  description                       = bows.getSelectData( "description");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Option  : " + ConfigurationOptionPID + " " + ConfigurationOptionType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement ConfigurationOptionElement  = new ConfigCheckerModelElement();
			
			ConfigurationOptionElement.physicalID        = ConfigurationOptionPID;
			ConfigurationOptionElement.type              = ConfigurationOptionType;
			ConfigurationOptionElement.name              = name;
			ConfigurationOptionElement.revision          = revision;
			ConfigurationOptionElement.owner             = owner;
			ConfigurationOptionElement.created           = created;
			ConfigurationOptionElement.status            = status;
			ConfigurationOptionElement.description       = description;
			ConfigurationOptionElement.parentPID         = listOfParentConfigurationOptionElements.get( ConfigurationOptionPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( ConfigurationOptionPID, ConfigurationOptionElement);
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Explore Product Configurations
     * 
     * @param listOfParentProductConfigurationElements list of Product Configurations to explore
     * 
     * @throws Exception
     */
    private void exploreProductConfigurations( HashMap<String,String> listOfParentProductConfigurationElements) throws Exception {
    	// Loads product configurations with their Selected Options and Product Configuration Build
    	// links; no target is queued, so this is the last level below a model version on this
    	// path.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "exploreProductConfigurations"); 
    	
    	// select clause fulfilled with PIDs
    	String[] searchIds  = listOfParentProductConfigurationElements.keySet().toArray( new String[0]);
	 	
    	// select clause  fulfilled with needed data
	 	StringList selects  = new StringList();
	 	
	 	// attributes
	 	fillCommonSelectClause( selects);
    	
	 	// relationships
	 	selects.add("from[Selected Options].physicalid");
	 	selects.add("from[Selected Options].type");
	 	selects.add("from[Selected Options].attribute[Configuration Selection Status]");
	 	// torel selects the relationship that the Selected Options connection points to, so the
	 	// stored far end is a relationship PID, not an object PID.
	 	selects.add("from[Selected Options].torel.physicalid");
	 	
	 	selects.add("from[Product Configuration Build].physicalid");
	 	selects.add("from[Product Configuration Build].type");
	 	selects.add("from[Product Configuration Build].to.physicalid");
	 	
	 	// request
		BusinessObjectWithSelectList listOfPCBO = BusinessObject.getSelectBusinessObjectData( context, searchIds, selects, false);
		ConfigTrace.Trace( "ConfigCheckerInfra", "listOfPCBO.size : " + listOfPCBO.size());
		
		BusinessObjectWithSelectItr productConfigurationItr = new BusinessObjectWithSelectItr( listOfPCBO);
		while( productConfigurationItr.next()) {
			BusinessObjectWithSelect    bows          			= productConfigurationItr.obj();

			String  		  productConfigurationPID			= bows.getSelectData( "physicalid");
			String  		  productConfigurationType          = bows.getSelectData( "type");
			String  		  name                              = bows.getSelectData( "name");
			String  		  revision                          = bows.getSelectData( "revision");
			String  		  owner                      		= bows.getSelectData( "owner");
			String  		  created                       	= bows.getSelectData( "originated");
			String  		  status                        	= bows.getSelectData( "current");
			String  		  description                  		= bows.getSelectData( "description");
			String  		  filterCompiledBin                 = bows.getSelectData( "attribute[Filter Compiled Form]");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Product Configuration  : " + productConfigurationPID + " " + productConfigurationType + " " + name + " " + revision + " " + owner+ " " + created + " " + status);

			ConfigCheckerModelElement productConfigurationElement  = new ConfigCheckerModelElement();
			
			productConfigurationElement.physicalID              = productConfigurationPID;
			productConfigurationElement.type                    = productConfigurationType;
			productConfigurationElement.name                    = name;
			productConfigurationElement.revision                = revision;
			productConfigurationElement.owner                   = owner;
			productConfigurationElement.created                 = created;
			productConfigurationElement.status                  = status;
			productConfigurationElement.description             = description;
			productConfigurationElement.filterCompiledBin       = filterCompiledBin;
			productConfigurationElement.parentPID         	    = listOfParentProductConfigurationElements.get( productConfigurationPID);
			
			// add the new model element in the list of the ones 
			listOfModelElements.put( productConfigurationPID, productConfigurationElement);

			StringList     pcRelPIDs     	        = bows.getSelectDataList( "from[Selected Options].physicalid");
			StringList     pcRelTypes     		    = bows.getSelectDataList( "from[Selected Options].type");
			StringList     pcRelConfSelectionStatus = bows.getSelectDataList( "from[Selected Options].attribute[Configuration Selection Status]");
			StringList     pcRelConfigurationOptionPIDs= bows.getSelectDataList( "from[Selected Options].torel.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "Selected Options : " + pcRelConfigurationOptionPIDs);
			
			if( ( pcRelPIDs != null) && ( pcRelTypes != null) && ( pcRelConfigurationOptionPIDs != null) && ( pcRelConfSelectionStatus != null)) {
				for( int i = 0; i < pcRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= pcRelPIDs.get( i);
					modelLink.type                 	= pcRelTypes.get( i);
					// The Configuration Selection Status value is stored on the link exactly as
					// read, one value per selected option.
					modelLink.confSelStatus        	= pcRelConfSelectionStatus.get( i);
					modelLink.from                 	= productConfigurationPID;
					modelLink.to                 	= pcRelConfigurationOptionPIDs.get( i);

					productConfigurationElement.listOfLinks.add( modelLink);
				}
			}

			StringList     pcbRelPIDs     	        = bows.getSelectDataList( "from[Product Configuration Build].physicalid");
			StringList     pcbRelTypes     		    = bows.getSelectDataList( "from[Product Configuration Build].type");
			StringList     pcbRelBuildPIDs          = bows.getSelectDataList( "from[Product Configuration Build].to.physicalid");
			
			ConfigTrace.Trace( "ConfigCheckerInfra", "PC Build links : " + pcbRelPIDs);
			
			if( ( pcbRelPIDs != null) && ( pcbRelTypes != null) && ( pcbRelBuildPIDs != null)) {
				for( int i = 0; i < pcbRelPIDs.size(); i++) {
					ConfigCheckerModelLink modelLink = new ConfigCheckerModelLink();

					modelLink.physicalID 			= pcbRelPIDs.get( i);
					modelLink.type                 	= pcbRelTypes.get( i);
					modelLink.from                 	= productConfigurationPID;
					modelLink.to                 	= pcbRelBuildPIDs.get( i);
					// Build targets of product configurations are linked but not queued, and
					// continueExpand false stops the printed tree here.
					modelLink.continueExpand       	= false;

					productConfigurationElement.listOfLinks.add( modelLink);
				}
			}
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    
    /**
     * retrieve effectivities of the collected links
     * 
     * @throws Exception
     */
    private void retrieveEffectivities() throws Exception {
    	// Reads variant and evolution expressions for the registered links through the expression
    	// service and writes the usable ones onto the link objects.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "retrieveEffectivities"); 
    	
    	// Nothing is read when no Configuration Rules, Configuration Features or Configuration
    	// Options link was registered; the service is not created at all in that case.
    	if( listOfModelLinks.size() == 0) {
    		ConfigTrace.Trace( "ConfigCheckerInfra", "no link to read");
	    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    		return;
    	}
    	
    	// retrieve service
    	INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
    	IOxidService oxidService = IdentificationServicesProvider.getOxidService();
    	
    	// prepare list of input links
    	List listOfInputLinks = new ArrayList<>();
    	
    	// Each registered link except non-allocated ones becomes a navigation connection built
    	// from its PID; keys are relationship PIDs, so BaseKind.connection is the kind passed.
    	Set<String> cles = listOfModelLinks.keySet();
		for( String cle : cles) {
			if( ! listOfNonAllocatedVariantValues.contains( cle)) {
				ConfigCheckerModelLink modelLink = listOfModelLinks.get( cle);
				if( modelLink != null) {
					listOfInputLinks.add( navBusProvider.createNavBusConnection( context, oxidService.getOxidFromPidAndKind( context, cle, BaseKind.connection)));
				}
			}
		}
		
		// create the services to retrieve effectivity
		IConfigNavListOfFilterables iExpressionServices = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, listOfInputLinks);
    	
		// call the variant retrieving service
    	Map<String,List<String>> variantRet = iExpressionServices.getExpressions( context, 
    			IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
    			EnumTypeExpr.TypeXSLTransformed,
    			IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
    			true, false, false);

		// call the evolution retrieving service
    	Map<String,List<String>> evolutionRet = iExpressionServices.getExpressions( context, 
    			IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
    			EnumTypeExpr.TypeXSLTransformed,
    			IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
    			true, false, false);

		// read the status
		ConfigTrace.Trace( "ConfigCheckerInfra", "");
		// Each result maps a relationship PID to a list whose first entry is the expression, with
		// the second traced as status. The expression is stored only when the link is registered
		// and the text is non-null, non-empty and not the literal ERROR, so a failed read leaves
		// the link unchanged.
		ConfigTrace.Trace( "ConfigCheckerInfra", "processing Evolution results");
		cles = evolutionRet.keySet();
		for( String cle : cles) {
			List<String> value = evolutionRet.get( cle);
			if( ( value != null) && ( value.size() > 0)) {
				ConfigTrace.Trace( "ConfigCheckerInfra",  "link PID : " +  cle +" Evolution : " + value.get( 0) + " Status : " + value.get( 1));
				ConfigCheckerModelLink modelLink = listOfModelLinks.get( cle);
				if( ( modelLink != null) && ( value.get( 0) != null) && ( ! value.get( 0).isEmpty()) && ( ! value.get( 0).equals( "ERROR"))) {
					modelLink.evolutionEff = value.get( 0);
				}
			}
		}
		ConfigTrace.Trace( "ConfigCheckerInfra", "");
		// Variant results follow the same rule as evolution results and are written to variantEff.
		ConfigTrace.Trace( "ConfigCheckerInfra", "processing Variant results");
		cles = variantRet.keySet();
		for( String cle : cles) {
			List<String> value = variantRet.get( cle);
			if( ( value != null) && ( value.size() > 0)) {
				ConfigTrace.Trace( "ConfigCheckerInfra",  "link PID : " +  cle +" Variant : " + value.get( 0) + " Status : " + value.get( 1));
				ConfigCheckerModelLink modelLink = listOfModelLinks.get( cle);
				if( ( modelLink != null) && ( value.get( 0) != null) && ( ! value.get( 0).isEmpty()) && ( ! value.get( 0).equals( "ERROR"))) {
					modelLink.variantEff = value.get( 0);
				}
			}
		}
		// for the non allocated Variant Values, Tag explicitly for info
		for( String link : listOfNonAllocatedVariantValues) {
			// Tagging runs after both result loops, so these links end with the fixed text
			// whatever the service returned; they were left out of the service input in any case.
			ConfigCheckerModelLink modelLink = listOfModelLinks.get( link);
			if( modelLink != null) {
				modelLink.evolutionEff = "Non allocated Variant Value";
				modelLink.variantEff   = "Non allocated Variant Value";
			}
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * print the reports
     * 
     * @param report, the report used to print
     * @param csvReport, the CSV report used to print
     * @throws Exception
     */
    public void printReports( ConfigCheckerReport report, ConfigCheckerReport csvReport) throws Exception {
    	// Writes XML files, then for each root a statistics block and a link tree to the text
    	// report, and CSV lines for the root and each link.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "printReports"); 
    	
    	// Both reports are required; with either one missing nothing is printed and generateXMLs
    	// does not run.
    	if( ( report == null) || ( csvReport == null)) {
    		ConfigTrace.TraceOut( "ConfigCheckerInfra");
    		return;
    	}

    	// create the xml files
    	generateXMLs();
    	
    	String empty = "      ";
    	
    	// Roots are printed in the caller's input order, not in map order; a root absent from
    	// listOfModelElements is skipped without output.
    	int numberOfModels = listOfModelPIDs.size();
    	
    	// following level 0 trace the kind of model analyzed, its parameters and a recap
    	// of its compositon
    	for( int i = 0; i < numberOfModels; i++) {
    		// for each model at level 0
    		
    		String modeId = listOfModelPIDs.get( i);
    		
    		ConfigCheckerModelElement modelElement = listOfModelElements.get( modeId);
    		if( modelElement != null) {
    			// print the current Model
    			report.printEmptyLine();
    			report.printEmptyLine();
    			csvReport.printEmptyLine();
    			// The root is printed twice: once as the heading of its statistics block and again
    			// as the heading of its link tree.
    			report.printLine( modelElement.display(false));
    			
    			// print simple statistics
    			printStatistics( modelElement, report, 10);
    			// The CSV gets one line for the root here, then one line per link and per linked
    			// element from printLevel.
    			csvReport.printLine( modelElement.displayCSV());
    			
    			// print the tree below (including model elements still under care)
    			report.printEmptyLine();
    			report.printEmptyLine();
    			report.printLine( modelElement.display( false));
    			// Depth 10 with indent level 1: printLevel prints up to ten nested levels of
    			// links, the first indented by twelve spaces.
    			printLevel( modelElement, report, csvReport, 10, 1);
    			report.printEmptyLine();
    			report.printEmptyLine();
    			report.printLine( "****************************************************************************************************************************************");
    		}
    	}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * print the reports
     * 
     * @param json, the JSON hierarchy to fulfill
     * @throws Exception
     */
    public void printJsonReports( JsonObjectBuilder json) throws Exception {
    	// Unlike printReports this writes no XML files and no cycle lines, and an input PID with
    	// no loaded element still adds an empty object, so the array length equals the number of
    	// input PIDs.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "printJsonReports"); 
    	
    	JsonArrayBuilder jsonModelArray = Json.createArrayBuilder();

    	int numberOfModels = listOfModelPIDs.size();
    	
    	// following level 0 trace the kind of model analyzed, its parameters and a recap
    	// of its compositon
    	for( int i = 0; i < numberOfModels; i++) {
    		// for each model at level 0
    		
    		JsonObjectBuilder jsonModel = Json.createObjectBuilder();
    		
    		String modeId = listOfModelPIDs.get( i);
    		
    		ConfigCheckerModelElement modelElement = listOfModelElements.get( modeId);
    		if( modelElement != null) {
    			// The root's JSON object carries its statistics and its LINKED_TO subtree, added
    			// below.
    			JsonObjectBuilder jsonModelElement = modelElement.displayJson();
    			
    			// add the model element in the JSON array
    			jsonModel.add( ConfigCheckerOutpuEnum.MODEL.getName(), jsonModelElement);
    			
    			// get simple statistics
    			printJsonStatistics( modelElement, jsonModel, 10);

    			// JSON subtree
    			printLevelJson( modelElement, jsonModel, 10, 1);
    		}
			
			jsonModelArray.add( jsonModel);
    	}
    	
    	json.add( ConfigCheckerOutpuEnum.MODEL_ANALYSIS.getName(), jsonModelArray);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * print out the linked elements recursively
     * 
     * @param targetElement, the element to print
     * @param report, the report used to print
     * @param csvReport, the CSV report used to print
     * @param linkedElementLevel, maximum depth of element explored
     * @param levelIndex, current depth of element explored
     * @throws Exception
     */
    private void printLevel( ConfigCheckerModelElement targetElement, ConfigCheckerReport report, ConfigCheckerReport csvReport, int linkedElementLevel, int levelIndex) throws Exception { 
    	if( ( targetElement == null) || ( report == null) || ( csvReport == null))
    		return;
    	
    	int numberOfLinks = targetElement.listOfLinks.size();
		for( int i = 0; i < numberOfLinks; i++) {
			ConfigCheckerModelLink modelLink = targetElement.listOfLinks.get( i);
			
			if( modelLink != null) {
				String tabTxt = "";
				for( int j = 0; j < 2*levelIndex; j++) {
					tabTxt += emptySpaces;
				}
				
				// get the linked Model
				ConfigCheckerModelElement linkedElement = listOfModelElements.get( modelLink.to);
				if( linkedElement != null) {
					report.printLine( tabTxt + modelLink.display( false));
					report.printLine( tabTxt + emptySpaces + linkedElement.display( true));
					
					csvReport.printLine( modelLink.displayCSV( false));
					csvReport.printLine( linkedElement.displayCSV());

					if( modelLink.continueExpand) {
						// check whether to the sub level or not
						int nextLevel = linkedElementLevel - 1;
						if( nextLevel > 0) {
							printLevel( linkedElement, report, csvReport, nextLevel, ( levelIndex + 1));
						}
					}
				}
				else {
					report.printLine( tabTxt + modelLink.display( true));
					csvReport.printLine( modelLink.displayCSV(true));
				}
			}
		}
    }

    
    /**
     * recursive function used to trace and record the traces of target model
     * 
     * @param targetElement, the element to print
     * @param json, the hierarchy of JSON elements
     * @param linkedElementLevel, maximum depth of element explored
     * @param levelIndex, current depth of element explored
     * @throws Exception
     */
    private void printLevelJson( ConfigCheckerModelElement targetElement, JsonObjectBuilder json, int linkedElementLevel, int levelIndex) throws Exception { 
    	// Builds the JSON tree of links below one element, with the same depth and continueExpand
    	// rules as printLevel.
    	if( ( targetElement == null) || ( json == null))
    		return;
    	
    	int numberOfLinks = targetElement.listOfLinks.size();
    	JsonArrayBuilder jsonLinksArray = Json.createArrayBuilder();

		for( int i = 0; i < numberOfLinks; i++) {
			// A JSON object is added for every link slot, even a null one, which then stays empty;
			// so LINKED_TO appears exactly when the element has at least one link.
			JsonObjectBuilder jsonLink = Json.createObjectBuilder();
			

			ConfigCheckerModelLink modelLink = targetElement.listOfLinks.get( i);
			
			if( modelLink != null) {
				
				// get the linked Model
				ConfigCheckerModelElement linkedElement = listOfModelElements.get( modelLink.to);
				if( linkedElement != null) {
					
					JsonObjectBuilder jsonLinkRelation = modelLink.displayJson( false);

					JsonObjectBuilder jsonLinkedElement = linkedElement.displayJson();

					if( modelLink.continueExpand) {
						// check whether to the sub level or not
						int nextLevel = linkedElementLevel - 1;
						if( nextLevel > 0) {
							// Recursion fills jsonLinkedElement before it is added below: a
							// Jakarta JSON builder is turned into a value at the moment it is
							// added, so anything added to it afterwards would be lost.
							printLevelJson( linkedElement, jsonLinkedElement, nextLevel, ( levelIndex + 1));
						}
					}

					jsonLinkRelation.add( ConfigCheckerOutpuEnum.POINTS_TO.getName(), jsonLinkedElement);

					jsonLink.add( ConfigCheckerOutpuEnum.LINK.getName(), jsonLinkRelation);
				}
				else {
					// An unloaded target gets only the link object, produced by displayJson(true),
					// with no POINTS_TO entry.
					jsonLink.add( ConfigCheckerOutpuEnum.LINK.getName(), modelLink.displayJson( true));
				}
			}
			
			jsonLinksArray.add( jsonLink);
		}
		
		JsonArray jsonBuiltLinksArray = jsonLinksArray.build();
		
		if( ! jsonBuiltLinksArray.isEmpty()) {
			// at least one element in the array
			json.add( ConfigCheckerOutpuEnum.LINKED_TO.getName(), jsonBuiltLinksArray);
		}
    }

    /**
     * Print out the statistics with the simple output format
     * 
     * @param targetElement, the element to print
     * @param report, the report used to print
     * @param linkedElementLevel, maximum depth of element explored
     * @throws Exception
     */
    private void printStatistics( ConfigCheckerModelElement targetElement, ConfigCheckerReport report, int linkedElementLevel) throws Exception {
    	// Collects the kinds of elements reachable from the root into sets, prints one count per
    	// non-empty kind, then lists repeated feature revisions and cycles.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "printStatistics");
    	if( ( targetElement == null) || ( report == null)) {
    		ConfigTrace.TraceOut( "ConfigCheckerInfra");
    		return;
    	}
    	
    	// temporary storage
    	HashSet<String> listOfBuilds                     = new HashSet<>();
    	HashSet<String> listOfManufacturingPlans         = new HashSet<>();
    	HashSet<String> listOfManufacturingPlansMasters  = new HashSet<>();
    	HashSet<String> listOfMilestones                 = new HashSet<>();
    	HashSet<String> listOfMilestonesHolders          = new HashSet<>();
    	HashSet<String> listOfModelVersions              = new HashSet<>();
    	HashSet<String> listOfConfigurationFeatures      = new HashSet<>();
    	HashSet<String> listOfConfigurationOptions       = new HashSet<>();
    	HashSet<String> listOfProductConfigurations      = new HashSet<>();
    	HashSet<String> listOfRVDs                       = new HashSet<>();
    	HashSet<String> listOfCfgRules                   = new HashSet<>();
    	HashSet<String> listOfLogFeas                    = new HashSet<>();
    	HashSet<String> listOfCFsName                    = new HashSet<>();

    	// retrieve the data per type from the target root node
    	checkModelElementType( targetElement, linkedElementLevel, 
		    		listOfBuilds,
		            listOfManufacturingPlans,
		            listOfManufacturingPlansMasters,
		            listOfMilestones,
		            listOfMilestonesHolders,
		            listOfModelVersions,
		            listOfConfigurationFeatures,
		            listOfConfigurationOptions,
		            listOfProductConfigurations,
		            listOfRVDs,
		            listOfCfgRules,
		            listOfLogFeas,
		            listOfCFsName);
    	
    	// print the statistics
    	if( listOfModelVersions.size() > 0)
    		report.printLine( "Number of Model Versions               : " + listOfModelVersions.size());
    	// A count line appears only for kinds with at least one element; the order of lines is
    	// fixed here, not by discovery order.
    	if( listOfConfigurationFeatures.size() > 0)
    		report.printLine( "Number of Configuration Features       : " + listOfConfigurationFeatures.size());
    	if( listOfConfigurationOptions.size() > 0)
    		report.printLine( "Number of Configuration Options        : " + listOfConfigurationOptions.size());
    	if( listOfManufacturingPlansMasters.size() > 0)
    		report.printLine( "Number of Manufacturing Plan Masters   : " + listOfManufacturingPlansMasters.size());
    	if( listOfManufacturingPlans.size() > 0)
    		report.printLine( "Number of Manufacturing Plans          : " + listOfManufacturingPlans.size());
    	if( listOfMilestonesHolders.size() > 0)
    		report.printLine( "Number of Milestone Holders            : " + listOfMilestonesHolders.size());
    	if( listOfMilestones.size() > 0)
    		report.printLine( "Number of Milestones                   : " + listOfMilestones.size());
    	if( listOfBuilds.size() > 0)
    		report.printLine( "Number of Builds                       : " + listOfBuilds.size());
    	if( listOfProductConfigurations.size() > 0)
    		report.printLine( "Number of Product Configurations       : " + listOfProductConfigurations.size());
    	if( listOfRVDs.size() > 0)
    		report.printLine( "Number of Refined Variant Dictionaries : " + listOfRVDs.size());
    	if( listOfCfgRules.size() > 0)
    		report.printLine( "Number of Configuration Rules          : " + listOfCfgRules.size());
    	if( listOfLogFeas.size() > 0)
    		report.printLine( "Number of Logical Features             : " + listOfLogFeas.size());
    	
    	// Also queries the database for every collected feature name, then looks for cycles
    	// through Configuration Context; the JSON variant skips cycles.
    	displayMultipleRevisionsOfCF( listOfCFsName, report, null);
    	
    	displayCycles( targetElement, report, null);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    /**
     * Print out the statistics with a JSON format
     * 
     * @param targetElement, the element to print
     * @param json, the hierarchy of JSON elements
     * @param linkedElementLevel, maximum depth of element explored
     * @throws Exception
     */
    private void printJsonStatistics( ConfigCheckerModelElement targetElement, JsonObjectBuilder json, int linkedElementLevel) throws Exception {
    	// Same collection and counting as printStatistics, written as JSON numbers; no cycle
    	// search is done.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "printJsonStatistics");
    	
    	// temporary storage
    	HashSet<String> listOfBuilds                     = new HashSet<>();
    	HashSet<String> listOfManufacturingPlans         = new HashSet<>();
    	HashSet<String> listOfManufacturingPlansMasters  = new HashSet<>();
    	HashSet<String> listOfMilestones                 = new HashSet<>();
    	HashSet<String> listOfMilestonesHolders          = new HashSet<>();
    	HashSet<String> listOfModelVersions              = new HashSet<>();
    	HashSet<String> listOfConfigurationFeatures      = new HashSet<>();
    	HashSet<String> listOfConfigurationOptions       = new HashSet<>();
    	HashSet<String> listOfProductConfigurations      = new HashSet<>();
    	HashSet<String> listOfRVDs                       = new HashSet<>();
    	HashSet<String> listOfCfgRules                   = new HashSet<>();
    	HashSet<String> listOfLogFeas                    = new HashSet<>();
    	HashSet<String> listOfCFsName                    = new HashSet<>();
    	
    	checkModelElementType( targetElement, linkedElementLevel, 
	    		listOfBuilds,
	            listOfManufacturingPlans,
	            listOfManufacturingPlansMasters,
	            listOfMilestones,
	            listOfMilestonesHolders,
	            listOfModelVersions,
	            listOfConfigurationFeatures,
	            listOfConfigurationOptions,
	            listOfProductConfigurations,
	            listOfRVDs,
	            listOfCfgRules,
	            listOfLogFeas,
	            listOfCFsName);

    	// print the statistics
    	if( listOfModelVersions.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_MODEL_VERSIONS.getName(), listOfModelVersions.size());
    	if( listOfConfigurationFeatures.size() > 0)
        		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_CONFIGURATION_FEATURES.getName(), listOfConfigurationFeatures.size());
    	if( listOfConfigurationOptions.size() > 0)
        		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_CONFIGURATION_OPTIONS.getName(), listOfConfigurationOptions.size());
    	if( listOfManufacturingPlansMasters.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_MANUFACTURING_PLAN_MASTERS.getName(), listOfManufacturingPlansMasters.size());
    	if( listOfManufacturingPlans.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_MANUFACTURING_PLANS.getName(), listOfManufacturingPlans.size());
    	if( listOfMilestonesHolders.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_MILESTONE_HOLDERS.getName(), listOfMilestonesHolders.size());
    	if( listOfMilestones.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_MILESTONES.getName(), listOfMilestones.size());
    	if( listOfBuilds.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_BUILDS.getName(), listOfBuilds.size());
    	if( listOfProductConfigurations.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_PRODUCT_CONFIGURATIONS.getName(), listOfProductConfigurations.size());
    	if( listOfRVDs.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_REFINED_VARIANT_DICTIONARIES.getName(), listOfRVDs.size());
    	if( listOfCfgRules.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_CONFIGURATION_RULES.getName(), listOfCfgRules.size());
    	if( listOfLogFeas.size() > 0)
    		json.add(  ConfigCheckerOutpuEnum.NUMBER_OF_LOGICAL_FEATURES.getName(), listOfLogFeas.size());
    	
    	// Passing a null report sends the revision listing to JSON only.
    	displayMultipleRevisionsOfCF( listOfCFsName, null, json);
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }

    /**
     * check the type of this input element and its linked elements (depends on the level)
     * and add it in the corresponding list
     * 
     * @param target, the element to check
     * @param linkedElementLevel, maximum depth of element explored
     * @param listOfBuilds
     * @param listOfManufacturingPlans,
     * @param listOfManufacturingPlansMasters
     * @param listOfMilestones
     * @param listOfMilestonesHolders
     * @param listOfModelVersions
     * @param listOfConfigurationFeatures
     * @param listOfConfigurationOptions
     * @param listOfProductConfigurations
     * @param listOfRVDs
     * @param listOfCfgRules
     * @param listOfLogFeas
     * @param listOfCFsName
     * @throws Exception
     */
    private void checkModelElementType( ConfigCheckerModelElement target, int linkedElementLevel,
    		                            HashSet<String> listOfBuilds,
							            HashSet<String> listOfManufacturingPlans,
							            HashSet<String> listOfManufacturingPlansMasters,
							            HashSet<String> listOfMilestones,
							            HashSet<String> listOfMilestonesHolders,
							            HashSet<String> listOfModelVersions,
							            HashSet<String> listOfConfigurationFeatures,
							            HashSet<String> listOfConfigurationOptions,
							            HashSet<String> listOfProductConfigurations,
							            HashSet<String> listOfRVDs,
							            HashSet<String> listOfCfgRules,
							            HashSet<String> listOfLogFeas,
							            HashSet<String> listOfCFsName) throws Exception {
    	// The type checks form one else-if chain, so an element of several listed kinds is counted
    	// only under the first that matches; an element of none is not counted, but its links are
    	// still followed.
    	if( target == null)
    		return;
    	
    	// add the element depending on its type
    	if( DicoTypes.isKindOfType( context, target.type, "Hardware Build")) {
    		listOfBuilds.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Manufacturing Plan")) {
    		listOfManufacturingPlans.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Manufacturing Plan Master")) {
    		listOfManufacturingPlansMasters.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Milestone")) {
    		listOfMilestones.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Milestone Holder")) {
    		listOfMilestonesHolders.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Products")) {
    		// Model versions are recognised here through the type name Products.
    		listOfModelVersions.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Configuration Feature")) {
    		listOfConfigurationFeatures.add( target.physicalID);
    		// Names, not PIDs, go in listOfCFsName, so revisions sharing a name count once there;
    		// displayMultipleRevisionsOfCF then queries them by name.
    		listOfCFsName.add( target.name);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Configuration Option")) {
    		listOfConfigurationOptions.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Product Configuration")) {
    		listOfProductConfigurations.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "RVD")) {
    		listOfRVDs.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Configuration Rule")) {
    		listOfCfgRules.add( target.physicalID);
    	}
    	else
    	if( DicoTypes.isKindOfType( context, target.type, "Logical Feature")) {
    		listOfLogFeas.add( target.physicalID);
    	}
    	// call the linked elements if needed (ie according to the level)
    	int nextLevel = linkedElementLevel - 1;
		// Depth works as in printLevel but ignores continueExpand: starting at 10, elements up to
		// nine links below the root are counted, including features under an RVD. Sets drop
		// duplicates, so an element reached twice counts once.
		if( nextLevel > 0) {
	    	int numberOfLinks = target.listOfLinks.size();
			for( int i = 0; i < numberOfLinks; i++) {
				ConfigCheckerModelLink modelLink = target.listOfLinks.get( i);
				
				if( modelLink != null) {
					// recover this linked ModelElement
					ConfigCheckerModelElement linkedElement = listOfModelElements.get( modelLink.to);
					
					// recursive function
					if( linkedElement != null) {
						checkModelElementType( linkedElement, nextLevel,
								 listOfBuilds,
					    		 listOfManufacturingPlans,
					    		 listOfManufacturingPlansMasters,
					    		 listOfMilestones,
					    		 listOfMilestonesHolders,
					    		 listOfModelVersions,
					    		 listOfConfigurationFeatures,
					    		 listOfConfigurationOptions,
					    		 listOfProductConfigurations,
					    		 listOfRVDs,
					    		 listOfCfgRules,
					    		 listOfLogFeas,
					    		 listOfCFsName);
					}
				}
			}
		}
    }
    
    /**
     * Display the Configuration Features with the same names older revisions
     * 
     * @param listOfCFsName, list of Configuration Feature names
     * @param report, written report (can be null if JSON is needed)
     * @param json, JSON hierarchy to fulfill (can be null if native report is needed)
     * @throws Exception
     */
    private void displayMultipleRevisionsOfCF( HashSet<String> listOfCFsName, ConfigCheckerReport report, JsonObjectBuilder json) throws Exception {
    	// Queries every Configuration Feature whose name was collected, groups the results by
    	// logical id, and reports the groups to the text report or to JSON.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "displayMultipleRevisionsOfCF"); 
    	
    	int numberOfCFs = listOfCFsName.size();

    	if( numberOfCFs == 0) {
    		ConfigTrace.Trace( "ConfigCheckerInfra", "No Configuration Feature to retrieve");
	    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    		return;
    	}
    	
    	// prepare name array
    	String[] searchCFNames = new String[numberOfCFs];
    	// Copies the set into an array in the set's iteration order; the order does not change the
    	// resulting where clause's meaning.
    	int i = 0;
    	Iterator<String> CFsNameItr = listOfCFsName.iterator();
    	while( CFsNameItr.hasNext()) {
    		searchCFNames[i] = CFsNameItr.next();
    		i++;
    	}

    	// Groups query results by logicalid, which all revisions of one feature share.
    	HashMap<String, HashSet<ConfigCheckerModelElement>> listOfCFs = new HashMap<>();
    	
    	String     typePattern   = new String( "Configuration Feature");

    	// select clause  fulfilled with needed data
    	StringList attributesList = new StringList();
    	attributesList.add( "physicalid");
    	attributesList.add( "logicalid");
    	attributesList.add( "type");
    	attributesList.add( "revision");
    	attributesList.add( "name");
    	attributesList.add( "owner");
    	attributesList.add( "originated");
    	attributesList.add( "current");
    	
    	// The query is not limited to the explored model: every Configuration Feature in the
    	// database whose name matches is returned, so revisions outside the model are listed too.
    	Query query = new Query( "Configuration Feature for Model Checker");
    	query.setBusinessObjectType( typePattern);
        // Names are matched with const matchlists, split into groups of 950 by
        // buildWhereClauseForQueryWithMatchlist.
        String whereClause = buildWhereClauseForQueryWithMatchlist( "name", searchCFNames, true).toString();
        ConfigTrace.Trace( "ConfigCheckerInfra", "whereClause : " + whereClause);
    	query.setWhereExpression( whereClause);
    	
    	QueryIterator queryItr = query.getIterator( context, attributesList, (short)1024);
    	
    	// The finally block closes the iterator and the query even when reading a result throws.
    	try {
	        while( queryItr.hasNext()) {
	        	BusinessObjectWithSelect  mo       = (BusinessObjectWithSelect) (Object) queryItr.next(); // get BusinessObject
	        	
	        	String	modelPID                   = mo.getSelectData( "physicalid");
	        	String	modelLID                   = mo.getSelectData( "logicalid");
	        	String	modelType                  = mo.getSelectData( "type");
	        	String	modelRevision              = mo.getSelectData( "revision");
	        	String	modelDesignation           = mo.getSelectData( "name");
	        	String	modelOwner                 = mo.getSelectData( "owner");
	        	String	modelCreated               = mo.getSelectData( "originated");
	        	String	modelStatus                = mo.getSelectData( "current");
	        	
	        	ConfigTrace.Trace( "ConfigCheckerInfra", "Query result : " + modelPID + " - " +  modelLID + " - " + modelType + " - " + modelDesignation + " - " + modelRevision);
	        	
				ConfigCheckerModelElement ConfigurationFeatureElement  = new ConfigCheckerModelElement();
				
				ConfigurationFeatureElement.physicalID        = modelPID;
				ConfigurationFeatureElement.logicalID         = modelLID;
				ConfigurationFeatureElement.type              = modelType;
				ConfigurationFeatureElement.name              = modelDesignation;
				ConfigurationFeatureElement.revision          = modelRevision;
				ConfigurationFeatureElement.owner             = modelOwner;
				ConfigurationFeatureElement.created           = modelCreated;
				ConfigurationFeatureElement.status            = modelStatus;
	        	
	        	HashSet<ConfigCheckerModelElement> listOfRevisions = listOfCFs.get( modelLID);
	        	if( listOfRevisions == null) {
	        		listOfRevisions = new HashSet<ConfigCheckerModelElement>();
	        		
	        		listOfRevisions.add( ConfigurationFeatureElement);
	        		
	        		listOfCFs.put( modelLID, listOfRevisions);
	        	}
	        	else {
	        		// repetitive revisions
	        		// update the map
	        		listOfRevisions.add( ConfigurationFeatureElement);
	        	}
	        }
    	}
        finally{
        	// close the iterator and the query
        	queryItr.close();
        	query.close( context);
        }
    	
    	// find out if there are repeated revisions
    	boolean isRepeated = false;
    	// Stops scanning at the first logical id with more than one revision; isRepeated then
    	// decides whether the text report prints anything.
    	for( Iterator<String> lidsItr = listOfCFs.keySet().iterator(); ( lidsItr.hasNext() && ! isRepeated);) {
    		HashSet<ConfigCheckerModelElement> list = listOfCFs.get( lidsItr.next());
    		if( ( list != null) && ( list.size() > 1))
    			isRepeated = true;
    	}
    	
    	// JSON takes precedence when both outputs are given; it receives every group, repeated or
    	// not.
    	if( json != null) {
    		displayMultipleRevisionsAsJson( json, listOfCFs);
    	}
    	else
    		if( report != null) {
	    		// display
	    		if( isRepeated) {
	    			// at least one CF repeated revisions
	    			report.printEmptyLine();
	    			report.printLine( "Configuration Features with multiple revisions");
	    		}

	    		// Once any feature is repeated, every group is printed, including features with a
	    		// single revision; when none is, the loop only traces.
	    		for( Iterator<String> lidsItr = listOfCFs.keySet().iterator(); lidsItr.hasNext();) {
	    			String lid = lidsItr.next();
	    			HashSet<ConfigCheckerModelElement> list = listOfCFs.get( lid);
	    			if( list != null) {
	    				ConfigTrace.Trace( "ConfigCheckerInfra", "Configuration Feature LID " + lid + " number of revisions : " + list.size());
	    				ConfigCheckerModelElement elem = null;
	    				for( Iterator<ConfigCheckerModelElement> it = list.iterator(); it.hasNext();) {
	    					elem = it.next();
	    					if( elem != null) {
			    				ConfigTrace.Trace( "ConfigCheckerInfra", elem.display( false));
			    				if( isRepeated) {
			    					// at least one CF repeated revisions
			    					report.printLine( elem.display( false));
			    				}
	    					}
	    				}
	    			}
	    		}
	
	    		if( isRepeated) {
	    			// at least one CF repeated revisions
	    			report.printEmptyLine();
	    		}
    		}
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Add into the JSON hierarchy the Configuration Features having multiple revisions
     * @param json, JSON hierarchy to fulfill  
     * @param listOfConfigurationFeatureIds, list of identifiers of Configuration Features
     * 
     * Example :
     * 		"configurationFeatures": [
	 *           {
     *               "logicalPID": "CB49605C0000DD4F5B34F6F90001E345",
     *               "numberOfRevisions": 2,
     *               "modelRevision": [
     *                   {
     *                       "physicalPID": "ENOVARP0000000000006SO000042000",
     *                       ......
     *                   },
     *                   {
     *                       "physicalPID": "ENOVARP000097468316447819000041000",
     *                       ......
     *                   }
     *               ]
     *           }
     *       ]
     * 
     */
    private void displayMultipleRevisionsAsJson( JsonObjectBuilder json, HashMap<String, HashSet<ConfigCheckerModelElement>> listOfConfigurationFeatureIds) { 
    	// extract keys
    	Iterator<String> CFsItr = listOfConfigurationFeatureIds.keySet().iterator();
    	
    	// One array entry per logical id holds the id, the revision count and the revisions.
    	JsonArrayBuilder jsonCFArray = Json.createArrayBuilder();

    	while( CFsItr.hasNext()) {
    		// for each Configuration Feature
    		String CFLPID = CFsItr.next();
    		HashSet<ConfigCheckerModelElement> CFRevisions = listOfConfigurationFeatureIds.get( CFLPID);
    		
    		if( CFRevisions == null)
    			continue;
    		
    		int count = CFRevisions.size();
    		
    		Iterator<ConfigCheckerModelElement> CFRItr = CFRevisions.iterator();
    		
    		JsonObjectBuilder jsonCFObjectBuilder = Json.createObjectBuilder();
    		JsonArrayBuilder jsonCFRArray = Json.createArrayBuilder();
    		while( CFRItr.hasNext()) {
    			// for each revision of the CF
    			ConfigCheckerModelElement CFR = CFRItr.next();
    			if( CFR != null) {
    				jsonCFRArray.add( CFR.displayJson());
    			}
    		}
    		jsonCFObjectBuilder.add( ConfigCheckerOutpuEnum.LOGICAL_PID.getName(), CFLPID);
    		jsonCFObjectBuilder.add( ConfigCheckerOutpuEnum.NUMBER_OF_REVISIONS.getName(), count);
    		jsonCFObjectBuilder.add( ConfigCheckerOutpuEnum.MODEL_REVISIONS.getName(), jsonCFRArray);
    		
    		// create the JSON object
    		jsonCFArray.add( jsonCFObjectBuilder);
    	}
    	
    	// The key is added even when the map is empty, giving an empty array.
    	json.add( ConfigCheckerOutpuEnum.CONFIGURATION_FEATURES.getName(), jsonCFArray);
    }
    
    /**
     * Returns the where clause checking the given attribute against the provided identifiers
     * with matchlist expressions (at most 950 identifiers per matchlist, joined with OR)
     *
     * @param attrNameToCheck string that holds the attribute name to be checked in the
     *              				where clause matchlist
     * @param identifiers array that holds the identifiers to be put in the where clause
     *                   				after the attribute name
     * @param constCheck whether the "const" keyword is added to the matchlist
     *
     * @return the complete whereClause for the provided input
     */
    private StringBuffer  buildWhereClauseForQueryWithMatchlist( String attrNameToCheck, String[] identifiers, boolean constCheck) {
    	// For an empty array the returned buffer is empty; the only caller never passes one.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "buildWhereClauseForContextQuery"); 
    	final int maxNumberInMatchlist = 950;
        final int actualIdentifierCount = identifiers.length;
        ConfigTrace.Trace( "ConfigCheckerInfra", "Number of identifiers to put in the where clause : " + actualIdentifierCount);
        StringBuffer whereClauseBuf = new StringBuffer();
        // Example with A and B, const on: the first pass writes "name matchlist const'" then A and
        // a comma; the second writes B and closes with "' ','", giving name matchlist const'A,B'
        // ','. After 950 names the group closes and " OR " starts the next.
        int valuesWrittenInMatchlistCount = 1;

        for ( int i = 0; i < actualIdentifierCount; i++) {
            if ( valuesWrittenInMatchlistCount == 1) {
            	whereClauseBuf.append( attrNameToCheck + " matchlist ");
            	if( constCheck)
            		whereClauseBuf.append( "const"); 
               	whereClauseBuf.append( "'");
            }
            whereClauseBuf.append( identifiers[i]);
            if ( (valuesWrittenInMatchlistCount != maxNumberInMatchlist) && (i != (actualIdentifierCount -1)))
            	whereClauseBuf.append( ",");
            else
            	whereClauseBuf.append( "' ','");
            // The OR is written only when more names follow, so no trailing OR is left after the
            // last group.
            if ( valuesWrittenInMatchlistCount == maxNumberInMatchlist && i < (actualIdentifierCount -1))
            	whereClauseBuf.append( " OR ");
            valuesWrittenInMatchlistCount ++;
            if ( valuesWrittenInMatchlistCount > maxNumberInMatchlist)
                valuesWrittenInMatchlistCount = 1;
        }
        ConfigTrace.Trace( "ConfigCheckerInfra", "whereClause : " + whereClauseBuf.toString());
        ConfigTrace.TraceOut( "ConfigCheckerInfra");
        return whereClauseBuf;
    }

    /**
     * Display the Cycles where can be found a Logical Feature used in a Configuration Context of the model Version
     * 
     * @param target, target node
     * @param report, report 
     * @throws Exception
     * 
     * Format : Cycle : model -> model version -> logical feature -> model
	 */
    private void displayCycles( ConfigCheckerModelElement target, ConfigCheckerReport report, JsonObjectBuilder json) throws Exception {
    	// Reports each path from the root through a model version and a logical feature whose
    	// Configuration Context points back to the root; report is used without a check, as
    	// printStatistics checks it first.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "displayCycles"); 
    	
    	report.printEmptyLine();
    	
    	List<ConfigCheckerModelElement> listOfMVs = target.getChildren( context, "Products", listOfModelElements);
    	
    	int nbMVs = listOfMVs.size();
		for( int i = 0; i < nbMVs; i++) {
			ConfigCheckerModelElement mv = listOfMVs.get( i);
			
			if( mv != null) {
				List<ConfigCheckerModelElement> listOfLogFeas = mv.getChildren( context, "Logical Features", listOfModelElements);
				
				int nbLogFeas = listOfLogFeas.size();
				for( int j = 0; j < nbLogFeas; j++) {
					ConfigCheckerModelElement logFea = listOfLogFeas.get( j);
					
					if( logFea != null) {
						List<ConfigCheckerModelElement> listOfContexts = logFea.getChildren( context, "Configuration Context", listOfModelElements);
						int nbContexts = listOfContexts.size();
						for( int k = 0; k < nbContexts; k++) {
							// This loop variable shadows the Context field, so a database call
							// added inside this loop would need this.context.
							ConfigCheckerModelElement context = listOfContexts.get( k);
							
							if( ( context != null) && context.physicalID.equals( target.physicalID)) {
								// check target PID
								report.printLine( "Cycle : " + target.display( false) + " -> " + mv.display( false) + " -> " + logFea.display( false) + " -> " + target.display( false));
							}
						}
					}
				}
			}
		}
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
    
    /**
     * Sets the directory used by generateXMLs; call it before printReports.
     */
    public void setOutputDirectory( String dirPath) {
    	outputReportDirectory = dirPath;
    }
    /**
     * generate one text file per Model
     * containing the XML with the Filterables (Variant and Evolution criteria) of any allocated elements
     * of the Model, computed with an instance of ConfigPartialDictionaryLoader
     * 
     * @throws Exception
     */
    private void generateXMLs() throws Exception { 
    	// Builds one XML text per root through the loader and writes each to a file named after
    	// the root.
    	ConfigTrace.TraceIn( "ConfigCheckerInfra", "generateXMLs"); 
    	
    	ConfigPartialDictionaryLoader loader = new ConfigPartialDictionaryLoader( true);
    	
     	IConfigExpressionServices.ExpressionContext                                            compositeContext = new IConfigExpressionServices.ExpressionContext();
        IConfigExpressionServices.ExpressionCfgData expressionData           = new IConfigExpressionServices.ExpressionCfgData();
        
        // to be used by the loader during the corresponding loading phase
        Set<String> keys = listOfModelElements.keySet();
        // Every loaded element PID is passed as a criterion, in HashMap iteration order, not
        // exploration order.
        for( String key : keys) {
        	expressionData.listOfOrderedCriteriaUUID.add( key);
        }
        
        loader.computePartialExpressionContext( context, compositeContext, null, expressionData, listOfModelPIDs);
        
        // The resulting map is keyed by model PID; only the input roots are looked up.
        Map<String, String> XMLs = compositeContext.getXMLDictionariesMap();
        
        for( int i = 0; i < listOfModelPIDs.size(); i++) {
        	String key = listOfModelPIDs.get( i);
        	ConfigCheckerModelElement model = listOfModelElements.get( key);
        	if( model != null) {
        		// read model name - Used as filter name too for the variant and evolution value names
        		String modelName = model.name;
        		
        		// read the XML
        		String XML = XMLs.get( key);
        		
        		// Skipped when the model has no name or no XML; the model name is also the file
        		// name, so two roots with one name target the same file.
        		if( ( modelName != null) && ( ! modelName.isEmpty()) && ( XML != null) && ( ! XML.isEmpty())) {
	        		// create a plain file
	        		ConfigCheckerReport report = new ConfigCheckerReport( context, outputReportDirectory, modelName, "txt");
	        		report.printLine( model.display( false));
	        		report.printLine( XML);
	        		report.close();
        		}
        	}
        }
    	
    	ConfigTrace.TraceOut( "ConfigCheckerInfra");
    }
}
