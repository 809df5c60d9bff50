/*
 * Parses the JSON body of an instances-check request into two arguments: the operation mode,
 * checked against a list holding only repair mode, and the list of PIDs. Both go into fields
 * inherited from the shared checker-arguments builder. Callers run fromJsonObject on a new Builder
 * and then build, which hands the filled builder to the parent constructor.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.services.DefaultCheckerArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Specific arguments of Config Checker Instances tool
 */
public class InstancesArgs extends DefaultCheckerArgs<InstancesArgs> {
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private InstancesArgs( Builder builder ) {
		super( builder );
	}

	public static class Builder extends DefaultCheckerArgs.Builder<InstancesArgs, Builder> {

		@Override
		public Builder fromJsonObject( JsonObject inputJson ) throws CfgException {

			// CFG_REPAIR_MODE is the only name in the list given to the enum check, whereas the
			// compile-form arguments pass null there.
			List<String> validValues = new ArrayList<>();
			validValues.add( IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE.name() );

			operationMode = IConfigCheckerTool.CfgToolMode.class.cast( JsonUtilities.parseDataAndCheckStringInEnum( inputJson, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, validValues ) );

			pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray( inputJson, CheckersInputKeysEnum.PIDS.getName(), true, JsonValue.ValueType.STRING ).getValuesAs( JsonString.class ).stream()
					.map( JsonString::getString ).collect( Collectors.toList() );

			return this;
		}

		@Override
		public InstancesArgs build() {
			return new InstancesArgs( this );
		}
	}
}
