package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.modeler_services.TypeServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Base class for all checkers of the configuration data
 * It performs common tasks :
 *      - retrieve data from Database
 *      - depending on the tool mode, repair data
 * Developers of checkers must provide the select clauses, the analysis and the repair of the data retrieved by ConfigCheckerBase
 */

public abstract class ConfigCheckerBase implements IConfigCheckerTool {

    // directions that could be used to navigate on ERs
    protected enum CfgEffectivityNavigation {
	CFG_FROMINSTANCESTOEFFECTIVITIES,
	CFG_FROMEFFECTIVITIESTOINSTANCES,
	CFG_FROMCONTEXTTOMODELS  
    };

    // list of root PIDs that we process
    // these are the physical ids of the references to expand
    protected List<String> listOfRootPIDs = null;

    // list of types of the input PIDs
    protected HashSet<String> listOfRootTypes = null;

    // list of ChangeActions PIDs that we process
    protected ArrayList<String> listOfChangeActionPIDs = null;

    // list of Model PIDs that we process
    protected ArrayList<String> listOfModelPIDs = null;

    // list of Product Configurations
    protected ArrayList<String> listOfProductConfigurationPIDs = null;

    // user session
    protected Context context = null;

    // report mode : with simulation or with real modifications
    protected IConfigCheckerTool.CfgToolMode toolMode = null;

    // name of the tool
    protected String toolName = null;

    // time to execute the tool : finds good objects, corrupted ones and fixes corrupted ones
    protected String executionTime = null;

    // directions used to navigate between instances, effectivities, contexts and models after the expand
    protected List<CfgEffectivityNavigation> navigationDirections = new ArrayList<CfgEffectivityNavigation>();

    // name of the directory where to put the output report
    // if null then no output report, which may be used for performance evaluation
    // in this case only the trace file is generated
    protected String outputReportDirectory = null;

    // flag used to expand only a single level
    private boolean singleLevelExpand = false;

    // variable used to measure the performance of the tool
    private long startTime = 0;

    // flag used to only display corruptions
    protected boolean onlyDisplayCorruptions = false;
 
    // select clause of the reference expand
    private StringList rootReferenceSelectClause = null;
    private StringList firstLevelReferenceSelectClause = null;

    // select clause of the instances expand
    private StringList instanceSelectClause = null;
    private StringList expandInstanceSelectClause = null;

    // select clause of the effectivity expand
    private StringList effectivitySelectClause = null;
    private StringList expandEffectivitySelectClause = null;

    // list of references read from the inputs
    // the key is the physical id, the data is the HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfReferences = new HashMap<>(1000);

    // list of instances read from the inputs
    // the key is the physical id, the data is the HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfInstances = new HashMap<>(1000);

    // list of effectivities read from the inputs
    // the key is the physical id, the data is the HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfEffectivities = new HashMap<>(1000);

    // For a reference physical id, we keep the list of instances connected to it
    // key : reference physical id, data : StringList of physical id of instances
    protected HashMap<String, StringList> listOfChildrenInstancesPerReference = new HashMap<>(1000);

    // For a reference physical id, we keep the list of effectivities connected
    // key : reference physical id, data : StringList of physical id of effectivities
    protected HashMap<String, StringList> listOfChildrenEffectivitiesPerReference = new HashMap<>(1000);

    // list of contexts read from the inputs
    // the key is the physical id, the data is the HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfContext = new HashMap<>(1000);

    // For a reference physical id, we keep the list of contexts connected
    // key : reference physical id, data : StringList of physical id of contexts
    protected HashMap<String, StringList> listOfChildrenContextPerReference = new HashMap<>(1000);

    // list of static mappings read from the inputs
    // the key is the physical id, the data is the HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfStaticMapping = new HashMap<>(1000);

    // For a reference physical id, we keep the list of static mappings connected
    // key : reference physical id, data : StringList of physical id of static mappings
    protected HashMap<String, StringList> listOfChildrenStaticMappingPerReference = new HashMap<>(1000);

    // list of ChangeActions read from the inputs
    // key : ChangeAction physical id, data : HashMap of all attributes
    protected HashMap<String, HashMap<String, String>> listOfChangeActions = new HashMap<>(1000);

    // For a ChangeAction physical id, we keep the list of impacted instances
    // key : ChangeAction physical id, data : StringList of physical id of instances
    // this list contains the IRPC instances and the ER instances
    protected HashMap<String, StringList> listOfImpactedInstancesPerCA = new HashMap<>(1000);

    // models traveled and explored, used by the Model checker
    protected ConfigCheckerExploreModels modelChecker = null;

    // references of the input instances, these references will be checked by the parent checker
    protected HashSet<String> listOfRefPIDsFromInputInst = new HashSet<String>();

    // list of Evolution Effectivity, if set we're in Set Effectivity Recovery mode
    protected HashMap<String, String> mapOfEvolutionXMLs = null;
    
    // list of Variant Effectivity, if set we're in Set Effectivity Recovery mode
    protected HashMap<String, String> mapOfVariantXMLs = null;

    // xRevisionGraph checker about to explore references and instances of a xRevisionGraph
    protected ConfigCheckerExplorexRevisionGraphs xRevGraphChecker = null;

    // misc execution info
    protected HashMap<String, String> executionInfo = null;

    // list of good objects
    protected List<IConfigCheckerOutputData> listOfGoodObjects = new ArrayList<IConfigCheckerOutputData>();

    // list of corrupted objects
    protected List<IConfigCheckerOutputData> listOfCorruptedObjects = new ArrayList<IConfigCheckerOutputData>();

    // list of modified objects, i.e. corrupted objects that have been repaired
    protected List<IConfigCheckerOutputData> listOfModifiedObjects = new ArrayList<IConfigCheckerOutputData>();

    // list of objects that should be modified in simulation mode, those objects will be modified if the tool is run in repair mode
    protected List<IConfigCheckerOutputData> listOfObjectsToBeModify = new ArrayList<IConfigCheckerOutputData>();

    // list of wrong input data, i.e. objects that are not valid, not the type supported by the tool or objects do not exist
    protected List<String> listOfWrongInputData = new ArrayList<String>();

    private String RELATIONSHIP_NAMED_EFFECTIVITY_USAGE;

    // report parts of the change logs
    protected String[] changeLogsReportPart = null;

    // report parts of the change logs, used to generate the Json report
    protected JsonArrayBuilder changeLogsJsonReportPart = null;

    // dictionary types
    private IPLMDictionaryPublicFactory DicoTypesFactory = new IPLMDictionaryPublicFactory();
    private IPLMDictionaryPublicItf DictType = DicoTypesFactory.getDictionary();

