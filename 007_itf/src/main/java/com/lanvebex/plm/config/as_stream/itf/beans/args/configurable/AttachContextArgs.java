/*
 * Collects the arguments for attaching a context: version, context PID and context type are fixed
 * by the constructor, while criteria, a configurable and a model PID are added later through
 * mutators. The constructor starts criteria as an empty set and both optionals as empty, so none
 * of those getters returns null.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.args.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Class containing the informations needed for attaching more contexts.
 */
public class AttachContextArgs {

    private String version;
    private String contextPID;
    private ContextType contextType;
    private Set<Criterion> enableCriteria;
    private Optional<String> modelPIDForModelVersionAsCtxt;
    private Optional<IConfigurable> configurable;

    public AttachContextArgs(String version, String contextPId, ContextType contextType) {
        this.version = version;
        this.contextPID = contextPId;
        this.contextType = contextType;
        this.configurable = Optional.empty();
        this.enableCriteria = new HashSet<Criterion>();
        this.modelPIDForModelVersionAsCtxt = Optional.empty();
    }

    /**
     * Merges into the existing set rather than replacing it, so repeated calls accumulate criteria
     * and duplicates collapse; a null argument makes addAll throw NullPointerException.
     */
    public void addEnableCriteria(Set<Criterion> enableCriteria) {
        this.enableCriteria.addAll(enableCriteria);
    }

    /**
     * Optional.of throws NullPointerException on null, so a configurable can be set but not
     * cleared.
     */
    public void setConfigurable(IConfigurable aConfigurable) {
        this.configurable = Optional.of(aConfigurable);
    }
    
    /**
     * Unlike setConfigurable, ofNullable accepts null, which resets the model PID to empty.
     */
    public void setModelPIDForMVAsContext(String aModelPID) {
        this.modelPIDForModelVersionAsCtxt = Optional.ofNullable(aModelPID);
    }

    public String getVersion() {
        return version;
    }

    public String getContextPID() {
        return contextPID;
    }

    public ContextType getContextType() {
        return contextType;
    }

    /**
     * Read-only view, so changes must go through addEnableCriteria; later additions still show
     * through it.
     */
    public Set<Criterion> getEnableCriteria() {
        return Collections.unmodifiableSet(enableCriteria);
    }

    public Optional<IConfigurable> getConfigurable() {
        return configurable;
    }

    public Optional<String> getModelPIDForModelVersionAsCtxt() {
        return this.modelPIDForModelVersionAsCtxt;
    }

}
