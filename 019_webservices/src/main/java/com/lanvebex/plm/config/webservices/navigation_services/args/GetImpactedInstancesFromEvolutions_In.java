/*
 * Holds the input of an impacted-instances-from-evolutions request, read from JSON into public
 * fields, and turns the free-text usage string into an EvolutionCriterionUsage value.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.EvolutionCriterionUsage;

import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetImpactedInstancesFromEvolutions_In
{
    public String version;
    public Set<String> evolutionsIdentifiers;
    public String evolutionCriteriaUsage;

    public String getVersion()
    {
        return version;
    }

    public Set<String> getEvolutionIdentifiers()
    {
        return evolutionsIdentifiers;
    }
    
    /**
     * Maps "Mentioned" and "Included" exactly; null, an absent value or any other text falls back
     * to BOTH.
     */
    public EvolutionCriterionUsage getEvolutionCriteriaUsage()
    {
    	EvolutionCriterionUsage usage = null;
    	if ("Mentioned".equals(evolutionCriteriaUsage))
    		usage = EvolutionCriterionUsage.MENTIONED;
    	else if ("Included".equals(evolutionCriteriaUsage))
    		usage = EvolutionCriterionUsage.INCLUDED;
    	else // default
    		usage = EvolutionCriterionUsage.BOTH;

    	return usage;   
    	
    }
}
