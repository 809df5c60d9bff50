/*
 * Performs the xRevision graph writes behind the authoring endpoints and describes each result as
 * a JSON builder. Every method reads the version and request data from its parsed argument object,
 * gets a graph factory for the context, and changes graphs or their allocations through it. It
 * then hands the version and request data to ConfigAuthoringServicesOutputBuilder to shape the
 * reply. Known platform error texts are swapped for localized messages from the
 * ConfigXRevisionServicesStringResource bundle, and any other exception is rethrown unchanged. The
 * REST caller runs each method inside a transaction and calls abortContext on any exception.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services;

import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AllocateToXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AttachExistingXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.CreateXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.DeallocateFromXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.output.ConfigAuthoringServicesOutputBuilder;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class AuthoringServicesJsonUtilities {

  /**
   * Created with a null configuration, which yields the default builder factory. Because it is
   * static, one factory is shared by every instance.
   */
  private static JsonBuilderFactory jsonBuilderFactoryObj = Json.createBuilderFactory(null);
  ConfigAuthoringServicesOutputBuilder xRevisionOutputBuilder = new ConfigAuthoringServicesOutputBuilder();
  
  public JsonObjectBuilder createXRevision(Context iContext, CreateXRevision createXRevObj) throws Exception {
  	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "createXRevision");
  	// Starts as an empty builder but is only returned once replaced by the output builder's
  	// result, because every failure path throws.
  	JsonObjectBuilder xRevisionGraphObjectBuilder = jsonBuilderFactoryObj.createObjectBuilder();
      try {
      	String version=createXRevObj.getVersion();
      	String refPID=createXRevObj.getReferencePID();
          // Creates a new graph on the reference with the given PID. Failures raised here are
          // sorted by their message text in the catch below.
          IxRevisionGraphMaster xRevisionGraphObjForCreate = xRevisionGraphFactory.getIxRevisionGraphFactory(iContext).createxRevisionGraph(iContext, refPID);
          xRevisionGraphObjectBuilder=xRevisionOutputBuilder.getOutput_CreateXRevision(iContext, version, xRevisionGraphObjForCreate);
      } catch (Exception e) {
  		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);   
      	// A null message becomes empty, so the contains checks cannot fail and the original
      	// exception is simply rethrown.
      	String exceptionMsg = e.getMessage() != null ? e.getMessage() : "";
          // Both phrases must appear for the already-existing-graph case. For example, a message
          // containing only the second phrase falls through to the Model checks and, if neither
          // matches, is rethrown.
          if(exceptionMsg.contains("cannot create a graph for") && exceptionMsg.contains("an xRevision is already attached")){
          	throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.CannotCreateXRevGraphItIsAlreadyExist"));
          } else if(exceptionMsg.contains("cannot attach an xRevision on a reference with Models already attached") || exceptionMsg.contains("a Model is already attached")){
          	// Either Model phrase alone selects this message, and the new exception carries only
          	// the localized text.
          	throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.CannotCreateXRevGraphModelAttached"));
          } else {
          	throw e;
          }
      } finally {
      	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
      }
      return xRevisionGraphObjectBuilder;
  }
  
  /**
   * Replaces the allocations of each requested graph element, where the request maps an element
   * PID to the scopes it should end up with. For example, with {P1: [S1, S2]} where P1 is
   * currently allocated to S0, S0 is deleted and then S1 and S2 are created.
   */
  public JsonObjectBuilder allocateToXRevision(Context iContext, AllocateToXRevision allocateToXRevObj) throws Exception {
      ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "allocateToXRevision");
      JsonObjectBuilder allocatedToXRevObjectBuilder = jsonBuilderFactoryObj.createObjectBuilder();
      try {
	      	String version=allocateToXRevObj.getVersion();
	      	Map<String, List<String>> XRevsWithAllocations=allocateToXRevObj.getXRevisionWithAllocations();
	  		IxRevisionGraphFactory ixRevisionGraphFactory = xRevisionGraphFactory.getIxRevisionGraphFactory(iContext);
	  		Map<String,IxRevisionGraphElement> ixRevisionGraphElementsMap=new HashMap<String,IxRevisionGraphElement>();
	  		// A null or empty request leaves the element map empty, which leads to the invalid-PID
	  		// error below instead of a lookup.
	  		if(XRevsWithAllocations!=null && !XRevsWithAllocations.isEmpty()) {
	      		Set<String> pidSet=XRevsWithAllocations.keySet();
	  			// All requested PIDs are resolved in one call. The returned map drives the loop,
	  			// so a requested PID with no entry in it is skipped without error.
	  			ixRevisionGraphElementsMap=ixRevisionGraphFactory.retrieveGraphElements(iContext, pidSet);
	      	}
	    		// Set to Success inside the loop. The loop only runs on a non-empty map and an
	    		// empty map throws, so whenever the output builder is reached the status is
	    		// Success.
	    		String status = "Error";
		     
	  		if(ixRevisionGraphElementsMap!=null && !ixRevisionGraphElementsMap.isEmpty()) {
	  			Set<String> keys=ixRevisionGraphElementsMap.keySet();
	  			Iterator<String> itr = keys.iterator();
	  			while(itr.hasNext()){
	  				String pid=itr.next();
	  				IxRevisionGraphElement graphElement=ixRevisionGraphElementsMap.get(pid);
	  				// Scopes are taken from the request by the same PID key used in the returned
	  				// element map.
	  				List<String> listOfScopes=XRevsWithAllocations.get(pid);
	  				/* Delete existing allocations*/
	  				List existingAllocations = graphElement.getAllocations(iContext);
	 				// Existing allocations are cleared first, so the result is the requested
	 				// scopes rather than the old ones plus the new ones.
	 				if(existingAllocations!=null && !(existingAllocations.isEmpty())) {
	 					graphElement.deleteAllocations(iContext, existingAllocations);
	        		}
	  				/*End Delete existing allocation*/
	  				graphElement.createAllocations(iContext, listOfScopes);
	  				status = "Success";
	  			}
			} else { 
				// Reached when the request map was null or empty, or when no requested PID
				// resolved to a graph element.
				throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.AttributeXRevElementPIDNotValid"));
			}
	  		// The output builder receives the request map and status, not allocations read back
	  		// from the elements.
	  		allocatedToXRevObjectBuilder=xRevisionOutputBuilder.getOutput_AllocateToXRevision(iContext, version, XRevsWithAllocations, status);
      } catch (Exception e) {
  		// No message mapping happens here, so every failure, including the invalid-PID error, is
  		// traced and rethrown as is.
  		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);     	
          throw e;
      } finally {
      	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
      }
      return allocatedToXRevObjectBuilder;
  }
  
  /**
   * Removes only the allocations listed per element PID, since only those are passed to
   * deleteAllocations. For example, {P1: [S1]} on an element allocated to S1 and S2 leaves S2 in
   * place. Lookup, status and the invalid-PID error work as in allocateToXRevision.
   */
  public JsonObjectBuilder deallocateFromXRevision(Context iContext, DeallocateFromXRevision createXRevObj) throws Exception {
  	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "deallocateFromXRevision");
	JsonObjectBuilder deallocatedFromXRevObjectBuilder = jsonBuilderFactoryObj.createObjectBuilder();
      try {
    	String version=createXRevObj.getVersion();
      	Map<String, List<String>> XRevsWithDeallocations=createXRevObj.getXRevisionWithDeallocations();
  		IxRevisionGraphFactory ixRevisionGraphFactory = xRevisionGraphFactory.getIxRevisionGraphFactory(iContext);
  		Map<String,IxRevisionGraphElement> ixRevisionGraphElementsMap=new HashMap<String,IxRevisionGraphElement>();
  		if(XRevsWithDeallocations!=null && !XRevsWithDeallocations.isEmpty()) {
      		Set<String> pidSet=XRevsWithDeallocations.keySet();
  			ixRevisionGraphElementsMap=ixRevisionGraphFactory.retrieveGraphElements(iContext, pidSet);
      	}
  		String status = "Error";
	     
  		if(ixRevisionGraphElementsMap!=null && !ixRevisionGraphElementsMap.isEmpty()) {
  			Set<String> keys=ixRevisionGraphElementsMap.keySet();
  			Iterator<String> itr = keys.iterator();
  			while(itr.hasNext()){
  				String pid=itr.next();
  				IxRevisionGraphElement ixRevisionGraphElementToDeallocate=ixRevisionGraphElementsMap.get(pid);
  				 List<String> listToDeallocate=XRevsWithDeallocations.get(pid);
  				ixRevisionGraphElementToDeallocate.deleteAllocations(iContext, listToDeallocate);
  				 status = "Success";
  			}
		} 
		else{
		  throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.AttributeXRevElementPIDNotValid"));
		}
		deallocatedFromXRevObjectBuilder=xRevisionOutputBuilder.getOutput_DeallocateFromXRevision(iContext, version, XRevsWithDeallocations, status);
      } catch (Exception e) {
  		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);   	
          throw e;
      } finally {
      	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
      }
      return deallocatedFromXRevObjectBuilder;
  }
  
  /**
   * Attaches existing xRevision graphs: the request maps a reference PID to the PID of the graph
   * reference to attach, and each pair goes to the graph-reference form of createxRevisionGraph.
   * The map must not be null, because keySet is called on it without a check.
   */
  public JsonObjectBuilder attachExistingXRevision(Context iContext, AttachExistingXRevision attachExistingObj) throws Exception {
  	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "attachExistingXRevision");
  	JsonObjectBuilder xRevisionGraphObjectBuilder = jsonBuilderFactoryObj.createObjectBuilder();
      try {
      	String version=attachExistingObj.getVersion();
      	Map<String,String> refToGraphReferenceMap=attachExistingObj.getReferenceWithXRevGraphReference();
      	IxRevisionGraphFactory ixRevisionGraphFactory = xRevisionGraphFactory.getIxRevisionGraphFactory(iContext);
         Set<String> keys=refToGraphReferenceMap.keySet();
      	Iterator<String> itr = keys.iterator();
      	while(itr.hasNext()){
      		String pidOfReference=itr.next();
      		String pidOfGraphRef=refToGraphReferenceMap.get(pidOfReference);
      		// Entries are attached one by one, so earlier attachments are already made when a
      		// later one fails. The exception then reaches the caller, which aborts its
      		// transaction.
      		IxRevisionGraphMaster xRevisionGraphObjForAttach = ixRevisionGraphFactory.createxRevisionGraph(iContext, pidOfReference,pidOfGraphRef);  
      		// A null graph counts as a failure of that entry and stops the loop with a localized
      		// error.
      		if(xRevisionGraphObjForAttach==null){
      			throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.AttachExistingXRevGraphFailed"));
          	}
      	}
      	// Output is built from the request map only after every entry attached without error.
      	xRevisionGraphObjectBuilder=xRevisionOutputBuilder.getOutput_AttachExistingXRevision(iContext, version, refToGraphReferenceMap);
      } catch (Exception e) {
      	// Only the already-attached text is mapped, to an attach-specific message. For example, a
      	// Models-attached failure is rethrown unchanged here, unlike in createXRevision.
      	String exceptionMsg = e.getMessage() != null ? e.getMessage() : "";
          if(exceptionMsg.contains("cannot create a graph for") && exceptionMsg.contains("an xRevision is already attached")){
          	throw new Exception(EnoviaResourceBundle.getProperty(iContext, "ConfigXRevisionServicesStringResource", iContext.getLocale(), "Error.xRevision.CannotAttachXRevGraphItIsAlreadyExist"));
          } else {
          	throw e;
          }
      } finally {
      	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
      }
      return xRevisionGraphObjectBuilder;
  } 

}
