/*
 * Turns configuration web-service requests into JSON builders. Each public operation reads one
 * argument or facet object and queries configuration, effectivity, static-mapping or attribute
 * services, sometimes selecting from the database directly. It collects the results into maps
 * keyed by physical id, then either builds the JSON itself or passes the maps to an output builder
 * class. The only state shared between calls is the builder factory and the x-revision helper held
 * in instance fields. Operations trace entry on one trace key, and each one that catches
 * exceptions traces the failure before rethrowing it unchanged.
 */
package com.lanvebex.plm.config.webservices.navigation_services;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.webservices.navigation_services.args.ConfiguredObjectRequiredFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetAvailableVariantValues;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetDicoAsXMLFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetEffectivityValidityStatusFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetFilterablesVariantGridArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetImpactedInstancesFromEvolutions_In;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetInstancesFromEvolutions;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleConfigurationContextInfoArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleFilterableObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetOccurrencesEffectivities;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetStaticMappingArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.InstancesBelongToFrozenEvolution;
import com.lanvebex.plm.config.webservices.navigation_services.output.GetFilterablesVariantGridOutputBuilder;
import com.lanvebex.plm.config.webservices.navigation_services.output.GetMultipleFilterableObjectInfoOutputBuilder;
import com.lanvebex.plm.config.webservices.navigation_services.output.NavigationServicesOutputBuilder;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.lists.IConfigListOfFilterables;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPushPopContext;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigNavFilterableServicesFactory;
import com.calnera.apps.factory.ConfigurationExpressionAnalysisServicesFactory;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Builds the Json output of the NavigationServices API operations.
 * The input facets are read, the configuration services are called
 * and the gathered data is passed to the output builders.
 */

public class NavigationServicesJsonUtilities
{
	/**
	 * Shared by every trace call in the class, so all operations write to one trace channel and
	 * areTracesOn checks this same key.
	 */
	private final static String strTraceKey = "ConfigWebServicesModeler";

	/**
	 * Built with no configuration map. Several methods use it for object and array builders, while
	 * others call the static Json factory methods directly.
	 */
	private JsonBuilderFactory factory = Json.createBuilderFactory(null);
	/**
	 * Holds the x-revision logic called from three operations: expression lookup for x-revision
	 * instances, the graph-presence check with x-revision content, and the filterable list used
	 * for the frozen-evolution check. It is created once per instance of this class.
	 */
	xRevisionNavigationServicesJsonUtilities xRevNaviServicesJsonUtilities = new xRevisionNavigationServicesJsonUtilities();
	
