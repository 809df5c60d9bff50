/*
 * Holds one relationship between two items as strings, with from and to naming its ends, and
 * renders it as a text line, a CSV row or a JSON object builder. Each renderer writes type and
 * physicalID unconditionally, then up to six optional attributes only when each is non-null and
 * non-empty, in a fixed order. The to value is added only when displayTo is true. The CSV row
 * keeps the five-column shape of ConfigCheckerModelElement.displayCSV, with from in the parent
 * column and a blank name column.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

 /**
*  Model link for the checkers  
*/
public class ConfigCheckerModelLink {

	
	public String physicalID = null;
	public String type = null;
	public String from = null;
	public String to = null;
	public String sequenceOrder = null;
	public String evolutionEff = null;
	public String variantEff = null;
	public String compoBinKey = null;
	public String compoBin = null;
	public String confSelStatus =null;
	public boolean continueExpand = true;

	/**
	 * Display.
	 * 
	 * @return the string
	 */
	public String display(boolean displayTo) {

		// Example: type R, physicalID L1 and sequenceOrder 3 give "|----> R (L1,SequenceOrder:3)",
		// followed by " --> X" when displayTo is true and to is X.
		String bufferedString = "|----> " + this.type + " (" + this.physicalID;
		
		if(this.sequenceOrder != null && !this.sequenceOrder.isEmpty()) {
			bufferedString += ",SequenceOrder:" + this.sequenceOrder;
		}
		if(this.evolutionEff != null && !this.evolutionEff.isEmpty()) {
			bufferedString += ",EvolutionEffectivity:" + this.evolutionEff;
		}
		if(this.variantEff != null && !this.variantEff.isEmpty()) {
			bufferedString += ",VariantEffectivity:" + this.variantEff;
		}
		if(this.compoBinKey != null && !this.compoBinKey.isEmpty()) {
			bufferedString += ",CompositionBinaryKey:" + this.compoBinKey;
		}
		if(this.compoBin != null && !this.compoBin.isEmpty()) {
			bufferedString += ",CompositionBinary:" + this.compoBin;
		}
		if(this.confSelStatus != null && !this.confSelStatus.isEmpty()) {
			bufferedString += ",ConfigurationSelectionStatus:" + this.confSelStatus;
		}		
		// The parenthesis closes before the target, so the target sits outside it.
		bufferedString += ")";
		
		if (displayTo) {
			bufferedString += " --> " + this.to;
		}
		return bufferedString;
	}	
	
	/**
	 * Display CSV.
	 * 
	 * @return the string
	 */
	public String displayCSV(boolean displayTo) {
		
		// The fourth column, which holds the name for an element row, is a single space here.
		String bufferedString = this.from + ";" + this.physicalID + ";" + this.type + "; " + ";";
		// isPresent records whether anything has been written to the detail column, so a comma
		// precedes every entry except the first. For example, evolutionEff E and variantEff V give
		// "EvolutionEffectivity:E,VariantEffectivity:V".
		boolean isPresent = false;
		if(this.sequenceOrder != null && !this.sequenceOrder.isEmpty()) {
			bufferedString += "SequenceOrder:" + this.sequenceOrder;
			isPresent = true;
		}
		if(this.evolutionEff != null && !this.evolutionEff.isEmpty()) {
			bufferedString += (isPresent ? "," : "") + "EvolutionEffectivity:" + this.evolutionEff;
			isPresent = true;
		}
		if(this.variantEff != null && !this.variantEff.isEmpty()) {
			bufferedString += (isPresent ? "," : "") + "VariantEffectivity:" + this.variantEff;
			isPresent = true;
		}
		if(this.compoBinKey != null && !this.compoBinKey.isEmpty()) {
			bufferedString += (isPresent ? "," : "") + "CompositionBinaryKey:" + this.compoBinKey;
			isPresent = true;
		}
		if(this.compoBin != null && !this.compoBin.isEmpty()) {
			bufferedString += (isPresent ? "," : "") + "CompositionBinary:" + this.compoBin;
			isPresent = true;
		}
		if(this.confSelStatus != null && !this.confSelStatus.isEmpty()) {
			bufferedString += (isPresent ? "," : "") + "ConfigurationSelectionStatus:" + this.confSelStatus;
			isPresent = true;
		}
		if (displayTo) {
			// The target gets a leading comma only if an attribute came before it; isPresent is
			// not set here.
			bufferedString += (isPresent ? "," : "") + "to:" + this.to;
		}
		// A space is appended whenever none of the six optional attributes was written, whether or
		// not the target was.
		if(!isPresent) {
			bufferedString += " ";		
		}
		return bufferedString;
	}	
	
	/**
	 * Display JSON.
	 * 
	 * @return the JSON object builder
	 */
	public JsonObjectBuilder displayJson(boolean displayTo) {

		JsonObjectBuilder builder = Json.createObjectBuilder();		
		// Because add rejects null values, type and physicalID must be set, and so must to when
		// displayTo is true.
		builder.add(ConfigCheckerOutpuEnum.TYPE.getName(), this.type);		
		builder.add(ConfigCheckerOutpuEnum.PID.getName(), this.physicalID);		
		if(this.sequenceOrder != null && !this.sequenceOrder.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.SEQUENCE_ORDER.getName(), this.sequenceOrder);	
		}
		if(this.evolutionEff != null && !this.evolutionEff.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.EVOLUTION_EFFECTIVITY.getName(), this.evolutionEff);
		}
		if(this.variantEff != null && !this.variantEff.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.VARIANT_EFFECTIVITY.getName(), this.variantEff);
		}
		if(this.compoBinKey != null && !this.compoBinKey.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.COMPOSITION_BINARY_KEY.getName(), this.compoBinKey);
		}
		if(this.compoBin != null && !this.compoBin.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.COMPOSITION_BINARY.getName(), this.compoBin);
		}
		if(this.confSelStatus != null && !this.confSelStatus.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.CONFIGURATION_SELECTION_STATUS.getName(), this.confSelStatus);
		}		
		if (displayTo) {
			builder.add(ConfigCheckerOutpuEnum.TO.getName(), this.to);
		}		
		return builder;

	}
}
