/*
 * Declares a Jakarta REST application rooted at /resources/modeler/configurationRevision. Its
 * getServices override lists the authoring and navigation service classes.
 */
package com.lanvebex.plm.configrevision.webservices;

import com.lanvebex.platform.restServices.ModelerBase;
import com.lanvebex.plm.configrevision.webservices.authoring_services.ConfigRevisionAuthoringWebServices;
import com.lanvebex.plm.configrevision.webservices.navigation_services.ConfigRevisionNavigationWebServices;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/modeler/configurationRevision")

public class ConfigRevisionWebServicesModeler extends ModelerBase
{
	public ConfigRevisionWebServicesModeler()
	{
		super();
	}

	@Override
	public Class<?>[] getServices() 
	{
        // A new array is built on each call, so a caller that changes it does not affect later
        // callers.
        return new Class[] { ConfigRevisionAuthoringWebServices.class, ConfigRevisionNavigationWebServices.class };
	}
}
