/*
 * Holds the per-instance result of the effectivity scan in public fields that the checker sets
 * directly. getTXTOutput renders a readable summary that depends on these flags.
 * getEvolutionOutput and getVariantOutput give "PID-Evolution-XML" or "PID-Variant-XML" lines only
 * for plain effectivities. CSV output is empty and JSON output is unsupported.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.JsonObject;

/**
 * Class to store the information of a Checker tool
 *
 */
public class RecoveryOutputObject implements IConfigCheckerOutputData {

	public String InstancePID = null;
	public String XMLEvolution = null;
	public String XMLVariant = null;
	public boolean hasEffectivity = false;
	public boolean isControlledByCA = false;
	public boolean isEngineeringActivation = false;
	/**
	 * When true it overrides every other flag in the text output, and the message is not printed.
	 */
	public boolean setEffectivityError = false;
	/**
	 * Starts as OK; any other status sends the object to the corrupted list.
	 */
	public CfgObjectStatus status = CfgObjectStatus.CFG_STATUS_OK;
	public String message = null;
	
	@Override
	public CfgObjectStatus getStatus() {
		return status;
	}

	


	@Override
	public String getCSVColumnsTitle() {
		return "";
	}

	@Override
	public String getCSVOutput() {
		return "";
	}

	@Override
	public String getTXTOutput() {
		String lOutput = "Instance : " + InstancePID + "\n";
		if (setEffectivityError)
			lOutput += "   Error setting the effectivity\n";
		else {
			if (hasEffectivity) {
				// Engineering Activation hides the expression lines and the Change Action line.
				if (isEngineeringActivation)
					lOutput += "   has Engineering Activation effectivity\n";
				else {
					lOutput += "   has an effectivity\n";
					if (XMLEvolution != null && ! XMLEvolution.isEmpty())
						lOutput += "   evolution expression : " + XMLEvolution + "\n";
					else
						lOutput += "   no evolution expression\n";
					if (XMLVariant != null && ! XMLVariant.isEmpty())
						lOutput += "   variant expression   : " + XMLVariant + "\n";
					else
						lOutput += "   no variant expression\n";
					if (isControlledByCA)
						lOutput += "   is controlled by a Change Action\n";
				}
			} else
				lOutput += "   does not have effectivity\n";
			// The message is printed whether or not the instance has an effectivity.
			if (message != null)
				lOutput += "   information           : " + message + "\n";
		}
		return lOutput;
	}
	
	public String getEvolutionOutput() {
		// Returns null for Change Action or Engineering Activation instances or an empty
		// expression; otherwise, for example, "P1-Evolution-" followed by the XML.
		if (hasEffectivity && ! isControlledByCA && !isEngineeringActivation && XMLEvolution != null && !XMLEvolution.isEmpty())
			return InstancePID + "-Evolution-" + XMLEvolution;
		else
			return null;
	}


	public String getVariantOutput() {
		// Uses the same conditions as getEvolutionOutput, applied to the variant expression.
		if (hasEffectivity && ! isControlledByCA && !isEngineeringActivation && XMLVariant != null && !XMLVariant.isEmpty())
			return InstancePID + "-Variant-" + XMLVariant;
		else
			return null;
	}

	@Override
	public JsonObject getJsonOutput() {
		// JSON output is not offered, and callers get UnsupportedOperationException.
		throw new UnsupportedOperationException("Unimplemented method 'getJsonOutput'");
	}

}
