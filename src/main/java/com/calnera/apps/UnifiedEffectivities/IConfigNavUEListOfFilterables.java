package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * A list of instances with unified effectivities (evolution and variant couples per model).
 */
public interface IConfigNavUEListOfFilterables
{
  /** The expressions of the instances on one domain, by instance physical id. */
  public Map<String, List<String>> getEffectivities(Context context, boolean withDescription, CfgDomain domain, EnumTypeExpr wantedOutput, CfgExpressionView view) throws Exception;

  /** Gives each instance the effectivity of the given effectivity entry points (instances), by instance physical id. */
  public void setEffectivities(Context context, Map<String, Set<String>> effectivityEntryPIDsByInstancePID) throws Exception;

  public void unsetEffectivities(Context context) throws Exception;

  /** Unsets the domain on the effectivities; the status ("status", "message") of each instance, by physical id. */
  public Map<String, Map<String, String>> unsetEffectivitiesForDomain(Context context, CfgDomain domain) throws Exception;

  public Map<String, List<Criteria>> getUsedCriteriaTypes(Context context) throws Exception;

  public boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception;

  /** For each instance, whether its evolution effectivity uses a frozen evolution. */
  public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean rawInformation) throws Exception;
}
