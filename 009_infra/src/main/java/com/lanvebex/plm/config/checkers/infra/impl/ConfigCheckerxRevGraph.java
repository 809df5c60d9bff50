/*
 * Holds what a checker gathered about one xRevision graph and turns it into a multi-line text
 * report. Callers fill the public fields directly; display() reads them, looks up printable labels
 * for scope keys, elements and variant values in the three data maps, and adds a line only for
 * data that is present. Every field starts null except AvailableVariantValues, which starts as an
 * empty map.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigCheckerxRevGraph {

	public String xRevGraphPID = null;
	public String xRevGraphName = null;
	public String xRevGraphFrozenFilter = null;
	public String xRevGraphNodeIndexPolicy = null;
	/**
	 * display() reads only the keys; each key is looked up in modelData to get the text printed
	 * for it.
	 */
	public Map<String, String> scope = null;
	public IConfiguredEntity.GraphInformation graphInfo = null;
	
	// graph model
	public Map<String, String> modelData = null;
	
	// graph content
	public Set<String> setOfElts = null;
	/**
	 * Maps each element of setOfElts to the text printed for it.
	 */
	public Map<String, String> eltsData = null;
	
	// graph content : variant allocation
	public Map<String, String> variantValuesData = null;
	/**
	 * Keyed like setOfElts, each set holding keys into variantValuesData; an element with no entry
	 * prints no allocation line.
	 */
	public Map<String, Set<String>> AvailableVariantValues = new HashMap<>();
	
	
	public String display() {
		
		
		String refTextOut = "xRevision graph : " + this.xRevGraphName+" (" +this.xRevGraphPID+")";
		// Cleared only for a NotApplicable allocation, whose line already says there is no scope,
		// so the later "no scope" line is not repeated; with no graphInfo it stays true.
		boolean scopeSet = true;

		
		if (this.graphInfo != null) {
			if (this.graphInfo.graphStatus == IConfiguredEntity.GraphStatus.Standalone) {
				refTextOut += "\n   the graph is attached to one single reference";
			}
			else if (this.graphInfo.graphStatus == IConfiguredEntity.GraphStatus.Shared) {
				refTextOut += "\n   the graph is shared among references";
			}
			else if (this.graphInfo.graphStatus == IConfiguredEntity.GraphStatus.SharedPrimary) {
				// SharedPrimary prints the same line as Shared, and a status matching none of the
				// four branches adds nothing.
				refTextOut += "\n   the graph is shared among references";
			}
			else if (this.graphInfo.graphStatus == IConfiguredEntity.GraphStatus.Error) {
				refTextOut += "\n   error getting the graph status";
			}
			
			if (this.graphInfo.graphAllocation == IConfiguredEntity.GraphAllocation.NotApplicable) {
				refTextOut += "\n   there is no scope yet, so no allocation can be done";
				scopeSet = false;
			}
			else if (this.graphInfo.graphAllocation == IConfiguredEntity.GraphAllocation.None) {
				refTextOut += "\n   there is a scope, but no allocation has been done yet";
			}
			else if (this.graphInfo.graphAllocation == IConfiguredEntity.GraphAllocation.Partially) {
				refTextOut += "\n   partial allocation has been done";
			}
			else if (this.graphInfo.graphAllocation == IConfiguredEntity.GraphAllocation.Fully) {
				refTextOut += "\n   full allocation has been done";
			}
			else if (this.graphInfo.graphAllocation == IConfiguredEntity.GraphAllocation.Error) {
				refTextOut += "\n   error getting the allocation status";
			}
			
		
		}
		else {
			refTextOut +="\n   no information available about the graph";
		}
		 
		
		if ( (this.xRevGraphFrozenFilter != null) && (!this.xRevGraphFrozenFilter.isEmpty() )) {
			refTextOut += "\n   frozen filter compiled form : "+this.xRevGraphFrozenFilter;
		}
		if ( (this.xRevGraphNodeIndexPolicy != null) && (!this.xRevGraphNodeIndexPolicy.isEmpty() )) {
			refTextOut += "\n   Node Index computation policy : "+this.xRevGraphNodeIndexPolicy;
		}
		
		
		// Scope lines need both maps non-empty; a scope key missing from modelData prints as
		// "null", since string concatenation turns a null into that text.
		if ((this.scope != null) && (this.scope.size() > 0) && (this.modelData != null) && (this.modelData.size()> 0)) {
			for (String scopeVers : this.scope.keySet()) {
				refTextOut +=  "\n   scope to " + this.modelData.get(scopeVers);
				
			}
		}
		else {
			if (scopeSet) {
				refTextOut += "\n   no scope for this graph";
			}
		}
		
		if ( (this.setOfElts!= null) && (this.setOfElts.size() > 0)) {
			refTextOut += "\n";
			for ( String elt : this.setOfElts) {
				refTextOut +=  "\n   xRevision : "+ this.eltsData.get(elt);
				Set<String> availVals = this.AvailableVariantValues.get(elt);
				// Allocated values go on one line, each preceded by two spaces; a key absent from
				// variantValuesData prints as "null".
				if ( (availVals != null) && (availVals.size() > 0) && (this.variantValuesData != null) && (this.variantValuesData.size() > 0)) {
					refTextOut +=  "\n      allocated to :";
					for (String availVal : availVals) {
						refTextOut += "  " + this.variantValuesData.get(availVal);
					}
				}
			}
		}
		
		return refTextOut;
	}

	

	public String displayCSV() {
		return "";
	}
	

	public JsonObjectBuilder displayJson() {
		return Json.createObjectBuilder();
	}
	


}
