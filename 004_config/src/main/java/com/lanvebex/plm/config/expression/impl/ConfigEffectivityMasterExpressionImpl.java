/*
 * Holds one filterable object's compiled effectivity (binaries) and drives the configuration
 * engine services to read it back as XML or formatted text, replace it per domain, combine it with
 * Change or expression operands, unset domains and list its ordered stacks of Change operations.
 * Each engine call needs an ExpressionContext, built lazily in expr_context either from all models
 * or by the partial dictionary loader, and most public methods drop it afterwards so the next call
 * rebuilds it from current state. context_change_ids maps physical ids to operands, feeding both
 * new contexts and returned stacks. Engine services must exist, from a constructor or setServices,
 * before any engine call.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgExpressionIsInvalidatedException;
import com.lanvebex.plm.config.expression.exception.CfgInvalidOperationEffectivitiesDoNotIntersectException;
import com.lanvebex.plm.config.expression.exception.CfgWarningProjectedExpressionIsInvalidated;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer.ContextCall;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigEffectivityIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionTransformationType;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices.DictionaryLoadingMode;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.calnera.jsystem.util.Sys;

import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is the implementation of filterable master expression. It can be
 * used to create a new expression or modify an existing one when an instance is
 * created or modified. The semantic of the operation allowed on expression are
 * set, addOperation and CutOperation. In addition to these operation, the
 * expression can return valuated domains (ie. domains to which an applicability
 * is set) of an expression.
 */

