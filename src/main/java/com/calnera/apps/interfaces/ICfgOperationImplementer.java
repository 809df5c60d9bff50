package com.calnera.apps.interfaces;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The results of a configured operation run on several instances.
 */
public interface ICfgOperationImplementer
{
  /** Outcome of the operation on one instance. */
  public enum ConfiguredOperationStatus { CONFIGURED, NEEDS_PHYSICAL_OPERATION, NOT_CONFIGURED, INVALID_OPERATION }

  /** Result of the operation on one instance, and the instance it created if any. */
  public class ConfiguredOperationResult
  {
    public String instancePID;
    public ConfiguredOperationStatus instanceStatus;
    public Optional<String> details = Optional.empty();
    public Optional<ConfiguredOperationResult> newInstanceCreatedResult = Optional.empty();

    public ConfiguredOperationResult(String instancePID, ConfiguredOperationStatus instanceStatus) {
      this.instancePID = instancePID;
      this.instanceStatus = instanceStatus;
    }
  }

  /** Results of the operation, by input instance physical id. */
  public class ConfiguredOperationGlobalResult
  {
    public Map<String, ConfiguredOperationResult> results = new LinkedHashMap<String, ConfiguredOperationResult>();
  }
}
