/*
 * Turns web-service request facets into calls on the configuration expression,
 * effectivity-intersection and effectivity-analysis engines, then into JSON object builders for
 * the response. Every public method has the same shape: it opens a trace, reads values from its
 * facet, builds the engine's input structure, gets a service from a factory, and either passes the
 * result to an output builder class or writes the JSON itself. The methods share only the trace
 * key, the resource bundle name and an instance-level JSON builder factory, so they do not depend
 * on each other or on any call order. Most engine failures are traced and rethrown. Some known
 * engine messages are replaced by localized texts, and the filter-validation and where-used
 * methods let engine failures fall through as a null result.
 */
package com.lanvebex.plm.config.webservices.expression_services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.areTracesOn;

import com.lanvebex.plm.config.webservices.expression_services.args.CheckEffectivityCoherencyFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.CommonOccurrencesFromCriteriasFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.ConfigFilterValidationRequiredFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.ConfigWhereUsedOptionsFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.EvolutionExpressionBoundAnalysisFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetAvailableDomainsReqFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetEffectivitiesCriteriasStatusFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetFrozenEvolutionsForInstances;
import com.lanvebex.plm.config.webservices.expression_services.args.GetOccurrencesEffectivitiesAsUnitsFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.IsEvolutionEffCoverGivenEvolutionRange;
import com.lanvebex.plm.config.webservices.expression_services.args.SpecificOccurrencesFromCriteriasFacets;
import com.lanvebex.plm.config.webservices.expression_services.output.CheckEffCoherencyOutputBuilder;
import com.lanvebex.plm.config.webservices.expression_services.output.EvolutionExpressionBoundAnalysisOutputBuilder;
import com.lanvebex.plm.config.webservices.expression_services.output.ExpressionWebServicesOutputBuilder;
import com.lanvebex.plm.config.webservices.expression_services.output.FilterValidationOutputBuilder;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.ExpressionView;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgCommonOrSpecifCriteria;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceValidityForCriteria;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgOccurrencesTranslatedUnitsReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgOptionSelection;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgWhereUsedOptionData;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.cfgOptionsOperator;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.factory.ConfigExpressionModelerServicesFactory;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigurationExpressionAnalysisServicesFactory;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices.EvolutionAxisType;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices.Inconsistency;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBoundsInfos;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * The only mutable state is one JSON builder factory per instance. Java resolves a simple name to
 * a variable before a type, so unqualified calls such as JsonBuilderFactory.createObjectBuilder()
 * in the methods below go through that instance field and not through the type.
 */
public class ExpressionServicesJsonUtilities {

	/**
	 * Trace key passed to every TraceIn, Trace, TraceOut and areTracesOn call in this class, so
	 * all methods trace under the same key.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
	// Json builder factory object.
	private JsonBuilderFactory JsonBuilderFactory 	= Json.createBuilderFactory(null);
	/**
	 * Resource bundle name used with the context's locale when checkEffectivityCoherency or
	 * isEvolutionEffectivitiesCoverGivenEvolutionRange replaces an engine error message with a
	 * localized one.
	 */
	private static final String EFF_RESOURCE = "ConfigWebServicesStringResource";
	