public class ConfigEffectivityMasterExpressionImpl
    implements
        IConfigPrivateExpression,
        IFilterableExpression {

  /**
   * Compiled effectivity of the object; null for an object without effectivity. It is replaced as
   * a whole by setExpressions, applyOperation, unsetDomains, updateCompiledForm and
   * updateBinaries, and it is passed to every engine call and to the partial dictionary loader.
   */
  protected ExpressionCfgData      binaries;
  /**
   * Cached engine context; null means it must be rebuilt. Both make*ExpressionContext methods
   * build only when it is null and otherwise reuse it unchanged, so a caller that needs a context
   * matching new input must set it to null first.
   */
  protected ExpressionContext      expr_context;
  /**
   * Ids of the models the context is built from. Null or empty yields an empty context in the
   * full-load path, and the partial loader receives the list as is.
   */
  protected List<String>           context_models_ids;
  /**
   * Operands keyed by physical id. A newly built context turns the Change operands found here into
   * change references, and stack conversion resolves each engine operation's change id through
   * this map.
   */
  protected Map<String,IConfigOperand> context_change_ids;
  /**
   * The three engine services are chosen by modeler and decoupling value; they stay null when the
   * seven-argument constructor runs with bCreateServices false, until setServices supplies them.
   */
  protected IConfigExpressionServices     engineExprServices;
  protected IConfigExpressionAnalysisServices     engineAnalysisServices;
  protected IConfigExpressionOperationServices engineOpServices;

  /**
   * When true, operands go to the evolution domain, setExpressions accepts up to two domains,
   * getExpression uses the identity-card call, and the decoupling queries work; when false those
   * queries throw ErrorDecouplingNotActivated.
   */
  protected boolean    decoupling               = false;
  protected String     displayIdentifiers       = null; //Used in traces to identify the object
  /**
   * Set from the withDescription argument of the full getExpression and handed to the dictionary
   * services and the partial loader when a context is built, so it only affects contexts built
   * after it changes.
   */
  protected boolean    bWithDescription         = false;
  /**
   * Reset to false by setExpressions once the domains have passed its checks and the engine step
   * has run; only the setter changes it otherwise.
   */
  protected boolean    instWithoutEff           = false;
  private boolean activateSaveOrderByModel = false;
  /**
   * Physical id of the instance owning this effectivity. Configuration revision updates run only
   * when it is non-null and non-empty, and applyOperation uses it as the key of the frozen
   * revision query.
   */
  private String instancePID = null;
  /**
   * Read only by the immutability analysis in setExpressions, which also takes this entity's
   * attached models when context_models_ids is null.
   */
  private IConfiguredEntity parentReferenceOfInstance = null;
  /**
   * Enabled by the mere presence of the variable, whatever its value, even empty; read once when
   * the instance is created, so later environment changes do not apply to it.
   */
  private boolean activateEffectivityComputation = (System.getenv("CFG_activateCfgRevEffComputation") != null);

  /**
   * Presence also keeps the context across calls in getExpression and setExpressions instead of
   * dropping it at their end.
   */
  protected boolean deactivateConfigPartialDictionaryLoader = (System.getenv("CGE_DeactivateConfigPartialDictionaryLoader") != null); //To disable the smart load of the models for the expression context

  /**
   * Instantiates a new config master expression impl.
   *
   * @param context the context
   * @param binaries the binaries
   * @param modeler the modeler
   * @param expr_context the expr_context
   * @throws Exception the exception
   */
  public ConfigEffectivityMasterExpressionImpl(Context context, ExpressionCfgData binaries,
                                         String modeler, ExpressionContext expr_context) throws Exception{
    
    ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); // $NON-NLS-1$
    // Read before the services are requested, because the services are created for that decoupling
    // value.
    decoupling = getDecouplingFlag(context);
    this.binaries = binaries;
    this.expr_context = expr_context;
    // No models or Changes are known here, so a full-load context is empty and the partial loader
    // works from the binaries alone.
    this.context_models_ids =  null;
    this.context_change_ids = null;
    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, modeler, decoupling);
    this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, modeler, decoupling);
    this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(modeler);
    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
  } 
    

  /**
   * Instantiates a new config master expression impl.
   *
   * @param context The context.
   * @param binaries The binaries of the expression.
   * @param moderler The mode of modeler.
   * @param context_models_ids The context models ids.
   * @param context_change_ids The context change ids.
   * @throws Exception the exception
   */
  public ConfigEffectivityMasterExpressionImpl(Context context, ExpressionCfgData binaries,
      String moderler, List<String> context_models_ids, Map<String, IConfigOperand> context_change_ids) throws Exception {

    ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); //$NON-NLS-1$
    // Models and Changes come from the caller; the context stays null and is built on first use.
    decoupling = getDecouplingFlag(context);

    this.binaries = binaries;
    this.expr_context = null;
    this.context_models_ids =  context_models_ids;
    this.context_change_ids = context_change_ids;
    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, moderler, decoupling);
    this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, moderler, decoupling);
    this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(moderler);
    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
  }
  public ConfigEffectivityMasterExpressionImpl(Context context, ExpressionCfgData binaries,
	      String moderler, List<String> context_models_ids, Map<String, IConfigOperand> context_change_ids, boolean decoupling, boolean bCreateServices) throws Exception {

	    ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); //$NON-NLS-1$
	    // Taken from the argument rather than from the decoupling parameter, so this instance may
	    // differ from the environment setting.
	    this.decoupling = decoupling;

	    this.binaries = binaries;
	    this.expr_context = null;
	    this.context_models_ids =  context_models_ids;
	    this.context_change_ids = context_change_ids;
	    // Without services, setServices must be called before any method that reaches the engine,
	    // since those fields are null until then.
	    if(bCreateServices){
		    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, moderler, decoupling);
		    this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, moderler, decoupling);
		    this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(moderler);
	    }
	    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
	  }
  /*
   * setting services
   */
  public void setServices(IConfigExpressionServices exprServices, IConfigExpressionOperationServices opServices, IConfigExpressionAnalysisServices analysisServices) {
        // Each field takes its argument as given, null included; no service is created here.
        engineExprServices = exprServices;
        engineOpServices = opServices;
        engineAnalysisServices = analysisServices;
  }
  
  /**
   * Instantiates a new config master expression impl.
   *
   * @param context the context
   * @param moderler the moderler
   * @param expression the expression
   * @throws Exception the exception
   */
  public ConfigEffectivityMasterExpressionImpl(Context context, String moderler, IConfigPrivateExpression expression) throws Exception{
    

    ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); // $NON-NLS-1$

    this.decoupling = getDecouplingFlag(context);
    // Binaries and context come from the source's getters; for a source of this class,
    // getExpressionContext builds its context first when needed.
    this.binaries = expression.getBinaries(context);
    this.expr_context = expression.getExpressionContext(context);

    // Model ids are the keys of the context's XML dictionaries map, so the source must yield a
    // non-null context here.
    this.context_models_ids = new ArrayList<String>();
    for (String modelId : (Set<String>) (Set) expr_context.getXMLDictionariesMap().keySet()) {
    	ConfigTrace.Trace("ConfigExpressionModeler", "adding model : " + modelId); //$NON-NLS-1$
    	context_models_ids.add(modelId);
    }
    
    
    // Each operand of the source's Change stacks is registered by physical id; a Change occurring
    // in several stacks keeps one entry, e.g. stacks [[ADD c1, CUT c2], [ADD c1]] give two
    // entries, for c1 and c2. A null stack, returned when the source has no binaries, leaves the
    // map empty.
    this.context_change_ids = new HashMap<String, IConfigOperand>();
        List<List<CfgOperation>> operations_stack = expression.getSourceOperationsStack(context);        
        for(int i=0; operations_stack != null && i < operations_stack.size(); i++)
        {
          List<CfgOperation> ops = operations_stack.get(i);
          for(CfgOperation op : ops)
          {
            this.context_change_ids.put(op.operand.getPhysicalid(context), op.operand);
          }          
        }
    

    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, moderler, decoupling);
    this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, moderler, decoupling);
    this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(moderler);
    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
  }

  /**
   * Instantiates a new config master expression impl with the binaries of the source expression
   * and the given expression context. The Changes of the source operations stack are collected
   * only when bCreateServices is set.
   */
  public ConfigEffectivityMasterExpressionImpl(Context context, String moderler, IConfigPrivateExpression expression, 
                                               boolean useEffInPAndO, ExpressionContext exprCtxt, boolean bCreateServices) throws Exception{
    

        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); // $NON-NLS-1$

    // The decoupling value comes from useEffInPAndO, not from the decoupling parameter.
    this.decoupling = useEffInPAndO;
        this.binaries = expression.getBinaries(context);
    this.expr_context = exprCtxt;
    this.context_models_ids = new ArrayList<String>();
    // Model ids are read from the supplied context, which must therefore be non-null even when
    // bCreateServices is false.
    for (String modelId : (Set<String>) (Set) expr_context.getXMLDictionariesMap().keySet()) {
        ConfigTrace.Trace("ConfigExpressionModeler", "adding model : " + modelId); //$NON-NLS-1$
        context_models_ids.add(modelId);
    }    
    this.context_change_ids = new HashMap<String, IConfigOperand>();
    // The source stack is computed against exprCtxt, so no context is built for the source;
    // without bCreateServices the map stays empty and every stack operand later resolves to null.
    if (bCreateServices) {
        List<List<CfgOperation>> operations_stack = expression.getSourceOperationsStack(context, exprCtxt);        
        for(int i=0; operations_stack != null && i < operations_stack.size(); i++)
        {
            List<CfgOperation> ops = operations_stack.get(i);
            for(CfgOperation op : ops)
            {
                this.context_change_ids.put(op.operand.getPhysicalid(context), op.operand);
            }          
        }
    }

    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, moderler, decoupling);
        this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, moderler, decoupling);
        this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(moderler);

    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
  }
  
  /**
   * Creates an empty master configuration expression impl.
   *
   * @param context the context
   * @param moderler the moderler
   * @throws Exception the exception
   */
  public ConfigEffectivityMasterExpressionImpl(Context context, String moderler) throws Exception{
    

        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigEffectivityMasterExpressionImpl"); // $NON-NLS-1$
    // Every data field is null: getSourceOperationsStack returns null, and contexts start without
    // models or Changes until data is supplied through the setters, updateBinaries or
    // updateExpressionContextData.
    this.decoupling = getDecouplingFlag(context);
    this.binaries = null;
    this.expr_context = null;
    this.context_models_ids =  null;
    this.context_change_ids = null;
    this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, moderler, decoupling);
    this.engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, moderler, decoupling);
    this.engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(moderler);
    ConfigTrace.TraceOut("ConfigExpressionModeler"); //$NON-NLS-1$
  }

  /**
   * Sets the display identifiers.
   *
   * @param identifiers the new display identifiers
   */
  public void setDisplayIdentifiers(String identifiers) {
      displayIdentifiers = identifiers;
  }

  
  /**
   * Sets the inst without eff flag.
   *
   * @param instWithout the new inst without eff flag
   */
  public void setInstWithoutEff(boolean instWithout) {
    instWithoutEff = instWithout;
  }
  
  /**
   * Update binaries.
   *
   * @param binaries the binaries
   */
  public void updateBinaries(ExpressionCfgData binaries)
  {
    this.binaries = binaries;
  }

  public void setInstancePID(String instancePID) {
	  this.instancePID = instancePID;
  }

  public void setParentReferenceOfInstance(IConfiguredEntity parent) {
	  this.parentReferenceOfInstance = parent;
  }

     
  /**
   * Gets the decoupling flag.
   *
   * @param context the context
   * @return the decoupling flag
   */
  private boolean getDecouplingFlag(Context context)
  {
     ConfigTrace.TraceIn("ConfigExpressionModeler", "getDecouplingFlag");
     // Any failure while reading the parameter is traced and treated as not activated, so
     // construction never fails on it.
     boolean flag = false;
     try
     {
       flag = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
     }
     catch(Exception e)
     {
       ConfigTrace.Trace("ConfigExpressionModeler", e);
     }
     
     if(flag)
     {
       ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is activated");
     }
     else
     {
       ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is not activated");
     }

   ConfigTrace.Trace("ConfigExpressionModeler", "Partial load of the dictionary based on XML and expression Cfg data is activated");   
     
    ConfigTrace.TraceOut("ConfigExpressionModeler");
      return flag;
  }



  /**
   * Used to get the expression of the current expression.
   * The returned expression is implicitly decorated with CFG_DOMAIN_CONFIG_CHANGE.
   * 
   * @param context the context.
   * @param type The type of the returned expression: TypeXSLTransformed for the natural language version, otherwise the XML version.
   * @return The expression or NULL if it cannot be computed.
   */
  public String getExpression(Context context, final EnumTypeExpr type)  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpression"); // $NON-NLS-1$

    String expression = null;

    ConfigTrace.Trace("ConfigExpressionModeler", "Implicit domain : CFG_DOMAIN_CONFIG_CHANGE");

      if(null != displayIdentifiers)
          ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$
    try
    {
      // Context errors are only traced; the engine call then uses whatever context exists, and
      // this method does not drop it afterwards.
      makeExpressionContext(context);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }
    
    ExpressionCfgData[] expressions = new ExpressionCfgData[1];
    expressions [0] = binaries;

    String[] expressionXml = null;
    try
    {      
      // The engine applies these in order: simplify, develop, then simplify again on the developed
      // result.
      ExpressionTransformationType transform[] = new ExpressionTransformationType[3];
      transform[0] = ExpressionTransformationType.Simplify;
      transform[1] = ExpressionTransformationType.Develop;
      transform[2] = ExpressionTransformationType.Simplify;

      expressionXml =  this.engineExprServices.getXMLExpressionForEffectivity(this.expr_context, expressions, CfgExpressionView.CFG_EXPRVIEW_CURRENT, transform);
      // A result is produced only for exactly one XML; zero or several, or any engine or
      // formatting error, leave the return value null.
      if(null != expressionXml && expressionXml.length == 1)
      {
        if(type == EnumTypeExpr.TypeXSLTransformed)//return the effectivity in natural language
        {    
          expression = ConfigExpressionXMLServices.formatExpression(context,expressionXml[0]);
        }
        else //return the XML version of the effectivity
        {
          expression = expressionXml[0];
        }
      }
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }        

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return expression;
  }
  
  public String getExpression(Context context, final CfgDomain domain, final EnumTypeExpr type) throws CfgException {
          ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpression");
          // Shorthand for the current view, reloading binaries and without descriptions.
          String retVal = this.getExpression(context, domain, type, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
          ConfigTrace.TraceOut("ConfigExpressionModeler");
          return retVal;
  }

 public String getExpressionAndDescription(Context context, final EnumTypeExpr type, final boolean bWithDescription) throws CfgException {
	   CfgException myE = new CfgException(EnumCfgException.UnknownError,"getExpression with description not implemented for ConfigEffectivityMasterExpressionImpl");
	   throw myE;
   }

 public JsonObjectBuilder getExpressionAsJson(Context context, final CfgDomain domain) throws CfgException {
	   CfgException myE = new CfgException(EnumCfgException.UnknownError,"getExpressionAsJson not implemented for ConfigEffectivityMasterExpressionImpl");
	   throw myE;
   }
  
public String getExpression(Context context, final CfgDomain domain, final EnumTypeExpr type, final CfgExpressionView view, boolean reload_binaries, boolean withDescription) throws CfgException {
	return getExpression(context, domain, type, view, reload_binaries, withDescription, false);
}
	
public String getExpression(Context context, final CfgDomain domain,final EnumTypeExpr type,
 final CfgExpressionView view, boolean reload_binaries, boolean withDescription, boolean compactView) throws CfgException {
	Map<String, String> customizationArgs = new HashMap<String, String>();
	// The flag reaches the formatter as the string "true" or "false" under the key CompactView.
	customizationArgs.put("CompactView", Boolean.toString(compactView));
	return getExpression (context,  domain,  type, view,  reload_binaries,  withDescription, customizationArgs);
}
  
  public String getExpression(Context context, final CfgDomain domain,final EnumTypeExpr type,
		                              final CfgExpressionView view, boolean reload_binaries, boolean withDescription, Map<String, String> customizationArgs) throws CfgException
  {
   
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpression");
    ConfigTrace.StackTrace("ConfigExpressionModeler", 10);

    if(domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
    	ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

    	// Reading the evolution or variant domain needs the matching access grant, and a refusal
    	// throws before any context is built; the change domain and any other domain pass without
    	// a check.
    	boolean isGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, CommandName.GET_EVOLUTION);
    	if (!isGrantedAccess)
  			throw new CfgUnauthorizedAccessException("User is not authorized to perform the operation");
    }
    else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
    	ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

    	boolean isGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, CommandName.GET_VARIANT);
    	if (!isGrantedAccess)
  			throw new CfgUnauthorizedAccessException("User is not authorized to perform the operation");
    }
    else if(domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) { ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE"); }
    
    if(null != displayIdentifiers)
      ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$

    // Recorded before the context is built so that a new context includes descriptions when asked;
    // a context already cached in full-load mode is reused as it is.
    this.bWithDescription = withDescription;
    // In full-load mode context errors propagate as CfgException; in partial mode they are traced
    // and the method goes on.
    if(deactivateConfigPartialDictionaryLoader){
	    	ConfigTrace.Trace("ConfigExpressionModeler", "The context is computed with an expand all of the Models - CGR Support March 2021");
	  	  makeExpressionContext(context);
	   }else{//Use of the ConfigPartialDictionaryLoader to compute the expression context with only the needed models and context elements
	  	  try {
	  		  // A null XML array means the partial context is built from the binaries and the
	  		  // registered Changes only.
	  		  makePartialExpressionContext(context, null);
	  	  }
	  	  catch(Exception e) {
	  		  ConfigTrace.Trace("ConfigExpressionModeler", e);
	  	  } 
   }
    

    String[] expressionXml = null;

    try
    {
    	CfgDomain[] domains = null;
    	domains = new CfgDomain[1];
    	domains[0] = domain;
        if(!this.decoupling) {
        	ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, calling getXMLExpressionForEffectivity");
      	  expressionXml =  this.engineExprServices.getXMLExpressionForEffectivity(this.expr_context, binaries, view, domains, reload_binaries, withDescription);
        }
        else {
      	  ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is activated, calling getXMLExpressionIdentityCardForEffectivity");
          String[] models = null;
      	  // The model list is passed only when change multi-model control is off; with it on,
      	  // models stays null and the engine gets no list.
      	  if(!ConfigServicesToolbox.getChangeMultiModelControlActivationParam().hasChangeControl(context)) {
      		models = new String[context_models_ids.size()];
      		for(int j = 0; j< models.length; ++j) {
        			 models[j] = context_models_ids.get(j);
      		}
      	  } 
      	  ConfigXMLExpressionWithIdentityCard exprWithEff =  this.engineExprServices.getXMLExpressionIdentityCardForEffectivity(this.expr_context, binaries, view, domains, reload_binaries, withDescription, models);
      	  // The identity card is only traced here; it does not change the returned text.
      	  ConfigEffectivityIdentityCard card = exprWithEff.getEffectivityDecouplingIdentityCard();
      	  if(card.isDecoupled()) 
      		  ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decoupled");
      	  else
      	  {
      		if(card.isDecouplable())
      			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decouplable");
      		else
      			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is not decouplable");
      	  }      	  
      	  expressionXml = exprWithEff.getXMLExpression();      	  
    	  
      	  int nb = expressionXml.length;
      	  for(int i=0; i < nb; i++)
      	  {
      	    ConfigTrace.Trace("ConfigExpressionModeler", "Expression number " + (1 + i) + " : "+expressionXml[i]);
      	  }
      	  
        }
   
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to get the expression from the services / JNI layer :");
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }


    // In partial mode the context is dropped on every path, including after an engine error, so it
    // never outlives the call; in full-load mode it is kept for reuse.
    if(!this.deactivateConfigPartialDictionaryLoader) {
    	//Destroy the expression context to force its recreation in the next call
    	this.expr_context = null;
    }
    
    String         stExpression = null;

    // Only the first XML is returned; a null or empty engine result, including one caused by a
    // traced error above, gives null.
    if(null != expressionXml && expressionXml.length != 0) 
    {
       stExpression = expressionXml[0];       
    }

    try
    {
      // If formatting throws, the error is traced and the unformatted XML is returned instead.
      if(type ==  EnumTypeExpr.TypeXSLTransformed)
      {
        stExpression = ConfigExpressionXMLServices.formatExpression(context,stExpression, customizationArgs);
      }
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    } 

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return stExpression;
  }


  
  public String getProjectedExpression(Context context, final EnumTypeExpr type) throws CfgException
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getProjectedExpression"); // $NON-NLS-1$

    if(null != displayIdentifiers)
      ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$

    try
    {
      makeExpressionContext(context);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }
    
    ExpressionCfgData[] expressions = new ExpressionCfgData[1];
    expressions [0] = binaries;

    String[] expressionXml = null;
    String expressionProjected = null;

    try
    {      
      ExpressionTransformationType transform[] = new ExpressionTransformationType[3];
      transform[0] = ExpressionTransformationType.Simplify;
      transform[1] = ExpressionTransformationType.Develop;
      transform[2] = ExpressionTransformationType.Simplify;

      // Same steps as the type-only getExpression, but the engine is asked for the projected view;
      // the context is not dropped afterwards.
      expressionXml =  this.engineExprServices.getXMLExpressionForEffectivity(this.expr_context, expressions, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, transform);
      if(null != expressionXml && expressionXml.length == 1)
      {
        if(type == EnumTypeExpr.TypeXSLTransformed)//return the effectivity in natural language
        {    
          expressionProjected = ConfigExpressionXMLServices.formatExpression(context,expressionXml[0]);
        }
        else //return the XML version of the effectivity
        {
          expressionProjected = expressionXml[0];
        }
      }
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }        

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return expressionProjected;
  }  

  /**
   * Only builds the expression context; the provided XML expression is not set and false is returned.
   */
  public boolean setExpression(Context context, final String xmlExpression) throws CfgException 
  {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpression"); 

    try
    {
      makeExpressionContext(context);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }     
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return false;
  }

  /**
   * set the expressions with the provided array of domains. Each domain as an XML string.
   */
  public boolean setExpressions(Context context, CfgExpressionDomain[] domains) throws CfgException
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions"); 
    ConfigTrace.StackTrace("ConfigExpressionModeler", 10);

    if(null != displayIdentifiers)
      ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$


    // result becomes true only at the very end; every earlier return yields false, and the finally
    // block traces the outcome on every exit, exceptions included.
    boolean result = false;
    ExpressionCfgData expressionData = null;

    try {

    int nbExpressions = domains.length;

    ConfigTrace.Trace("ConfigExpressionModeler", "nbExpressions = " + Integer.toString(nbExpressions));

    // An empty array returns false without touching binaries or the context.
    if(nbExpressions == 0)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "no expression!");
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      return result;
    }

    if(this.decoupling) {
            ConfigTrace.Trace("ConfigExpressionModeler", "decoupling");

      // In decoupled mode at most two domains are accepted; three or more return false.
      if(nbExpressions > 2)
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "too many expressions: " + nbExpressions);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return result;
      }
      else
      {
        boolean hasVariant = false;
        boolean hasEvolution = false;
        boolean hasChange = false;

        // Each entry must be evolution, variant or change. The access grant for evolution or
        // variant is checked per entry and a refusal throws at once, while an unknown domain
        // returns false.
        for(int i = 0; i < nbExpressions; i++)
        {
          if(domains[i].ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
          {
            ConfigTrace.Trace("ConfigExpressionModeler", "Domain evolution on expression at index " + Integer.toString(i));
            hasEvolution = true;
                if(!ConfigPandOService.IsOperationGrantedAccess(context, CommandName.SET_EVOLUTION)) {
      	      ConfigTrace.TraceOut("ConfigExpressionModeler");
      	      throw new CfgUnauthorizedAccessException("User is not authorized to perform the operation");
                }
          }
          else if(domains[i].ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
          {
            ConfigTrace.Trace("ConfigExpressionModeler", "Domain variant on expression at index " + Integer.toString(i));
            hasVariant = true;
          	if(!ConfigPandOService.IsOperationGrantedAccess(context, CommandName.SET_VARIANT)) {
          		ConfigTrace.TraceOut("ConfigExpressionModeler");
          		throw new CfgUnauthorizedAccessException("User is not authorized to perform the operation");
          	}
          }
          else if(domains[i].ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)
          {
            ConfigTrace.Trace("ConfigExpressionModeler", "Domain change on expression at index " + Integer.toString(i));
            hasChange = true;
          }
          else
          {
            ConfigTrace.Trace("ConfigExpressionModeler", "Wrong domain - unknown or unsupported");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return result;
          }
        }
       
        // Change cannot be combined with another domain: [EVOLUTION, VARIANT] goes on, while
        // [CHANGE, VARIANT] returns false.
        if(hasChange && (hasVariant || hasEvolution))
        {
          ConfigTrace.Trace("ConfigExpressionModeler", "Change and another domain : not supported");
          ConfigTrace.TraceOut("ConfigExpressionModeler");
          return result;
        }            

        if(hasEvolution)
        {
          // An evolution expression is accepted only when the source stack is null (no binaries)
          // or empty; a single Change operation already present returns false. This call also
          // drops the context.
          List<List<CfgOperation>> operations_stack = getSourceOperationsStack(context);  
          if(operations_stack!= null && operations_stack.size() > 0)
          {
             ConfigTrace.Trace("ConfigExpressionModeler", "We try to set an evolution expression on an object with effectivity already containing Change (CA), it is forbidden");
             ConfigTrace.TraceOut("ConfigExpressionModeler");
             return result;
          }
          else
          {
            ConfigTrace.Trace("ConfigExpressionModeler", "No Change yet on this object, we can continue to set the Evolution expression");
          }       
        }        
      }     
    }
    else
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "no decoupling");

      // Without decoupling exactly one expression is accepted, and it must be in the change
      // domain.
      if(nbExpressions != 1)
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "there is not one expression");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return result;
      }
      if(domains[0].ExpressionDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "wrong domain");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return result;
      }                                                               
    }

    try
    {
       // Full-load mode reuses an existing context, while the partial path below always rebuilds
       // it.
       if(deactivateConfigPartialDictionaryLoader){
	    	 ConfigTrace.Trace("ConfigExpressionModeler", "The context is computed with an expand all of the Models - CGR Support March 2021");
	    	 makeExpressionContext(context);
       }else{
	      ConfigTrace.Trace("ConfigExpressionModeler", "The current instance does not have effectivity, so we can compute the expression context from the input XML");
	      // The input XMLs are collected in array order so the partial loader can load the models
	      // they refer to.
	      String[] al_xmls = new String[nbExpressions]; 
		  for(int i=0; i<domains.length; i++){
			  CfgExpressionDomain cfgdom = domains[i];
			  al_xmls[i] = cfgdom.XMLExpression;
		  }
		  	
		  // Dropped first because makePartialExpressionContext reuses any existing context, which
		  // would not cover models named only in the new XML.
		  this.expr_context = null;
		  makePartialExpressionContext(context,al_xmls);
		  
	      //Read-only context (P&O issue on the models): the effectivity cannot be changed unless the protection is disabled
		  if(expr_context.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY && !new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION).isParameterEnabled(context)) {
		      ConfigTrace.Trace("ConfigExpressionModeler", "P&O issue on Models, so the effectivity is only a read-only effectivity. We cant compute and change it");
		      ConfigTrace.TraceOut("ConfigExpressionModeler");
		      return result; //Cannot generate the effectivity data with the current user
		  }
	   
       }
      
      ConfigTrace.Trace("ConfigExpressionModeler", "Generating the effectivity expression data");
     
      // The engine builds new data for the given domains from the current binaries; binaries only
      // takes this value at the end of the method.
      expressionData = engineExprServices.generateEffectivityExpressionData(this.expr_context, domains,binaries);

      EvolutionEffectivityImmutabilityAnalyzer analyzer = new EvolutionEffectivityImmutabilityAnalyzer(ContextCall.JavaStack);
      // The immutability analysis runs only when the analyzer reports that it is required in this
      // context.
      boolean immutabilityChecksRequired = analyzer.mustRunImmutabilityChecksToDefineEffs(context);
	  
	  if(immutabilityChecksRequired) {
		  Set<String> listOfNames = new HashSet<String>();
		  Map<String,ExpressionCfgData> oldDataSet = new HashMap<String,ExpressionCfgData>();
      	  Map<String,ExpressionCfgData> newDataSet = new HashMap<String,ExpressionCfgData>();
		  // Criteria dictionary names of the old and new data are merged into one set, so a name
		  // present in both appears once.
		  if(this.binaries!=null)
		  {
			  listOfNames.addAll(this.binaries.listOfOrderedCriteriaDictionaries); 
		  }
		  if(expressionData!=null)
		  {
			  listOfNames.addAll(expressionData.listOfOrderedCriteriaDictionaries); 
		  }
		  
		  oldDataSet.put("instancePID",this.binaries);
      	  newDataSet.put("instancePID", expressionData);
      	  
		  DataBundleForEvolAnalysis bundle = null;
		  try {
			  // When no model ids are known, the parent's attached models are used; the bundle
			  // pairs the current binaries with the new data for this instance.
			  bundle = DataBundleForEvolAnalysis.unitaryBuild(context, this.parentReferenceOfInstance, (context_models_ids==null)?this.parentReferenceOfInstance.getAttachedModels(context):context_models_ids, this.instancePID, this.binaries, expressionData);
			 
			  boolean hasStatusOK = true;
			  // With nothing to analyze the replacement is allowed; when the analyzer refuses it,
			  // the method returns false and binaries keep their old value.
			  if(bundle.hasDataToAnalyze()) {
				  ConfigTrace.Trace("ConfigExpressionModeler", "There is data to analyze regarding the immutability");
				  hasStatusOK = analyzer.canReplaceCurrentEffsByNewOnes(context, bundle);
				  if(!hasStatusOK) {
					  ConfigTrace.Trace("ConfigExpressionModeler", "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
				      ConfigTrace.TraceOut("ConfigExpressionModeler");
				      return result;
				  }
			  }
		  } catch (Exception e) {
			  ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());
			  // Wrapped as ErrorInputParameter so that the catch below rethrows it instead of
			  // swallowing it.
			  throw new CfgException(e, EnumCfgException.ErrorInputParameter,e.getMessage());
		  }
	  }
      
      // The configuration revisions of the instance are updated with a one-entry map from
      // instancePID to the new data.
      if(activateEffectivityComputation && this.instancePID != null && !this.instancePID.isEmpty()) {
    	  //Update the effectivities of the configuration revisions of this instance
    	  ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of this instance, if any");
    	  IConfigurationRevisionServices configurationRevisionServices = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context);
    	  Map<String, ExpressionCfgData> map = new HashMap<String, ExpressionCfgData>(); map.put(this.instancePID, expressionData);
    	  configurationRevisionServices.updateCfgRevEffAfterEffectivityModification(context, map, this.expr_context);
      }
            
    }    
    catch(CfgException caught){
      ConfigTrace.Trace("ConfigExpressionModeler", caught);
     	// Only ErrorInputParameter escapes; other CfgExceptions and all other exceptions are
     	// traced. If expressionData was never computed, the null check below then throws
     	// ErrorConfigEngineOutput; if it was, for instance when the revision update fails
     	// afterwards, the new data is still kept.
     	if(caught.getExceptionType() == EnumCfgException.ErrorInputParameter) {
      	ConfigTrace.Trace("ConfigExpressionModeler", "CfgException thrown");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw caught;
      }
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }    


    this.setInstWithoutEff(false);

    if(!this.deactivateConfigPartialDictionaryLoader) {
	    //Destroy the expression context to force its recreation in the next call
	    this.expr_context = null;
    }
    
    if(null == expressionData) 
    {
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Unable to compute expression data for input expressions");
    }
 
    // Binaries change only here, after every check has passed.
    binaries = expressionData;       
    result = true;
    }
    finally {
    	ConfigTrace.Trace("ConfigExpressionModeler", "result = " + String.valueOf(result));
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return result;
  }   


