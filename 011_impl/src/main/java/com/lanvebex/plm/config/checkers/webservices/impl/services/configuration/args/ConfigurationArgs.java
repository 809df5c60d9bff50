/*
 * Holds the arguments for a configuration check: the builder reads an operation mode and a list of
 * PID strings from a JSON request object, and build() passes the filled builder to the shared
 * DefaultCheckerArgs constructor.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.configuration.args;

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
 * Parameters used by Configuration Checker
 */
public class ConfigurationArgs extends DefaultCheckerArgs<ConfigurationArgs> {

	private ConfigurationArgs(Builder builder) {
		super(builder);
	}

	public static class Builder extends DefaultCheckerArgs.Builder<ConfigurationArgs, Builder> {


		@Override
		public Builder fromJsonObject(JsonObject jsonInput) throws CfgException {
			// Reads the operation mode key and maps its string to a CfgToolMode constant; the cast
			// narrows the utility's result to that enum.
			this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonInput, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null );
			// Takes the JSON array of strings under the PIDS key and unwraps each JsonString to a
			// plain String, keeping array order and duplicates: for example, ["a","b","a"] becomes
			// a three-element list.
			this.pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray(jsonInput, CheckersInputKeysEnum.PIDS.getName(), true, JsonValue.ValueType.STRING)
						.getValuesAs(JsonString.class).stream()
						.map(JsonString::getString)
						.collect(Collectors.toList());
			return this;
		}

		@Override
		public ConfigurationArgs build() {
			return new ConfigurationArgs(this);
		}
		
	}

}
