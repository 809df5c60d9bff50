package com.calnera.apps.effectivity;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * An effectivity expression (XML), given in CFF form: the expression without its layout. The
 * criteria dictionaries and variable indexes it is written with are not needed for that form.
 */
public class CFFEffectivityExpression
{
  private String xmlExpression;

  public CFFEffectivityExpression(Context context, String xmlExpression, StringList dictionaries, StringList variableIndexes)
  {
    this.xmlExpression = xmlExpression;
  }

  /** The expression with the blanks between its elements removed. */
  public String getActualExpr(Context context)
  {
    if (xmlExpression == null)
      return "";
    return xmlExpression.replaceAll(">\\s+<", "><").trim();
  }
}
