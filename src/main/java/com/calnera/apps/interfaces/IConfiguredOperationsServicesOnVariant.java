/*
 * Declares setting and unsetting of variant effectivities on a list of filterables, each in two
 * forms: one returns a MapOfCouples and the other a map of CfgOpOnVariantResult. The ten
 * CfgOpOnVariantStatus values cover success, no change, failure, and seven cases where an instance
 * is skipped.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.MapOfCouples;

import java.util.Map;
import java.util.Optional;

import matrix.db.Context;

/**
 * Configured operations of the variant domain on instances.
 */
public interface IConfiguredOperationsServicesOnVariant
{
  /** Outcome of a variant operation on one instance. */
  public enum CfgOpOnVariantStatus { SET, UNSET, UNALTERED, FAILED, IGNORED_NO_CONFIGURATION_CONTEXT, IGNORED_FEATURE_CRITERIA_NOT_ENABLED, IGNORED_NO_EFFECTIVITY, IGNORED_NO_VARIANT_PART, IGNORED_MISSING_ATTACHED_MODELS, IGNORED_MISSING_ENABLED_CRITERIAS }

  /** Result of a variant operation on one instance, with the instance created for it if any. */
  public class CfgOpOnVariantResult
  {
    public String instancePID;
    public CfgOpOnVariantStatus instanceStatus;
    /**
     * Both optionals start empty rather than null, so readers can test isPresent without checking
     * for null.
     */
    public Optional<String> optNewInstancePID = Optional.empty();
    public Optional<String> details = Optional.empty();

    /**
     * The constructor sets only the id and status; details and the new instance id are filled in
     * afterwards when needed.
     */
    public CfgOpOnVariantResult(String instancePID, CfgOpOnVariantStatus instanceStatus) {
      this.instancePID = instancePID;
      this.instanceStatus = instanceStatus;
    }
  }

  /**
   * The two setters differ only in argument order, and that order selects the result type:
   * MapOfCouples here, per-instance results below.
   */
  public MapOfCouples setVariantEffectivities(Context context, IConfigNavListOfFilterables constrainedEntities, Map<String, CfgExpressionDomain> domainsLst) throws Exception;

  public Map<String, CfgOpOnVariantResult> setVariantEffectivities(Context context, Map<String, CfgExpressionDomain> domainsLst, IConfigNavListOfFilterables constrainedEntities) throws Exception;

  /**
   * The capital S matters: unSetVariantEffectivities returns per-instance results, while
   * unsetVariantEffectivities below returns a MapOfCouples.
   */
  public Map<String, CfgOpOnVariantResult> unSetVariantEffectivities(Context context, IConfigNavListOfFilterables constrainedEntities) throws Exception;

  public MapOfCouples unsetVariantEffectivities(Context context, IConfigNavListOfFilterables constrainedEntities) throws Exception;
}
