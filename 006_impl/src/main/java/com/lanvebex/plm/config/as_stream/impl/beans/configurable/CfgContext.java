/*
 * Holds a context type and its context PIDs as an ordered set without duplicates, built by one of
 * two static factories: a model-version/variant pair or a caller-given type and PID list.
 */
package com.lanvebex.plm.config.as_stream.impl.beans.configurable;

import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CfgContext {
    private Set<String> contextPIDs;
    private ContextType contextType;

    public static CfgContext createVariantOnlyCfgContext(final String modelVersionPID, final String variantPID) {
        return new CfgContext(modelVersionPID, variantPID);
    }
    public static CfgContext createCfgContext(final ContextType contextType, final List<String> contextPIDs) {
        return new CfgContext(contextType, contextPIDs);
    }

    private CfgContext(final String modelVersionPID, final String variantPID) {
        this.contextType = ContextType.MODEL_VERSION;
        // The type is always MODEL_VERSION; the model PID goes in before the variant PID, and
        // equal PIDs collapse to one entry.
        this.contextPIDs = new LinkedHashSet<>();
        this.contextPIDs.add(modelVersionPID);
        this.contextPIDs.add(variantPID);
    }
    private CfgContext(final ContextType contextType, final List<String> contextPIDs) {
        this.contextType = contextType;
        // Copying into a LinkedHashSet keeps list order and drops repeats, so [a, b, a] becomes
        // {a, b}.
        this.contextPIDs = new LinkedHashSet<>(contextPIDs);
    }
    /**
     * Returns the live set, so callers that add or clear PIDs change this context.
     */
    public Set<String> getContextPIDs() {
        return this.contextPIDs;
    }

    public ContextType getContextType() {
        return this.contextType;
    }
}
