/*
 * Instance factory whose getters each hand out a service implementation. A single engine class
 * serves both the engine and the intersection interfaces, and the XML service is a method
 * reference.
 */
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.appservices.engine.ConfigExpressionsEngine;
import com.lanvebex.vplm.config.nav.implementation.lists.ConfigListOfFilterables;
import com.lanvebex.vplm.config.nav.interfaces.lists.IConfigListOfFilterables;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionXMLServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

/**
 * Hands out the configuration navigation services.
 */
public class ConfigurationNavFactory {

	public ConfigurationNavFactory() {
	}

	public IConfigExpressionsEngineServices getIConfigExpressionsEngineServices() {
		return new ConfigExpressionsEngine();
	}

	public IConfigEffectivitiesIntersectionsServices getConfigEffectivitiesIntersectionsServices() {
		// This is a separate engine object from the one returned by
		// getIConfigExpressionsEngineServices, even though the class is the same.
		return new ConfigExpressionsEngine();
	}

	public IConfigListOfFilterables getIConfigListOfFilterables() {
		return new ConfigListOfFilterables();
	}

	public IConfigExpressionXMLServices getIConfigExpressionXMLServices() {
		// The interface is met by a reference to the static getXSLStringFromPage, so the returned
		// object captures no state of its own.
		return ConfigExpressionXMLServices::getXSLStringFromPage;
	}
}
