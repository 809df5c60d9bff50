/*
 * Declares the JAX-RS application for the configuration checker services, giving the platform's
 * ModelerBase the list of resource classes that belong to it.
 */
package com.lanvebex.plm.config.checkers.webservices.impl;

import com.lanvebex.platform.restServices.ModelerBase;
import com.lanvebex.plm.config.checkers.webservices.impl.services.change.ConfigCheckerChangeActionWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.configuration.ConfigCheckerConfigurationWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.effectivity.ConfigCheckerEffectivityWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.ConfigCheckerInstancesWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.model.ConfigCheckerModelWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.product.ConfigCheckerProductSpecificationsWS;
import com.lanvebex.plm.config.checkers.webservices.impl.services.variant.ConfigCheckerVariantValuesWS;

import jakarta.ws.rs.ApplicationPath;

/**
 * Modeler class to describe the RESTClasses deployed under the given path
 * 
 */
@ApplicationPath("/resources/modeler/configuration/checker")
public class ConfigCheckerWebServicesModeler extends ModelerBase
{
    @Override
    public Class<?>[] getServices() {
        // Holds one resource class per checker area: change action, configuration, effectivity,
        // instances, model, product specifications and variant values. A new checker service
        // belongs to this application only once its class is added to this array.
        return new Class[]
        { 
            ConfigCheckerChangeActionWS.class,
            ConfigCheckerConfigurationWS.class,
            ConfigCheckerEffectivityWS.class, 
            ConfigCheckerInstancesWS.class, 
            ConfigCheckerModelWS.class, 
            ConfigCheckerProductSpecificationsWS.class, 
            ConfigCheckerVariantValuesWS.class
        };
    }
}