	/**
	 * This operation takes a filter and a list of occurrences and returns a list of matching occurrences.
	 * 
	 * @param context 		: user context
	 * @param facet 		: {@link ConfigFilterValidationRequiredFacets.java}
	 * @return JsonObjectBuilder: error if any, status of the request and list of matching occurrences
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder filterValidationJSON(Context context, ConfigFilterValidationRequiredFacets facet) throws Exception{
		
		// There is no finally block here. TraceOut runs once on the success path after the try and
		// once in the outer catch before the rethrow.
		TraceIn(strTraceKey, "filterValidationJSON");							
		JsonObjectBuilder filterValidationBuilder = null;
		// Stays null if the intersection computation throws, because the inner catch only traces
		// the failure. The null report is still handed to the output builder further down.
		CfgOccurenceAndFilterIntersectionReport intersectionReport = null;
		
		try {
			
			final String sFilterValue = facet.getFilterValue();

			final String sVersion = facet.getVersion();

			final boolean isDetailed = facet.getDetailedResults();

			final boolean applyMasterComposition = facet.getApplyMasterComposition();
	    	
	    	final List<Map<String, String>> listOfOccurrences = facet.getListOfOccurrences();
	    	
	    	final boolean withBinaries =facet.getWithBinaries();
							
			// The input values are logged only when tracing is on, so these strings are not built
			// otherwise.
			if(areTracesOn(strTraceKey))
			{
				Trace(strTraceKey, "Filter value             : | " + sFilterValue + " |");
				Trace(strTraceKey, "Version                  : | " + sVersion + " |");
				Trace(strTraceKey, "Detailed results         : | " + isDetailed + " |");
				Trace(strTraceKey, "Apply master composition : | " + applyMasterComposition + " |");
				Trace(strTraceKey, "bWithBinaries            : | " + withBinaries + " |");
			}
			
			// The clock starts before the input paths are built, so the logged duration covers
			// input conversion as well as the engine call.
			long start = System.currentTimeMillis();
			
			final CfgOccurenceAndFilterIntersectionReport inputReport = new CfgOccurenceAndFilterIntersectionReport();
			
			// Each map in the list becomes one path of the report. For example, the two maps
			// {A:binA, B:binB} and {C:binC} give a path of elements A then B and a second path of
			// just C. Elements follow each map's iteration order, and an empty list gives a report
			// with no paths.
			final int maxOccurrencesAllowed = listOfOccurrences.size();
			for(int i=0 ; i< maxOccurrencesAllowed ; i++){
				
				final List<CfgPathElement> occurrenceList = new ArrayList<>();
				
				
				final Map<String, String> instPIDAndBinaryMap = listOfOccurrences.get(i);
				
				for(Map.Entry<String, String> entry : instPIDAndBinaryMap.entrySet()) {
					// The map key is the instance physical id and the value is its binary form.
					// Both are kept together in one CfgPathElement.
					String sInstPID = entry.getKey();
					String sBinary = entry.getValue();
					// Traced without the areTracesOn guard, once for every path element.
					Trace(strTraceKey, "Instance binary form - "+sBinary+" for instance Pid - "+sInstPID);
					final CfgPathElement cfgPathElement = new CfgPathElement(sInstPID, sBinary);
					occurrenceList.add(cfgPathElement);
				}
				inputReport.addPath(occurrenceList);
			}
			
			// The request's filter value is stored on the same report as its compiled form, so the
			// engine receives paths and filter in one object.
			inputReport.set_FilterCompiledForm(sFilterValue);
			
			try {
				final ConfigurationNavFactory confNavFactory = new ConfigurationNavFactory();
			
				final IConfigEffectivitiesIntersectionsServices effectivitiesIntersectionsServices = confNavFactory.getConfigEffectivitiesIntersectionsServices();
				
				// The third argument carries the request's with-binaries flag, and the fourth is
				// fixed to true for every request.
				intersectionReport=effectivitiesIntersectionsServices.computeIntersectionsWithFilter(context, inputReport, withBinaries, true);

				long end = System.currentTimeMillis();
				
				// Logged only when the engine call returns, so a failed call leaves no timing
				// entry.
				Trace(strTraceKey, "Total time taken by " + maxOccurrencesAllowed + " occurrence(s) to compute intersection with given filter is : "+(end-start)+"  milliseconds");	
			} catch (Exception ex) {
				// The failure is swallowed rather than rethrown, so execution continues to the
				// output builder with intersectionReport still null.
				Trace(strTraceKey, "ERROR: While computing intersection with filter...!"+ex.getMessage());
				Trace(strTraceKey, ex);	
			}
			
			final FilterValidationOutputBuilder outputBuilder = new FilterValidationOutputBuilder();
			// The version and the detailed flag from the request are passed with the report, and
			// the builder returned here is what the method returns.
			filterValidationBuilder = outputBuilder.getJsonBuilder_FilterValidation(intersectionReport, sVersion, isDetailed);
			
		}catch(Exception ex){
			Trace(strTraceKey, "Exception : " + ex.getMessage());
			Trace(strTraceKey, ex);
			// TraceOut has to run here before the rethrow, since nothing else closes the trace on
			// this exit.
			TraceOut(strTraceKey);
			throw ex;
		}

		TraceOut(strTraceKey);
		return filterValidationBuilder;
	
	}

	
	/**
	 * This method take a list of instances PID with Binary details and list of options with model id and returns list of
	 * instances that can be used as JSON response.
	 * 
	 * @param context 	: context of the user
	 * @param facet 	: {@link ConfigWhereUsedOptionsFacets}
	 * @return			: JsonObjectBuilder with version, status of the request and details where options are used
	 * 					: status is FAILED if the where used could not be computed else SUCCEEDED with optional details
	 * @throws Exception: if any failure occurred.
	 * 
	 */
	public JsonObjectBuilder whereUsedAsJsonBuilder(
			Context context, ConfigWhereUsedOptionsFacets facet) throws Exception{
		// Unlike filterValidationJSON, this method closes the trace in a finally block, so every
		// exit runs TraceOut exactly once.
		TraceIn(strTraceKey, "whereUsedAsJsonBuilder");
		//initialization
		final JsonObjectBuilder outputObjectBuilder = JsonBuilderFactory.createObjectBuilder();
		
		try {
			// Keys are instance physical ids and values are their binary forms. The key set also
			// decides which instances appear in the detailed section below.
			final Map<String, String> sInstancePidBinaryMap = facet.getInstancePidAndBinaryDetailsMap();
			
			// Keys are option physical ids and values are model ids. A null model id selects the
			// option-only CfgOptionSelection constructor.
			final Map<String, String> mpOptionPidAndModelPid = facet.getOptionPidAndModelIdMap();

			final String sVersion = facet.getVersion();

	    	// The operator goes into CfgWhereUsedOptionData with the binaries flag and decides how
	    	// the engine combines the selected options.
	    	final cfgOptionsOperator operator = facet.getcfgOptionsOperator();
			
			final boolean withBinaries =facet.getWithBinaries();
			
			final boolean isDetailed = facet.getDetailedResults();
			
			// The expression view is passed straight to computeWhereUsedCfgOptionResult.
			final ExpressionView view = facet.getExpressionView();
			if(areTracesOn(strTraceKey))
			{
				Trace(strTraceKey, "instance Pid And Binary Details : | " + sInstancePidBinaryMap.toString() + " |");
				Trace(strTraceKey, "option Pid And ModelId : | " + mpOptionPidAndModelPid.toString() + " |");
				Trace(strTraceKey, "Version          : | " + sVersion + " |");
				Trace(strTraceKey, "Operator         : | " + operator + " |");
				Trace(strTraceKey, "Detailed results : | " + isDetailed + " |");
				Trace(strTraceKey, "bWithBinaries    : | " + withBinaries + " |");
				Trace(strTraceKey, "expressionView   : | " + view + " |");	
			}	
		
			// Stays null when building the input or the engine call throws, since the inner catch
			// only traces the failure. A null value is reported as status FAILED, not as an
			// exception.
			CfgWhereUsedOptionData dataOutput = null;
			try {
				final IConfigExpressionsEngineServices exprEngine = new ConfigurationNavFactory().getIConfigExpressionsEngineServices();
		
				/*taking input and storing in to data structure - start*/
				final List<CfgOptionSelection> cfgOptionSelections = new ArrayList<>();
				// Builds one selection per map entry. For example, {opt1:model1, opt2:null} gives
				// a model-qualified selection for opt1 and an option-only selection for opt2.
				for(Map.Entry<String,String> selectedOptionPidAndModelPid : mpOptionPidAndModelPid.entrySet()){
					CfgOptionSelection cfgOptionSelection = null;
					String sModelPID = selectedOptionPidAndModelPid.getValue();
					String sOptionPID = selectedOptionPidAndModelPid.getKey();
					
					if (sModelPID != null) {
						cfgOptionSelection = new CfgOptionSelection(sModelPID, sOptionPID);
					} else {
						cfgOptionSelection = new CfgOptionSelection(sOptionPID);
					}
					cfgOptionSelections.add(cfgOptionSelection);
				}
				
				
				// Creating the input data structure
				CfgWhereUsedOptionData inputData = new CfgWhereUsedOptionData(withBinaries, operator);
				inputData.addOptionSelectionList(cfgOptionSelections);
				// With binaries, the engine gets each instance id together with its binary form.
				// Without them, only the ids are passed and the map values are ignored.
				if(withBinaries)
				{
					inputData.addInstancePIDCBs(sInstancePidBinaryMap);
				} else {
					List<String> instancePIDList = new ArrayList<>(sInstancePidBinaryMap.keySet());
					inputData.addInstancePIDList(instancePIDList);
				}
				/*taking input and storing in to data structure - end*/
				
				// Executing where used using the modeler API
				dataOutput = exprEngine.computeWhereUsedCfgOptionResult(context, inputData, view);
				
			} catch (Exception ex) {
				// The exception is not rethrown, so the response still gets its version and a
				// FAILED status.
				Trace(strTraceKey, "ERROR: While computing where used for given options..!"+ex.getMessage());
				Trace(strTraceKey, ex);
			}
			
			// Creating the differents building structures (global instance status & deatiled report)
			outputObjectBuilder.add("version", sVersion);
			// The version is always written first. The instances and details keys are added only
			// when status is SUCCEEDED.
			if(dataOutput == null)
			{
				outputObjectBuilder.add("status", "FAILED");
			} else {
				outputObjectBuilder.add("status", "SUCCEEDED");
				
				/*Global result from modeler in JSON - start*/
				final Map<String, Boolean> globalResultMap = dataOutput.get_GlobalResultByInst();
				JsonObjectBuilder instanceBuilder = null;
				JsonArrayBuilder instancesBuilder = JsonBuilderFactory.createArrayBuilder();
				// The global section has one entry per key of the engine's global result map. It
				// is not driven by the request's instance list.
				for(Map.Entry<String,Boolean> globalResult : globalResultMap.entrySet())
				{
					instanceBuilder = JsonBuilderFactory.createObjectBuilder();
					instanceBuilder.add("physicalID", globalResult.getKey());
					// The value is compared by reference with Boolean.TRUE. A TRUE value gives
					// used, and FALSE or null gives unused.
					instanceBuilder.add("status", globalResult.getValue() == Boolean.TRUE ? "used" : "unused");
					instancesBuilder.add(instanceBuilder.build());
				}
				
				outputObjectBuilder.add("instances", instancesBuilder.build());
				
				/*Global result from modeler in JSON - end*/
				
				/*Detailed result (selections list) from modeler in JSON - start*/
				if(isDetailed)
				{
					// The engine's detailed map is read only when the request asked for detailed
					// results.
					final Map<String, List<CfgOptionSelection>> detailedResultsMap = dataOutput.get_DetailedResultByInst();
					
					JsonObjectBuilder instanceDetailsBuilder = null;
					
					final JsonArrayBuilder detailsToInstancesBuilder = JsonBuilderFactory.createArrayBuilder();
					
					// Iterates over the request's instance ids, not the engine's map, so detail
					// entries follow the input's key set.
					for(String instPID : sInstancePidBinaryMap.keySet())
					{
						Trace(strTraceKey, "Populating result for instance : " + instPID);
						// Each instance has its own try. If building one instance's details
						// throws, for example when the engine map has no list for that id, the
						// error is traced, that instance is left out of details, and the loop goes
						// on.
						try
						{
							// Building instance details
							instanceDetailsBuilder = JsonBuilderFactory.createObjectBuilder();
							instanceDetailsBuilder.add("physicalID", instPID);
							
							JsonArrayBuilder selectionsBuilder = JsonBuilderFactory.createArrayBuilder();
							List<CfgOptionSelection> selectionList = detailedResultsMap.get(instPID);
								
							// Populating selections detailed results
							for(CfgOptionSelection selection : selectionList)
							{
								Trace(strTraceKey, "selected option : " + selection.toString());
								final JsonObjectBuilder selectionBuilder = JsonBuilderFactory.createObjectBuilder();
								
								selectionBuilder.add("optionID", selection.getOption());
								// modelID is written only for selections that carry a model.
								// Option-only selections produce just optionID.
								if(selection.getModel() != null)
									selectionBuilder.add("modelID", selection.getModel());
								
								selectionsBuilder.add(selectionBuilder.build());
							}
							
							instanceDetailsBuilder.add("usedSelections", selectionsBuilder.build());
							
							detailsToInstancesBuilder.add(instanceDetailsBuilder.build());
							
						} catch(Exception ex)
						{
							Trace(strTraceKey, "ERROR: While retrieving where used information for instance with id " + instPID);
							Trace(strTraceKey, ex);
						}
					}
					// Added only when details were requested. It may be an empty array if every
					// instance failed.
					outputObjectBuilder.add("details", detailsToInstancesBuilder.build());			
				}	
				/*Detailed result (selections list) from modeler in JSON - end*/
			}	
		} catch (Exception ex) {
			// Failures outside the engine call, such as reading the facet or building JSON, are
			// traced and rethrown to the caller.
			Trace(strTraceKey, "ERROR : " + ex.getMessage());
			Trace(strTraceKey, ex);
			throw ex;
		}finally {
			TraceOut(strTraceKey);
		}
		
		return outputObjectBuilder;
	}
	
