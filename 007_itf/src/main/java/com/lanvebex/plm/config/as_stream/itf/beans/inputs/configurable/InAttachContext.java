package com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.InWebService;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;

import java.util.Set;

/**
 * Class that defines the inputs of attachContext web service
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InAttachContext extends InWebService {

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
     * PID of the model, used when a model version is the context.
     */
    public String modelPIDForMVAsContext;

    /**
     * Context of the object
     */
    @NotNull
    public ContextType contextType;

    /**
     * Criteria to enable on the context.
     */
    public Set<Criterion> enableCriteria;

    /**
     * Object that should be filtered.
     */
    public ExportedConfigurable configurable;

}
