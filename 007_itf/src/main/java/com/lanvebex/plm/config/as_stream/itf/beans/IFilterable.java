package com.lanvebex.plm.config.as_stream.itf.beans;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

/**
 * Interface providing access to the bean of a filtered object
 */
public interface IFilterable extends IBeanExportable {
    public String getKey();

    public String getVersion();

    public String getCompiledForm();

    public IEffectivity getEffectivity();

    /**
     * Builds the variant expression data in the form IConfigExpressionServices uses.
     */
    public IConfigExpressionServices.ExpressionCfgData buildVariantExpressionCfgData();

    /**
     * Also exposed on IEffectivity as clean().
     */
    public void cleanEffectivity();

}
