/*
 * Bundles a version, a context PID and a configurable for detaching a context; all three are fixed
 * at construction and only read afterward.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.args.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;

import java.util.Objects;

/**
 * Class containing the informations needed for detaching a context
 */
public class DetachContextArgs {

    private String     version;
    private String     contextPID;
    private IConfigurable configurable;

    public DetachContextArgs(String version, String contextPID, IConfigurable configurable) {
        this.version = version;
        this.contextPID = contextPID;
        // Fails fast with NullPointerException when no configurable is given, whereas version and
        // context PID may be null.
        this.configurable = Objects.requireNonNull(configurable);
    }

    public String getVersion() {
        return version;
    }

    public String getContextPID() {
        return contextPID;
    }

    public IConfigurable getConfigurable() {
        return configurable;
    }

}
