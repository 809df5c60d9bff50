/*
 * Holds the validated arguments for the all-variant-values endpoint. Page and limit come from
 * query-string text, while the display-corruptions flag and the operation mode come from the JSON
 * body. The nested Builder parses everything in fromJsonObjectAndQueryParams, and build copies the
 * result into a new instance. build must come after that call, or the fields keep Java defaults: a
 * null mode, zero page and limit, and false.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.variant.args;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.CheckersInputKeysEnum;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.JsonUtilities;
import com.lanvebex.plm.config.checkers.webservices.impl.utils.validator.ArgsValidation;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class VariantValuesAllArgs {
    private IConfigCheckerTool.CfgToolMode operationMode;
    private int limit;
    private int page;
    private boolean displayCorruptions;

    /**
     * Copies each builder field once; the class has no setters, so the values stay fixed after
     * construction.
     */
    public VariantValuesAllArgs(Builder builder) {
        this.operationMode = builder.operationMode;
        this.displayCorruptions = builder.displayCorruptions;
        this.page = builder.page;
        this.limit = builder.limit;
    }

    public int getLimit() {
        return limit;
    }

    public int getPage() {
        return page;
    }

    public boolean getDisplayCorruptions() {
        return displayCorruptions;
    }

    public IConfigCheckerTool.CfgToolMode getOperationMode() {
        return operationMode;
    }

    public static class Builder {
        private IConfigCheckerTool.CfgToolMode operationMode;
        private int limit;
        private int page;
        private boolean displayCorruptions;

        public Builder fromJsonObjectAndQueryParams(JsonObject inputParamObj , String page , String limit) throws CfgException {
            // Both query strings are converted to ints by ArgsValidation, and a CfgException
            // raised there ends the parse and propagates to the endpoint's handler.
            this.page = ArgsValidation.checkQueryParameterIsIntAndHasSize(CheckersInputKeysEnum.PAGE.getName() , page , 1);
            this.limit = ArgsValidation.checkQueryParameterIsIntAndHasSize(CheckersInputKeysEnum.LIMIT.getName() , limit , -1);
            this.displayCorruptions = JsonUtilities.parseDataAndCheckTypeIsBoolean(inputParamObj, CheckersInputKeysEnum.DISPLAY_CORRUPTIONS.getName(), true);
            // Only the name of CFG_REPAIR_MODE goes into the allowed-values list given to the enum
            // parser, whereas the by-ids args pass null for this list.
            List<String> allowedValues = new ArrayList<>();
            allowedValues.add(IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE.name());
            // The parser returns a general enum type, so its result is cast to CfgToolMode.
            this.operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities.parseDataAndCheckStringInEnum(inputParamObj, CheckersInputKeysEnum.OPERATION_MODE.getName(), true, IConfigCheckerTool.CfgToolMode.class , allowedValues);
        return this;
        }
        
        public VariantValuesAllArgs build() {
            return new VariantValuesAllArgs(this);
        }
    }
    
}
