/*
 * Turns the JSON body of a change-action impact request into an argument object holding an
 * operation mode and a list of pids. The Builder fills the inherited operationMode and pids fields
 * in fromJsonObject. build then passes the Builder to the private constructor, which hands it on
 * to the DefaultCheckerArgs constructor.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.change.args;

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

public class ChangeActionImpactsArgs extends DefaultCheckerArgs<ChangeActionImpactsArgs> {

    /**
     * Private, so instances come only from Builder.build.
     */
    private ChangeActionImpactsArgs(Builder inBuilder) {
        super(inBuilder);
    }

    public static class Builder extends DefaultCheckerArgs.Builder<ChangeActionImpactsArgs, Builder> {

        @Override
        public Builder fromJsonObject(JsonObject inObject) throws CfgException {
            // The true flag marks the key as required, and its string is checked against the
            // CfgToolMode constants; null is passed for the last argument.
            operationMode = (IConfigCheckerTool.CfgToolMode) JsonUtilities
                    .parseDataAndCheckStringInEnum(inObject, CheckersInputKeysEnum.OPERATION_MODE.getName(), true,
                            IConfigCheckerTool.CfgToolMode.class, null);

            // Also required: the key must hold a JSON array of strings, each unwrapped to a Java
            // string, e.g. ["a","b"] becomes a list of "a" and "b".
            pids = (List) JsonUtilities
                    .parseDataAndCheckTypeIsJsonArray(inObject, CheckersInputKeysEnum.PIDS.getName(), true, JsonValue.ValueType.STRING)
                    .getValuesAs(JsonString.class).stream().map(JsonString::getString)
                    .collect(Collectors.toList());

            // Returns the builder so build can be chained directly, as the web service does.
            return this;
        }

        @Override
        public ChangeActionImpactsArgs build() {
            return new ChangeActionImpactsArgs(this);
        }


    }
}
