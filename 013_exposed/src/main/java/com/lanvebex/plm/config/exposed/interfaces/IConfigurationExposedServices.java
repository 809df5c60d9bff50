package com.lanvebex.plm.config.exposed.interfaces;

import matrix.db.Context;

/**
 * Public interface methods for Exposed Services.
 *
 */

public interface IConfigurationExposedServices {

	/**
	 * 
	 * Compiles effectivity expression not optimal in current view and returns the
	 * compiled binary expression.
	 * 
	 * @param iContext
	 *          Designates the user context parameter
	 * @param ipInstPid
	 *          Designates the Physical Id of the instance to roll-up - cannot be null
	 * @param attrExpr
	 *          The name of AttrExpressionEffectivity to export (EffectivityCurrentView,
	 *          EffectivityProjectedView, optAttributeExpressionEffectivityForVariantView)
	 * @return This returns the Binary expression or a status to indicate that the
	 *         roll-up have failed
	 * @throws Exception
	 *           if the Instance PID is invalid
	 */
	public String getCompiledFilterBinary(Context iContext, String ipInstPid, String attrExpr) throws Exception;
}