	/**
	 * This method takes a list of Occurrences and returns a list of Domains as a response
	 * 
	 * @param context	: user context
	 * @param facet		: {@link GetAvailableDomainsReqFacets}
	 * @return JsonObjectBuilder: domains of each instance and version
	 * @throws Exception	: if operation fails
	 */
	public JsonObjectBuilder getAvailableDomainsToJSON(Context context,
			GetAvailableDomainsReqFacets facet)throws Exception
	{
		
		// The trace is closed in the finally block below on both the success and the failure path.
		TraceIn(strTraceKey, "getAvailableDomainsToJSON");			
		
		final JsonObjectBuilder getAvailDomainsBuilder = JsonBuilderFactory.createObjectBuilder();
		
		try {
			
			// The helper is used only to turn physical ids into navigation connections for the
			// filterables factory.
			final ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
			
			final List<String> occurrencesPidList =facet.getPidList();
			
			final String sVersion = facet.getVersion();
			
			if(areTracesOn(strTraceKey))
			{
				Trace(strTraceKey, "version : "+sVersion);
				Trace(strTraceKey, "Pid's  :"+occurrencesPidList.toString());
			}
	    	
			// Ids become navigation connections, then a list of filterables whose valuated domains
			// come back as a map from instance id to domain names.
			final List listOfOccurrences = helper.createNavBusConnections(context, occurrencesPidList);
			Map<String,List<String>> mpValuatedDomains = ConfigFilterablesFactory.getConfigFilterablesFactory(context).
					createListOfFilterables(context, listOfOccurrences).getValuatedDomains(context);
			// creating domain list to json
			for(String instPid : mpValuatedDomains.keySet())
			{
				// Domain names for this instance as returned by getValuatedDomains; each is
				// matched below.
				List<String> domainList = mpValuatedDomains.get(instPid);
				
				Trace(strTraceKey, "instance - "+instPid+" , Domain list - "+domainList.toString());
				final JsonArrayBuilder listCfgDomain = JsonBuilderFactory.createArrayBuilder();
				// Each engine domain name is mapped case-insensitively to a response label. For
				// example, the name of CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION becomes
				// Evolution, while NoEff and UnsupportedType keep their own spelling.
				for(String instanceDomain : domainList)
				{		
					if(instanceDomain.equalsIgnoreCase(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE.toString()))
					{
						listCfgDomain.add("ConfigChange");
					}
					else if(instanceDomain.equalsIgnoreCase(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION.toString()))
					{
						listCfgDomain.add("Evolution");
					}
					else if(instanceDomain.equalsIgnoreCase(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT.toString()))
					{
						listCfgDomain.add("Variant");
					}
					else if(instanceDomain.equalsIgnoreCase("NoEff"))
					{
						listCfgDomain.add("NoEff");
					}
					else if(instanceDomain.equalsIgnoreCase("UnsupportedType"))
					{
						listCfgDomain.add("UnsupportedType");
					} else {
						// Unrecognized domains are traced and dropped, so an instance whose
						// domains are all unknown gets an empty array.
						Trace(strTraceKey, "Got unexpected domain - "+instanceDomain);
					}
				}
				
				// Each instance id becomes a top-level key of the response object, next to the
				// version key written after the loop.
				getAvailDomainsBuilder.add(instPid, listCfgDomain.build());
			}
			
			// Written after all instance keys, so version is present even when the engine returns
			// no instances.
			getAvailDomainsBuilder.add("version", sVersion);
			
		}catch(Exception ex){
			Trace(strTraceKey, "ERROR : "+ex.getMessage());
			Trace(strTraceKey, ex);
			throw ex;
		}finally{
			TraceOut(strTraceKey);
		}

		return getAvailDomainsBuilder;
		
	}

