package com.lanvebex.plm.config.checkers.webservices.impl.services.product.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.validator.ArgsValidation;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;

/**
 * Class for Product Specification All Checker Args
 */
public class ProdSpecificationsAllArgs {

	/**
	 * There are no setters, so these keep the values read by the builder.
	 */
	private IConfigCheckerTool.CfgToolMode operationMode;
	private int page;
	private int limit;

	/**
	 * Product Specifications All Arguments constructor
	 * 
	 * @param builder with arguments
	 */
	public ProdSpecificationsAllArgs(Builder builder) {
		this.operationMode = builder.operationMode;
		this.page = builder.page;
		this.limit = builder.limit;
	}

	/**
	 * Retrieve page
	 * 
	 * @return the page
	 */
	public int getPage() {
		return this.page;
	}

	/**
	 * Retrieve limit
	 * 
	 * @return the limit
	 */
	public int getLimit() {
		return this.limit;
	}

	/**
	 * Retrieve operation mode
	 * 
	 * @return {@link IConfigCheckerTool.CfgToolMode}
	 */
	public IConfigCheckerTool.CfgToolMode getOperationMode() {
		return this.operationMode;
	}

	/**
	 * Builder for Product Specifications All Arguments
	 */
	public static class Builder {

		private IConfigCheckerTool.CfgToolMode operationMode;
		/**
		 * These stay null and 0 until fromJsonObjectAndQueryParams runs. build() checks nothing,
		 * and exportOutput calls name() on the operation mode.
		 */
		private int page;
		private int limit;

		/**
		 * Retrieve page and limit values and operation mode from queryParams and
		 * jsonBody
		 * 
		 * @param jsonObject  : json Body
		 * @param pageStr     : query string
		 * @param limitStr    : query string
		 * @throws CfgException
		 */
		public Builder fromJsonObjectAndQueryParams(JsonObject jsonObject, String pageStr, String limitStr)
				throws CfgException {
			this.page = ArgsValidation.checkQueryParameterIsIntAndHasSize(CheckersInputKeysEnum.PAGE.getName(), pageStr,
					1);

			// ProductAllOutBuilder returns an empty report for a limit of 0 or below -1. So -1 is
			// the only non-positive limit that reaches the tool.
			this.limit = ArgsValidation.checkQueryParameterIsIntAndHasSize(CheckersInputKeysEnum.LIMIT.getName(),
					limitStr, -1);

			// The cast holds only because CfgToolMode.class is the enum passed for the lookup.
			this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonObject,
					CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null);

			return this;
		}

		/**
		 * Build a Product Specifications All Arguments object
		 * 
		 * @return a {@link ProdSpecificationsAllArgs}
		 */
		public ProdSpecificationsAllArgs build() {
			return new ProdSpecificationsAllArgs(this);
		}
	}
}
