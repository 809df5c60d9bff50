package com.calnera.apps.modeler_services;

import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Couples (initial filterable, result) of a configured operation, by id of the initial filterable,
 * in the order they were put. The result is the final filterable, or the exception the operation
 * raised for that filterable.
 */
public class MapOfCouples
{
  private Map<String, IConfigNavFilterable> firstValues = new LinkedHashMap<String, IConfigNavFilterable>();
  private Map<String, Object> secondValues = new LinkedHashMap<String, Object>();

  public void put(IConfigNavFilterable first, Object second)
  {
    firstValues.put(first.getId(), first);
    secondValues.put(first.getId(), second);
  }

  public void put(Map<IConfigNavFilterable, Object> couples)
  {
    for (Map.Entry<IConfigNavFilterable, Object> couple : couples.entrySet())
      put(couple.getKey(), couple.getValue());
  }

  public void addAll(MapOfCouples couples)
  {
    firstValues.putAll(couples.firstValues);
    secondValues.putAll(couples.secondValues);
  }

  public Set<String> keySet()
  {
    return firstValues.keySet();
  }

  public IConfigNavFilterable getFirstValue(String key)
  {
    return firstValues.get(key);
  }

  /**
   * The final filterable of the couple; the exception the operation raised for it is thrown
   * instead.
   */
  public IConfigNavFilterable getSecondValue(String key) throws ConfigObjectNeedsPhysicalOperation, CfgPartIsNotConfiguredException, ConfigInvalidOperationException
  {
    Object second = secondValues.get(key);
    if (second instanceof ConfigObjectNeedsPhysicalOperation)
      throw (ConfigObjectNeedsPhysicalOperation) second;
    if (second instanceof CfgPartIsNotConfiguredException)
      throw (CfgPartIsNotConfiguredException) second;
    if (second instanceof ConfigInvalidOperationException)
      throw (ConfigInvalidOperationException) second;
    return (IConfigNavFilterable) second;
  }

  /** The raw result of the couple: a filterable or an exception. */
  public Object getResult(String key)
  {
    return secondValues.get(key);
  }

  public void updateFirstValue(String key, IConfigNavFilterable first)
  {
    firstValues.put(key, first);
  }

  public void updateSecondValue(String key, IConfigNavFilterable second)
  {
    secondValues.put(key, second);
  }
}