	/**
	 * Retrieve for a set of instances and their binaries the visible criteria defined in their compiled forms on which they are equipped.
	 * 
	 * @param context 		: user context
	 * @param facet 		: {@link GetEffectivitiesCriteriasStatusFacets.java}
	 * @return JsonObjectBuilder: version and criterias for each instances
	 * 				criterias	: 1. feature
	 * 								2. manufacturingPlan
	 * 								3. productState
	 * 								4. unit
	 * 								5. globalDate
	 * 								6. contextualDate
	 * 								7. milestone
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder getEffectivitiesCriteriasStatusAsJsonBuilder(Context context,
			GetEffectivitiesCriteriasStatusFacets facet) throws Exception{
		
		// The trace is closed in the finally block on every exit.
		TraceIn(strTraceKey, "getEffectivitiesCriteriasStatusAsJsonBuilder");
		
		// Built with the instance builder factory, while the nested arrays and objects below use
		// the static Json factories.
		final JsonObjectBuilder outputObjectBuilder = JsonBuilderFactory.createObjectBuilder();

		try {

			String sVersion = facet.getVersion();

			Map<String,String> inputMap = facet.getInstancesDetails();

			// This empty map is replaced by the engine's result a few lines down; only that result
			// is read.
			Map<String, List<Criteria>> enabledCriteriaFromCompiledForm = new HashMap<>();

			if(areTracesOn(strTraceKey))
			{
				Trace(strTraceKey, "version : "+sVersion);
				Trace(strTraceKey, "instances with binaries  :"+inputMap.toString());
			}
			final ConfigurationNavFactory confNavFactory = new ConfigurationNavFactory();

			final IConfigExpressionsEngineServices exprEngine = confNavFactory.getIConfigExpressionsEngineServices();

			// The engine returns, for each instance id, the criteria enabled in that instance's
			// compiled form. The input map pairs each instance id with its binary.
			enabledCriteriaFromCompiledForm = exprEngine.getEnabledCriteriaFromCompiledForm(context, inputMap);

			// A null engine result leaves out the instances key entirely, while version is still
			// written.
			if(enabledCriteriaFromCompiledForm!=null){

				JsonArrayBuilder instancesCriteriasBuilder = Json.createArrayBuilder();

				for(String instancePID : enabledCriteriaFromCompiledForm.keySet()){

					JsonObjectBuilder instanceCriteriasBuilder = Json.createObjectBuilder();

					Trace(strTraceKey, "Instance Pid - "+instancePID);
					instanceCriteriasBuilder.add("pid", instancePID);

					List<Criteria> criterias = enabledCriteriaFromCompiledForm.get(instancePID);

					Trace(strTraceKey, "Criteria list : "+criterias.toString());

					JsonArrayBuilder criteriasBuilder = Json.createArrayBuilder();

					for(Criteria criteria : criterias){

						// Each Criteria constant maps to one fixed response label. For example,
						// STATES becomes productState and MANUFACTURING_PLANS becomes
						// manufacturingPlan. Any other constant is traced and skipped, which can
						// leave an instance with an empty criteriasStatus array.
						switch(criteria){

						case MILESTONE: 
							criteriasBuilder.add("milestone");
							break;
						case STATES: 
							criteriasBuilder.add("productState");
							break;
						case UNITS: 
							criteriasBuilder.add("unit");
							break;
						case FEATURES: 
							criteriasBuilder.add("feature");
							break;
						case GLOBAL_DATE: 
							criteriasBuilder.add("globalDate");
							break;
						case CONTEXTUAL_DATE: 
							criteriasBuilder.add("contextualDate");
							break;
						case MANUFACTURING_PLANS: 
							criteriasBuilder.add("manufacturingPlan");
							break;
						default:
							Trace(strTraceKey, criteria.toString()+" criteria not found...!"); 
							break;
						}

					}

					instanceCriteriasBuilder.add("criteriasStatus", criteriasBuilder.build());
					instancesCriteriasBuilder.add(instanceCriteriasBuilder.build());
				}

				outputObjectBuilder.add("instances", instancesCriteriasBuilder.build());
			}

			// The version is added after instances, whether or not the engine returned a result.
			outputObjectBuilder.add("version", sVersion);

		}catch(Exception ex){
			Trace(strTraceKey, "ERROR - "+ex.getMessage());
			Trace(strTraceKey, ex);
			throw ex;
		}finally{
			TraceOut(strTraceKey);
		}

		return outputObjectBuilder;
	}

	/**
	 * Computes for a set of occurrences and the selected @leaf option, the evolution expression bound analysis.
	 * @param context 		: user context
	 * @param facet 		: {@link EvolutionExpressionBoundAnalysisFacets.java}
	 * @return JsonObjectBuilder: output of the evolution expression bound analysis
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder getEvolutionExpressionBoundAnalysis(Context context,
			EvolutionExpressionBoundAnalysisFacets facet) throws Exception{

		// The trace is closed in the finally block on every exit.
		TraceIn(strTraceKey, "getEvolutionExpressionBoundAnalysis");

		// This local is named like the JsonObjectBuilder type. Inside this method, the name refers
		// to the variable wherever a variable is allowed.
		JsonObjectBuilder JsonObjectBuilder = null;

		try {
			final Set<String> inputPhysicalIDs = facet.getPhysicalIDs();

			final boolean leaf = facet.getLeaf();

			// The whole facet is traced through its toString, with no areTracesOn guard.
			Trace(strTraceKey, facet.toString());

			// This service comes from a static factory method, unlike the navigation services
			// elsewhere, which are obtained from a new ConfigurationNavFactory on each call.
			final IConfigurationExpressionAnalysisServices engineServices = ConfigurationExpressionAnalysisServicesFactory.getConfigurationExpressionAnalysisServices();

			// The input physical ids and the leaf flag go to the analysis service unchanged.
			final CfgEvolutionExpressionBoundsInfos bound = engineServices.getEvolutionExpressionBoundAnalysis(context, inputPhysicalIDs, leaf);

			final EvolutionExpressionBoundAnalysisOutputBuilder evolutionBoundOutputEvolutionBoundAnalysisOutputBuilder = new EvolutionExpressionBoundAnalysisOutputBuilder();

			// The same input ids and leaf flag are passed to the output builder along with the
			// bound result.
			JsonObjectBuilder = evolutionBoundOutputEvolutionBoundAnalysisOutputBuilder.getEvolutionExpressionBoundAnalysisOutputBuilder(inputPhysicalIDs, leaf,bound);

		}catch(Exception ex){
			Trace(strTraceKey, "ERROR : "+ex.getMessage());
			Trace(strTraceKey, ex);
			throw ex;
		}finally{
			TraceOut(strTraceKey);
		}
		return JsonObjectBuilder;

	} 

	/**
	 * This operation performs an effectivity consistency analysis on the given instances.
	 * @param context 		: user context
	 * @param facet 		: {@link CheckEffectivityCoherencyFacets.java}
	 * @return JsonObjectBuilder: status of the request with details (consistent and inconsistent instances)
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder checkEffectivityCoherency(Context context,
			CheckEffectivityCoherencyFacets facet) throws Exception{
		// There is no finally block. TraceOut runs in the catch before the throw, or at the end on
		// success.
		TraceIn(strTraceKey, "checkEffectivityCoherency");

		EffectivityConsistencyAnalysis outputEffConsistencyAnalysis = null;
		JsonObjectBuilder checkEffectivityCoherencyBuilder = null;
		try{
			//getting input
			Trace(strTraceKey, facet.toString());

			Map<String,String> instanceDetails = facet.getInstancesDetails();

			// The facet's with-binaries flag is passed as the use-enumerated-literals argument,
			// and its require-full-analysis flag as the consistency-qualifier intent.
			final boolean useEnumeratedLiterals = facet.getWithBinaries();

			final boolean consistencyQualifierIntent = facet.getRequireFullAnalysis();

			final  CfgExpressionView expressionView = facet.getView();

			final EvolutionAxisType type = facet.getEvolutionAxis();

			final IConfigEffectivityAnalysisServices effAnalysisServices = new ConfigExpressionModelerServicesFactory().getIConfigEffectivityAnalysisServices();
			// With an evolution axis, the six-argument overload is called; with a null axis, the
			// five-argument overload without it is called.
			if(type!=null){
				outputEffConsistencyAnalysis = effAnalysisServices.performEffConsistencyAnalysis(context, instanceDetails, useEnumeratedLiterals, consistencyQualifierIntent, expressionView,type);
			}else{
				outputEffConsistencyAnalysis = effAnalysisServices.performEffConsistencyAnalysis(context, instanceDetails, useEnumeratedLiterals, consistencyQualifierIntent, expressionView);
			}
			// Details are traced only when a result exists and tracing is on. Null collections and
			// null inconsistency entries are skipped, so tracing itself cannot fail on them.
			if(outputEffConsistencyAnalysis!=null && areTracesOn(strTraceKey))
			{
				Trace(strTraceKey, "analysis.hasInconsistency      - "+outputEffConsistencyAnalysis.hasInconsistency);

				if(outputEffConsistencyAnalysis.consistentInstances!=null)
					Trace(strTraceKey, "analysis.consistentInstances   - "+outputEffConsistencyAnalysis.consistentInstances.toString());

				if(outputEffConsistencyAnalysis.inconsistentInstances!=null && outputEffConsistencyAnalysis.inconsistentInstances.size()>0)
				{
					for(String key : outputEffConsistencyAnalysis.inconsistentInstances.keySet())
					{
						final Inconsistency incon = outputEffConsistencyAnalysis.inconsistentInstances.get(key);
						
						if(incon!=null){
							Trace(strTraceKey, "instancePID                    - "+incon.instancePID);
							Trace(strTraceKey, "modelPIDsToInconsistentOptions - "+incon.modelPIDsToInconsistentOptions);
						}
						
					}
				}
			}

			// The analysis may still be null here. It is passed together with the whole facet to
			// the static output builder.
			checkEffectivityCoherencyBuilder = CheckEffCoherencyOutputBuilder.getJsonBuilder_CheckEffCoherency(outputEffConsistencyAnalysis, facet);

		}catch(Exception ex){

			// The message may be null, which is checked before any matching.
			String message = ex.getMessage();
			Trace(strTraceKey, "ERROR : "+message);
			TraceOut(strTraceKey);

			// Messages from a missing analysis result, or from unknown instance ids sent without
			// compiled forms, are matched by substring and replaced with the localized
			// Error.PhysicalIdIsInvalid text. If the wording of these messages changes, the match
			// fails and the raw exception is rethrown instead.
			if(message != null && (message.contains("Cannot read field \"hasInconsistency\" because \"analysis\" is null") ||
	    		message.contains("Unknown instance PIDs were provided without their compiled forms") ||
	    		message.contains("Cannot read field \"consistentInstances\" because \"analysis\" is null") ||
	    		message.contains("Cannot read field \"consistentInstances\" because \"<local10>\" is null"))) {//In case one of the provided physical id is invalid
	    		
					// The new exception carries only the localized text, not the original
					// exception as its cause.
					throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.PhysicalIdIsInvalid"));
	    	}
			else { throw ex; }

		}
		// Reached only on success, since every path through the catch throws.
		TraceOut(strTraceKey);
		return checkEffectivityCoherencyBuilder;
	}
	
	/**
	 * This operation translate provided occurrences effectivities as Units.
	 * @param context 		: user context
	 * @param facet 		: {@link GetOccurrencesEffectivitiesAsUnitsFacets.java}
	 * @return JsonObjectBuilder: status of the request and units
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder getOccurrencesEffectivitiesAsUnits(Context context,
			GetOccurrencesEffectivitiesAsUnitsFacets facet) throws Exception{

		// The trace is closed in the finally block below on every exit.
		TraceIn(strTraceKey, "getOccurrencesEffectivitiesAsUnits");

		CfgOccurrencesTranslatedUnitsReport outputReport = null;
		JsonObjectBuilder getOccurrencesAsUnitsBuilder = null;
		
		try {
			Trace(strTraceKey, facet.toString());

			// The intersection report serves here only as a container of paths. Each occurrence
			// list from the facet is added as one path, and no filter is set on it.
			final CfgOccurenceAndFilterIntersectionReport inputReport = new CfgOccurenceAndFilterIntersectionReport();

			final List<List<CfgPathElement>> inputOccurrences = facet.getListOfOccurrences();

			for(List<CfgPathElement> occurrences : inputOccurrences){
				inputReport.addPath(occurrences);
			}

			final String model = facet.getModel();

			final boolean withBinaries = facet.getWithBinaries();

			final boolean generateXML = facet.getGenerateUnitsXML();

			// The requested views are passed straight to translateEffectivityToUnits.
			final IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute view = facet.getView(); 

			final IConfigExpressionsEngineServices engineServices = new ConfigurationNavFactory().getIConfigExpressionsEngineServices();

			// The model, binaries flag, XML generation flag and views all go to the engine as
			// given in the request.
			outputReport = engineServices.translateEffectivityToUnits(context, inputReport, model, withBinaries, generateXML, view);
			
			if(outputReport!=null && areTracesOn(strTraceKey)){
				Trace(strTraceKey, "Output Report - "+outputReport.toString());
			}

			// The whole facet is passed to the output builder along with the engine report, which
			// may be null.
			getOccurrencesAsUnitsBuilder = ExpressionWebServicesOutputBuilder.getJsonBuilder_GetOccurrencesEffectivitiesAsUnits(outputReport, facet);			

		}catch(Exception ex){
			// Exceptions are rethrown unchanged and, unlike in the other methods, are not traced
			// here. The finally block still closes the trace.
			throw ex;
		}
		finally{
			TraceOut(strTraceKey);
		}
		return getOccurrencesAsUnitsBuilder;
	}

	/**
	 * Indicates whether the selected work-package occurrences are common to the selected criteria.
	 * @param context 		: user context
	 * @param facet 		: {@link CommonOccurrencesFromCriteriasFacets.java}
	 * @return JsonObjectBuilder: output of the common occurrences analysis with version
	 * @throws Exception 	: if operation fails
	 */
	public JsonObjectBuilder getCommonOccurrencesFromCriterias(Context context,
			CommonOccurrencesFromCriteriasFacets facet)throws Exception{
		// No finally block: TraceOut runs either in the catch or after the try.
		TraceIn(strTraceKey, "getCommonOccurrencesFromCriterias");

		JsonObjectBuilder getCommonOccurrencesFromCriteriasBuilder = null;
		CfgOccurenceValidityForCriteria  outputResult = null;
		
		try {
			Trace(strTraceKey, "input facet::::"+facet.toString());
			
			final String sVersion = facet.getVersion();
			final String sModelPid = facet.getModel();
			final String[] sCriteriaArray = facet.getCriterias();
			final boolean withBinaries = facet.getWithBinaries();
			
			// For Input faced
			final CfgOccurenceValidityForCriteria inputFacet = new CfgOccurenceValidityForCriteria(sModelPid, sCriteriaArray);
			// The facet already supplies ready-made path lists, so they are set on the input
			// without conversion.
			final List<List<CfgPathElement>> listOfOccurrences = facet.getListOfOccurrences();
			inputFacet.setInputOccurrences(listOfOccurrences);
			
			// Modeler calls
			final CfgCommonOrSpecifCriteria criteria = CfgCommonOrSpecifCriteria.COMMON;
			
			// COMMON, set just above, is the only thing that sets this engine call apart from the
			// one in getSpecificOccurrencesFromCriterias.
			final ConfigurationNavFactory configNavFactory= new ConfigurationNavFactory();
			final IConfigEffectivitiesIntersectionsServices effectivitiesIntersection = configNavFactory.getConfigEffectivitiesIntersectionsServices();
			
			// The model id and criteria array from the request travel inside inputFacet, while the
			// binaries flag and the COMMON or SPECIFIC choice are separate arguments.
			outputResult= effectivitiesIntersection.isOccurrenceValidForCriteria(context, inputFacet, withBinaries, criteria);
			
			if(outputResult!=null && areTracesOn(strTraceKey)){
				Trace(strTraceKey, "output from modeler API outputResult:::"+outputResult.toString());
			}
		
			// For creating the output builder
		
			getCommonOccurrencesFromCriteriasBuilder = ExpressionWebServicesOutputBuilder.getJsonBuilder_GetCommonOccurrencesFromCriterias(outputResult, sVersion);
			
		} catch (Exception ex) {
			Trace(strTraceKey, "ERROR : " + ex.getMessage());
			// TraceOut runs here before the rethrow, because on success the trace is closed after
			// the try instead.
			TraceOut(strTraceKey);
			throw ex;
		} 
		TraceOut(strTraceKey);
		
		return getCommonOccurrencesFromCriteriasBuilder;
	}
	
