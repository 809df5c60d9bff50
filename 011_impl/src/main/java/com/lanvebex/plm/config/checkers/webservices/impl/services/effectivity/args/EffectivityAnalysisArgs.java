/*
 * Holds the arguments for the effectivity analysis checker, read from the JSON body. These are an
 * operation mode and a PID list, with no fields beyond those of DefaultCheckerArgs.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.effectivity.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.services.DefaultCheckerArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.stream.Collectors;

/**
 * Parameters used by Effectivity Analysis Checker
 */
public class EffectivityAnalysisArgs extends DefaultCheckerArgs<EffectivityAnalysisArgs> {

	private EffectivityAnalysisArgs(Builder builder) {
		super(builder);
	}

	public static class Builder extends DefaultCheckerArgs.Builder<EffectivityAnalysisArgs, Builder> {


		@Override
		public Builder fromJsonObject(JsonObject jsonInput) throws CfgException {

			// Parses the same way as the other checker args: the mode string is mapped to a
			// CfgToolMode constant.
			this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonInput, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null );
			// Each array element must be a JSON string; the values are unwrapped to Java strings
			// in array order.
			this.pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray(jsonInput, CheckersInputKeysEnum.PIDS.getName(), true, JsonValue.ValueType.STRING)
						.getValuesAs(JsonString.class).stream()
						.map(JsonString::getString)
						.collect(Collectors.toList());

			return this;
		}

		@Override
		public EffectivityAnalysisArgs build() {
			return new EffectivityAnalysisArgs(this);
		}
		
	}

}
