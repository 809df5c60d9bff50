/*
 * Classifies the configuration effectivity of each child instance of the loaded references and
 * writes the result as text, CSV and JSON reports, in simulation only. analyzeData first sends
 * every non-empty compiled effectivity binary to the expression services in one batch call, which
 * returns their domain and operator details. It then walks each reference's child instances,
 * derives a domain label, a kind label and operator counts for each, increments at most one
 * per-domain counter, and appends one row to listOfGoodObjects. createReports and
 * createJsonReports only read those counters and rows, so they give meaningful output only after
 * analyzeData has run. repairData always throws.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class ConfigEffectivityAnalysisChecker 
extends ConfigCheckerBase

{	
    /**
     * Trace channel name shared by every TraceIn, Trace and TraceOut call in this class.
     */
    private final static String LOGGER = "ConfigCheckerTools";	
	
	/* #######################################################  
	*******************     ATTRIBUTES     *********************
	##########################################################*/
	private int  nbInstWithEvolutionEff             = 0;
	/**
	 * These counters start at zero and are changed only in analyzeData, which adds one to at most
	 * one of them per instance. They are never reset, so a second analyzeData run on the same
	 * object adds to the first run's totals.
	 */
	private int  nbInstWithVariantEff               = 0;
	private int  nbInstWithEvolutionAndVariantEff   = 0;
	private int  nbInstWithConfigChangeEff          = 0;
	private int  nbInstWithNoEffectivity            = 0;
	private int  nbInstWithEngActivationEff         = 0;
	private int  nbInstWithDesignerWorkSpaceEff     = 0;

	
	/* #######################################################  
	********************     CONSTRUCTOR     *******************
	##########################################################*/
	public ConfigEffectivityAnalysisChecker() 
			throws Exception
	{
		super("ConfigEffectivityAnalysisChecker");

		ConfigTrace.TraceIn( LOGGER, "ConfigEffectivityAnalysisChecker");
		
		// Adds both navigation directions between instances and effectivities to the inherited
		// navigationDirections list; this is the only setting the checker changes at construction.
		navigationDirections.add(CfgEffectivityNavigation.CFG_FROMINSTANCESTOEFFECTIVITIES);
		navigationDirections.add(CfgEffectivityNavigation.CFG_FROMEFFECTIVITIESTOINSTANCES);
		
		ConfigTrace.TraceOut(LOGGER);
	}

	/* #######################################################  
	********************     API METHODS     ******************
	##########################################################*/

	/**
	 * Analyze the data
	 */
	@Override
	protected boolean 
	analyzeData()
			throws Exception
	{
		ConfigTrace.TraceIn( LOGGER, "analyzeData");

		// Stays true because no branch below sets it to false; failures surface as exceptions
		// instead.
		boolean isSuccessful = true;
		
		// A failure to create eServices is thrown from here with its cause.
		IConfigExpressionServices eServices = getExpressionServices();
		
		// Prepare details for binaries
		List<String>                            allBinaries             = new ArrayList<String>();
		// Filled by the single batch call below and keyed by the compiled binary string itself,
		// since each instance later looks up its own binary in it.
		Map<String,IConfigExpressionServices.DomainsAndOperatorsFromBinary> allBinariesDetailsPerId = null;
		
		// Gathers the binaries of all loaded instances, not only those reached through a
		// reference. Null or empty binaries are left out and never sent to the service.
		for(HashMap<String, String> instanceInfo: this.listOfInstances.values() )
		{
			String binary = instanceInfo.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
			
			if ( binary != null && ! binary.isEmpty() )
				allBinaries.add(binary);
		}
		
		// One call covers all binaries instead of one call per instance; toArray with a sized
		// array returns the list contents as String[].
		allBinariesDetailsPerId = eServices.getDomainsAndOperatorsFromBinaries(allBinaries.toArray(new String[allBinaries.size()]));
		
		for(String referenceId : this.listOfReferences.keySet() )
		{
			// Empty for every row except a reference's last one, which gets a line separator so
			// that each reference's group of rows ends with an extra line break.
			String lineEnd = "";
			
			ConfigTrace.Trace(LOGGER, "Analyzing the reference : " + referenceId );
			
			HashMap<String, String> referenceInfo = this.listOfReferences.get(referenceId);
			String refPhysicale		= referenceInfo.get("physicalid");
			String refExtId		    = referenceInfo.get("attribute[PLMEntity.PLM_ExternalID]");
			String refType = referenceInfo.get("type");
			
		    // Child instance ids of this reference; each id is used below as a key into
		    // listOfInstances.
		    StringList listOfInstances = this.listOfChildrenInstancesPerReference.get(referenceId);

		    // A reference without children still yields exactly one row, carrying only its type,
		    // physical id and external id, blank instance columns, and a line separator as its
		    // line end.
		    if ( listOfInstances == null || listOfInstances.isEmpty() )
		    {
		        ConfigEffectivityAnalysisCheckerOutputObject goodObj = new ConfigEffectivityAnalysisCheckerOutputObject(refType,
					        																						refPhysicale,
					        																						refExtId,
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						"",
					        																						System.lineSeparator());
				this.listOfGoodObjects.add(goodObj);
				continue;
		    }
		    // 1-based position of the current child, compared with the list size below to detect
		    // the last one.
		    int nbInst = 0;
		    for (String instanceId : listOfInstances )
			{
				++nbInst;
				ConfigTrace.Trace(LOGGER, "Analyzing the instance " + instanceId + " of reference " + referenceId );

				HashMap<String, String>  instanceInfo = this.listOfInstances.get(instanceId);
				String instPhysicale			= instanceInfo.get("physicalid");
				String instType					= instanceInfo.get("type");
				String instExtId				= instanceInfo.get("attribute[PLMInstance.PLM_ExternalID]");
				String instHasEffectivity		= instanceInfo.get("attribute[PLMInstance.V_hasConfigEffectivity]");
				String binary					= instanceInfo.get("attribute[PLMInstance.V_EffectivityCompiledForm]");
				
				// Stays an empty list when the instance has no binary, which sends it to the No
				// Effectivity branch below.
				List<?> listOfDomains = new ArrayList<>();				
				if ( binary != null && ! binary.isEmpty() )
				{
					// Arrays.asList wraps the returned domain array so contains() can test for
					// each domain.
					listOfDomains = Arrays.asList(eServices.getValuatedDomainsFromBinary(binary,true));
				}
				String effortKind = "";
				String nbOfOr = "";
				String nbOfAnd = "";
				
				// A missing binary becomes an empty string, which is used both for the map lookup
				// and for the binary column of the row.
				binary = binary == null ? "" : binary;
				
				
				// binDetails is null when the batch result has no entry for this binary.
				IConfigExpressionServices.DomainsAndOperatorsFromBinary binDetails = allBinariesDetailsPerId.get(binary);
				// Kind and operator counts are filled only when details exist and the domains
				// include neither Engineering Activation nor History; otherwise all three columns
				// stay empty. If the details set neither domain flag, the kind stays empty but the
				// counts are still written.
				if ( binDetails != null && (!listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_ENGINEERING_ACTIVATION) ) && !listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_HISTORY))
				{
					boolean hasEvol = binDetails.hasEvolutionDomain;
					boolean hasVar = binDetails.hasVariantDomain;
					if (hasEvol && hasVar )
					{
						effortKind = "Mix Evolution And Variant";
					}
					else if ( hasEvol )
					{
						effortKind = "Pure Evolution";
					}
					else if ( hasVar )
					{
						effortKind = "Pure Variant";
					}
					// Operator counts from the batch details are converted to text for the output
					// row.
					nbOfOr = String.valueOf(binDetails.nbOfOrOperators);
					nbOfAnd = String.valueOf(binDetails.nbOfAndOperators);
				}
				String effortDomain = "";
				// An empty domain list, which covers every instance without a binary, counts as No
				// Effectivity.
				if ( listOfDomains != null && ! listOfDomains.isEmpty() )
				{
					// The checks run in priority order and only the first match counts, so each
					// instance increments at most one counter. For example, an instance whose
					// domains hold both config-change Evolution and Variant plus Engineering
					// Activation counts only as Evolution and Variant. A non-empty list that
					// matches none of the six domains leaves effortDomain empty and increments no
					// counter.
					if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) && listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)  )
					{
						effortDomain = "Evolution and Variant";
						this.nbInstWithEvolutionAndVariantEff++;
					}
					else if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) )
					{
						effortDomain = "Evolution";
						this.nbInstWithEvolutionEff++;
					}
					else if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) )
					{
						effortDomain = "Variant";
						this.nbInstWithVariantEff++;
					}
					else if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) )
					{
						effortDomain = "ConfigChange (Legacy Effectivity)";
						this.nbInstWithConfigChangeEff++;
					}
					else if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_ENGINEERING_ACTIVATION) )
					{	
						effortDomain = "Engineering Activation";	
						this.nbInstWithEngActivationEff++;
					}
					else if ( listOfDomains.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_HISTORY) )
					{	
						effortDomain = "DesignerWorkSpace (DWS)";	
						this.nbInstWithDesignerWorkSpaceEff++;
					}
				}
				else
				{
					effortDomain = "No Effectivity";
					this.nbInstWithNoEffectivity++;
				}
				ConfigTrace.Trace(LOGGER, "The instance " + instanceId + " has an effectivity from "+effortDomain+" domain."  );
				
				// For a reference with three children, nbInst reaches 3 only on the third child,
				// so only that row gets the line separator. lineEnd is never reset, but the last
				// child is always the final row of the reference.
				if ( listOfInstances.size() == nbInst )
				{
					lineEnd = System.lineSeparator();
				}
				
				// Every instance becomes a row in listOfGoodObjects; this checker flags nothing as
				// bad and only records what it found.
				ConfigEffectivityAnalysisCheckerOutputObject goodObj = new ConfigEffectivityAnalysisCheckerOutputObject(refType,
																						refPhysicale,
																						refExtId,
																						instType,
																						instPhysicale,
																						instExtId,
																						instHasEffectivity,
																						effortDomain,
																						effortKind,
																						nbOfOr,
																						nbOfAnd,
																						binary,
																						lineEnd);
				
				
				
				this.listOfGoodObjects.add(goodObj);
			}
		}
		return isSuccessful;
	}

	 /**
     * Initialize Expression servicez 
     * 
     * @return IConfigExpressionServices
     */
    private IConfigExpressionServices getExpressionServices() throws Exception
    {
    	// Strict mode follows whether decoupling is activated in the context, and the services are
    	// built against the XSD path the context provides.
    	IConfigExpressionServices eServices = null;
        try
        {
            boolean strictBvr = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
            String xsdFile = ConfigExpressionXMLServices.getXSDPath(context);
            eServices = ConfigServicesToolbox.getExpressionServices(context, xsdFile, strictBvr);
        }
        catch (Exception e)
        {
            // The failure is traced and rethrown unchanged, so analyzeData stops before producing
            // any row or counter.
            ConfigTrace.Trace(LOGGER, e);
            throw e;
        }
        return eServices;
    }
	
	@Override
	protected boolean 
	repairData()
			throws Exception
	{
		// Repair is refused outright, so simulation mode is the only mode in which this tool
		// completes.
		throw new Exception("Repair mode is not available for this checker tool. Only Simulation mode is available.");
	}

	/**
	 * The three select hooks add no column, so every attribute read in analyzeData must already be
	 * present in the loaded maps.
	 */
	@Override
	protected void 
	completeReferenceSelectClause(
		StringList iReferenceSelect)
	{
		ConfigTrace.TraceIn( LOGGER, "completeReferenceSelectClause");
		
		// Nothing to do
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	protected void 
	completeInstanceSelectClause(
		StringList iInstanceSelect)
	{
		ConfigTrace.TraceIn( LOGGER, "completeInstanceSelectClause");
		
		// Nothing to do
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	protected void 
	completeEffectivitySelectClause(
		StringList iEffectivitySelect)
	{
		ConfigTrace.TraceIn( LOGGER, "completeEffectivitySelectClause");
		
		// Nothing to do
		
		ConfigTrace.TraceOut(LOGGER);
	}

	
	@Override
	public boolean 
	createReports()
			throws Exception
	{
		ConfigTrace.TraceIn(LOGGER, "createReports");

		boolean isSuccessful = true;

		// The text report is written and closed before the CSV report is opened; both use the same
		// directory and tool name.
		ConfigCheckerReport iSimulationReport = new ConfigCheckerReport(context,this.outputReportDirectory,this.toolName,"txt");

		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine(this.toolName);
		iSimulationReport.printLine(new Date().toString());
		// Any mode other than CFG_SIMULATION_MODE is printed as repair mode.
		if ( this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE )
		{
			iSimulationReport.printLine("simulation mode");
		}
		else
		{
			iSimulationReport.printLine("repair mode");
		}
		iSimulationReport.printLine("Execution time : " + this.executionTime );
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("--------------------------------------------------------------------------------");
		iSimulationReport.printEmptyLine();
		
		// These are sizes of the loaded maps, not row counts: a reference without children counts
		// once here and also yields one row.
		iSimulationReport.printLine("Number of references checked    : "+ listOfReferences.size());
		iSimulationReport.printLine("Number of instances checked     : "+ listOfInstances.size());
		iSimulationReport.printLine("Number of effectivities checked : "+ listOfEffectivities.size());
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("--------------------------------------------------------------------------------");
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("Detailed analysis of effectivites");
		iSimulationReport.printEmptyLine();
		// The counters are listed in the same priority order the classification uses; their sum
		// can be lower than the number of instance rows when an instance matches no known domain.
		iSimulationReport.printLine("Number of instances are having Evolution Effectivity                   : "+ this.nbInstWithEvolutionEff);
		iSimulationReport.printLine("Number of instances are having Variant Effectivity                     : "+ this.nbInstWithVariantEff);
		iSimulationReport.printLine("Number of instances are having both Evolution and Variant Effectivity  : "+ this.nbInstWithEvolutionAndVariantEff);
		iSimulationReport.printLine("Number of instances are having ConfigChange (Legacy Effectivity)       : "+ this.nbInstWithConfigChangeEff);
		iSimulationReport.printLine("Number of instances are having Engineering Activation Effectivity      : "+ this.nbInstWithEngActivationEff);
		iSimulationReport.printLine("Number of instances are having DesignerWorkSpace (DWS) Effectivity     : "+ this.nbInstWithDesignerWorkSpaceEff);
		iSimulationReport.printLine("Number of instances are having Empty or No Effectivity                 : "+ this.nbInstWithNoEffectivity);
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("--------------------------------------------------------------------------------");

		iSimulationReport.printLine("All the objects");
		iSimulationReport.printEmptyLine();
		// All rows, including those for child-less references, are printed in the order
		// analyzeData appended them.
		iSimulationReport.printList(this.listOfGoodObjects);
		iSimulationReport.printEmptyLine();
		iSimulationReport.printLine("--------------------------------------------------------------------------------");
		iSimulationReport.printEmptyLine();
		iSimulationReport.close();
		

		ConfigCheckerReport iCsvOutput = new ConfigCheckerReport(context,this.outputReportDirectory,this.toolName,"csv");
		// A default-constructed output object serves only to supply the CSV header line, which is
		// written before the rows.
		ConfigEffectivityAnalysisCheckerOutputObject obj = new ConfigEffectivityAnalysisCheckerOutputObject();
		iCsvOutput.printLine(obj.getCSVColumnsTitle());
		iCsvOutput.printList(this.listOfGoodObjects);
		iCsvOutput.close();
		
		ConfigTrace.TraceOut(LOGGER);
		return isSuccessful;
	}


	@Override
	public JsonObject 
	createJsonReports() 
			throws Exception 
	{
		ConfigTrace.TraceIn(LOGGER, "createJsonReports");
		
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

		// Statistics
		int nbgood = this.listOfGoodObjects.size();
		
		int nbReference 		= this.listOfReferences.size();
		int nbInstances 		= this.listOfInstances.size();
		int nbEffectivities 	= this.listOfEffectivities.size();
		
		// Global status
		Date date = new Date();  
		// Same pattern as the text report path: a local timestamp with milliseconds and a numeric
		// zone offset.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String strDate = formatter.format(date);

		jsonBuilder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(),toolName);
		jsonBuilder.add(ConfigCheckerOutpuEnum.DATE.getName(), strDate);
		// name() gives the enum constant identifier, not the wording printed in the text report.
		jsonBuilder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), this.toolMode.name() );
		jsonBuilder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), this.executionTime );
		
		// Statistics
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_REFERENCES_CHECKED.getName(), nbReference);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INSTANCES_CHECKED.getName(), nbInstances);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_EFFECTIVITIES_CHECKED.getName(), nbEffectivities);

		// The seven counter entries follow the same order as the text report.
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_EVOLUTION_EFF.getName(), this.nbInstWithEvolutionEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_VARIANT_EFFECTIVITY.getName(), this.nbInstWithVariantEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_EVOLUTION_AND_VARIANT.getName(), this.nbInstWithEvolutionAndVariantEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_CONFIG_CHANGE.getName(), this.nbInstWithConfigChangeEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_ENGINEERING_ACTIVATION_EFFECTIVITY.getName(), this.nbInstWithEngActivationEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_DWS_EFF.getName(), this.nbInstWithDesignerWorkSpaceEff);
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_INST_WITH_EMPTY_OR_NO_EFFECTIVITY.getName(), this.nbInstWithNoEffectivity);

		// List of OK objects
		jsonBuilder.add(ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_CHECKED.getName(), nbgood );
		// nbgood counts one row per instance plus one per reference without children. The objects
		// array is added only when there is at least one row; with none, NUMBER_OF_OBJECTS_CHECKED
		// is 0 and the OBJECTS_CHECKED key is absent.
		if ( nbgood > 0 )
		{
			JsonArrayBuilder jsonOKBuilder 		= formatConfigCheckerOutputDataArraybuilder(this.listOfGoodObjects,nbgood);
			jsonBuilder.add(ConfigCheckerOutpuEnum.OBJECTS_CHECKED.getName(),jsonOKBuilder);
		}
		
		ConfigTrace.TraceOut(LOGGER);
        return jsonBuilder.build();
	}
}
