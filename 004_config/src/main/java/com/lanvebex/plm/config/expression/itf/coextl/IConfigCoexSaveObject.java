/*
 * Declares a collector that adds references to a caller-supplied filterable map, records
 * expression domains per domain id and connections per connection id, then writes everything out
 * in one save call that needs the session context and may throw.
 */
package com.lanvebex.plm.config.expression.itf.coextl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IConfigCoexSaveObject {
  public abstract void addReferenceToFilterableMap(String reference,
      Map<String, List<String>> filterableMap);

  public abstract void addConfigDomainObject(String domainId,
      List<IConfigExpressionServices.CfgExpressionDomain> configExpressionDomainList);

  public abstract void addConnexion(String connectionId, INavBusConnection connection);

  public abstract void save(Context context) throws Exception;
}
