/*
 * Removes configuration data from a set of references and their instances, either for real or as a
 * dry run. The check method saves the trace key, switches to a check key and sets the checkMode
 * field, then calls the cleaning method. The cleaning method reads both fields, validates the
 * inputs and hands everything to a new ConfigStructureRemoverByList. The finally block puts both
 * fields back after either kind of run.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureRemover;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;

public class ConfigStructureRemover implements IConfigStructureRemover {

  protected String traceKey = "ConfigRemover";
  private boolean checkMode = false;

  /**
    Runs the cleaning in check mode.
  */
  @Override
  public String[] checkCleanConfigurationDataInfo(Context ctx, BusinessObject[] references, Relationship[] instances) throws CfgException {
    // Saved so the finally block can restore the normal trace key after the check run, even when
    // cleaning throws.
    final String previousKey = traceKey;
    traceKey = "ConfigRemoverCheck";
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey)) {
      // Set on the instance so cleanConfigurationDataInfo2 reads it, and reset in finally so later
      // plain calls really clean.
      checkMode = true;
      return cleanConfigurationDataInfo2(ctx, references, instances);
    } finally {
      traceKey = previousKey;
      checkMode = false;
    }
  }

  @Override
  public String[] cleanConfigurationDataInfo2(Context ctx, BusinessObject[] references, Relationship[] instances) throws CfgException {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey)) {
      trace.trace("Starting API in " + (checkMode ? "Checking" : "Cleaning") + " mode");

      // parameters validation
      if (ConfigUtil.isNullOrEmpty(references)) {
        trace.trace("Input references list is null or empty: exiting");
        return new String[0];
      }
      trace.trace("Number of input argument References: "+ references.length);
      // A null instance array becomes an empty one so the length trace and the stream over
      // instances do not fail. Null or empty references instead end the call early with an empty
      // result.
      if (instances == null) {
        instances = new Relationship[0];
      }
      trace.trace("Number of input argument Instances : "+ instances.length);

      final ConfigStructureRemoverByList remover = new ConfigStructureRemoverByList();
      // add the trace key as the first parameter
      return remover.cleanConfigurationDataInfo(traceKey, ctx, references, instances, checkMode);
    }
  }

}
