/*
 * Holds one effectivity record as public string fields, all null until a caller sets them, and
 * renders them as text through display; the constructor only emits entry and exit trace calls.
 */
package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

public class ConfigurationRevisionEffectivity
{

  public String PID                     = null;
  public String configurationRevisionPID    = null;
  public String instancePID             = null;
  
  public String compiledForm            = null;

  public String evolutionExpression     = null;
  public String variantExpression       = null;
  public String userSelection           = null;
  public String localModification       = null;
  
  public String listOfChangeActions     = null;
  
  public String compositionRevisionPID     = null;

  public ConfigurationRevisionEffectivity()
  {
    ConfigTrace.TraceIn("ConfigRevisionModeler", "ConfigurationRevisionEffectivity");

    ConfigTrace.TraceOut("ConfigRevisionModeler");
  }

  public String display(boolean displayDetails)
  {
    // String concatenation prints any unset field as the text null rather than failing, so display
    // works on a freshly constructed object.
    String stringOfDetails = "PID : "+PID
    		+"  Parent ConfigurationRevision : "+configurationRevisionPID
    		+"  Child instance : "+instancePID
    		+"\n  manually added : "+userSelection
    		+"  Local modification : "+localModification
    		+"  Next ConfigurationRevision : "+ compositionRevisionPID
    		+"\n  list of ChangeActions : "+listOfChangeActions;

    // With displayDetails false the compiled form and both expressions are left out; with true
    // they follow on three extra indented lines.
    if (displayDetails)
    {
      stringOfDetails += "\n  Compiled Form        : "+compiledForm
                      + "\n  Evolution expression : "+evolutionExpression
                      + "\n  Variant expression   : "+variantExpression
                       ;
    }
    return stringOfDetails;
  }
}
