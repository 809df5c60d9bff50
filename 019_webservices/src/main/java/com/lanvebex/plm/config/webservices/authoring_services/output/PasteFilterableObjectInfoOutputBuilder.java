/*
 * Declares only a trace key constant and no methods or behaviour.
 */
package com.lanvebex.plm.config.webservices.authoring_services.output;

public class PasteFilterableObjectInfoOutputBuilder {
	private static final String strTraceKey  = "ConfigWebServicesModeler";
	
}
