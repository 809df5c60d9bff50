/*
 * Sits between the REST resources and the JSON helpers for each area. Each public method records a
 * trace entry and exit around one operation. It passes the platform context and the parsed
 * argument object to the authoring or navigation helper, then turns the builder it gets back into
 * an immutable JsonObject. Four operations go to the authoring helper and two to the navigation
 * helper. The only state is the two helper instances, created once per JsonUtilities instance.
 */
package com.lanvebex.plm.configxrevision.webservices;

import com.lanvebex.plm.configxrevision.webservices.authoring_services.AuthoringServicesJsonUtilities;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AllocateToXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AttachExistingXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.CreateXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.DeallocateFromXRevision;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.NavigationServicesJsonUtilities;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetAllocationsForXRevision;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetScopesFromXRevision;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class JsonUtilities {
	/**
	 * Handles create, allocate, deallocate and attach, and swaps some platform error texts for
	 * localized messages before they propagate.
	 */
	AuthoringServicesJsonUtilities authoringServices = new AuthoringServicesJsonUtilities();
	/**
	 * Handles the scope and allocation queries.
	 */
	NavigationServicesJsonUtilities navigationServices = new NavigationServicesJsonUtilities();

    /**
     * build() is only reached after the helper returns. If the helper throws, the exception
     * propagates to the REST resource, possibly already replaced by a localized one, and the
     * resource turns it into an error response.
     */
    public JsonObject createXRevision(Context iContext, CreateXRevision createXRevObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "createXRevision");
    	
        JsonObjectBuilder openXrevision = authoringServices.createXRevision(iContext, createXRevObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return openXrevision.build();
    }
    

    /**
     * Delegates to the navigation helper, and the returned object holds whatever that helper put
     * into the builder.
     */
    public JsonObject getScopesFromXRevision(Context iContext, GetScopesFromXRevision scopesObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getScopesFromxRevision");
    	
        JsonObjectBuilder output = navigationServices.getScopesFromXRevision(iContext, scopesObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return output.build();
    }
    
    /**
     * The helper replaces the allocations of each listed element. The JSON here is the output
     * builder's report built from the request map and a status.
     */
    public JsonObject allocateToXRevision(Context iContext, AllocateToXRevision allocateToXRevObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "allocateToXRevision");
    	
        JsonObjectBuilder output = authoringServices.allocateToXRevision(iContext, allocateToXRevObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return output.build();
    }
    
    public JsonObject getAllocationsForXRevision(Context iContext, GetAllocationsForXRevision allocationsObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getAllocationsForXRevision");
    	
        JsonObjectBuilder output = navigationServices.getAllocationsForXRevision(iContext, allocationsObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return output.build();
    }
    
    /**
     * Unlike allocation, only the allocations named in the request are removed, and the other
     * allocations on the same element stay.
     */
    public JsonObject deallocateFromXRevision(Context iContext, DeallocateFromXRevision deallocateObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "deallocateFromXRevision");
    	
        JsonObjectBuilder output = authoringServices.deallocateFromXRevision(iContext, deallocateObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return output.build();
    }
    
    /**
     * Several references can be attached in one call, and a failure on any entry stops the
     * remaining ones.
     */
    public JsonObject attachExistingXRevision(Context iContext, AttachExistingXRevision attachObj) throws Exception {

    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "attachExistingXRevision");
    	
        JsonObjectBuilder output = authoringServices.attachExistingXRevision(iContext, attachObj);

    	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	
        return output.build();
    }
}
