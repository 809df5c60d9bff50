// Stand-in for the platform's REST runtime: the base of a modeler application, a JAX-RS Application
// whose resource classes are the ones the modeler lists in getServices().
package com.lanvebex.platform.restServices;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jakarta.ws.rs.core.Application;

public abstract class ModelerBase extends Application
{
    public ModelerBase() {
    }

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return new LinkedHashSet<>(List.of(getServices()));
    }
}
