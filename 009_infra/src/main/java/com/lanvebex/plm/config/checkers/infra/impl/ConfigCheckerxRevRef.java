/*
 * Holds one reference's identity and two flags and renders them as indented report text.
 * configurable starts true and primary false, so display() adds a remark only for a flag a caller
 * has changed.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class ConfigCheckerxRevRef {
	public String physicalID = null;
	public String type = null;
	public String name = null;;
	public String revision = null;;
	public boolean configurable = true;
	public boolean primary = false;

	

	



	public String display() {
		String refTextOut = "   Reference : " + this.name+" "+this.revision+" "+this.type+" ("+this.physicalID+")";
		if (! this.configurable) {
			refTextOut += " is not configurable, no graph associated";
		}
		if (this.primary ) {
			refTextOut += "\n      is the primary reference of the attached graph";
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