/**
  * set the expression for a domain with the provided array of domains. Each domain as an XML string.
  * protected version of the above method, built on top of it.
  */
  protected boolean setExpression(Context context, CfgExpressionDomain domain) throws CfgException
  {
    int idx = 0;
    boolean result = false;
    ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions"); 

    CfgExpressionDomain[] domains = new CfgExpressionDomain[1];
    // The single domain goes through every rule of setExpressions, so in non-decoupled mode it
    // must be the change domain.
    domains[idx++] = domain;
    
    result = setExpressions(context, domains); 
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return result;
  }  

  /**
   * Used to get the operation stack of the current expression.
   * The type of the operations can be CfgOperationType::Cfg_ADD,
   * CfgOperationType::Cfg_CUT or CfgOperationType::Cfg_EXTEND and the operands are
   * Change objects.
   * 
   * @param context the context
   * @return The operations stack.
   * @throws CfgException the cfg exception
   */
  public List<List<CfgOperation>> getOperationsStack(Context context) throws CfgException 
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationsStack"); // $NON-NLS-1$

    try
    {
      // The partial loader is used even in full-load mode, unlike getSourceOperationsStack; its
      // errors are only traced.
      makePartialExpressionContext(context,null);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }

    
    
    List<List<CfgOperation>> operations = new ArrayList<List<CfgOperation>>();
    List<List<ChangeOperationStack>> localListOfStacks = null;

    try
    {
      // One binary is passed, so the engine is expected to return exactly one outer entry holding
      // the stacks of the current view; anything else is treated as an engine error below.
      localListOfStacks = engineOpServices.getOrderedStackOfChanges2D(this.expr_context, new ExpressionCfgData[] { binaries },
          CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    } catch (Exception e) {
      this.expr_context = null; //Destroy the expression context to force its recreation in the next call
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput,"Error in getOrderedStackOfChanges"); 
    }
       
    // Dropped on success as well as on failure.
    this.expr_context = null; //Destroy the expression context to force its recreation in the next call
     
    if(null == localListOfStacks
        || localListOfStacks.size() != 1)
    {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"ERROR : unexpected output for getOrderedStackOfChanges");
    }
    else
    {
      List<ChangeOperationStack> internalListOfStacks = localListOfStacks.get(0);
      int nbInternalstacks = internalListOfStacks.size();
      ConfigTrace.Trace("ConfigExpressionModeler", "localListOfStacks.size() : " + nbInternalstacks);

      for(int i = 0; i < nbInternalstacks; i++)
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "internal stack number : " + i);
        ChangeOperationStack aStack = internalListOfStacks.get(i);
        List<CfgOperation> listOperations = new ArrayList<CfgOperation>();
        // Each engine stack becomes one list, keeping the engine's order of stacks and of
        // operations inside them.
        for(ChangeOperation operation : (List<ChangeOperation>) (List) aStack.getOperationStack())
        {
          CfgOperation aLocalOperation = new CfgOperation();
          // Constrain maps to ADD, cut to CUT and both extend kinds to EXTEND; e.g. a stack
          // {CONSTRAIN c1, EXTEND_BASELINE c2} becomes [ADD c1, EXTEND c2].
          switch(operation.operationType)
          {
            case CFG_OPERATION_CONSTRAIN:
              aLocalOperation.operationType = CfgOperationType.Cfg_ADD;
              break;
            case CFG_OPERATION_CUT:
              aLocalOperation.operationType = CfgOperationType.Cfg_CUT;
              break;
            case CFG_OPERATION_EXTEND:
            case CFG_OPERATION_EXTEND_BASELINE:
              aLocalOperation.operationType = CfgOperationType.Cfg_EXTEND;
              break;

          }
          // The operand is looked up in context_change_ids; a change id not registered there gives
          // a null operand.
          aLocalOperation.operand = context_change_ids.get(operation.changePhysicalId);
          ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + aLocalOperation.operationType + "  Operand : " + operation.changePhysicalId);
          listOperations.add(aLocalOperation);
        }
        operations.add(listOperations);
      }      
    }

    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return operations;
  }

  
  public List<List<CfgOperation>> getOperationsStack(Context context, ExpressionContext exprCtxt) throws CfgException {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationsStack"); // $NON-NLS-1$

        List<List<CfgOperation>> operations = new ArrayList<List<CfgOperation>>();
    List<List<ChangeOperationStack>> localListOfStacks = null;

    try {
      // Uses the caller's context as is: no context is built, and expr_context is neither read nor
      // dropped. Conversion follows the same mapping as the other overload.
      localListOfStacks = engineOpServices.getOrderedStackOfChanges2D(exprCtxt, new ExpressionCfgData[] { binaries },
          CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    } catch (Exception e) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput,"Error in getOrderedStackOfChanges"); //$NON-NLS-1$
    }
    

    if(null == localListOfStacks
        || localListOfStacks.size() != 1) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
                             "ERROR : unexpected output for getOrderedStackOfChanges"); //$NON-NLS-1$
    }
    else {
      List<ChangeOperationStack> internalListOfStacks = localListOfStacks.get(0);
      int nbInternalstacks = internalListOfStacks.size();

      for(int i = 0; i < nbInternalstacks; i++)
      { 
        ChangeOperationStack aStack = internalListOfStacks.get(i);
        List<CfgOperation> listOperations = new ArrayList<CfgOperation>();
        for(ChangeOperation operation : (List<ChangeOperation>) (List) aStack.getOperationStack()) {
          CfgOperation aLocalOperation = new CfgOperation();
          switch(operation.operationType)
          {
            case CFG_OPERATION_CONSTRAIN:
              aLocalOperation.operationType = CfgOperationType.Cfg_ADD;
              break;
            case CFG_OPERATION_CUT:
              aLocalOperation.operationType = CfgOperationType.Cfg_CUT;
              break;
            case CFG_OPERATION_EXTEND:
            case CFG_OPERATION_EXTEND_BASELINE:
              aLocalOperation.operationType = CfgOperationType.Cfg_EXTEND;
              break;

          }
          aLocalOperation.operand = context_change_ids.get(operation.changePhysicalId);
          ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + aLocalOperation.operationType + "  Operand : " + operation.changePhysicalId);
          listOperations.add(aLocalOperation);
        }
        operations.add(listOperations);
      }
    }

    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return operations;
    
  }
 
  /**
   * Used to get the source operation stack of the filterable expression,
   * computed on the source view of the binaries.
   * 
   * @param context the context
   * @return The source operations stack, or null if the object has no effectivity.
   * 
   * @throws CfgException the cfg exception
   */
  public List<List<CfgOperation>> getSourceOperationsStack(Context context) throws CfgException {
      
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getSourceOperationsStack"); // $NON-NLS-1$

    // No binaries means no effectivity, signalled by null rather than by an empty list.
    if(null == this.binaries)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "Object without effectivity, there is no operations stack");
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      return null;
    }
    
  	// Unlike the partial path, full-load errors here propagate as CfgException.
  	if(this.deactivateConfigPartialDictionaryLoader){
  	  ConfigTrace.Trace("ConfigExpressionModeler", "The context is computed with an expand all of the Models - CGR Support March 2021");
  	  this.makeExpressionContext(context);
    }else{
	    try
	    {
	      makePartialExpressionContext(context,null);
	    }
	    catch(Exception e)
	    {
	      ConfigTrace.Trace("ConfigExpressionModeler", e);
	    }
    }
    
    List<List<CfgOperation>> operations = new ArrayList<List<CfgOperation>>();
    List<List<ChangeOperationStack>> localListOfStacks = null;

    try
    {
      // The source view is requested, whereas getOperationsStack reads the current view;
      // conversion to operations is otherwise identical.
      localListOfStacks = engineOpServices.getOrderedStackOfChanges2D(this.expr_context, new ExpressionCfgData[] { binaries },
          CfgExpressionView.CFG_EXPRVIEW_SOURCE);
    } catch (Exception e) {
      this.expr_context = null; //Destroy the expression context to force its recreation in the next call
        ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Error in getOrderedStackOfChanges "); //$NON-NLS-1$
    }

    // Dropped on success as well as on failure.
    this.expr_context = null; //Destroy the expression context to force its recreation in the next call
    
    if(null == localListOfStacks
        || localListOfStacks.size() != 1)
    {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"ERROR : unexpected output for getOrderedStackOfChanges");        
    }
    else
    {
      List<ChangeOperationStack> internalListOfStacks = localListOfStacks.get(0);
      int nbInternalstacks = internalListOfStacks.size();

      for(int i = 0; i < nbInternalstacks; i++)
      { 
        ChangeOperationStack aStack = internalListOfStacks.get(i);
        List<CfgOperation> listOperations = new ArrayList<CfgOperation>();
        for(ChangeOperation operation : (List<ChangeOperation>) (List) aStack.getOperationStack())
        {
          CfgOperation aLocalOperation = new CfgOperation();
          switch(operation.operationType)
          {
            case CFG_OPERATION_CONSTRAIN:
              aLocalOperation.operationType = CfgOperationType.Cfg_ADD;
              break;
            case CFG_OPERATION_CUT:
              aLocalOperation.operationType = CfgOperationType.Cfg_CUT;
              break;
            case CFG_OPERATION_EXTEND:
            case CFG_OPERATION_EXTEND_BASELINE:
              aLocalOperation.operationType = CfgOperationType.Cfg_EXTEND;
              break;

          }
          aLocalOperation.operand = context_change_ids.get(operation.changePhysicalId);
          ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + aLocalOperation.operationType + "  Operand : " + operation.changePhysicalId);
          listOperations.add(aLocalOperation);
        }
        operations.add(listOperations);
      }      
    }
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return operations;
  }

  public List<List<CfgOperation>> getSourceOperationsStack(Context context, ExpressionContext exprCtxt) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getSourceOperationsStack"); // $NON-NLS-1$

        // Same null rule as the other overload, checked before any engine call.
        if(null == this.binaries) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Object without effectivity, there is no operations stack");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return null;
        }

        List<List<CfgOperation>> operations = new ArrayList<List<CfgOperation>>();
        List<List<ChangeOperationStack>> localListOfStacks = null;

        try
        {
            // Uses the caller's context; expr_context is untouched. The output rules are the same
            // as in the other overload.
            localListOfStacks = engineOpServices.getOrderedStackOfChanges2D(exprCtxt, new ExpressionCfgData[] { binaries },
                                                                            CfgExpressionView.CFG_EXPRVIEW_SOURCE);
        } catch (Exception e) {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Error in getOrderedStackOfChanges "); //$NON-NLS-1$
        }

        if(null != localListOfStacks && localListOfStacks.size() == 1) {
            List<ChangeOperationStack> internalListOfStacks = localListOfStacks.get(0);
            int nbInternalstacks = internalListOfStacks.size();

            for(int i = 0; i < nbInternalstacks; i++)
            { 
                ChangeOperationStack aStack = internalListOfStacks.get(i);
                List<CfgOperation> listOperations = new ArrayList<CfgOperation>();
                for(ChangeOperation operation : (List<ChangeOperation>) (List) aStack.getOperationStack()) {
                    CfgOperation aLocalOperation = new CfgOperation();
                    switch(operation.operationType) {
                        case CFG_OPERATION_CONSTRAIN :
                            aLocalOperation.operationType = CfgOperationType.Cfg_ADD;
                            break;
                        case CFG_OPERATION_CUT : 
                            aLocalOperation.operationType = CfgOperationType.Cfg_CUT;
                            break;
                        case CFG_OPERATION_EXTEND :
                        case CFG_OPERATION_EXTEND_BASELINE :
                            aLocalOperation.operationType = CfgOperationType.Cfg_EXTEND;
                            break;
                    }
                    aLocalOperation.operand = context_change_ids.get(operation.changePhysicalId);
                    ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + aLocalOperation.operationType + "  Operand : " + operation.changePhysicalId);
                    listOperations.add(aLocalOperation);
                }
                operations.add(listOperations);
            }
        }
        else
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"ERROR : unexpected output for getOrderedStackOfChanges");        
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return operations;
  }
      
  /**
 * Apply an operation on the current expression. Both the expression and the filterable must be set in order
 * to apply the operation.
 * 
 * @param context the context
 * @param operation the operation
 * @param op the op
  * @throws CfgException the cfg exception
  */
 public void applyOperation(Context context, final CfgOperationType operation, final IConfigOperand op) throws CfgException
    {      
        ConfigTrace.TraceIn("ConfigExpressionModeler", "applyOperation"); // $NON-NLS-1$

        boolean bCheckConfiguredOperationValidationFlagMustBeApplied = false;
        // The check flag is true when the variable is absent and false when it is set to any
        // value; it decides below which operands survive an empty intersection and whether the
        // projected view is checked.
        if(null == Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized")){
        	bCheckConfiguredOperationValidationFlagMustBeApplied = true;
        }
        
        if(null != displayIdentifiers)
          ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$


    try
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + operation);

      ChangeRefData changeData = null;
      String expressionXml = null;

      // Created on demand so that a Change operand can be registered even on an instance built
      // without Changes.
      if(null == this.context_change_ids)
      {
        this.context_change_ids = new HashMap<String, IConfigOperand>();
      }

      IMasterExpression expr = op.getExpression(context);

      // An operand whose expression is an ApplicabilityExpression is treated as a Change; any
      // other is handled as a plain expression given by its XML.
      if(expr instanceof ApplicabilityExpression) {
        ConfigTrace.Trace("ConfigExpressionModeler", "Operand is a CHANGE");
        String changePId = op.getPhysicalid(context);
        // Registered before the context is built, so a newly built context lists this Change among
        // its references and later stacks resolve it.
        context_change_ids.put(changePId, op);
        changeData = new ChangeRefData();        
        changeData.name = op.getName(context);
        changeData.UUID = changePId;
        // The Change is given to the engine as unpublished, with its own XML expression.
        changeData.publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
        changeData.XMLExpression = expr.getExpression(context, EnumTypeExpr.TypeXML);
        // A Change with XML gets a partial context; a null or empty XML falls back to
        // makeExpressionContext, which in partial mode also ends in the partial loader.
        if(changeData.XMLExpression != null && !changeData.XMLExpression.isEmpty())
          this.makePartialExpressionContext(context, null);
        else
          this.makeExpressionContext(context);        
      }
      else {
        ConfigTrace.Trace("ConfigExpressionModeler", "Operand is an EXPRESSION");
        // The operand XML is handed to the partial loader so that the models it names are loaded
        // when the context is built.
        expressionXml = expr.getExpression(context,EnumTypeExpr.TypeXML);
        expr.getAttachedModels(context);
        String[] xmlExpression=new String[1];
        xmlExpression[0]=expressionXml;
        this.makePartialExpressionContext(context, xmlExpression); 
      }

      ConfigTrace.Trace("ConfigExpressionModeler", "listChangeRefs : " + this.expr_context.listChangeRefs);

      if(binaries == null){ ConfigTrace.Trace("ConfigExpressionModeler", "null binaires before performOp..."); }

      // With decoupling both kinds of operand go to the evolution domain; otherwise the change
      // domain is used.
      CfgDomain domainOnOperand = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

      if(null != changeData && this.decoupling)
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling activated and Change data, setting the domain to ConfigChange Evolution");
          domainOnOperand = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
      }
      else if (this.decoupling) {
          ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling activated and XML via Authoring Context, setting the domain to ConfigChange Evolution");
          domainOnOperand = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
      }
      else
          ConfigTrace.Trace("ConfigExpressionModeler", "Domain set to ConfigChange");

      //The intersection between the current effectivity and the operand is only checked when the compiled form is not empty
      if(binaries.exprCompiledForm.isEmpty())
      {
        ConfigTrace.Trace("ConfigExpressionModeler", "Operation is allowed since Compiled Form is empty on Filterable");
      }
      else
      {
        // The operand alone is projected by constraining an empty data object, and only the
        // compiled form of that result is kept for the comparison.
        ExpressionCfgData expressionTmp = new ExpressionCfgData();
        String projectedExpression = null;
        if(null != changeData)
          projectedExpression = this.engineOpServices.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, this.expr_context, 
                                                              new ExpressionCfgData[] { expressionTmp }, changeData, null)[0].exprCompiledForm;
        else
          projectedExpression = this.engineOpServices.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, this.expr_context, 
                                                               new ExpressionCfgData[] { expressionTmp }, expressionXml, new CfgDomain[] {domainOnOperand}, null)[0].exprCompiledForm;
  
        ConfigTrace.Trace("ConfigExpressionModeler", "Binary 1 : " + projectedExpression);
        ConfigTrace.Trace("ConfigExpressionModeler", "Binary 2 : " + this.binaries.exprCompiledForm);
  
        // Compares the current view of the existing effectivity with the projected view of the
        // operand.
        if(!engineAnalysisServices.isIntersect(this.binaries.exprCompiledForm, projectedExpression, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_PROJECTED))
        {          
          // With the variable set, any non-intersecting operand is rejected; with it absent, only
          // an expression operand is rejected and a Change goes on. E.g. variable absent, Change
          // operand, no intersection: the operation is still applied.
          if(!bCheckConfiguredOperationValidationFlagMustBeApplied){
            ConfigTrace.Trace("ConfigExpressionModeler", "No intersection between effectivity and operand, no flag");                        
              
            String genericErrorMessage = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource","Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity."); //$NON-NLS-1$
            throw new CfgInvalidOperationEffectivitiesDoNotIntersectException(genericErrorMessage);            
          }else{
            //Flag activated : only an operand that is not a Change is rejected
            if(changeData==null){
              ConfigTrace.Trace("ConfigExpressionModeler", "No intersection between effectivity and operand, flag but no CA");
              String genericErrorMessage = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource","Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity."); //$NON-NLS-1$
              throw new CfgInvalidOperationEffectivitiesDoNotIntersectException(genericErrorMessage); 
            }  
          }
        }
      }

      // Only Cfg_ADD becomes a constrain; Cfg_CUT and Cfg_EXTEND both become a cut.
      IConfigExpressionOperationServices.CfgOperationType operator = (operation == CfgOperationType.Cfg_ADD) ?
                                  IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN : IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
      
      if(null != changeData)
      {        
        // Binaries are replaced here, before the validity checks, so they already hold the new
        // data when those checks throw.
        binaries = this.engineOpServices.performOperation(operator, this.expr_context, new ExpressionCfgData[] { binaries }, changeData, null)[0];
      }
      else
      {             
        binaries = this.engineOpServices.performOperation(operator, this.expr_context, 
                                                          new ExpressionCfgData[] { binaries }, expressionXml, new CfgDomain[] {domainOnOperand}, null)[0];
      }           

      if(binaries == null){ ConfigTrace.Trace("ConfigExpressionModeler", "null binaries after performOp"); }
      if(engineAnalysisServices == null){ ConfigTrace.Trace("ConfigExpressionModeler", "null engineAnalysisServices"); }
      else{ ConfigTrace.Trace("ConfigExpressionModeler", "compiled form : " + binaries.exprCompiledForm); }

      //Check if the instance is used by at least one frozen configuration revision
        IConfigurationRevisionServices revisionServices = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context);
        // The revision services return, per instance id, the list of frozen revisions; a non-empty
        // list for instancePID means at least one frozen revision uses the instance.
        boolean hasFrozenConfigRev = !((List) revisionServices.getListOfFrozenConfigRevisionForListOfInstances(context, Arrays.asList(new String[] {this.instancePID})).get(this.instancePID)).isEmpty();
      
      ConfigTrace.Trace("ConfigExpressionModeler", "The instance participates in at least one frozen config rev: "+hasFrozenConfigRev);
    
      ConfigTrace.Trace("ConfigExpressionModeler", "Now checking the validity of the current and projected views");
      // An effectivity that is false at all times in the current view is rejected, unless a frozen
      // revision uses the instance, in which case the false effectivity is kept.
      if(!engineAnalysisServices.isEffectivityValidOnDomain(domainOnOperand, binaries.exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT))
      {  
        ConfigTrace.Trace("ConfigExpressionModeler", "The resulting expression is false and therefore the expression is invalid at all times.");
        if(!hasFrozenConfigRev)
        {
        	String embededMessage = "The resulting expression is false and therefore the expression is invalid at all times.";
        	throw new CfgExpressionIsInvalidatedException(embededMessage);   
        }else{
        	ConfigTrace.Trace("ConfigExpressionModeler", "The instance participates in at least one frozen ConfigRev. We do not ask for the physical deletion. We will proceed with this instance and set its effectivity to 'FALSE'");
        }
      }
      else 
      {
        // The projected view is checked only when the variable is set; a false projection throws
        // the warning exception after binaries were already replaced.
        if(!bCheckConfiguredOperationValidationFlagMustBeApplied && !engineAnalysisServices.isEffectivityValidOnDomain(domainOnOperand, binaries.exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_PROJECTED))
        {
          ConfigTrace.Trace("ConfigExpressionModeler", "The projected expression is false and therefore would be invalid if officialized.");
          throw new CfgWarningProjectedExpressionIsInvalidated("The projected expression is false and therefore would be invalid if officialized.");
        }
      }
    }
    catch(CfgExpressionIsInvalidatedException caught)
    {
      // Every failure drops the context before rethrowing, so the next call rebuilds it.
      this.expr_context = null;
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw caught;
    }    
    catch(CfgWarningProjectedExpressionIsInvalidated caught)
    {
      this.expr_context = null;
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw caught;
    }
    catch(CfgException caught){
      this.expr_context = null;
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw caught;
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      this.expr_context = null;
      // Exceptions other than CfgException are wrapped as UnknownError with the cause attached.
      throw new CfgException(e, EnumCfgException.UnknownError,"error occured during apply operation"); //$NON-NLS-1$
    }
    
    //Destroy the expression context to force its recreation in the next call
    this.expr_context = null;
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return;
  }

  /**
   * Update the compiled form of the binaries.
   */
  public void updateCompiledForm(Context context) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "updateCompiledForm");
    // Errors building the context propagate; the engine then recompiles the binaries in that
    // context and the result replaces them. The context is kept afterwards.
    makeExpressionContext(context);
    try {
        ExpressionCfgData[] expressions = { binaries };
        ExpressionCfgData[] compressedData = engineExprServices.updateBinaries(expr_context, expressions);
        binaries = compressedData[0];
    } catch (Exception e) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput,e.getMessage());
    }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    return;
  }


  /**
   * Make the expression context, from the list of models or by partial load.
   *
   * @param context the context
   * @throws CfgException the cfg exception
   */
  private void makeExpressionContext(Context context) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "makeExpressionContext");
   
    // Full-load errors propagate, while partial-load errors are only traced, leaving a context
    // that may be only partly filled.
    if(this.deactivateConfigPartialDictionaryLoader){
    		ConfigTrace.Trace("ConfigExpressionModeler", "The context is computed with an expand all of the Models - CGR Support March 2021");
    		makeExpressionContext(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, false);
    }else{
    	try {
  		  ConfigTrace.Trace("ConfigExpressionModeler", "Force the context to be computed with partial load (IR 990016)");
  		  makePartialExpressionContext(context,null);
  	  	}catch(Exception e) {
  		  ConfigTrace.Trace("ConfigExpressionModeler", e);
  	  	}
    }
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * Make the expression context from the list of models.
   *
   * @param context the context
   * @param domain the current domain (where to apply the new expression)
   * @throws CfgException the cfg exception
   */
  private void makeExpressionContext(Context context, CfgDomain domain, boolean compactContext) throws CfgException
  {
	  ConfigTrace.TraceIn("ConfigExpressionModeler", "makeExpressionContext");

	  // Built only when absent; an existing context is reused with whatever models it already
	  // holds.
	  if (expr_context == null)
	  {
		  if (context_models_ids != null && context_models_ids.size() > 0)
		  {
			  // create the expression context from the list of models
			  ConfigTrace.Trace("ConfigExpressionModeler", "Computing a new expression context");
			  try
			  {
				  ConfigDictionaryServices services = new ConfigDictionaryServices();
				  services.setWithDescription(this.bWithDescription);
				  DictionaryLoadingMode mode = DictionaryLoadingMode.CFG_DICTIONARY_LOAD_ALL;

				  // Evolution and variant load only their dictionaries and any other domain loads
				  // all; the only caller passes the change domain, so LOAD_ALL is used.
				  if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
					  mode = DictionaryLoadingMode.CFG_DICTIONARY_LOAD_EVOLUTION;
				  else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
					  mode = DictionaryLoadingMode.CFG_DICTIONARY_LOAD_VARIANT;

				  this.expr_context = services.generateExpressionContextFromModels(context, context_models_ids, mode);
				  
			  }
			  catch (Exception e)
			  {
				  ConfigTrace.TraceOut("ConfigExpressionModeler");
				  throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,e.getMessage());
			  }
		  }
		  else
		  {
			  // No model ids gives an empty context, which still receives the change references
			  // below.
			  ConfigTrace.Trace("ConfigExpressionModeler", "No attached models, the expression context is empty");
			  this.expr_context = new ExpressionContext();
		  }
	  }
	  else
	  {
		  ConfigTrace.Trace("ConfigExpressionModeler", "The expression context already exists, use it");
	  }

	  // Change refs not yet listed are appended on every call, including when an existing context is reused.
	  if(this.expr_context.listChangeRefs==null) {
		  this.expr_context.listChangeRefs = new ArrayList<ChangeRefData>();
	  }
	  // Ids already listed are collected first so no Change is added twice: with refs for A and a
	  // map holding A and B, only B is appended.
	  Set<String> knownChangeIds = new HashSet<String>();
	  for(Object ref : this.expr_context.listChangeRefs) {
		  knownChangeIds.add(((ChangeRefData) ref).UUID);
	  }

	  if(context_change_ids != null)
	  {
		  ConfigTrace.Trace("ConfigExpressionModeler", "nb changes : " + context_change_ids.size()); 
	  }
	  else
		  ConfigTrace.Trace("ConfigExpressionModeler", "no changes");

	  if(context_change_ids != null)
	  {
		  // add the Changes to the list of change references
		  Collection<IConfigOperand> changes = context_change_ids.values();
		  for(Iterator<IConfigOperand> it = changes.iterator(); it.hasNext();)
		  {
			  try
			  {
				  IConfigOperand t = it.next();

				  // An operand whose expression is not an ApplicabilityExpression raises
				  // ClassCastException and is skipped; a null expression is skipped as well.
				  ApplicabilityExpression expr =(ApplicabilityExpression) t.getExpression(context); 

				  if(expr != null)
				  {
					  ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + t.getName(context) + "  physical ID : " + t.getPhysicalid(context));
					  ChangeRefData changeData = expr.generateChangeRefData(context);
					  if(knownChangeIds.add(changeData.UUID))
						  this.expr_context.listChangeRefs.add(changeData);
				  }
			  }
			  catch(ClassCastException e)
			  {
				  ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
			  }
			  catch(Exception e)
			  {
				  ConfigTrace.Trace("ConfigExpressionModeler", e);
				  ConfigTrace.TraceOut("ConfigExpressionModeler");
				  // Any other error stops the population and is rethrown as ErrorGetSetData with
				  // the cause attached.
				  throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list");
			  }
		  }
	  }
	 ConfigTrace.TraceOut("ConfigExpressionModeler");
  }


  
      
  private void makePartialExpressionContext(Context context, String[] arrayofExpressions) throws CfgException {
       
    ConfigTrace.TraceIn("ConfigExpressionModeler", "makePartialExpressionContext");
    
   // Nothing is rebuilt when a context exists, so arrayofExpressions is ignored then; callers that
   // need their XML loaded set the context to null first.
   if (this.expr_context == null) 
   {
              ConfigTrace.Trace("ConfigExpressionModeler", "Computing a new expression context");

              this.expr_context = new ExpressionContext();
              // A fresh context starts with an empty reference list that the loop below fills.
              this.expr_context.listChangeRefs = new ArrayList<ChangeRefData>();

              //XML expressions of the Changes of the context
              ArrayList<String> auxiliar = new ArrayList<String>();
              
              if(this.context_change_ids != null)
              {
                ConfigTrace.Trace("ConfigExpressionModeler", "nb changes : " + context_change_ids.size()); 
                Collection<IConfigOperand> changes = context_change_ids.values();
                for(Iterator<IConfigOperand> it = changes.iterator(); it.hasNext();)
                {
                  try
                  {
                    IConfigOperand t = it.next();

                    ApplicabilityExpression expr =(ApplicabilityExpression) t.getExpression(context);
                    
                    if(expr != null)
                    {
                            // Each Change contributes its XML expression without P&O issues, used
                            // for model loading, as well as its reference data.
                            auxiliar.add(expr.getExpressionWithoutPAndOIssues(context,EnumTypeExpr.TypeXML));
                            ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + t.getName(context) + "  physical ID : " + t.getPhysicalid(context));
                      ChangeRefData changeData = expr.generateChangeRefData(context);
                      this.expr_context.listChangeRefs.add(changeData);
                    }
                  }
                  catch(ClassCastException e)
                  {
                    ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
                  }
                  catch(Exception e)
                  {
                    ConfigTrace.Trace("ConfigExpressionModeler", e);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list");
                  }
                }
              }
              else
                ConfigTrace.Trace("ConfigExpressionModeler", "no changes in the context");

              try
              {
                    //The input XML expressions first, then the XML expressions of the Changes
            	    String[] allTheInputXMLs = null;
                    // Example: two input XMLs and three Changes give five entries, the inputs at
                    // indices 0 and 1 and the Change XMLs at 2 to 4.
                    int nbXMLs = auxiliar.size();
                    if(arrayofExpressions != null)
                      nbXMLs += arrayofExpressions.length;

                    // With no XML at all the array stays null rather than empty.
                    if(nbXMLs > 0){
                      allTheInputXMLs = new String[nbXMLs];
                      int idx = 0;
                      if(arrayofExpressions != null){
                        for(int i=0; i<arrayofExpressions.length; i++){
                          allTheInputXMLs[idx] = arrayofExpressions[i];
                          idx++;
                        }
                      }
                      for(int i=0; i<auxiliar.size(); i++){
                        allTheInputXMLs[idx] = auxiliar.get(i);
                        idx++;
                      }
                    }

                    // The loader fills the new context from the XMLs, the current binaries and the
                    // model ids; its errors are rethrown as ErrorConfigEngineOutput keeping only
                    // the message.
                    new ConfigPartialDictionaryLoader(this.bWithDescription).computePartialExpressionContext(context, this.expr_context, allTheInputXMLs, binaries, this.context_models_ids);
              }
              catch(Exception e)
              {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,e.getMessage());
              }
  }else{
          ConfigTrace.Trace("ConfigExpressionModeler", "The expression context already exists, use it");
  }

  ConfigTrace.TraceOut("ConfigExpressionModeler");
 }
  
  public ExpressionContext getExpressionContext(Context context) throws CfgException
  {
      // Returns the cached context, building it if needed; it stays cached until a method that
      // drops it runs.
      makeExpressionContext(context);
      return this.expr_context; 
  }
  
  public ExpressionContext getPartialExpressionContext(Context context) throws CfgException
  {
      // The empty array adds no input XML, so a new context is built as with null; an existing
      // context is returned as is.
      makePartialExpressionContext(context,new String[0]);
      return this.expr_context; 
  }



  public List<String> getAttachedModels(Context context) throws CfgException
  {
	  // Returns the field itself, which is null for instances created without models.
	  return this.context_models_ids;
  }

  public ExpressionCfgData getBinaries(Context context) throws CfgException 
  {
        return binaries;
  }

  public IConfiguredEntity getConfiguredOwner(Context c) throws CfgException
  {
    CfgException myE = new CfgException(EnumCfgException.UnknownError,"Not applicabable for the current class");
    throw myE;
  }


  public CfgDomain[] getValuatedDomains(Context context) throws CfgException
  {
    
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getValuatedDomains");
    CfgDomain[] domains = null;

    try
    {
      // Context errors are traced, and engine errors are traced and give null; the context is
      // dropped either way.
      makePartialExpressionContext(context,null);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }
    
    try
    {
          domains = engineExprServices.getValuatedDomains(this.expr_context, binaries);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to get the valuated domains from the services / JNI layer :");
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }
    

    this.expr_context = null; //Destroy the expression context to force its recreation in the next call
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return domains;
  }

  public boolean isDecoupled(Context context) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "isDecoupled");
        boolean isDecoupled = false;
        ConfigEffectivityIdentityCard idCard = getIdentityCard(context);
        // A null card means the engine call in getIdentityCard failed; it is reported as
        // decoupling not activated.
        if(idCard == null) {
      	  ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, this API cannot work, the idcard is null");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "Error, decoupling is not activated");
        }
        if (idCard.isDecoupled()) {
                isDecoupled = true;
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return isDecoupled;
  }
  
  public boolean isDecouplable(Context context) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "isDecouplable");
        boolean isDecouplable = false;
        ConfigEffectivityIdentityCard idCard = getIdentityCard(context);
        if(idCard == null) {
      	  ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, this API cannot work, the idcard is null");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "Error, decoupling is not activated");
        }
        if (idCard.isDecouplable()) {
                isDecouplable = true;
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return isDecouplable;
  }
  public boolean isNonDecouplable(Context context) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "isNonDecouplable");
        boolean isNonDecouplable = false;
        ConfigEffectivityIdentityCard idCard = getIdentityCard(context);
        if(idCard == null) {
      	  ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, this API cannot work, the idcard is null");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "Error, decoupling is not activated");
        }
        // Non-decouplable means neither decoupled nor decouplable: a card with both false gives
        // true, and a card with either true gives false.
        if (!idCard.isDecoupled() && !idCard.isDecouplable()) {
                isNonDecouplable = true;
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return isNonDecouplable;
  }
  
  private ConfigEffectivityIdentityCard getIdentityCard(Context context) throws CfgException {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getIdentityCard");
        ConfigEffectivityIdentityCard idCard =null;
        // Without decoupling the queries fail at once, before any context is built.
        if (!decoupling) {
      	  ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, this API cannot work");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "Error, decoupling is not activated");
        }
        try
        {
          makePartialExpressionContext(context,null);
        }
        catch(Exception e)
        {
          ConfigTrace.Trace("ConfigExpressionModeler", e);
        }
        
        try
        {
                   CfgDomain[] domains = new CfgDomain[1];
                   // The card is requested for the evolution domain on the current view, reloading
                   // binaries, without descriptions and with no model list.
                   domains[0] = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
               
            ConfigTrace.Trace("ConfigExpressionModeler", "calling getXMLExpressionIdentityCardForEffectivity");
            ConfigXMLExpressionWithIdentityCard exprWithIdCard = engineExprServices.getXMLExpressionIdentityCardForEffectivity(this.expr_context, binaries, CfgExpressionView.CFG_EXPRVIEW_CURRENT, domains, true,false,null);
            idCard = exprWithIdCard.getEffectivityDecouplingIdentityCard();
            if(idCard.isDecoupled()) 
          	  ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decoupled");
            else
            {
              if(idCard.isDecouplable())
                ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decouplable");
              else
                ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is not decouplable");
            }    
        }   
        catch(Exception e)
        {
          ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to get the identity card from the services / JNI layer :");
          // Engine errors are traced and leave the card null, which the public queries turn into
          // an exception.
          ConfigTrace.Trace("ConfigExpressionModeler", e);
        }
        // Dropped on every path so the next call rebuilds it.
        this.expr_context = null; //Destroy the expression context to force its recreation in the next call
      ConfigTrace.TraceOut("ConfigExpressionModeler");
        return idCard;
  }

  public boolean unsetDomains(Context context, CfgDomain[] domains) throws CfgException
  {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetDomains"); 
        if(null != displayIdentifiers)
          ConfigTrace.Trace("ConfigExpressionModeler", "Info : " + displayIdentifiers); //$NON-NLS-1$
    
    boolean result = false;
    ExpressionCfgData expressionData = null;

    try
    {
      // Context errors are only traced; the read-only test then uses the context as it was built.
      makePartialExpressionContext(context,null);
    }
    catch(Exception e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }

    // A read-only context blocks the change, unless the protection flag is enabled, and throws
    // ErrorReadOnlyMode.
    if(this.expr_context.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY && !new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION).isParameterEnabled(context)) {
        ConfigTrace.Trace("ConfigExpressionModeler", "P&O issue on Models, so the effectivity is only a read-only effectivity. We can't change it");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        throw new CfgException(EnumCfgException.ErrorReadOnlyMode,"Error, at least one Model is not accessible to the current user so the effectivity is only a read-only effectivity and we cannot change it");
    }else{
		    try
		    {
		          ConfigTrace.Trace("ConfigExpressionModeler", "Updating the effectivity expression data by removing some domains");
		          // The engine removes the given domains from the current binaries and returns new
		          // data; binaries take it only after the null check below.
		          expressionData = engineExprServices.unsetDomainsOnExpressionData(this.expr_context, domains,binaries);
		          
	              // Revisions of the instance are updated with the new data under the same
	              // conditions as in setExpressions.
	              if(activateEffectivityComputation && this.instancePID != null && !this.instancePID.isEmpty()) {
	            	  //Update the effectivities of the configuration revisions of this instance
	            	  ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of this instance, if any");
	            	  IConfigurationRevisionServices configurationRevisionServices = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context);
	            	  Map<String, ExpressionCfgData> map = new HashMap<String, ExpressionCfgData>(); map.put(this.instancePID, expressionData);
	            	  configurationRevisionServices.updateCfgRevEffAfterEffectivityModification(context, map, this.expr_context);
	              }
		          
		          //Destroy the expression context to force its recreation in the next call
		          this.expr_context = null;
		    }
		    catch(Exception e)
		    {
		      // Errors are traced; if the engine produced data before the error, that data is
		      // still kept, otherwise the null check throws ErrorConfigEngineOutput.
		      ConfigTrace.Trace("ConfigExpressionModeler", e);
		    }
		    
		    if(null == expressionData) 
		    {
		      ConfigTrace.TraceOut("ConfigExpressionModeler");
		      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Unable to unset domains on the expression data");
		    }
		 
		    binaries = expressionData;       
		    result = true;
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return result;

  }   	
  
