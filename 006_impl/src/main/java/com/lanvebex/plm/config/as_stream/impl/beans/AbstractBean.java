package com.lanvebex.plm.config.as_stream.impl.beans;

/**
 * Superclass for all AS Stream Expression Evaluator beans
 * 
 */
public abstract class AbstractBean {
    /**
     * Version string fixed at construction; Configurable compares it against incoming arguments
     * when attaching more contexts.
     */
    protected String version;

    /**
     * Base constructor for all beans.
     */
    public AbstractBean(String version) {
        this.version = version;
    }
}
