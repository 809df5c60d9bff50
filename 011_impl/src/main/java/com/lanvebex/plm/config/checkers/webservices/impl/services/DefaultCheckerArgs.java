/*
 * Base for checker request arguments, created through a self-typed builder. A subclass builder
 * fills operationMode and pids from the JSON input in fromJsonObject, which may throw
 * CfgException, and build() then passes that builder to this constructor.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.JsonObject;

import java.util.List;

public class DefaultCheckerArgs <T extends DefaultCheckerArgs<T>>
{
    protected final IConfigCheckerTool.CfgToolMode  operationMode;
    protected final List<String>                    pids;

	/**
	 * Keeps the builder's pids list instance as it is, without copying it, so later changes to
	 * that list show through getPids.
	 */
	protected DefaultCheckerArgs(Builder<T, ?> builder)
    {
        this.operationMode = builder.operationMode;
        this.pids = builder.pids;
    }
    
    public abstract static class Builder<T extends DefaultCheckerArgs<T>, B extends Builder<T, B>>
    {
        protected IConfigCheckerTool.CfgToolMode operationMode;
        protected List<String> pids;

        protected abstract T build();

        public abstract B fromJsonObject(JsonObject jsonInput) throws CfgException;
    }
	
	
	/* ---------- Getters ---------- */
    public IConfigCheckerTool.CfgToolMode getOperationMode()
    {
        return operationMode;
    }

    public List<String> getPids()
    {
        return pids;
    }
}
