/*
 * Turns parsed web-service request arguments into calls on the configuration modeler (filterables,
 * configured entities, static mappings, variant and evolution operation services), then hands the
 * results to output builders that return a JsonObjectBuilder. Each public method follows the same
 * path: read the args object, trace the inputs when traces are on, resolve physical ids into
 * filterables, bus connections or configured entities through ConfigWebServicesHelper or the
 * factories, apply the change, and re-read effectivities or statuses to fill the response. Several
 * setters choose between a per-instance path and a list path, driven by an environment variable
 * and a cut-off value. Several operations also branch on version "2.0" to the cross-revision
 * helper held in a field. Error texts from the modeler are mapped to numeric codes by the static
 * getErrorCodeFromErrorMessage, which many methods share.
 */
package com.lanvebex.plm.config.webservices.authoring_services;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.webservices.authoring_services.args.AttachConfigurationContexts;
import com.lanvebex.plm.config.webservices.authoring_services.args.ConfiguredObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.DetachConfigurationContexts;
import com.lanvebex.plm.config.webservices.authoring_services.args.EvolveInstanceArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.ExtendEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.FilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.PasteFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.PasteVariantEffectivitiesArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.RemoveProductConfiguration;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetCriterias;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetEvolutionEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetMultipleFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetVariantEffectivitiesArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetFilterableObjectInfoReqFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetMultipleFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UpdateStaticMappingDefinition;
import com.lanvebex.plm.config.webservices.authoring_services.output.AuthoringServicesOutputBuilder;
import com.lanvebex.plm.config.webservices.authoring_services.output.setEffectivityOutputBuilder;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.MessageUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.StringResource;

/**
 * Holds no request state: its two fields are set when the object is constructed and not
 * reassigned, and every call builds its own helper, builders and result maps. The unchecked-cast
 * warnings are suppressed because the modeler APIs hand back raw Maps and Lists whose elements are
 * cast to String, CfgExpressionDomain, Criteria or JsonObject at the point of use.
 */
@SuppressWarnings("unchecked")
public class AuthoringServicesJsonUtilities {

	/**
	 * Trace channel used by every ConfigTrace call here, static methods included.
	 * ConfigTrace.areTracesOn with this key gates the verbose input dumps, so those dumps, and any
	 * cast or size call inside them, run only when tracing is switched on for this key.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";


	// Name of the string resource bundle
	private static final String EFF_RESOURCE = "ConfigWebServicesStringResource";
	
	/**
	 * Delegate for the cross-revision flows: version "2.0" of setVariantEffectivities,
	 * setEvolutionEffectivities and both unset operations, plus the XRevision content branch of
	 * setConfiguredObjectDetailsAsJsonBuilder, all route their work or their output building
	 * through this object.
	 */
	xRevisionAuthoringServicesJsonUtilities xRevAuthServicesJsonUtilities = new xRevisionAuthoringServicesJsonUtilities();
	
