package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;

/**
 * blackBoxStatus below is exchanged under the JSON key "status". It is not part of the toString
 * text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IOFilterable {

    /**
     * Key to retrieve all input/output input.informations sets.
     */
	public String             index ;

	public String              compiledForm ;

	public ExportedFilterable  filterable ;

	/**
     * When a filterable is deleted its blackBoxStatus become "DELETED"
     * When a filterable is qualified as blackboxable its blackBoxStatus become ACTIVABLE (It will have to be activated in a second time according to the evolution variant criteria)
     *
     */
    @JsonProperty("status")
	public BlackBoxStatus     blackBoxStatus ;

	@Override
	public String toString() {
		return "ExportedFilterables [index=" + index + ", compiledForm=" + compiledForm + ", filterable=" + filterable + "]" ;
	}

}
