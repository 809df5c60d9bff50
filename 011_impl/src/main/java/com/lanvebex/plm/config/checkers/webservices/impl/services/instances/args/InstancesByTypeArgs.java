/*
 * Collects the arguments of the instances-by-type check from two sources: the page and limit query
 * parameters, each validated as an integer, and the JSON body's instance type, display-corruptions
 * flag and operation mode. Builder.fromJsonObjectAndQueryParams fills the builder's own fields.
 * build then copies them into this holder, which exposes them only through getters.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.validator.ArgsValidation;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific arguments of Config Checker Instances by type tool
 */
public class InstancesByTypeArgs {
	private String instanceType;
	private IConfigCheckerTool.CfgToolMode operationMode;
	private boolean displayCorruptions;
	private int page;
	private int limit;

	/**
	 * Copies every builder field as is, so a builder on which fromJsonObjectAndQueryParams never
	 * ran yields page 0, limit 0, false and nulls.
	 */
	public InstancesByTypeArgs( Builder builder ) {
		this.instanceType  = builder.instanceType;
		this.operationMode = builder.operationMode;
		this.page = builder.page;
		this.limit = builder.limit;
		this.displayCorruptions = builder.displayCorruptions;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public boolean getDisplayCorruptions() {
		return displayCorruptions;
	}

	public IConfigCheckerTool.CfgToolMode getOperationMode() {
		return operationMode;
	}

	public static class Builder {
		private String instanceType;
		private IConfigCheckerTool.CfgToolMode operationMode;
		private int page;
		private int limit;
		private boolean displayCorruptions;

		public Builder fromJsonObjectAndQueryParams( JsonObject inputJson, String queryPage, String limitQuery ) throws CfgException {

			// Query parameters are checked before the body, so a bad page or limit fails the call
			// before any JSON key is read. Page is checked with 1 and limit with -1 as the third
			// argument. InstanceTypeOutBuilder later accepts a limit of -1 but turns 0, or
			// anything below -1, into an empty report.
			page  = ArgsValidation.checkQueryParameterIsIntAndHasSize( CheckersInputKeysEnum.PAGE.getName(),  queryPage,  1 );
			limit = ArgsValidation.checkQueryParameterIsIntAndHasSize( CheckersInputKeysEnum.LIMIT.getName(), limitQuery, -1 );

			instanceType  = JsonUtilities.parseDataAndCheckTypeIsString(  inputJson, CheckersInputKeysEnum.INSTANCE_TYPE.getName(),       true );
			displayCorruptions      = JsonUtilities.parseDataAndCheckTypeIsBoolean( inputJson, CheckersInputKeysEnum.DISPLAY_CORRUPTIONS.getName(), true );

			List<String> validValues = new ArrayList<>();
			validValues.add( IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE.name() );
			operationMode = IConfigCheckerTool.CfgToolMode.class.cast( JsonUtilities.parseDataAndCheckStringInEnum( inputJson, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, validValues ) );

			return this;

		}

		public InstancesByTypeArgs build() {
			return new InstancesByTypeArgs( this );
		}
	}
}
