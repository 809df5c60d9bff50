package com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.InWebService;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;

import java.util.List;

/**
 * Class that defines the inputs of dettachContext web service
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InDettachContext extends InWebService {

    /**
     * Version of the configurable.
     */

    @NotNull
    public String version;

    /**
     * PID of the context.
     */
    @NotNull
    public String contextPID;

    /**
     * Object that should be filtered.
     */
    @NotNull
    public ExportedConfigurable configurable;

    /**
     * Filterables of the configurable.
     */
    public List<IOFilterable> filterables;

}
