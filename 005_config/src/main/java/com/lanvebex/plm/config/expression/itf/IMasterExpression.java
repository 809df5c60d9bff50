package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonObjectBuilder;

import java.util.List;

import matrix.db.Context;

/**
 * Interface exposed by a EBOM object having some expression data (e.g. Rule or Applicability)
 * 
 */
public interface IMasterExpression {

	/**
	 * @deprecated
	 * Returns the expression formatted in the desired format
	 * 
	 * @param ctx
	 *            the user context
	 * @param resultType
	 *            the format of the the expression to fetch i.e. XML or JSON
	 * @return the current live expression or in edition if any.
	 * @throws CfgException
	 * 
	 */
	@Deprecated
	public String getExpression (Context ctx, EnumTypeExpr resultType) throws CfgException;
	
	/**
	 * Returns the expression formatted in the desired format, for the given domain
	 * 
	 * @param ctx
	 *            the user context
	 * @param domain
	 *            the requested domain e.g. SystemInCase, SystemInStrategy
	 * @param format
	 *            the format of the the expression to fetch e.g. XML
	 * @return the requested expression in a string
	 * @throws CfgException
	 */
	public String getExpression (Context ctx, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr format) throws CfgException;

	/**
	 * Returns the information about the current expression of the object :
	 * the string representation of the expression 
	 * and the Description
	 * 
	 * @param ctx
	 *            the user context
	 * @param autoformat
	 *            the format of the the expression to fetch e.g. XML, XSLTransformed or JSON
	 * @param removeTechnicalsExpression
	 *            Indicates if this information will be stored into database
	 * @return a string containing the expression and description
	 * @throws CfgException
	 */
	public String getExpressionAndDescription (Context ctx, EnumTypeExpr autoformat, boolean removeTechnicalsExpression) throws CfgException;

	/**
	 * Format the expression in a JSON format for the Web UI
	 * 
	 * @param ctx
	 *            the user context
	 * @param domain
	 *            the requested domain e.g. SystemInCase, SystemInStrategy
	 * @return a JSON object builder
	 * @throws CfgException
	 */
	public JsonObjectBuilder getExpressionAsJson (Context ctx, IConfigExpressionServices.CfgDomain domain) throws CfgException;

	/**
     * set the expression for the Filterable or the ApplicabilityExpression
     * 
     */
	@Deprecated
	public boolean setExpression (Context ctx, String encodedExpression) throws CfgException;

	/**
	 * Gets the list of attached models
	 * 
	 * @return list of Physical id of models the expression has been bound to
	 * @throws CfgException 
	 */
	public List<String> getAttachedModels(Context ctx) throws CfgException;

	/**
	 * Gets the expression context
	 * 
	 * @return the expression context
	 */
	public IConfigExpressionServices.ExpressionContext getExpressionContext(Context ctx) throws CfgException;
	
	/**
     * set the expression for the Domain given or the previous expression
     * 
     */
	public boolean setExpressions (Context ctx, IConfigExpressionServices.CfgExpressionDomain[] encodedExpressions) throws CfgException;
	
	/**
	 * Gets the evolution bounds of the expression
	 * 
	 * @param context
	 * @param previous
	 * @return the evolution bounds
	 * @throws Exception
	 */
	public IConfigExpressionServices.CfgEvolutionBounds getExpressionBoundsForEvolution(Context context, boolean previous) throws Exception;

}
