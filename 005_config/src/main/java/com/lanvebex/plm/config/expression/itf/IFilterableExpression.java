package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.Map;

import matrix.db.Context;

/**
 * Interface of the API exposed to the client (i.e. converged architecture service) for a Filterable expression
 * 
 */
public interface IFilterableExpression extends IMasterExpression {

	/** List of allowed operation */
	public static enum CfgOperationType {
        /** Add Operation */
        Cfg_ADD,
        /** Cut Operation */
        Cfg_CUT,
        /** Extend Operation */
        Cfg_EXTEND }

	/**
	 *  Get the expression of a filterable 
	 */
	public String getProjectedExpression (Context ctx, EnumTypeExpr resultType) throws CfgException;
	
	/**
	 * Gets the expression formatted in the desired format, for the desired domain.
	 * 
	 * @param ctx
	 *            the user context
	 * @param domain
	 *            the requested domain e.g. SystemInCase, SystemInStrategy
	 * @param format
	 *            the format of the expression to fetch e.g. XML
	 * @param view
	 *            the view to display the expression
	 * @param withPartNumber
	 *            should the part number be displayed or the configuration features instead
	 * @param withBlankPresentation
	 *            blank presentation flag
	 * @return the requested expression in a string
	 * @throws CfgException
	 */
	public String getExpression (Context ctx, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr format, IConfigExpressionServices.CfgExpressionView view, boolean withPartNumber, boolean withBlankPresentation) throws CfgException;

	/**
	 * Gets the expression formatted in the desired format, for the desired domain.
	 * 
	 * @param forDisplayOnly
	 *            indicates if the method is doing a real expression transformation or a simple display transformation (e.g. part number replacement)
	 */
	public String getExpression (Context ctx, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr format, IConfigExpressionServices.CfgExpressionView view, boolean withPartNumber, boolean withBlankPresentation, boolean forDisplayOnly)
			throws CfgException;
	
	/**
	 * Gets the expression formatted in the desired format, for the  domain and the desired parameter values.
	 * 
	 * @param ctx
	 *            the user context
	 * @param domain
	 *            the requested domain e.g. SystemInCase, SystemInStrategy
	 * @param format
	 *            the format of the expression to fetch e.g. XML
	 * @param view
	 * 			  the view to display the expression
	 * @param withPartNumber
	 *            should the part number be displayed or the configuration features instead
	 * @param withBlankPresentation
	 *            blank presentation flag
	 * @param contextParameterValues
	 *            list of values of parameters used in the display
	 * @return the requested expression in a string
	 * @throws CfgException
	 */
	public String getExpression (Context ctx, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr format, IConfigExpressionServices.CfgExpressionView view, boolean withPartNumber, boolean withBlankPresentation, Map<String, String> contextParameterValues)
			throws CfgException;

	/**
	 * This method is called to evaluate the content of self with the parameter content filterable, by applying
	 * the operation (i.e. Cut, Add, Extend)
	 * 
	 * @param opType
	 *            Cfg_CUT : self = self / filterable ; Cfg_ADD : self = self + filterable ; Cfg_EXTEND : self = self * filterable
	 * @throws Exception
	 */
	public void applyOperation (Context ctx, CfgOperationType opType, IConfigOperand filterable) throws Exception;

	/**
	 * Returns the list of domains having generated an expression being not null and / or not empty
	 */
	public IConfigExpressionServices.CfgDomain[] getValuatedDomains (Context cxt) throws CfgException;

	/**
     * Returns true if the expression is being decoupled
     * 
     */
	public boolean isDecoupled (Context cxt) throws CfgException;

	/**
	 *  Check if the Filterable's expression is decouplable
	 */
	public boolean isDecouplable (Context cxt) throws CfgException;

	/**
	 *  Check if the Filterable's expression is non-decouplable
	 */
	public boolean isNonDecouplable (Context cxt) throws CfgException;

	/**
	 * Returns the list of domains (from binary field) having generated an expression being not null and / or not empty
	 */
	public IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary (Context context) throws Exception;
}
