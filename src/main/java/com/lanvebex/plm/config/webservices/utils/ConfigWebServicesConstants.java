package com.lanvebex.plm.config.webservices.utils;

/**
 * Base of the configuration web services constants. The keys and messages the services use are
 * declared in PublicConfigWebServicesConstants; no caller reads a member of this class.
 */
public class ConfigWebServicesConstants {
}