	/**
	 * Factory created with a null configuration map, which gives default builder settings. Most
	 * object and array builders in this class come from it; setCriterias builds its initial object
	 * with Json.createObjectBuilder instead, and the configuration attributes are reparsed with
	 * Json.createReader.
	 */
	private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);
	
    /**
     * Sets the effectivity expressions of a single instance, reloads that instance and returns its
     * effectivities in the requested domains, views and format. The args object already holds
     * parsed CfgExpressionDomain entries; each becomes one slot of the array handed to
     * setExpressions. A missing filterable and a false return from setExpressions end in the same
     * exception text, so the message alone does not say which one happened.
     */
    public JsonObjectBuilder setEffectivityAsJsonBuilder( Context ctx , FilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey , "setEffectivityAsJsonBuilder");
           
        // ////////////////
        // Initializations
        // ////////////////
        JsonObjectBuilder objBuilder = JsonBuilderFactoryObj.createObjectBuilder ();
        // Every exception is traced and rethrown unchanged. TraceOut is placed after the try block
        // rather than in a finally, so it runs only when the method completes normally.
        try {
        	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        	
        	// version
        	String strVersion = args.getVersion();
        	
        	// target format
        	String targetFormat = args.getTargetFormat();
        	
        	// with description
        	String withDesription = args.getWithDescription();
        	
        	// instance physical Id
        	String instanceId = args.getInstanceId();
        	
        	// xslt param map
        	Map paramMap = args.getXsltParamMap();
        	
        	// views
        	Vector vectViews = args.getViews();
        	
        	// domains
        	Vector vectDomains = args.getDomains();
        	
        	// input expression parsed 
        	List <IConfigExpressionServices.CfgExpressionDomain> inputFormatedExpressionDomain = args.getExpressionDomain();
        	
        	// The input dump runs only when traces are on for the key, so its string building
        	// costs nothing otherwise. It calls size() on the views, domains and XSLT parameter
        	// map, which therefore must be non-null whenever tracing is enabled.
        	if (ConfigTrace.areTracesOn(strTraceKey)) {
        		
        		ConfigTrace.Trace(strTraceKey, " version : | "+strVersion+" |");
        		ConfigTrace.Trace(strTraceKey, " target Format : | "+targetFormat+" |");
        		ConfigTrace.Trace(strTraceKey, " with description : | "+withDesription+" |");
        		ConfigTrace.Trace(strTraceKey, " views  :");
        		
        		for( int i=0 ; i < vectViews.size(); i++ ){
        			ConfigTrace.Trace(strTraceKey, vectViews.get(i) + "  ");
        		}
        		
        		ConfigTrace.Trace(strTraceKey, " domains  :");
        		for( int i=0 ; i < vectDomains.size(); i++ ){
        			ConfigTrace.Trace(strTraceKey, vectDomains.get(i) + "  ");
        		}
        		
        		ConfigTrace.Trace(strTraceKey, " Pid - :" + instanceId);

        		// Parameter names and values are cast to String for printing; this loop only lists
        		// the map and does not change what is later sent to the XSLT step.
        		if(paramMap.size() > 0)
        		{
        			ConfigTrace.Trace(strTraceKey, " xslt parameter(s) : ");
        			Set paramList = paramMap.entrySet ();
        			for (Iterator iterator = paramList.iterator (); iterator.hasNext ();) {
        			Map.Entry mapEntry = (Map.Entry) iterator.next ();
        			ConfigTrace.Trace(strTraceKey, "Param name - " + (String)mapEntry.getKey() +",         " + "Param Value - " + (String)mapEntry.getValue());
        			}
        		}
        		
        	}
        	
        	//Variable initializations
        	boolean status = false;
        	// setExpressions takes an array, so the parsed list is copied slot by slot. An empty
        	// list yields a zero-length array that is still passed on, leaving the outcome for
        	// that case to the filterable.
        	int domainListSize = inputFormatedExpressionDomain.size();
            // Looks the instance up by physical id. A null result skips setExpressions and leaves
            // status false, which the check below turns into an exception, so an unknown id and a
            // rejected expression are reported the same way.
            IConfigNavFilterable aFilterable = aServicesHelper.getInstanceFilterable( ctx , instanceId);
            IConfigExpressionServices.CfgExpressionDomain[] domainList = new IConfigExpressionServices.CfgExpressionDomain[domainListSize];

            for( int loopCounter = 0 ; loopCounter < domainListSize ; loopCounter++ )
                domainList[loopCounter] = inputFormatedExpressionDomain.get(loopCounter);

            if( aFilterable != null )
                status = aFilterable.setExpressions(ctx, domainList);

            if( !status ){
            	ConfigTrace.Trace(strTraceKey," Error while setting effectivity on instance - " + instanceId);
                throw new Exception("Error while setting effectivity on instance - "+ instanceId );
            }
            
            // reload the filterable once the effectivity has been set
            IConfigNavFilterable refreshedFilterable = aServicesHelper.getInstanceFilterable( ctx , instanceId);
            
            //////////////////////////
            // generate output
            //////////////////////////
            JsonOutputUtil aJUtil = aServicesHelper.getEffectivityExpressions(new Pair<IConfigNavFilterable, Object>(refreshedFilterable, null),
            		ctx, vectDomains, targetFormat, vectViews, withDesription, paramMap);
            
            // Output is read from a filterable fetched again after the write rather than from the
            // one just written, so the response reflects what was stored. The filterable is
            // wrapped in a Pair with a null second element, and setEffectivityOutputBuilder
            // arranges the JsonOutputUtil by the requested domains, views, version and format.
            setEffectivityOutputBuilder outputBuilderObj = new setEffectivityOutputBuilder();
            objBuilder = outputBuilderObj.getJsonBuilder_setEffectivity(aJUtil, vectDomains, vectViews, strVersion, targetFormat);
                      
        } catch (Exception e) {
        	// The message and the stack are traced before rethrowing so the failure is visible in
        	// the trace even if the caller converts it to a generic error response.
        	ConfigTrace.Trace(strTraceKey, "Exception :  - " + e.getMessage() );
        	ConfigTrace.Trace(strTraceKey, e );
        	throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);
        return objBuilder;
    }

    /**
     * For each reference physical id, attaches and detaches models, enables and disables criteria,
     * and gathers enabled-criteria flags, configurations and per-model context statuses into one
     * JSON entity. Models listed for both attach and detach are removed from both lists and
     * reported as notProcessed. Per-model failures reported by the modeler mark the entity ERROR
     * and the overall result FAILED without stopping the loop, whereas a thrown exception stops
     * the whole request. Only versions "1.2" and "1.3" get the details array and result; other
     * versions return just the version.
     */
    public JsonObjectBuilder setConfiguredObjectDetailsAsJsonBuilder ( Context ctx , ConfiguredObjectInfoRequiredFacets args ) throws Exception {

    	ConfigTrace.TraceIn(strTraceKey , "setConfiguredObjectDetailsToJSON");

    	JsonObjectBuilder json_SetConfiguredObjectInfo = JsonBuilderFactoryObj.createObjectBuilder();

    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
		// Obtained once per request before the id loop; it is only consumed by the XRevision
		// content branch, which passes it to the cross-revision helper together with the args and
		// the configured entity.
		IxRevisionGraphFactory ixRevisionGraphFactory = xRevisionGraphFactory.getIxRevisionGraphFactory(ctx);

    	try {
            
    		// overall result status
    		String strStatus = "SUCCEED";
    		
    		// Map used to group, for each pid, entity build
    		Map<String,Object> pidGlobalResult = new HashMap<>();
    		
    		//////////////////////////////////
    		// Get the inputs from json object
    		//////////////////////////////////
    		List strAttachModelsList = args.getAttachModelsList();
    		List strDetachModelsList = args.getDetachModelsList();
    		List strPidList = args.getPidList();
    		String strVersion = args.getVersion();
    		boolean bconfigContext = args.isConfigContextRequired();
    		boolean bConfigurations = args.isConfigurationsRequired();
    		boolean bEnabledCriteria = args.isEnabledCriteriaRequired();
    		List enabledCriteria = args.getEnabledCriteria();
    		List disabledCriteria = args.getDisabledCriteria();
    		// These two flags choose between the classic attach and criteria processing and the
    		// cross-revision delegate. When both are false the entity is still added to the
    		// result, but with only its status and id.
    		boolean isContentPresent = args.isContentPresent();
    		boolean isXRevisionContentPresent = args.isXRevisionContentPresent();
    		
    		if (ConfigTrace.areTracesOn(strTraceKey))
    		{
    			ConfigTrace.Trace(strTraceKey, "Version        : | "+strVersion+" |");
    			ConfigTrace.Trace(strTraceKey, "Config Context : | "+bconfigContext+" |");
    			ConfigTrace.Trace(strTraceKey, "Configurations : | "+bConfigurations+" |");
    			ConfigTrace.Trace(strTraceKey, "bEnabledCriteria:| "+bEnabledCriteria+" |");
    			ConfigTrace.Trace(strTraceKey, "Models to Attach:| "+strAttachModelsList.toString()+" |");
    			ConfigTrace.Trace(strTraceKey, "Models to Detach:| "+strDetachModelsList.toString()+" |");
    			ConfigTrace.Trace(strTraceKey, "Pid's of References:| "+strPidList.toString()+" |");
    		}

    		// Receives the models requested for both attach and detach; they are neither attached
    		// nor detached and are reported with status notProcessed for every reference.
    		ArrayList <String> commonItems = new ArrayList<>();

    		// Check if there are common items b/w attach and detach list
    		int attachModelsListSize = strAttachModelsList.size();
    		int detachModelsListSize = strDetachModelsList.size();

    		// Example: attach [A, B] and detach [B, C] give an intersection of {B}; after
    		// removeAll the attach list is [A], the detach list is [C], and B is reported later as
    		// notProcessed. removeAll is applied to the lists obtained from args, and the sizes
    		// are recomputed afterwards because the later steps and the contexts count use the
    		// reduced lists.
    		if (attachModelsListSize > 0 && detachModelsListSize > 0) {

    			Set<String> set1 = new HashSet<>(strAttachModelsList);
    			set1.retainAll(strDetachModelsList);

    			ConfigTrace.Trace(strTraceKey, "Common models in both attach and detach list is " + set1.toString());

    			commonItems.addAll(set1);
    			strAttachModelsList.removeAll(commonItems);
    			strDetachModelsList.removeAll(commonItems);

    		}

    		// attach models list size
    		attachModelsListSize = strAttachModelsList.size();
    		// detach models List size
    		detachModelsListSize = strDetachModelsList.size();
    		
    		//Number of Pids in the Request
    		int pidListSize = strPidList.size();

    		// If Pid list contains refrence than process attach/detach/others flags
    		for(int pidIndex=0;pidIndex <  pidListSize ; pidIndex++) {

				// temp physical id from the object  list
				String strObjectId = "";

				// Entity status
				String entityStatus = "SUCCESS";
				
				//Temporary JSOB Builder object
				JsonObjectBuilder json_entity = JsonBuilderFactoryObj.createObjectBuilder();

				//Temporary JSON Array Builder
				JsonArrayBuilder json_contexts = JsonBuilderFactoryObj.createArrayBuilder();
				
				// Ids are cast to String, so the pid list from args must hold strings.
				strObjectId = (String) strPidList.get(pidIndex);
				
				ConfigTrace.Trace(strTraceKey, "Going to process Pid strObjectId = " + strObjectId);

				//-----------------------------------------------------------------------------------------------------------

				// Validate the object existence
				DomainObject object = DomainObject.newInstance(ctx, strObjectId);
				// A missing object aborts the whole request with an exception rather than adding
				// an error entry, so no result is returned for ids processed earlier in the loop.
				if (!object.exists(ctx)) {
					
					ConfigTrace.Trace(strTraceKey, "Error : The input object (" + strObjectId + ") does not exist");
					throw new Exception("Error : The input object - " + strObjectId + " does not exist");
					
				}

				// Validate Object is configurable or not
				IConfiguredEntitiesFactory aCfgEntityFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);

				// The factory returns null for an object that cannot be configured; the check
				// below decides what happens then.
				IConfiguredEntity aEntity = aCfgEntityFactory.CreateConfiguredEntity(ctx, strObjectId);
				
				// Only versions 1.2 and 1.3 turn a non-configurable reference into an error entry
				// with code 104 and mark the overall result FAILED; the loop then moves on to the
				// next id instead of throwing.
				if ( (aEntity == null) && ("1.2".equals(strVersion) || "1.3".equals(strVersion))) {
					
					ConfigTrace.Trace(strTraceKey, "Reference :  " + strObjectId + " is not configurable");
					JsonObjectBuilder json_refError = JsonBuilderFactoryObj.createObjectBuilder();
					// FAILED
					strStatus = "FAILED";
					json_refError.add("status", "ERROR");
					json_refError.add("errorMessage","The input reference " + strObjectId + " is not configurable");
					json_refError.add("errorCode", "104");

					// Add to map with key strObjectId
					pidGlobalResult.put(strObjectId, json_refError);
					
				} else {
					//#########################################################################################################

						
					if (isContentPresent) {

						//#########################################################################################################
						// Added the Common items in the list w/ status "not processed" at first
						//#########################################################################################################
						if (commonItems.isEmpty() == false) {

							// Attributes for all common models are fetched in one call. When the
							// map is non-null, each model id is expected to map to a JsonObject
							// whose results array is copied into the entry as attributes.
							Map objInfoMap = aServicesHelper.getObjectAttributes(ctx, commonItems);

							Iterator allCommonModels = commonItems.iterator();

							while (allCommonModels.hasNext()) {

								JsonObjectBuilder json_Context = JsonBuilderFactoryObj.createObjectBuilder();
								String modelID = (String) allCommonModels.next();

								ConfigTrace.Trace(strTraceKey, "Common model in both attach and detach list having status as \"not processed\" is " + modelID);

								json_Context.add("modelID", modelID);
								// Common models get this fixed status regardless of whether they
								// are actually attached, because neither attach nor detach is
								// called for them.
								json_Context.add("status", "notProcessed");
								
								if (objInfoMap != null) {
									
									json_Context.add("attributes", ((JsonObject) objInfoMap.get(modelID)).getJsonArray("results"));
									
								}
								
								json_contexts.add(json_Context.build());
								
							}

						}
						//end
						
						//#########################################################################################################
						
						// Boolean used to avoid status enable in case of issue
						boolean bModelCorrectlyAttached = false;

						// attachModelstatus maps model id to a status string. errorCodeList
						// collects the ids whose attach reported ERROR; its size is later compared
						// with the attach list size to tell whether every requested attach failed.
						// bModelCorrectlyAttached records whether at least one model was newly
						// attached.
						Map attachModelstatus = new HashMap();
						List errorCodeList = new ArrayList();
						
						// ///////////////////////////////
						// Step1 : ATTACH models are existed
						// ///////////////////////////////
						if (attachModelsListSize > 0) {
							
						try {
							  // Statuses are matched against the AttachStatus names in three ways:
							  // ATTACHED by exact case-insensitive equality, ALREADY_ATTACHED
							  // after trimming both sides, and ERROR by substring, because error
							  // statuses carry a message after a colon.
							  attachModelstatus = aEntity.attachModels(ctx, strAttachModelsList);

								//#########################################################################################################

								Map objInfoMap = null;
								// Attributes are fetched for the ids the modeler reported back,
								// not for the requested list, so each status entry finds its own
								// attributes even if the reported set differs from the request.
								List AllAttachModelsOldAPI = new ArrayList(attachModelstatus.keySet());

								objInfoMap = aServicesHelper.getObjectAttributes(ctx, AllAttachModelsOldAPI);

								//#########################################################################################################

								Set allAttachModels = attachModelstatus.entrySet();
								Iterator modelsIterator = allAttachModels.iterator();

								while (modelsIterator.hasNext()) 
								{
									
									JsonObjectBuilder json_Context = JsonBuilderFactoryObj.createObjectBuilder();
									Map.Entry ModelMapObject = (Map.Entry) modelsIterator.next();

									// model id
									String modelID = (String) ModelMapObject.getKey();
									
									//#########################################################################################################

									if (objInfoMap != null) {
										
										json_Context.add("attributes", ((JsonObject) objInfoMap.get(modelID)).getJsonArray("results"));								
										
									}
									
									json_Context.add("modelID", modelID);
									
									//#########################################################################################################
									
									// status report
									String status = (String) ModelMapObject.getValue();

									ConfigTrace.Trace(strTraceKey, "Attach Model id - " + modelID + "    Status - " + status);

									// A newly attached model sets bModelCorrectlyAttached, which
									// later lets enabling criteria proceed without re-reading the
									// attached models of the reference.
									if (status.equalsIgnoreCase(IConfiguredEntity.AttachStatus.ATTACHED.toString())) {
										// ATTACHED
										
										bModelCorrectlyAttached = true;
										
										json_Context.add("status", "attached");
										
										ConfigTrace.Trace(strTraceKey,"Successfully attached model with id " + modelID);
										
									} else if (status.trim().equalsIgnoreCase(IConfiguredEntity.AttachStatus.ALREADY_ATTACHED.toString().trim())) {
										// ALREADY_ATTACHED
										
										String strErrorMessage = null;
										
									json_Context.add("status", "alreadyAttached");
								    // Builds a localized message from the Error.AlreadyAttached
								    // key, replacing the ModelID placeholder with the id. The
								    // error code is looked up with the literal alreadyAttached,
								    // which getErrorCodeFromErrorMessage maps to 101 by exact
								    // match.
								    strErrorMessage = MessageUtil.getMessage(ctx, "Error.AlreadyAttached", new String[] { "ModelID" },
										new String[] { modelID }, null, ctx.getLocale(), EFF_RESOURCE);
								    json_Context.add("errorMessage",strErrorMessage);
								    json_Context.add("errorCode", getErrorCodeFromErrorMessage(ctx, "alreadyAttached"));
									
									ConfigTrace.Trace(strTraceKey,"Model with id " + modelID + " is already attached to the reference.");
								
									} else if (status.trim().contains(IConfiguredEntity.AttachStatus.ERROR.toString().trim())) {
										
										// Add the failed model in list, it will be used to get the errorcode
										errorCodeList.add(modelID);

										// error while attaching
										strStatus = "FAILED";
										// The entity is marked ERROR but processing continues with
										// the next model and with the remaining steps for this
										// reference.
										entityStatus = "ERROR";
										json_Context.add("status", "ERROR");
										
										
										// Everything after the first colon becomes the message.
										// For a status such as ERROR:cannot attach, indexOf gives
										// 5 and the substring starts at 6, giving cannot attach;
										// without a colon indexOf gives -1 and the whole status is
										// used. The same text feeds the error code lookup.
										json_Context.add("errorMessage", status.substring(status.indexOf(":") +1));
										json_Context.add("errorCode", getErrorCodeFromErrorMessage(ctx, status.substring(status.indexOf(":") + 1)));

										ConfigTrace.Trace(strTraceKey,"ERROR - while attaching model with id " + modelID + " is" + status);
										
									}

									// An entry is added for every model the modeler reported; a
									// status that matches none of the three branches leaves the
									// entry with only attributes and modelID.
									json_contexts.add(json_Context.build());
									// end while
								}
							  
							} catch(Exception e) {

								// Exceptions raised through reflection arrive wrapped in
								// InvocationTargetException; the wrapped target is taken so that
								// the message tested below is the one raised by the modeler.
								Exception rootException = null;
								
								if (e instanceof InvocationTargetException) {
									InvocationTargetException ite = (InvocationTargetException) e;
									rootException = (Exception) ite.getTargetException();
								} else {
									rootException = e;
								}

								String errorMessage = rootException.getMessage();
								ConfigTrace.Trace(strTraceKey, "ERROR : While attaching a model(s)......!" + errorMessage);
								ConfigTrace.Trace(strTraceKey, rootException);
								
								// Two specific connection-failure texts are replaced by a generic
								// access message; any other failure is rethrown as the root cause.
								// Either way the whole request stops, including for references not
								// yet processed.
								if(errorMessage.contains("cannot create a connection of type VPMCfgContext, possibly because of P&O rights")
								|| errorMessage.contains("Error: #1900068: connect business object failed\nError: #1500028: No fromconnect access to business object"))
								{
									throw new Exception("Attach models failed, possibly because of access issue on objects.");
								} else
								{
									throw rootException;
								}
								
							} 

						}
						
						// ///////////////////////////////
						// Step2 : DETACH the model(s)
						// ///////////////////////////////
						if (detachModelsListSize > 0) {
							
							// Detach mirrors attach: the modeler returns model id to status,
							// attributes are fetched for the reported ids and one entry is built
							// per model.
							Map detachModelstatus = new HashMap();
								
								try {
									
							        // Any exception from detaching is traced and rethrown as is,
							        // without the unwrapping used for attach.
							        detachModelstatus = aEntity.detachModels(ctx, strDetachModelsList);   

								//#########################################################################################################

								Map objInfoMap = null;
								List AllDetachModelsOldAPI = new ArrayList(detachModelstatus.keySet());

								objInfoMap = aServicesHelper.getObjectAttributes(ctx, AllDetachModelsOldAPI);
								
								//#########################################################################################################

								Set allDetachModels = detachModelstatus.entrySet();
								Iterator detachIt = allDetachModels.iterator();

								while(detachIt.hasNext()) {
									
									JsonObjectBuilder json_Context = JsonBuilderFactoryObj.createObjectBuilder();
									Map.Entry ModelMapObject = (Map.Entry) detachIt.next();

									String modelID = (String) ModelMapObject.getKey();

									//#########################################################################################################

									if (objInfoMap != null) {
										
										json_Context.add("attributes", ((JsonObject) objInfoMap.get(modelID)).getJsonArray("results"));								
										
									}
									
									json_Context.add("modelID", modelID);

									String status = (String) ModelMapObject.getValue();
									
									//#########################################################################################################

									ConfigTrace.Trace(strTraceKey,"Detach Model id - " + modelID + "    Status - " + status);

									// DETACHED and ALREADY_DETACHED are compared by exact
									// case-insensitive equality without the trimming used for
									// attach; ERROR is a case-sensitive substring test.
									if (status.equalsIgnoreCase(IConfiguredEntity.DetachStatus.DETACHED.toString())) {

										int detachCount = 1;
										json_Context.add("status", "detached");
										ConfigTrace.Trace(strTraceKey,"Successfully detached model with id " + modelID);
										
									} else if (status.equalsIgnoreCase(IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString())) {
										
										String strErrorMessage = null;
										
									 json_Context.add("status", "alreadyDetached");
									 // Localized Error.AlreadyDetached message with the model id
									 // substituted; the literal alreadyDetached maps to code 102.
									 strErrorMessage = MessageUtil.getMessage(ctx, "Error.AlreadyDetached", new String[] { "ModelID" },
											new String[] { modelID }, null, ctx.getLocale(), EFF_RESOURCE);
									 json_Context.add("errorMessage",strErrorMessage);
									 json_Context.add("errorCode", getErrorCodeFromErrorMessage(ctx, "alreadyDetached"));
									 ConfigTrace.Trace(strTraceKey,"Model with id " + modelID + " is already detached.");
									} else if (status.contains(IConfiguredEntity.DetachStatus.ERROR.toString())) {
										
										strStatus = "FAILED";
										entityStatus = "ERROR";
										json_Context.add("status", "ERROR");
										
								    // Translate language for Effectivity Error messages
								    String errorMessage =  getErrorMessage(ctx,status.substring( status.indexOf(":")+1 ));
								    // Unlike attach errors, detach error text goes through
								    // getErrorMessage, which swaps known detach failures for
								    // localized resource strings; the error code is still computed
								    // from the untranslated text after the colon.
								    json_Context.add("errorMessage", errorMessage);
								    json_Context.add("errorCode", getErrorCodeFromErrorMessage(ctx, status.substring(status.indexOf(":") + 1)));
								    ConfigTrace.Trace(strTraceKey,"ERROR - while detaching model with id " + modelID + " is" + status);	
										
									} 

									json_contexts.add(json_Context.build());
									// end while
								}
									
								} catch (Exception ex) {
									
									// A thrown detach failure ends the request; statuses already
									// built for this and earlier references are discarded with it.
									ConfigTrace.Trace(strTraceKey,"ERROR:While detaching a model(s)......!" + ex.getMessage());  
									ConfigTrace.Trace(strTraceKey,ex);
									throw ex;
								}
							
						}
						

						//#########################################################################################################
						
						Map enableCriteriaStatus = new HashMap();
						
						// The check below is skipped when this request newly attached a model, or
						// when attaches were requested and every one reported ERROR. Otherwise the
						// reference must already have an attached model. Example: two attaches,
						// one ERROR and one ALREADY_ATTACHED, give 1 != 2, so the attached models
						// are read and an empty result throws.
						if (enabledCriteria.isEmpty() == false) {
							
							if (bModelCorrectlyAttached == false && (attachModelsListSize == 0 || errorCodeList.size() != attachModelsListSize)) {
								
								if (aEntity.getAttachedModels(ctx).isEmpty()) {
									ConfigTrace.Trace(strTraceKey,"Failure while enabling criteria. No model(s) attached to the reference. Reference ID : " + strObjectId);
									throw new Exception("Failure while enabling criteria. No model(s) attached to the reference. Reference ID : " + strObjectId);
								}
								
							}
							//#########################################################################################################

							// Enable the criterias
							try {
								// The status map goes from Criteria to a status string. The first
								// status containing ERROR, in the map's iteration order, is
								// rethrown as a plain Exception carrying the text after the last
								// colon; being no CfgException it is not caught below and ends the
								// request.
								enableCriteriaStatus = aEntity.enableCriterias(ctx, enabledCriteria);
								
								for (Object criteriaObject : enableCriteriaStatus.keySet()) {
									
									ConfigurationConstants.Criteria criteria = (ConfigurationConstants.Criteria) criteriaObject;
									
									String criteriaStatus = (String) enableCriteriaStatus.get(criteria);
									
									if (criteriaStatus.contains("ERROR")) {
										String errorMsg = criteriaStatus.substring(criteriaStatus.lastIndexOf(":") +  1);
										throw new Exception(errorMsg);
									}
									
								}	
								
							}  catch ( CfgException cfge ){
								// ErrorMethodNotImplemented is only traced as a warning and
								// processing continues; the comment ties this type to ER data.
								// Every other CfgException is rethrown.
								EnumCfgException eExpType = cfge.getExceptionType();
								if ( eExpType == EnumCfgException.ErrorMethodNotImplemented ) { //For ER data
									ConfigTrace.Trace(strTraceKey,"WARNING : For ER data enabled criteria not allowed...!");
								} else {
									ConfigTrace.Trace(strTraceKey,"Error while enable Criteria - " + cfge.getMessage());
									ConfigTrace.Trace(strTraceKey,cfge);
									throw cfge;
								}
							}
							
							
						}

						// /////////////////////////////////////////
						// Step4 : DISABLE the disable criteria's
						// /////////////////////////////////////////
						if (disabledCriteria.isEmpty() == false) {

							// Criteria are disabled one at a time, so a failure on one leaves the
							// earlier ones in this list already disabled.
							Iterator it = disabledCriteria.iterator();

							while(it.hasNext()) {
								
								ConfigurationConstants.Criteria crtria = (ConfigurationConstants.Criteria)it.next();
								ConfigTrace.Trace(strTraceKey,"Disabling the criteria : " + crtria.toString() + " on the object " + strObjectId);
								
								try {
									// The boolean result of disableCriteria is not read here; only
									// a thrown CfgException changes the outcome.
									aEntity.disableCriteria(ctx,crtria);	
								} catch(CfgException cfge) {
									String errorMsg = cfge.getMessage();
									EnumCfgException eExpType = cfge.getExceptionType();
									if ( eExpType == EnumCfgException.ErrorMethodNotImplemented ) {
										ConfigTrace.Trace(strTraceKey,"For ER data disabled criteria not allowed...!");
									} else if (eExpType == EnumCfgException.ErrorCriteriaUsedInEff) {
										Map additionnalParams = cfge.getAdditionalParamsForNLS();
										String message  = (String) additionnalParams.get("message");
										String criteriaMessage = "";
										if (message.contains("Failed to disable criteria on objects as one/more instances have Variants and Options effectivity defined")) {
											criteriaMessage = "Criteria.FeatureOption";
										} else if (message.contains("Failed to disable criteria on objects as one/more instances have Manufacturing Plans effectivity defined")) {
											criteriaMessage = "Criteria.ManufacturingPlans";
										} else if (message.contains("Failed to disable criteria on objects as one/more instances have Products effectivity defined")) {
											criteriaMessage = "Criteria.ModelVersion";
										} else if (message.contains("Failed to disable criteria on objects as one/more instances have Dates effectivity defined")) {
											criteriaMessage = "Criteria.Date";
										} else if (message.contains("Failed to disable criteria on objects as one/more instances have Units effectivity defined")) {
											criteriaMessage = "Criteria.Unit";
										}
										criteriaMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE , ctx.getLocale(),criteriaMessage );

										String errorMsgToReturn   = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE , ctx.getLocale(),"Error.FailedToDisableCriteria");
										errorMsgToReturn = StringResource.format(errorMsgToReturn, "CriteriaName", criteriaMessage);
										throw new Exception(errorMsgToReturn);
									} else {
										ConfigTrace.Trace(strTraceKey,"Error while disable Criteria - " + cfge.getMessage());
										ConfigTrace.Trace(strTraceKey,cfge);
										throw cfge;
									}
								}
								
								
								
							}

						}

						// //////////////////////////////////////////////
						// Step5 : Add/ GET the enabled criteria status
						// //////////////////////////////////////////////

						// if enabled criteria is requested from the input
						if (bEnabledCriteria) {

							// Json object to get criteria status
							JsonObjectBuilder json_TempEnabledCriteria = JsonBuilderFactoryObj.createObjectBuilder();

							// set the by default values as FALSE
							json_TempEnabledCriteria.add("feature", "false");
							// Every key is first written as the string false and rewritten as true
							// when enabled. JsonObjectBuilder keeps the last value added for a
							// name, so each key appears once; the values are strings, not JSON
							// booleans.
							json_TempEnabledCriteria.add("productState", "false");
							json_TempEnabledCriteria.add("unit", "false");
							json_TempEnabledCriteria.add("contextualDate", "false");
							json_TempEnabledCriteria.add("milestone", "false");
							json_TempEnabledCriteria.add("globalDate", "false");
							json_TempEnabledCriteria.add("manufacturingPlan", "false");

							// feature criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.FEATURES))
								json_TempEnabledCriteria.add("feature", "true");

							// product version criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.STATES))
								json_TempEnabledCriteria.add("productState", "true");

							// unit criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.UNITS))
								json_TempEnabledCriteria.add("unit", "true");

							// contextual date criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.CONTEXTUAL_DATE))
								json_TempEnabledCriteria.add("contextualDate", "true");

							// milestone criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.MILESTONE))
								json_TempEnabledCriteria.add("milestone", "true");

							// global date criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.GLOBAL_DATE))
								json_TempEnabledCriteria.add("globalDate", "true");

							// manufacturing plans criteria is enabled or not
							if (aEntity.isCriteriaEnabled(ctx,ConfigurationConstants.Criteria.MANUFACTURING_PLANS))
								json_TempEnabledCriteria.add("manufacturingPlan", "true");

							// Each isCriteriaEnabled call queries the entity after the enable and
							// disable steps above, so the flags reflect this request's changes.
							json_entity.add("enabledCriteria", json_TempEnabledCriteria.build());

						}


						// //////////////////////////////////////////////////
						// Step5 : Add/ GET the configured configuration
						// //////////////////////////////////////////////////
						if (bConfigurations) {

							// temp buidler
							int iNumberOfConfiguration = 0;
							// Defaults to an empty object so the configurations block is present
							// even when the reference has none; numberOf then stays 0.
							JsonObject json_allConfiguredObjects = JsonBuilderFactoryObj.createObjectBuilder().build();

							// A null or empty list leaves the empty default; otherwise each
							// product configuration's physical id is collected for one attribute
							// query.
							List lProductConfigList = aEntity.getListOfAllConfigurations(ctx);

							if (lProductConfigList != null && lProductConfigList.isEmpty() == false) {

								StringList slIds = new StringList();

								// number of configuration
								iNumberOfConfiguration = lProductConfigList.size();
								ConfigTrace.Trace(strTraceKey, "iNumberOfConfiguration : " + iNumberOfConfiguration + " on the object " + strObjectId);

								for (int i = 0; i < iNumberOfConfiguration; i++) {
									slIds.add(((IProductConfiguration) lProductConfigList.get(i)).getPhysicalId(ctx));
								}

								// output format
								ArrayList formatype = new ArrayList();

								// Calling WebServices to get the context info
								JsonObjectMaker jsonAttributeResult = ENOAttributesGenerator.getAttributesToDisplay(
										ctx, slIds, formatype, true, true, true);

								// The attributes generator result is serialized with toString and
								// reparsed with a JSON reader to obtain a JsonObject that can be
								// added to the builder.
								json_allConfiguredObjects = Json.createReader(new StringReader(jsonAttributeResult.toString()))
										.readObject();

							}

							JsonObjectBuilder json_configurations = JsonBuilderFactoryObj.createObjectBuilder();
							json_configurations.add("numberOf", iNumberOfConfiguration);
							json_configurations.add("content", json_allConfiguredObjects);

							// add the configuration into the output
							json_entity.add("configurations", json_configurations.build());

						}

						// //////////////////////////////////////////////////
						// Step6 : Add/ GET the attached contexts
						// //////////////////////////////////////////////////
						if (bconfigContext) {

							// Counts the requested attach and detach models after the common ones
							// were removed, not the entries in content, which also include
							// notProcessed models. Example: attach [A, B] and detach [B, C] give
							// numberOf 2 while content holds three entries (B notProcessed, then A
							// and C).
							int iNumberOfContexts = attachModelsListSize + detachModelsListSize ;
														
							JsonObjectBuilder json_configContexts = JsonBuilderFactoryObj.createObjectBuilder();
							json_configContexts.add("content", json_contexts);
							json_configContexts.add("numberOf", iNumberOfContexts);

							json_entity.add("contexts", json_configContexts.build());

						}
                    } else if(isXRevisionContentPresent) {
                    	
                    	// For cross-revision content the contexts block is built entirely by the
                    	// delegate from the args, the configured entity and the reference id; none
                    	// of the attach, detach or criteria steps above run.
                    	json_entity.add("contexts", xRevAuthServicesJsonUtilities.performXRevisionFunctionalityAndGetOutput(ctx, ixRevisionGraphFactory, args,aEntity,strObjectId));
                    }
					
					// Entity status is SUCCESS unless an attach or detach entry reported ERROR
					// during this reference's processing.
					json_entity.add("status", entityStatus);
					
					// Add entity object with key strObjectId
					pidGlobalResult.put(strObjectId, json_entity);
								
					// end if - entity creation OK
				}

				//end for loop pid list
			}

    		
    		//////////////////////////////////////////////////////////////////////////////////////////////////      
    		Set ps = pidGlobalResult.entrySet();        
    		// Entries are emitted in the iteration order of the HashMap, not the input order.
    		Iterator it = ps.iterator();
    		
    		// versions special
    		if(strVersion.trim().equalsIgnoreCase("1.2") || strVersion.equalsIgnoreCase("1.3") ) {
    			
    			JsonArrayBuilder jsonGlobalResult = JsonBuilderFactoryObj.createArrayBuilder();
                // normal return
    			while(it.hasNext()){
                    
                    JsonObjectBuilder jsonPidInfos =JsonBuilderFactoryObj.createObjectBuilder();
                    
                        Map.Entry me = (Map.Entry)it.next();
                        String currentPid = (String)me.getKey();
                        JsonObjectBuilder jsonOnePidInfos = (JsonObjectBuilder)me.getValue();

                        // The id is added at this point, after every other field, so both error
                        // entries and normal entries carry it.
                        jsonOnePidInfos.add("id", currentPid);

                        jsonGlobalResult.add(jsonOnePidInfos.build());
                        
                }
    			
    			json_SetConfiguredObjectInfo.add("details", jsonGlobalResult.build());
    			json_SetConfiguredObjectInfo.add("result", strStatus);
    			
    		}
    		
            // The version is added for every version, including ones that get no details or
            // result.
            json_SetConfiguredObjectInfo.add("version", strVersion);

    	} catch (Exception e) {
    		ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		throw e;
    	} finally {

    		// The finally block closes the trace scope on both success and failure paths of the
    		// try.
    		ConfigTrace.TraceOut(strTraceKey);
    	}

    	return json_SetConfiguredObjectInfo;
    }

    /**
     * Unsets effectivities on one instance, one domain at a time, and returns a status object per
     * domain name under the key unset. An unknown instance aborts with an exception; per-domain
     * CfgException failures are recorded and the loop continues with the next domain.
     */
    public JsonObjectBuilder unsetFilterableObjectInfoAsJsonBuilder( Context ctx ,UnsetFilterableObjectInfoReqFacets args) throws Exception{
        ConfigTrace.TraceIn(strTraceKey , "unsetFilterableObjectInfoAsJsonBuilder");

        JsonObjectBuilder json_UnsetFilterableObjectInfo = JsonBuilderFactoryObj.createObjectBuilder();
        ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        try {

        	// version
        	String strVersion = args.getVersion();
        	
        	// pid
        	String strPid = args.getPid();
        	
        	// domains
        	List inputDomainsList = args.getDomains();
        	
        	ConfigTrace.Trace(strTraceKey, "Version       : "+strVersion);
        	ConfigTrace.Trace(strTraceKey, "Pid           : "+strPid);
        	ConfigTrace.Trace(strTraceKey, "Input Domains : "+inputDomainsList.toString());
        	
        	JsonObjectBuilder json_Unset = JsonBuilderFactoryObj.createObjectBuilder();

            // get the filterable object in question
            IConfigNavFilterable iLocFilterable = aServicesHelper.getInstanceFilterable(ctx,strPid);
            if (iLocFilterable == null) {
            	ConfigTrace.Trace(strTraceKey, "Error while unsetting effectivity on instance - " + strPid);
            	throw new Exception("Error while unsetting effectivity on instance - " + strPid);
            }
                        
            // A single-slot array is reused across iterations, so each unsetExpressions call
            // receives only the current domain.
            IConfigExpressionServices.CfgDomain[] cfgDomains = new IConfigExpressionServices.CfgDomain[1];
            
        	for(Object domain:inputDomainsList) {
				String strDomainName = (String) domain;
				JsonObjectBuilder jsonSingleUnsetStatus = JsonBuilderFactoryObj.createObjectBuilder();
				cfgDomains[0] = aServicesHelper.getCfgDomain(strDomainName);

				try {
					// A false return is only traced; the domain entry is then added without a
					// status field.
					if (iLocFilterable.unsetExpressions(ctx, cfgDomains)) {
						ConfigTrace.Trace(strTraceKey, "Unset operation successfull for domain - " + strDomainName);
						jsonSingleUnsetStatus.add("status", "Success");
					} else
						ConfigTrace.Trace(strTraceKey, "Unset operation - return false, while unset for - " + strDomainName + " domain");
				} catch (CfgException exc) {
					ConfigTrace.Trace(strTraceKey, "Exception : " + exc.getMessage());
					EnumCfgException exceptionCode = exc.getExceptionType();
					// ErrorInstanceWithoutEffectivity becomes a Warning and any other CfgException
					// an Error; in both cases the message and its mapped code are added.
					// Exceptions other than CfgException are not caught here and abort the
					// request.
					if (exceptionCode == EnumCfgException.ErrorInstanceWithoutEffectivity) {
						ConfigTrace.Trace(strTraceKey, "Warning : " + exc.getMessage());
						jsonSingleUnsetStatus.add("status", "Warning");
					} else {
						ConfigTrace.Trace(strTraceKey, "Unset operation failed for domain - " + strDomainName + " . Reason - " + exc.getMessage());
						jsonSingleUnsetStatus.add("status", "Error");						
					}
					
					jsonSingleUnsetStatus.add("errorMessage",exc.getMessage());
					jsonSingleUnsetStatus.add("errorCode", getErrorCodeFromErrorMessage(ctx, exc.getMessage()));					
				}
				
				// The input domain name is used as the key, so a domain repeated in the input
				// keeps only the last status.
				json_Unset.add(strDomainName, jsonSingleUnsetStatus.build());
			}
            
            json_UnsetFilterableObjectInfo.add("unset", json_Unset.build());
            json_UnsetFilterableObjectInfo.add("version", strVersion);
        } catch (Exception e) {
        	ConfigTrace.Trace(strTraceKey, "Exception : "+e.getMessage() );
        	ConfigTrace.Trace(strTraceKey, e );
        	throw e;
        } finally {
        	ConfigTrace.TraceOut(strTraceKey);
        }
        return json_UnsetFilterableObjectInfo;        
    }
    
    /**
     * This method is used to map a detailed error message with a specific number :
     * For the Effectivity: 
     * 01: Object not found 
     * 02: Detach not possible, Configuration usage in instance effectivity found 
     * 03: Detach not possible, Other than Configuration usage in instance effectivity found 
     * 04: Detach not possible, configuration revision found 
     * 05: Unset Effectivity not possible, No effectivity found 
     * 06: Unset Effectivity for requested domain not possible, domain is forbidden 
     * 07: Unset effectivity not possible. Instance controlled by change 
     * 08: Unset effectivity for the given domain not possible as no existing effectivity 
     * 09: Some instances in the Structure are Frozen 
     * 10: Invalid Instance(Old 5.0x Instance) 
     * 99: Internal server error (Catch)
     * 
     * For the Details Of CfgContects : 
     * 101: Already Attached 
     * 102: Already Detached
     * 103: XCAD Configuration Not Possible
     * 105: Type Not A Model
     **/
    public static String getErrorCodeFromErrorMessage(Context ctx, String strErrorMessage ) {
    	// Compares the message against localized resource texts in a fixed order and returns the
    	// first matching code; a message containing two of the texts gets the earlier code, so the
    	// order of branches matters. Most tests are substring checks, but alreadyAttached and
    	// alreadyDetached must equal the whole message, which is why callers pass those literals.
    	// A null message, no match, or a lookup failure (caught and traced here) all return the
    	// initial value.
    	String strExceptionCode = "";
    	
    	try {
    		
    		if(strErrorMessage == null)
    			return strExceptionCode;

    		// Each branch performs its own MessageUtil lookup in the context's locale, so an
    		// unmatched message costs one lookup per tested key. The code 09 case compares against
    		// fixed English text instead of a resource string.
    		if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.ObjectNotFound", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// ObjectNotFound
    			strExceptionCode = "01";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.InternalServerError", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// InternalServerError (Catch)
    			strExceptionCode = "99";	
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.DetachNotPossible.ConfigurationUsage", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Detach not possible, Configuration usage in instance effectivity found
    			strExceptionCode = "02";
    		} else if(strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.DetachNotPossible.EffectivityUsage", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Detach not possible, Other than Configuration usage in instance effectivity found
    			strExceptionCode = "03";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.DetachNotPossible.ConfigurationRevision", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Detach not possible, configuration revision found
    			strExceptionCode = "04";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.Unset.NoEffectivity", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Unset Effectivity not possible, No effectivity found.
    			strExceptionCode = "05";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.Unset.Domain.Forbidden", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Unset Effectivity for requested domain not possible, domain is forbidden
    			strExceptionCode = "06";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.Unset.Instance.Controlled.Change", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Unset effectivity not possible. Instance controlled by change.
    			strExceptionCode = "07";
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.Unset.NoEffectivity.ForDomain", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Unset effectivity for the given domain not possible as no existing effectivity
    			strExceptionCode = "08";
    		} else if (strErrorMessage.contains("cannot be detached because it contains frozen evolution criteria and at least one instance in the structure is frozen")) {
    			// The details errorCode=09 can not be detach because it contains frozen evolution criteria and at least one instance in the structure is frozen.
    			strExceptionCode = "09";	
    		} else if (strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.InvalidInstancePID", null, ctx.getLocale(), EFF_RESOURCE))) {
    			// Invalid Instance(Old 5.0x Instance)
    			strExceptionCode = "10";
    			
    		} else if (strErrorMessage.equals("alreadyAttached")) {
    			// "Already Attached" : 101
    			strExceptionCode = "101";
    		} else if (strErrorMessage.equals("alreadyDetached")) {
    			// "Already Detached" : 102
    			strExceptionCode = "102";
    		} else if(strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.XCADConfigurationNotPossible", null, ctx.getLocale(), EFF_RESOURCE))) {
    			//"XCAD Configuration Not Possible" : 103
    			strExceptionCode = "103";
    		} else if(strErrorMessage.contains(MessageUtil.getMessage(ctx, "Error.TypeNotAModel", null, ctx.getLocale(), EFF_RESOURCE))) {
    			//"Type Not A Model" : 105
    			strExceptionCode = "105";
    		}  

    		} catch (Exception e) {
    			// Lookup failures are traced and swallowed so error reporting never raises a
    			// second exception.
    			ConfigTrace.Trace(strTraceKey, "ERROR : " + "AuthoringServicesJsonUtilities.getErrorCodeFromErrorMessage : " + e.getMessage());
    			ConfigTrace.Trace(strTraceKey, e);
    		}

		return strExceptionCode;
    }
    
    /**
     * Sets a separate list of expressions on each instance, the input mapping each instance id to
     * its own CfgExpressionDomain list, then reports effectivities. With no output JSON requested,
     * only has-effectivity flags are returned; otherwise full expressions are read. Writing and
     * reading each choose between a per-instance path and a list path.
     */
    public JsonObjectBuilder setEffectivityOnMultipleInstancesAsJsonBuilder( Context ctx , SetMultipleFilterableObjectInfoArgs args) throws Exception{
        ConfigTrace.TraceIn(strTraceKey , "setEffectivityOnMultipleInstances");
        int cutOffSetExpressionValue = 0;
        //------------------------------
        // declare json objects
        //------------------------------
        JsonObjectBuilder jsobMain = JsonBuilderFactoryObj.createObjectBuilder ();
        try {
        	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        	
        	// version
        	String strVersion = args.getStrVersion();
        	
        	// target format
        	String targetFormat = args.getTargetFormat();
        	
        	// with description
        	String withDesription = args.getWithDescription();
        	
        	// views
        	Vector vectViews = args.getViews();
        	
        	// domains
        	Vector vectDomains = args.getDomains();
        	
        	//Param List for XSLT
        	Map xsltParamMap = args.getXsltParamMap();
        	
        	//instance Details
        	Map instancesDetail  = args.getInstancesDetail();
        	
        	// Output Json
        	JsonObject jsonOutput = args.getOutputJsonObj();
        	
        	if (ConfigTrace.areTracesOn(strTraceKey)){
        		ConfigTrace.Trace(strTraceKey, "version : | "+ strVersion +" |");
        		ConfigTrace.Trace(strTraceKey, "target Format : | "+targetFormat +" |");
        		ConfigTrace.Trace(strTraceKey, "with description : | "+withDesription +" |");
        		ConfigTrace.Trace(strTraceKey, "views  : "+vectViews.toString());
        		ConfigTrace.Trace(strTraceKey, "domains  : "+vectDomains.toString());
        		
        		// Each map value is cast to a list of CfgExpressionDomain, the same shape used for
        		// writing below.
        		Iterator iterator = instancesDetail.keySet().iterator();
        		while(iterator.hasNext())
        		{
					String keyId = (String)iterator.next();
					ConfigTrace.Trace(strTraceKey, "Key - " + keyId);
					ConfigTrace.Trace(strTraceKey, "Value [ ");
					List<IConfigExpressionServices.CfgExpressionDomain> listExpressionDomain = (List<IConfigExpressionServices.CfgExpressionDomain>) instancesDetail.get(keyId);
					for (int i=0; i < listExpressionDomain.size(); i++) {
						
		                IConfigExpressionServices.CfgDomain domain = (listExpressionDomain.get(i)).ExpressionDomain;
		                String strExpression = (listExpressionDomain.get(i)).XMLExpression;
		                ConfigTrace.Trace(strTraceKey, "domain = " + domain.toString() + ",  Expression = " + strExpression);
					}
					ConfigTrace.Trace(strTraceKey, "  ] ");
					ConfigTrace.Trace(strTraceKey, "");

				}
        		if(xsltParamMap.isEmpty()==false) {
					ConfigTrace.Trace(strTraceKey, "xslt parameter(s) : " + xsltParamMap.toString());
				}
        		ConfigTrace.Trace(strTraceKey, "cut off value for Set expression - " + cutOffSetExpressionValue);
        	}	
        	// Variable initializations
            boolean bUpdateEffectivity = false;
            int iNbToProcess = 0;
            List connectionList = null;
            int iInstanceCutOffSetExpressionValue=0;
            int iNumberOfInstances = instancesDetail.size(); 
            // The cut-off path is considered only when this environment variable is set, whatever
            // its value. Without it, every request uses the list APIs for both writing and
            // reading.
            boolean useInstanceCutOff = System.getenv("CGE_DeactivateConfigPartialDictionaryLoaderForListAPI") != null ? true : false;
            
           if(useInstanceCutOff)
           {
            ConfigTrace.Trace(strTraceKey, "number of instances to process - " + iNumberOfInstances);
         	ConfigTrace.Trace(strTraceKey, "cut off value for Set expression - " + cutOffSetExpressionValue);
        	
            // A negative cut-off leaves iNbToProcess at 0, so only an empty request takes the
            // per-instance path. Otherwise requests with at most that many instances are set one
            // by one. Example: a cut-off of 3 with 2 instances goes per instance; with 4 instances
            // it goes by list.
            iInstanceCutOffSetExpressionValue  = ConfigServicesToolbox.getInstanceCutOffSetExpressionParam().getInstanceCutOffSetExpressionValue(ctx);
			ConfigTrace.Trace(strTraceKey, "CGE_ActivateInstanceCutOffSetExpression flag value - " + iInstanceCutOffSetExpressionValue);
			
            if(iInstanceCutOffSetExpressionValue >= 0) {
            	iNbToProcess = iInstanceCutOffSetExpressionValue;
            }
           }

    		if (iNumberOfInstances <= iNbToProcess && useInstanceCutOff) {
    			ConfigTrace.Trace(strTraceKey, "calling set expression unitary.");
    			Iterator iterator = instancesDetail.keySet().iterator();
    			while (iterator.hasNext()) {
    				String instanceId = (String) iterator.next();
    				IConfigNavFilterable aFilterable = aServicesHelper.getInstanceFilterable(ctx, instanceId);
    				List<IConfigExpressionServices.CfgExpressionDomain> listExpressionDomain = (List<IConfigExpressionServices.CfgExpressionDomain>) instancesDetail
    						.get(instanceId);
    				int domainListSize = listExpressionDomain.size();
    				IConfigExpressionServices.CfgExpressionDomain[] domainList = new IConfigExpressionServices.CfgExpressionDomain[domainListSize];

    				for (int loopCounter = 0; loopCounter < domainListSize; loopCounter++)
    					domainList[loopCounter] = listExpressionDomain.get(loopCounter);

    				// Reset for each instance so a previous success cannot mask a missing
    				// filterable. The first failure throws, and instances already written earlier
    				// in the loop keep their new expressions.
    				bUpdateEffectivity = false;
    				if (aFilterable != null)
    					bUpdateEffectivity = aFilterable.setExpressions(ctx, domainList);

    				if (!bUpdateEffectivity) {
    					ConfigTrace.Trace(strTraceKey,
    							"Error while setting set expression unitary on instance - " + instanceId + " , version " + strVersion);
    					throw new Exception("Error while setting effectivity on instance" + instanceId);
    				}
    			}
    		} else {
    			ConfigTrace.Trace(strTraceKey, "calling set expression by list.");

            IConfigFilterablesFactory coreListOfFilterableFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
            
            // Connections are kept in connectionList so the list-mode read below can reuse them
            // instead of rebuilding.
            connectionList = aServicesHelper.createNavBusConnections(ctx, new ArrayList(instancesDetail.keySet()));
  
            ConfigTrace.Trace(strTraceKey,"set expression by list with version " + strVersion);

            // update expression
            bUpdateEffectivity = coreListOfFilterableFactory.createListOfFilterables(ctx, connectionList).setExpressions( ctx , instancesDetail);

            if( !bUpdateEffectivity ){
                ConfigTrace.Trace(strTraceKey,"Error while setting set expression by list with at least one instance, version " + strVersion);
                throw new Exception("Error while setting effectivity for at least one instance");
            }
    		}
                      
            //////////////////////////
            // generate output
            //////////////////////////
            Map instanceListDetailsMap = new HashMap();
            
            // With no output requested, only a YES/no flag per instance is returned. The
            // has-effectivity map gives the string true for instances that have one; any other
            // value leaves the flag unset, and only ids present in that map get an entry.
            if (jsonOutput == null) {
                ConfigTrace.Trace(strTraceKey,"Output json is null... Version - " + strVersion);
                ConfigurationNavFactory factory = new ConfigurationNavFactory();
                Map hasEffectMap = factory.getIConfigListOfFilterables().doInstancesHaveEffectivity(ctx, new ArrayList(instancesDetail.keySet()) );

                Set setInstances = hasEffectMap.entrySet();
                Iterator itPids = setInstances.iterator();
                while(itPids.hasNext()){
                    JsonOutputUtil jOUtil = new JsonOutputUtil();
                    Map.Entry e = (Map.Entry)itPids.next();
                    String strPid = (String)e.getKey();
                    String strEff = (String)e.getValue();
                    ConfigTrace.Trace(strTraceKey,"inst ["+strPid+"] has an effectivity["+strEff+"]");
                    if( strEff!= null && strEff.equalsIgnoreCase("true"))
                        jOUtil.setHasEffectivity("YES");
                    instanceListDetailsMap.put(strPid,jOUtil);
                }
                
            } else {
            	// The read path uses its own cut-off: iNbToProcess defaults to 5 and is replaced
            	// by a non-negative get cut-off. So with the variable set and a negative get
            	// parameter, up to five instances are read one by one.
            	iInstanceCutOffSetExpressionValue=0;
            	int iNumberOfInstances1 = instancesDetail.size();
                
            	if(useInstanceCutOff) {
            		iNbToProcess = 5;
            		ConfigTrace.Trace(strTraceKey, "number of input pid's - " + iNumberOfInstances1);
            		ConfigTrace.Trace(strTraceKey, "cut off value for Get expression - " + iNbToProcess);
                	iInstanceCutOffSetExpressionValue = ConfigServicesToolbox
                    		.getInstanceCutOffGetExpressionParam().getInstanceCutOffGetExpressionValue(ctx);
                	ConfigTrace.Trace(strTraceKey, "CGE_ActivateInstanceCutOffGetExpression flag value - " + iInstanceCutOffSetExpressionValue);
                    if (iInstanceCutOffSetExpressionValue >= 0) {
                    	iNbToProcess = iInstanceCutOffSetExpressionValue;
                    }	   
                 }

				if (iNumberOfInstances1 <= iNbToProcess && useInstanceCutOff) {
					ConfigTrace.Trace(strTraceKey,
							"AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : calling get expression by unitary.");
                    Iterator iterator = instancesDetail.keySet().iterator();
        			while (iterator.hasNext()) {
        				String instanceId = (String) iterator.next();
        				IConfigNavFilterable aFilterable = aServicesHelper.getInstanceFilterable(ctx, instanceId);

                        Pair<IConfigNavFilterable,Object> aLocP = new Pair<IConfigNavFilterable,Object>(aFilterable,null);

                        //////////////////////////
                        // generate output
                        //////////////////////////
                        JsonOutputUtil jsonOutputUtil = aServicesHelper.getEffectivityExpressions(aLocP,
                        		ctx, vectDomains, targetFormat, vectViews, withDesription, xsltParamMap);

					instanceListDetailsMap.put(instanceId, jsonOutputUtil);

					}
				} else {
					ConfigTrace.Trace(strTraceKey,
							"AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : calling get expression by by list.");
                    // prepare output
                    List PairConnectionList = new ArrayList();
                    List PairPidList = new ArrayList();
                    
                    // This list and the one used to build connections both come from the same
                    // unchanged key set, so index i in each refers to the same instance.
                    List<String> instancePidList = new ArrayList(instancesDetail.keySet());

                    // connections are not built yet when the set expression was done unitary
                    if (connectionList == null || connectionList.size() <= 0)
                    	connectionList = aServicesHelper.createNavBusConnections(ctx, instancePidList);

                    // Connections and ids are paired by index, each wrapped in a Pair with a null
                    // second element as the helper's list read expects.
                    for(int i =0; i < instancePidList.size(); i++){
                        PairConnectionList.add(new Pair(connectionList.get(i), null));
                        PairPidList.add(new Pair(instancePidList.get(i),null));
                    }

                    instanceListDetailsMap = aServicesHelper.getEffectivityExpressions(ctx, PairConnectionList , PairPidList,
                    		vectDomains, targetFormat, vectViews, withDesription, xsltParamMap);
                }

            }
            
            // The output builder combines the per-instance details with the requested output JSON,
            // views, version and format.
            AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
            jsobMain = outputBuilderObj.getJsonBuilder_SetFilterableObjectInfo(instanceListDetailsMap, jsonOutput, vectViews, strVersion, targetFormat);
            
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "Exception :  " + e.getMessage() );
            ConfigTrace.Trace(strTraceKey, e );
            throw e;
		}

        ConfigTrace.TraceOut(strTraceKey);
        return jsobMain;
    }

    /**
     * Version 2.0 is handled entirely by the cross-revision delegate. For 1.1, a failure of
     * setVariantEffectivities is caught and its message passed to the output, so the client
     * receives an error response instead of an exception; for 1.0 the exception propagates.
     */
    public JsonObjectBuilder setVariantEffectivitiesAsJsonBuilder(Context ctx, SetVariantEffectivitiesArgs args) throws Exception {

    	ConfigTrace.TraceIn(strTraceKey, "setVariantEffectivitiesAsJsonBuilder");
    	ConfigTrace.Trace(strTraceKey, args.toString());
    	
    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
    	
    	// Instance ids come from the key set of the instance details, and the same details map is
    	// passed to setVariantEffectivities, so filterables and expressions describe the same
    	// instances.
    	ArrayList<String> listInstancePID = new ArrayList(args.getInstancesDetail().keySet());

        String strVersion = args.getStrVersion();
        //////////////////////////
        // generate output
        //////////////////////////
        ArrayList<String> domain = new ArrayList<String>(args.getDomains());
        ArrayList<String> view = new ArrayList<String>(args.getViews());

    	Map<String, JsonOutputUtil> jOResultMap = null;
        String strErrorMessage =  "";
    	JsonObjectBuilder jsOResult;

    	if ("2.0".equals(strVersion)) {
    		jsOResult = xRevAuthServicesJsonUtilities.setVariantEffectivitiesAndGetOutput(ctx, args);
    	} else {
        IConfigNavListOfFilterables iListOfFilterables = aServicesHelper.createListOfFilterables(ctx, listInstancePID);
        IConfiguredOperationsServicesOnVariant iCfgOperationServicesVariant = ConfigOperationsServicesFactory.getVariant();

        Map resultMap = null;
    	if("1.1".equals(strVersion)){
    		try {
    			resultMap = iCfgOperationServicesVariant.setVariantEffectivities(ctx, args.getInstancesDetail(), iListOfFilterables);
    		} catch (Exception e) {
    			strErrorMessage  =  e.getMessage();
    		}
    	} else if("1.0".equals(strVersion)){
    		resultMap = iCfgOperationServicesVariant.setVariantEffectivities(ctx, args.getInstancesDetail(), iListOfFilterables);
    	}

	/** *******************************/
        // /  output json for POST /
		/** *******************************/
		if ("1.1".equals(strVersion)) {
			// The 1.1 variant also receives the requested ids and the captured error text, since
			// resultMap is still null when the write failed.
			jOResultMap = aServicesHelper.getEffectivityExpressions(ctx, resultMap, domain, view,
					args.getTargetFormat(), true, args.getXsltParamMap(), null, listInstancePID,strErrorMessage);
		} else if ("1.0".equals(strVersion)) {
			jOResultMap = aServicesHelper.getEffectivityExpressions(ctx, resultMap, domain, view,
					args.getTargetFormat(), true, args.getXsltParamMap(), null);
		}

    	// The trace dump reads each JsonOutputUtil's internal map, so it depends on jOResultMap
    	// having been filled by one of the version branches.
    	if (ConfigTrace.areTracesOn(strTraceKey)) {
    		Iterator iterator = jOResultMap.keySet().iterator();
    		while(iterator.hasNext())
    		{
				String keyId = (String)iterator.next();
				ConfigTrace.Trace(strTraceKey, "Instance PID - " + keyId + " , Details - " + (jOResultMap.get(keyId)).getInternalMap().toString());

			}

    	}

    	AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
    	jsOResult = outputBuilderObj.getOutputBuilderForSetVariantEffectivities(jOResultMap, view, strVersion, args.getTargetFormat(),strErrorMessage,ctx);
    	}
    	ConfigTrace.TraceOut(strTraceKey);
    	return jsOResult;
    }

    /**
     * Creates a static mapping on an instance from a product configuration's filter, optionally
     * applying a filter mode and expression view. For ordinary configurations, the configuration
     * must be one of those defined on the reference the instance points to; cross-revision
     * configurations skip that check.
     */
    public JsonObjectBuilder insertProductConfiguration(Context ctx, String instanceID, String productConfigurationID, String view, String mode) throws Exception {

        ConfigTrace.TraceIn(strTraceKey , "insertProductConfiguration");
        JsonObjectBuilder jsonOutput = JsonBuilderFactoryObj.createObjectBuilder();

        try{
        	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        	ConfigTrace.Trace(strTraceKey, "Instance ID - "+instanceID+" , Product Configuration Id : "+productConfigurationID );
        	
    		
    		IConfigurationFilterServices  configFilterServices    = StaticMappingServicesFactory.getConfigurationFilterServices();
    		IStaticMappingServices        aStaticMappingServices = StaticMappingServicesFactory.getStaticMappingServices();
    		
    		boolean success = false;
    		
    		boolean isXRevision=false;

    		
    		// A configuration is treated as cross-revision only when its id is non-empty, the
    		// object exists and the kindof select returns a value that Boolean.parseBoolean reads
    		// as true, which ignores case. In every other case the ordinary path runs.
    		if (ConfigUtil.isNotNullAndNotEmpty(productConfigurationID)) {
    			BusinessObject productConfigBus = new BusinessObject(productConfigurationID);
    			if(productConfigBus.exists(ctx)) {
    			String xrevisionSel="type.kindof[xRevisionElement]";
    			String result = productConfigBus.select(ctx, xrevisionSel);
    			isXRevision=Boolean.parseBoolean(result);
    			}
    		}
    		
    		if(!isXRevision) {
    		// The instance id is used as a relationship id; selecting to.id and the name attribute
    		// yields the reference at the end of that relationship.
    		String[] relPid = new String[1];
    		relPid[0] = instanceID;

    		StringList selects_bsl = new StringList();
    		selects_bsl.add("to.id");
    		selects_bsl.add("to.attribute[PLMEntity.V_Name]");
    		
    		// A single id is queried, so element 0 is the only result.
    		RelationshipWithSelect  relData = (RelationshipWithSelect) Relationship.getSelectRelationshipData(ctx, relPid, selects_bsl).getElement(0);
    		String strObjectId = relData.getSelectData("to.id");
    		String toVName = relData.getSelectData("to.attribute[PLMEntity.V_Name]");
    		
    		ConfigTrace.Trace(strTraceKey, "Physical ID of the TO reference, " + toVName + "= " + strObjectId); 
    			
    		IConfiguredEntitiesFactory aCfgEntityFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);
    		
    		IConfiguredEntity aEntity = aCfgEntityFactory.CreateConfiguredEntity(ctx, strObjectId);
    		
    		if (aEntity == null) {
    			throw new Exception("Error : Cannot create configured entity for object - " + strObjectId);
    		} 
    		
    		List productConfigListOnTORefernece = aEntity.getListOfAllConfigurations(ctx);
    		boolean configuartionFound = false;
    		for (Iterator iterator = productConfigListOnTORefernece.iterator(); iterator.hasNext(); ) {
    			
    			IProductConfiguration currentProductConfig = (IProductConfiguration) iterator.next() ;
    			String currentProductConfigPid = currentProductConfig.getPhysicalId(ctx);
    			ConfigTrace.Trace(strTraceKey, "Processing Product configuration id = " + currentProductConfigPid);
    			
    			if (currentProductConfigPid.equals(productConfigurationID) ) {
    				
    				
    				ConfigurationConstants.FilterMode modeEnum = null;
    				// Strict maps to CFG_MODE_STRICT and 150% to CFG_MODE_FORCE150; any other text
    				// leaves the mode null. Views map the same way: Current and Projected are
    				// recognized, anything else is null.
    				if ("Strict".equals(mode))
    					modeEnum = ConfigurationConstants.FilterMode.CFG_MODE_STRICT;
    				else if ("150%".equals(mode))
    					modeEnum = ConfigurationConstants.FilterMode.CFG_MODE_FORCE150;

    				ConfigurationConstants.ExpressionView viewEnum = null;
    				if ("Current".equals(view))
    					viewEnum = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT;
    				else if ("Projected".equals(view))
    					viewEnum = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_PROJECTED;
    				
    				
    				// The filter is loaded from the product configuration id and attached to the
    				// instance as a new static mapping.
    				IConfigurationFilter  cfgFilter = configFilterServices.loadConfigurationFilter(ctx, productConfigurationID, false);
    				
    				IStaticMapping aStaticMapping = aStaticMappingServices.createStaticMapping(ctx, instanceID, cfgFilter) ;
    				
    				success = true;
    				// setMode and setView are called even with null values, while
    				// recomputeCompiledForm and reflectChanges run only when at least one of mode
    				// and view was recognized.
    				if (aStaticMapping != null) {
    					aStaticMapping.setMode(modeEnum);
    					aStaticMapping.setView(viewEnum);
    					
    					if  (modeEnum !=null || viewEnum!= null) {
    						aStaticMapping.recomputeCompiledForm(ctx);
    						aStaticMapping.reflectChanges(ctx);
    					}
    				}
    				
    				configuartionFound = true;
    				
    				ConfigTrace.Trace(strTraceKey, "Success = " + success + " and found = " + configuartionFound + " , for - "+ currentProductConfigPid );
    				
    				// Stops at the first configuration whose physical id matches; later ones are
    				// not examined.
    				break;
    				
    			}

    		}

    		// The error names the reference by its name attribute rather than its id.
    		if (configuartionFound == false) {
    			throw new Exception("The Product Configuration " + productConfigurationID + " not found on the reference " + toVName);
    		}
    	} else {
    		
    		// Same translation of mode and view strings as the ordinary branch. Here a null static
    		// mapping reports status Error, and a non-null one reports SUCCESS.
    		ConfigurationConstants.FilterMode modeEnum = null;
			if ("Strict".equals(mode))
				modeEnum = ConfigurationConstants.FilterMode.CFG_MODE_STRICT;
			else if ("150%".equals(mode))
				modeEnum = ConfigurationConstants.FilterMode.CFG_MODE_FORCE150;

			ConfigurationConstants.ExpressionView viewEnum = null;
			if ("Current".equals(view))
				viewEnum = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT;
			else if ("Projected".equals(view))
				viewEnum = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_PROJECTED;
    		
			IConfigurationFilter  cfgFilter = configFilterServices.loadConfigurationFilter(ctx, productConfigurationID, false);
			
			IStaticMapping aStaticMapping = aStaticMappingServices.createStaticMapping(ctx, instanceID, cfgFilter) ;
			
			
			if (aStaticMapping == null) {
				success = false;
			} else {
				success = true;
				aStaticMapping.setMode(modeEnum);
				aStaticMapping.setView(viewEnum);
				
				if  (modeEnum !=null || viewEnum!= null) {
					aStaticMapping.recomputeCompiledForm(ctx);
					aStaticMapping.reflectChanges(ctx);
				}
			}
    	}//end of if-else logic of xrevision
    		// The response echoes the instance and configuration ids and reports status SUCCESS or
    		// Error according to success.
    		jsonOutput.add("instanceId", instanceID) ;   	    		
    	    
    		// InstanceID - Adding product configuration information as attribute "productConfigurationId"
    		jsonOutput.add("productConfigurationId", productConfigurationID) ;
    		
    		
    		if (success) {
    			jsonOutput.add("status", "SUCCESS"); 
    		} else jsonOutput.add("status", "Error");
    		
    		
    		
        } catch( Exception e ) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage() );
            ConfigTrace.Trace(strTraceKey, e );
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOutput;

    }
    
    
    /**
     * Applies one shared list of CfgExpressionDomain entries to every instance in pidList, then
     * reports effectivities as the multiple-instance setter does. In list mode, setExpressions is
     * called once per domain entry, each time on a newly created list of filterables over the same
     * connections.
     */
    public JsonObjectBuilder pasteFilterableObjectInfoAsJsonBuilder ( Context ctx , PasteFilterableObjectInfoArgs args) throws Exception{

        ConfigTrace.TraceIn(strTraceKey , "pasteFilterableObjectInfoAsJsonBuilder");
        
        //------------------------------
        // declare json objects
        //------------------------------.
        JsonObjectBuilder jsobMain = JsonBuilderFactoryObj.createObjectBuilder ();

        try {
        	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        	int cutOffSetExpressionValue = 0;
        	// version
        	String strVersion = args.getStrVersion();
        	
        	// target format
        	String targetFormat = args.getTargetFormat();
        	
        	// with description
        	String withDesription = args.getWithDescription();

        	// views
        	Vector vectViews = args.getViews();

        	// domains
        	Vector vectDomains = args.getDomains();
        	
        	// pid
        	List pidList = args.getPidList();
        	
        	// domains both expression and domain
            List<IConfigExpressionServices.CfgExpressionDomain> inputFormatedExpressionDomain = args.getExpressionDomain();
            
        	// Starts as an empty list rather than null, so the later size check can tell whether
        	// the list-mode write already built connections.
        	List connectionList = new ArrayList<>();
            
        	//No of instances to set Expression on
            int iNumberOfInstances = pidList.size();
            
        	JsonObject jsonOutput = args.getOutputJsonObj();
        	
        	Map xsltParamMap = args.getXsltParamMap();
        	
        	if (ConfigTrace.areTracesOn(strTraceKey)) {
        		ConfigTrace.Trace(strTraceKey, "version : | "+strVersion+" |");
        		ConfigTrace.Trace(strTraceKey, "target Format : | "+targetFormat+" |");
        		ConfigTrace.Trace(strTraceKey, "with description : | "+withDesription+" |");
        		
        		ConfigTrace.Trace(strTraceKey, "views  :");
        		for( int i=0 ; i < vectViews.size(); i++ ) {
        			ConfigTrace.Trace(strTraceKey, vectViews.get(i) + "  ");
        		}
        		ConfigTrace.Trace(strTraceKey, "domains  :");
        		for( int i=0 ; i < vectDomains.size(); i++ )
        			ConfigTrace.Trace(strTraceKey, vectDomains.get(i) + "  ");
        		
        		ConfigTrace.Trace(strTraceKey, "Pid's  :");
        		Iterator pidIt = pidList.iterator();
        		while(pidIt.hasNext())
            		ConfigTrace.Trace(strTraceKey, (String)pidIt.next() + "  ");
        		
        		if(xsltParamMap.size() > 0)
        		{
        			ConfigTrace.Trace(strTraceKey, "xslt parameter(s) : ");
        			Set paramList = xsltParamMap.entrySet ();
        			for (Iterator iterator = paramList.iterator (); iterator.hasNext ();) {
        			Map.Entry mapEntry = (Map.Entry) iterator.next ();
        			ConfigTrace.Trace(strTraceKey, "Param name - " + (String)mapEntry.getKey() +",         " + "Param Value - " + (String)mapEntry.getValue());
        			}
        		}

        		ConfigTrace.Trace(strTraceKey, "number of instances to process - " + iNumberOfInstances);
         	    ConfigTrace.Trace(strTraceKey, "cut off value for Set expression - " + cutOffSetExpressionValue);
        	}
			// Variable initializations
			boolean bUpdateEffectivity = false;
			int iNbToProcess = 0;
			int iInstanceCutOffSetExpressionValue = 0;

			// As in the multiple-instance setter, only the presence of the environment variable
			// enables the cut-off logic; without it both the write and the read use the list APIs.
			boolean useInstanceCutOff = System.getenv("CGE_DeactivateConfigPartialDictionaryLoaderForListAPI") != null ? true
					: false;
			if (useInstanceCutOff) {
				iInstanceCutOffSetExpressionValue = ConfigServicesToolbox.getInstanceCutOffSetExpressionParam()
						.getInstanceCutOffSetExpressionValue(ctx);
				ConfigTrace.Trace(strTraceKey,
						"CGE_ActivateInstanceCutOffSetExpression flag value - " + iInstanceCutOffSetExpressionValue);

				if (iInstanceCutOffSetExpressionValue >= 0) {
					iNbToProcess = iInstanceCutOffSetExpressionValue;
				}
			}

			if (iNumberOfInstances <= iNbToProcess && useInstanceCutOff) {
				ConfigTrace.Trace(strTraceKey, "calling set expression unitary.");
				// In per-instance mode every instance gets an array holding all shared domain
				// entries, rebuilt for each pid, and the first failing instance aborts the
				// request.
				int domainListSize = inputFormatedExpressionDomain.size();
				Iterator pidIt = pidList.iterator();
				while (pidIt.hasNext()) {
					String strPid = (String) pidIt.next();
					IConfigNavFilterable aFilterable = aServicesHelper.getInstanceFilterable(ctx, strPid);
					IConfigExpressionServices.CfgExpressionDomain[] domainList = new IConfigExpressionServices.CfgExpressionDomain[domainListSize];
					for (int loopCounter = 0; loopCounter < domainListSize; loopCounter++)
						domainList[loopCounter] = inputFormatedExpressionDomain.get(loopCounter);

					bUpdateEffectivity = false;
					if (aFilterable != null)
						bUpdateEffectivity = aFilterable.setExpressions(ctx, domainList);

					if (!bUpdateEffectivity) {
						ConfigTrace.Trace(strTraceKey,
								"Error while setting set expression unitary on instance - " + strPid);
						throw new Exception("Error while setting effectivity on instance" + strPid);
					}
				}
			} else {
				ConfigTrace.Trace(strTraceKey, "calling set expression by list.");
				IConfigFilterablesFactory coreListOfFilterableFactory = ConfigFilterablesFactory
						.getConfigFilterablesFactory(ctx);

				connectionList = aServicesHelper.createNavBusConnections(ctx, pidList);
				// Domains are applied one at a time across all instances. A failure stops the
				// loop, leaving domains processed earlier already set on every instance.
				Iterator it1 = inputFormatedExpressionDomain.iterator();
				while (it1.hasNext()) {
					bUpdateEffectivity = coreListOfFilterableFactory
							.createListOfFilterables(ctx, connectionList)
							.setExpressions(ctx, (IConfigExpressionServices.CfgExpressionDomain) it1.next());
					if (!bUpdateEffectivity) {
						ConfigTrace.Trace(strTraceKey,
								"Error while setting set expression by list with at least one instance");
						throw new Exception("Error while setting effectivity for at least one instance");
					}
				}
			}
                      
			// //////////////////////////
			// generate output
			// //////////////////////////
			Map instanceListDetailsMap = new HashMap();

			// With no output requested, instances are reported only through the has-effectivity
			// flag, as in the multiple-instance setter.
			if (jsonOutput == null) {
				ConfigTrace.Trace(strTraceKey, "Output json is null...!");
				ConfigurationNavFactory factory = new ConfigurationNavFactory();
				Map hasEffectMap = factory.getIConfigListOfFilterables()
						.doInstancesHaveEffectivity(ctx, pidList);

				Set setInstances = hasEffectMap.entrySet();

				Iterator itPids = setInstances.iterator();
				while (itPids.hasNext()) {
					JsonOutputUtil jOUtil = new JsonOutputUtil();
					Map.Entry e = (Map.Entry) itPids.next();
					String strPid = (String) e.getKey();
					String strEff = (String) e.getValue();
					ConfigTrace.Trace(strTraceKey, "inst [" + strPid + "] has an effectivity[" + strEff + "]");
					if (strEff != null && strEff.equalsIgnoreCase("true"))
						jOUtil.setHasEffectivity("YES");
					instanceListDetailsMap.put(strPid, jOUtil);
				}
            } else {

            	// The read cut-off defaults to 5 and is replaced by a non-negative get cut-off
            	// parameter.
            	int iInstanceCutOffGetExpressionValue=0;
            	iNumberOfInstances = pidList.size();

            	if(useInstanceCutOff)
                {
            		iNbToProcess = 5;
            		iInstanceCutOffGetExpressionValue=ConfigServicesToolbox.getInstanceCutOffGetExpressionParam().getInstanceCutOffGetExpressionValue(ctx);
                	if (ConfigTrace.areTracesOn(strTraceKey))
            		{
	            		ConfigTrace.Trace(strTraceKey, "number of input pid's - " + iNumberOfInstances);
	            		ConfigTrace.Trace(strTraceKey, "cut off value for Get expression - " + iNbToProcess);
	            		ConfigTrace.Trace(strTraceKey, "CGE_ActivateInstanceCutOffGetExpression flag value - "+iInstanceCutOffGetExpressionValue);
            		}	
                	if (iInstanceCutOffGetExpressionValue >= 0)  {
                    	iNbToProcess = iInstanceCutOffGetExpressionValue;
                    }
                	}

        	if (iNumberOfInstances <= iNbToProcess && useInstanceCutOff) {
        		ConfigTrace.Trace(strTraceKey, "AuthoringServicesJsonUtilities.pasteFilterableObjectInfoAsJsonBuilder : calling get expression by unitary.");
        			Iterator pidIt = pidList.iterator();
        			while (pidIt.hasNext()) {
        				String strPid = (String) pidIt.next();
        				IConfigNavFilterable aFilterable = aServicesHelper.getInstanceFilterable(ctx, strPid);
        				Pair<IConfigNavFilterable, Object> aLocP = new Pair<IConfigNavFilterable, Object>(aFilterable,
        						null);
                        //////////////////////////
                        // generate output
                        //////////////////////////
        				JsonOutputUtil jsonOutputUtil = aServicesHelper.getEffectivityExpressions(aLocP, ctx, vectDomains,
        						targetFormat, vectViews, withDesription, xsltParamMap);
        				
        				instanceListDetailsMap.put(strPid,jsonOutputUtil);
        					
        				}
        				
        			} else {
        				ConfigTrace.Trace(strTraceKey, "AuthoringServicesJsonUtilities.pasteFilterableObjectInfoAsJsonBuilder : calling get expression by by list.");
					// Connections are built here only when the per-instance write path ran, since
					// that path never created them.
					if (connectionList.size() <= 0)
						connectionList = aServicesHelper.createNavBusConnections(ctx, pidList);

                    List pairConnectionList = new ArrayList();
                    List pairPidList = new ArrayList();

					// Index i of pidList and of connectionList must refer to the same instance,
					// which holds because the connections were built from pidList in this order.
					for (int i = 0; i < pidList.size(); i++) {
						pairConnectionList.add(new Pair(connectionList.get(i), null));
                        pairPidList.add(new Pair(pidList.get(i),null));
                    }

                    instanceListDetailsMap = aServicesHelper.getEffectivityExpressions(ctx, pairConnectionList, pairPidList,
                    		vectDomains, targetFormat, vectViews, withDesription, xsltParamMap);
                }
            }
            
            AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
            jsobMain = outputBuilderObj.getJsonBuilder_SetFilterableObjectInfo(instanceListDetailsMap ,jsonOutput,vectViews,strVersion,targetFormat);

        } catch (Exception e) {
        	ConfigTrace.Trace(strTraceKey, "Exception : " + e.getMessage() );
        	ConfigTrace.Trace(strTraceKey, e );
        	throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);

        return jsobMain;
    }

    /**
     * Unsets a chosen set of domains per instance, the input mapping each physical id to its
     * domain list. unsetExpressions returns a map from CfgDomain name to a status map with status
     * and message keys, which is turned into one object per pid inside unsetList.
     */
    public JsonObjectBuilder unsetMultipleFilterableObjectInfoAsJsonBuilder( Context ctx , UnsetMultipleFilterableObjectInfoArgs args ) throws Exception {
    	ConfigTrace.TraceIn(strTraceKey , "unsetMultipleFilterableObjectInfoAsJsonBuilder");
    	JsonObjectBuilder jsonUnsetObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder();
    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
    	try {
    		// version
    		String strVersion = args.getVersion();
    		Map unsetDomains= args.getUnsetDomains();
    		
    		
    		if (ConfigTrace.areTracesOn(strTraceKey)){
    			ConfigTrace.Trace(strTraceKey, "Version : " + strVersion);
    			if(unsetDomains.isEmpty() == false) {
    				ConfigTrace.Trace(strTraceKey, "Unset Details : ");
    				Set pidList = unsetDomains.entrySet();        
    				Iterator it = pidList.iterator();
    				while(it.hasNext()){
    					Map.Entry mapele = (Map.Entry) it.next();
    					String strPid   = (String)mapele.getKey();
    					List lst         = (List)mapele.getValue();
    					ConfigTrace.Trace(strTraceKey, "Pid - " + strPid + ",         Domain List- " + lst.toString());
    				}   
    			}    		
    		}    		
            
    		
    		
    		// The pid list comes from the map's key set and is used both for connections and for
    		// looking domains back up, so the two stay consistent.
    		List pidList = new ArrayList(unsetDomains.keySet());
    		IConfigFilterablesFactory iCoreListOfFilterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
    		List connectionList = aServicesHelper.createNavBusConnections(ctx, pidList);
    		IConfigNavListOfFilterables iListOfFilters = iCoreListOfFilterablesFactory.createListOfFilterables(ctx, connectionList);

    		Map oResults = null;
    		IConfigNavFilterable iConfigNavFilterable = null;
    		
    		JsonObjectBuilder jsonOperationResultItemBuilder = null;
    		
    		// Map Output
    		JsonObjectBuilder jsonOperationResultObjBuilder = JsonBuilderFactoryObj.createObjectBuilder();
    		
    		// Json Array Builder
    		JsonArrayBuilder jsonArrayBuilder = JsonBuilderFactoryObj.createArrayBuilder();
    		
    		String strPid = ""; 
    		List domainsList = null;
    		for(int i=0; i < pidList.size(); i++){
    			jsonOperationResultObjBuilder = JsonBuilderFactoryObj.createObjectBuilder();
    			strPid = (String) pidList.get(i);
    			// Filterables are fetched by pid from the single list built over all connections.
    			iConfigNavFilterable = iListOfFilters.getFilterable(strPid);
    			domainsList = (List) unsetDomains.get(strPid);
    			oResults = iConfigNavFilterable.unsetExpressions(ctx, domainsList);

    			if(ConfigTrace.areTracesOn(strTraceKey))
    				printMap(strPid,oResults);
    			
                Set pidDomainCfgResList = oResults.entrySet();
                String strDomainName = "";

                for(Iterator tIT=pidDomainCfgResList.iterator(); tIT.hasNext();)
                {
                    jsonOperationResultItemBuilder = JsonBuilderFactoryObj.createObjectBuilder();                                   
                    Map.Entry e = (Map.Entry)tIT.next();
                    // The CfgDomain name key is converted to Evolution, Variant or ConfigChange
                    // for the response.
                    strDomainName = getDomainNameFromCFGDomain((String)e.getKey());
                    Map mStrResult = (Map)e.getValue();
                    String strStatus = (String)mStrResult.get("status");
                    
                    jsonOperationResultItemBuilder.add("status",strStatus);
                    
					// errorCode and errorMessage reason only if the status isn't SUCCESS
                    if(!strStatus.equals("Success")){
						// error message
                    	String strErrorMessage = (String)mStrResult.get("message");
                    	// Message and code are added only when the status is not exactly Success;
                    	// the comparison is case-sensitive.
                    	jsonOperationResultItemBuilder.add("errorMessage",strErrorMessage);
                    	// set the specific error code adapted to the error message	
                    	jsonOperationResultItemBuilder.add("errorCode", getErrorCodeFromErrorMessage(ctx, strErrorMessage));
                    }
                    
                    jsonOperationResultObjBuilder.add(strDomainName, jsonOperationResultItemBuilder.build());
                    
                }
                
                jsonOperationResultObjBuilder.add("pid",strPid);
                
                // The pid is added last, and the array keeps the key-set order of the input map.
                jsonArrayBuilder.add(jsonOperationResultObjBuilder);
                
    		}
    		
    		jsonUnsetObjectBuilder.add("unsetList", jsonArrayBuilder.build());
    		
    		jsonUnsetObjectBuilder.add("version", strVersion);
    		

    	}catch(Exception e){	
    		ConfigTrace.Trace(strTraceKey, e);
    		ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
    		ConfigTrace.TraceOut(strTraceKey);
    		throw e;
    	}

    	return jsonUnsetObjectBuilder;
    }
    
    /**
     * Refuses to run when the context carries a Change Id or AuthoringContextID custom value, the
     * opposite of extendEffectivities, which requires one. Version 2.0 goes to the cross-revision
     * delegate and every other version to No_Xrevision_Flow_api; the builder returned is the one
     * built by the chosen flow.
     */
    public JsonObjectBuilder setEvolutionEffectivitiesAsJsonBuilder ( Context ctx , SetEvolutionEffectivitiesFacets args ) throws Exception {
        
        ConfigTrace.TraceIn(strTraceKey , "setEvolutionEffectivitiesAsJsonBuilder");
        JsonObjectBuilder jsonMainObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder ();

        // //////////////////////////
        // Initializations
        // //////////////////////////
        ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
        JsonObjectBuilder jsonEvolutionEffectivitiesOutputBuilder = null;
        
        try {
        	
        	String	wuid      = ctx.getCustomData( "Change Id" );
    		String atrtuid    = ctx.getCustomData( "AuthoringContextID" );

    		// A value counts only when it is non-null and non-empty; either one present blocks the
    		// operation.
    		if ( (wuid != null && !wuid.isEmpty()) || (atrtuid != null && !atrtuid.isEmpty()) ) {
    			throw new Exception("Set Evolution Effectivity is not possible on instance under Change Control/Work Under.");
    		}	            
    		
        	// version
        	String strVersion = args.getVersion();
        	
        	// target Format
        	String targetFormat = args.getTargetFormat();
        	
        	// Domain
        	String domain = args.getDomain();
        	
        	// view
        	String view= args.getView();
        	
        	// xslt param map
        	Map xsltParamMap = args.getXSLTParams(); 
        	
        	// get instance details
        	Map mapInstanceDetails = args.getMapInstanceDetails();
        	
        	// Output Json
        	JsonObject jsonOutputObj= args.getOutputJsonObj();
            
        	if (ConfigTrace.areTracesOn(strTraceKey)) {
        		ConfigTrace.Trace(strTraceKey, "Version :" + strVersion+  "Target Format :" + targetFormat
        						+ "Domain :" + domain + "View    :" + view + "XSLT Params :" + xsltParamMap  );
        		
                Iterator mapIT = mapInstanceDetails.entrySet().iterator();
                
                while(mapIT.hasNext()) {
                	
                  // Each map value is read as a list of CfgExpressionDomain, and only its first
                  // expression is traced.
                  Map.Entry<String,List<IConfigExpressionServices.CfgExpressionDomain>> eachEntry= (Map.Entry<String, List<IConfigExpressionServices.CfgExpressionDomain>>) mapIT.next();
                  ConfigTrace.Trace(strTraceKey, "Instance Pid :" + eachEntry.getKey().toString() + 
                		  						 "Evolution Content :" + eachEntry.getValue().get(0).XMLExpression);
                }
                
        	}
        	
    		
            if("2.0".equals(strVersion)) {
           	        	 jsonEvolutionEffectivitiesOutputBuilder = xRevAuthServicesJsonUtilities.setXRevisionEffectivitiesAndGetOutput(ctx, args);
            }else {jsonEvolutionEffectivitiesOutputBuilder = No_Xrevision_Flow_api(ctx, args, strVersion, 
					targetFormat, domain, view, jsonMainObjectBuilder, aServicesHelper, mapInstanceDetails, jsonOutputObj, xsltParamMap);
            }
    	} catch (Exception e)  {
    		ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonEvolutionEffectivitiesOutputBuilder;
    }
	// Sets the evolution effectivities by list when the version is not 2.0
	private JsonObjectBuilder No_Xrevision_Flow_api(Context ctx, SetEvolutionEffectivitiesFacets args, String strVersion,
			String targetFormat, String domain, String view, JsonObjectBuilder jsonMainObjectBuilder,
			ConfigWebServicesHelper aServicesHelper,
			Map mapInstanceDetails, JsonObject jsonOutputObj, Map xsltParamMap) throws Exception {
        // A write failure here does not throw: the outcome becomes ERROR and the message is kept
        // for the output. For version 1.0 the message is replaced by a generic text unless it is
        // the frozen-criterion failure, which getErrorMessage localizes; other versions keep the
        // raw exception text.
        boolean bIsEvolutionEffectivityComputationSuccess = true; 
        String strOperationOutcome = "SUCCESS";
        String errorMessage        = "";
        
        ConfigTrace.Trace(strTraceKey, "Calling set expressions by list....!" );

        // 1. Create the List of connections using List of PhysicalIDs(Instances)
        List aIConfigNavConnectionList = new ArrayList();
        
        List<String> instancePIDs = new ArrayList<String>(); 
        
    	IConfigFilterablesFactory iFilterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);

    	// Connections are built from the key set of the instance map and then wrapped in a list of
    	// filterables; the whole map is applied in a single setExpressions call.
    	instancePIDs = new ArrayList(mapInstanceDetails.keySet());
        aIConfigNavConnectionList=aServicesHelper.createNavBusConnections(ctx, instancePIDs);
        
        // 2. Create ListOfFileterables using List of NavBusConnections
        IConfigNavListOfFilterables aIConfigNavListOfFilterables = iFilterablesFactory.createListOfFilterables(ctx,aIConfigNavConnectionList);
        
        // 3. Call SetExpressions method with MapInstanceDetails
        try {
        	bIsEvolutionEffectivityComputationSuccess = aIConfigNavListOfFilterables.setExpressions(ctx,mapInstanceDetails);
        } catch (Exception e) {
        	bIsEvolutionEffectivityComputationSuccess = false;
        	errorMessage = e.getMessage();
    	}
  
        if( !bIsEvolutionEffectivityComputationSuccess ) {
    		strOperationOutcome = "ERROR";
    		//Translate Language for Effectivity Errors messages
    		if("1.0".equals(strVersion)) {
   		      	boolean isFrozenCriteriaError = errorMessage.contains("Impossible to set the expressions because it would add or remove at least one frozen evolution criterion to the effectivities");
   		      	if(isFrozenCriteriaError) {
   		      		errorMessage = getErrorMessage(ctx,errorMessage);
   		      	} else errorMessage = "Error while setting evolution effectivity on instances.";
    		}
    	}


        /*
         * Output Builder
         */
        Map instanceListDetailsMap = new HashMap();
		// With no output requested, each pid is mapped to null so the output builder still sees
		// every instance.
		if (jsonOutputObj == null) {
			Iterator pidIt = instancePIDs.iterator();
			while (pidIt.hasNext()) {
				String strPid = (String) pidIt.next();
				// no effectivity details when no output is requested
				instanceListDetailsMap.put(strPid, null);
			}
			
		} else {
			// prepare output
			List PairConnectionList = new ArrayList();
			List PairPidList = new ArrayList();

			// Connections and pids are paired by index; both come from instancePIDs, so position i
			// refers to the same instance.
			for (int i = 0; i < instancePIDs.size(); i++) {

				PairConnectionList.add(new Pair(aIConfigNavConnectionList.get(i), null));
				PairPidList.add(new Pair(instancePIDs.get(i), null));
			}

			Vector<String> vectDomains = new Vector<String>();
			Vector<String> vectViews   = new Vector<String>();

			// All expands to the Evolution and Variant domains and, for views, to Current and
			// Projected; description is always requested with YES.
			if( "All".equals(domain))
			{
				vectDomains.add("Evolution");
				vectDomains.add("Variant");
			}
			else
			{
				vectDomains.add(domain);
			}

			if( "All".equals(view))
			{
				vectViews.add("Current");
				vectViews.add("Projected");
			}
			else
				vectViews.add(view);

			instanceListDetailsMap = aServicesHelper.getEffectivityExpressions(ctx,
					PairConnectionList, PairPidList,
					vectDomains, targetFormat, vectViews, "YES",
					xsltParamMap);
		}
			

		// The builder receives the outcome, message and details map together, so one response can
		// describe a failed write alongside whatever expressions were read back.
		AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
		return outputBuilderObj.getOutputBuilderForSetEvolutionEffectivities(ctx,
				strOperationOutcome, errorMessage, strVersion, targetFormat, domain, view, jsonOutputObj, instanceListDetailsMap);

	}
    

    /**
     * Same flow as setVariantEffectivitiesAsJsonBuilder without the 2.0 delegate. Version 1.1
     * captures a write failure into the output while 1.0 lets it propagate.
     */
    public JsonObjectBuilder pasteVariantEffectivitiesAsJsonBuilder(Context ctx, PasteVariantEffectivitiesArgs args) throws Exception {

    	ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivitiesAsJsonBuilder");
    	ConfigTrace.Trace(strTraceKey, args.toString());
    	
    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
    	
    	ArrayList<String> listInstancePID = new ArrayList(args.getInstancesDetail().keySet());

        IConfigNavListOfFilterables iListOfFilterables = aServicesHelper.createListOfFilterables(ctx, listInstancePID);
        IConfiguredOperationsServicesOnVariant iCfgOperationServicesVariant = ConfigOperationsServicesFactory.getVariant();

        Map resultMap = null;
    	String strVersion = args.getVersion();
        String strErrorMessage =  "";
    	if("1.1".equals(strVersion)){
    		try {	
    			resultMap = iCfgOperationServicesVariant.setVariantEffectivities(ctx, args.getInstancesDetail(), iListOfFilterables);
    		} catch (Exception e) {
    			strErrorMessage  =  e.getMessage();
    		}
    	} else if("1.0".equals(strVersion)){
    		resultMap = iCfgOperationServicesVariant.setVariantEffectivities(ctx, args.getInstancesDetail(), iListOfFilterables);
    	}
        //////////////////////////
        // generate output
        //////////////////////////
        ArrayList<String> domain = new ArrayList<String>(args.getDomains());
        ArrayList<String> view = new ArrayList<String>(args.getViews());

	/** *******************************/
        // /  output json for POST /
		/** *******************************/

    	Map<String, JsonOutputUtil> jOResultMap = null;
		if ("1.1".equals(strVersion)) {

			jOResultMap = aServicesHelper.getEffectivityExpressions(ctx, resultMap, domain, view,
					args.getTargetFormat(), true, args.getXsltParamMap(), null, listInstancePID, strErrorMessage);
		} else if ("1.0".equals(strVersion)) {
			jOResultMap = aServicesHelper.getEffectivityExpressions(ctx, resultMap, domain, view,
					args.getTargetFormat(), true, args.getXsltParamMap(), null);
		}

    	if (ConfigTrace.areTracesOn(strTraceKey)) {
    		Iterator iterator = jOResultMap.keySet().iterator();
    		while(iterator.hasNext())
    		{
				String keyId = (String)iterator.next();
				ConfigTrace.Trace(strTraceKey, "Instance PID - " + keyId + " , Details - " + (jOResultMap.get(keyId)).getInternalMap().toString());

			}
    	}

    	AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
    	JsonObjectBuilder jsOResult = outputBuilderObj.getOutputBuilderForSetVariantEffectivities(jOResultMap, view, args.getVersion(), args.getTargetFormat(),strErrorMessage,ctx);
    	ConfigTrace.TraceOut(strTraceKey);
    	return jsOResult;
    }
    
    /**
     * Version 2.0 splits the requested pids into three groups through splitListOfInstances. The
     * two non-direct groups, when non-empty, each get their own unSetVariantEffectivities call,
     * and both results go to the delegate along with all three groups. Other versions unset every
     * requested instance in one call and read back the requested domains and views.
     */
    public JsonObjectBuilder unsetVariantEffectivitiesAsJsonBuilder( Context ctx , UnsetEffectivitiesFacets args ) throws Exception {
    	
    	ConfigTrace.TraceIn(strTraceKey, "unsetVariantEffectivitiesAsJsonBuilder");
    	ConfigTrace.Trace(strTraceKey, args.toString());
    	
    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
    	Map<String, JsonOutputUtil> jOResultMap = null;
    	String strVersion = args.getVersion();
    	JsonObjectBuilder jsOResult = null;
    	
    	if("2.0".equalsIgnoreCase(strVersion)) {
    		IConfiguredOperationsServicesOnVariant iCfgOperationServicesVariant = ConfigOperationsServicesFactory.getVariant();
    		List plIdsList = args.getListOfPidsToUnsetEff();
    		List aIConfigNavConnectionListMultiAuth = new ArrayList();
    		ArrayList<String> aListPhysicalIDDirectRefToRunMergeAPI = new ArrayList();
			List physicalIDToRunVariantUnsetEffectivity = new ArrayList();
			// splitListOfInstances fills the three output lists passed to it; they are created
			// empty here so that a group receiving nothing simply skips its call below.
			new ConfigurationNavFactory().getIConfigListOfFilterables().splitListOfInstances(ctx, plIdsList,
					aListPhysicalIDDirectRefToRunMergeAPI, physicalIDToRunVariantUnsetEffectivity,
					aIConfigNavConnectionListMultiAuth);
    		
    		Map ResultMapVariantUnsetEffectivityMultiAuth = null;
    		if(physicalIDToRunVariantUnsetEffectivity != null && !physicalIDToRunVariantUnsetEffectivity.isEmpty()) {
    		IConfigNavListOfFilterables aIConfigNavListOfFiltarablesUnsetEffectivityMultiAuth = aServicesHelper.createListOfFilterables(ctx, physicalIDToRunVariantUnsetEffectivity);
    		ResultMapVariantUnsetEffectivityMultiAuth = iCfgOperationServicesVariant.unSetVariantEffectivities(ctx, aIConfigNavListOfFiltarablesUnsetEffectivityMultiAuth);
    		}
    	    Map ResultMapVariantUnsetEffectivityEIDirect = null;
    	    if(aIConfigNavConnectionListMultiAuth != null && !aIConfigNavConnectionListMultiAuth.isEmpty()) {
        	ResultMapVariantUnsetEffectivityEIDirect = iCfgOperationServicesVariant.unSetVariantEffectivities(ctx, aServicesHelper.createListOfFilterables(ctx, aIConfigNavConnectionListMultiAuth));
    	    }
    		jsOResult = xRevAuthServicesJsonUtilities.getOutputForUnsetVariantEffectivities(ctx,args,ResultMapVariantUnsetEffectivityMultiAuth,ResultMapVariantUnsetEffectivityEIDirect,
    			                                                                                physicalIDToRunVariantUnsetEffectivity,
    			                                                                               aIConfigNavConnectionListMultiAuth,
    			                                                                                aListPhysicalIDDirectRefToRunMergeAPI);
    	} else {
    		// The domain and view strings from args are turned into lists by the helper before
    		// reading effectivities back, and the same view list is passed to the output builder.
    		IConfigNavListOfFilterables aIConfigNavListOfFilterables = aServicesHelper.createListOfFilterables(ctx, args.getListOfPidsToUnsetEff());
    		IConfiguredOperationsServicesOnVariant iCfgOperationServicesVariant = ConfigOperationsServicesFactory.getVariant();
    		Map resultMap = iCfgOperationServicesVariant.unSetVariantEffectivities(ctx, aIConfigNavListOfFilterables);
    		jOResultMap = aServicesHelper.getEffectivityExpressions(ctx, resultMap, 
    				aServicesHelper.getDomains(args.getDomain()), aServicesHelper.getViews(args.getView()), args.getTargetFormat(), true, args.getXSLTParams(), null);

    	    	if (ConfigTrace.areTracesOn(strTraceKey)) {
    	    		Iterator iterator = jOResultMap.keySet().iterator();
    	    		while(iterator.hasNext())
    	    		{
    	    			String keyId = (String)iterator.next();
    					ConfigTrace.Trace(strTraceKey, "Instance PID - " + keyId + " , Details - " + (jOResultMap.get(keyId)).getInternalMap().toString());
    				}
    	    	}
    	    	AuthoringServicesOutputBuilder outputBuilderObj2 = new AuthoringServicesOutputBuilder();
    	    	jsOResult = outputBuilderObj2.getOutputBuilderForUnsetVariantEffectivities(jOResultMap, aServicesHelper.getViews(args.getView()), args.getVersion(), args.getTargetFormat());
    	}

    	ConfigTrace.TraceOut(strTraceKey);
    	return jsOResult;
    }
    
    /**
     * Blocked under change control like the evolution setter. Version 1.0 unsets the evolution
     * domain on each instance one by one; 2.0 splits instances between a unified-effectivity list
     * and a classic per-instance path; any other version returns the empty builder created at the
     * start.
     */
    public   JsonObjectBuilder unsetEvolutionEffectivitiesAsJsonBuilder( Context ctx , UnsetEffectivitiesFacets args ) throws Exception {
    	
    	ConfigTrace.TraceIn(strTraceKey, "unsetEvolutionEffectivitiesAsJsonBuilder");
    	
    	//Initialization
    	JsonObjectBuilder outputJsonObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder ();
    	ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
    	    
    	try {
    		
	       	String	wuid      = ctx.getCustomData( "Change Id" );
    		String atrtuid    = ctx.getCustomData( "AuthoringContextID" );

    		if ( (wuid != null && !wuid.isEmpty()) || (atrtuid != null && !atrtuid.isEmpty()) ) {
    			throw new Exception("Unset Evolution Effectivity is not possible on instance under Change Control/Work Under.");
    		}	 
    		
    		// version
        	String strversion = args.getVersion();
        	
    		// target Format
    		String  strtargetFormat = args.getTargetFormat();
    	 	
    		// Domain
    		String domain = args.getDomain();
    		
    		//View 
    		String  view= args.getView();
    	
    		// Parameters to be send to the XSLT processor through the URL.
    		Map xsltParams = args.getXSLTParams();
    		
    		//List< String> of Physical IDs(Instances) to perform unset effectivity operation
    		List listOfPidsToUnsetEffectivity=args.getListOfPidsToUnsetEff();
    		
    		//JSON Output Object
    		JsonObject outputJsonObject = args.getOutputJsonObj();  
    		
    		// Expression views, domains and format of the input
    		args.getCfgExpressionViews();
    		args.getCfgDomains();
    		args.getExprFormat();
    		
        	if (ConfigTrace.areTracesOn(strTraceKey)){
        		ConfigTrace.Trace(strTraceKey, "Version :" + strversion+  "Target Format :" + strtargetFormat
						+ "Domain :" + domain + "View    :" + view + "XSLT Params :" + xsltParams  +"List Of Pids To Unset Effectivity :"+ listOfPidsToUnsetEffectivity );
              
        	}
        	// Only the evolution domain is unset, but the read-back below may cover Evolution,
        	// Variant or both depending on the requested domain.
        	if(strversion.equals("1.0")){    
               	//aIConfigNavConnectionList  of List Of filterables to perform unset effectivity operation.
               	List aIConfigNavConnectionList = aServicesHelper.createNavBusConnections(ctx, listOfPidsToUnsetEffectivity);
               	IConfigFilterablesFactory NavListOfFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
               	IConfigNavListOfFilterables navFilterableList = NavListOfFactory.createListOfFilterables(ctx, aIConfigNavConnectionList);
               	IConfigNavFilterable  navFilterable=null;
        		//Output Map
        		Map<String,Map<String,Map<String,String>>> outputList=new HashMap<>();
        		Map outputMap = null; 	
        		//Domain List
        		List<IConfigExpressionServices.CfgDomain> domainList=new ArrayList<IConfigExpressionServices.CfgDomain>();
        		domainList.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);

        		//1 Check for each filterable and perform unset effectivity

        			for(String pID:(List<String>) listOfPidsToUnsetEffectivity){
        			// The result map for each pid is stored whole, keyed by pid, for the output
        			// builder.
        			navFilterable=navFilterableList.getFilterable(pID);
        			outputMap=navFilterable.unsetExpressions(ctx, domainList);
        			outputList.put(pID, outputMap);
        			}

          		//2 Fill Map For Non null output JSon
        		Map returnList=new HashMap();
        		
        		// Effectivities are read back only when output JSON is requested; otherwise
        		// returnList stays empty.
        		if(outputJsonObject!=null){
        			List PairConnectionList = new ArrayList();
    	    		List PairPidList = new ArrayList();
    	    		
    	    		// Connections and pids are paired by index because both follow the order of
    	    		// listOfPidsToUnsetEffectivity.
    	    		for( int i =0; i < listOfPidsToUnsetEffectivity.size(); i++){
    	    			PairConnectionList.add(new Pair(aIConfigNavConnectionList.get(i),null));
    	    			PairPidList.add(new Pair(listOfPidsToUnsetEffectivity.get(i),null));
    	    		}    	    		
    	    		Vector<String> DomainList = new Vector();
    	    		Vector<String> ViewList = new Vector();
    	    		if ("All".equals(domain)) {
    	    			DomainList.add("Evolution");
    	    			DomainList.add("Variant");
    	    		} else {
    	    			DomainList.add(domain);
    	    		}
    	    		if ("All".equals(view)) {
    	    			ViewList.add("Current");
    	    			ViewList.add("Projected");
    	    		} else {
    	    			ViewList.add(view);
    	    		}
					returnList = aServicesHelper.getEffectivityExpressions(ctx, PairConnectionList , PairPidList, DomainList,
							strtargetFormat, ViewList, "YES", xsltParams);
        		}
        		//3 Generate Output.    	

            	AuthoringServicesOutputBuilder outputBuilderObj=new AuthoringServicesOutputBuilder();
                outputJsonObjectBuilder=outputBuilderObj.
						getOutputBuilderForUnsetEvolutionEffectivities(ctx,
								outputList, strversion, strtargetFormat,
								domain, view, outputJsonObject, returnList);
			} else if(strversion.equals("2.0")) {
					List aListPhysicalIDToRunMergeAPI  = new ArrayList();
					ArrayList<String> aListPhysicalIDDirectRefToRunMergeAPI = new ArrayList();

					List aListOnIConfigNavConnectionAuthoring = new ArrayList();

					// splitListOfInstances fills the three lists passed to it; each non-empty
					// group is then unset through its own API.
					new ConfigurationNavFactory().getIConfigListOfFilterables().splitListOfInstances(ctx,
							listOfPidsToUnsetEffectivity, aListPhysicalIDDirectRefToRunMergeAPI,
							aListOnIConfigNavConnectionAuthoring, aListPhysicalIDToRunMergeAPI);

					IConfigNavUEListOfFilterables aIConfigNavUEListOfFiltarablesAuthSetEffectivity = null;
					Map resultMapUnSetEvolution2 = new HashMap();

					if (aListOnIConfigNavConnectionAuthoring != null
							&& !aListOnIConfigNavConnectionAuthoring.isEmpty()) {
						aIConfigNavUEListOfFiltarablesAuthSetEffectivity = xRevAuthServicesJsonUtilities
								.getUEListOfFilterables(ctx, aListOnIConfigNavConnectionAuthoring);
						// One call unsets the evolution domain on the whole unified-effectivity
						// group.
						resultMapUnSetEvolution2 = aIConfigNavUEListOfFiltarablesAuthSetEffectivity
								.unsetEffectivitiesForDomain(ctx,
										IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
					}

					List aIConfigNavConnectionListMultiAuth = null;

					Map resultMapUnsetEvolutionMultiAuthOldAPI = new HashMap();
					if (aListPhysicalIDToRunMergeAPI != null && !aListPhysicalIDToRunMergeAPI.isEmpty()) {

						aIConfigNavConnectionListMultiAuth = aServicesHelper.createNavBusConnections(ctx,
								aListPhysicalIDToRunMergeAPI);
						IConfigNavListOfFilterables aIConfigNavListOfFiltarablesUnSetEffectivity = ConfigFilterablesFactory
								.getConfigFilterablesFactory(ctx)
								.createListOfFilterables(ctx, aIConfigNavConnectionListMultiAuth);

						IConfigNavFilterable aIConfigNavUEFilterable = null;

						// Only the evolution entry of each per-instance result map is kept, keyed
						// by id, so the delegate receives the same shape for every instance.
						for (String ID : (List<String>) aListPhysicalIDToRunMergeAPI) {
							aIConfigNavUEFilterable = aIConfigNavListOfFiltarablesUnSetEffectivity.getFilterable(ID);
							resultMapUnsetEvolutionMultiAuthOldAPI.put(ID, (Map) aIConfigNavUEFilterable
									.unsetExpressions(ctx, List.of(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION))
									.get(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION.toString()));
						}
					}
					outputJsonObjectBuilder = xRevAuthServicesJsonUtilities.getOutputForUnsetEvolutionEffectivities(ctx, aListPhysicalIDToRunMergeAPI,
							aIConfigNavConnectionListMultiAuth, resultMapUnsetEvolutionMultiAuthOldAPI,
							aListOnIConfigNavConnectionAuthoring, aIConfigNavUEListOfFiltarablesAuthSetEffectivity,
							resultMapUnSetEvolution2, args,aListPhysicalIDDirectRefToRunMergeAPI);
				}		    	
    		
    	}catch(Exception e){	
    		ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		throw e;
    		
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    	return outputJsonObjectBuilder;    	
    }
    
    /**
     * Extends effectivities on the given instances with the Cfg_Extend operation. It requires a
     * Change Id or AuthoringContextID in the context, which is the reverse of the evolution set
     * and unset checks.
     */
    public JsonObjectBuilder extendEffectivities ( Context ctx , ExtendEffectivitiesFacets args ) throws Exception {

        ConfigTrace.TraceIn(strTraceKey , "extendEffectivities");
        //Initialization
        JsonObjectBuilder outputJsonObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder ();
        ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
                        
/*
 * Mandatory Work Under check
 */
        try{
    		
	       	String	wuid      = ctx.getCustomData( "Change Id" );
    		String atrtuid    = ctx.getCustomData( "AuthoringContextID" );

    		// Both values must be missing or empty for the request to be refused.
    		if ( (wuid == null || wuid.isEmpty()) && (atrtuid == null || atrtuid.isEmpty()) ) {
    			throw new Exception("Extend effectivity operation is not possible on relationship without Work Under (Change Action/Evolution).");
    		}	 
    		
        	// version
        	String strversion = args.getVersion();        	        	
    		
    		//List< String> of Physical IDs(Instances) to perform extend effectivity operation
    		List listOfPidsToExtend = args.getListPhysicalIds();
    		
        	ConfigTrace.Trace(strTraceKey, args.toString());
               	//aIConfigNavList  of List Of filterables to perform extend effectivity operation.
        	List aIConfigNavList = aServicesHelper.createNavBusConnections(ctx, listOfPidsToExtend);
        	IConfigFilterablesFactory NavListOfFactory= ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        	
        	IConfigNavListOfFilterables aIConfigNavListOfFilterables = NavListOfFactory.createListOfFilterables(ctx, aIConfigNavList);           	
        	

        	IConfiguredOperationsServices service = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
        	
        	ICfgOperationImplementer.ConfiguredOperationGlobalResult extLocRes;        	
			// The global result of the operation goes unchanged to the output builder together
			// with the requested pids.
			extLocRes = service.Extend(ctx,
					aIConfigNavListOfFilterables, IConfiguredOperationsServices.CfgExtendType.Cfg_Extend);
		
			
			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
            outputJsonObjectBuilder = outputBuilderObj.getJsonBuilder_ExtendEffectivities(ctx,strversion,listOfPidsToExtend,extLocRes);                 
    	}catch (Exception e) {
    		ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return outputJsonObjectBuilder;
    }

    /**
     * Deletes the static mapping of each instance one at a time. Instances that are not filterable
     * or valid are recorded as errors and the loop continues, while a missing mapping or any other
     * failure stops the request.
     */
    public JsonObjectBuilder removeProductConfigurationAsJsonBuilder ( Context ctx , RemoveProductConfiguration args ) throws Exception {	
    	
        ConfigTrace.TraceIn(strTraceKey , "removeProductConfigurationAsJsonBuilder");
 
        //Initialization
        JsonObjectBuilder outputJsonObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder ();
        ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
                        

        try{
    		
        	// version
        	String strversion = args.getVersion();         	 	
    		// List of Instances
    		List listOfInstances= args.getListOfInstances();
    		
        	ConfigTrace.Trace(strTraceKey, args.toString());
        	//aIConfigNavList  of List filterables to perform remove ProductConfiguration.
        	List aIConfigNavList = aServicesHelper.createNavBusConnections(ctx, listOfInstances);
        	IConfigFilterablesFactory NavListOfFactory= ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        	
        	IConfigNavListOfFilterables aIConfigNavListOfFilterables = NavListOfFactory.createListOfFilterables(ctx, aIConfigNavList);

        	Map oResultSuccess = new HashMap();
        	Map oResultError = new HashMap();
        	

        	IStaticMappingServices aStaticMappingServicesLoc = StaticMappingServicesFactory.getStaticMappingServices();
            Iterator itPid = listOfInstances.iterator();
        	while (itPid.hasNext()) {
        		String temppPId =  (String) itPid.next();
        		
        		try{
        			aStaticMappingServicesLoc.deleteStaticMapping(ctx,temppPId);
        			ConfigTrace.Trace(strTraceKey, "Static Mapping for instance physical id :"+temppPId+" has been deleted.");
        			oResultSuccess.put(temppPId, true);

        			
        		}catch(Exception e){
        		
        			ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
        		
        			// The cause is kept when it is a MatrixException so that its message can be
        			// checked in the non-CfgException branch.
        			MatrixException mex = (e.getCause() instanceof MatrixException) ? (MatrixException)(e.getCause()) : null;
        		
        			CfgException cfgEx   = null; 
        		
        			if(e instanceof CfgException){
        			
        			cfgEx = (CfgException)e;
        			
        			EnumCfgException eExcep = cfgEx.getExceptionType();
        			
        			// Not filterable or an incorrect pid is recorded and the loop continues; a
        			// missing static mapping becomes a dedicated message and aborts; any other
        			// CfgException is rethrown.
        			if(eExcep.equals(EnumCfgException.ErrorInstancesNotFilterable)||eExcep.equals(EnumCfgException.ErrorInstancePIDsIncorrect))
        			{
        			
        			oResultError.put(temppPId, "This instance is not filterable or valid.");    				
        			}
        			else {
        				if (eExcep.equals(EnumCfgException.ErrorStaticMappingNotExisting)) {
        					throw new Exception("This instance does not have a static mapping to delete.");
        				} else throw cfgEx ;
        			}
        			
        			}
        			else {
        					// Outside CfgException, only a MatrixException cause whose message
        					// contains does not exist is recorded as an invalid instance;
        					// everything else is rethrown.
        					if(mex!=null) {

        						String temp = mex.getMessage();

        						String firstCheck="does not exist";

        						if(temp.contains(firstCheck)){

        							oResultError.put(temppPId, "This instance is not filterable or valid.");
        						}
        						else throw e;
        				} else throw e;
        		}}
        	}
        	
        	AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
        	
    		outputJsonObjectBuilder=outputBuilderObj.getJsonBuilder_RemoveProductConfiguration(ctx,listOfInstances,strversion, oResultSuccess, oResultError);

    	}catch(Exception exception){	
    		ConfigTrace.Trace(strTraceKey, "ERROR :" + exception.getMessage());
    		ConfigTrace.Trace(strTraceKey, exception);
    		throw exception;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    	return outputJsonObjectBuilder;    	
    
    }
                      
    /**
     * Runs EvolveInstance over the given instances with parameters derived from the parent
     * reference of the first instance only. An IRPC parent sets the run-merge parameter to true,
     * an ER parent to false, and other structure types leave it absent. An empty instance list
     * makes get(0) throw.
     */
    public JsonObjectBuilder evolveInstanceAsJsonBuilder ( Context ctx, EvolveInstanceArgs args ) throws Exception {

        ConfigTrace.TraceIn( strTraceKey , "evolveInstanceAsJsonBuilder");

        //Initialization
        JsonObjectBuilder outputJsonObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder ();

	        ConfigTrace.Trace( strTraceKey, "Inputs - "+args.toString() );
	        

			List inst_List = new ArrayList();

			inst_List.addAll(args.getInstances());
			
			ConfigWebServicesHelper aServicesHelper = new ConfigWebServicesHelper();
			List connectionList = aServicesHelper.createNavBusConnections(ctx, inst_List);
			
			// get a filterable using core listoffilterable
			IConfigFilterablesFactory aFilterableFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
			
			IConfigNavListOfFilterables listOfFilter = aFilterableFactory.createListOfFilterables(ctx,connectionList);
			
			// set the parameters
			Hashtable mapParameters = new Hashtable();
			
			// get the parameters depending on reference inside of a structure
			IConfigNavFilterable tempFilterable = listOfFilter.getFilterable((String)inst_List.get(0));
			
	        if( tempFilterable!= null ){
	        	
		    	// The structure type of this parent reference decides the run-merge parameter for
		    	// the whole list.
		    	IConfiguredEntity aIConfEntity = tempFilterable.getParentReference(ctx);
		    	
		    	// the parent reference is a IRPC an then , take care with run merge
				if( IConfiguredEntity.StructureType.IRPC.equals(aIConfEntity.getStructureType()))
					mapParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE",true);
				else if( IConfiguredEntity.StructureType.ER.equals(aIConfEntity.getStructureType()))
					mapParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE",false);			
				
			}
	        
	        // Always marks the caller as WS_SPLIT, whatever the structure type.
	        mapParameters.put(IConfiguredOperationsServices.CFG_OPERATION_CALLER.key, IConfiguredOperationsServices.CFG_OPERATION_CALLER.WS_SPLIT);
	        
	        ConfigTrace.Trace( strTraceKey, "params - "+mapParameters.toString() );
	    
			IConfiguredOperationsServices service = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
			
			ICfgOperationImplementer.ConfiguredOperationGlobalResult mergeLocGlobalResult = service.EvolveInstance(ctx,mapParameters,listOfFilter);
			 
			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
			outputJsonObjectBuilder = outputBuilderObj.getJsonBuilder_EvolveInstance(args.getVersion(), inst_List, mergeLocGlobalResult);

        return outputJsonObjectBuilder;
    }
    
    
    /**
     * Attaches the same list of models or model versions to every configurable object and then
     * enables the given criteria on it. All contexts must share a single type, which picks between
     * attachModels and attachModelVersions.
     */
    public JsonObjectBuilder attachConfigurationContexts(Context ctx, AttachConfigurationContexts args)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "attachConfigurationContexts");

		// //////////////////////////
		// Initializations
		// //////////////////////////
		JsonObjectBuilder outputJsonObjectBuilder = null;

		try {
			// version
			String strversion = args.getVersion();

			// List of Instances, for now, only PID
			List configurableObjects = args.getConfigurableObjects();

			// List of configuration contexts to be attached
			List configurationContexts = args.getConfigurationContexts();

			// Enable Criterias
			List criterias = args.getCriterias();

			ConfigTrace.Trace(strTraceKey, "Input Json attribute values - " + args.toString());

			// Get the configuration contexts list using Physical IDs
			String[] strConfigurationContexts = new String[configurationContexts.size()];
			// The list is copied to an array because getSelectBusinessObjectData takes an array of
			// ids.
			strConfigurationContexts = (String[]) configurationContexts.toArray(strConfigurationContexts);
			
			StringList strList = new StringList();
			strList.add("type");
			strList.add("type.kindof[Model]");
			strList.add("type.kindof[Products]");

			// Modeler API
			BusinessObjectWithSelectList bowsList = BusinessObject.getSelectBusinessObjectData(ctx, strConfigurationContexts, strList);
			
			Set configurationContextsTypes = new HashSet();
			
			BusinessObjectWithSelect bws = null;
			
			String typeString = "";

			boolean isModel    = false;
			boolean isProducts = false;

			// The kind flags are overwritten for each row. Since the next check requires exactly
			// one distinct type, the flags from the last row describe every context; an empty list
			// gives zero types and fails that check.
			for (int listIndex = 0; listIndex < bowsList.size(); listIndex++) {
				
				bws = (BusinessObjectWithSelect) bowsList.getElement(listIndex);

				typeString = bws.getSelectData("type");
				
				configurationContextsTypes.add(typeString);
				isModel    = Boolean.parseBoolean(bws.getSelectData("type.kindof[Model]"));
				isProducts = Boolean.parseBoolean(bws.getSelectData("type.kindof[Products]"));

			}

			if (configurationContextsTypes.size() != 1) {
				throw new Exception(
						"Attribute configurationContexts should contains same type of configuration context objects. This list should not contain mix of configuration context objects.");
			}

			// /////////////////////////////////
			// Call Modeler API to attach the models
			// /////////////////////////////////
			IConfiguredEntitiesFactory aCfgEntityFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);

			Iterator iterator = configurableObjects.iterator();

			HashMap attachContextsAPIOutput = null;
			
			Map overallAttachOutput = new HashMap();
			Map overallEnablecriteriaOutput = new HashMap();

			while (iterator.hasNext()) {
				String strObjectId = (String) iterator.next();
				IConfiguredEntity aEntity = aCfgEntityFactory.CreateConfiguredEntity(ctx, strObjectId);

				if (aEntity == null) {

					throw new Exception("The input reference " + strObjectId + " is not configurable.");

				} else {
					attachContextsAPIOutput = new HashMap();
					
					if (isModel) {
						
						// call the modeler API
						attachContextsAPIOutput = aEntity.attachModels(ctx, configurationContexts);

					} else if (isProducts) {
						
						attachContextsAPIOutput = aEntity.attachModelVersions(ctx, configurationContexts);
						
					} else {
						throw new Exception(
								"The input configuration context type is not supported. Supported configuration context types are Model, Model Versions.");
					}
					
					ConfigTrace.Trace(strTraceKey, "Output of the attach configuration context modeler API is - "
							+ attachContextsAPIOutput.toString());
					overallAttachOutput.put(strObjectId, attachContextsAPIOutput);


					// //////////////////////////////////////////////////
					// ENABLE the criterias
					// //////////////////////////////////////////////////
					Map enableCriteriaStatus = new HashMap();

					// Models require at least one criterion. This check runs after the attach call
					// for the same object, so on failure that object's contexts are already
					// attached.
					if (isModel && criterias.size() <= 0 ) { 
						throw new Exception("If configuration contexts list contain Models in input then enable criteria list should not be empty. It should contain at least one evolution criteria.");
					}

					try {
						//calling modeler API to enable the criterias
						enableCriteriaStatus = aEntity.enableCriterias(ctx, criterias);
						ConfigTrace.Trace(strTraceKey,"Output of the enable criteria modeler API is - " + enableCriteriaStatus.toString());	
						
					} catch (CfgException cfge) {

						EnumCfgException eExpType = cfge.getExceptionType();

						// When enabling is not implemented for the entity, every requested
						// criterion is reported as Warning instead of failing.
						if (EnumCfgException.ErrorMethodNotImplemented.equals(eExpType)) {
							Iterator iteratorC = criterias.iterator();

							while (iteratorC.hasNext()) {
								ConfigurationConstants.Criteria crtria = (ConfigurationConstants.Criteria) iteratorC
										.next();

								enableCriteriaStatus.put(crtria, "Warning");
							}
						} else {
							throw cfge;
						}
					}

					overallEnablecriteriaOutput.put(strObjectId, enableCriteriaStatus);
				}
				
			}

			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
			outputJsonObjectBuilder = outputBuilderObj.getOutput_AttachConfigurationContexts(ctx, strversion,
					overallAttachOutput, overallEnablecriteriaOutput);

		} catch (Exception e) {

			Exception rootException = null;
			
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				rootException = (Exception) ite.getTargetException();
			} else {
				rootException = e;
			}
			
			String errorMessage = rootException.getMessage();
			ConfigTrace.Trace(strTraceKey, "Error - " + errorMessage);	
			
			ConfigTrace.Trace(strTraceKey, rootException);
			
			// A message reporting that the new configured-reference function is not activated
			// becomes an unsupported-operation error; the access-related texts become a generic
			// access message, and anything else is rethrown as the root cause.
			if( errorMessage.contains("The 23x GA new Configured Reference function is not activated") ) {
				throw new Exception("Attach Model Version is not supported for input configurable objects.");				
			}
			
			if(errorMessage.contains("cannot create a connection of type VPMCfgContext, possibly because of P&O rights")
				|| errorMessage.contains("Error: #1900068: connect business object failed\nError: #1500028: No fromconnect access to business object"))
				{
					throw new Exception("Attach configuration context failed, possibly because of access issue on objects.");
				} else {
				throw rootException;
			}
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}

		return outputJsonObjectBuilder;
	}

    /**
     * Detaches the same list of models or model versions from every configurable object, choosing
     * the API from the single shared context type, and collects each object's status map for the
     * output.
     */
    public JsonObjectBuilder detachConfigurationContexts(Context ctx, DetachConfigurationContexts args)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "detachConfigurationContexts");

		// //////////////////////////
		// Initializations
		// //////////////////////////
		JsonObjectBuilder outputJsonObjectBuilder = null;

		try {
			// version
			String strversion = args.getVersion();

			// List of Instances, for now, only PID
			List configurableObjects = args.getConfigurableObjects();

			// List of configuration contexts to be detached
			List configurationContexts = args.getConfigurationContexts();

			ConfigTrace.Trace(strTraceKey, "Input Json attribute values - " + args.toString());

			// Get the models list using Physical IDs
			String[] strConfigurationContexts = new String[configurationContexts.size()];
			strConfigurationContexts = (String[]) configurationContexts.toArray(strConfigurationContexts);
			
			StringList strList = new StringList();
			strList.add("type");
			strList.add("type.kindof[Model]");
			strList.add("type.kindof[Products]");

			// Modeler API
			BusinessObjectWithSelectList bowsList = BusinessObject.getSelectBusinessObjectData(ctx,strConfigurationContexts, strList);
			
			Set configurationContextsTypes = new HashSet();
			
			BusinessObjectWithSelect bws = null;
			
			String typeString = "";

			boolean isModel    = false;
			boolean isProducts = false;

			for (int listIndex = 0; listIndex < bowsList.size(); listIndex++) {
				
				bws = (BusinessObjectWithSelect) bowsList.getElement(listIndex);
				
				typeString = bws.getSelectData("type");
				
				configurationContextsTypes.add(typeString);
				// As for attach, the last row's flags stand for all contexts because only one
				// distinct type is allowed.
				isModel    = Boolean.parseBoolean(bws.getSelectData("type.kindof[Model]"));
				isProducts = Boolean.parseBoolean(bws.getSelectData("type.kindof[Products]"));

			}

			if (configurationContextsTypes.size() != 1) {
				throw new Exception("Attribute configurationContexts should contains same type of configuration context objects. This list should not contain mix of configuration context objects.");
			}

			// /////////////////////////////////
			// Call Modeler API to detach the models
			// /////////////////////////////////
			IConfiguredEntitiesFactory aCfgEntityFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);

			Iterator iterator = configurableObjects.iterator();
			
			HashMap detachContextsAPIOutput = null;
			
			Map overallDetachOutput = new HashMap();
			
			while (iterator.hasNext()) {
				
				String strObjectId = (String) iterator.next();
				
				IConfiguredEntity aEntity = aCfgEntityFactory.CreateConfiguredEntity(ctx, strObjectId);

				if (aEntity == null) {
					
					throw new Exception("The input reference " + strObjectId + " is not configurable.");

				} else {
					detachContextsAPIOutput = new HashMap();
					
					if (isModel) {
						// call the modeler API
						detachContextsAPIOutput = aEntity.detachModels(ctx, configurationContexts);
						
					} else if (isProducts) {
						detachContextsAPIOutput = aEntity.detachModelVersions(ctx, configurationContexts);
						
					} else {
						
						throw new Exception("The input configuration context type is not supported. Supported configuration context types are Model, Model Versions.");
					}
					
					ConfigTrace.Trace(strTraceKey, "Output of the detach configuration context modeler API is - " + detachContextsAPIOutput.toString());

					overallDetachOutput.put(strObjectId, detachContextsAPIOutput);
				}	
			}

			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
			outputJsonObjectBuilder=outputBuilderObj.getOutput_DetachConfigurationContexts(ctx, strversion, overallDetachOutput);
			
		} catch (Exception e) {

			Exception rootException = null;
			
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				rootException = (Exception) ite.getTargetException();
			} else {
				rootException = e;
			}

			String errorMessage = rootException.getMessage();
			ConfigTrace.Trace(strTraceKey, "Error - " + errorMessage);	
			
			ConfigTrace.Trace(strTraceKey, rootException);

			// Only the function-not-activated message is translated here; other failures are
			// rethrown as the unwrapped root cause.
			if( errorMessage.contains("The 23x GA new Configured Reference function is not activated") ) {
				throw new Exception("Detach Model Version is not supported for input configurable objects.");				
			}
			throw rootException;

		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}

		return outputJsonObjectBuilder;
	}

    /**
     * Enables and then disables criteria on each configurable object, collecting one status map
     * per object. A criterion present in both lists ends with its disable status, since the
     * disable result is written after the enable result.
     */
    public JsonObjectBuilder setCriterias(Context ctx, SetCriterias args)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "setCriterias");

		// //////////////////////////
		// Initializations
		// //////////////////////////
		JsonObjectBuilder outputJsonObjectBuilder = Json.createObjectBuilder();

		try {
			// version
			String strversion = args.getVersion();

			// List of Instances, for now, only PID
			List configurableObjects = args.getConfigurableObjects();

			// List of criterias to be enabled
			List listOfCriteriasToEnable = args.getListOfCriteriasToEnable();

			// List of criterias to be disabled
			List listOfCriteriasToDisable = args.getListOfCriteriasToDisable();

			ConfigTrace.Trace(strTraceKey, "Input Json Attributes are - " + args.toString());

			// Get the Modeler Object
			IConfiguredEntitiesFactory aCfgEntityFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);
			
			Map criteriaStatus = null;

			Iterator iterator = configurableObjects.iterator();

			Map overallCriteriasOutput = new HashMap();

			while (iterator.hasNext()) {
				
				String strObjectId = (String) iterator.next();

				IConfiguredEntity aEntity = aCfgEntityFactory.CreateConfiguredEntity(ctx, strObjectId);

				if (aEntity == null) {
					
					throw new Exception("The input reference " + strObjectId + " is not configurable.");

				} else {
					criteriaStatus = new HashMap();
					
					// //////////////////////////////////////////////////
					// ENABLE the criterias
					// //////////////////////////////////////////////////
					try {
						//calling modeler API to enable the criterias
						
						if (listOfCriteriasToEnable.isEmpty() == false) {
							// Enabling is attempted only for a non-empty list; otherwise the
							// status map starts empty.
							criteriaStatus = aEntity.enableCriterias(ctx, listOfCriteriasToEnable);
						}
						
					} catch (CfgException cfge) {
						
						EnumCfgException eExpType = cfge.getExceptionType();
						
						if (EnumCfgException.ErrorMethodNotImplemented.equals(eExpType)) {
							
							Iterator iteratorC = listOfCriteriasToEnable.iterator();

							while (iteratorC.hasNext()) {
								ConfigurationConstants.Criteria crtria = (ConfigurationConstants.Criteria) iteratorC.next();
								
								criteriaStatus.put(crtria, "Warning");
							}
							
						} else {
							throw cfge;
						}
					}

					// ///////////////////////////////////
					// Disable listOfCriteriasToDisable
					// ///////////////////////////////////
					if (listOfCriteriasToDisable.isEmpty() == false) {
						
						Iterator iteratorDC = listOfCriteriasToDisable.iterator();

						while (iteratorDC.hasNext()) {
							ConfigurationConstants.Criteria crtria = (ConfigurationConstants.Criteria) iteratorDC.next();

							// Each disable result is recorded as Success or Error, while
							// exceptions thrown by disableCriteria go to the outer catch.
							criteriaStatus.put(crtria, aEntity.disableCriteria(ctx, crtria) == true ? "Success" : "Error");
						}


					}

					overallCriteriasOutput.put(strObjectId, criteriaStatus);
				
				}
				
			}

			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
			outputJsonObjectBuilder = outputBuilderObj.getOutput_SetCriterias(ctx, strversion, overallCriteriasOutput);

		} catch (Exception e) {

			// The five known criterion-in-use messages are rewritten as client-facing texts; any
			// other failure is rethrown unchanged.
			String errorMessage = e.getMessage();
			
			ConfigTrace.Trace(strTraceKey, "Error - " + errorMessage);
				
			ConfigTrace.Trace(strTraceKey, e);
			
			if( errorMessage.contains("Failed to disable criteria on objects as one/more instances have Variants and Options effectivity defined") ) {
				throw new Exception("Failed to disable criteria on configured objects as one/more instances may have Variants and Options used in effectivity.");				
			} else if (errorMessage.contains("Failed to disable criteria on objects as one/more instances have Manufacturing Plans effectivity defined")) {
				throw new Exception("Failed to disable criteria on configured objects as one/more instances may have Manufacturing Plan used in effectivity");
			} else if (errorMessage.contains("Failed to disable criteria on objects as one/more instances have Products effectivity defined")) {
				throw new Exception("Failed to disable criteria on configured objects as one/more instances may have Model Version used in effectivity");
			} else if (errorMessage.contains("Failed to disable criteria on objects as one/more instances have Dates effectivity defined")) {
				throw new Exception("Failed to disable criteria on configured objects as one/more instances may have Date used in effectivity");
			} else if (errorMessage.contains("Failed to disable criteria on objects as one/more instances have Units effectivity defined")) {
				throw new Exception("Failed to disable criteria on configured objects as one/more instances may have Unit used in effectivity");
			}
			else throw e;

		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}

		return outputJsonObjectBuilder;
	}

    /**
     * Changes the configuration filter of existing static mappings and optionally their mode and
     * view. Filters and mappings are loaded in bulk first, then each instance is processed in
     * turn; an instance with no static mapping aborts the request.
     */
    public JsonObjectBuilder updateStaticMappingDefinition(Context ctx, UpdateStaticMappingDefinition args)	throws Exception {
		
		JsonObjectBuilder jsonOutObject = JsonBuilderFactoryObj.createObjectBuilder();

		ConfigTrace.TraceIn(strTraceKey, "updateStaticMappingDefinition");
		
		try
		{
			String strversion = args.getVersion();
			
			Set listOfConfigFilterPIDs  = args.getListOfConfigFilterPIDs();
			List listOfInstancePIDs  = args.getListOfInstancePIDs();
			Map instanceWithConfigFilterDetails = args.getInstanceWithConfigFilterDetails();
			
			ConfigTrace.Trace(strTraceKey, "Input Json Attributes are - " + args.toString());
		
			//Get Static mapping services
			IConfigurationFilterServices  configFilterServices = StaticMappingServicesFactory.getConfigurationFilterServices();
			// Filters are loaded once for all referenced filter ids and then looked up per
			// instance by configFilterIdentifier.
			Map mapConfigFilters = configFilterServices.loadConfigurationFilters(ctx, listOfConfigFilterPIDs);
			
			IStaticMappingServices aStaticMappingServices = StaticMappingServicesFactory.getStaticMappingServices();
			
			Map mapStaticMappings = aStaticMappingServices.loadStaticMappings(ctx, (Set<String>)instanceWithConfigFilterDetails.keySet(), false);
			
			Iterator it1 = instanceWithConfigFilterDetails.keySet().iterator();
			
			// The error is built once from the resource text and reused for any instance lacking a
			// static mapping.
			Exception excep = new Exception(EnoviaResourceBundle.getProperty(ctx, "ConfigWebServicesStringResource", ctx.getLocale(),"Error.InstanceDoesNotHaveStaticMapping"));
			
			while(it1.hasNext())
			{
				String inputInstance = (String) it1.next();
			
				Map configFilterDetMap = (Map) instanceWithConfigFilterDetails.get(inputInstance);
				
				ConfigurationConstants.FilterMode  mode  =(ConfigurationConstants.FilterMode)configFilterDetMap.get("mode");
				ConfigurationConstants.ExpressionView view  =(ConfigurationConstants.ExpressionView)configFilterDetMap.get("view");
				IConfigurationFilter configFilObj = null;
				String configFilterIdentifier = (String)configFilterDetMap.get("configFilterIdentifier");
				configFilObj = (IConfigurationFilter)mapConfigFilters.get(configFilterIdentifier);
				
				Optional optStaticMapping =  (Optional)mapStaticMappings.get(inputInstance);
				

				// Mode and view are applied only when given, and only on a mapping present in the
				// bulk load. When the bulk load has no mapping but hasStaticMapping reports one,
				// the filter is still changed below.
				if(optStaticMapping != null && optStaticMapping.isPresent() ) {
					
					IStaticMapping aStaticMapping = (IStaticMapping) optStaticMapping.get();

					if(mode!=null)
						aStaticMapping.setMode(mode);

					if(view!=null)
						aStaticMapping.setView(view);
					
				} else if (!aStaticMappingServices.hasStaticMapping(ctx, inputInstance)) {
					throw excep; //static mapping doesnt exist
				}
				
				aStaticMappingServices.changeConfigurationFilter(ctx, inputInstance, configFilObj) ;
				
			}
			
			AuthoringServicesOutputBuilder outputBuilderObj = new AuthoringServicesOutputBuilder();
			jsonOutObject = outputBuilderObj.getOutput_UpdateStaticMappingDefinition(ctx, strversion, listOfInstancePIDs);
		
		}catch(Exception exception){
			ConfigTrace.Trace(strTraceKey, "Error - " + exception.getMessage());
			ConfigTrace.Trace(strTraceKey, exception);
			throw exception;

		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonOutObject;

	}

	/*
	*
	*Helper method to return supported Domain for Unset Domain Operation
	*
	*/

	private String  getDomainNameFromCFGDomain ( String CfgDomainStr ) throws Exception{
		ConfigTrace.TraceIn(strTraceKey, "getDomainNameFromCFGDomain");

		// The CfgDomain string is compared with the toString of three constants and turned into
		// the name used in the response; any other string gets no domain name.
		String strDomainName = "";

		try
		{
			if(CfgDomainStr.equals(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION.toString()) )
				strDomainName = "Evolution";
			else if( CfgDomainStr.equals(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT.toString()) )
				strDomainName = "Variant";
			else if( CfgDomainStr.equals(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE.toString()) )
				strDomainName = "ConfigChange";

		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}

		ConfigTrace.TraceOut(strTraceKey);
		return strDomainName;
	}

	private void printMap(String  strPid , Map <String,Map<String,String>>  unsetReturnMap) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "printMap");

		try
		{

			// An empty or null result has nothing to trace and returns early.
			if(unsetReturnMap == null || unsetReturnMap.isEmpty())
				return;

			ConfigTrace.Trace(strTraceKey, "Unset Domains details for instance - "+ strPid +" is : ");


			// get all domains
			Set domainSet = unsetReturnMap.entrySet();
			Iterator it = domainSet.iterator();
			while(it.hasNext()){
				Map.Entry mentry = (Map.Entry)it.next();
				Map<java.lang.String,java.lang.String> mStrResult = (Map<java.lang.String,java.lang.String>)mentry.getValue();
				// Each domain's status map is traced entry by entry; exceptions are caught and
				// traced so tracing cannot break the unset flow.
				ConfigTrace.Trace(strTraceKey, "Domain - "+getDomainNameFromCFGDomain((String)mentry.getKey()));


			// get all the status
			Iterator it1 	 = mStrResult.entrySet().iterator();
			while(it1.hasNext()) {
				Map.Entry mStrResultEntry = (Map.Entry) it1.next();
				String strKey = (String) mStrResultEntry.getKey();
				String strValue = (String) mStrResultEntry.getValue();
				ConfigTrace.Trace(strTraceKey," Key - " + strKey + " , Value - " + strValue);
			}
		}

		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - while printing map : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	// Get Error Message from BPS
	public static String getErrorMessage(Context context, String errorMessage) throws Exception {
		
		// Returns a localized resource text for three known failures, detected by substring, and
		// the input unchanged otherwise. The configuration-revision case is detected with the
		// ConfigurationRevision key but returns the ConfigRevision key. A lookup failure is traced
		// and the initial value is returned.
		String errorMsg = "";
		ConfigTrace.TraceIn(strTraceKey);
		
			try {
		
			if (errorMessage.contains(MessageUtil.getMessage(context, "Error.DetachNotPossible.EffectivityUsage", null, context.getLocale(), EFF_RESOURCE))) {
				errorMsg = EnoviaResourceBundle.getProperty(context, "ConfigWebServicesStringResource", context.getLocale(),"Error.DetachNotPossible.EffectivityUsage");
			} else if (errorMessage.contains(MessageUtil.getMessage(context, "Error.DetachNotPossible.ConfigurationRevision", null, context.getLocale(), EFF_RESOURCE))) {
				errorMsg = EnoviaResourceBundle.getProperty(context, "ConfigWebServicesStringResource", context.getLocale(),"Error.DetachNotPossible.ConfigRevision");
			} else if(errorMessage.contains("Impossible to set the expressions because it would add or remove at least one frozen evolution criterion to the effectivities")) {
				errorMsg = EnoviaResourceBundle.getProperty(context, "ConfigWebServicesStringResource", context.getLocale(),
						"Error.SetEffectivity.SetEffFailedDueToFrozenCriteria");
			} else {
				errorMsg = errorMessage;
			}
			} catch (Exception e) {
				ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
				ConfigTrace.Trace(strTraceKey, e);	
			} finally {
				ConfigTrace.TraceOut(strTraceKey);
			}

		return errorMsg;
	}
}
