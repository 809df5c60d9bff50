/*
 * Builds the static-mapping and configuration-filter service objects by loading their
 * implementation classes by name and calling the no-argument constructors reflectively. Each call
 * gives a fresh instance, and any failure surfaces as a plain Exception.
 */
package com.lanvebex.plm.config.entity.itf;

public class StaticMappingServicesFactory {
	public static IStaticMappingServices getStaticMappingServices() throws Exception {

		return (IStaticMappingServices) Class
				.forName(
						"com.lanvebex.plm.config.entity.services.static_mapping.StaticMappingServices")
				.getDeclaredConstructor().newInstance();
	}

	public static IConfigurationFilterServices getConfigurationFilterServices() throws Exception {

		return (IConfigurationFilterServices) Class
				.forName(
						"com.lanvebex.plm.config.entity.services.static_mapping.ConfigurationFilterServices")
				.getDeclaredConstructor().newInstance();
	}

}
