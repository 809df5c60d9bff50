/*
 * JAX-RS application rooted at /resources/modeler/configuration/as-stream that registers the
 * configurable and filterable endpoint classes through getServices.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/modeler/configuration/as-stream")
public class ConfigAsStreamWebServices extends ModelerBase {

	public Class<?>[] getServices()
	{
		return new Class<?>[ ] {ConfigurableAsStreamWebServices.class, FilterableAsStreamWebServices.class};
	}
	
	

}
