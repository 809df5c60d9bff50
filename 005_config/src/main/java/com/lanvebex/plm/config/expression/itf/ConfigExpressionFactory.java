/*
 * Builds the modeler object for a rule or applicability expression by reflection, so that the
 * implementation classes are only named as strings here. The holder is first wrapped in a
 * holder-expression object: the business-object wrapper when the holder is a BusinessObject, and
 * otherwise the relationship wrapper. The named modeler class is then built from the context and
 * that wrapper. Any reflection failure is rethrown as a CfgException tagged
 * ErrorInitializingModeler.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.Relationship;

/**
 * This class is used to create the right modeler object instances for either rule expression or applicability expression based on the name of the business
 * type
 * 
 */
public abstract class ConfigExpressionFactory {

	private static final String	IMPL_PACKAGE				= "com.lanvebex.plm.config.expression.impl";
	private static final String	IMPL_PACKAGE_BASE			= "com.lanvebex.plm.config.baseentity.impl";

	private static final String	IMPL_CLASS_RULE_EXPRESSION					= "RuleExpression";
	private static final String	IMPL_CLASS_APPLICABILITY_EXPRESSION			= "ApplicabilityExpression";
	private static final String	IMPL_CLASS_HOLDER_OBJ_EXPRESSION			= "HolderObjExpression";
	private static final String	IMPL_CLASS_HOLDER_BUS_EXPRESSION			= "HolderBusExpression";
	private static final String	IMPL_CLASS_HOLDER_REL_EXPRESSION			= "HolderRelationShipExpression";

	/**
	 * The created modeler is cast to IRuleExpression outside the try block, so a RuleExpression
	 * class that did not implement it would raise an uncaught ClassCastException.
	 */
	public static IRuleExpression initRuleExpression (Context ctx, BusinessObject holder) throws CfgException {
		return (IRuleExpression) initMasterExpressionSubClass(ctx, holder, IMPL_CLASS_RULE_EXPRESSION);
	}
	
	public static IApplicabilityExpression initApplicabilityExpression (Context ctx, BusinessObject holder) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "initApplicabilityExpression");
		IApplicabilityExpression returnValue = (IApplicabilityExpression) initMasterExpressionSubClass(ctx, holder, IMPL_CLASS_APPLICABILITY_EXPRESSION);
		ConfigTrace.TraceOut("MasterExpression");
		return returnValue;
	}
	
	/**
	 * className is a simple name resolved against IMPL_PACKAGE, so "RuleExpression" loads
	 * com.lanvebex.plm.config.expression.impl.RuleExpression.
	 */
	private static IMasterExpression initMasterExpressionSubClass (Context ctx, ErrorObject<?> holder, String className) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "initMasterExpressionSubClass");
		ConfigTrace.Trace("MasterExpression", "className : " + className);
		IMasterExpression modeler = null;

		try {
			Object holderObj = null;
			if (holder instanceof BusinessObject) {
				Class<?> holderBusClass = Class.forName(IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_BUS_EXPRESSION);
				ConfigTrace.Trace("MasterExpression", "holderBusClass : " + IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_BUS_EXPRESSION);
				Constructor<?> holderBusConstr = holderBusClass.getConstructor(Context.class, BusinessObject.class);
				holderObj = holderBusConstr.newInstance(ctx, holder);
			} else {
				Class<?> holderRelClass = Class.forName(IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_REL_EXPRESSION);
				ConfigTrace.Trace("MasterExpression", "holderRelClass : " + IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_REL_EXPRESSION);
				Constructor<?> holderRelConstr = holderRelClass.getConstructor(Context.class, Relationship.class);
				holderObj = holderRelConstr.newInstance(ctx, holder);
			}

			Class<?> masterExprSubClass = Class.forName(IMPL_PACKAGE + "." + className);
			Class<?> holderObjClass = Class.forName(IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_OBJ_EXPRESSION);
			ConfigTrace.Trace("MasterExpression", "masterExprSubClass : " + IMPL_PACKAGE + "." + className);
			ConfigTrace.Trace("MasterExpression", "holderObjClass     : " + IMPL_PACKAGE_BASE + "." + IMPL_CLASS_HOLDER_OBJ_EXPRESSION);

			// getConstructor matches public constructors by exact declared parameter types, so the
			// modeler must declare its second parameter as the HolderObjExpression type itself,
			// not one of the wrapper classes built above.
			Constructor<?> ctor = masterExprSubClass.getConstructor(Context.class, holderObjClass);
			modeler = (IMasterExpression) ctor.newInstance(ctx, holderObj);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// The causing exception is kept, so the reflection error stays visible in the
			// CfgException.
			throw new CfgException(e, EnumCfgException.ErrorInitializingModeler, "Unable to instatiate modeler for bus " + holder.getName());
		}

		ConfigTrace.TraceOut("MasterExpression");
		return modeler;
	}

}
