/*
 * Copies a change action's coexistence applicability expression onto the change action itself
 * during a transaction. prepare runs once per listener and builds the business interface, the
 * change action services and the select list. collectData needs all three to read an object,
 * decode its hex attribute and call setApplicabilityExpression. getSchemaInfo reports business
 * objects as the schema this listener handles.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.plm.config.expression.impl.util.ConfigCoexistenceUtil;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainObject;

import java.util.Map;

import matrix.db.BusinessInterface;
import matrix.db.Context;

public class ConfigTransactionListenerForCA extends ConfigTransactionListener
{
  /**
   * Set in prepare and used by collectData, so prepare must run first.
   */
  private IChangeActionServices actionServices = null;

  @Override
  public void prepare(Context context) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      
      // Prevents the three selects from being added twice when prepare is called again.
      if (prepared)
      {
        return;
      }
      
      biCoexApplicabilityExpression = new BusinessInterface( "CoexApplicabilityExpression" , context.getVault() );
      actionServices = ConfigCoexistenceUtil.getChangeActionServicesImpl();
      trace.trace("actionServices "+(actionServices == null ? "NOT " : "")+"initialized");

      // These keys are read back by collectData from the getInfo result.
      slctClause.add("physicalid");
      slctClause.add("interface[CoexApplicabilityExpression]");
      slctClause.add("attribute[CoexApplicabilityExpression.CoexApplicabilityExpr]");

      prepared = true;
    }
    
  }
  
  @Override
  public void collectData(Context context, String objectId, IConfigCoexSaveObject coexObjectHandler) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      
      DomainObject impl = new DomainObject(objectId);
      // Objects of any other type are ignored without error.
      if (!impl.isKindOf( context, "Change Action" ))
      {
        trace.trace("Not a "+"Change Action: "+impl.getTypeName());
        return;
      }
      
      Map<String,String> objectInfo = impl.getInfo( context, slctClause );
      trace.traceMap( objectInfo );
      
      String interfaceName = "CoexApplicabilityExpression";
      // A missing key parses as false, so an object without the interface is skipped.
      if (!Boolean.parseBoolean( objectInfo.get( "interface["+interfaceName+"]" ) ))
      {
        trace.trace("CA does not have the interface "+interfaceName);
        return;  
      }
      
      // get PID of the change action
      String caPID = objectInfo.get("physicalid");
      String hexExpr = objectInfo.get( "attribute["+interfaceName+".CoexApplicabilityExpr]" );
      
      // An unset attribute value is rejected; the match ignores case.
      if( "<UNSET>".equalsIgnoreCase(hexExpr) )
      {
        throw new Exception("Cannot unset expression on Change Action");  
      }
      
      // The attribute stores the expression as hex; ConfigUtil.hexToASCII turns it into the text
      // passed to the change action.
      String asciiExpr = ConfigUtil.hexToASCII( hexExpr, Character.SIZE);
      
      try
      {
        IChangeAction changeAction = this.actionServices.retrieveChangeActionFromDatabase(context, caPID);
        trace.trace( "retrieveChangeActionFromDatabase() done" );
        
        trace.trace( "Set Applicability on CA : "+caPID );
        changeAction.setApplicabilityExpression( context , asciiExpr );
        trace.trace( "setApplicabilityExpression() done" );
        
        if( ConfigCoexistenceUtil.isCoexistenceCleaningActivated(context) )
        {
          // The interface is removed only after the expression has been set, and only when
          // coexistence cleaning is active.
          impl.removeBusinessInterface(context, biCoexApplicabilityExpression);
        }
      }
      catch( Exception e )
      {
        // Failures while retrieving or updating the change action are traced, and
        // checkTransactionListenerThrowException decides whether the transaction fails.
        trace.trace( "CoexApplicabilityTransactionListener failed : setApplicabilityExpression failed", e );
        ConfigCoexistenceUtil.checkTransactionListenerThrowException(context);
      }
    }
  }
  
  @Override
  public IConfigTransactionListener.SchemaInfo getSchemaInfo()
  {
    return IConfigTransactionListener.SchemaInfo.businessobject;
  }
  
}
