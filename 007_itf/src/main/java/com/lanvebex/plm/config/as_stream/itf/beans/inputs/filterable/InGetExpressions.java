/*
 * Input bean, extending InWebService, that names a configurable, a CfgDomain, an expression type
 * and the filterables whose expressions are wanted. Every field carries the project's NotNull
 * marker, and Jackson leaves null fields out when writing it.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.InWebService;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InGetExpressions extends InWebService {

	@NotNull
	public ExportedConfigurable configurable ;

	@NotNull
	public IConfigExpressionServices.CfgDomain cfgDomain ;

	@NotNull
	public EnumTypeExpr typeExpr ;

	@NotNull
	public List<IOFilterable> filterables ;

}