	/**
	 * Gathers the details of a configured object (contexts, enabled criteria, configurations, ...)
	 * according to the requested facets.
	 * @param context - The matrix context
	 * @param configuredObjectRequiredFacets - A facet container object which hold all the filters required by this method.
	 */
	public JsonObjectBuilder getConfiguredObjectDetailsToJSON(Context context, ConfiguredObjectRequiredFacets configuredObjectRequiredFacets) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey,"getConfiguredObjectDetailsToJSON");
		JsonObjectBuilder configuredObjectDetailsToJSONBuilder = factory.createObjectBuilder();
		try {
			// The pid may carry a prefix that ends with a colon. Only the part after the first
			// colon is used to reach the object.
			String pid = configuredObjectRequiredFacets.getPid();			

			// If there is no colon, indexOf returns -1 and the substring starts at 0, so the whole
			// pid is kept. Example: "abc:123" gives "123", and "123" stays "123".
			String physicalId = pid.substring(pid.indexOf(":")+1, pid.length());	

			// Create domain object and check that this object exists
			DomainObject objRef = DomainObject.newInstance( context, physicalId);	
			// Existence is checked before the configured entity is built, so an unknown id fails
			// with a message that names the pid exactly as the caller sent it.
			if(!objRef.exists(context)){
				ConfigTrace.Trace(strTraceKey,"Error, the input object does not exist");
				throw new Exception("The input object ("+pid+") does not exist");
			}

			// Create configured object
			IConfiguredEntity confObj = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, physicalId);
			// A null entity means the object cannot be handled as configured. The name attribute
			// is read only to make the error message readable.
			if (confObj == null) {
				String objectGeneric = objRef.getInfo(context, "attribute[PLMEntity.V_Name]");
				throw new Exception("Error : Cannot create configured entity for object - " + objectGeneric);
			}

			// Declared outside the contexts block so that the version 1.2 check further down can
			// reuse the models already fetched, with no second query.
			List attachedModels = new ArrayList<>();
			configuredObjectDetailsToJSONBuilder.add("version",configuredObjectRequiredFacets.getVersion());
			if(configuredObjectRequiredFacets.isConfigContextsRequired())
			{
				// The model list is copied into a StringList because the helper that builds the
				// model details takes that type. A null model list yields an empty StringList.
				StringList list = new StringList();				
				attachedModels = confObj.getAttachedModels(context);				
				if (attachedModels!= null)
				{
					for (String attachedModel : (List<String>) attachedModels){
						list.add(attachedModel);
					}
				}
				JsonObject addJsonContent = new ConfigWebServicesHelper().getModelDetailsASJson(context,list);
				JsonObjectBuilder configuredObjectContextBuilder = factory.createObjectBuilder();
				configuredObjectContextBuilder.add("content",addJsonContent);
				configuredObjectDetailsToJSONBuilder.add("contexts",configuredObjectContextBuilder.build());
			}
			if(configuredObjectRequiredFacets.isEnabledCriteriasRequired())
			{
				// Every criterion key is written first as "false". JsonObjectBuilder.add replaces
				// an existing name, so each "true" below overwrites its default and every key
				// appears exactly once.
				JsonObjectBuilder enabledCriteriasBuilder = factory.createObjectBuilder();				
				enabledCriteriasBuilder.add("feature", "false");
				enabledCriteriasBuilder.add("productState", "false");
				enabledCriteriasBuilder.add("unit", "false");
				enabledCriteriasBuilder.add("contextualDate", "false");
				enabledCriteriasBuilder.add("milestone", "false");
				enabledCriteriasBuilder.add("globalDate", "false");
				enabledCriteriasBuilder.add("manufacturingPlan", "false");

				// The flags are the strings "true" and "false", not JSON booleans. Clients must
				// compare text.
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.FEATURES)) {
					enabledCriteriasBuilder.add("feature", "true");
				}
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.STATES)) { 
					enabledCriteriasBuilder.add("productState", "true");
				}
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.UNITS)) {
					enabledCriteriasBuilder.add("unit", "true");
				}
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)) {
					enabledCriteriasBuilder.add("contextualDate", "true");
				}
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MILESTONE)) {
					enabledCriteriasBuilder.add("milestone", "true");
				}
				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.GLOBAL_DATE)) {
					enabledCriteriasBuilder.add("globalDate", "true");
				}

				if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)) { 
					enabledCriteriasBuilder.add("manufacturingPlan", "true");
				}
				configuredObjectDetailsToJSONBuilder.add("enabledCriterias",enabledCriteriasBuilder.build());
			}

			if(configuredObjectRequiredFacets.isConfigurationsRequired())
			{
				JsonObjectBuilder configurationsBuilder = factory.createObjectBuilder();				
				JsonObject jsonContentsOfMultipleConfigurations = null;
				int iNumberOfConfiguration = 0;			

				// Each element is cast to a product configuration, and its physical id is
				// collected. All ids then go to the attribute generator in a single call.
				List configurations = confObj.getListOfAllConfigurations(context);
				if (configurations != null && !configurations.isEmpty()) {
					StringList slOfConfigurationGenericName = new StringList();				
					iNumberOfConfiguration = configurations.size();
					ConfigTrace.Trace(strTraceKey,"iNumberOfConfiguration : " + iNumberOfConfiguration);

					for (int iConfig = 0;  iConfig < iNumberOfConfiguration; iConfig++) {
						IProductConfiguration configuration = (IProductConfiguration) configurations.get(iConfig);
						String sConfigurationPid = configuration.getPhysicalId(context);
						slOfConfigurationGenericName.add(sConfigurationPid);
					}
					// The generator's result is a maker object. Its text form is parsed back into
					// a JsonObject so it can be embedded, and the reader is closed right after.
					JsonObjectMaker JsonObjectMakerResponse = ENOAttributesGenerator.getAttributesToDisplay(context, slOfConfigurationGenericName, new ArrayList<String>(), true, true, true);
					JsonReader reader = Json.createReader(new StringReader(JsonObjectMakerResponse.toString()));
					jsonContentsOfMultipleConfigurations = reader.readObject();
					reader.close();
				}			
				
				// When there are no configurations, numberOf is 0 and the content key is left out
				// rather than set to null.
				configurationsBuilder.add("numberOf",iNumberOfConfiguration);
				if (jsonContentsOfMultipleConfigurations != null)
				{
					configurationsBuilder.add("content",jsonContentsOfMultipleConfigurations);
				}
				configuredObjectDetailsToJSONBuilder.add("configurations",configurationsBuilder.build());
			}
			// The version is parsed as a number, so "1.2" and "2.0" enter this branch and "1.1"
			// does not. A non-numeric version throws, and the catch below traces and rethrows it.
			if (Double.parseDouble(configuredObjectRequiredFacets.getVersion()) >= 1.2)
			{
				configuredObjectDetailsToJSONBuilder.add("isConfigured","false");
				// The models are queried again only when the contexts block did not run. Otherwise
				// the list fetched there is reused.
				if(!configuredObjectRequiredFacets.isConfigContextsRequired())
				{
					attachedModels = confObj.getAttachedModels(context);				
				}
				if (attachedModels != null && attachedModels.size() >0)
				{
					configuredObjectDetailsToJSONBuilder.add("isConfigured","true");
				}
			}
			
			if(configuredObjectRequiredFacets.isUnique())
			{
				// Boolean.toString followed by toUpperCase gives "TRUE" or "FALSE". This differs
				// from the lowercase strings used for the criteria flags.
				configuredObjectDetailsToJSONBuilder.add("isUniqueInDB", Boolean.toString(confObj.isUniqueInDB(context)).toUpperCase());
			}
			
			if(configuredObjectRequiredFacets.hasConfigurationRevision())
			{
				configuredObjectDetailsToJSONBuilder.add("hasConfigurationRevision", Boolean.toString(confObj.hasConfigurationRevision(context)).toUpperCase());
			}
		} catch (Exception e) {
			// Only the message is traced before the same exception is rethrown to the caller.
			ConfigTrace.Trace(strTraceKey,"Error :" + e.getMessage());
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return configuredObjectDetailsToJSONBuilder;
	}

	/**
	 * This method is used to retrieve all the filter and criteria information from the 
	 * server modeler and send it back to  getMultipleFilterableObjectInfoOutputBuilder. The list of JsonObjects will be iterated and
	 * the contents of it will be verified and a map will be formed with value as JsonOutputUtils and Key as the PID.
	 * @param context The ENOI Context
	 * @param getMultipleFilterableObjectInfoRequiredFacets FacetContainer which holds the request from the client.
	 * @return JsonObjectBuilder - Configuration info from online modeler
	 * @throws Exception
	 */
	public JsonObjectBuilder getMultipleFilterableObjectInfoAsJsonBuilder(Context context, GetMultipleFilterableObjectInfoRequiredFacets getMultipleFilterableObjectInfoRequiredFacets) throws Exception
	{

		ConfigTrace.TraceIn(strTraceKey,"getMultipleFilterableObjectInfoAsJsonBuilder");
		JsonObjectBuilder jsonBuilder_GetMultipleFilterableObjectInfo = Json.createObjectBuilder();
		         
		try	{
			ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
			String inputJSONVersion = getMultipleFilterableObjectInfoRequiredFacets.getVersion();
			String view = getMultipleFilterableObjectInfoRequiredFacets.getView();
			// Domains is trimmed so that surrounding blanks do not fail the case-insensitive
			// domain checks below. The view is used as it arrives.
			String domains = getMultipleFilterableObjectInfoRequiredFacets.getDomains().trim();
			String xslt = getMultipleFilterableObjectInfoRequiredFacets.getTargetFormat();
			String indicateOptions = getMultipleFilterableObjectInfoRequiredFacets.getWithDescription();
			List pidListTemp = getMultipleFilterableObjectInfoRequiredFacets.getPidList();
			ConfigTrace.Trace(strTraceKey,"pidListTemp - " + pidListTemp.toString());
			
			List<String> pidList = null;	 
			// Duplicates are dropped and first-occurrence order is kept. Example: ["A","B","A"]
			// becomes ["A","B"], and inputListSize below is 2.
			pidList = (List<String>) pidListTemp.stream().distinct().collect(Collectors.toList());
			
			// Whether this object is null decides which computation runs. Null gives the
			// existence-only path, and non-null gives full expression computation.
			JsonObject inputJSON = getMultipleFilterableObjectInfoRequiredFacets.getOutputJsonObj();
			Vector<String> viewList = new Vector();
			Vector<String> domainList = new Vector();
			Map expressionsMap = new HashMap();		
			
			// Can be null or empty. The trace block checks for both, and the map is passed on
			// unchanged to the expression helpers.
			Map xsltParamMap = getMultipleFilterableObjectInfoRequiredFacets.getXsltParamMap();
			
			// Both limits start at 5. The unitary limit is changed only when the environment flag
			// below is present.
			int defaultCount = 5;
			int getExpressionbyListCount = 5;
			int inputListSize = pidList.size();
			
			
			String configurationRevisionPID = getMultipleFilterableObjectInfoRequiredFacets.getConfigurationRevisionPID();
			
			
			// The whole input dump is skipped unless tracing is on, so string building costs
			// nothing in normal runs.
			if(ConfigTrace.areTracesOn(strTraceKey))
			{
				ConfigTrace.Trace(strTraceKey," Input Version         : | " + inputJSONVersion + " |");
				ConfigTrace.Trace(strTraceKey," Input target Format   : | " + xslt + " |");
				ConfigTrace.Trace(strTraceKey," Input withDescription : | " + indicateOptions + " |");
				ConfigTrace.Trace(strTraceKey," Input view            : | " + view + " |");
				ConfigTrace.Trace(strTraceKey," Input domains         : | " + domains + " |");
				ConfigTrace.Trace(strTraceKey," Input configurationRevPID : | " + configurationRevisionPID + " |");
				ConfigTrace.Trace(strTraceKey," Pid's  :");
				
				Iterator iterator = pidList.iterator();
        		while(iterator.hasNext()) {
        			ConfigTrace.Trace(strTraceKey, (String) iterator.next() + "  ");				
        		}
        		if (xsltParamMap != null && xsltParamMap.size() > 0)
        		{
        			ConfigTrace.Trace(strTraceKey," xslt parameter(s) : ");
        			Set set = xsltParamMap.entrySet();
        			Iterator it = set.iterator();
        			while(it.hasNext()){
        				Map.Entry me = (Map.Entry)it.next();
        				ConfigTrace.Trace(strTraceKey,"Param name - " + (String)me.getKey() +",         Param Value - " +(String)me.getValue() );        				
        			}	        			
        		}
				
			}
			
			//Split the input list into plain + relationship instances list & x-Revision instances list
			IConfigListOfFilterables localConfigListOfFilterables = new ConfigurationNavFactory().getIConfigListOfFilterables();
			// Stays empty unless version "2.0" finds x-revision instances. The output builder
			// always receives it, whether or not it was filled.
			Map xRevisionExpressions = new HashMap();
			List<String> plain_instanceIds = new ArrayList<>();
			// Only version "2.0" splits the input. The service fills the three lists passed in as
			// out-parameters with relationship ids, x-revision ids and plain ids.
			if ("2.0".equals(inputJSONVersion))
			{
				List plainInstanceIds = new ArrayList();
				List relIds = new ArrayList();
				List xRevisionInstIds = new ArrayList();
				localConfigListOfFilterables.splitListOfInstances(context, pidList, relIds, xRevisionInstIds, plainInstanceIds);
				
				// X-revision instances get their expressions from the dedicated helper. They are
				// kept in a separate map and never enter plain_instanceIds.
				if (xRevisionInstIds != null && !xRevisionInstIds.isEmpty())
				{
					xRevisionExpressions = xRevNaviServicesJsonUtilities.getXRevisionEffectivityExpressions(context, xRevisionInstIds, getMultipleFilterableObjectInfoRequiredFacets);
				}
				
				//Plain and relationship instances are handled as in the default versions
				if (plainInstanceIds != null && !plainInstanceIds.isEmpty())
					plain_instanceIds.addAll(plainInstanceIds);
				if (relIds != null && !relIds.isEmpty())
					plain_instanceIds.addAll(relIds);
			}
			else
			{
				// Other versions treat every distinct pid as plain. This is the same list object,
				// not a copy.
				plain_instanceIds = pidList;
			}
			
			if(inputJSON == null)//condition to decide which webservice should be called.
			{
				// With a configuration revision PID, the check is against effectivity on that
				// revision. The service returns a map from instance id to Boolean.
				if (configurationRevisionPID != null && !configurationRevisionPID.isEmpty())
				{
					//populate map with the configuration revision effectivity existence
					
					Map localMap = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context).doInstancesHaveConfigurationRevisionEffectivity(context, plain_instanceIds, configurationRevisionPID);
					
					Iterator<Map.Entry<String, Boolean>> itRev = localMap.entrySet().iterator();
					while (itRev.hasNext())
					{
						Map.Entry<String, Boolean> test =  itRev.next();
						
						JsonOutputUtil localJsonOutputUtil = new JsonOutputUtil();
						
						String key = test.getKey();
						Boolean existEffRev = test.getValue();
						
						ConfigTrace.Trace(strTraceKey, " inst [" + key + "] has an configuration revision effectivity[" + existEffRev + "]");
						
						// Only a true value sets the flag. Instances with false still get an empty
						// JsonOutputUtil entry, so every key in the returned map is reported.
						if (existEffRev)
						{
							localJsonOutputUtil.setHasConfigRevEffectivity("YES");
						}
						
						expressionsMap.put(key, localJsonOutputUtil);
					}
				}
 				else
 				{
  					// Without a revision, the map values are strings. Every plain instance gets an
  					// entry, even one missing from the map, and a missing or non-"true" value
  					// leaves the flag unset.
  					Map effectivityExistence = localConfigListOfFilterables.doInstancesHaveEffectivity(context, plain_instanceIds);
					
					Iterator instIter = plain_instanceIds.iterator();
					while (instIter.hasNext())
					{
						JsonOutputUtil localJsonOutputUtil = new JsonOutputUtil();
						String inst = (String) instIter.next();
						
						String existEff = (String) effectivityExistence.get(inst);
						ConfigTrace.Trace(strTraceKey, " inst [" + inst + "] has an effectivity[" + existEff + "]");
						if (existEff != null && existEff.equalsIgnoreCase("true"))
						{
							localJsonOutputUtil.setHasEffectivity("YES");
						}
						expressionsMap.put(inst, localJsonOutputUtil);						
					}					
				}
			}
			else
			{
				if(!plain_instanceIds.isEmpty())
				{
					// The decoupling flag defaults to false. A failure while reading it is only
					// traced, so the request goes on as if decoupling were off.
					boolean isCfgCRActivated = false;
					try 
					{
						isCfgCRActivated = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
					}
					catch (Exception e) 
					{						
						ConfigTrace.Trace(strTraceKey,e);
					}

					// check and add view
					if((configurationRevisionPID != null && !configurationRevisionPID.isEmpty()) || view.equalsIgnoreCase("Current")  || view.equalsIgnoreCase("Projected") || view.equalsIgnoreCase("All") )
					{					
						// This is reached when a revision PID is given or the view is Current,
						// Projected or All, in any case. With a revision PID, any view text is
						// accepted as is. "All" expands to Current then Projected.
						if(view.equalsIgnoreCase("All")){
							viewList.add("Current");
							viewList.add("Projected");
						}
						else{
							viewList.add(view);
						}
					}
					else{
						throw new Exception ("ERROR :  given view is invalid : " + view);
					}	

					// check and add domain
					if (domains.equalsIgnoreCase("ConfigChange") && isCfgCRActivated )
					{
						// "ConfigChange" is rejected outright when decoupling is active. Without
						// decoupling, it passes the next check and is added as given.
						throw new Exception (" given domain is not supported : " + domains);
					}
					else if(domains.equalsIgnoreCase("Evolution") || domains.equalsIgnoreCase("Variant") || domains.equalsIgnoreCase("All") || domains.equalsIgnoreCase("ConfigChange"))
					{
						// "All" depends on decoupling. Without it, All becomes the single domain
						// "ConfigChange". With it, All becomes ["Evolution","Variant"].
						if(domains.equalsIgnoreCase("All")){
							if ( !isCfgCRActivated )
							{
								domainList.add("ConfigChange");
							}
							else{
								domainList.add("Evolution");
								domainList.add("Variant");
							}
						}
						else{
							domainList.add(domains);
						}
					}
					else{
						throw new Exception (" given domains is invalid : " + domains);
					}
					
					// the unitary computation is only possible when this variable is set
					boolean isPartialDictionaryLoaderDeactivated = null != System.getenv( "CGE_DeactivateConfigPartialDictionaryLoaderForListAPI");
					if (isPartialDictionaryLoaderDeactivated)
					{
						
						ConfigTrace.Trace(strTraceKey," input pidList size - " + inputListSize);

						ConfigTrace.Trace(strTraceKey," cut off value - " + defaultCount);
						
						// A negative parameter falls back to the default of 5. Example: 3 distinct
						// pids with parameter -1 gives a limit of 5, so the unitary path runs.
						// With parameter 2, the by-list path runs.
						int result = ConfigServicesToolbox.getInstanceCutOffGetExpressionParam().getInstanceCutOffGetExpressionValue(context);
						ConfigTrace.Trace(strTraceKey," CGE_ActivateInstanceCutOffGetExpression flag value - " + result);
						if(result >= 0)
						{
							getExpressionbyListCount = result;
						}
						else
						{
							getExpressionbyListCount = defaultCount;
						}
					}
					
					// inputListSize counts the distinct input pids. For version "2.0" that count
					// includes x-revision ids, not only the plain ids iterated here.
					if(inputListSize <= getExpressionbyListCount && isPartialDictionaryLoaderDeactivated)
					{
						ConfigTrace.Trace(strTraceKey," calling get expression unitary.");
						// Each pid is resolved to its own filterable and computed on its own. The
						// second element of the pair is null, so only the instance side is
						// supplied.
						for(String pid : plain_instanceIds)
						{
							IConfigNavFilterable inst = configWebServicesHelper.getInstanceFilterable(context, pid);								
							Pair instanceFilterable = new Pair(inst, null);
							JsonOutputUtil jsonOutputUtilObj = configWebServicesHelper.getEffectivityExpressions(instanceFilterable, context, domainList, xslt, viewList, indicateOptions, xsltParamMap);
							expressionsMap.put(pid, jsonOutputUtilObj);	
						}
					}
					else
					{
						ConfigTrace.Trace(strTraceKey," calling get expression by list.");

						// The index-based route returns a whole map that replaces expressionsMap.
						// The description flag is true only when the option is exactly "YES", with
						// case respected.
						if(getMultipleFilterableObjectInfoRequiredFacets.getIndexBased())
						{
							expressionsMap = configWebServicesHelper.getCVIndexBasedEffectivityExpressions(context, plain_instanceIds, domainList, viewList, xslt, (indicateOptions != null && indicateOptions.equals("YES")), xsltParamMap, configurationRevisionPID);
						}
						else	
						{
							// Connections are built from the plain ids. Any id that yields no
							// connection is missing from processedIds and gets an error entry
							// further down.
							List<INavBusConnection> instanceConnections = configWebServicesHelper.createNavBusConnections(context, plain_instanceIds);							
							List<Pair<INavBusConnection,Object>> xFilterables = new ArrayList<Pair<INavBusConnection,Object>>();
							List<Pair<String,String>> pidPairs = new ArrayList<Pair<String,String>>();
							Set processedIds = new HashSet<String>();
							for (int iCounter=0; iCounter<instanceConnections.size(); iCounter++)
							{
								INavBusConnection instanceConn = instanceConnections.get(iCounter);
								// Each connection's physical id comes from its object identifier.
								// This is the same id form as the input pids, so the removeAll
								// below can match them.
								String instancePid = ((IOxIdentifiable)instanceConn).getOxid().getPhysicalid();
								xFilterables.add(new Pair<INavBusConnection,Object>(instanceConn,null));
								pidPairs.add(new Pair<String,String>(instancePid,null));
								processedIds.add(instancePid);
							}
							// The list computation returns a map that replaces expressionsMap,
							// keyed by the physical ids collected into pidPairs.
							expressionsMap = configWebServicesHelper.getEffectivityExpressions(context, xFilterables, pidPairs,domainList,xslt,viewList,indicateOptions,xsltParamMap, configurationRevisionPID);
							// This is a copy of the plain ids, so removing the processed ones
							// leaves the caller's lists untouched.
							List<String> notProcessedIds = new ArrayList<>(plain_instanceIds);
							notProcessedIds.removeAll(processedIds);
							if (notProcessedIds != null && !notProcessedIds.isEmpty())
							{			
								try
								{
									// The user-agent context is pushed before probing ids. The
									// finally block pops it whether the loop ends normally or
									// throws.
									ConfigPushPopContext.pushUserAgentContext(context);  
									for (String notProcessedInst : notProcessedIds )
									{								
										String errorDetails = "";
										String errorComm = "";

										// an instance which is not a relationship fails with error code 1500178
										String invalidRel = "";
										// The probe tries to read the id as a relationship. Only
										// the exception message is kept, to classify the failure.
										try
										{
											new Relationship(notProcessedInst).select(context, "physicalid");
										}
										catch (Exception exc)
										{
											invalidRel = exc.getMessage();
										}
										// The detail is chosen from the probe message. Text with
										// "does not exist" and error code 1500178 means the id is
										// not a relationship. Any other outcome, including a probe
										// that succeeds, gives the generic invalid-id detail.
										if (errorComm != null && !errorComm.isEmpty())
											errorDetails = "User does not have access to get the effectivity for a instance.";
										else if (invalidRel.contains("does not exist Severity:2 ErrorCode:1500178"))
											errorDetails = "This physical id is not a type of relationship.";										
										else
											errorDetails = "This instance physical id is not valid.";
										// Error entries carry the id, status ERROR and a detail,
										// keyed by that id. The output builder can then report
										// them next to the successful results.
										JsonOutputUtil jsonOutputUtilObj = new JsonOutputUtil();
										jsonOutputUtilObj.setExistingID(notProcessedInst);									
										jsonOutputUtilObj.setStatus("ERROR");									
										jsonOutputUtilObj.setErrorDetails(errorDetails);		
										expressionsMap.put(notProcessedInst, jsonOutputUtilObj);
									}
								}
								catch(Exception ex)
								{
									throw ex;
								}
								finally
								{
									ConfigPushPopContext.popUserAgentContext();  
								}
							}
						}
					}
				}
			}
			// viewList is still empty on the existence-only path. The builder gets both expression
			// maps, the raw input object and the revision PID, and decides the output shape from
			// them.
			GetMultipleFilterableObjectInfoOutputBuilder localGetMultipleFilterableObjectInfoOutputBuilder = new GetMultipleFilterableObjectInfoOutputBuilder();
			jsonBuilder_GetMultipleFilterableObjectInfo = localGetMultipleFilterableObjectInfoOutputBuilder.getJsonBuilder_GetMultipleFilterableObjectInfo(expressionsMap,xRevisionExpressions, inputJSON,viewList,inputJSONVersion, xslt, configurationRevisionPID);
		}
		catch(Exception ex)
		{
			ConfigTrace.Trace(strTraceKey,"ERROR :  " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey,ex);
			ConfigTrace.TraceOut(strTraceKey);		
			throw ex;
		}
		ConfigTrace.TraceOut(strTraceKey);		
		return jsonBuilder_GetMultipleFilterableObjectInfo;
	}

	/**
	 * Returns an object of the form {"version":"1.0","xslt":{"content":stylesheet}}. The
	 * stylesheet text comes from the expression XML services, and the context is the only input.
	 */
	public JsonObjectBuilder getConfiguredExpressionXSLTAsJSON(Context context) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey,"getConfiguredExpressionXSLTAsJSON");
		
		JsonObjectBuilder configuredObjectDetailsToJSONBuilder = Json.createObjectBuilder();
		JsonObjectBuilder configuredExpressionContentsJSONBuilder = Json.createObjectBuilder();
		
		
		try
		{
			// If fetching the stylesheet fails, nothing is added. The exception is traced,
			// trace-out is written and the exception is rethrown.
			String content = new ConfigurationNavFactory().getIConfigExpressionXMLServices().getXSL(context);			
			configuredObjectDetailsToJSONBuilder.add("version", "1.0");
			
			configuredExpressionContentsJSONBuilder.add("content", content);			
			configuredObjectDetailsToJSONBuilder.add("xslt", configuredExpressionContentsJSONBuilder.build());
			
			ConfigTrace.Trace(strTraceKey," XSLT = " + content );
		}
		catch (Exception e) 
		{			
			ConfigTrace.Trace(strTraceKey,"ERROR : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			ConfigTrace.TraceOut(strTraceKey);		
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);	
		return configuredObjectDetailsToJSONBuilder;
	}

	
	
	/**
	 * Collects used criteria and expressions for a set of instances under one model, then hands
	 * them to the variant-grid output builder.
	 */
	public JsonObjectBuilder getFilterablesVariantGridAsJsonBuilder(Context context, GetFilterablesVariantGridArgs getFilterablesVariantGridArgs) throws Exception
	{

		ConfigTrace.TraceIn(strTraceKey,"getFilterablesVariantGridAsJsonBuilder");
		JsonObjectBuilder jsonBuilder_GetFilterablesVariantGrid = Json.createObjectBuilder();
		
		try	{
			ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
			List pidList = null;
			Map instancesWithBinaries = null;
			String inputJSONVersion = getFilterablesVariantGridArgs.getVersion();
			String modelPIDTemp = getFilterablesVariantGridArgs.getModelPid();
			boolean isEdit = getFilterablesVariantGridArgs.getEditMode();
			boolean withBinaries = getFilterablesVariantGridArgs.getWithBinaries();
			boolean isModelNeeded = getFilterablesVariantGridArgs.getModelMask();
			boolean isFeatureNeeded = getFilterablesVariantGridArgs.getFeatureMask();
			boolean isOptionNeeded = getFilterablesVariantGridArgs.getOptionMask();
			// Exactly one input source is filled. With binaries, it is the instance-to-binary map,
			// and pidList stays null. Without binaries, it is the pid list, and the map stays
			// null.
			if(withBinaries){
				instancesWithBinaries = getFilterablesVariantGridArgs.getInstanceToBin();
			}
			else{
				pidList = getFilterablesVariantGridArgs.getPidList();
			}
			if(ConfigTrace.areTracesOn(strTraceKey))
			{
				ConfigTrace.Trace(strTraceKey," version          | " + inputJSONVersion + " |");
				ConfigTrace.Trace(strTraceKey," Model Pid        | " + modelPIDTemp + " |");
				ConfigTrace.Trace(strTraceKey," with Binaries    | " + withBinaries + " |");
				ConfigTrace.Trace(strTraceKey," isEdit Mode      | " + isEdit + " |");
				ConfigTrace.Trace(strTraceKey," is Model mask    | " + isModelNeeded + " |");
				ConfigTrace.Trace(strTraceKey," is Feature mask  | " + isFeatureNeeded + " |");
				ConfigTrace.Trace(strTraceKey," is Option mask   | " + isOptionNeeded + " |");
				
				if(instancesWithBinaries != null)
				{
					Iterator itr_temp = instancesWithBinaries.entrySet().iterator();
					while(itr_temp.hasNext()){
						Map.Entry entry_temp = (Map.Entry) itr_temp.next();
						ConfigTrace.Trace(strTraceKey," Instance PID - " + (String)entry_temp.getKey() + " ,        Binary - " +(String)entry_temp.getValue() );        				
					}	        			
				}				
				
				if(pidList != null)
				{					
					Iterator<String> iterator = pidList.iterator();
	        		while(iterator.hasNext()) {
	        			ConfigTrace.Trace(strTraceKey, " Instance PID -" + iterator.next());				
	        		}	        		
	        	}				
			}
			
			// The engine's data object is built from whichever input was filled. The constructor
			// overload is chosen by the argument type, a map or a list.
			IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData localInputCfgGetCriteriasFromInstancesData = null;		
			
			if(withBinaries)
			{
				localInputCfgGetCriteriasFromInstancesData = new IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData(modelPIDTemp, instancesWithBinaries);
			}
			else
			{
				localInputCfgGetCriteriasFromInstancesData = new IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData(modelPIDTemp, pidList);
			}
			// The engine call returns the data object with its results filled in. The four maps
			// below are read from that returned object, not from the input one.
			IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData CfgGetCriteriasFromInstancesDataAfterExecution = new ConfigurationNavFactory().getIConfigExpressionsEngineServices().getCriteriasAndExpressionInfoFromInstances(context, isEdit, localInputCfgGetCriteriasFromInstancesData);
			
			// Fixed to "SUCCEEDED" because this line is reached only when the engine call did not
			// throw. Failures leave through the catch.
			String restStatus 							= "SUCCEEDED";
			// Keys are feature-usage records carrying a feature pid and an exclusive flag. Values
			// are arrays of option pids, as the trace loop below reads them.
			Map Criteria_Map 							= CfgGetCriteriasFromInstancesDataAfterExecution.getUsedCriterias();
			Map Expressions_Map							= CfgGetCriteriasFromInstancesDataAfterExecution.getExpressionsForModel();
			Map ClassifcationforNonDisplayedInstances	= CfgGetCriteriasFromInstancesDataAfterExecution.getClassifcationforNonDisplayedInstances();
			Map Xml_Expression_MapForInstance 			= CfgGetCriteriasFromInstancesDataAfterExecution.getXmlExpressions();

			// The dump only runs when tracing is on. Each map is checked for null because the
			// engine may leave some of them unset.
			if(ConfigTrace.areTracesOn(strTraceKey))
			{
				if(Criteria_Map != null)
				{
					ConfigTrace.Trace(strTraceKey," Printing Criteria Map Start");				
					Iterator itr_temp = Criteria_Map.entrySet().iterator();
					while(itr_temp.hasNext()){
						Map.Entry entry_temp = (Map.Entry) itr_temp.next();
						String featurePID = ((IConfigExpressionsEngineServices.featureUsed)entry_temp.getKey())._featurePID;
						boolean isExclusive = ((IConfigExpressionsEngineServices.featureUsed)entry_temp.getKey())._isExclusive;
						String[] optionPids_temp = (String[])entry_temp.getValue();
						ConfigTrace.Trace(strTraceKey," Feature PID - " + featurePID +",     isExclusive - " +isExclusive );
						int len = optionPids_temp.length;
						for(int i=0; i<len; i++){
							ConfigTrace.Trace(strTraceKey,"       Option PID - " + optionPids_temp[i]);
						}
					} 
					ConfigTrace.Trace(strTraceKey," Printing Criteria Map End");					
				}
				
				if(Expressions_Map != null)
				{
					ConfigTrace.Trace(strTraceKey," Printing expressions for models Map Start");
					Iterator itr_Expressions = Expressions_Map.entrySet().iterator();
					while(itr_Expressions.hasNext()){
						Map.Entry entry_Expressions = (Map.Entry) itr_Expressions.next();
						ConfigTrace.Trace(strTraceKey," Instance PID - " + (String)entry_Expressions.getKey());
						IConfigExpressionsEngineServices.optionsSelected[][] expression = (IConfigExpressionsEngineServices.optionsSelected[][]) entry_Expressions.getValue();
						int len_expression = expression.length;
						for(int i=0; i<len_expression; i++){
							int len_And_Expressions = expression[i].length;
							for(int j=0;  j<len_And_Expressions; j++){
								IConfigExpressionsEngineServices.optionsSelected option = expression[i][j];
								ConfigTrace.Trace(strTraceKey,"       Option PID - " + option._optionPID);
								ConfigTrace.Trace(strTraceKey,"                   isSelected - " + option._isNot);
							}						
						}											
					} 
					ConfigTrace.Trace(strTraceKey," Printing expressions for models Map End");
				}
			
				if(ClassifcationforNonDisplayedInstances != null)
				{
					ConfigTrace.Trace(strTraceKey," Printing Classification for non displayed instances Start");
					Iterator itr_classification = ClassifcationforNonDisplayedInstances.entrySet().iterator();
					while(itr_classification.hasNext()){
						Map.Entry entry_classif = (Map.Entry) itr_classification.next();
						ConfigTrace.Trace(strTraceKey," Instance PID - " + (String)entry_classif.getKey() );
						IConfigExpressionsEngineServices.classification classif_temp = (IConfigExpressionsEngineServices.classification) entry_classif.getValue();
						ConfigTrace.Trace(strTraceKey," Classification code -  " + classif_temp._code.toString());
						ConfigTrace.Trace(strTraceKey," Classification Message -  " + classif_temp._message);
					}
					ConfigTrace.Trace(strTraceKey," Printing Classification for non displayed instances End");
				}
				
				if(Xml_Expression_MapForInstance != null)
				{
					ConfigTrace.Trace(strTraceKey," Printing XML expression Map Start");
					Iterator itr_temp2 = Xml_Expression_MapForInstance.entrySet().iterator();
					while(itr_temp2.hasNext())
					{
						Map.Entry entry_temp2 = (Map.Entry) itr_temp2.next();
						ConfigTrace.Trace(strTraceKey," Instance PID - " + (String)entry_temp2.getKey() +" ,        XML Expression - " +(String)entry_temp2.getValue() );        				
					}
					ConfigTrace.Trace(strTraceKey," Printing XML expression Map End");    					
				}

			}
			
			GetFilterablesVariantGridOutputBuilder getfiltrablesGridOutputBuilder = new GetFilterablesVariantGridOutputBuilder();
			// The mask flags and the four maps are passed unchanged. The version and model pid let
			// the output builder shape the response.
			jsonBuilder_GetFilterablesVariantGrid = getfiltrablesGridOutputBuilder.getJsonBuilder_GetFilterablesVariantGrid(context,inputJSONVersion,restStatus,modelPIDTemp,isModelNeeded,isFeatureNeeded,isOptionNeeded,Criteria_Map, Expressions_Map,
					ClassifcationforNonDisplayedInstances,Xml_Expression_MapForInstance);
		}		
		
		catch (Exception e)
		{
			ConfigTrace.Trace(strTraceKey,"Exception : NavigationServicesJsonUtilities.getFilterablesVariantGridAsJsonBuilder - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);	
		return jsonBuilder_GetFilterablesVariantGrid;
	}
	
/**
 * Reports, for each requested instance, whether it sits under a static mapping. The report
 * includes the filter pid and, on request, its attributes, view and mode.
 */
public JsonObjectBuilder getStaticMappingAsJsonBuilder(Context context, GetStaticMappingArgs getStaticMappingArgs) throws Exception
	{

		ConfigTrace.TraceIn(strTraceKey,"getStaticMappingAsJsonBuilder");
		JsonObjectBuilder getStaticMappingAsJsonBuilder = null;
		getStaticMappingAsJsonBuilder = factory.createObjectBuilder();
		
		ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
		
		try
		{
			String version = getStaticMappingArgs.getVersion();
			boolean isConfigRequired = getStaticMappingArgs.isConfigRequired();
			boolean isViewRequired = getStaticMappingArgs.isViewRequired();
			boolean isModeRequired = getStaticMappingArgs.isModeRequired();
			List<String> instanceIds = getStaticMappingArgs.getInstanceIdList();
			Set<String> effectivityInstances = new HashSet<>();
			
			
			ConfigTrace.Trace(strTraceKey," Input cfgConf         : | " + isConfigRequired + " |");
			ConfigTrace.Trace(strTraceKey," Input version         : | " + version + " |");
			ConfigTrace.Trace(strTraceKey," Instance Pid's  :"+instanceIds);
			IStaticMappingServices staticMappingService = StaticMappingServicesFactory.getStaticMappingServices();
			IConfigListOfFilterables localConfigListOfFilterables = new ConfigurationNavFactory().getIConfigListOfFilterables();
			// The map goes from instance id to the physical id of a product or predefined
			// configuration. The marker value "NoStaticMapping" flags instances with no such
			// filter.
			Map<String,String> filterables = localConfigListOfFilterables.getPCPhysicalIDsForInstances(context, instanceIds);
			List<String> instanceAllStaticMappingId=new ArrayList<>();
			//fallback mechanism
			for(String key:filterables.keySet()){
				// Instances flagged with the marker are collected so that a direct static-mapping
				// load can be tried for them as a fallback.
				if(filterables.get(key).equals("NoStaticMapping"))
				instanceAllStaticMappingId.add(key);
			}
			// The fallback loads all marked instances in one call. Where a mapping exists, the
			// marker is replaced by the mapping's configuration filter id.
			if(instanceAllStaticMappingId.size()>0){
				Map<String, Optional<IStaticMapping>> allStaticMappingDetails = staticMappingService.loadStaticMappings(context, new HashSet<String>(instanceAllStaticMappingId), true);
				for (String key:instanceAllStaticMappingId)	{	
					// getOrDefault turns ids missing from the loaded map into empty Optionals, so
					// they keep the marker.
					Optional<IStaticMapping> retrievedOptionalStaticMappingInfo = allStaticMappingDetails.getOrDefault(key, Optional.empty());
					if(retrievedOptionalStaticMappingInfo.isPresent())
					{
						IStaticMapping retrievedStaticMappingInfo = retrievedOptionalStaticMappingInfo.get();
						String filterPid = retrievedStaticMappingInfo.getConfigurationFilter(context).getPhysicalID();
						filterables.put(key, filterPid);
					}
				}
			}
			ConfigTrace.Trace(strTraceKey,"Physical ids of the Product/Prdefined configurations: " + filterables);
			HashMap<String, JsonObject> pcAttributes = new HashMap<>();
			JsonObject pcJsonAttributes = null;
	
			//If config/version is requested
			if (isConfigRequired){
				 //Get attributes of all the product configurations
			 ConfigTrace.Trace(strTraceKey,"Retrieve the attributes for the Product/Predefined Configurations");
			 // The ids can repeat when several instances share a filter. A set makes each
			 // configuration's attributes fetched once.
			 Collection<String> pcIDs = filterables.values();
			 ConfigTrace.Trace(strTraceKey,"Total count of Product/Predefined Configurations: "+pcIDs.size());
			 //To get the unique physical id's of Product/PredefinedConfigurations
			 HashSet<String> pcIDsSet = new HashSet<>(pcIDs);
			 // The marker is not a real id, so it is removed before attributes are fetched.
			 pcIDsSet.remove("NoStaticMapping");
			 ConfigTrace.Trace(strTraceKey,"Total unique count of Product/Predefined Configurations: "+pcIDsSet.size());
			if(pcIDsSet != null && !pcIDsSet.isEmpty()){
				for(String pcPhysicalID : pcIDsSet){
					 ConfigTrace.Trace(strTraceKey,"Get the attributes for Product/Predefined Configuration: "+pcPhysicalID);
					 pcJsonAttributes =  Json.createObjectBuilder().build();
					 StringList pcPhysicalIDs = new StringList();
					 pcPhysicalIDs.add(pcPhysicalID);
					 
					 //Method to fetch json respons of multiple model generic names and its required attributes
					 JsonObjectMaker JsonObjectMakerResponse = ENOAttributesGenerator.getAttributesToDisplay(context, pcPhysicalIDs, new ArrayList<String>(), true, true, true);
					 // One generator call per configuration. The result is parsed back into a
					 // JsonObject and stored under that configuration's id for reuse by every
					 // instance that maps to it.
					 JsonReader reader = Json.createReader(new StringReader(JsonObjectMakerResponse.toString()));
					 pcJsonAttributes = reader.readObject();
					 reader.close();
					 pcAttributes.put(pcPhysicalID, pcJsonAttributes);
				}
			 }
			}
			getStaticMappingAsJsonBuilder.add("version", getStaticMappingArgs.getVersion());
			 JsonObjectBuilder instanceAttributeBuilder = null;
			// Only instances with an entry in the map, marker included, are loaded again below.
			// Instances with no entry at all stay out of the load.
			for(String instPid:instanceIds){
				String pcPhysicalId = filterables.get(instPid);				
				if(pcPhysicalId !=null){
					effectivityInstances.add(instPid);
				}
			}
			// This second load supplies the mapping objects whose view and mode are reported. Ids
			// missing from its result are handled through the null check below.
			Map<String, Optional<IStaticMapping>> allStaticMappingDetails = staticMappingService.loadStaticMappings(context, effectivityInstances, true);
			for(String instPid:instanceIds){				
				instanceAttributeBuilder = Json.createObjectBuilder();
				String hasStaticMapping = "";
				// There are three outcomes. A null entry gives "notRelevant", the marker gives
				// "false", and any other value is a filter id and gives "true".
				String pcPhysicalId = filterables.get(instPid);
				Optional<IStaticMapping> retrievedOptionalStaticMappingInfo = null;

				//Instances without a configuration filter are not relevant
				if(pcPhysicalId == null){
					// An instance with no configuration filter is reported, but with no filter,
					// content, view or mode keys.
					hasStaticMapping = "notRelevant";
				}

				else if("NoStaticMapping".equals(pcPhysicalId)){
					// A marked instance still has no mapping after the fallback, so it reports
					// only hasStaticMapping "false".
					ConfigTrace.Trace(strTraceKey,"Instance "+instPid+"is not under a static mapping ");
					hasStaticMapping = "false";
				}

				else{
					ConfigTrace.Trace(strTraceKey,"Instance "+instPid+"is under a static mapping with filter pid | " + pcPhysicalId + " |");
					hasStaticMapping = "true";
					// The filter id always accompanies "true". The content comes from the cache
					// built above and is present only when configuration data was requested.
					instanceAttributeBuilder.add("filterID",pcPhysicalId);
					if(isConfigRequired){
						pcJsonAttributes = pcAttributes.get(pcPhysicalId);
						instanceAttributeBuilder.add("content",pcJsonAttributes);					
					}
					// get returns null for an id absent from the loaded map. The following check
					// skips view and mode for such ids.
					retrievedOptionalStaticMappingInfo = allStaticMappingDetails.get(instPid);
					if(retrievedOptionalStaticMappingInfo!=null && retrievedOptionalStaticMappingInfo.isPresent()){
					IStaticMapping retrievedStaticMappingInfo = retrievedOptionalStaticMappingInfo.get();

					if(isViewRequired){
					String view = "";
					// The current and projected views map to "Current" and "Projected". Any other
					// view uses its enum name, and an empty Optional gives an empty string.
					ConfigurationConstants.ExpressionView filterableView = retrievedStaticMappingInfo.getView().orElse(null);
					if (ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT.equals(filterableView))
					{
						view = "Current";
					}
					else if (ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_PROJECTED.equals(filterableView))
					{
						view = "Projected";
					}
					else if (filterableView != null)
					{
						view = filterableView.toString();
					}
					instanceAttributeBuilder.add("view",view);
					}
					if(isModeRequired){
					String mode = "";
					// The strict mode maps to "Strict" and the 150 mode to "150%". Any other mode
					// uses its enum name, and a missing mode gives an empty string.
					ConfigurationConstants.FilterMode filterMode = retrievedStaticMappingInfo.getMode().orElse(null);
					
					if(ConfigurationConstants.FilterMode.CFG_MODE_STRICT.equals(filterMode)){
					mode = "Strict";
					}
					else if(ConfigurationConstants.FilterMode.CFG_MODE_150.equals(filterMode)){
					mode = "150%";
					}
					else if(filterMode != null)
					{
					mode = filterMode.toString();
					}
					instanceAttributeBuilder.add("mode",mode);
					}
					}
				}
				// A repeated instance id rebuilds the same key, and add replaces it, so the output
				// holds one entry per distinct id.
				instanceAttributeBuilder.add("hasStaticMapping", hasStaticMapping);
				getStaticMappingAsJsonBuilder.add(instPid, instanceAttributeBuilder.build());
			}
		}
		catch(Exception ex)
		{
			ConfigTrace.Trace(strTraceKey,"Error :"+ex.getMessage());
			throw ex;
		}

		ConfigTrace.TraceOut(strTraceKey);	
		return getStaticMappingAsJsonBuilder;
	}

//This webservice is used to get basic attributes of CONFIGURATION class config object and check if config object is configured or not.
public JsonObjectBuilder getMultipleConfigurationContextInfoAsJsonBuilder(Context context, GetMultipleConfigurationContextInfoArgs getMultipleConfigurationContextInfoArgs) throws Exception
{

	// Reports, for each pid, whether it is configurable, then optionally groups the configurable
	// ones by attached model and by enabled criterion. Each group lists the pids inside it and
	// those outside it.
	ConfigTrace.TraceIn(strTraceKey,"getMultipleConfigurationContextInfoAsJsonBuilder");
	JsonObjectBuilder getMultipleConfigurationContextInfoAsJsonBuilder = null;
	getMultipleConfigurationContextInfoAsJsonBuilder = factory.createObjectBuilder();
	// Maps each model pid to the configurable pids attached to it. It is filled only when context
	// content is requested, and its keys become the contextInfo entries.
	HashMap<String,List<String>> mpNameToConfigPIds = new HashMap<>();
	
	try
	{	
		
		ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
		List<String> pidList = getMultipleConfigurationContextInfoArgs.getPidList();
		List<String> attributeList = getMultipleConfigurationContextInfoArgs.getAttributeList();
		String version = getMultipleConfigurationContextInfoArgs.getVersion();
		boolean isModelNeeded = getMultipleConfigurationContextInfoArgs.isModelMask();
		
		boolean isCriteriaNeeded = getMultipleConfigurationContextInfoArgs.isEnabledCriteria();
		boolean isContent = getMultipleConfigurationContextInfoArgs.isCfgContext();
		
											boolean isUNIQUEInDB = getMultipleConfigurationContextInfoArgs.isUniqueInDb();
											
											boolean hasConfigurationRevision = getMultipleConfigurationContextInfoArgs.hasConfigurationRevision();

		boolean XRevisionContentNeeded = getMultipleConfigurationContextInfoArgs.isXRevisionContent();
		boolean XRevisionContentEnabled = false;
			
		if(ConfigTrace.areTracesOn(strTraceKey))
		{
			ConfigTrace.Trace(strTraceKey, "Pid's are        : " + pidList.toString());
			ConfigTrace.Trace(strTraceKey, "Version          : " + version);
			ConfigTrace.Trace(strTraceKey, "Model Mask       : " + isModelNeeded);
			ConfigTrace.Trace(strTraceKey, "Enabled Criteria : " + isCriteriaNeeded);
			ConfigTrace.Trace(strTraceKey, "Config Context   : " + isContent);
		}
		
		// Gets one object per input pid, in input order, whether the pid is configurable or not.
		JsonArrayBuilder referenceDetailsArrayBuilder = factory.createArrayBuilder();
		JsonObjectBuilder referenceDetailsBuilder = null;

		IConfiguredEntitiesFactory localIConfiguredEntitiesFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
		IConfiguredEntity confObj = null;
		// references having an x-Revision graph
		List<String> configRefPids = new ArrayList<>();
		// Holds the configurable pids only. The "not" lists below are built as this list minus
		// each group's members.
		List<String> configurableRefs = new ArrayList<>();
		
		// Maps each criterion name to the pids where it is enabled. Criteria enabled for none of
		// the pids never get a key.
		HashMap<String,List<String>> criteriaToConfigRefs = new HashMap<>();
		
		JsonObject pcJsonAttributes = null;

		for (String pid : pidList) {

			referenceDetailsBuilder = Json.createObjectBuilder();
			referenceDetailsBuilder.add("pid", pid);
			// The three flags default to "NO". add replaces a value already set, so the later
			// "YES" calls override these defaults.
			referenceDetailsBuilder.add("isConfigurable", "NO");	
			referenceDetailsBuilder.add("hasConfigContext", "NO");
			referenceDetailsBuilder.add("isCriteriaEditable", "NO");
			
			// A null entity marks the pid as not configurable. It then keeps all three "NO" flags
			// and joins no group.
			confObj = localIConfiguredEntitiesFactory.CreateConfiguredEntity(context, pid);
			if (confObj != null)// config entity
			{
				referenceDetailsBuilder.add("isConfigurable", "YES");

				IConfiguredEntity.StructureType localAPRType = confObj.getStructureType();
				ConfigTrace.Trace(strTraceKey, "Structure Type = " + localAPRType.toString());

				// Criteria count as editable for the structure type IRPC, or when the
				// configured-reference feature is activated for the entity's type.
				if (localAPRType == IConfiguredEntity.StructureType.IRPC || ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, confObj.getType()))
				{
					referenceDetailsBuilder.add("isCriteriaEditable", "YES");
				}
								
				configurableRefs.add(pid);
				
				// Any attached model makes hasConfigContext "YES", even when the grouping itself
				// is not requested.
				List attachedModels = confObj.getAttachedModels(context);
				if (attachedModels != null && !attachedModels.isEmpty())// with context
				{
					referenceDetailsBuilder.add("hasConfigContext", "YES");
					if (isContent)
					{
						Iterator itAttachedMdls = attachedModels.iterator();
						while (itAttachedMdls.hasNext())
						{
							String mdl = (String) itAttachedMdls.next();
							// computeIfAbsent creates the model's list on first use. Each
							// configurable pid is then appended to the list of every model it is
							// attached to.
							List<String> modelRefPids = mpNameToConfigPIds.computeIfAbsent(mdl, k -> new ArrayList<String>());
							modelRefPids.add(pid);
							mpNameToConfigPIds.put(mdl,modelRefPids);
						}
					}
				}
				// The same seven criteria as the single-object operation are checked. Each enabled
				// one adds the pid under its JSON name.
				if (isCriteriaNeeded)
					{

						 List<String> classifications = new ArrayList<String>();
						if (confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.FEATURES)) {
							
							classifications = criteriaToConfigRefs.computeIfAbsent("feature", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("feature",classifications);
						}
						if (confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.STATES)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("productState", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("productState",classifications);
						}
						if (confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.UNITS)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("unit", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("unit",classifications);
						}
						if (confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("contextualDate", k -> new ArrayList<String>());						
							classifications.add(pid);
							criteriaToConfigRefs.put("contextualDate",classifications);
						}
						
						if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MILESTONE)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("milestone", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("milestone",classifications);
						}
						
						if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.GLOBAL_DATE)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("globalDate", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("globalDate",classifications);
						}
						
						if(confObj.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)) {
							classifications = criteriaToConfigRefs.computeIfAbsent("manufacturingPlan", k -> new ArrayList<String>());							
							classifications.add(pid);
							criteriaToConfigRefs.put("manufacturingPlan",classifications);
						} 
						
					}
				
				// These flags are uppercased booleans, "TRUE" or "FALSE", and appear only on
				// configurable entries when requested.
				if(isUNIQUEInDB)
				{
					referenceDetailsBuilder.add("isUniqueInDB", Boolean.toString(confObj.isUniqueInDB(context)).toUpperCase());
				}				

				if(hasConfigurationRevision)
				{
					referenceDetailsBuilder.add("hasConfigurationRevision", Boolean.toString(confObj.hasConfigurationRevision(context)).toUpperCase());
				}

				// Only the exact version "1.1" reports hasXRevisionGraph. The feature flag is read
				// again for each configurable pid, and the last value read gates the
				// xRevisionContent section.
				if ("1.1".equals(version))
				{
					XRevisionContentEnabled =  ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(context);
					
					String outputRes = "NO";
					if (XRevisionContentEnabled)
					{
						outputRes = xRevNaviServicesJsonUtilities.hasXRevisionGraph(context,pid);
					}
					referenceDetailsBuilder.add("hasXRevisionGraph", outputRes);
					
					// Pids reporting "YES" are the only ones passed to the x-revision content call
					// at the end.
					if (outputRes.equals("YES"))
					{
						configRefPids.add(pid);
					}
				}

			}
			else {
				ConfigTrace.Trace(strTraceKey,"References - " + pid + " is non configurable" );
			}
			// Adding the builder to the array builds it in place, so every pid contributes one
			// object to referencesInfo.
			referenceDetailsArrayBuilder.add(referenceDetailsBuilder);
		}
		getMultipleConfigurationContextInfoAsJsonBuilder.add("referencesInfo", referenceDetailsArrayBuilder.build());

		if (ConfigTrace.areTracesOn(strTraceKey))
		{
			ConfigTrace.Trace(strTraceKey,"Only configurable references  : " + configurableRefs.toString());
			ConfigTrace.Trace(strTraceKey,"Model to reference mapping    : " + mpNameToConfigPIds.toString());
			ConfigTrace.Trace(strTraceKey,"Criteria to reference mapping : " + criteriaToConfigRefs.toString());
		}

		// Example: the configurable pids are P1, P2 and P3, and model M is attached to P1 and P3.
		// M then gets contextOf [P1,P3] and notContextOf [P2].
		if (isContent)// contentOf - notContentOf split
		{
			JsonArrayBuilder configContextBuilder = Json.createArrayBuilder();
			JsonObjectBuilder configContextInfoBuilder = Json.createObjectBuilder();

			Set<String> configContextNames = mpNameToConfigPIds.keySet();			
			
			// Keyed by model pid. With an attribute list, only the named attributes are fetched
			// through getObjectAttributeValues. Otherwise the helper's default attribute set is
			// used.
			Map jsonAttributes = null;
			if (isModelNeeded)// Model needs
			{
				if (attributeList != null && !attributeList.isEmpty()) {										
					jsonAttributes = this.getObjectAttributeValues(context,attributeList, new ArrayList<String>(configContextNames));
				}
				else {			
					jsonAttributes = configWebServicesHelper.getObjectAttributes(context,new ArrayList<String>(configContextNames));				
					}
			}
			
			String ccName = null;			
			Iterator<String> itCC = configContextNames.iterator();
			while (itCC.hasNext())// iterate over mpNameToConfigPIds
			{
				ccName = itCC.next();
				// There is one entry per model key of the map, so models with no configurable pid
				// attached never appear.
				configContextInfoBuilder.add("modelPID", ccName);
				List<String> contextRefPids = mpNameToConfigPIds.get(ccName);
				
				JsonArrayBuilder contextOfList = Json.createArrayBuilder();
				JsonArrayBuilder notContextOfList = Json.createArrayBuilder();
				
				// Removing each attached pid from a copy of the configurable list leaves the
				// complement in input order.
				List<String> notContextOf = new ArrayList<>(configurableRefs);
				Iterator<String> itRef = contextRefPids.iterator();
				while (itRef.hasNext())// feeding contextOfList
				{
					String pid = itRef.next();					
					contextOfList.add(pid);
					notContextOf.remove(pid);
				}
				Iterator<String> itNotRef = notContextOf.iterator();
				while (itNotRef.hasNext())// feeding notContextOfList
				{
					String notPid = itNotRef.next();					
					notContextOfList.add(notPid);
				}				
				configContextInfoBuilder.add("contextOf", contextOfList.build());
				configContextInfoBuilder.add("notContextOf", notContextOfList.build());
				// A model with no result in the attribute map yields a null, which is added as the
				// content value.
				if (isModelNeeded && jsonAttributes != null)
				{
					pcJsonAttributes = (JsonObject) jsonAttributes.get(ccName);				
					configContextInfoBuilder.add("content", pcJsonAttributes);
				}				
				
				configContextBuilder.add(configContextInfoBuilder);
			}			
			getMultipleConfigurationContextInfoAsJsonBuilder.add("contextInfo", configContextBuilder.build());
		}

		if (isCriteriaNeeded)// enabledCriterias - activatedFor - notActivatedFor split
		{
				
			JsonArrayBuilder enabledCriteriaArrayBuilder = Json.createArrayBuilder();
			JsonObjectBuilder enabledCriteriaBuilder = Json.createObjectBuilder();
			// Iterates only the criteria that were enabled for at least one configurable pid, in
			// the hash map's order.
			Set<String> criterias = criteriaToConfigRefs.keySet();			
			
			String criteriaName = "";
			List<String> criteriaList1 =null;
			Iterator<String> itCrit = criterias.iterator();
			while(itCrit.hasNext()){// iterate over criteriaToConfigRefs				
				criteriaName = itCrit.next();				
				enabledCriteriaBuilder.add("criteriaName", criteriaName);
				
				criteriaList1 = criteriaToConfigRefs.get(criteriaName);							
				
				// Example: configurable [P1,P2] with "unit" enabled only on P2 gives activatedFor
				// [P2] and notActivatedFor [P1].
				List<String> notActivatedFor = new ArrayList<>(configurableRefs);
				Iterator<String> itItem = criteriaList1.iterator();
				JsonArrayBuilder activatedForList = Json.createArrayBuilder();
				JsonArrayBuilder notActivatedForList = Json.createArrayBuilder();
				while (itItem.hasNext())// feeding activatedFor
				{
					String pid = itItem.next();					
					activatedForList.add(pid);
					notActivatedFor.remove(pid);
				}
				Iterator<String> itNotItem = notActivatedFor.iterator();
				while(itNotItem.hasNext())// feeding notActivatedFor
				{
					String notPid = itNotItem.next();					
					notActivatedForList.add(notPid);
				}				
				enabledCriteriaBuilder.add("activatedFor", activatedForList.build());
				enabledCriteriaBuilder.add("notActivatedFor", notActivatedForList.build());
				
				enabledCriteriaArrayBuilder.add(enabledCriteriaBuilder.build());
			}
			getMultipleConfigurationContextInfoAsJsonBuilder.add("enabledCriteria", enabledCriteriaArrayBuilder.build());			
		}

		// All three conditions must hold: version "1.1", the request asks for x-revision content,
		// and the flag was enabled on the last check.
		if ("1.1".equals(version) && XRevisionContentNeeded && XRevisionContentEnabled)
		{
			jakarta.json.JsonArray xRevisionOutput = xRevNaviServicesJsonUtilities.getXRevisionInformation(context, configRefPids, getMultipleConfigurationContextInfoArgs);			
			getMultipleConfigurationContextInfoAsJsonBuilder.add("xRevisionContent", xRevisionOutput);
			
		}

		// The version is added last, after every requested section.
		getMultipleConfigurationContextInfoAsJsonBuilder.add("version", version);
	}
	catch (Exception exc) 
	{
		ConfigTrace.Trace(strTraceKey, "Exception :- " + exc.getMessage());
		ConfigTrace.Trace(strTraceKey, exc);
		throw exc;
	}
	finally
	{
		// Trace-out runs in finally, so it is written on success and on failure alike.
		ConfigTrace.TraceOut(strTraceKey);
	}
	return getMultipleConfigurationContextInfoAsJsonBuilder;
		}
	
		
		// Web Service Operation for getting Effectivity Validity Status
		public JsonObjectBuilder getEffectivityValidityStatusAsJsonBuilder(Context context, GetEffectivityValidityStatusFacets getEffectivityValidityStatusFacets) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getEffectivityValidityStatusAsJsonBuilder");
			JsonObjectBuilder getEffectivityValidityStatusAsJsonBuilder = null;
			
			try
			{	
				// The domain and view strings are used only by the output builder. The engine
				// receives the typed domains and views read from the same facets.
				String version = getEffectivityValidityStatusFacets.getVersion();
				String domain = getEffectivityValidityStatusFacets.getDomain();
				String view = getEffectivityValidityStatusFacets.getView();
				boolean isDetailResult = getEffectivityValidityStatusFacets.isDetailedResult();
				boolean withBinaries = getEffectivityValidityStatusFacets.isWithBinaries();
				List<String> pidList = getEffectivityValidityStatusFacets.getInstancePidList();
				// The engine gets its input either from this map or from the pid list, depending
				// on withBinaries. Both appear in the trace dump.
				Map instToBin = getEffectivityValidityStatusFacets.getInstToBin();
				IConfigExpressionsEngineServices.CfgDomainsToCompute  cfgdomains = getEffectivityValidityStatusFacets.getDomains();
				IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute  cfgViews = getEffectivityValidityStatusFacets.getViews();
				if(ConfigTrace.areTracesOn(strTraceKey))
				{
					ConfigTrace.Trace(strTraceKey, "Version            |"+ version+"|");
					ConfigTrace.Trace(strTraceKey, "Domain             |"+ domain+"|");
					ConfigTrace.Trace(strTraceKey, "View               |"+ view+"|");
					ConfigTrace.Trace(strTraceKey, "Detailed Results   |"+ isDetailResult+"|");
					ConfigTrace.Trace(strTraceKey, "With Binaries      |"+ withBinaries+"|");
					ConfigTrace.Trace(strTraceKey, "Instance To Binary Map |"+ instToBin.toString()+"|");
					ConfigTrace.Trace(strTraceKey, "Instance ID List       |"+ pidList.toString()+"|");
				}

				// The container is told up front whether it holds binaries. Then it is filled
				// either with instance/binary pairs or with plain instance ids.
				IConfigExpressionsEngineServices.effectivitiesToGetFalseStatusFor localEffectivitiesToGetFalseStatusFor = new IConfigExpressionsEngineServices.effectivitiesToGetFalseStatusFor(withBinaries);

				if(withBinaries)
				{

					Iterator<Map.Entry<String, String>> iterator_Map = instToBin.entrySet().iterator();
					while(iterator_Map.hasNext()){
						Map.Entry entry = (Map.Entry) iterator_Map.next();
						String instanceId = (String)entry.getKey();
						String instanceBinary  = (String)entry.getValue();
								
						localEffectivitiesToGetFalseStatusFor.addEffectivityBinary(instanceId,instanceBinary);
					}
				}
				else
				{
					// The array is sized to the list, so toArray fills it in place and returns it.
					localEffectivitiesToGetFalseStatusFor.addEffectivitiesIDs(pidList.toArray(new String[pidList.size()]));
				}	
				
				// The engine returns a global status per instance and a detailed status map. The
				// detailed-result flag is passed to the engine with the domains and views.
				IConfigExpressionsEngineServices.CfgEffectivitiesFalseStatus effectivitiesToGetFalseStatus = new ConfigurationNavFactory().getIConfigExpressionsEngineServices().getEffectivityFalseStatus(context, localEffectivitiesToGetFalseStatusFor, cfgdomains, cfgViews, isDetailResult);
				Map m_globalStatus = effectivitiesToGetFalseStatus.m_globalStatus;
				Map m_detailedStatus = effectivitiesToGetFalseStatus.m_detailedStatus;

				// The trace loops read detailed entries as evolution, current, projected and
				// variant statuses, each with the models found false. printArray formats those
				// model arrays.
				if(ConfigTrace.areTracesOn(strTraceKey))
				{
					if(m_globalStatus != null)
					{
						ConfigTrace.Trace(strTraceKey, "Global Status Map");
						Iterator<Map.Entry<String, IConfigExpressionsEngineServices.CfgExpressionStatus>> itr = m_globalStatus.entrySet().iterator();

						while(itr.hasNext()){
							Map.Entry<String, IConfigExpressionsEngineServices.CfgExpressionStatus> entry = itr.next();
							String key = entry.getKey();
							IConfigExpressionsEngineServices.CfgExpressionStatus value = entry.getValue();
							ConfigTrace.Trace(strTraceKey, " Instance PID :"+key+" , Status :"+value.toString());
						}
					}
					
					if(m_detailedStatus != null)
					{
						ConfigTrace.Trace(strTraceKey, "Detailed Status Map");	 
						Iterator itr = m_detailedStatus.entrySet().iterator();
						while(itr.hasNext()){
							Map.Entry<String, IConfigExpressionsEngineServices.CfgPartiallyFalseDetailedStatus> entry = (Map.Entry<String, IConfigExpressionsEngineServices.CfgPartiallyFalseDetailedStatus>)itr.next();
							String key = entry.getKey();
							IConfigExpressionsEngineServices.CfgPartiallyFalseDetailedStatus value = entry.getValue();
							String status = " Instance PID : "+key+"Evolution Status :" +value.m_evolutionStatus +",Current View Status :"+value.m_CurrentViewStatus + ",False Models For Current View :" + printArray(value.m_FalseModelsForCurrentView)
							+",Projected View Status :" + value.m_ProjectedViewStatus + ",False Models For Projected View :" + printArray(value.m_FalseModelsForProjectedView) +",Variant Status :"+ value.m_variantStatus + ",False Models For Variant :"+printArray(value.m_FalseModelsForVariant);		                                                                                                                                                                                                     
							ConfigTrace.Trace(strTraceKey, status);
						}	           
					} 
				}
				
				NavigationServicesOutputBuilder localNavigationServicesOutputBuilderObj = new NavigationServicesOutputBuilder();
				
				// The output builder receives the request's version, domain and view strings along
				// with both status maps.
				getEffectivityValidityStatusAsJsonBuilder = localNavigationServicesOutputBuilderObj.getEffectivityValidityStatusOutputBuilder(context,version,domain,view,m_globalStatus,m_detailedStatus);
				// building empties the builder, so the returned builder is refilled from the built object
				JsonObject outputJsonObject = getEffectivityValidityStatusAsJsonBuilder.build();
				ConfigTrace.Trace(strTraceKey, "Output Json Object is " + outputJsonObject.toString());
				getEffectivityValidityStatusAsJsonBuilder = factory.createObjectBuilder(outputJsonObject);
			}

					
			catch(Exception ex)
			{ 
				ConfigTrace.Trace(strTraceKey, "ERROR :" + ex.getMessage());
				ConfigTrace.Trace(strTraceKey, ex);
				throw ex;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);	
			}
			return getEffectivityValidityStatusAsJsonBuilder;	
		}
		
		// This method used only for printing the contents of an array
		public String printArray(Object[] obj)
		{
			// A null array and an empty array both give an empty string. Elements are joined by
			// string concatenation, so null elements show as "null".
			String finalString = "";
			if(obj != null)
			{
				for(int i=0;i<obj.length;i++)
				{ 
					finalString+= obj[i]+",";
				}		
				if(!finalString.isEmpty())
				{
					// The last comma is always the one appended after the final element, so commas
					// inside element text are kept. Example: ["x,y","z"] becomes "x,y,z," and then
					// "x,y,z".
					int index = finalString.lastIndexOf(",");
					finalString = finalString.substring(0, index);
				}				
			}	
			return finalString;
		}
		
		
		//This method returns the PIDs, Names, Descriptions, Compiled Expressions of the Change and Reference objects
		//which contains any Applicability or Effectivity Dictionaries
		public JsonObjectBuilder getXMLDicoAsJsonBuilder(Context context, GetDicoAsXMLFacets getDicoAsXMLFacets) throws Exception
		{

			ConfigTrace.TraceIn(strTraceKey,"getXMLDicoAsJsonBuilder");
			
			JsonObjectBuilder jsonBuilder_getDicoBuilder = null;
			
			try
			{
				// Stays null unless at least one expression names a dictionary. The partial loader
				// receives it as it is.
				List<String> inputDictionaryList = null;
				HashSet<String> setOfExpressionDictionaries = new HashSet<>();
				IConfigExpressionServices.ExpressionCfgData[] ArrayOfExpressionData = null;
				List<IConfigExpressionServices.ChangeRefData> listOfChangeRefData = null;
				// Each expression carries its own ordered dictionary list. Those lists feed the
				// dictionary set and are also passed whole to the change-reference lookup.
				List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionData = getDicoAsXMLFacets.getListOfExprCfgData(); //Input Expression Data
				if (listOfExpressionData != null)
				{
					int numberOfExpressionData = listOfExpressionData.size();
					ConfigTrace.Trace(strTraceKey, "number of expression data : " + numberOfExpressionData);

					if (numberOfExpressionData > 0)
					{
						// The array stays null when the input list is null or empty. That null is
						// passed on to both getChangeRefData and the loader.
						ArrayOfExpressionData = new IConfigExpressionServices.ExpressionCfgData[numberOfExpressionData];
						for (int index=0; index<numberOfExpressionData; index++)
						{
							ArrayOfExpressionData[index] = listOfExpressionData.get(index);	//Adding Expression Data from InputList to array			
							// A set gathers the dictionaries, so a model named by several
							// expressions is loaded once. The set's iteration order decides the
							// list order.
							for (int i = 0; i < ArrayOfExpressionData[index].listOfOrderedCriteriaDictionaries.size(); i++)
							{
								String mdlPid = ArrayOfExpressionData[index].listOfOrderedCriteriaDictionaries.get(i);
								// Needed for lazy XML dictionary: add dictionaries from expression data 
								setOfExpressionDictionaries.add(mdlPid);						
							}
						}
					}
				}

				if (setOfExpressionDictionaries.size()>0)
				{
					inputDictionaryList = new ArrayList<String>();
				}
				Iterator iterator = setOfExpressionDictionaries.iterator();
				while (iterator.hasNext())
				{
					String mdlPid = (String) iterator.next();
						ConfigTrace.Trace(strTraceKey, "IR 828367 fix, adding Model PID : " + mdlPid);
						inputDictionaryList.add(mdlPid);
				}

				// The lookup takes the same expression array, null included, and returns one
				// change/reference entry per result.
				listOfChangeRefData = ConfigNavFilterableServicesFactory.getFilterableServices().getChangeRefData(context, ArrayOfExpressionData);
				// Only entries with non-empty XML are counted. This count sizes the XML array so
				// that it is filled exactly.
				int iNumApplicabilities = 0;
				if (listOfChangeRefData != null)
				{
					int numChgRef = listOfChangeRefData.size();

					for (int i=0; i<numChgRef; i++)
					{
						IConfigExpressionServices.ChangeRefData localChgData = listOfChangeRefData.get(i);
						if (localChgData.XMLExpression != null && !localChgData.XMLExpression.isEmpty())	iNumApplicabilities ++;		
					}
					ConfigTrace.Trace(strTraceKey, "number of applicabilities : " + iNumApplicabilities);
				}			
				
				
				String[] ArrayOfXML = null;
				// Example: 2 input XML strings and 3 change entries, of which 2 carry XML, give 4
				// slots. Input XML fills slots 0 and 1, and change XML fills slots 2 and 3.
				int iNumXML= iNumApplicabilities;
				
				if (getDicoAsXMLFacets.getXMLList() != null)
				{
					int numOfXML = getDicoAsXMLFacets.getXMLList().size();
					ConfigTrace.Trace(strTraceKey, "number of input XML       : " + numOfXML);
					iNumXML += numOfXML;
				}
				ConfigTrace.Trace(strTraceKey, "number of XML             : " + iNumXML);
				// With no XML at all, the array stays null and is passed to the loader as null.
				if (iNumXML > 0)
				{
					ArrayOfXML = new String[iNumXML];
					// This is the next free slot. It advances once per string written, so the two
					// fill loops together reach exactly iNumXML.
					int iCurrentChar = 0;
					if (getDicoAsXMLFacets.getXMLList() != null)
					{
						int numOfXML = getDicoAsXMLFacets.getXMLList().size();
						for (int i=0; i<numOfXML; i++)
						{
							String inXML = getDicoAsXMLFacets.getXMLList().get(i);
							ArrayOfXML[iCurrentChar] = inXML;
							iCurrentChar++;
						}
					}
	
					// The same non-empty test as in the counting loop is applied, so the writes
					// match the slots reserved.
					if (listOfChangeRefData != null)
					{
						int numChgRef = listOfChangeRefData.size();
						for (int i=0; i<numChgRef; i++)
						{
							IConfigExpressionServices.ChangeRefData localChgData = listOfChangeRefData.get(i);
							if (localChgData.XMLExpression != null && !localChgData.XMLExpression.isEmpty())
							{
								ArrayOfXML[iCurrentChar] = localChgData.XMLExpression;
								iCurrentChar++;		
							}
						}
					}
				}
							
				// Starts empty. The loader fills it, and only its dictionary list is read
				// afterwards.
				IConfigExpressionServices.ExpressionContext expressionContext = new IConfigExpressionServices.ExpressionContext();
				
				ConfigPartialDictionaryLoader confPrtialDicoLdrObj = new ConfigPartialDictionaryLoader(true);
				confPrtialDicoLdrObj.computePartialExpressionContextList(context, expressionContext, ArrayOfXML, ArrayOfExpressionData, inputDictionaryList);
								
				jsonBuilder_getDicoBuilder = factory.createObjectBuilder();
				jsonBuilder_getDicoBuilder.add("version", "1.0");
				
				JsonArrayBuilder UniqueDicoBuilder = factory.createArrayBuilder();
				// Each dictionary entry is a string added to XMLList in the loader's order.
				List<String> UniqueDicos = expressionContext.listDictionaries;
				int numberOfDicos = UniqueDicos.size();
				for (int i=0; i<numberOfDicos; i++)
				{
					String dicoXML = UniqueDicos.get(i);
					ConfigTrace.Trace(strTraceKey, "dicoXML (" + (i+1) + ") : " + dicoXML);
					UniqueDicoBuilder.add(dicoXML);
				}
				jsonBuilder_getDicoBuilder.add("XMLList", UniqueDicoBuilder.build());
				
				// Gets one object per change entry, even when that object ends up with no keys.
				JsonArrayBuilder ChgRefListBuilder = factory.createArrayBuilder();
				if (listOfChangeRefData != null)
				{
					int numChgRef = listOfChangeRefData.size();

					for (int i=0; i<numChgRef; i++)
					{
						IConfigExpressionServices.ChangeRefData localChgData = listOfChangeRefData.get(i);
						JsonObjectBuilder chgRefObjectBuilder = factory.createObjectBuilder();		
						// Text fields are added only when non-null and non-empty, so clients must
						// treat every CHGREF key as optional.
						if (localChgData.name != null && !localChgData.name.isEmpty())
							chgRefObjectBuilder.add("CHGREFName", localChgData.name);
						
						if (localChgData.description != null && !localChgData.description.isEmpty())
							chgRefObjectBuilder.add("CHGREFDesc", localChgData.description);
						
						if (localChgData.UUID != null && !localChgData.UUID.isEmpty())
							chgRefObjectBuilder.add("CHGREFUuid", localChgData.UUID);
		
						if (localChgData.XMLExpression != null && !localChgData.XMLExpression.isEmpty())
							chgRefObjectBuilder.add("CHGREFXML", localChgData.XMLExpression);
						
						if (localChgData.publicationStatus != null)
							chgRefObjectBuilder.add("CHGREFStatus", localChgData.publicationStatus.getValue());
						
						// The compiled form and definition are added together with three ordered
						// lists: criteria identifiers, dictionaries and impacting criteria. These
						// are present only when a binary expression exists.
						if (localChgData.binaryExpression != null)
						{
							chgRefObjectBuilder.add("CHGREFCompiled", localChgData.binaryExpression.exprCompiledForm);
							chgRefObjectBuilder.add("CHGREFExpr", localChgData.binaryExpression.exprDefinition);
							
							JsonArrayBuilder UUIDCriteriaListBuilder = factory.createArrayBuilder();
							int numberOfUUIDlist = localChgData.binaryExpression.listOfOrderedCriteriaUUID.size();
							for (int j=0; j < numberOfUUIDlist; j++)
							{
								String uuidFromList = (String) localChgData.binaryExpression.listOfOrderedCriteriaUUID.get(j);
								UUIDCriteriaListBuilder.add(uuidFromList);
							}
							chgRefObjectBuilder.add("listOfCriteria", UUIDCriteriaListBuilder.build());
							
				
							JsonArrayBuilder DicoListBuilder = factory.createArrayBuilder();
							int numberOfDicolist = localChgData.binaryExpression.listOfOrderedCriteriaDictionaries.size();
							for (int j=0; j < numberOfDicolist; j++)
							{
								String DicoFromList = localChgData.binaryExpression.listOfOrderedCriteriaDictionaries.get(j);
								DicoListBuilder.add(DicoFromList);
							}
							chgRefObjectBuilder.add("listOfDictionaries", DicoListBuilder.build());
							
							JsonArrayBuilder ImpactingListBuilder = factory.createArrayBuilder();
							int numberOfImpactingUUIDlist = localChgData.binaryExpression.listOfOrderedImpactingCriteria.size();
							for (int j=0; j < numberOfImpactingUUIDlist; j++)
							{
								String UUIDFromList = (String) localChgData.binaryExpression.listOfOrderedImpactingCriteria.get(j);
								ImpactingListBuilder.add(UUIDFromList);
							}						
							chgRefObjectBuilder.add("listOfImpacting", ImpactingListBuilder.build());						
						}
						
						ChgRefListBuilder.add(chgRefObjectBuilder);
					}
				}
				
				jsonBuilder_getDicoBuilder.add("CHGREFList", ChgRefListBuilder.build());
				
			}
					
			catch(Exception ex)
			{ 
				ConfigTrace.Trace(strTraceKey, "ERROR : " + ex.getMessage());
				ConfigTrace.Trace(strTraceKey, ex);
				ConfigTrace.TraceOut(strTraceKey);	
				throw ex;
			}
			ConfigTrace.TraceOut(strTraceKey);
			return jsonBuilder_getDicoBuilder;
		}


		//Returns : the instances that belong to the frozen evolution
		public JsonObjectBuilder instancesBelongToFrozenEvolutionAsJsonBuilder(Context context, InstancesBelongToFrozenEvolution instancesBelongToFrozenEvolution) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"instancesBelongToFrozenEvolutionAsJsonBuilder");
	        JsonObjectBuilder frozenEvolutionBuilder = null;
	        ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
	        
	       
			try
			{
				String version = instancesBelongToFrozenEvolution.getVersion();
				// The original list is kept for the output, so every requested id can be reported
				// even after the split.
				List<String> list = instancesBelongToFrozenEvolution.getListOfInstances();
				boolean isRawInfomration = instancesBelongToFrozenEvolution.isRawInfomration();
				ConfigTrace.Trace(strTraceKey, instancesBelongToFrozenEvolution.toString());

				List<String> planes =  new ArrayList();
				List<String>  rels= new ArrayList();
				List<String>  q = new ArrayList();
			    IConfigListOfFilterables localConfigListOfFilterables = new ConfigurationNavFactory().getIConfigListOfFilterables();
			    // The service fills three out-parameters: relationship ids, x-revision ids in q,
			    // and plain ids in planes. The same argument order is used in the filterable-info
			    // operation.
			    localConfigListOfFilterables.splitListOfInstances(context, list,rels,q,planes);
				if (!rels.isEmpty())
				{

					// remove null or empty entries from the list
					List<String> faultyEntries_rl = new ArrayList<>();
					// Null or empty ids are gathered first and removed afterwards, so the list is
					// not changed while forEach walks it.
					rels.forEach(entry -> {
						if (entry == null || entry.isEmpty())
							faultyEntries_rl.add(entry);
					});
					rels.removeAll(faultyEntries_rl);

					//if input list is empty after removing faulty entries, no need to perform query
					if (!rels.isEmpty())
					{
						// Only the physical id and the x-revision context flag are selected. The
						// flag decides which of the two lists each relationship joins.
						StringList selects = new StringList();
						//this is to select physical id from relationship
						selects.add("physicalid");
						selects.add("from.from[xRevisionContext]");
						// All remaining relationship ids are fetched in one query, returning one
						// row per relationship.
						RelationshipWithSelectList selectRelationshipData = Relationship.getSelectRelationshipData(context, rels.toArray(new String[0]), selects);

						for(int i=0; i < selectRelationshipData.size(); i++)
						{
							RelationshipWithSelect ws = (RelationshipWithSelect) selectRelationshipData.getElement(i);
							//this is to get physical id from relationship
							String physicalId = ws.getSelectData("physicalid");
							String xrevisionCheck = ws.getSelectData("from.from[xRevisionContext]");
							// A flag of "true", in any case, sends the relationship to the
							// x-revision list. Anything else sends it to the plain list.
							if(xrevisionCheck.equalsIgnoreCase("True"))
								q.add(physicalId);
							else
								planes.add(physicalId);
						}
					}
				}
				
			
				// Collects results from both lists. If the same key comes from both, putAll lets
				// the plain-list result overwrite the x-revision one.
				Map objs = new HashMap();
				if(!q.isEmpty())
				{
					// X-revision ids go through the helper's filterable list. The raw-information
					// flag is passed through unchanged.
					objs.putAll( xRevNaviServicesJsonUtilities.getUEListOfFilterables(context, q).getFrozenCriteriaPresenceInEffectivities(context,isRawInfomration) );
				}
				
				if(!planes.isEmpty())
				{
				// The empty list is replaced at once by the connections built from the plain ids.
				List<INavBusConnection> conn = new ArrayList();
			    conn = helper.createNavBusConnections(context, planes);
				objs.putAll( 
						ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, conn).getFrozenCriteriaPresenceInEffectivities(context, isRawInfomration));
				}
				NavigationServicesOutputBuilder builder = new NavigationServicesOutputBuilder();
				// The builder is given the full input list and the merged results, so ids absent
				// from the results can still be listed.
				frozenEvolutionBuilder = builder.getOutput_InstancesBelongToFrozenEvolution(version, list, objs);
				return frozenEvolutionBuilder; 	
	        }
			catch (Exception ex) {
				ConfigTrace.Trace(strTraceKey, ex);
				throw ex;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);
			}
	        	
		}
		
		// Web Service Operation for retrieving effectivity expressions on occurrences within  model 
		public JsonObjectBuilder getOccurrencesEffectivities(Context context, GetOccurrencesEffectivities getOccurrencesEffectivitiesGeneric) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getOccurrencesEffectivities");
			JsonObjectBuilder getOccurrencesEffectivitiesOutBuilder = null;
			
			try
			{	 
				String version 		= getOccurrencesEffectivitiesGeneric.getVersion();
				String modelPIDTemp 		= getOccurrencesEffectivitiesGeneric.getModelPID();
				boolean displayText    = getOccurrencesEffectivitiesGeneric.getDisplayText();
				
				String view = getOccurrencesEffectivitiesGeneric.getView();		
				List<?> pathInput = getOccurrencesEffectivitiesGeneric.getExpressionViews();
				Map pathMap = getOccurrencesEffectivitiesGeneric.getPathWithInstances();

				ConfigTrace.Trace(strTraceKey, getOccurrencesEffectivitiesGeneric.toString());

				 
				// The engine computes occurrence XML for the model from the expression views and
				// the path-to-instances map. The view string is used only by the output builder.
				IConfigExpressionsEngineServices.ResultComputeOccsXMLs occurrencesXML = new ConfigurationNavFactory().getIConfigExpressionsEngineServices().computeOccsEvolXMLs(context, modelPIDTemp, displayText, pathInput, pathMap);
				
				NavigationServicesOutputBuilder localNavigationServicesOutputBuilderObj = new NavigationServicesOutputBuilder();

				getOccurrencesEffectivitiesOutBuilder = localNavigationServicesOutputBuilderObj.getOutput_getOccurrencesEffectivities(version, displayText, view, occurrencesXML, pathMap);
			}
					
			catch(Exception ex)
			{ 
				ConfigTrace.Trace(strTraceKey,"ERROR - " + ex.getMessage());
				ConfigTrace.Trace(strTraceKey, ex);
				throw ex;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);	
			}
			return getOccurrencesEffectivitiesOutBuilder;	
		}

		
		/**
		 * Asks the analysis service which model versions of the given evolutions are used in
		 * effectivities, under the requested criterion usage, and formats the result.
		 */
		public JsonObjectBuilder getImpactedInstancesFromEvolutions(Context context, GetImpactedInstancesFromEvolutions_In getImpactedInstancesFromEvolutions_In) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getImpactedInstancesFromEvolutions");
			JsonObjectBuilder getImpactedInstancesFromEvolutionsOut = null;
			
			try
			{	  
				String version = getImpactedInstancesFromEvolutions_In.getVersion();
				Set<String> evolutionsPID = getImpactedInstancesFromEvolutions_In.getEvolutionIdentifiers();
				IConfigurationExpressionAnalysisServices.EvolutionCriterionUsage desiredUsage = getImpactedInstancesFromEvolutions_In.getEvolutionCriteriaUsage();

				IConfigurationExpressionAnalysisServices configurationExpressionAnalysisServices = ConfigurationExpressionAnalysisServicesFactory.getConfigurationExpressionAnalysisServices();
				Map evolutionsVersion =  configurationExpressionAnalysisServices.getModelVersionUsageInEffectivities(context, evolutionsPID, desiredUsage);
				
				NavigationServicesOutputBuilder localNavigationServicesOutputBuilderObj = new NavigationServicesOutputBuilder();

				// The requested usage goes to the output builder too, together with the version
				// map returned by the service.
				getImpactedInstancesFromEvolutionsOut = localNavigationServicesOutputBuilderObj.getOutput_getImpactedInstancesFromEvolutions(context,version, desiredUsage, evolutionsVersion);
			}
					
			catch(Exception ex)
			{ 
				ConfigTrace.Trace(strTraceKey, ex);
				throw ex;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);	
			}
			return getImpactedInstancesFromEvolutionsOut;	
		}
		
		
		//This method retrieves instance PIDs that are impacted from given evolution PIDs
		public JsonObjectBuilder getInstancesFromEvolutions(Context context, GetInstancesFromEvolutions getInstancesFromEvolutions) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getInstancesFromEvolutions");
			JsonObjectBuilder getInstancesFromEvolutionsOut = null;
			
			try
			{	  
				String version = getInstancesFromEvolutions.getVersion();
				Set<String> evolutionsPID = getInstancesFromEvolutions.getEvolutionPIDs();
				ConfigCloudViewServices configCloudViewServices = new ConfigCloudViewServices();
				// Evolution ids map to instance ids through the cloud view navigation. The
				// requested ids are also passed to the builder alongside the map.
				Map mapOfEvolutionsToInstancesPIDs = configCloudViewServices.navigateFromEvolutionsToInstances(context, evolutionsPID);
				
				NavigationServicesOutputBuilder localNavigationServicesOutputBuilderObj = new NavigationServicesOutputBuilder();

				getInstancesFromEvolutionsOut = localNavigationServicesOutputBuilderObj.getOutput_getInstancesFromEvolutions(context,version, evolutionsPID, mapOfEvolutionsToInstancesPIDs);
			}
					
			catch(Exception ex)
			{ 
				ConfigTrace.Trace(strTraceKey, ex);
				throw ex;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);	
			}
			return getInstancesFromEvolutionsOut;	
		}
		
		
		/**
		 * Returns, for each found object, an object of the form
		 * {"results":[{attributeName:value,...}]}, keyed by physical id. Null or empty pid lists
		 * give an empty map.
		 */
		public Map<String, JsonObject> getObjectAttributeValues(Context context, List<String> attributesToFetch, List<String> objectPIDs) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getObjectAttributeValues");
			Map<String, JsonObject> objPIDVsJsonAttributeResult = new HashMap<String, JsonObject>();
			try
			{
				if (objectPIDs != null && !objectPIDs.isEmpty())
				{
					StringList listOfPhysicalIds = StringList.asList(objectPIDs);
					
					StringList strListSelectables = new StringList();
					
					// Names in this list are used as they are. Every other requested name is
					// treated as an attribute and wrapped in attribute[...].
					List<String> listOfBasicAttributes = getListOfBasicAttributes();
					
					// attributesToFetch is walked without a null check. Example: "Weight" becomes
					// "attribute[Weight]", while "owner" stays "owner".
					for(String attribute : attributesToFetch) {
						if(!(listOfBasicAttributes.contains(attribute))) {
							attribute = "attribute[" + attribute + "]";
						}
						strListSelectables.add(attribute);
					}
					
					StringList strListSelects = new StringList(strListSelectables);
					// physicalid is added only to this copy, so each row can be keyed by its id
					// without adding physicalid to the output fields unless it was requested.
					strListSelects.add("physicalid");
					// A single query fetches every object with all selectables, so rows arrive in
					// one list however many pids are given.
					BusinessObjectWithSelectList busObjWithSelectList = BusinessObject.getSelectBusinessObjectData(context, listOfPhysicalIds, strListSelects);
					
					Iterator busObjItr = busObjWithSelectList.iterator();
					while (busObjItr.hasNext())
					{
						BusinessObjectWithSelect localBusObjWithSelect = (BusinessObjectWithSelect) busObjItr.next();
						
						JsonArrayBuilder jArrayBuilder = factory.createArrayBuilder();
						JsonObjectBuilder jObjectBuilderFIn = factory.createObjectBuilder();
						JsonObjectBuilder jObjectBuilderIn = factory.createObjectBuilder();
						
						for(Iterator jobjItr = strListSelectables.iterator(); jobjItr.hasNext();) 
						{
							String attr = (String) jobjItr.next();
							String attrName = "";
							// strip the "attribute[" prefix and the closing bracket
							if (attr.contains("attribute"))
							{
								// Offset 10 skips the "attribute[" prefix, and length minus 1
								// drops the closing bracket. Example: "attribute[Weight]" gives
								// "Weight".
								attrName = attr.substring(10, attr.length() - 1);
							}
							else
								attrName = attr;
							jObjectBuilderIn.add(attrName, localBusObjWithSelect.getSelectData(attr));
						}
						JsonObject jObjectIn =  jObjectBuilderIn.build();
						jArrayBuilder.add(jObjectIn);
						// Each object's values are wrapped in a one-element results array, which
						// matches the shape the context-info operation embeds as content.
						jObjectBuilderFIn.add("results", jArrayBuilder.build());
						JsonObject jResults =  jObjectBuilderFIn.build();
						//map the jsonattributeresult to the pid
						objPIDVsJsonAttributeResult.put(localBusObjWithSelect.getSelectData("physicalid"), jResults);

					}
				}
			}
			catch (Exception exc) {
				ConfigTrace.Trace(strTraceKey, exc);
				throw exc;
			}
			finally {
				ConfigTrace.TraceOut(strTraceKey);
			}
			return objPIDVsJsonAttributeResult;
		}
		
		//This method retrieves variant values and its associated options values for given physical id
		public JsonObjectBuilder getAvailableFeaturesAndOptions(Context context, GetAvailableVariantValues getAvailableVariantValues) throws Exception
		{
			ConfigTrace.TraceIn(strTraceKey,"getAvailableFeaturesAndOptions");
	        JsonObjectBuilder jsonBuilder_GetAvailableFeaturesAndOptions = Json.createObjectBuilder();
	        ConfigWebServicesHelper localHelper = new ConfigWebServicesHelper();
			try
			{	String referencePID = "";
				String changeORAuthContextPID = "";
				Map mapOfInstancePIDWithBin = null;
				Map<String, Map<String, String>> variantValue = null;

				String version = getAvailableVariantValues.getVersion();
				referencePID = getAvailableVariantValues.getReferencePID();
				String workUnderCompiledForm = getAvailableVariantValues.getWorkUnderCompiledForm();
				
				Set<String> models = getAvailableVariantValues.getModelPIDs();
				changeORAuthContextPID = getAvailableVariantValues.getChangeORAuthContextPID();
				mapOfInstancePIDWithBin = getAvailableVariantValues.getMapOfInstanceWithEffCompilForm();
				Set<String> instPIDToGetBin = getAvailableVariantValues.getInstancePIDsToGetBinary();
				
				// Compiled forms fetched for these ids are merged into the map taken from the
				// arguments. That map must be non-null whenever such ids are given.
				if(instPIDToGetBin != null && instPIDToGetBin.size() > 0)
				{
					mapOfInstancePIDWithBin.putAll(localHelper.getEffectivityCompiledFormForInstances(context, instPIDToGetBin));
				}
				
				// The variant manager returns, per variant pid, a map that the loop below reads
				// with option pids as keys and feature pids as values.
				variantValue = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createVariantManager().getAvailableVariantValues(context,workUnderCompiledForm, changeORAuthContextPID, referencePID, mapOfInstancePIDWithBin,models);
				
				Set<String> setOfFeatureAndValuesForAttributes = new HashSet<String>();
				Map<String, Map<String, List<String>>> mapfeatAndValuesToFetchattributes = new HashMap<String, Map<String, List<String>>>();
				if (variantValue != null && !variantValue.isEmpty())
				{
					Set<String> setOfVariantPIds = variantValue.keySet();
					for (String VariantPId: setOfVariantPIds)
					{
						Map<String, String> map_Features_Options = variantValue.get(VariantPId);
						Map<String, List<String>> map_optionPid_featurePid = new HashMap<>();
						if (map_Features_Options != null && !map_Features_Options.isEmpty())
						{
							// Inverts each map into feature to option list. Example: {O1:F1,
							// O2:F1, O3:F2} becomes {F1:[O1,O2], F2:[O3]}.
							for (Map.Entry<String, String> entry : map_Features_Options.entrySet()) {
								String opt = entry.getKey();
								String feat = entry.getValue();
								// A missing list is created on the first option seen for that
								// feature. The put stores it under the feature either way.
								List<String> options_temp = map_optionPid_featurePid.get(feat);
								if(options_temp == null)
								{
									options_temp = new ArrayList<String>();
								}
								options_temp.add(opt);

								map_optionPid_featurePid.put(feat, options_temp);
							}
							mapfeatAndValuesToFetchattributes.put(VariantPId, map_optionPid_featurePid);
							// Keys and values both go into one set, so the attributes of every
							// feature and option are fetched once across all variants.
							setOfFeatureAndValuesForAttributes.addAll(map_Features_Options.keySet());
							setOfFeatureAndValuesForAttributes.addAll(map_Features_Options.values());
						}
					}
				}
				Map mapOfFeatureOptionsAndItsJSONData = null;
				// Called even when the set is empty. The output builder receives whatever map
				// comes back, together with the grouped variants.
				mapOfFeatureOptionsAndItsJSONData = localHelper.getVariantAndValueAttributes(context, setOfFeatureAndValuesForAttributes);
				NavigationServicesOutputBuilder localOutputBuilder = new NavigationServicesOutputBuilder();
				jsonBuilder_GetAvailableFeaturesAndOptions = localOutputBuilder.getOutput_GetAvailableFeaturesAndOptions(context, version, mapfeatAndValuesToFetchattributes, mapOfFeatureOptionsAndItsJSONData);
			}

			catch (Exception exc) {
				ConfigTrace.Trace(strTraceKey, exc);
				throw exc;
			}
			finally
			{
				ConfigTrace.TraceOut(strTraceKey);
			}
			return jsonBuilder_GetAvailableFeaturesAndOptions;
		}
		
		//This method returns the list of basic attributes
		public List<String> getListOfBasicAttributes() throws Exception {
			// These eleven names are used as direct selectables by getObjectAttributeValues.
			// Arrays.asList returns a fixed-size list, so callers cannot add to it.
			return Arrays.asList("name", "type", "physicalid", "current", "description", "modified",
					"organization", "originated", "owner", "project", "revision");
		}
}
