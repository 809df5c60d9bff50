/*
 * Implements the private filterable-expression interface on top of ConfigEngineExpression, which
 * receives the context and holder object from the constructor. Every query method here returns
 * null, createExtensionInterface and setExpressions return false, and updateCompiledForm and
 * applyOperation return without acting. The two domain-aware getExpression overloads and
 * setExpressions wrap their body in a matching ConfigTrace TraceIn and TraceOut pair under the
 * "MasterExpression" label. The class declares no fields of its own.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

import matrix.db.Context;

public class FilterableExpression extends ConfigEngineExpression implements IConfigPrivateFilterableExpression {

	/**
	 * Both arguments go to the ConfigEngineExpression constructor unchanged; nothing else is set
	 * up here.
	 */
	public FilterableExpression(Context ctx, HolderObjExpression objexpression) {
		super(ctx, objexpression);
	}
	
	/**
	 * Reports false without reading the context.
	 */
	@Override
	protected boolean createExtensionInterface(Context context) throws CfgException {
		return false;
	}

	@Override
	public List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context ctx) throws CfgException {
		
		return null;
	}

	@Override
	public List<String> getAttachedModels(Context ctx) throws CfgException {
		
		return null;
	}

	@Override
	public void updateCompiledForm(Context ctx) throws CfgException {
		
	}

	@Override
	public String getExpression(Context ctx, EnumTypeExpr objtypexpr) throws CfgException {
		 
		return null;
	}

	/**
	 * Special getExpression method for the master expression (if applicable).
	 */
	public String getExpression(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr type) throws CfgException{
		// TraceIn and TraceOut share one label, so the trace shows a matching entry and exit for
		// this call; the result is the null held in retour.
		ConfigTrace.TraceIn("MasterExpression","getExpression");
		
		String retour = null;

		ConfigTrace.TraceOut("MasterExpression");
		return retour;
	}
	
	/**
	 * Same shape as the three-argument overload: view, updateBinaries and updateDomainAndView are
	 * not read, and the result is null.
	 */
	public String getExpression(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr objtypexpr,
			IConfigExpressionServices.CfgExpressionView view, boolean updateBinaries, boolean updateDomainAndView)
					throws CfgException {
		
		ConfigTrace.TraceIn("MasterExpression","getExpression");
		String retour = null;
	

		ConfigTrace.TraceOut("MasterExpression");
		return retour;
	}

	@Override
	protected IConfigExpressionServices.ExpressionCfgData computeExpressionConfigData(Context ctx, String cacheName)
			throws CfgException {
		
		return null;
	}


	@Override
	public boolean setExpressions(Context ctx, IConfigExpressionServices.CfgExpressionDomain[] expressions)
			throws CfgException {
		// Traced as "setExpression", apart from the getExpression calls; the expressions array is
		// not read and false comes back.
		ConfigTrace.TraceIn("MasterExpression","setExpression");
		boolean returnCfg = false;
		
		
		ConfigTrace.TraceOut("MasterExpression");
		return returnCfg;
	}


	public String getProjectedExpression(Context ctx, EnumTypeExpr objtypexpr) throws CfgException {
		return null;
	}


	@Override
	public IConfigExpressionServices.ExpressionContext getExpressionContext(Context ctx) throws CfgException {
		
		
		return null;
	}

	/**
	 * Callers must handle the declared checked Exception, though the empty body throws none.
	 */
	public void applyOperation(Context ctx, IFilterableExpression.CfgOperationType op, IConfigOperand operand) throws Exception {
		
	}

	@Override
	public IConfigExpressionServices.ExpressionCfgData getBinaries(Context ctx) throws CfgException {
		
		return null;
	}

	@Override
	public List<List<IConfigPrivateExpression.CfgOperation>> getSourceOperationsStack(Context ctx) throws CfgException {
		
		return null;
	}

	@Override
	public IConfiguredEntity getConfiguredOwner(Context ctx) throws CfgException {
		
		return null;
	}
}
