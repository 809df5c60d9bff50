/*
 * Returns a configurable with the argument's contexts attached, either by extending the
 * configurable the arguments already carry or by building a new one from the arguments.
 * attachContext wraps the work in trace in and out calls and rethrows any CfgException only after
 * closing the trace.
 */
package com.lanvebex.plm.config.as_stream.impl.services.configurable;

import com.lanvebex.plm.config.as_stream.impl.beans.configurable.Configurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.configurable.AttachContextResults;
import com.lanvebex.plm.config.as_stream.itf.services.configurable.IContextAttacher;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.Objects;
import java.util.Optional;

public class ContextAttacher implements IContextAttacher {

	private static final String LOGGER = "CfgExprAsStreamModeler";

	public AttachContextResults attachContext(AttachContextArgs args) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "attachContext");
		Objects.requireNonNull(args);
		IConfigurable configurable = null;
		try {
			Optional<IConfigurable> configurableOpt = args.getConfigurable();
			// An existing configurable is changed in place and returned as is; a new one is built
			// only when none is supplied.
			if (configurableOpt.isPresent()) {
				configurable = attachMoreContexts(args, configurableOpt);
			} else {
				configurable = createConfigurable(args);
			}
		} catch (CfgException e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
		return new AttachContextResults(configurable);
	}

	private IConfigurable createConfigurable(AttachContextArgs args) throws CfgException {
		return Configurable.create(args);
	}

	private IConfigurable attachMoreContexts(AttachContextArgs args, Optional<IConfigurable> configurableOpt)
			throws CfgException {

		IConfigurable configurable = configurableOpt.get();

		ConfigTrace.Trace(LOGGER, "Configurable loaded: " + configurable);

		configurable.attachMoreContexts(args);

		return configurable;
	}
}
