/*
 * Declares the JAX-RS application rooted at /resources/modeler/configXRevision. Its getServices
 * returns the two resource classes served under that root: the authoring endpoints and the
 * navigation endpoints.
 */
package com.lanvebex.plm.configxrevision.webservices;

import com.lanvebex.platform.restServices.ModelerBase;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.ConfigXRevisionAuthoringWebServices;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.ConfigXRevisionNavigationWebServices;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/modeler/configXRevision")
public class ConfigXRevisionWebServicesModeler extends ModelerBase {
	@Override
		public Class<?>[] getServices() {
	    	return new Class<?>[] {
	    			ConfigXRevisionAuthoringWebServices.class,
	    			ConfigXRevisionNavigationWebServices.class
	           };		
		}
}
