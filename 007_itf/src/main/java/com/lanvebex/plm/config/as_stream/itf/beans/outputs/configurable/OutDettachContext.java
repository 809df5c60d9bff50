/*
 * Output bean returning a blackbox status and the resulting configurable; Jackson skips whichever
 * is null.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutDettachContext {

    /**
     * Written to JSON as status.
     */
    @JsonProperty("status")
	public BlackBoxStatus         blackBoxStatus ;

	public ExportedConfigurable configurable ;

}
