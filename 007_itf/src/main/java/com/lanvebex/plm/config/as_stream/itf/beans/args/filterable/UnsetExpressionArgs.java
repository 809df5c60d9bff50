package com.lanvebex.plm.config.as_stream.itf.beans.args.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;

import java.util.Objects;

/**
 * Class containing the informations needed for unsetting a Variant effectivity expression from a version
 */
public class UnsetExpressionArgs {

    /**
     * Version of the configurable. It cannot be null.
     */
    private String version;

    /**
     * Configurable that should be filtered.
     */
    private IConfigurable configurable;

    /**
     * Both arguments are required, and a null throws NullPointerException here. No expression type
     * is taken.
     */
    public UnsetExpressionArgs(String version, IConfigurable configurable) {
        this.version = Objects.requireNonNull(version);
        this.configurable = Objects.requireNonNull(configurable);
    }

    public String getVersion() {
        return version;
    }

    public IConfigurable getConfigurable() {
        return configurable;
    }

}
