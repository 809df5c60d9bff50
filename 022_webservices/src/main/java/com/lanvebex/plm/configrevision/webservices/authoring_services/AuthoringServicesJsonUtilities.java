/*
 * Turns authoring web service arguments into configuration revision operations and their JSON
 * results. Each method gets the revision factory from the context and resolves revisions by PID.
 * It then either has a revision define content from change actions or from instances and hands
 * that content to AuthoringServicesOutputBuilder, or attaches or detaches a filter on each named
 * revision. No state is kept between calls; each method's trace is bracketed by TraceIn and
 * TraceOut under one shared key.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services;

import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineConfigRevContentByChanges;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineContentByInstancesFacets;
import com.lanvebex.plm.configrevision.webservices.authoring_services.output.AuthoringServicesOutputBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 *
 * AuthoringServicesJsonUtilities manages Json Utilities for the Authoring WebServices.
 * <p>
 * 
 */
public class AuthoringServicesJsonUtilities 
{
	//=========================
	// Members
	//=========================

	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";

	//=========================
	// Methods
	//=========================

	/**
	 * Builds the Json view of a Content definition built from a set of change definitions.
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments 
	 * @return JsonObjectBuilder : Json view of the defined content 
	 * @throws Exception
	 */
	public JsonObjectBuilder defineConfigRevContentByChangesAsJsonBuilder ( Context context,
																	        DefineConfigRevContentByChanges aArgs )
		throws Exception 
	{
		// TraceIn here is matched by TraceOut in the finally block, so the trace nesting closes
		// even when an exception leaves the method.
		ConfigTrace.TraceIn(strTraceKey, "defineConfigRevContentByChangesAsJsonBuilder");

		JsonObjectBuilder jsonObjectBuilder = null;
		
		try{
			
			// The version and the three content flags do not select the content here; they are
			// only forwarded to the output builder, while the revision sees just the change action
			// PIDs.
			String version = aArgs.getVersion();
			String strConfigRevisionPID = aArgs.getConfigRevisionPID();
			List<String> listChangeActionPIDs = aArgs.getListChangeActionPIDs();
			boolean bContentByLocalChange = aArgs.getContentByLocalChange();
			boolean bContentByInheritedChange = aArgs.getContentByInheritedChange();
			boolean bContentBySelectedInstances = aArgs.getContentBySelectedInstances();
				    
			// The arguments are logged before any lookup, so the trace records the inputs even if
			// resolving the revision fails.
			ConfigTrace.Trace(strTraceKey, aArgs.toString());
		
			IConfigurationRevisionFactory aConfigRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
				    	        	 	
	        // The same revision object derives the content and is then passed to the output
	        // builder along with that content.
	        IConfigurationRevision aConfigurationRevision = aConfigRevisionFactory.getConfigurationRevision( context, 
	        																								  strConfigRevisionPID );
	        		
	        // The returned map is the content derived from the given change actions; it is handed
	        // to the output builder together with the revision it came from.
	        Map<String, com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition> listConfigRevInstanceDefinition = aConfigurationRevision.defineContentChangeBased( context,
																																			listChangeActionPIDs );
			
	        jsonObjectBuilder = AuthoringServicesOutputBuilder.getOutputBuilder_DefineConfigRevContentByChanges( context,
					        																							 version,
					        	                                                                                 strConfigRevisionPID, 
					        																							 bContentByLocalChange,
					        																							 bContentByInheritedChange,
					        																							 bContentBySelectedInstances,
					        																							 listConfigRevInstanceDefinition,
					        																							 aConfigurationRevision );
				        
		} 
        catch (Exception e){
        	// The message and the stack trace are both logged, then the original exception is
        	// rethrown as is, so callers see its real type while finally still closes the trace.
        	ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());        	
        	ConfigTrace.Trace(strTraceKey, e);        	
        	throw e;
        }
        finally{
        	ConfigTrace.TraceOut(strTraceKey);
        }

