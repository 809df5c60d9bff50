/*
 * Holds the arguments for the by-ids endpoint. The operation mode and the id list are kept in
 * fields inherited from DefaultCheckerArgs and its Builder, which also supply getPids and
 * getOperationMode. This class adds only the display-corruptions flag. The Builder fills every
 * field from the JSON body in fromJsonObject, and build wraps them.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.variant.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.services.DefaultCheckerArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.List;
import java.util.stream.Collectors;

public class VariantValuesByPIDsArgs extends DefaultCheckerArgs<VariantValuesByPIDsArgs> {

    private boolean displayCorruptions;

    /**
     * The constructor is private, so instances come only from Builder.build, after the base
     * constructor has taken the shared fields.
     */
    private VariantValuesByPIDsArgs(Builder builder) {
        super(builder);
        this.displayCorruptions = builder.displayCorruptions;
    }
    
    public boolean getDisplayCorruptions() {
        return displayCorruptions;
    }

    public static class Builder extends DefaultCheckerArgs.Builder<VariantValuesByPIDsArgs, Builder>{

        private boolean displayCorruptions;

        @Override
        public Builder fromJsonObject(JsonObject inputParamObj) throws CfgException {
            this.displayCorruptions = JsonUtilities.parseDataAndCheckTypeIsBoolean(inputParamObj, CheckersInputKeysEnum.DISPLAY_CORRUPTIONS.getName(), true);
            // The allowed-values list is null here, unlike in the all-values args, which pass a
            // list holding only the repair mode.
            this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(inputParamObj, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class , null);
            // The ids must be a JSON array whose elements are strings; each one is unwrapped to a
            // Java String. For example, ["a","b"] becomes a list of "a" and "b", stored through a
            // raw List cast into the inherited field.
            this.pids = (List) JsonUtilities.parseDataAndCheckTypeIsJsonArray(inputParamObj,CheckersInputKeysEnum.PIDS.getName(),
                    true, JsonValue.ValueType.STRING).getValuesAs(JsonString.class).stream()
                    .map(JsonString::getString).collect(Collectors.toList());
            return this;
        }

        @Override
        public VariantValuesByPIDsArgs build() {
            return new VariantValuesByPIDsArgs(this);
        }

    }
}
