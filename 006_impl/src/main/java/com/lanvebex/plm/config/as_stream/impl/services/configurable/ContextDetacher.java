/*
 * Detaches one context PID from a configurable after two checks: the caller's version must match
 * the configurable's, and no filterable may use that PID in its effectivity. The single PID is
 * wrapped in a set because both the usage check and the configurable's detach call take a set. The
 * result carries the updated configurable, or is empty when the detach reports that no context is
 * left.
 */
package com.lanvebex.plm.config.as_stream.impl.services.configurable;

import com.lanvebex.plm.config.as_stream.impl.services.UtilServices;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.DetachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.configurable.DetachContextResults;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.as_stream.itf.services.configurable.IContextDetacher;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

// We remove a context from a configurable
// To do it, we need to check if at least one filterable has used the given context in its effectivity. In this case we refuse the detach
public class ContextDetacher implements IContextDetacher {

	private static final String LOGGER = "CfgExprAsStreamModeler";

	public DetachContextResults detachContext(DetachContextArgs args) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "detachContext");

		Set<String> contextPIDs = new HashSet<>();
		contextPIDs.add(args.getContextPID());
		IConfigurable configurable = args.getConfigurable();
		ConfigTrace.Trace(LOGGER, "Configurable loaded: " + configurable);

		try {
			// A version mismatch aborts before any filterable is scanned or any context removed,
			// and the trace is closed before the exception propagates.
			UtilServices.checkVersion(configurable.getVersion(), args.getVersion());
		} catch (CfgException e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Runs before the detach, so a refused operation leaves the configurable's attached
		// contexts untouched.
		checkFilterablesEffectivities(contextPIDs, configurable);

		// A false return from detachContextPIDs is taken to mean that no context remains attached,
		// so the result below carries an empty Optional.
		boolean mustDeleteTheConfigurable = !configurable.detachContextPIDs(contextPIDs);

		DetachContextResults res = null;
		if (mustDeleteTheConfigurable) {
			// Note: we do not delete the modeler object here
			ConfigTrace.Trace(LOGGER, "We must delete the Configurable because it has no more contexts attached");
			res = new DetachContextResults(Optional.empty());
		} else {
			ConfigTrace.Trace(LOGGER, "Configurable updated: " + configurable);
			res = new DetachContextResults(Optional.of(configurable));
		}
		ConfigTrace.TraceOut(LOGGER);
		return res;
	}

	/**
	 * Scans every expression couple of every filterable and throws at the first couple whose
	 * variant expression's ordered dictionary list contains one of the PIDs. The error names that
	 * couple's own context PID, and the trace is closed before throwing. A configurable without
	 * filterables passes.
	 */
	private void checkFilterablesEffectivities(Set<String> contextPIDs, IConfigurable configurable)
			throws CfgException {

		for (IFilterable filterable : configurable.getFilterables()) {
			for (IExpressionCouple couple : filterable.getEffectivity().getExpressionCouples()) {
				List<String> dictionnaryIDs = couple.getVariantExpression().getOrderedListOfDictionaries();
				boolean isContainedByDictionary = dictionnaryIDs.stream()
						.anyMatch(dictionary -> contextPIDs.contains(dictionary));
				if (isContainedByDictionary) {
					String contextPID = couple.getContextPID();
					ConfigTrace.Trace(LOGGER,
							"At least one filterable has an effectivity with the context PID: " + contextPID
									+ " that we want to detach. We refuse the detach context operation");
					ConfigTrace.TraceOut(LOGGER);
					throw CfgExceptionAsStreamBuilder.buildErrorFilterableUsingContextException(contextPID);
				}
			}
		}
	}
}