    /**
     * Constructor taking the tool name in argument
     * @param toolName
     * @throws Exception
     */
    public ConfigCheckerBase(String toolName) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "ConfigCheckerBase");
	this.toolName = toolName;
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Populate the data
     * To be called before the execution of the tool
     * Inputs can be reference PIDs, instance PIDs, ChangeAction PIDs, Model PIDs, Product Configuration PIDs
     * @param context   Session context
     * @param inputList list of PIDs
     * @param outputReportDirectory output directory for the reports, may be null
     * @throws Exception if failed to set data
     */
    @Override
    public void setInputData(Context context, List<String> inputList, String outputReportDirectory) throws Exception {
	setInputData(context, inputList, outputReportDirectory, false);
    }

    /**
     * Populate the data
     * To be called before the execution of the tool
     * Inputs can be reference PIDs, instance PIDs, ChangeAction PIDs, Model PIDs, Product Configuration PIDs
     * @param context   Session context
     * @param inputList list of PIDs
     * @param outputReportDirectory output directory for the reports, may be null
     * @param singleLevelExpand flag to expand the instances of the first level only
     * @throws Exception if failed to set data
     */
    @Override
    public void setInputData(Context context, List<String> inputList, String outputReportDirectory, boolean singleLevelExpand) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "setInputData");
	startTime = System.currentTimeMillis();
	try {
	    // classify the input data and find the root references
	    listOfRootPIDs = processInputs(context, inputList);
	} catch (Exception e) {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    throw e;
	}

	ConfigTrace.Trace("ConfigCheckerInfra", "List of references PIDs            : " + listOfRootPIDs.toString());
	ConfigTrace.Trace("ConfigCheckerInfra", "List of ChangeAction PIDs          : " + listOfChangeActionPIDs.toString());
	ConfigTrace.Trace("ConfigCheckerInfra", "List of Model PIDs                 : " + listOfModelPIDs.toString());
	ConfigTrace.Trace("ConfigCheckerInfra", "List of Product Configuration PIDs : " + listOfProductConfigurationPIDs.toString());

	// output directory
	this.outputReportDirectory = outputReportDirectory;

	this.singleLevelExpand = singleLevelExpand;

	if (this.outputReportDirectory != null) {
	    ConfigTrace.Trace("configcheckerinfra", "output directory for reports : " + this.outputReportDirectory); 
	} else {
	    ConfigTrace.Trace("ConfigCheckerInfra", "No output directory for reports, no reports");
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Populate the data with instances
     * To be called before the execution of the tool
     * Inputs can be instance PIDs
     * @param context   Session context
     * @param inputList list of instance PIDs
     * @param outputReportDirectory output directory for the reports, may be null
     * @throws Exception if failed to set data
     */
    @Override
    public void setInputDataWithInstances(Context context, List<String> inputList, String outputReportDirectory) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "setInputDataWithInstances");
	startTime = System.currentTimeMillis();
	try {
	    // check the input instances and read their data
	    processInputsInstances(context, checkInputInstances(context, inputList));
	} catch (Exception e) {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    throw e;
	}
	// output directory
	this.outputReportDirectory = outputReportDirectory;

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Populate the data with instances for the Set Effectivity Recovery
     * To be called before the execution of the tool
     * Inputs can be instance PIDs
     * @param context   Session context
     * @param instanceList list of instance PIDs
     * @throws Exception if failed to set data
     */
    @Override
    public void setInputDataForSetEffectivityRecovery(Context context, String outputReportDirectory, List<String> instanceList,
	    HashMap<String, String> mapOfEvolutionXMLs,
	    HashMap<String, String> mapOfVariantXMLs) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "setInputDataForSetEffectivityRecovery");
	startTime = System.currentTimeMillis();

	this.outputReportDirectory = outputReportDirectory;
	this.mapOfEvolutionXMLs = mapOfEvolutionXMLs;
	this.mapOfVariantXMLs = mapOfVariantXMLs;

	processInputsInstances(context, checkInputInstances(context, instanceList));

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * To be called before the execution of the tool
     * 
     * @param executionInfo  misc execution data
     * @throws Exception if failed to set data
     */
    @Override
    public void setMiscData(HashMap<String, String> executionInfo) throws Exception {
	this.executionInfo = executionInfo;
    }

    /**
     * analyze the input PIDs, which are supposed to be instances or configurable references
     * for references, the instances below them are collected
     * @param context the user session
     * @param inputList (in) list of input PIDs
     * @return the list of instance PIDs
     * @throws Exception 
     */
    private List<String> checkInputInstances(Context context, List<String> inputList) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "checkInputInstances");
	ConfigTrace.TraceIn("AlwaysTraceOut", "Check input instances");
	String currentInputPID = null;
	HashSet<String> listOfRefPIDs = new HashSet<String>();
	StringList selectClause = new StringList();
	selectClause.add("physicalid");

	for (int i = 0; i < inputList.size(); i++) {
	    currentInputPID = inputList.get(i);
	    String[] objectsPID = new String[1];
	    objectsPID[0] = currentInputPID;
	    ConfigTrace.Trace("ConfigCheckerInfra", "currentInputPID : " + currentInputPID);

	    try {		    
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(context, objectsPID, selectClause);
		int listSize = dataList.size();

		for (int j = 0; j < listSize; j++) {
		    RelationshipWithSelect data = (RelationshipWithSelect) dataList.getElement(j);

		    // process the physical id
		    String physicalid = data.getSelectData("physicalid");
		    if (physicalid != null && !physicalid.isEmpty()) {		    
			listOfRefPIDs.add(physicalid);
		    } else {
			// not a relationship, maybe it is a reference, read it as a business object
			StringList selectClause2 = new StringList();
			selectClause2.add("physicalid");
			selectClause2.add("type");			
			
			BusinessObjectWithSelectList dataList2 = BusinessObject.getSelectBusinessObjectData(context, objectsPID, selectClause2);
			int listSize2 = dataList2.size();
			for (int k = 0; k < listSize2; k++) {	    
			    BusinessObjectWithSelect data2 = (BusinessObjectWithSelect) dataList2.getElement(k);
			    
			    // process the physical id
			    String physicalid2 = data2.getSelectData("physicalid");
			    String type2 = data2.getSelectData("type");
			    if (physicalid2 != null && !physicalid2.isEmpty() && type2 != null && !type2.isEmpty()) {	
				// a configurable reference, collect the instances below it
				if (TypeServices.isReferenceTypeIRPCConfigurable(context, type2)
					|| TypeServices.isReferenceTypeERConfigurable(context, type2)) {
				    getInstancesFromReference(context, physicalid2, type2, listOfRefPIDs);
				} else {
				    // the reference is not of a configurable type
				    ConfigTrace.Trace("ConfigCheckerInfra", "The input PID " + currentInputPID + " is not a valid physical id of a configurable reference");
				    ConfigTrace.Trace("AlwaysTraceOut", "The input PID " + currentInputPID + " is not a valid physical id of a configurable reference");
				    listOfWrongInputData.add(currentInputPID);
				}
			    } else {
				// the input PID is not valid
				ConfigTrace.Trace("ConfigCheckerInfra", "The input PID " + currentInputPID + " is not a valid physical id of a reference");
				ConfigTrace.Trace("AlwaysTraceOut", "The input PID " + currentInputPID + " is not a valid physical id of a reference");
				listOfWrongInputData.add(currentInputPID);
			    }
			}
			if (listSize2 == 0) {		    
			    ConfigTrace.Trace("ConfigCheckerInfra", "The input PID " + currentInputPID + " is not a valid physical id of a reference");
			    ConfigTrace.Trace("AlwaysTraceOut", "The input PID " + currentInputPID + " is not a valid physical id of a reference");
			    listOfWrongInputData.add(currentInputPID);
			}
		    }
		}
		if (listSize == 0) {		    
		    ConfigTrace.Trace("ConfigCheckerInfra", "The input PID " + currentInputPID + " is not a valid physical id of an instance");
		    ConfigTrace.Trace("AlwaysTraceOut", "The input PID " + currentInputPID + " is not a valid physical id of an instance");
		    listOfWrongInputData.add(currentInputPID);
		}
	    } catch (Exception e) {
		ConfigTrace.Trace("ConfigCheckerInfra", "The input PID " + currentInputPID + " is not a valid physical id of an instance");
		ConfigTrace.Trace("AlwaysTraceOut", "The input PID " + currentInputPID + " is not a valid physical id of an instance");
		listOfWrongInputData.add(currentInputPID);
	    }				
	}

	ArrayList<String> listOfRefs = new ArrayList<String>(listOfRefPIDs);
	ConfigTrace.TraceOut("AlwaysTraceOut");
	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return listOfRefs;
    }

    /**
     * Populate the flag to display only corruptions
     * To be called before the execution of the tool
     * @param onlyDisplayCorruptions   true if onlyDisplayCorruptions is set
     * @throws Exception if failed to set flag
     */
    @Override
    public void setDisplayOnlyCorruptions(boolean onlyDisplayCorruptions) throws Exception {
	this.onlyDisplayCorruptions = onlyDisplayCorruptions;
    }

    /**
     * Analysis and repair data
     * retrieveData() retrieves all data from the inputs
     * analyzeData() is a delegating call defined by each checker 
     *               because it depends on the kind of corruption to be discovered
     * repairData() is another delegating call too for the same reason
     * @param context Session context, used to connect to DB via Business Objects
     * @param mode    repair or simulation mode
     * @return false if the analysis or the repair failed
     */
    @Override
    public boolean execute(Context context, IConfigCheckerTool.CfgToolMode mode) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "execute");

	RELATIONSHIP_NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty(context, "relationship_NamedEffectivityUsage");

	boolean status = true;
	this.context = context;
	this.toolMode = mode;

	if (this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
	    ConfigTrace.Trace("ConfigCheckerInfra", "The tool " + toolName + " is run in simulation mode");
	} else {
	    ConfigTrace.Trace("ConfigCheckerInfra", "The tool " + toolName + " is run in repair mode");
	}

	// retrieve the data to be analyzed
	ConfigTrace.Trace("ConfigCheckerInfra", "1. Retrieve the data");

	if (retrieveData()) {
	    // analyze the data
	    ConfigTrace.Trace("ConfigCheckerInfra", "2. Analyze the data");
	    status = analyzeData();

	    if (status == false) {
		ConfigTrace.Trace("ConfigCheckerInfra", "Failed to analyze the data");
	    } else if (this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE) {		
		// repair the data if in repair mode
		ConfigTrace.Trace("ConfigCheckerInfra", "3. Repair the data");
		status = repairData();
		if (status == false) {
		    ConfigTrace.Trace("ConfigCheckerInfra", "Failed to repair the data");
		}
	    }
	}
	executionTime = ConfigTrace.convertMsToString(System.currentTimeMillis() - startTime);
	ConfigTrace.Trace("ConfigCheckerInfra", "Tool execution time : " + executionTime);

	if (outputReportDirectory != null) {	
	    // generate the reports
	    createReports();
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return status;
    }

    private void emptyLists() {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "emptyLists");

	if (System.getenv("ADL_ODT_IN") == null || System.getenv("emptyLists") != null) {
	    // list of root PIDs that we process
	    listOfRootPIDs = null;
	    listOfRootTypes = null;
	    listOfChangeActionPIDs = null;
	    listOfModelPIDs = null;
	    listOfProductConfigurationPIDs = null;

	    // directions that could be used to navigate on ERs
	    navigationDirections.clear();

	    // select clause of the reference expand
	    rootReferenceSelectClause = null;
	    firstLevelReferenceSelectClause = null;

	    // select clause of the instances expand
	    instanceSelectClause = null;
	    expandInstanceSelectClause = null;

	    // select clause of the effectivity expand
	    effectivitySelectClause = null;
	    expandEffectivitySelectClause = null;

	    // list of references
	    listOfReferences.clear();

	    // list of instances
	    listOfInstances.clear();

	    // list of effectivities
	    listOfEffectivities.clear();

	    // For a reference physical id, we keep the list of instances connected to it
	    listOfChildrenInstancesPerReference.clear();

	    // For a reference physical id, we keep the list of effectivities connected
	    listOfChildrenEffectivitiesPerReference.clear();

	    // list of contexts
	    listOfContext.clear();

	    // For a reference physical id, we keep the list of contexts connected to it
	    listOfChildrenContextPerReference.clear();

	    // list of static mappings
	    listOfStaticMapping.clear();

	    // For a reference physical id, we keep the list of static mappings connected
	    listOfChildrenStaticMappingPerReference.clear();

	    // list of ChangeActions
	    listOfChangeActions.clear();

	    // For a ChangeAction physical id, we keep the list of impacted instances
	    listOfImpactedInstancesPerCA.clear();

	    // models traveled and explored, used by the Model checker
	    modelChecker = null;

	    // xRevGraphChecker
	    xRevGraphChecker = null;

	    // references of the input instances, these references will be checked by the parent checker
	    listOfRefPIDsFromInputInst.clear();

	    //// good objects
	    listOfGoodObjects.clear();

	    //// corrupted objects
	    listOfCorruptedObjects.clear();
	    
	    //// modified objects
	    listOfModifiedObjects.clear();
	    
	    //// objects to be modified
	    listOfObjectsToBeModify.clear();

	    //// wrong objects
	    listOfWrongInputData.clear();

	    // change logs
	    changeLogsReportPart = null;

	    // misc data
	    executionInfo = null;
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Retrieve all the data under Effectivity scope :
     *   References, Instances, Effectivities, Contexts, Static mappings, Models, ChangeActions, Product Configurations
     * First expand the References to get their Instances, Effectivities, Contexts and Static mappings
     * Then navigate in the directions requested by the checker
     * Then process the ChangeActions, the Models and the Product Configurations
     * @return true if there was data to retrieve
     * @throws Exception
     */
    private boolean retrieveData() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "retrieveData");

	int nbRef = listOfRootPIDs.size();
	int nbCA = listOfChangeActionPIDs.size();
	int nbModels = listOfModelPIDs.size();
	int nbInputInstances = listOfInstances.size();
	int nbProductConfig = listOfProductConfigurationPIDs.size();

	ConfigTrace.Trace("ConfigCheckerInfra", "Number of References to process             : " + nbRef);
	ConfigTrace.Trace("ConfigCheckerInfra", "Number of ChangeActions to process          : " + nbCA);
	ConfigTrace.Trace("ConfigCheckerInfra", "Number of Models to process                 : " + nbModels);
	ConfigTrace.Trace("ConfigCheckerInfra", "Number of instances to process              : " + nbInputInstances);
	ConfigTrace.Trace("ConfigCheckerInfra", "Number of Product Configurations to process : " + nbProductConfig);

	if (nbRef == 0 && nbCA == 0 && nbModels == 0 && nbInputInstances == 0 && nbProductConfig == 0) {
	    // no existing input, nothing to do
	    ConfigTrace.Trace("ConfigCheckerInfra", "No References, no ChangeActions, no Models, no instances, no Product Configuration, nothing to do");
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    return false;
	}

	if (nbRef > 0) {
	    if (toolName.equals("ConfigCheckerxRevisionGraph")){
		xRevGraphChecker = new ConfigCheckerExplorexRevisionGraphs();
		xRevGraphChecker.exploreGraphs(context, listOfRootPIDs, this);
	    } else {
		// explore references, instances, effectivities, contexts and static mappings
		ConfigTrace.Trace("ConfigCheckerInfra", "Expand the root to get references, instances, context and effectivities");
		runGlobalExpand();

		// navigate in the directions requested by the checker
		for (CfgEffectivityNavigation navigationDirection : navigationDirections) {
		    if (navigationDirection == CfgEffectivityNavigation.CFG_FROMEFFECTIVITIESTOINSTANCES) {

			ConfigTrace.Trace("ConfigCheckerInfra", "navigate from the effectivities to the instances");
			navigateFromEffectivitiesToInstances();
		    } else if (navigationDirection == CfgEffectivityNavigation.CFG_FROMINSTANCESTOEFFECTIVITIES) {    
			ConfigTrace.Trace("ConfigCheckerInfra", "navigate from the instances to the effectivities");
			navigateFromInstancesToEffectivities();
		    } else if (navigationDirection == CfgEffectivityNavigation.CFG_FROMCONTEXTTOMODELS) {
			ConfigTrace.Trace("ConfigCheckerInfra", "navigate from context connection to models");
			navigateFromContextToModels();
		    }
		}
	    }
	}

	if (nbCA > 0) {
	    // from ChangeAction, we can navigate to effectivities via SemanticRelation with role semantics "CFG_ExpressionImpactingCriteriaReference4"
	    ConfigTrace.Trace("ConfigCheckerInfra", "Get the impacted instances from the ChangeActions");
	    runExpandChangeActions();
	}

	if (nbModels > 0) {
	    // models are only explored by the Model checker
	    ConfigTrace.Trace("ConfigCheckerInfra", "Get the content of the Models");
	    if (toolName.equals("ConfigCheckerModel")) {
		modelChecker = new ConfigCheckerExploreModels(context, listOfModelPIDs);
		modelChecker.exploreModels();
	    }
	}

	if (nbProductConfig > 0) {
	    // Product Configurations, we just need to get the attributes 
	    ConfigTrace.Trace("ConfigCheckerInfra", "Get the data of Product Configurations");
	    ConfigTrace.Trace("ConfigCheckerInfra", "We use the readReferences API to get this data");
	    HashSet<String> listOfProductConfigurationReferences = new HashSet<String>();
	    listOfProductConfigurationReferences.addAll(listOfProductConfigurationPIDs);
	    readReferences(context, listOfProductConfigurationReferences);
	}

	// dump lists for debug purposes
	displayLists();

	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return true;
    }

    /**
     * drive the process of expanding the reference PIDs in order to retrieve their data and get their children (instances)
     * @throws Exception 
     */
    private void runGlobalExpand() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "runGlobalExpand");

	// expand the references, then expand the children, until no data has been found 
	String[] rootRefArray = listOfRootPIDs.toArray(new String[0]);
	while (rootRefArray != null && rootRefArray.length > 0) {

	    // expand the references and get their instances
	    rootRefArray = runExpand(rootRefArray);

	    if (singleLevelExpand) {
		ConfigTrace.Trace("ConfigCheckerInfra", "singleLevelExpand is set to true, we skip the rest of the expand since we expanded the first level");
		break;
	    } else if (toolName.equals("ConfigFindConfigurablesChecker")) {
		ConfigTrace.Trace("ConfigCheckerInfra", "For the Find Configurables checker, we don't expand further");
		break;
	    }
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Expand the VPMReference(s)
     * Read the data of the references, of their instances, effectivities, contexts and static mappings
     * 
     * @param rootRefArray physical ids of the references to expand
     * @return the physical ids of the children references not explored yet
     * @throws Exception 
     */
    protected String[] runExpand(String[] rootRefArray) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "runExpand");

	StringList childrenRefPIDs = new StringList();

	// get the selectClause for the expand
	StringList selectClause = new StringList();

	selectClause.addAll(getExpandInstanceSelectClause());
	selectClause.addAll(getReferenceSelectClause());
	selectClause.addAll(getFirstLevelReferenceSelectClause());
	selectClause.addAll(getExpandEffectivitySelectClause());

	BusinessObjectWithSelectList listOfRefBO = BusinessObject.getSelectBusinessObjectData(context, rootRefArray, selectClause, false);
	ConfigTrace.Trace("ConfigCheckerInfra", "listOfRefBO.size : " + listOfRefBO.size());
	BusinessObjectWithSelectItr itRefBO = new BusinessObjectWithSelectItr(listOfRefBO);

	// for all found references
	while (itRefBO.next()) {
	    BusinessObjectWithSelect refBO = itRefBO.obj();

	    String currentReferencePID = null;

	    StringList refPIDSL = refBO.getSelectDataList("physicalid");

	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "New reference PID : " + refPIDSL);

	    if (refPIDSL != null && refPIDSL.size() == 1) {
		currentReferencePID = refPIDSL.get(0);
		ConfigTrace.Trace("ConfigCheckerInfra", "currentReferencePID : " + currentReferencePID);

		// process the data of the current reference										
		StringList refDataSelectClause = getReferenceSelectClause();			
		int refDataSize = refDataSelectClause.size();
		HashMap refValues = new HashMap(refDataSize);

		for (int refDataIndex = 0; refDataIndex < refDataSize; refDataIndex++) {

		    // Get the attribute name			
		    String refAttributeName = refDataSelectClause.get(refDataIndex);
		    StringList attrValues = refBO.getSelectDataList(refAttributeName);

		    ConfigTrace.Trace("ConfigCheckerInfra", "Ref Attr name : " + refAttributeName + "  values : " + attrValues);
		    if (attrValues != null && attrValues.size() == 1) {
			String attrValue = attrValues.get(0);

			if (attrValue != null && !attrValue.isEmpty()) {
			    refValues.put(refAttributeName, attrValue);
			}
		    }	
		}

		// populate the map
		listOfReferences.put(currentReferencePID, refValues);

		// gather the children reference PIDs
		StringList refChildrenRefPIDs = refBO.getSelectDataList("from[VPMInstance].to.physicalid");
		ConfigTrace.Trace("ConfigCheckerInfra", "childrenRefPIDs : " + refChildrenRefPIDs);
		if (refChildrenRefPIDs != null) {
		    int refChildrenRefPIDSize = refChildrenRefPIDs.size();
		    for (int refPIDIndex = 0; refPIDIndex < refChildrenRefPIDSize; refPIDIndex++) {
			String currentChildRefPID = refChildrenRefPIDs.get(refPIDIndex);

			// check that we did not expand yet this reference
			HashMap currentRefData = (HashMap) listOfReferences.get(currentChildRefPID);
			if (currentRefData == null) {
			    ConfigTrace.Trace("ConfigCheckerInfra", "  adding reference " + currentChildRefPID + " to the list of children to explore");
			    childrenRefPIDs.add(currentChildRefPID);
			} else {
			    ConfigTrace.Trace("ConfigCheckerInfra", "  the reference " + currentChildRefPID + " has already been explored before");
			}
		    }
		}

		// process the data of the current instances by Facet

		// get the selectClause for the FacetedInstances expand
		StringList instSelectClause = getExpandInstanceSelectClause();
		StringList selectClauseNextValue = getInstanceSelectClause();
		// get the number of facets
		ConfigTrace.Trace("ConfigCheckerInfra", "");

		int nbOfItems  = instSelectClause.size();
		for (int facetIndex = 0; facetIndex < nbOfItems; facetIndex++){

		    String expInstAttrName01 = instSelectClause.get(facetIndex);

		    if (expInstAttrName01.endsWith("physicalid") && !expInstAttrName01.endsWith("from[VPMReference].physicalid")) {
			StringList attrValues = refBO.getSelectDataList(expInstAttrName01);
			if (attrValues != null && attrValues.size() > 0) {
			    ConfigTrace.Trace("ConfigCheckerInfra", "Inst Attr name : " + expInstAttrName01 + "  values : " + attrValues);

			    // attrValues contain the instance physical ids, process them
			    int nbOfInstances = attrValues.size();			

			    // populate the map
			    StringList childInstances = listOfChildrenInstancesPerReference.get(currentReferencePID);
			    if (childInstances == null) {
				childInstances = new StringList();
				listOfChildrenInstancesPerReference.put(currentReferencePID, childInstances);
			    }
			    for (int childIdx = 0; childIdx < nbOfInstances; childIdx++) {
				String childInstancePID = attrValues.get(childIdx);
				if (childInstances.contains(childInstancePID) == false) childInstances.add(childInstancePID);
			    }

			    // get the prefix used to retrieve same values
			    String prefix = expInstAttrName01.substring(0, expInstAttrName01.indexOf("physicalid"));
			    ConfigTrace.Trace("ConfigCheckerInfra", "prefix : " + prefix);

			    // build the prefix for attribute that will be used
			    for (int attrIndex = 0; attrIndex < nbOfInstances; attrIndex++){
				String currentInstancePID = attrValues.get(attrIndex);

				// check if this instance has been detected as part of the input => results will be merged
				boolean hasPreviouslyExistingResult = listOfInstances.containsKey(currentInstancePID);

				// known instances are always read, the other ones unless the tool is the instances checker
				if (hasPreviouslyExistingResult || !toolName.equals("ConfigCheckerInstances")) {				    
				    ConfigTrace.Trace("ConfigCheckerInfra", "   currentInstancePID : " + currentInstancePID);

				    // process the data of the current instance										
				    int instDataSize = selectClauseNextValue.size();

				    HashMap instValues = new HashMap(instDataSize);

				    for (int instDataIndex = 0; instDataIndex < instDataSize; instDataIndex++) {

					// Get the attribute name			
					String instAttributeName02 = selectClauseNextValue.get(instDataIndex);		
					String expInstAttrName02 = prefix + instAttributeName02;
					StringList instAttrValues = refBO.getSelectDataList(expInstAttrName02);

					if (instAttrValues != null) {
					    String attrValue = instAttrValues.get(attrIndex);

					    if (attrValue != null && !attrValue.isEmpty()) {
						ConfigTrace.Trace("ConfigCheckerInfra", "      expInstAttrName02 : " + expInstAttrName02 + "   value : " + attrValue);
						instValues.put(instAttributeName02, attrValue);
					    }
					}	
				    }		

				    // if the instance exists in input, we merge the results
				    if (hasPreviouslyExistingResult) {
					((HashMap) listOfInstances.get(currentInstancePID)).forEach((x, y) -> { if (instValues.containsKey(x) == false) instValues.put(x, y);});
				    }

				    // populate the map
				    listOfInstances.put(currentInstancePID, instValues);							
				}
			    }
			}
		    }
		}

		// process the effectivities, contexts and static mappings owned by the current reference

		// get the selectClause for the effectivities expand
		StringList effSelectClause = getExpandEffectivitySelectClause();
		StringList selectClauseNextValueEff = getEffectivitySelectClause();

		StringList listOfEffPIDs = new StringList();
		StringList listOfContextPIDs = new StringList();
		StringList listOfStaticMappingPIDs = new StringList();

		StringList attrValues;

		// get the number of facets
		ConfigTrace.Trace("ConfigCheckerInfra", "");

		nbOfItems  = effSelectClause.size();

		for (int facetIndex2 = 0; facetIndex2 < nbOfItems; facetIndex2++){

		    String expEffAttrName01 = selectClauseNextValueEff.get(facetIndex2);			    			

		    if (expEffAttrName01.equals("type")){ 				
			attrValues = refBO.getSelectDataList(effSelectClause.get(facetIndex2)); 

			// we have the eff type, attrValues contain the Effectivity type, process them
			if (attrValues != null) {
			    int nbOfItems2 = attrValues.size();

			    for (int effectivityOrContextIndex = 0; effectivityOrContextIndex < nbOfItems2; effectivityOrContextIndex++) {
				String effType = attrValues.get(effectivityOrContextIndex);

				if (effType != null && effType.equals("VPMCfgEffectivity")) {
				    String currentEffectivityPID = null;

				    // process the data of the current effectivity										
				    int effDataSize = effectivitySelectClause.size();
				    HashMap effValues = new HashMap(effDataSize);

				    for (int effDataIndex = 0; effDataIndex < effDataSize; effDataIndex++) {

					// Get the attribute name			
					String effAttributeName02 = effectivitySelectClause.get(effDataIndex);				
					String expEffAttrName02 = effSelectClause.get(effDataIndex);

					StringList effAttrValues = refBO.getSelectDataList(expEffAttrName02);

					if (effAttrValues != null) {
					    String attrValue = effAttrValues.get(effectivityOrContextIndex);
					    ConfigTrace.Trace("ConfigCheckerInfra", "      expEffAttrName02 : " + expEffAttrName02 + "   value : " + attrValue);
					    effValues.put(effAttributeName02, attrValue);

					    // retrieve the physical id (which is the key) of the Effectivity
					    if (effAttributeName02.equals("physicalid")) {
						currentEffectivityPID = attrValue;
					    }
					}	
				    }

				    listOfEffPIDs.add(currentEffectivityPID);

				    // populate the map
				    listOfEffectivities.put(currentEffectivityPID, effValues);
				} 				
				else  if (effType != null && effType.equalsIgnoreCase("VPMCfgContext")) {
				    String currentContextPID = null;

				    // process the data of the current context										
				    int effDataSize = effectivitySelectClause.size();

				    HashMap currentContextValues = new HashMap(effDataSize);

				    for (int effDataIndex = 0; effDataIndex < effDataSize; effDataIndex++) {

					// Get the attribute name			
					String effAttributeName02 = effectivitySelectClause.get(effDataIndex);				
					String expEffAttrName02 = effSelectClause.get(effDataIndex);
					StringList effAttrValues = refBO.getSelectDataList(expEffAttrName02);

					if (effAttrValues != null) {
					    String attrValue = effAttrValues.get(effectivityOrContextIndex);
					    ConfigTrace.Trace("ConfigCheckerInfra", "      expEffAttrName02 : " + expEffAttrName02 + "   value : " + attrValue);
					    currentContextValues.put(effAttributeName02, attrValue);

					    // retrieve the physical id (which is the key) of the Context
					    if (effAttributeName02.equals("physicalid")) {
						currentContextPID = attrValue;
					    }
					}	
				    }

				    listOfContextPIDs.add(currentContextPID);

				    // populate the map
				    listOfContext.put(currentContextPID, currentContextValues);
				} 
				else if (effType != null && effType.equalsIgnoreCase("VPMCfgInstanceConfiguration")) {
				    String currentStaticMappingPID = null;

				    // process the data of the current static mapping										
				    int effDataSize = effectivitySelectClause.size();

				    HashMap currentStaticMappingValues = new HashMap(effDataSize);

				    for (int effDataIndex = 0; effDataIndex < effDataSize; effDataIndex++) {

					// Get the attribute name			
					String effAttributeName02 = effectivitySelectClause.get(effDataIndex);				
					String expEffAttrName02 = effSelectClause.get(effDataIndex);
					StringList effAttrValues = refBO.getSelectDataList(expEffAttrName02);

					if (effAttrValues != null) {
					    String attrValue = effAttrValues.get(effectivityOrContextIndex);
					    ConfigTrace.Trace("ConfigCheckerInfra", "      expSMAttrName02 : " + expEffAttrName02 + "   value : " + attrValue);
					    currentStaticMappingValues.put(effAttributeName02, attrValue);

					    // retrieve the physical id (which is the key) of the static mapping instance
					    if (effAttributeName02.equals("physicalid")) {
						currentStaticMappingPID = attrValue;
					    }
					}	
				    }

				    listOfStaticMappingPIDs.add(currentStaticMappingPID);

				    // populate the map
				    listOfStaticMapping.put(currentStaticMappingPID, currentStaticMappingValues);
				}
			    }
			}							    
		    }
		}

		if (listOfEffPIDs.size() > 0)
		    listOfChildrenEffectivitiesPerReference.put(currentReferencePID, listOfEffPIDs);
		if (listOfContextPIDs.size() > 0)
		    listOfChildrenContextPerReference.put(currentReferencePID, listOfContextPIDs);
		if (listOfStaticMappingPIDs.size() > 0)
		    listOfChildrenStaticMappingPerReference.put(currentReferencePID, listOfStaticMappingPIDs);
	    }
	}

	String[] childrenRefPIDsArray = childrenRefPIDs.toArray(new String[0]);

	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return childrenRefPIDsArray;
    }

    /**
     * Set of all attributes read on a VPMReference or ProductConfiguration
     */
    protected StringList getReferenceSelectClause() {
	if (rootReferenceSelectClause == null) {
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getReferenceSelectClause");
	    rootReferenceSelectClause = new StringList();
	    rootReferenceSelectClause.add("physicalid");
	    rootReferenceSelectClause.add("type");
	    rootReferenceSelectClause.add("revision");
	    rootReferenceSelectClause.add("attribute[PLMEntity.PLM_ExternalID]");
	    rootReferenceSelectClause.add("attribute[PLMEntity.V_Name]");
	    rootReferenceSelectClause.add("attribute[PLMReference.V_EffectivityKind]");
	    rootReferenceSelectClause.add("attribute[PLMReference.V_hasConfigContext]");
	    rootReferenceSelectClause.add("interface[ConfiguredReference]");
	    rootReferenceSelectClause.add("paths[Configuration Context].path.element[0]");
	    rootReferenceSelectClause.add("attribute[ConfiguredReference.V_RefEffectivityKind]");

	    // select clause used by the checkers
	    completeReferenceSelectClause(rootReferenceSelectClause);
	    ConfigTrace.Trace("ConfigCheckerInfra", "rootReferenceSelectClause : " + rootReferenceSelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
	return rootReferenceSelectClause;
    }

    /**
     * Set of attributes read on the first level children references
     */
    private StringList getFirstLevelReferenceSelectClause() {
	if (firstLevelReferenceSelectClause == null) {
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getFirstLevelReferenceSelectClause");
	    firstLevelReferenceSelectClause = new StringList();
	    firstLevelReferenceSelectClause.add("from[VPMInstance].to.physicalid");
	    firstLevelReferenceSelectClause.add("from[VPMInstance].to.type");
	    ConfigTrace.Trace("ConfigCheckerInfra", "firstLevelReferenceSelectClause : " + firstLevelReferenceSelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
	return firstLevelReferenceSelectClause;
    }

    /**
     * Set of all attributes read on VPMInstances
     */
    protected StringList getInstanceSelectClause() {
	if (instanceSelectClause == null) {
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getInstanceSelectClause");
	    instanceSelectClause = new StringList();
	    instanceSelectClause.add("physicalid");
	    instanceSelectClause.add("type");
	    instanceSelectClause.add("attribute[PLMInstance.PLM_ExternalID]");
	    instanceSelectClause.add("attribute[PLMInstance.V_hasConfigEffectivity]");
	    instanceSelectClause.add("attribute[PLMInstance.V_hasConfigStaticMapping]");
	    instanceSelectClause.add("attribute[PLMInstance.V_EffectivityCompiledForm]");	
	    instanceSelectClause.add("name");

	    // select clause used by the checkers
	    completeInstanceSelectClause(instanceSelectClause);
	    ConfigTrace.Trace("ConfigCheckerInfra", "instanceSelectClause : " + instanceSelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
	return instanceSelectClause;
    }

    /**
     * Set of all attributes read on the instances but from the References
     * @throws Exception 
     */
    private StringList getExpandInstanceSelectClause() throws Exception {
	if (expandInstanceSelectClause == null) {			
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getExpandInstanceSelectClause");

	    // get list of instance relationships which are configurable depending on the root type
	    Set<String> setOfInstanceTypes = new HashSet<String>();
	    if (listOfRootTypes != null) {
		for (String rootType : listOfRootTypes) {
		    List<String> instRelTypes = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context, rootType);
		    if (instRelTypes != null) {
			for (int i = 0; i < instRelTypes.size(); i++) {
			    setOfInstanceTypes.add(instRelTypes.get(i));
			}
		    }
		}
	    }

	    expandInstanceSelectClause = new StringList();
	    StringList instSelClause = getInstanceSelectClause();
	    for (int i = 0; i < instSelClause.size(); i++) {
		String instSelElement = instSelClause.get(i);
		expandInstanceSelectClause.add("from[VPMInstance]." + instSelElement);
		for (String instanceType : setOfInstanceTypes) {
		    expandInstanceSelectClause.add("from[" + instanceType + "]." + instSelElement);
		}
	    }
	    ConfigTrace.Trace("ConfigCheckerInfra", "expandInstanceSelectClause : " + expandInstanceSelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}		

	return expandInstanceSelectClause;
    }

    /**
     * Set of all attributes read on Expressions
     */
    protected StringList getEffectivitySelectClause() {
	if (effectivitySelectClause == null) {
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getEffectivitySelectClause");
	    effectivitySelectClause = new StringList();
	    effectivitySelectClause.add("physicalid");
	    effectivitySelectClause.add("type");
	    effectivitySelectClause.add("attribute[VPMCfgCoreExpression.V_Expression]");
	    completeEffectivitySelectClause(effectivitySelectClause);
	    ConfigTrace.Trace("ConfigCheckerInfra", "effectivitySelectClause : " + effectivitySelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}		
	return effectivitySelectClause;
    }

    /**
     * Set of all attributes read on Expressions but from the owning reference
     */
    protected StringList getExpandEffectivitySelectClause() {
	if (expandEffectivitySelectClause == null) {
	    ConfigTrace.TraceIn("ConfigCheckerInfra", "getExpandEffectivitySelectClause");			
	    expandEffectivitySelectClause = new StringList();
	    StringList effSelClause = getEffectivitySelectClause();
	    for (int i = 0; i < effSelClause.size(); i++) {
		String effSelElement = effSelClause.get(i);
		expandEffectivitySelectClause.add("from[VPLMrel/PLMConnection/V_Owner].to." + effSelElement);
	    }

	    ConfigTrace.Trace("ConfigCheckerInfra", "expandEffectivitySelectClause : " + expandEffectivitySelectClause);
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	return expandEffectivitySelectClause;
    }

    /**
     * find instances using the effectivity relationships
     * @throws Exception 
     */
    protected void navigateFromEffectivitiesToInstances() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateFromEffectivitiesToInstances");
	navigateFromConnectionToObjects(listOfEffectivities);
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * find Models using the context relationships
     * @throws Exception 
     */
    protected void navigateFromContextToModels() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateFromContextToModels");
	navigateFromConnectionToObjects(listOfContext);
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * find instances using the static mapping relationships
     * @throws Exception 
     */
    protected void navigateFromStaticMappingsToInstances() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateFromStaticMappingsToInstances");
	navigateFromConnectionToObjects(listOfStaticMapping);
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * find objects (instances, models, criteria) pointed by the effectivity, static mapping or context connections
     * first read these connection objects, for each object get the SemanticRelation path ids
     * with these path ids, browse the SemanticRelation paths and find the pointed objects
     * @param listOfConnections
     * @throws Exception 
     */
    private void navigateFromConnectionToObjects(HashMap listOfConnections) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateFromConnectionToObjects");

	// if no connections, no children
	if (listOfConnections != null && listOfConnections.size() > 0) {
	    // Allocate an array to speed up the search
	    int nbConnections = listOfConnections.size();
	    ConfigTrace.Trace("ConfigCheckerInfra", "Number of objects : " + nbConnections);
	    if (nbConnections > 0) {
		String[] connectionPIDArray = new String[nbConnections];
		Iterator itPID = listOfConnections.keySet().iterator();		
		int connectionArrayIdx = 0;
		while (itPID.hasNext()) {
		    connectionPIDArray[connectionArrayIdx] = (String) itPID.next();
		    connectionArrayIdx++;
		}

		// read the connection objects and get their path ids
		StringList listOfAllPathIds = new StringList();
		HashMap mapOfPathId2ObjectPID = new HashMap(); 
		StringList selectClause = new StringList();
		selectClause.add("physicalid");
		selectClause.add("paths[SemanticRelation].path.id");
		BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(context, connectionPIDArray, selectClause, false);
		ConfigTrace.Trace("ConfigCheckerInfra", "dataList.size : " + dataList.size());
		for (int i = 0; i < dataList.size(); i++) {	    
		    BusinessObjectWithSelect data = (BusinessObjectWithSelect) dataList.getElement(i);

		    // process the physical id
		    String objectPID = data.getSelectData("physicalid");
		    ConfigTrace.Trace("ConfigCheckerInfra", "object PID : " + objectPID);

		    // process the path ids, split them on the BEL separator
		    String listOfPathId = data.getSelectData("paths[SemanticRelation].path.id");
		    if (listOfPathId != null && !listOfPathId.isEmpty()) {
			String[] pathArray = listOfPathId.split("\u0007");
			for (int j = 0; j < pathArray.length; j++) {
			    listOfAllPathIds.add(pathArray[j]);
			    mapOfPathId2ObjectPID.put(pathArray[j], objectPID);
			}
		    }
		}

		// get the paths and their role name to distinguish instances, models and criteria
		navigateOnSemanticRelations(listOfConnections, listOfAllPathIds, mapOfPathId2ObjectPID);
	    }
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * browse the SemanticRelation paths of the connections and store the pointed objects in the connection data
     * @param listOfConnections
     * @param listOfPathIds
     * @param mapOfPathId2ObjectPID
     * @throws Exception
     */
    private void navigateOnSemanticRelations(HashMap listOfConnections, StringList listOfPathIds, HashMap<String, String> mapOfPathId2ObjectPID) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateOnSemanticRelations");

	IPLMDictionaryPublicFactory DicoFactory = new IPLMDictionaryPublicFactory();
	IPLMDictionaryPublicItf DicoTypes = DicoFactory.getDictionary();	

	HashMap mapOfObjectPID2NbOfCriteria = new HashMap();
	HashMap mapOfObjectPID2NbOfInstances = new HashMap();
	HashMap mapOfObjectPID2NbOfStaticMapping = new HashMap();

	HashMap mapOfObjPID2ListOfInstances = new HashMap();
	HashMap mapOfObjPID2ListOfImpactingCriteria = new HashMap();

	StringList selectPathsClause = new StringList();
	selectPathsClause.add("id");
	selectPathsClause.add("element[0].physicalid");
	selectPathsClause.add("element[0].logicalid");
	selectPathsClause.add("element[0].type");
	selectPathsClause.add("element[1].physicalid");
	selectPathsClause.add("element[1].logicalid");
	selectPathsClause.add("element[1].type");
	selectPathsClause.add("attribute[RoleSemantics]");
	selectPathsClause.add("attribute[AppIndex]");

	PathWithSelectList listPathwslist = Path.getSelectPathData(context, listOfPathIds.toArray(new String[0]), selectPathsClause, false);				

	int nbPathsToProcess  = listPathwslist.size();
	ConfigTrace.Trace("ConfigCheckerInfra", "pathwslist.size : " + nbPathsToProcess);

	int nbOfCriteria = 1;
	int nbOfInstances = 1;
	int nbOfStaticMapping = 1;

	for(int i = 0; i < nbPathsToProcess; i++)
	{
	    PathWithSelect pathResultItr = (PathWithSelect) listPathwslist.get(i);
	    String pathID = pathResultItr.getSelectData("id");
	    String currentSRPID_0 = pathResultItr.getSelectData("element[0].physicalid");
	    String currentSRLID_0 = pathResultItr.getSelectData("element[0].logicalid");
	    String sRoleSemantic = pathResultItr.getSelectData("attribute[RoleSemantics]");
	    String SAppIndex = pathResultItr.getSelectData("attribute[AppIndex]");

	    ConfigTrace.Trace("ConfigCheckerInfra", " SRPID_0      : " + currentSRPID_0);
	    ConfigTrace.Trace("ConfigCheckerInfra", " SRLID        : " + currentSRLID_0);
	    ConfigTrace.Trace("ConfigCheckerInfra", " RoleSemantic : " + sRoleSemantic);
	    ConfigTrace.Trace("ConfigCheckerInfra", " App_Index    : " + SAppIndex);

	    // store the found object in the corresponding connection
	    String parentConnectionPID = mapOfPathId2ObjectPID.get(pathID);

	    String nbExistingCriteriaAsTxt = (String) mapOfObjectPID2NbOfCriteria.get(parentConnectionPID);
	    if (nbExistingCriteriaAsTxt == null) nbExistingCriteriaAsTxt = "1";
	    nbOfCriteria = new Integer(nbExistingCriteriaAsTxt).intValue();

	    String nbExistingInstAsTxt = (String) mapOfObjectPID2NbOfInstances.get(parentConnectionPID);
	    if (nbExistingInstAsTxt == null) nbExistingInstAsTxt = "1";
	    nbOfInstances = new Integer(nbExistingInstAsTxt).intValue();

	    String nbExistingSMAsTxt = (String) mapOfObjectPID2NbOfStaticMapping.get(parentConnectionPID);
	    if (nbExistingSMAsTxt == null) nbExistingSMAsTxt = "1";
	    nbOfStaticMapping = new Integer(nbExistingSMAsTxt).intValue();

	    HashMap connectionValues = (HashMap) listOfConnections.get(parentConnectionPID);

	    if (connectionValues != null) {
		connectionValues.put("nbOfPaths", String.valueOf(nbPathsToProcess));

		if (sRoleSemantic != null && !sRoleSemantic.isEmpty()) {
		    if (sRoleSemantic.equals("CFG_FilterableObjectReference7")) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  we found an instance with PID : " + currentSRPID_0);

			// save the found ID in the connection, which can have the role
			connectionValues.put("pointedInstance" + nbOfInstances, currentSRPID_0);
			connectionValues.put("pointedInstIndex" + nbOfInstances, SAppIndex);
			nbOfInstances++;

			// keep the found instance to associate it with the impacting criteria
			mapOfObjPID2ListOfInstances.put(parentConnectionPID, currentSRPID_0);
		    } else if (sRoleSemantic.equals("CFG_ConfiguredInstanceReference7")) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  we found an instance (static mapping) with PID : " + currentSRPID_0);

			// save the found ID in the connection, which can have the role
			connectionValues.put("staticmappingpointedInstance" + nbOfStaticMapping, currentSRPID_0);
			connectionValues.put("pointedAppIndex" + nbOfStaticMapping, SAppIndex);
			nbOfStaticMapping++;
			mapOfObjPID2ListOfInstances.put(parentConnectionPID, currentSRPID_0);
		    } else if (sRoleSemantic.equals("CFG_CriteriaModelReference") || sRoleSemantic.equals("CFG_AttachedModelReference")) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  we found an model with PID : " + currentSRPID_0);

			// save the found ID in the connection, which can have the role
			connectionValues.put("pointedModel" + nbOfCriteria, currentSRPID_0);
			connectionValues.put("pointedAppIndex" + nbOfCriteria, SAppIndex);
			nbOfCriteria++;
		    } else if (sRoleSemantic.equals("CFG_ExpressionImpactingCriteriaReference4")) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  we found a ChangeAction with PID : " + currentSRPID_0);

			// store the found ChangeAction in a list => this list and the list of instances are used below to associate impacted instances and ChangeActions
			StringList caList = (StringList) mapOfObjPID2ListOfImpactingCriteria.get(parentConnectionPID);
			if (caList == null) {
			    caList = new StringList();
			    mapOfObjPID2ListOfImpactingCriteria.put(parentConnectionPID, caList);
			}
			caList.add(currentSRPID_0);

			// save the found ID in the connection, which can have the role
			connectionValues.put("pointedImpactingCriteria" + nbOfCriteria, currentSRPID_0);
			connectionValues.put("pointedAppIndex" + nbOfCriteria, SAppIndex);
			nbOfCriteria++;
		    } else if (sRoleSemantic.equals("CFG_ExpressionCriteriaReference")) {

			// the semantic relation points to a criteria on the left side (Expression), get the asked data
			String currentSRTYPE_0 = pathResultItr.getSelectData("element[0].type");
			String currentSRPID_1 = pathResultItr.getSelectData("element[1].physicalid");
			String currentSRLID_1 = pathResultItr.getSelectData("element[1].logicalid");
			String currentSRTYPE_1 = pathResultItr.getSelectData("element[1].type");

			ConfigTrace.Trace("ConfigCheckerInfra", "  Type    : " + currentSRTYPE_0);
			ConfigTrace.Trace("ConfigCheckerInfra", "  SRPID_1 : " + currentSRPID_1);
			ConfigTrace.Trace("ConfigCheckerInfra", "  SRLID_1 : " + currentSRLID_1);
			ConfigTrace.Trace("ConfigCheckerInfra", "  Type_1  : " + currentSRTYPE_1);

			if (currentSRPID_1 != null && !currentSRPID_1.isEmpty()) {
			    currentSRPID_0 = currentSRPID_1;
			    currentSRLID_0 = currentSRLID_1;
			    currentSRTYPE_0 = currentSRTYPE_1;
			}

			// for a Configuration Feature, its logical id is used instead
			String criteriaPID = currentSRPID_0;

			boolean isKindOfFeature = isKindOfType(context, currentSRTYPE_0, "Configuration Feature");
			if (isKindOfFeature) {
			    criteriaPID = currentSRLID_0;
			    ConfigTrace.Trace("ConfigCheckerInfra", " ... with logicalid : " + criteriaPID);
			}

			ConfigTrace.Trace("ConfigCheckerInfra", "   we found an criteria with PID : " + criteriaPID);

			// save the found ID in the connection, which can have the role
			connectionValues.put("pointedCriteria" + nbOfCriteria, criteriaPID);
			connectionValues.put("pointedAppIndex" + nbOfCriteria, SAppIndex);
			nbOfCriteria++;
		    } else if (sRoleSemantic.equals("CFG_SelectedConfigurationReference4")) {

			// the semantic relation points to a criteria on the left side (Filter), get the asked data
			String currentSRTYPE_0 = pathResultItr.getSelectData("element[0].type");
			String currentSRPID_1 = pathResultItr.getSelectData("element[1].physicalid");
			String currentSRLID_1 = pathResultItr.getSelectData("element[1].logicalid");
			String currentSRTYPE_1 = pathResultItr.getSelectData("element[1].type");

			ConfigTrace.Trace("ConfigCheckerInfra", "  Type    : " + currentSRTYPE_0);
			ConfigTrace.Trace("ConfigCheckerInfra", "  SRPID_1 : " + currentSRPID_1);
			ConfigTrace.Trace("ConfigCheckerInfra", "  SRLID_1 : " + currentSRLID_1);
			ConfigTrace.Trace("ConfigCheckerInfra", "  Type_1  : " + currentSRTYPE_1);

			if (currentSRPID_1 != null && !currentSRPID_1.isEmpty()) {
			    currentSRPID_0 = currentSRPID_1;
			    currentSRLID_0 = currentSRLID_1;
			    currentSRTYPE_0 = currentSRTYPE_1;
			}

			// for a Configuration Feature, its logical id is used instead
			String criteriaPID = currentSRPID_0;

			boolean isKindOfFeature = isKindOfType(context, currentSRTYPE_0, "Configuration Feature");
			if (isKindOfFeature) {
			    criteriaPID = currentSRLID_0;
			    ConfigTrace.Trace("ConfigCheckerInfra", " ... with logicalid : " + criteriaPID);
			}

			ConfigTrace.Trace("ConfigCheckerInfra", "   we found an criteria with PID : " + criteriaPID);

			// save the found ID in the connection, which can have the role
			connectionValues.put("pointedCriteria" + nbOfStaticMapping, criteriaPID);
			connectionValues.put("pointedAppIndex" + nbOfStaticMapping, SAppIndex);
			nbOfStaticMapping++;

		    } else {
			ConfigTrace.Trace("ConfigCheckerInfra", "WARNING : Role - " + sRoleSemantic + " is not recognized or not yet supported");
		    }

		    // after reading the path, update the counters for the next paths of this connection
		    mapOfObjectPID2NbOfCriteria.put(parentConnectionPID, "" + nbOfCriteria);
		    mapOfObjectPID2NbOfInstances.put(parentConnectionPID, "" + nbOfInstances);
		    mapOfObjectPID2NbOfStaticMapping.put(parentConnectionPID, "" + nbOfStaticMapping);
		}
	    }
	}		

	// from impacting criteria, we can deduce the impacted instances
	for (String objectPID : (Set<String>) mapOfObjPID2ListOfImpactingCriteria.keySet()) {
	    StringList caPIDList = (StringList) mapOfObjPID2ListOfImpactingCriteria.get(objectPID);
	    String instancePID = (String) mapOfObjPID2ListOfInstances.get(objectPID);
	    if (caPIDList != null) {
		int nbChangeAction = caPIDList.size();
		if (nbChangeAction > 0 && instancePID != null && !instancePID.isEmpty()) {
		    for (int i = 0; i < nbChangeAction; i++) {
			String caPID = caPIDList.get(i);
			StringList listOfInstances = (StringList) listOfImpactedInstancesPerCA.get(caPID);
			if (listOfInstances != null) {
			    listOfInstances.add(instancePID);
			}
		    }
		}
	    }
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * find the effectivities and static mappings pointing to the known instances
     * use a query on the SemanticRelation paths ending with the instances
     * @throws Exception 
     */
    protected void navigateFromInstancesToEffectivities() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "navigateFromInstancesToEffectivities");
	// if no instances, no children
	int nbInstances = listOfInstances.size();
	ConfigTrace.Trace("ConfigCheckerInfra", "Number of instances : " + nbInstances);
	if (nbInstances > 0) {

	    // build list of instances
	    ArrayList instanceList = new ArrayList();
	    for (Object instancePID : listOfInstances.keySet()) {		
		instanceList.add(instancePID);
	    }
	    PathQuery findConfigEffectRole = new PathQuery();
	    findConfigEffectRole.setVaultPattern("*");
	    findConfigEffectRole.setPathType("SemanticRelation");
	    findConfigEffectRole.setCriterion(PathQuery.ENDS_WITH_ANY, instanceList);

	    // selects on the SemanticRelation paths
	    StringList pathSelects = new StringList();
	    pathSelects.add("attribute[RoleSemantics]");
	    pathSelects.add("owner.physicalid");
	    pathSelects.add("id");
	    pathSelects.add("element[0].physicalid");
	    PathQueryIterator itPathQuery = null;

	    try {
		itPathQuery = findConfigEffectRole.getIterator(context, pathSelects, (short)60, null, false);

		// Iterates through the connected objects.
		while (itPathQuery.hasNext()) {
		    PathWithSelect pathResultItr = (PathWithSelect) itPathQuery.next();
		    String role = pathResultItr.getSelectData("attribute[RoleSemantics]");
		    if (role.equals("CFG_FilterableObjectReference7")) {
			String effectivityPID = pathResultItr.getSelectData("owner.physicalid");
			String pathID =  pathResultItr.getSelectData("id");
			String currentInstancePID = pathResultItr.getSelectData("element[0].physicalid");
			ConfigTrace.Trace("ConfigCheckerInfra", "Effectivity physical id : " + effectivityPID + "   Path id : " + pathID + "   Inst PID : " + currentInstancePID);

			HashMap instValues = (HashMap) listOfInstances.get(currentInstancePID);
			if (instValues != null) {
			    int attrIdx = 1;
			    boolean freeSlotFound = false;
			    while (freeSlotFound == false) {
				String effAttrName = "effectivityPID" + attrIdx;
				String currentValue = (String) instValues.get(effAttrName);
				if (currentValue == null) {
				    ConfigTrace.Trace("ConfigCheckerInfra", "effAttrName : " + effAttrName + "  effectivity physical id : " + effectivityPID);
				    instValues.put(effAttrName, effectivityPID);
				    freeSlotFound = true;
				}
				attrIdx++;
			    }   
			}		    
		    } else if (role.equals("CFG_ConfiguredInstanceReference7")) {
			// it is a static mapping => instances are contained in it
			String staticMappingPID = pathResultItr.getSelectData("owner.physicalid");
			String pathID =  pathResultItr.getSelectData("id");
			String currentInstancePID = pathResultItr.getSelectData("element[0].physicalid");
			ConfigTrace.Trace("ConfigCheckerInfra", "Static mapping physical id : " + staticMappingPID + "   Path id : " + pathID + "   Inst PID : " + currentInstancePID);

			HashMap instValues = (HashMap) listOfInstances.get(currentInstancePID);
			if (instValues != null) {
			    int attrIdx = 1;
			    boolean freeSlotFound = false;
			    while (freeSlotFound == false) {
				String effAttrName = "staticmappingPID" + attrIdx;
				String currentValue = (String) instValues.get(effAttrName);
				if (currentValue == null) {
				    ConfigTrace.Trace("ConfigCheckerInfra", "smAttrName : " + effAttrName + "  static mapping physical id : " + staticMappingPID);
				    instValues.put(effAttrName, staticMappingPID);
				    freeSlotFound = true;
				}
				attrIdx++;
			    }   
			}
		    }
		}
	    } catch (MatrixException e) {
		ConfigTrace.TraceOut("ConfigCheckerInfra");
		throw new Exception("Exception while reading effectivities");
	    } finally {
		if (null != itPathQuery) {
		    itPathQuery.close();
		}
	    }
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * expand the ChangeAction with physical ids in listOfChangeActionPIDs
     * read their data, find their impacted instances and read their change logs
     * @throws Exception 
     */
    private void runExpandChangeActions() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "runExpandChangeActions");

	// get the selectClause for the expand
	String[] changeActionPIDs = listOfChangeActionPIDs.toArray(new String[0]);
	StringList selectClause = new StringList();
	selectClause.addAll(getReferenceSelectClause());

	BusinessObjectWithSelectList listOfRefBO = BusinessObject.getSelectBusinessObjectData(context, changeActionPIDs, selectClause);
	ConfigTrace.Trace("ConfigCheckerInfra", "listOfRefBO.size : " + listOfRefBO.size());
	BusinessObjectWithSelectItr itRefBO = new BusinessObjectWithSelectItr(listOfRefBO);
	while (itRefBO.next()) {
	    BusinessObjectWithSelect refBO = itRefBO.obj();
	    String currentCAPID = null;
	    StringList refPIDSL = refBO.getSelectDataList("physicalid");
	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "New ChangeAction PID : " + refPIDSL);
	    if (refPIDSL != null && refPIDSL.size() == 1) {
		currentCAPID = refPIDSL.get(0);
		ConfigTrace.Trace("ConfigCheckerInfra", "currentCAPID : " + currentCAPID);

		// process the data of the current ChangeAction										
		StringList refDataSelectClause = getReferenceSelectClause();			
		int refDataSize = refDataSelectClause.size();
		HashMap refValues = new HashMap(refDataSize);

		for (int refDataIndex = 0; refDataIndex < refDataSize; refDataIndex++) {

		    // Get the attribute name			
		    String refAttributeName = refDataSelectClause.get(refDataIndex);
		    StringList attrValues = refBO.getSelectDataList(refAttributeName);
		    ConfigTrace.Trace("ConfigCheckerInfra", "Ref Attr name : " + refAttributeName + "  values : " + attrValues);
		    if (attrValues != null && attrValues.size() == 1) {
			String attrValue = attrValues.get(0);
			if (attrValue != null && !attrValue.isEmpty()) {
			    refValues.put(refAttributeName, attrValue);
			}
		    }	
		}

		// populate the map
		listOfChangeActions.put(currentCAPID, refValues);

		// create a list in order to store the instance PIDs impacted by this ChangeAction
		StringList refToInstances = new StringList();
		listOfImpactedInstancesPerCA.put(currentCAPID, refToInstances);	    
	    }
	}

	// find the effectivites from the ChangeActions, then navigate to instances
	findImpactedERInstances();
	findImpactedIRPCInstances();

	// now get the instances
	readImpactedInstances();

	// read the change logs
	readChangeLogs(changeActionPIDs);

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * read the change logs
     */
    private void readChangeLogs(String[] changeActionPIDs) {
	try (ConfigTrace configTrace = ConfigTrace.getInstance("ConfigCheckerInfra")) {
	    ConfigCheckerChangeLog changeLog = new ConfigCheckerChangeLog();
	    changeLog.readChangeLogs(this.context, changeActionPIDs);
	    changeLogsReportPart = changeLog.getReport();

	    changeLog.readChangeLogsJson(this.context, changeActionPIDs);
	    changeLogsJsonReportPart = changeLog.getJsonReport();

	} catch (Exception e1) {
	    ConfigTrace.Trace("ConfigCheckerInfra", e1.getMessage());		    
	}
    }

    /**
     * find all the impacted ER instances from the ChangeActions
     * use MQL to navigate from the ChangeAction through the named effectivity usage to the instances
     * @throws Exception 
     */
    private void findImpactedERInstances() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "findImpactedERInstances");

	// get the data of each ChangeAction
	int nbChangeActions = listOfChangeActionPIDs.size();
	for (int i = 0; i < nbChangeActions; i++) {

	    // get the instances linked to this CA
	    String currentActionPID = listOfChangeActionPIDs.get(i);
	    ConfigTrace.Trace("ConfigCheckerInfra", "currentActionPID : " + currentActionPID);
	    StringList listOfInstances = (StringList) listOfImpactedInstancesPerCA.get(currentActionPID);

	    // get the relationships and their attributes
	    StringBuffer wUG_NamedEffectivityUsage_Where = new StringBuffer(); 									    
	    wUG_NamedEffectivityUsage_Where.append("name=='");
	    wUG_NamedEffectivityUsage_Where.append(RELATIONSHIP_NAMED_EFFECTIVITY_USAGE); 
	    wUG_NamedEffectivityUsage_Where.append("'"); 
	    String SELECT_UG_NAMED_EFF_USE_INSTANCE = "to[" + RELATIONSHIP_NAMED_EFFECTIVITY_USAGE + "|" + wUG_NamedEffectivityUsage_Where.toString() + "].fromrel.physicalid";

	    String mqlCommand = "print bus $1 select $2 dump $3";

	    String[] arrayParams = new String[3];
	    arrayParams[0] = currentActionPID;
	    arrayParams[1] = SELECT_UG_NAMED_EFF_USE_INSTANCE;
	    arrayParams[2] = "|";

	    String sResult = MqlUtil.mqlCommand(context, mqlCommand, arrayParams);
	    ConfigTrace.Trace("ConfigCheckerInfra", "print bus $1 select $2 dump $3 with " + currentActionPID + " % " + SELECT_UG_NAMED_EFF_USE_INSTANCE);
	    ConfigTrace.Trace("ConfigCheckerInfra", "sResult : " + sResult);
	    if (sResult != null && sResult.length() > 0) {			
		StringTokenizer stInstances = new StringTokenizer(sResult, "|");
		while (stInstances.hasMoreTokens()) {
		    String instPID = stInstances.nextToken();
		    ConfigTrace.Trace("ConfigCheckerInfra", "  impacted ER instance PID : " + instPID);
		    listOfInstances.add(instPID);
		}
	    }			
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Find all the IRPC instances from the ChangeAction
     * First step : find the connected effectivity
     * Second step : find the instances
     * @throws Exception 
     */
    private void findImpactedIRPCInstances() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "findImpactedIRPCInstances");
	PathQuery findConfigEffectRole = new PathQuery();

	findConfigEffectRole.setVaultPattern("*");
	findConfigEffectRole.setPathType("SemanticRelation");
	findConfigEffectRole.setCriterion(PathQuery.ENDS_WITH_ANY, listOfChangeActionPIDs);

	// selects on the SemanticRelation paths
	StringList pathSelects = new StringList();
	pathSelects.add("attribute[RoleSemantics]");
	pathSelects.add("owner.physicalid");
	pathSelects.add("id");
	pathSelects.add("element[0].physicalid");
	PathQueryIterator itPathQuery = null;

	try {
	    itPathQuery = findConfigEffectRole.getIterator(context, pathSelects, (short)60, null, false);
	    // Iterates through the connected objects.
	    while (itPathQuery.hasNext()) {
		PathWithSelect pathResultItr = (PathWithSelect) itPathQuery.next();
		String role = pathResultItr.getSelectData("attribute[RoleSemantics]");
		if (role.equals("CFG_ExpressionImpactingCriteriaReference4")) {
		    String effectivityPID = pathResultItr.getSelectData("owner.physicalid");
		    String pathID =  pathResultItr.getSelectData("id");
		    String CAPID = pathResultItr.getSelectData("element[0].physicalid");
		    ConfigTrace.Trace("ConfigCheckerInfra", "Effectivity physical id : " + effectivityPID + "   Path id : " + pathID + "   CA PID : " + CAPID);

		    // add the PID in the list of expand effectivities
		    HashMap effValues = new HashMap();
		    listOfEffectivities.put(effectivityPID, effValues);
		}
	    }		   
	    // expand effectivities, these effectivities are linked by the SemanticRelation
	    navigateFromEffectivitiesToInstances();
	} catch (MatrixException e) {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    throw new Exception("Exception while navigating from ChangeActions to effectivities");
	} finally {
	    if (null != itPathQuery) {
		itPathQuery.close();
	    }
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Read all the instances impacted by the ChangeActions
     * @throws Exception 
     */
    private void readImpactedInstances() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "readImpactedInstances");
	HashSet<String> instInEffectList = new HashSet<String>();

	// gather the impacted instances of all ChangeActions
	Iterator itCAPID = listOfImpactedInstancesPerCA.keySet().iterator();
	while (itCAPID.hasNext()) {
	    String currentCAPID  = (String) itCAPID.next();
	    StringList instanceList = (StringList) listOfImpactedInstancesPerCA.get(currentCAPID);
	    instInEffectList.addAll(instanceList);
	}

	// read the instances
	String[] newInstPIDArray = instInEffectList.toArray(new String[0]);

	// get the selectClause for the expand
	StringList selectClause = new StringList();
	selectClause.add("physicalid");
	selectClause.add("type");
	selectClause.add("attribute[PLM_ExternalID]");
	selectClause.add("attribute[PLMInstance.PLM_ExternalID]");
	selectClause.add("from.physicalid");
	selectClause.add("from.type");
	selectClause.add("from.name");
	RelationshipWithSelectList listOfRefBO = Relationship.getSelectRelationshipData(context, newInstPIDArray, selectClause);

	int nbInstances = listOfRefBO.size(); 
	ConfigTrace.Trace("ConfigCheckerInfra", "number of instances : " + nbInstances);

	// for all found instances
	for (int i = 0; i < nbInstances; i++) {
	    RelationshipWithSelect refBO = (RelationshipWithSelect) listOfRefBO.getElement(i);

	    String instPID = refBO.getSelectData("physicalid");
	    String instType = refBO.getSelectData("type");			
	    String instExternalID = refBO.getSelectData("attribute[PLM_ExternalID]");
	    StringList listOfExternalIDs = refBO.getSelectDataList("attribute[PLMInstance.PLM_ExternalID]");
	    String externalID = null;
	    if (listOfExternalIDs.size() > 0) externalID = listOfExternalIDs.get(0);
	    String refToPid = refBO.getSelectData("from.physicalid");
	    String refToType = refBO.getSelectData("from.type");			
	    String refToName = refBO.getSelectData("from.name");

	    HashMap instValues = new HashMap(7);
	    instValues.put("physicalid", instPID);
	    instValues.put("type", instType);
	    instValues.put("attribute[PLM_ExternalID]", instExternalID);
	    instValues.put("attribute[PLMInstance.PLM_ExternalID]", externalID);
	    instValues.put("from.physicalid", refToPid);
	    instValues.put("from.type", refToType);
	    instValues.put("from.name", refToName);
	    listOfInstances.put(instPID, instValues);
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Dump the lists in the trace for debug purposes
     */
    protected void displayLists() {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "displayLists");

	if (listOfReferences.size() > 0) {
	    dumpHashMapWithAttr("listOfReferences", "Reference", listOfReferences);
	}

	if (listOfInstances.size() > 0) {
	    dumpHashMapWithAttr("listOfInstances", "Instance", listOfInstances);			
	}

	if (listOfEffectivities.size() > 0) {
	    dumpHashMapWithAttr("listOfEffectivities", "Effectivity", listOfEffectivities);
	}

	if (listOfContext.size() > 0) {
	    dumpHashMapWithAttr("listOfContext", "Context", listOfContext);
	}	
	if (listOfStaticMapping.size() > 0) {
	    dumpHashMapWithAttr("listOfStaticMapping", "Static Mapping", listOfStaticMapping);
	}	

	if (listOfChildrenInstancesPerReference.size() > 0) {
	    dumpHashMapWithChildren("listOfChildrenInstancesPerReference", listOfChildrenInstancesPerReference);
	}

	if (listOfChildrenEffectivitiesPerReference.size() > 0) {
	    dumpHashMapWithChildren("listOfChildrenEffectivitiesPerReference", listOfChildrenEffectivitiesPerReference);
	}

	if (listOfChildrenContextPerReference.size() > 0) {
	    dumpHashMapWithChildren("listOfChildrenContextPerReference", listOfChildrenContextPerReference);
	}

	if (listOfChildrenStaticMappingPerReference.size() > 0) {
	    dumpHashMapWithChildren("listOfChildrenStaticMappingPerReference", listOfChildrenStaticMappingPerReference);
	}

	if (listOfChangeActions.size() > 0) {
	    dumpHashMapWithAttr("listOfChangeActions", "ChangeAction", listOfChangeActions);			
	}

	if (listOfImpactedInstancesPerCA.size() > 0) {
	    dumpHashMapWithChildren("listOfImpactedInstancesPerCA", listOfImpactedInstancesPerCA);
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    private void dumpHashMapWithAttr(String hashMapName, String typeOfItem, HashMap theMap) {
	ConfigTrace.Trace("ConfigCheckerInfra", "");
	ConfigTrace.Trace("ConfigCheckerInfra", "");
	ConfigTrace.Trace("ConfigCheckerInfra", hashMapName);

	int size = theMap.size();
	ConfigTrace.Trace("ConfigCheckerInfra", "number of items : " + size);
	Set itemPIDs = theMap.keySet();
	Iterator it = itemPIDs.iterator();
	String currentItemPID;
	while (it.hasNext()) {
	    currentItemPID = (String) it.next();
	    ConfigTrace.Trace("ConfigCheckerInfra", typeOfItem + " physicalid : " + currentItemPID);
	    HashMap currItemData = (HashMap) theMap.get(currentItemPID);
	    if (currItemData != null) {
		Set attrNames = currItemData.keySet();
		Iterator it2 = attrNames.iterator();
		String currentAttrName;
		while (it2.hasNext()) {
		    currentAttrName = (String) it2.next();
		    ConfigTrace.Trace("ConfigCheckerInfra", "   " + currentAttrName + " : " + (String) currItemData.get(currentAttrName));
		}
	    }
	}
    }

    private void dumpHashMapWithChildren(String hashMapName, HashMap theMap) {		
	ConfigTrace.Trace("ConfigCheckerInfra", "");
	ConfigTrace.Trace("ConfigCheckerInfra", "");
	ConfigTrace.Trace("ConfigCheckerInfra", hashMapName);

	Set refPIDs = theMap.keySet();
	Iterator it = refPIDs.iterator();
	String currentRefPID;
	while (it.hasNext()) {
	    currentRefPID = (String) it.next();
	    ConfigTrace.Trace("ConfigCheckerInfra", "Reference physicalid : " + currentRefPID);
	    ConfigTrace.Trace("ConfigCheckerInfra", "          children   : " + (StringList) theMap.get(currentRefPID));
	}
    }

    /**
     * get the list of good objects
     * @return
     */
    @Override
    public List<IConfigCheckerOutputData> getGoodObjects() {
	return listOfGoodObjects;
    }

    /**
     * get the list of corrupted objects
     * @return
     */
    @Override
    public List<IConfigCheckerOutputData> getCorruptedObjects() {
	return listOfCorruptedObjects;
    }

    /**
     * get wrong input data
     * @return
     */
    @Override
    public List<String> getWrongInputData() {
	return listOfWrongInputData;
    }

    /* ====================================================================
     *
     * Delegating calls to be defined by each checker 
     *
     * ====================================================================*/

    /**
     * Defined by each checker to add the attributes read on the references
     * @param selectClause
     */
    protected abstract void completeReferenceSelectClause(StringList selectClause);

    /**
     * Defined by each checker to add the attributes read on the instances
     * @param selectClause
     */
    protected abstract void completeInstanceSelectClause(StringList selectClause);

    /**
     * Defined by each checker to add the attributes read on the effectivities
     * @param selectClause
     */
    protected abstract void completeEffectivitySelectClause(StringList selectClause);

    /**
     * Defined by each checker on the checked objects
     * @return
     * @throws Exception
     */
    protected abstract boolean analyzeData() throws Exception;

    /**
     * Defined by each checker on the repaired objects, if in repair mode only
     */
    protected abstract boolean repairData() throws Exception;

    /**
     * process inputs, decide what to process for each checkers
     * inputs are sorted into references, ChangeActions, Models and Product Configurations
     * for owned objects and instances, their parent reference is processed
     * @param context
     * @param inputList
     * @return the list of root reference PIDs
     * @throws Exception
     */
    private List<String> processInputs(Context context, List<String> inputList) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "processInputs");

	listOfChangeActionPIDs = new ArrayList<String>();
	listOfModelPIDs = new ArrayList<String>();
	listOfProductConfigurationPIDs = new ArrayList<String>();
	Set<String> originalListOfRootPIDs = new HashSet<String>();
	listOfRootTypes = new HashSet<String>();

	IPLMDictionaryPublicFactory DicoFactory = new IPLMDictionaryPublicFactory();
	IPLMDictionaryPublicItf DicoTypes = DicoFactory.getDictionary();	

	try {
	    if (inputList != null && !inputList.isEmpty()) {			
		ConfigTrace.Trace("ConfigCheckerInfra", "Input list : " + inputList.toString());

		// eliminate duplicates
		Set<String> setOfInputObjects = new HashSet<String>(inputList);

		// read the inputs as business objects
		String[] inputPIDArray = setOfInputObjects.toArray(new String[0]);
		StringList selectBOClause = new StringList();
		selectBOClause.add("physicalid");
		selectBOClause.add("type");
		selectBOClause.add("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
		BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(context, inputPIDArray, selectBOClause);
		int listSize = dataList.size();
		ConfigTrace.Trace("ConfigCheckerInfra", "BOList.size : " + listSize);
		for (int i = 0; i < listSize; i++) {	    
		    BusinessObjectWithSelect data = (BusinessObjectWithSelect) dataList.getElement(i);

		    // process the physical id
		    String physicalid = data.getSelectData("physicalid");
		    if (physicalid != null && !physicalid.isEmpty()) {	
			ConfigTrace.Trace("ConfigCheckerInfra", "BO PID  : " + physicalid); 

			// process the type
			String boType = data.getSelectData("type");

			// process the owner reference of the object
			String boParentPID = data.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");

			ConfigTrace.Trace("ConfigCheckerInfra", "BO Type : " + boType);
			ConfigTrace.Trace("ConfigCheckerInfra", "BO Parent ref PID : " + boParentPID);
			if (boParentPID != null && !boParentPID.isEmpty()) originalListOfRootPIDs.add(boParentPID);
			else if (isKindOfType(context, boType, "Change Action")) listOfChangeActionPIDs.add(physicalid);
			else if (isKindOfType(context, boType, "Model")) listOfModelPIDs.add(physicalid);
			else if (isKindOfType(context, boType, "Product Configuration")) listOfProductConfigurationPIDs.add(physicalid);
			else {
			    originalListOfRootPIDs.add(physicalid);	    						
			    listOfRootTypes.add(boType);
			}

			setOfInputObjects.remove(physicalid);
		    }
		}

		if (setOfInputObjects.size() > 0) {
		    // the remaining inputs may be instances, find their parent references
		    String[] remainingInputPIDArray = setOfInputObjects.toArray(new String[0]);
		    StringList selectClause = new StringList();
		    selectClause.add("physicalid");
		    selectClause.add("from[VPMReference].physicalid");
		    selectClause.add("type");
		    RelationshipWithSelectList dataList2 = Relationship.getSelectRelationshipData(context, remainingInputPIDArray, selectClause);
		    int listSize2 = dataList2.size();
		    ConfigTrace.Trace("ConfigCheckerInfra", "RelList.size : " + listSize2);
		    for (int i = 0; i < listSize2; i++) {	    
			RelationshipWithSelect data = (RelationshipWithSelect) dataList2.getElement(i);

			// process the physical id
			String physicalid = data.getSelectData("physicalid");
			if (physicalid != null && !physicalid.isEmpty()) {
			    ConfigTrace.Trace("ConfigCheckerInfra", "Rel PID  : " + physicalid); 

			    // process the type
			    String relType = data.getSelectData("type");

			    // process the from data, which is the parent reference
			    String parentRefPID = data.getSelectData("from[VPMReference].physicalid");

			    ConfigTrace.Trace("ConfigCheckerInfra", "Rel Type : " + relType);
			    ConfigTrace.Trace("ConfigCheckerInfra", "Parent ref PID : " + parentRefPID);
			    if (parentRefPID != null && !parentRefPID.isEmpty()) originalListOfRootPIDs.add(parentRefPID);
			    setOfInputObjects.remove(physicalid);
			}
		    }

		    if (setOfInputObjects.size() > 0) {
			ConfigTrace.Trace("ConfigCheckerInfra", "WARNING - Invalid objects : " + setOfInputObjects.toString());
		    }
		}				
	    }
	} catch (Exception e) {
	    ConfigTrace.Trace("ConfigCheckerInfra", "ERROR : " + e.getMessage());
	    ConfigTrace.Trace("ConfigCheckerInfra", e);
	    throw e;
	} finally {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
	return new ArrayList<String>(originalListOfRootPIDs);
    }

    /**
     * Check if the type is kind of the given type
     * @param context
     * @param objectType
     * @param kindType
     * @return
     */
    public boolean isKindOfType(Context context, String objectType, String kindType) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "isKindOfType");

	boolean result = false;
	if (kindType != null && objectType != null) {	
	    result = DictType.isKindOfType(context, objectType, kindType);
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return result;
    }

    /**
     * check if the object is frozen, using ConfigurationGovernanceCommon found by reflection
     * @param context
     * @param objectPID
     * @return true if the object is frozen
     */
    public boolean isFrozen(Context context, String objectPID) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "isFrozen");

	// ConfigurationGovernanceCommon is looked up by reflection, FTR may not be installed
	Class governanceClass = Class.forName("com.lanvebex.enovia.configuration.modeler.ConfigurationGovernanceCommon");

	if (governanceClass == null) {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    throw new Exception("Class ConfigurationGovernanceCommon is not found, FTR may not be installed");
	}

	Method frozenMethod = governanceClass.getMethod("isFrozenState", Context.class, String.class);
	if (frozenMethod == null) {
	    ConfigTrace.TraceOut("ConfigCheckerInfra");
	    throw new Exception("Method ConfigurationGovernanceCommon.isFrozenState() is not found, FTR may not be installed");
	}

	boolean result = (Boolean) frozenMethod.invoke(null, this.context, objectPID);
	ConfigTrace.Trace("ConfigCheckerInfra", "Object : " + objectPID + " is frozen : " + result);

	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return result;
    }

    /**
     * process inputs as list of Instances, used in Set Effectivity Recovery use case
     * @param context
     * @param inputList
     * @throws Exception
     */
    private void processInputsInstances(Context context, List<String> inputList) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "processInputsInstances");
	ConfigTrace.TraceIn("AlwaysTraceOut", "Query instances");
	boolean hasIRPCInstances = false;

	//  find the instances
	String[] instPIDArray = inputList.toArray(new String[0]);

	// get the selectClause for the expand
	StringList selectClause = new StringList();
	selectClause.add("physicalid");
	selectClause.add("type");
	selectClause.add("from.physicalid");
	selectClause.add("to.physicalid");
	selectClause.add("attribute[PLMInstance.V_hasConfigEffectivity]");
	selectClause.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
	selectClause.add("attribute[PLMInstance.PLM_ExternalID]");
	// ER attributes
	selectClause.add("interface[Effectivity Framework]");
	selectClause.add("attribute[Effectivity Compiled Form]");
	selectClause.add("attribute[Effectivity Expression Binary]");
	selectClause.add("attribute[Effectivity Ordered Criteria Dictionary]");
	selectClause.add("attribute[Effectivity Ordered Criteria]");
	selectClause.add("attribute[Effectivity Ordered Impacting Criteria]");
	selectClause.add("attribute[PLM_ExternalID]");
	selectClause.add("name");
	selectClause.add("owner");
	selectClause.add("organization");
	selectClause.add("project");
	selectClause.add("reserved");
	selectClause.add("reservedby");
	// unified attributes
	selectClause.add("interface[UnifiedEffectivity]");
	selectClause.add("attribute[UnifiedEffectivity.EffCompiledForm]");
	selectClause.add("attribute[UnifiedEffectivity.EffImpactingCriteria]");
	selectClause.add("attribute[UnifiedEffectivity.EffectivityFamilyID]");
	selectClause.add("attribute[UnifiedEffectivity.EffectivityDerivedFrom]");
	// unified effectivity info slot
	selectClause.add("frommid[UnifiedEffectivityInfo].physicalid");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCouplePID]");
	// EvolutionEffectivity
	selectClause.add("frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
	// VariantEffectivity
	selectClause.add("frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]");
	selectClause.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
	// CFGExpressionCriteria select
	selectClause.add("frommid[EffectivityExprCriteria].attribute[EffectivityExprCriteria.TargetPID]");

	// read the instances
	RelationshipWithSelectList listOfRelBO = Relationship.getSelectRelationshipData(context, instPIDArray, selectClause);

	int nbInstances = listOfRelBO.size(); 
	ConfigTrace.Trace("ConfigCheckerInfra", "number of instances : " + nbInstances);

	// for all found instances
	for (int i = 0; i < nbInstances; i++) {
	    RelationshipWithSelect instRelBO = (RelationshipWithSelect) listOfRelBO.getElement(i);

	    String instPID = instRelBO.getSelectData("physicalid");
	    String instType = instRelBO.getSelectData("type");
	    String refFromPID = instRelBO.getSelectData("from.physicalid");
	    String refToPID = instRelBO.getSelectData("to.physicalid");
	    // IRPC attributes
	    String instHasEffectivity = instRelBO.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
	    String instEffectivityCompiledForm = instRelBO.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
	    StringList listOfExternalID = instRelBO.getSelectDataList("attribute[PLMInstance.PLM_ExternalID]");
	    String instExternalID = "";
	    if (listOfExternalID != null && listOfExternalID.size() > 0) instExternalID = listOfExternalID.get(0);
	    // ER attributes
	    String interfaceEREf = instRelBO.getSelectData("interface[Effectivity Framework]");
	    String compiledFormER = instRelBO.getSelectData("attribute[Effectivity Compiled Form]");
	    String expressionBinaryER = instRelBO.getSelectData("attribute[Effectivity Expression Binary]");
	    String orderedCriteriaDictER = instRelBO.getSelectData("attribute[Effectivity Ordered Criteria Dictionary]");
	    String orderedCriteriaER = instRelBO.getSelectData("attribute[Effectivity Ordered Criteria]");
	    String impactedCriteriaER = instRelBO.getSelectData("attribute[Effectivity Ordered Impacting Criteria]");
	    String externalIDER = instRelBO.getSelectData("attribute[PLM_ExternalID]");
	    String ownerPID = instRelBO.getSelectData("owner");
	    String organizationPID = instRelBO.getSelectData("organization");
	    String projectPID = instRelBO.getSelectData("project");
	    String reservedSt = instRelBO.getSelectData("reserved");
	    String reservedBySt = instRelBO.getSelectData("reservedby");

	    // unified attributes
	    String interfaceUnifiedInt = instRelBO.getSelectData("interface[UnifiedEffectivity]");
	    String compiledFormUnified = instRelBO.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
	    String impactCritUnified = instRelBO.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]");
	    String familyIdUnified = instRelBO.getSelectData("attribute[UnifiedEffectivity.EffectivityFamilyID]");
	    String derivedFromUnified = instRelBO.getSelectData("attribute[UnifiedEffectivity.EffectivityDerivedFrom]");
	    // unified attributes on expression
	    StringList listOfFrommidPIDIdF0 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].physicalid");
	    StringList listOfFrommidPIDIdF1 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCouplePID]"); 
	    StringList listOfFrommidPIDIdF2 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]");
	    StringList listOfFrommidPIDIdF3 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
	    StringList listOfFrommidPIDIdF4 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
	    StringList listOfFrommidPIDIdF5 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
	    StringList listOfFrommidPIDIdF6 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]");
	    StringList listOfFrommidPIDIdF7 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]");
	    StringList listOfFrommidPIDIdF8 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]");
	    StringList listOfFrommidPIDIdF9 = instRelBO.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");

	    // unified attributes on CFGExpressionCriteria
	    StringList listOfFrommidPIDIdF10 = instRelBO.getSelectDataList("frommid[EffectivityExprCriteria].attribute[EffectivityExprCriteria.TargetPID]");

	    if (instPID != null && !instPID.isEmpty() && instType != null && !instType.isEmpty()) {
		// process the reference and the instances
		listOfRefPIDsFromInputInst.add(refFromPID);
		listOfRefPIDsFromInputInst.add(refToPID);

		// store the instances per parent reference
		StringList listOfInstancePIDs = (StringList) listOfChildrenInstancesPerReference.get(refFromPID);
		if (listOfInstancePIDs == null) {
		    listOfInstancePIDs = new StringList();
		    listOfChildrenInstancesPerReference.put(refFromPID, listOfInstancePIDs);
		}
		if (listOfInstancePIDs.contains(instPID) == false) listOfInstancePIDs.add(instPID);

		if (interfaceUnifiedInt!= null && !interfaceUnifiedInt.isEmpty() && interfaceUnifiedInt.equalsIgnoreCase("TRUE")) {
		    String localInstanceExternalID = instExternalID;
		    if (localInstanceExternalID == null || localInstanceExternalID.isEmpty()) {
			// if the ExternalID of the Instance is not set, we use the PLM_ExternalID attribute instead
			localInstanceExternalID = externalIDER;
		    }
		    ConfigTrace.Trace("ConfigCheckerInfra", "physical id     : " + instPID);
		    ConfigTrace.Trace("ConfigCheckerInfra", "type            : " + instType);
		    ConfigTrace.Trace("ConfigCheckerInfra", "name            : " + localInstanceExternalID);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   UNIFIEDINT         : " + interfaceUnifiedInt);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   COMPFORMUNIFIED    : " + compiledFormUnified);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   IMPACTCRITUNIFIED  : " + impactCritUnified);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   FAMILYIDUNIFIED    : " + familyIdUnified);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   DERIVEDFROMUNIFIED : " + derivedFromUnified);		    

		    HashMap instMap = new HashMap();
		    instMap.put("physicalid", instPID);
		    instMap.put("type", instType);
		    instMap.put("attribute[PLMInstance.PLM_ExternalID]", localInstanceExternalID);

		    // unified attributes of instance
		    instMap.put("interface[UnifiedEffectivity]", interfaceUnifiedInt);
		    instMap.put("attribute[UnifiedEffectivity.EffCompiledForm]", compiledFormUnified);
		    instMap.put("attribute[UnifiedEffectivity.EffImpactingCriteria]", impactCritUnified);
		    instMap.put("attribute[UnifiedEffectivity.EffectivityFamilyID]", familyIdUnified);
		    instMap.put("attribute[UnifiedEffectivity.EffectivityDerivedFrom]", derivedFromUnified);

		    // unified attributes on CFGExpressionCriteria
		    instMap.put("frommid[EffectivityExprCriteria].attribute[EffectivityExprCriteria.TargetPID]", this.convertStringListToString(listOfFrommidPIDIdF10));

		    // unified attributes on EvolutionVariantCoupleInfo slot
		    instMap.put("frommid[UnifiedEffectivityInfo].physicalid", this.convertStringListToString(listOfFrommidPIDIdF0));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCouplePID]", this.convertStringListToString(listOfFrommidPIDIdF1)); 

		    // unified attributes evolution expression
		    instMap.put("frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]", this.convertStringListToString(listOfFrommidPIDIdF2));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]", this.convertStringListToString(listOfFrommidPIDIdF3));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]", this.convertStringListToString(listOfFrommidPIDIdF4));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]", this.convertStringListToString(listOfFrommidPIDIdF5));

		    // unified attributes variant expression
		    instMap.put("frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]", this.convertStringListToString(listOfFrommidPIDIdF6));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]", this.convertStringListToString(listOfFrommidPIDIdF7));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]", this.convertStringListToString(listOfFrommidPIDIdF8));
		    instMap.put("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]", this.convertStringListToString(listOfFrommidPIDIdF9));

		    instMap.put("from.physicalid", refFromPID);
		    instMap.put("to.physicalid", refToPID);
		    // Check if it is an IRPC or Unified instance
		    instMap.put("isIRPC", "FALSE");
		    instMap.put("isUNIFIED", "TRUE");

		    instMap.put("owner", ownerPID);
		    instMap.put("organization", organizationPID);
		    instMap.put("project", projectPID);
		    instMap.put("reserved", reservedSt);
		    instMap.put("reservedby", reservedBySt);

		    listOfInstances.put(instPID, instMap);
		}
		else if (instHasEffectivity != null && !instHasEffectivity.isEmpty()) {
		    ConfigTrace.Trace("ConfigCheckerInfra", "physical id     : " + instPID);
		    ConfigTrace.Trace("ConfigCheckerInfra", "type            : " + instType);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   IRPC INSTHASEFF       : " + instHasEffectivity);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   IRPC INSTCOMPILEDFORM : " + instEffectivityCompiledForm);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   IRPC INSTEXTERNALID   : " + instExternalID);

		    HashMap instMap = new HashMap();
		    instMap.put("physicalid", instPID);
		    instMap.put("type", instType);
		    instMap.put("attribute[PLMInstance.V_hasConfigEffectivity]", instHasEffectivity);
		    instMap.put("attribute[PLMInstance.V_EffectivityCompiledForm]", instEffectivityCompiledForm);
		    instMap.put("attribute[PLMInstance.PLM_ExternalID]", instExternalID);
		    instMap.put("from.physicalid", refFromPID);
		    instMap.put("to.physicalid", refToPID);
		    // Check if it is an IRPC or Unified instance
		    instMap.put("isIRPC", "TRUE");
		    instMap.put("isUNIFIED", "FALSE");

		    instMap.put("owner", ownerPID);
		    instMap.put("organization", organizationPID);
		    instMap.put("project", projectPID);
		    instMap.put("reserved", reservedSt);
		    instMap.put("reservedby", reservedBySt);

		    listOfInstances.put(instPID, instMap);
		    hasIRPCInstances = true;
		} else {
		    ConfigTrace.Trace("ConfigCheckerInfra", "physical id     : " + instPID);
		    ConfigTrace.Trace("ConfigCheckerInfra", "type            : " + instType);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTINT          : " + interfaceEREf);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTCOMPILEDFORM : " + compiledFormER);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTBINARYEXPR   : " + expressionBinaryER);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTORDDICCRIT   : " + orderedCriteriaDictER);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTORDCRIT      : " + orderedCriteriaER);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTORDIMPCRIT   : " + impactedCriteriaER);
		    ConfigTrace.Trace("ConfigCheckerInfra", "   ER ERINSTNAME         : " + externalIDER);

		    HashMap instMap = new HashMap();
		    instMap.put("physicalid", instPID);
		    instMap.put("type", instType);
		    instMap.put("interface[Effectivity Framework]", interfaceEREf);
		    instMap.put("attribute[Effectivity Compiled Form]", compiledFormER);
		    instMap.put("attribute[Effectivity Expression Binary]", expressionBinaryER);
		    instMap.put("attribute[Effectivity Ordered Criteria Dictionary]", orderedCriteriaDictER);
		    instMap.put("attribute[Effectivity Ordered Criteria]", orderedCriteriaER);
		    instMap.put("attribute[Effectivity Ordered Impacting Criteria]", impactedCriteriaER);
		    instMap.put("attribute[PLMInstance.PLM_ExternalID]", externalIDER);
		    instMap.put("from.physicalid", refFromPID);
		    instMap.put("to.physicalid", refToPID);
		    // Check if it is an IRPC or Unified instance
		    instMap.put("isIRPC", "FALSE");
		    instMap.put("isUNIFIED", "FALSE");
		    // the ER instance carries its own expression, register it as an effectivity
		    if(interfaceEREf.equals("TRUE")) {
			instMap.put("attribute[PLMInstance.V_hasConfigEffectivity]", "TRUE");
			instMap.put("effectivityPID1", instPID);

			HashMap effMap = new HashMap();
			effMap.put("physicalid", instPID);
			effMap.put("attribute[VPMCfgCoreExpression.V_Expression]", expressionBinaryER);
			listOfEffectivities.put(instPID, effMap);

			int nbFacets = 1;

			// store impacting criteria as Expression criteria
			ArrayList<String> listOfTargetIC = convertStringToList(impactedCriteriaER);
			for (int index=0; index < listOfTargetIC.size(); index ++) {
			    String attrIndex = "" + nbFacets;
			    String criteriaPID = listOfTargetIC.get(index);
			    effMap.put("pointedImpactingCriteria" + attrIndex, criteriaPID);
			    effMap.put("pointedAppIndex" + attrIndex, attrIndex);
			    nbFacets++;
			}

			ArrayList<String> listOfTargetCriteria = convertStringToList(orderedCriteriaDictER);
			for (int index=0; index < listOfTargetCriteria.size(); index++) {
			    String attrIndex = "" + nbFacets;
			    String criteriaPID = listOfTargetCriteria.get(index);
			    effMap.put("pointedCriteria" + attrIndex, criteriaPID);
			    effMap.put("pointedAppIndex" + attrIndex, attrIndex);
			    nbFacets++;
			}

			ArrayList<String> listOfTargetModels = convertStringToList(orderedCriteriaER);
			for (int index=0; index < listOfTargetModels.size(); index++) {
			    String attrIndex = "" + nbFacets;
			    String modelPID = listOfTargetModels.get(index);
			    effMap.put("pointedModel" + attrIndex, modelPID);
			    effMap.put("pointedAppIndex" + attrIndex, attrIndex);
			    nbFacets++;
			}
		    } else {
			instMap.put("attribute[PLMInstance.V_hasConfigEffectivity]", "FALSE");
		    }

		    instMap.put("owner", ownerPID);
		    instMap.put("organization", organizationPID);
		    instMap.put("project", projectPID);
		    instMap.put("reserved", reservedSt);
		    instMap.put("reservedby", reservedBySt);

		    listOfInstances.put(instPID, instMap);
		}
	    }
	}

	// for IRPC instances we also need to read the effectivities
	if (hasIRPCInstances == true) {
	    ConfigTrace.Trace("ConfigCheckerInfra", "toolName : " + toolName);

	    if (!toolName.equals("ConfigFindFiltrablesChecker")) {	    
		this.context = context;
		navigateFromInstancesToEffectivities();
		readEffectivities();
		navigateFromEffectivitiesToInstances();
	    }
	}

	// clear input data since we got instances instead
	listOfRootPIDs = new ArrayList<String>();
	listOfChangeActionPIDs = new ArrayList<String>();
	listOfModelPIDs = new ArrayList<String>();
	listOfProductConfigurationPIDs = new ArrayList<String>();

	readReferences(context, listOfRefPIDsFromInputInst);

	ConfigTrace.TraceOut("AlwaysTraceOut");
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Convert the string of PIDs into a list of strings
     * If a string has no PIDs => return an empty list
     * @param listOfPIDsString : string of PIDs separated by commas
     * @return
     * @throws Exception
     */
    private ArrayList<String> convertStringToList(String listOfPIDsString) throws Exception {
	ArrayList<String> listOfPIDs = new ArrayList<String>();
	if (listOfPIDsString != null && !listOfPIDsString.isEmpty()) {
	    String[] tempArray = listOfPIDsString.split(",");
	    for(String currentPID:tempArray) {
		listOfPIDs.add(currentPID);
	    }
	}
	return listOfPIDs;
    }

    /**
     * Join the list of PIDs into a string of PIDs separated by commas
     * If the list has no PIDs => return an empty string
     * @param listOfPIDs : list of PIDs
     * @return
     * @throws Exception
     */
    private String convertStringListToString(StringList listOfPIDs) throws Exception {
	String listOfPIDsString = "";
	if (listOfPIDs != null && listOfPIDs.size() > 0) {
	    for (int i = 0; i < listOfPIDs.size(); i++) {
		String currentPIDs = listOfPIDs.get(i);

		if (i > 0) {
		    listOfPIDsString = listOfPIDsString + ",";
		}
		listOfPIDsString = listOfPIDsString + currentPIDs;
	    }
	}
	return listOfPIDsString;
    }

    /**
     * Read the effectivity of the instances
     * @throws Exception
     */
    private void readEffectivities() throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "readEffectivities");

	// extract the effectivity PIDs from the instances
	ArrayList<String> listOfEffPIDs = new ArrayList<String>();
	Set<String> instances = listOfInstances.keySet();
	Iterator it = instances.iterator();
	while (it.hasNext()) {
	    String instancePID = (String) it.next();	    
	    HashMap instMap = (HashMap) listOfInstances.get(instancePID);
	    if (instMap != null && instMap.size() > 0) {
		String isIRPCAsString = (String) instMap.get("effectivityPID1");
		if (isIRPCAsString != null && !isIRPCAsString.isEmpty()) {
		    ConfigTrace.Trace("ConfigCheckerInfra", "the instance " + instancePID + " has the effectivity : " + isIRPCAsString);
		    listOfEffPIDs.add(isIRPCAsString);
		}
	    }	
	}

	// retrieve the attributes of the effectivities
	if (listOfEffPIDs.size() > 0) {
	    String[] effPIDArray = listOfEffPIDs.toArray(new String[0]);
	    StringList effSelClause = getEffectivitySelectClause();
	    int effectivitySelClauseSize = effSelClause.size();
	    StringList selectBOClause = new StringList();
	    selectBOClause.addAll(effSelClause);

	    BusinessObjectWithSelectList listOfEffBO = BusinessObject.getSelectBusinessObjectData(context, effPIDArray, selectBOClause);
	    int nbEffectivities = listOfEffBO.size(); 
	    ConfigTrace.Trace("ConfigCheckerInfra", "BOList.size : " + nbEffectivities);

	    // for all found effectivities
	    for (int i = 0; i < nbEffectivities; i++) {
		BusinessObjectWithSelect effBO = (BusinessObjectWithSelect) listOfEffBO.getElement(i);
		String currentEffectivityPID = null;
		ConfigTrace.Trace("ConfigCheckerInfra", "");
		HashMap effValues = new HashMap(effectivitySelClauseSize);

		// Get the attribute name
		for (int attrIndex = 0; attrIndex < effectivitySelClauseSize; attrIndex++) {
		    String effAttributeName = effSelClause.get(attrIndex);
		    StringList attrValues = effBO.getSelectDataList(effAttributeName);
		    if (attrValues != null && attrValues.size() == 1) {
			String attrValue = attrValues.get(0);
			ConfigTrace.Trace("ConfigCheckerInfra", "      effAttrName : " + effAttributeName + "   value : " + attrValue);						
			effValues.put(effAttributeName, attrValue);

			// retrieve the physical id (which is the key) of the Effectivity
			if (effAttributeName.equals("physicalid")) {
			    currentEffectivityPID = attrValue;
			}
		    }	
		}
		listOfEffectivities.put(currentEffectivityPID, effValues);
	    }
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Read the VPMReference(s)
     * @param context  => context
     * @param listOfRefPIDsFromInputInst  => list of reference PIDs to read
     * @return the map of all read references
     * @throws Exception 
     */
    public HashMap readReferences(Context context, HashSet<String> listOfRefPIDsFromInputInst) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "readReferences"); 
	// get the selectClause for the expand
	String[] rootRefArray = listOfRefPIDsFromInputInst.toArray(new String[0]);
	StringList selectClause = new StringList();
	selectClause.addAll(getReferenceSelectClause());
	// the real name is read below
	selectClause.add("name");

	BusinessObjectWithSelectList listOfRefBO = BusinessObject.getSelectBusinessObjectData(context, rootRefArray, selectClause, false);
	ConfigTrace.Trace("ConfigCheckerInfra", "listOfRefBO.size : " + listOfRefBO.size());
	BusinessObjectWithSelectItr itRefBO = new BusinessObjectWithSelectItr(listOfRefBO);

	// for all found references
	while (itRefBO.next()) {
	    BusinessObjectWithSelect refBO = itRefBO.obj();
	    String currentReferencePID = null;
	    StringList refPIDSL = refBO.getSelectDataList("physicalid");
	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "");
	    ConfigTrace.Trace("ConfigCheckerInfra", "New reference PID : " + refPIDSL);
	    if (refPIDSL != null && refPIDSL.size() == 1) {
		currentReferencePID = refPIDSL.get(0);
		ConfigTrace.Trace("ConfigCheckerInfra", "currentReferencePID : " + currentReferencePID);

		// process the data of the current reference										
		StringList refDataSelectClause = getReferenceSelectClause();			
		int refDataSize = refDataSelectClause.size();
		HashMap refValues = new HashMap(refDataSize);
		for (int refDataIndex = 0; refDataIndex < refDataSize; refDataIndex++) {

		    // Get the attribute name			
		    String refAttributeName = refDataSelectClause.get(refDataIndex);
		    StringList attrValues = refBO.getSelectDataList(refAttributeName);

		    ConfigTrace.Trace("ConfigCheckerInfra", "Ref Attr name : " + refAttributeName + "  values : " + attrValues);
		    // paths can be a list of path elements => in this case, retrieve the model id from each of them
		    if (attrValues != null && refAttributeName.equals("paths[Configuration Context].path.element[0]")) {
			String modelLogicalIdList = "";
			int nbPaths = attrValues.size();
			for (int pathIdx = 0; pathIdx < nbPaths; pathIdx++) {
			    String pathId = attrValues.get(pathIdx);
			    if (pathId != null && !pathId.isEmpty()) {
				String[] pathSplitted = pathId.split(",");
				if (pathSplitted != null && pathSplitted.length > 2) {
				    String modelLogicalID = pathSplitted[2];
				    ConfigTrace.Trace("ConfigCheckerInfra", "      Model found via path : " + modelLogicalID);						
				    modelLogicalIdList = modelLogicalIdList + modelLogicalID;
				    if (pathIdx < nbPaths-1) {
					modelLogicalIdList = modelLogicalIdList + ",";
				    }
				}
			    }
			}
			refValues.put(refAttributeName, modelLogicalIdList);

		    } else if (attrValues != null) {
			// save the found values
			int nbAttrValues  = attrValues.size();

			// if we have only one value, store it, else store the values separated by commas
			if (nbAttrValues == 1) {
			    String attrValue = attrValues.get(0);
			    if (attrValue != null && !attrValue.isEmpty()) {
				refValues.put(refAttributeName, attrValue);
			    }
			} else if (nbAttrValues > 1){
			    String attrValue = "";
			    for (int i = 0; i < nbAttrValues; i++) {
				String currentValue = attrValues.get(i);
				if (currentValue != null && !currentValue.isEmpty()) {
				    attrValue = attrValue + currentValue;
				    if (i < nbAttrValues-1) {
					attrValue = attrValue + ",";
				    }
				}
			    }
			    refValues.put(refAttributeName, attrValue);
			}						
		    }
		}
		// we get the real name
		refValues.put("attribute[PLMEntity.PLM_ExternalID]", refBO.getSelectData("name"));
		// populate the map
		listOfReferences.put(currentReferencePID, refValues);
	    }
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return listOfReferences;
    }

    /**
     * Handles creation of single JSONArray containing List of JSONObject
     * @param listOfCorruptions  list of output data to format
     * @param sizeOfList : number of items of the list to format
     * @return
     */
    protected JsonArrayBuilder formatConfigCheckerOutputDataArraybuilder(List<IConfigCheckerOutputData> listOfCorruptions, int sizeOfList) {
	JsonArrayBuilder jArrBuilder = Json.createArrayBuilder();
	for (int i = 0; i < sizeOfList; i++) {
	    jArrBuilder.add(listOfCorruptions.get(i).getJsonOutput());
	}

	return jArrBuilder;
    }

    private class referenceIdentifier {
	public String PID = null;
	public String Type = null;
    }

    /**
     * Retrieve all the instances behind a Configurable Reference, level by level
     * 
     * @param context          the user session
     * @param inputPID            physical id of the Configurable reference
     * @param configurableRefType type of the Configurable reference
     * @param listOfRefPIDs       (out) physical ids of the found instances
     * @throws Exception 
     */
    private void getInstancesFromReference(Context context, String inputPID, String configurableRefType, HashSet<String> listOfRefPIDs) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "getInstancesFromReference");
	ConfigTrace.Trace("ConfigCheckerInfra", "referencePID  : " + inputPID);
	ConfigTrace.Trace("ConfigCheckerInfra", "referenceType : " + configurableRefType);

	List<referenceIdentifier> referenceIdList = new ArrayList<referenceIdentifier>();
	referenceIdentifier rootRefId = new referenceIdentifier();
	rootRefId.PID = inputPID;
	rootRefId.Type = configurableRefType;
	referenceIdList.add(rootRefId);

	while (referenceIdList != null && referenceIdList.size() > 0) {
	    referenceIdList = expandReferences(context, referenceIdList, listOfRefPIDs);
	}
	ConfigTrace.TraceOut("ConfigCheckerInfra");
    }

    /**
     * Expand all the references
     * First expand them using instance connections
     * Second navigate to level 1 references
     * Return the list of detected references for the next level
     * 
     * @param context the user session
     * @param configurableRefIdList
     * @param listOfRefPIDs (out) physical ids of the found instances
     * @throws Exception 
     */
    private List<referenceIdentifier> expandReferences(Context context, List<referenceIdentifier> configurableRefIdList, HashSet<String> listOfRefPIDs) throws Exception {
	ConfigTrace.TraceIn("ConfigCheckerInfra", "expandReferences");
	List<referenceIdentifier> level1ReferenceIdList = new ArrayList<referenceIdentifier>(); 

	int nbOfInputReferences = configurableRefIdList.size();
	for (int i = 0; i < nbOfInputReferences; i++) {
	    referenceIdentifier rootRef = configurableRefIdList.get(i);

	    List<String> configurableInstanceList = TypeServices.getListOfIRPCFilterableInstanceTypesFromConfigurableReference(context, rootRef.Type);
	    if (configurableInstanceList == null) configurableInstanceList = new ArrayList<String>();
	    List<String> configurableERInstanceList = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context, rootRef.Type);
	    if (configurableERInstanceList != null && configurableERInstanceList.size() > 0) {
		// add the two lists => we will get the instances through a single expand
		configurableInstanceList.addAll(configurableERInstanceList);
	    }

	    ConfigTrace.Trace("ConfigCheckerInfra", "listOfFilterableInstanceTypes : " + configurableInstanceList);

	    if (configurableInstanceList.size() > 0) {
		// Get the select clause
		StringList selectBOClause = new StringList();
		for (String instanceType:configurableInstanceList) {
		    selectBOClause.add("from[" + instanceType + "].physicalid");
		    selectBOClause.add("from[" + instanceType + "].to.physicalid");
		    selectBOClause.add("from[" + instanceType + "].to.type");
		}

		BusinessObjectWithSelectList resultAttr = BusinessObject.getSelectBusinessObjectData(context, new String[]{rootRef.PID}, selectBOClause);

		int nbResultAttr = resultAttr.size();
		for (int j = 0; j < nbResultAttr; j++) {
		    BusinessObjectWithSelect bwsResultAttr = (BusinessObjectWithSelect) resultAttr.getElement(j);

		    // loop on all possible relationship types
		    for (String instanceType:configurableInstanceList) {
			// process the physical ids of the instances
			StringList instanceAttr = bwsResultAttr.getSelectDataList("from[" + instanceType + "].physicalid");

			if (instanceAttr != null && !instanceAttr.isEmpty()) {
			    int nbAttrItems = instanceAttr.size();
			    for (int k = 0; k < nbAttrItems; k++) {
				String instancePID = instanceAttr.get(k);
				ConfigTrace.Trace("ConfigCheckerInfra", "found an instance PID : " + instancePID);

				// collect the instance
				listOfRefPIDs.add(instancePID);
			    }
			}

			// process the physical ids and the types of the references
			StringList refAttr = bwsResultAttr.getSelectDataList("from[" + instanceType + "].to.physicalid");
			StringList refTypeAtr = bwsResultAttr.getSelectDataList("from[" + instanceType + "].to.type");

			if (refAttr != null && !refAttr.isEmpty() && refTypeAtr != null && !refTypeAtr.isEmpty()) {
			    if (refAttr.size() == refTypeAtr.size()) {
				for (int k = 0; k < refAttr.size(); k++) {
				    String refPID = refAttr.get(k);
				    String refTypeAtrValue = refTypeAtr.get(k);
				    ConfigTrace.Trace("ConfigCheckerInfra", "found a level 1 reference : " + refPID + " " + refTypeAtrValue);

				    referenceIdentifier newRef = new referenceIdentifier();
				    newRef.PID = refPID;
				    newRef.Type = refTypeAtrValue;
				    level1ReferenceIdList.add(newRef);
				}
			    }
			}
		    }
		}
	    }
	}

	ConfigTrace.TraceOut("ConfigCheckerInfra");
	return level1ReferenceIdList;
    }
}