	/**
	 * Indicates whether the selected work-package occurrences are specific to the selected criteria.
	 * 
	 * @param context		: user context
	 * @param facet			: {@link SpecificOccurrencesFromCriteriasFacets}
	 * @return JsonObjectBuilder: output of the specific occurrences analysis with version
	 * @throws Exception	: if operation fails
	 */
	public JsonObjectBuilder getSpecificOccurrencesFromCriterias(Context context,
			SpecificOccurrencesFromCriteriasFacets facet) throws Exception{
		// Mirrors getCommonOccurrencesFromCriterias step for step. Only the SPECIFIC criteria
		// value and the output builder method differ.
		TraceIn(strTraceKey, "getSpecificOccurrencesFromCriterias");

		JsonObjectBuilder getSpecificOccurrencesFromCriteriasBuilder = null;
		CfgOccurenceValidityForCriteria  outputResult = null;
		
		try {
			Trace(strTraceKey, "input facet::::"+facet.toString());
			
			final String sVersion = facet.getVersion();
			final String sModelPid = facet.getModel();
			final String[] sCriteriaArray = facet.getCriterias();
			final boolean withBinaries = facet.getWithBinaries();
			
			// For Input faced
			final CfgOccurenceValidityForCriteria inputFacet = new CfgOccurenceValidityForCriteria(sModelPid, sCriteriaArray);
			final List<List<CfgPathElement>> listOfOccurrences = facet.getListOfOccurrences();
			inputFacet.setInputOccurrences(listOfOccurrences);
			
			// Modeler calls
			final CfgCommonOrSpecifCriteria criteria = CfgCommonOrSpecifCriteria.SPECIFIC;
			
			final ConfigurationNavFactory configNavFactory= new ConfigurationNavFactory();
			final IConfigEffectivitiesIntersectionsServices effectivitiesIntersection = configNavFactory.getConfigEffectivitiesIntersectionsServices();
			
			// Same engine call as the common variant, with SPECIFIC passed as the last argument.
			outputResult= effectivitiesIntersection.isOccurrenceValidForCriteria(context, inputFacet, withBinaries, criteria);
			
			if(outputResult!=null && areTracesOn(strTraceKey)){
				Trace(strTraceKey, "output from modeler API outputResult:::"+outputResult.toString());
			}
		
			// For creating the output builder
		
			getSpecificOccurrencesFromCriteriasBuilder = ExpressionWebServicesOutputBuilder.getJsonBuilder_GetSpecificOccurrencesFromCriterias(outputResult, sVersion);
			
		} catch (Exception ex) {
			Trace(strTraceKey, "ERROR : " + ex.getMessage());
			// TraceOut runs here before the rethrow, matching the closing call after the try on
			// success.
			TraceOut(strTraceKey);
			throw ex;
		} 
		TraceOut(strTraceKey);
		
		return getSpecificOccurrencesFromCriteriasBuilder;
	}

