package com.lanvebex.plm.config.webservices.navigation_services.output;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Output of GetImpactedInstancesFromEvolutions; null fields are left out of the JSON
 */

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetImpactedInstancesFromEvolutions_Out {

	/**
	 * The only field; it is left out of the JSON when null.
	 */
	public String version;
}
