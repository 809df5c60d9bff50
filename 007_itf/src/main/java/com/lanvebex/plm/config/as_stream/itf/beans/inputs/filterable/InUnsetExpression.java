package com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.InWebService;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InUnsetExpression extends InWebService {

	/**
	 * This version is its own field, separate from the version held inside the configurable.
	 */
	@NotNull
	public String version ;

    /**
     * Specify the set of criterium which are used by the expressions of the list
     */
	@NotNull
    public ExportedConfigurable configurable ;

	/**
	 * In the context of GUID, a filterable is identified by his linked parent and his position index
	 */
	@NotNull
	public List<IOFilterable> filterables ;

}