	/**
	 * This operation calculates the frozen evolutions for a set of instances
	 * 
	 * @param context	: user context
	 * @param facet		: {@link GetFrozenEvolutionsForInstances}
	 * @return JsonObjectBuilder: frozen evolutions of the instances and version
	 * @throws Exception	: if operation fails
	 */
	public JsonObjectBuilder getFrozenEvolutionsForInstances(Context context,
			GetFrozenEvolutionsForInstances facet) throws Exception {
		// The trace is closed in the finally block on every exit.
		TraceIn(strTraceKey, "getFrozenEvolutionsForInstances");
		JsonObjectBuilder jsonObjectBuilder = null;
		// Created outside the try, before any facet value is read.
		final ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
		
		try {
			
			final String sVersion = facet.getVersion();
			
			final String sModelPid = facet.getModelPID();
			
			final String sModelVersionPid = facet.getModelVersionPID();
			
			// Instance ids become navigation connections, then filterables from which frozen
			// evolutions are read for the given model and model version. The result is a map keyed
			// by instance id that holds a nested map.
			final List listOfOccurrences = helper.createNavBusConnections(context, facet.getListOfInstancePIDs());
			
			Map<String,Map<String,com.calnera.apps.modeler_integration.IConfigNavListOfFilterables.FrozenEvolutionsInfo>> mpFrozenEvolutions = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
	    			.createListOfFilterables(context, listOfOccurrences).getFrozenEvolutionsFromListOfInstances(context, sModelPid, sModelVersionPid);
			
			// The nested map and the version go to a static output builder that produces the
			// response.
			jsonObjectBuilder = ExpressionWebServicesOutputBuilder.getJsonObjectBuilder_GetFrozenEvolutionsForInstances(mpFrozenEvolutions, sVersion);
			
		} catch (Exception ex) {
			Trace(strTraceKey, "Error - "+ex.getMessage());
			Trace(strTraceKey, ex);
			throw ex;
		} finally {
			TraceOut(strTraceKey);
		}
		
		return jsonObjectBuilder;
	}

