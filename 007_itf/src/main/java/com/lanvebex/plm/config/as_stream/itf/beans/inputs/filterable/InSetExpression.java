/*
 * Input bean, extending InWebService, carrying a versioned XML expression, its configurable and
 * the filterables it concerns. Only filterables lacks the NotNull marker, so a request may leave
 * that field out.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.InWebService;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InSetExpression extends InWebService {

	@NotNull
	public String version ;

	@NotNull
	public String xmlExpression ;

	/**
	 *Specify the set of criterium which are used by the expression
	 */
	@NotNull
	public ExportedConfigurable configurable ;

	public List<IOFilterable> filterables ;

}
