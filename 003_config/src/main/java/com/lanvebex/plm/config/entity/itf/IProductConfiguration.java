package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import matrix.db.Attribute;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Every getter here needs a Context, unlike IConfigurationFilter, whose getters take none.
 */
public interface IProductConfiguration {

	/**
	 * Spelled getPhysicalId here but getPhysicalID on IConfigurationFilter and IConfiguredEntity,
	 * so a rename must touch each interface separately.
	 */
	public String getPhysicalId(Context context) throws CfgException;

	/**
	 * Only this getter also declares MatrixException.
	 */
	public String getType(Context context) throws CfgException, MatrixException;

	public String getName(Context context) throws CfgException;

	public Attribute getAttribute(Context context, String attrName) throws CfgException;

	/**
	 * returns the Product Configuration compiled form
	 * 
	 * @param context
	 * @return product configuration compiled form
	 * @throws Exception
	 */
	String getCompiledForm(Context context) throws Exception;

	/**
	 * returns the Product Configuration binary expression
	 * 
	 * @param context
	 * @return product configuration binary expression
	 * @throws Exception
	 */
	String getBinaryExpression(Context context) throws Exception;

	/**
	 * returns the view in which Product Configuration is applying
	 * 
	 * @param context
	 * @return product configuration applying view
	 * @throws Exception
	 */
	ConfigurationConstants.ExpressionView getApplyingView(Context context) throws Exception;

	/**
	 * returns the model criterias of the Product Configuration
	 * 
	 * @param context
	 * @return product configuration list of criteria
	 * @throws Exception
	 */
	String getModelCriteria(Context context) throws Exception;

	/**
	 * returns the filter expression of the Product Configuration
	 * 
	 * @param context
	 * @return product configuration filter expression
	 * @throws Exception
	 */
	String getFilterExpression(Context context) throws Exception;
}
