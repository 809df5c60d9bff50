/*
 * Turns a product-specifications-by-PIDs request body into an argument object. fromJsonObject
 * fills the operation mode and PID list fields inherited from DefaultCheckerArgs.Builder, and
 * build() hands the builder to the private constructor, which passes it on to the superclass.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.product.args;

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
 * Class for Product Specification By PIDs Checker Args
 */
public class ProdSpecificationsByPIDsArgs extends DefaultCheckerArgs<ProdSpecificationsByPIDsArgs> {

	/**
	 * Product Specifications By PIDs Arguments constructor
	 * 
	 * @param builder with arguments
	 */
	private ProdSpecificationsByPIDsArgs(Builder builder) {
		// Instances can only be made through Builder.build(), since this constructor is private.
		super(builder);
	}

	/**
	 * Builder for Product Specifications By PIDs Arguments
	 */
	public static class Builder extends DefaultCheckerArgs.Builder<ProdSpecificationsByPIDsArgs, Builder> {

		@Override
		public ProdSpecificationsByPIDsArgs.Builder fromJsonObject(JsonObject jsonObject) throws CfgException {
			operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonObject,
					CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null);
			// getValuesAs(JsonString.class) views the elements as JSON strings, which the helper
			// was asked to require by passing ValueType.STRING; each is then unwrapped to a Java
			// string in array order.
			pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray(jsonObject, CheckersInputKeysEnum.PIDS.getName(), true,
					JsonValue.ValueType.STRING).getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList());
			// Returning the same builder lets the call chain straight into build(), as in new
			// Builder().fromJsonObject(json).build().
			return this;
		}

		@Override
		public ProdSpecificationsByPIDsArgs build() {
			return new ProdSpecificationsByPIDsArgs(this);
		}
	}

}