	/**
	 * This operation checks that a set of implementation range effectivities is covering a given definition range.
	 * 
	 * @param context - User context
	 * @param facet {@link IsEvolutionEffCoverGivenEvolutionRange}
	 * @return JsonObjectBuilder - {@code version} and the result of the effectivities inclusion computation.
	 * @throws Exception - if operation fails
	 */
	public JsonObjectBuilder isEvolutionEffectivitiesCoverGivenEvolutionRange(Context context,
			IsEvolutionEffCoverGivenEvolutionRange facet) throws Exception {
		// The trace is closed in the finally block on every exit.
		TraceIn(strTraceKey, "isEvolutionEffectivitiesCoverGivenEvolutionRange");
		JsonObjectBuilder jsonObjectBuilder = null;
		
		try {
			
			final String sVersion 							= facet.getVersion();
			final String sModelPid							= facet.getModelPID();
			final CfgExpressionView view 					= facet.getView();
			// Tells the engine whether the compiled forms given below are binaries.
			final boolean withCompiledBinaries 				= facet.withCompiledBinaries();
			
			// The definition range is one instance id with its effectivity compiled form. The
			// implementation ranges are a map of further compiled forms that the engine checks
			// against it.
			final String definitionRangeInstancePID 		= facet.getDefinitionRangeInstancePID();
			final String definitionRangeEffCompiledForm 	= facet.getDefinitionRangeEffCompiledForm();
			final Map<String, String> implRangesCompForms 	= facet.getImplementationRangesDetails();
			
			// The engine call and the output building share one statement, so an engine exception
			// skips the output builder and goes straight to the catch below.
			jsonObjectBuilder = ExpressionWebServicesOutputBuilder.getIsEvolutionEffectivitiesCoverGivenEvolutionRange_Output(sVersion,
					new ConfigurationNavFactory().getIConfigExpressionsEngineServices().
					computeEffsInclusions(context, sModelPid, view, withCompiledBinaries, definitionRangeInstancePID, definitionRangeEffCompiledForm, implRangesCompForms));
			
		} catch (Exception ex) {
			String strErrMsg = ex.getMessage();
			Trace(strTraceKey, "Error - "+strErrMsg);
			Trace(strTraceKey, ex);
			
	    	// Two known engine failure messages are replaced with the localized
	    	// Error.IsEffsCoverEffRange.FailureDuringOperation text. Any other exception, or one
	    	// with a null message, is rethrown as it is.
	    	if(strErrMsg != null && (strErrMsg.contains("ERROR : there was a failure during kernel config engine execution") || 
	    			strErrMsg.contains("ERROR: Unsupported or unexpected input for this JNI service"))){
	    		// The localized exception replaces the original, which has already been traced
	    		// above with its stack.
	    		throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.IsEffsCoverEffRange.FailureDuringOperation"));
	    	}
	    	else{ throw ex; }
			
		} finally {
			TraceOut(strTraceKey);
		}
		
		return jsonObjectBuilder;
	}
}
