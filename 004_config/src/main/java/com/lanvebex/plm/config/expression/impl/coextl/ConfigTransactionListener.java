/*
 * Base of the coexistence transaction listeners. It holds the state that subclasses build in
 * prepare and read in collectData, while its own prepare and collectData do nothing and
 * getSchemaInfo returns null.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;

import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigTransactionListener implements IConfigTransactionListener
{
  //INTERFACES
  protected BusinessInterface biCoexApplicabilityExpression = null;
  protected BusinessInterface biCoexFilterExpression = null;
  protected BusinessInterface biCoexEffectivityExpression = null;
  
  /**
   * Protected, so instances come only from subclasses or from this package.
   */
  protected ConfigTransactionListener()
  {
  }
  
  /**
   * Select keys that a subclass adds in prepare and reads back from getInfo in collectData.
   */
  protected StringList slctClause = new StringList();
  protected INavBusProvider navBusProvider = null;
  protected IConfigFilterablesFactory filterableFactory = null;
  
  /**
   * Set by a subclass once prepare has run, so later calls to prepare return early.
   */
  protected boolean prepared = false;
  
  @Override
  public void prepare(Context context) throws Exception
  {
    // nothing
  }
  
  @Override
  public void collectData(Context context, String objectId, IConfigCoexSaveObject coexObjectHandler) throws Exception
  {
   // nothing
  }
  
  @Override
  public IConfigTransactionListener.SchemaInfo getSchemaInfo()
  {
    return null;
  }
  
}