		return jsonObjectBuilder;
	}

	/**
	 * Defines the Content for a  Configuration Revision Object from a list of instances
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments 
	 * @return JsonObjectBuilder : Json view of the defined content 
	 * @throws Exception
	 */
	public JsonObjectBuilder defineContentByInstancesAsJsonBuilder ( Context context,
	  												  				 DefineContentByInstancesFacets aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "defineContentByInstancesAsJsonBuilder");

		JsonObjectBuilder jsonObjectBuilder = null;
		
		try{
			
			ConfigTrace.Trace(strTraceKey, aArgs.toString());
			
			IConfigurationRevisionFactory aConfigRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
					    	        	 	
		    IConfigurationRevision aConfigurationRevision = aConfigRevisionFactory.getConfigurationRevision( context, 
							    																		  aArgs.getConfigRevisionPID());

		    // Only versions "1.0" and "1.1" fill this map; any other version string leaves it null
		    // when it reaches the tracing block and the output builder.
		    Map<String , IConfigurationRevision.ConfigurationRevisionInstanceDefinition> mInstDef = null;
		    
			// Version "1.0" passes only the instances to add; version "1.1" also passes the
			// instances to remove, through the three-argument overload.
			if(aArgs.getVersion().equals("1.0")){
				mInstDef = aConfigurationRevision.defineContentInstanceBased( context,
																			  aArgs.getInstancesToAdd() );
			} else if (aArgs.getVersion().equals("1.1")){
				mInstDef = aConfigurationRevision.defineContentInstanceBased( context,
																		      aArgs.getInstancesToAdd(),
																		      aArgs.getInstancesToRemove() );
			}
					        								
	        // The per-instance dump runs only when tracing is on for this key, so the key walk and
	        // toString calls are skipped otherwise.
	        if(ConfigTrace.areTracesOn(strTraceKey))
	        {
		        Set<String> setInst = mInstDef.keySet();
		        
		        for (String strInst : setInst) {
		        	// For instance key I1 this writes "Inst - I1 , Inst Status - " followed by
		        	// that definition's toString text.
		        	ConfigTrace.Trace(strTraceKey, "Inst - " + strInst + " , Inst Status - " + mInstDef.get(strInst).toString());
				}
			}
	        	  
	        // Unlike the change-based path, no revision object is passed here; the output comes
	        // from the version, the PID, the local and inherited instance flags and the map.
	        jsonObjectBuilder = AuthoringServicesOutputBuilder.getOutputBuilder_DefineContentByInstances( context,
	        																								  aArgs.getVersion(),
	        																								  aArgs.getConfigRevisionPID(), 
	        																								  aArgs.getContentByLocalInstances(),
	        																								  aArgs.getContentByInheritedInstances(),
													        											   									  mInstDef );
			
		} 
        catch (Exception e)
        {
        	// Rethrown without the error trace that the change-based method writes first.
        	throw e;
        }
        finally
        {
        	ConfigTrace.TraceOut(strTraceKey);
        }

		return jsonObjectBuilder;
	}

	/*
	 * Attach a NextGen FIlters
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return void
	 * @throws Exception
	 */
	public void attachNextGenFilter ( Context context,
			  						  Map<String, String> aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "attachNextGenFilter");

		ConfigTrace.Trace(strTraceKey, aArgs.toString());

		IConfigurationRevisionFactory aConfigurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory( context );
		
		// Each key is a revision PID and its value is the filter passed to attachFilter. The
		// factory is fetched once and reused for every PID, and revisions are handled in the map's
		// iteration order. A failure ends the loop after earlier revisions have already had
		// attachFilter called.
		for (String strConfigurationRevisionPID : aArgs.keySet()) {
			
			IConfigurationRevision aConfigurationRevision = aConfigurationRevisionFactory.getConfigurationRevision( context, 
																		 										    			strConfigurationRevisionPID );
			
			// With {R1=F1, R2=F2} this calls attachFilter(F1) on R1 and attachFilter(F2) on R2.
			aConfigurationRevision.attachFilter(context, aArgs.get(strConfigurationRevisionPID));
		}
			
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/*
	 * Detach a NextGen FIlters
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return void
	 * @throws Exception
	 */
	public void detachNextGenFilter ( Context context,
			  						  Set<String> aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "detachNextGenFilter");

		ConfigTrace.Trace(strTraceKey, aArgs.toString());

		IConfigurationRevisionFactory aConfigurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory( context );
		
		// Each PID in the set is resolved and detached once. An empty set only writes the traces,
		// and a failure stops the loop after earlier revisions have already been detached.
		for (String strConfigurationRevisionPID : aArgs) {
			
			IConfigurationRevision aConfigurationRevision = aConfigurationRevisionFactory.getConfigurationRevision( context, 
																		 										    			strConfigurationRevisionPID );
			
			// No filter identifier is passed, so the PID alone selects which revision's filter is
			// detached.
			aConfigurationRevision.detachFilter(context);
		}
			
		ConfigTrace.TraceOut(strTraceKey);
	}
}
