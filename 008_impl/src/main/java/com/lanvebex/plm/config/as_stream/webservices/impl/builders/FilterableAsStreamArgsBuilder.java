package com.lanvebex.plm.config.as_stream.webservices.impl.builders;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.GetExpressionsArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs.ExpressionType;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.UnsetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InGetExpressions;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InSetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InUnsetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;
import com.lanvebex.plm.config.as_stream.webservices.impl.parsers.JsonBeanParser;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;
import java.util.Map;

/**
 * 
 * Builder of filterable services arguments from web services arguments.
 *
 */
public class FilterableAsStreamArgsBuilder {
	
	/**
	 * Builds {@link SetExpressionArgs} from {@link InSetExpression} for variant expression. 
	 *
	 * @param inputs 
	 * 		the {@link InSetExpression}.
	 * @return 
	 * 		The {@link SetExpressionArgs} for a variant expression.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static SetExpressionArgs buildSetVariantArgs(InSetExpression inputs) throws CfgException, IllegalAccessException{
		// Variant and evolution share one builder; only the ExpressionType passed along differs.
		return buildSetExpressionArgs(inputs, ExpressionType.VARIANT);
	}
	
	/**
	 * Builds {@link SetExpressionArgs} from {@link InSetExpression} for evolution expression.
	 *
	 * @param inputs 
	 * 		the {@link InSetExpression}.
	 * @return 
	 * 		The {@link SetExpressionArgs} for an evolution expression.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static SetExpressionArgs buildSetEvolutionArgs(InSetExpression inputs)throws CfgException, IllegalAccessException{
		return buildSetExpressionArgs(inputs, ExpressionType.EVOLUTION);
	}
	
	/**
	 * Builds {@link SetExpressionArgs} from {@link InSetExpression}.
	 *
	 * @param inSetExpression 
	 * 		the {@link InSetExpression} reference. 
	 * @param expressionType
	 * 		the {@link ExpressionType} describing if the expression will be put as variant or evolution.
	 * @return 
	 * 		the {@link SetExpressionArgs} for the given <code>expressionType</code>.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	private static SetExpressionArgs buildSetExpressionArgs(InSetExpression inSetExpression, ExpressionType expressionType) throws CfgException, IllegalAccessException{
		// Runs before any field is read, so a failing check leaves nothing half-built.
		inSetExpression.checkNotNullInInput();
		
		String version = inSetExpression.version;
		String xmlExpression = inSetExpression.xmlExpression;
		// The configurable must exist before the filterables are parsed, because
		// parseForFilterables takes it as an argument.
		IConfigurable m_configurable	= JsonBeanParser.parseConfigurable(inSetExpression.configurable);
		List<IOFilterable> inFilterables = inSetExpression.filterables;
		// A null filterables list skips parsing; the args are then built from the configurable
		// alone.
		if (inFilterables != null){
			JsonBeanParser.parseForFilterables(inFilterables, m_configurable);
		}
		// As in detach, the filterables list is not handed to the args; only version,
		// configurable, XML expression and type are.
		return new SetExpressionArgs(version, m_configurable, xmlExpression, expressionType); 
	}

	/**
	 * Builds {@link UnsetExpressionArgs} from {@link InUnsetExpression}.
	 *
	 * @param inUnsetExpression 
	 * 		the {@link InUnsetExpression}.
	 * @return 
	 * 		the {@link UnsetExpressionArgs} built from the input.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static UnsetExpressionArgs buildUnsetExpressionArgs(InUnsetExpression inUnsetExpression) throws CfgException, IllegalAccessException{
		inUnsetExpression.checkNotNullInInput();
		String version = inUnsetExpression.version;
		IConfigurable m_configurable	= JsonBeanParser.parseConfigurable(inUnsetExpression.configurable);
		// The filterables list goes to the parser as it is, with no null guard as in the set
		// builder.
		JsonBeanParser.parseForFilterables(inUnsetExpression.filterables, m_configurable);
		return new UnsetExpressionArgs(version, m_configurable);
	}

	/** 
	 * Builds {@link GetExpressionsArgs} from {@link InGetExpressions}.
	 *
	 * @param inGetExpressions 
	 * 		the {@link InGetExpressions} reference.
	 * @return 
	 * 		the {@link GetExpressionsArgs} built from the input.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static GetExpressionsArgs buildGetExpressionsArgs(InGetExpressions inGetExpressions) throws CfgException, IllegalAccessException{
		// No version is read for this request, unlike the other builders.
		inGetExpressions.checkNotNullInInput();

		IConfigurable m_configurable	= JsonBeanParser.parseConfigurable(inGetExpressions.configurable);
		IConfigExpressionServices.CfgDomain m_cfgDomain = inGetExpressions.cfgDomain;
		EnumTypeExpr m_typeExpr = inGetExpressions.typeExpr;
		// Here the filterables come back as a map from string key to filterable, and that map is
		// passed to the args next to the configurable.
		Map<String, IFilterable> mapResult = JsonBeanParser.parseForIndexesToFilterables(inGetExpressions.filterables, m_configurable); 
		return new GetExpressionsArgs(m_configurable, mapResult, m_cfgDomain, m_typeExpr);
	}
}
