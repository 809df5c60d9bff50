/*
 * Declares the Jakarta REST application for the configuration web services. It binds them to the
 * /resources/modeler/configuration base path and overrides getServices() from ModelerBase to name
 * the nine resource classes that belong to it, from authoring through settings.
 */
package com.lanvebex.plm.config.webservices;

import com.lanvebex.platform.restServices.ModelerBase;
import com.lanvebex.plm.config.webservices.authoring_services.ConfigAuthoringWebServices;
import com.lanvebex.plm.config.webservices.definition_services.ConfigDefinitionWebServices;
import com.lanvebex.plm.config.webservices.expression_services.ConfigExpressionWebServices;
import com.lanvebex.plm.config.webservices.filtering_services.ConfigFilteringWebServices;
import com.lanvebex.plm.config.webservices.flags_services.ConfigFlagsWebServices;
import com.lanvebex.plm.config.webservices.native_services.ConfigNativeWebServices;
import com.lanvebex.plm.config.webservices.navigation_services.ConfigNavigationWebServices;
import com.lanvebex.plm.config.webservices.pando_services.ConfigPandOWebServices;
import com.lanvebex.plm.config.webservices.settings_services.ConfigSettingsWebServices;

import jakarta.ws.rs.ApplicationPath;

/**
 * Jakarta REST resolves each resource class's own paths relative to this base path.
 */
@ApplicationPath("/resources/modeler/configuration")
public class ConfigWebServicesModeler extends ModelerBase {
	@Override
	public Class<?>[] getServices() {
		// A new array is built on each call; the trailing comma after the last entry is legal Java
		// and adds no element.
		return new Class<?>[] { 
			ConfigAuthoringWebServices.class,
			ConfigDefinitionWebServices.class,
			ConfigExpressionWebServices.class,
			ConfigFilteringWebServices.class,
			ConfigFlagsWebServices.class,
			ConfigNavigationWebServices.class,
			ConfigNativeWebServices.class,
			ConfigPandOWebServices.class,
			ConfigSettingsWebServices.class, 
		};
	}
}
