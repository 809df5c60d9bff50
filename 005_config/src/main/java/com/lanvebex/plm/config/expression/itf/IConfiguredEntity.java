package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;

import matrix.db.Context;

/**
 * Configured entities have potential associations with models.
 */
public interface IConfiguredEntity {
    /**
     * Lists the models this entity is attached to, reading through the given context.
     */
    List<String> getAttachedModels (Context v_context) throws CfgException;
}