public void updateExpressionContextData(Context context,ExpressionContext exprContext, IConfigOperand configObject) throws Exception{
	// The supplied context replaces the cached one, and the model ids are rebuilt from its
	// dictionaries map keys, discarding any earlier ids.
	this.expr_context = exprContext;
	this.context_models_ids = new ArrayList<String>();
    for (String modelId : (Set<String>) (Set) expr_context.getXMLDictionariesMap().keySet()) {
    	this.context_models_ids.add(modelId);
    }
    // The operand joins the existing Change map, replacing any entry with the same physical id.
    if(this.context_change_ids == null) this.context_change_ids = new HashMap<String, IConfigOperand>();
    this.context_change_ids.put(configObject.getPhysicalid(context), configObject);	
  }

	public CfgEvolutionBounds getExpressionBoundsForEvolution(Context c, boolean useLabels) throws Exception {
		return null;
	}
	
    public CfgDomain[] getValuatedDomainsFromBinary(Context context) throws Exception {
  	  ConfigTrace.TraceIn("ConfigExpressionModeler", "getValuatedDomainsFromBinary");

        boolean isDecoupled = false;
  	  	try {
				// The decoupling parameter is read afresh instead of using the decoupling field; a
				// failure while reading it counts as not activated.
				isDecoupled = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
				} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", e);
			}
  		CfgDomain[] valuatedDomains = null;
  		
  		try {
			ConfigTrace.Trace("ConfigExpressionModeler", "Compiled form - "+this.binaries.exprCompiledForm);
			// Works from the compiled form alone, with no context; engine errors are rethrown
			// unchanged.
			valuatedDomains = this.engineExprServices.getValuatedDomainsFromBinary(binaries.exprCompiledForm, isDecoupled);
			if(valuatedDomains!=null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Valuated domains - "+Arrays.toString(valuatedDomains));
			}
			
  		} catch(Exception e) {
  			ConfigTrace.TraceOut("ConfigExpressionModeler");
  			throw e; 
  		}
  		
  		ConfigTrace.TraceOut("ConfigExpressionModeler");
  		return valuatedDomains;
    }
    
}
