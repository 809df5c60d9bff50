/*
 * Parses the model checker's request JSON into an argument object. The nested Builder reads the
 * operation mode and the list of PIDs into fields it inherits from DefaultCheckerArgs.Builder, and
 * build() passes the builder to the private constructor, which hands it to the superclass.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.model.args;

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
 * Class for Model Checker Args
 */
public class ModelArgs extends DefaultCheckerArgs<ModelArgs> {

	/**
	 * Model Arguments constructor
	 * 
	 * @param builder with arguments
	 */
	private ModelArgs(Builder builder) {
		super(builder);
	}

	/**
	 * Builder for Model Arguments
	 */
	public static class Builder extends DefaultCheckerArgs.Builder<ModelArgs, Builder> {

		@Override
		public ModelArgs.Builder fromJsonObject(JsonObject jsonObject) throws CfgException {
			// The cast is needed because the helper's declared return type is not the enum; it is
			// given the CfgToolMode class to check the string against.
			operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonObject,
					CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null);
			// Each array element is unwrapped to a plain Java string, keeping the array's order.
			pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray(jsonObject, CheckersInputKeysEnum.PIDS.getName(), true,
					JsonValue.ValueType.STRING).getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList());
			return this;
		}

		@Override
		public ModelArgs build() {
			return new ModelArgs(this);
		}
	}

}
