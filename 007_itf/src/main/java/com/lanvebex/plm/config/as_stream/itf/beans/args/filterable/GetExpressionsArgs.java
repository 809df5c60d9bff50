/*
 * Carries what an expression query needs: the configurable, a map from index strings to its
 * filterables, the configuration domain and the expression type to return. All fields are set once
 * in the constructor, and the map is copied in and handed out read-only.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.args.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class containing the informations needed for getting expressions of a configurable from an AssStream service.
 */
public class GetExpressionsArgs {

    /**
     * the configurable that should be filtered.
     */
    private IConfigurable configurable;

    /**
     * Keyed by index string; the LinkedHashMap copy keeps the source map's iteration order.
     */
    private Map<String, IFilterable> indexesToFilterables;

    private IConfigExpressionServices.CfgDomain domainToGet;

    /**
     * Expression type to return.
     */
    private EnumTypeExpr typeExpressionToUse;

    public GetExpressionsArgs(IConfigurable configurable, Map<String, IFilterable> indexesToFilterables, IConfigExpressionServices.CfgDomain domainToGet, EnumTypeExpr typeExpressionToUse) {
        this.configurable = configurable;
        // Copying decouples this object from later changes to the caller's map; a null map makes
        // the copy throw NullPointerException.
        this.indexesToFilterables = new LinkedHashMap<>(indexesToFilterables);
        this.domainToGet = domainToGet;
        this.typeExpressionToUse = typeExpressionToUse;
    }

    public Map<String, IFilterable> getIndexesToFilterables() {
        // Read-only view over the internal copy, so callers cannot change the index mapping.
        return Collections.unmodifiableMap(indexesToFilterables);
    }

    public IConfigExpressionServices.CfgDomain getDomainToGet() {
        return domainToGet;
    }

    public EnumTypeExpr getTypeExpressionToUse() {
        return typeExpressionToUse;
    }

    public IConfigurable getConfigurable() {
        return configurable;
    }
}
