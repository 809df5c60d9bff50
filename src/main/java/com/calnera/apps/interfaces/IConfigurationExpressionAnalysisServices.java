package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Analysis of the evolution expressions of expression holders.
 */
public interface IConfigurationExpressionAnalysisServices
{
  /** How an evolution is used by an effectivity. */
  public enum EvolutionCriterionUsage { MENTIONED, INCLUDED, BOTH }

  /** One instance whose effectivity uses an evolution. */
  public class ModelVersionUsageResult
  {
    public String instancePID;
    public String parentRefPID;
    public String childRefPID;
    public EvolutionCriterionUsage evolutionCriterionUsage;
  }

  /** One side of a bound: an evolution (identifier) or a value, included or not. */
  public class CfgBoundElement
  {
    private String identifier;
    private String value;
    private boolean isIncluded;

    public CfgBoundElement(String identifier, String value, boolean isIncluded) {
      this.identifier = identifier;
      this.value = value;
      this.isIncluded = isIncluded;
    }

    public String getIdentifier() {
      return identifier;
    }

    public String getValue() {
      return value;
    }

    public boolean getIsIncluded() {
      return isIncluded;
    }
  }

  /** A range of one evolution criterion, from one bound to another. */
  public class CfgBounds
  {
    private ConfigurationConstants.Criteria type;
    private CfgBoundElement from;
    private CfgBoundElement to;

    public CfgBounds(ConfigurationConstants.Criteria type, CfgBoundElement from, CfgBoundElement to) {
      this.type = type;
      this.from = from;
      this.to = to;
    }

    public ConfigurationConstants.Criteria getType() {
      return type;
    }

    public CfgBoundElement getFrom() {
      return from;
    }

    public CfgBoundElement getTo() {
      return to;
    }
  }

  /** The bounds of the evolution expression of one holder, by model. */
  public class CfgEvolutionExpressionBounds
  {
    private Map<String, CfgBounds[]> modelExpressions;
    private Map<String, String> modelErrorMessages;

    public CfgEvolutionExpressionBounds(Map<String, CfgBounds[]> modelExpressions, Map<String, String> modelErrorMessages) {
      this.modelExpressions = modelExpressions;
      this.modelErrorMessages = modelErrorMessages;
    }

    public Map<String, CfgBounds[]> getModelExpressions() {
      return modelExpressions;
    }

    public Map<String, String> getModelErrorMessages() {
      return modelErrorMessages;
    }
  }

  /** The bounds of the evolution expressions, and the warnings, by holder. */
  public class CfgEvolutionExpressionBoundsInfos
  {
    private Map<String, CfgEvolutionExpressionBounds> evolutionExpressions;
    private Map<String, String> warningMessages;

    public CfgEvolutionExpressionBoundsInfos(Map<String, CfgEvolutionExpressionBounds> evolutionExpressions, Map<String, String> warningMessages) {
      this.evolutionExpressions = evolutionExpressions;
      this.warningMessages = warningMessages;
    }

    public Map<String, CfgEvolutionExpressionBounds> getEvolutionExpressions() {
      return evolutionExpressions;
    }

    public Map<String, String> getWarningMessages() {
      return warningMessages;
    }
  }

  public CfgEvolutionExpressionBoundsInfos getEvolutionExpressionBoundAnalysis(Context context, Set<String> holderPIDs, boolean leaf) throws Exception;

  public Map<String, List<ModelVersionUsageResult>> getModelVersionUsageInEffectivities(Context context, Set<String> evolutionPIDs, EvolutionCriterionUsage usage) throws Exception;
}
