/*
 * Holds the arguments for the effectivities checker. These are the operation mode and PID list
 * shared with the other checker args, plus a single-level expand flag that defaults to false when
 * the body omits it.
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

public class EffectivitiesArgs extends DefaultCheckerArgs<EffectivitiesArgs> {

	private boolean singleLevelExpand;

	private EffectivitiesArgs(Builder builder) {
		super(builder);
		
		this.singleLevelExpand = builder.singleLevelExpand;
	}
	
	public boolean getSingleLevelExpand() {
		return singleLevelExpand;
	}
	
	public static class Builder extends DefaultCheckerArgs.Builder<EffectivitiesArgs, Builder> {

		/**
		 * Boxed so that an absent key shows up as null before the default is applied. build()
		 * unboxes it, so fromJsonObject must run first or the constructor throws
		 * NullPointerException.
		 */
		Boolean singleLevelExpand;

		@Override
		public Builder fromJsonObject(JsonObject jsonInput) throws CfgException {
			// Null comes back when the key is missing and is replaced below by false. A body that
			// has only the mode and PIDs therefore yields singleLevelExpand == false.
			this.singleLevelExpand = JsonUtilities.parseDataAndCheckTypeIsBoolean(jsonInput, CheckersInputKeysEnum.SINGLE_LEVEL_EXPAND.getName(), false);
			if(singleLevelExpand == null) {
				// Default value
				this.singleLevelExpand = false;
			}
			this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(jsonInput, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class, null );
			this.pids = JsonUtilities.parseDataAndCheckTypeIsJsonArray(jsonInput, CheckersInputKeysEnum.PIDS.getName(), true, JsonValue.ValueType.STRING)
						.getValuesAs(JsonString.class).stream()
						.map(JsonString::getString)
						.collect(Collectors.toList());
			return this;
		}

		@Override
		public EffectivitiesArgs build() {
			return new EffectivitiesArgs(this);
		}
		
	}

}
