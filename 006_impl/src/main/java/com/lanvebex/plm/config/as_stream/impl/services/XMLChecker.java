/*
 * Validates a stored XML expression against a required criterion before returning it unchanged.
 * checkThenGetXML runs three checks in order: the XML must be non-empty, it must match the
 * criterion's pattern, and the criterion must be enabled on the configurable. The first failure
 * throws a CfgException built for that case. Matching uses whole-string regular expressions on a
 * Type attribute, not XML parsing.
 */
package com.lanvebex.plm.config.as_stream.impl.services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.Set;

public class XMLChecker {
    private static final String LOGGER = "CfgExprAsStreamModeler";
    private String xmlExpression;
    
    public XMLChecker(String xmlExpression) {
        this.xmlExpression = xmlExpression;
    }

    public String checkThenGetXML(Criterion mandatoryCriterion, Set<Criterion> criteriaEnabledOnTheConfigurable) throws CfgException {
        TraceIn(LOGGER, "checkThenGetXML");
        try {
            Trace(LOGGER, "Checking the XML expression: " + this.xmlExpression);
            checkXMLAndConfigurableEnabledCriteria(mandatoryCriterion, criteriaEnabledOnTheConfigurable);
        } catch (CfgException e) {
            TraceOut(LOGGER);
            throw e;
        }
        TraceOut(LOGGER);
        return this.xmlExpression;
    }

    // Checks that the XML is present, contains the mandatory criterion and that the criterion is enabled
	private void checkXMLAndConfigurableEnabledCriteria(Criterion mandatoryCriterion, Set<Criterion> criteriaEnabledOnTheConfigurable)
			throws CfgException {
		TraceIn(LOGGER, "checkXMLAndConfigurableEnabledCriteria");
		if (ConfigUtil.isNullOrEmpty(this.xmlExpression)) {
            Trace(LOGGER, "The XML expression is missing from the input");
            TraceOut(LOGGER);
            throw CfgExceptionAsStreamBuilder
                    .buildErrorXMLExpressionMissingException();
        }
        // Check that the mandatory criterion is present in the XML
        if (!doesXMLContainsCriterion(mandatoryCriterion)) {
            Trace(LOGGER, "The XML that we want to apply does not contain a mandatory criterion: " + mandatoryCriterion);
            TraceOut(LOGGER);
            throw CfgExceptionAsStreamBuilder
                .buildErrorMissingCriterionInXMLException(mandatoryCriterion.name());
        }
        // This check comes last, so an XML missing the criterion is reported as such even when the
        // criterion is also not enabled.
        if (!criteriaEnabledOnTheConfigurable.contains(mandatoryCriterion)) {
            Trace(LOGGER, "The configurable does not have the following criterion enabled: " + mandatoryCriterion);
            TraceOut(LOGGER);
            throw CfgExceptionAsStreamBuilder
            .buildErrorCriteriaNotEnabledException(mandatoryCriterion.name());
        }
        TraceOut(LOGGER);
	}

	private boolean doesXMLContainsCriterion(Criterion mandatoryCriterion) {
	    TraceIn(LOGGER, "doesXMLContainsCriterion");
		boolean isPresent = false;
		// Only VARIANT and MODEL_VERSION have a pattern, so any other criterion is reported as
		// absent. A null criterion makes the switch throw NullPointerException.
		switch(mandatoryCriterion) {
		case VARIANT:
			// matches() must cover the whole string, and the (?s) flag lets (.*) cross line breaks,
			// so XML containing a newline can match. At most one whitespace character is allowed on
			// each side of '=', and either quote style is accepted.
			if (this.xmlExpression.matches("(?s)(.*)Type(\\s?)=(\\s?)[\"']ConfigFeature[\"'](.*)")) {
				isPresent = true;
			}
			break;
		case MODEL_VERSION:
			// Same pattern shape as the VARIANT case, with ProductState as the required Type
			// value.
			if (this.xmlExpression.matches("(?s)(.*)Type(\\s?)=(\\s?)[\"']ProductState[\"'](.*)")) {
				isPresent = true;
			}
			break;
		default:
			break;
		}
		Trace(LOGGER, "The XML does " + (isPresent ? "" : "not ") + "contain the criterion " + mandatoryCriterion);
		TraceOut(LOGGER);
        return isPresent;
	}

}
