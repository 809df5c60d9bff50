/*
 * Checked exception that carries only a message and no cause.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

public class CfgCoexTLException extends Exception
{

  private static final long serialVersionUID = 1L;

  public CfgCoexTLException( String msg )
  {
    super( msg );
  }

}
