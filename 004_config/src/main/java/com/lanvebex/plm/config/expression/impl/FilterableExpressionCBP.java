/*
 * Loads an object's stored effectivity data into a master expression, resolves each impacting
 * criterion into change-reference data, and writes a recomputed compiled form and usage
 * expressions back to the object. Each constructor creates mExpression and then runs build. build
 * reads the holder's selectables, fills mExpression.binaries, builds the expression context from
 * the collected dictionaries and records unpublished criteria in mPendingChanges.
 * updateCompiledForm relies on that state: it recompiles, then uses effectivity classes reached by
 * reflection to produce the "Effectivity Expression" and, only when pending changes exist, the
 * "Effectivity Proposed Expression". Many of the remaining interface methods only trace, return
 * null or false, or throw CfgException.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.util.PropertyUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * The Class FilterableExpressionCBP.
 */
@Deprecated
public class FilterableExpressionCBP extends ConfigEngineExpression implements IConfigPrivateExpression, IFilterableExpression {
	/**
	 * Carries the binaries and the expression context that build fills in. getExpression,
	 * getProjectedExpression, getBinaries and getExpressionContext all read from it, so it must
	 * exist before build runs.
	 */
	private ConfigEffectivityMasterExpressionImpl mExpression = null;

	/**
	 * Stays null until build meets the first criterion whose publication status is unpublished.
	 * updateCompiledForm treats null and empty the same way and clears the proposed expression in
	 * both cases.
	 */
	private List<IConfigExpressionServices.ChangeRefData> mPendingChanges;
	/**
	 * Schema property names are resolved once, when the class loads. The SELECT_ constants wrap
	 * them in the select syntax that getSelectables expects: an attribute name X becomes
	 * "attribute[X]", and the interface name becomes "interface[...]".
	 */
	public static final String INTERFACE_EFFECTIVITY_FRAMEWORK = PropertyUtil.getSchemaProperty("interface_EffectivityFramework");
	public static final String ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = PropertyUtil.getSchemaProperty("attribute_EffectivityExpressionBinary");
	public static final String ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = PropertyUtil.getSchemaProperty("attribute_EffectivityCompiledForm");
	public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedCriteria");
	public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedCriteriaDictionary");
	public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedImpactingCriteria");
	public static final String SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK = "interface[" + INTERFACE_EFFECTIVITY_FRAMEWORK + "]";
	public static final String SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = "attribute[" + ATTRIBUTE_EFFECTIVITY_COMPILED_FORM + "]";
	public static final String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY + "]";
	public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA + "]";
	public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY + "]";
	public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA + "]";

	/**
	 * Select for the physicalid reached through the Named Effectivity Usage relationship. It is
	 * requested together with the other selectables in build.
	 */
	private static final String SELECT_FROM_REL_PHYSICALID = "frommid[Named Effectivity Usage].to.physicalid";
	

	
	/**
	 * Instantiates a new filtrable expression CBP.
	 *
	 * @param iCtx CTX
	 * @param expressionHolder the expression holder
	 * @throws Exception 
	 * @deprecated
	 */ 
	@Deprecated 
	public FilterableExpressionCBP(Context iCtx, HolderObjExpression expressionHolder) throws Exception {
		// The base constructor must run first, because build reads the holder through
		// getExpressionObjHolder().
		super(iCtx, expressionHolder);
		// This overload looks up the XSD path from the context and creates a fresh dictionary
		// service on every construction.
		String xsdPath = ConfigExpressionXMLServices.getXSDPath(iCtx);
		ConfigDictionaryServices service = new ConfigDictionaryServices();
		// mExpression is assigned before build, because build writes its binaries and expr_context
		// fields.
		mExpression = new ConfigEffectivityMasterExpressionImpl(iCtx, xsdPath);		
		build(iCtx, service);
	}
	

	/**
	 * Works the same as the overload above, except that the caller supplies the XSD path and the
	 * dictionary service, so no lookup is done here.
	 */
	public FilterableExpressionCBP(Context iCtx, HolderObjExpression iExpressionHolder,String iXSDPath, ConfigDictionaryServices iService) throws Exception {
		super(iCtx, iExpressionHolder);
		mExpression = new ConfigEffectivityMasterExpressionImpl(iCtx, iXSDPath);		
		build(iCtx, iService);
	}
	

	
	/**
	 * Builds the Master Expression : find all constraints.
	 *
	 * @param iCtx the i ctx
	 * @throws CfgException 
	 * @throws MatrixException the matrix exception
	 */
	public void build(Context iCtx,ConfigDictionaryServices iService) throws MatrixException, CfgException	{
	    // Every exit from build must call TraceOut. The catch block below does so before it
	    // rethrows.
	    ConfigTrace.TraceIn("ConfigExpressionModeler", "build");
	    // Gathers dictionary names for the expression context: the object's own names first, then
	    // those of each impacting criterion, in loop order. Duplicates are kept.
	    List<String> listOfOrderedCriteriaDictionaries = new ArrayList<String>();
		List<String> listCriteriaName = null;

		List<String> selectStatements = new ArrayList<String>();
		selectStatements.add(SELECT_FROM_REL_PHYSICALID);	
		selectStatements.add(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);		
		selectStatements.add(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
		selectStatements.add(SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
		selectStatements.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);		
		selectStatements.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
		selectStatements.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);
		// The map goes from each select string to a List of values. Every read below takes element
		// 0 only, so one value per select is expected.
		Map map = getExpressionObjHolder().getSelectables(iCtx, selectStatements);
		
		// The interface counts as present when the first selected value is non-null. If it is
		// absent, binaries is left as mExpression already holds it, and nothing from the object's
		// attributes is collected.
		boolean interfaceEffectivityFramework = ((List)map.get(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK)).get(0) != null; 
		
		if (interfaceEffectivityFramework) {
			mExpression.binaries = new IConfigExpressionServices.ExpressionCfgData();
			// The ORDERED_CRITERIA_DICTIONARY attribute feeds listOfOrderedCriteriaUUID. The
			// ORDERED_CRITERIA attribute feeds listOfOrderedCriteriaDictionaries.
			mExpression.binaries.exprDefinition = (String) ((List)map.get(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY)).get(0);
			mExpression.binaries.exprCompiledForm = (String) ((List)map.get(SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM)).get(0);
			String listDictionaries = (String) ((List)map.get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY)).get(0);
			if (null != listDictionaries && !listDictionaries.isEmpty()) { 
				// Pattern.quote makes the comma literal, so "a,b" becomes [a, b]. Arrays.asList
				// returns a fixed-size list, so adding to it would throw
				// UnsupportedOperationException. A null or empty value leaves the field unset.
				mExpression.binaries.listOfOrderedCriteriaUUID = Arrays.asList(listDictionaries.split(Pattern.quote(",")));
			}
			String listImpactingCriterias = (String) ((List)map.get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA)).get(0);
			if (null != listImpactingCriterias && !listImpactingCriterias.isEmpty()) { 
				String[] temp = listImpactingCriterias.split(Pattern.quote(","));
				mExpression.binaries.listOfOrderedImpactingCriteria = Arrays.asList(temp);
			}
			// This is the only list also copied into the local dictionary list that is used to
			// build the context.
			String listModels = (String) ((List)map.get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA)).get(0);
			if (null != listModels && !listModels.isEmpty()) { 
				mExpression.binaries.listOfOrderedCriteriaDictionaries = Arrays.asList(listModels.split(Pattern.quote(",")));
				listOfOrderedCriteriaDictionaries.addAll(mExpression.binaries.listOfOrderedCriteriaDictionaries);
			}
		}
		// Falls back to an empty list when there are no binaries or no impacting criteria. The
		// loop is then skipped, and the context is built only from the object's own dictionaries.
		List<String> listOfImpactingCriteriaFormula = (mExpression.binaries != null && mExpression.binaries.listOfOrderedImpactingCriteria != null)
				? mExpression.binaries.listOfOrderedImpactingCriteria : new ArrayList<String>();
        // The names and the change data are kept parallel, so index i of one matches index i of
        // the other. addChangeRefData receives them as pairs.
        listCriteriaName = new ArrayList<>(listOfImpactingCriteriaFormula.size());
        List<IConfigExpressionServices.ChangeRefData> listCriteriaChangeRefData = new ArrayList<IConfigExpressionServices.ChangeRefData>(listOfImpactingCriteriaFormula.size());
		for (String strCriteriaPhysicalId : listOfImpactingCriteriaFormula) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Working on : " + strCriteriaPhysicalId);
			// Each entry is treated as a criterion's physical id. It is wrapped in a holder and
			// evaluated through ApplicabilityExpression to get its change-reference data.
			HolderBusExpression holderBusExpression = new HolderBusExpression(iCtx, strCriteriaPhysicalId);
			ApplicabilityExpression expression = new ApplicabilityExpression(iCtx, holderBusExpression);
			IConfigExpressionServices.ChangeRefData data = expression.generateChangeRefData(iCtx);
			listCriteriaName.add(strCriteriaPhysicalId);			
			listCriteriaChangeRefData.add(data);
			// Unpublished criteria are also appended to mPendingChanges. Their presence later
			// makes updateCompiledForm compute the proposed expression.
			if (data.publicationStatus == IConfigExpressionServices.CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED) {
				if (null == mPendingChanges) {
				    mPendingChanges = new ArrayList<IConfigExpressionServices.ChangeRefData>();
				}
				mPendingChanges.add(data);
			}
			// Only criteria that carry a binaryExpression add their dictionaries, and these come
			// after the object's own ones.
			if(null != data.binaryExpression) listOfOrderedCriteriaDictionaries.addAll(data.binaryExpression.listOfOrderedCriteriaDictionaries);  
		}
		
		try {			
			// Any exception from context generation is replaced by a CfgException with code
			// ErrorInitializingEngine and a fixed message.
			mExpression.expr_context = iService.generateExpressionContextFromModels(iCtx, listOfOrderedCriteriaDictionaries);
			
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInitializingEngine,"Unable to generate Context from Models");
		}
		// This runs only after the context exists and registers each criterion id with its change
		// data. The lists may be empty.
		mExpression.expr_context.addChangeRefData(listCriteriaName, listCriteriaChangeRefData);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
		
	
	@Override
	public void updateCompiledForm(Context iCtx) throws CfgException{
	    // Steps run in order: recompile, store the compiled form, compute the usage expression,
	    // then compute or clear the proposed expression.
	    ConfigTrace.TraceIn("ConfigExpressionModeler", "updateCompiledForm");		
		Class configuredEntityClass;
		Class EffectivityExpressionClass;
		Class CFFEffectivityExpressionClass;
		Object configuredObject;
		Object cffExpression;
		Method mthodUpdateUsage;
		
		try { 
			// Recompiling first makes the compiled form written on the next lines reflect the
			// current expression.
			mExpression.updateCompiledForm(iCtx);
			ConfigTrace.Trace("ConfigExpressionModeler", "set Effectivity Compiled Form to : " + mExpression.getBinaries(iCtx).exprCompiledForm);
			getExpressionObjHolder().setAttribute(iCtx, "Effectivity Compiled Form", mExpression.getBinaries(iCtx).exprCompiledForm);
			// The effectivity classes are reached through reflection
			configuredEntityClass = Class.forName("com.calnera.apps.effectivity.ConfiguredEntity");
			// The configured entity is built for the holder's own object through the (Context,
			// String, boolean) constructor, with false as the flag.
			Constructor cc1 = configuredEntityClass.getConstructor(Context.class, String.class, boolean.class);
			cc1.setAccessible(true);
			configuredObject = cc1.newInstance(iCtx, getExpressionObjHolder().getPhysicalId(iCtx), false);
			EffectivityExpressionClass = Class.forName("com.calnera.apps.effectivity.EffectivityExpression");
			CFFEffectivityExpressionClass = Class.forName("com.calnera.apps.effectivity.CFFEffectivityExpression");
			// The constructor lookup uses the exact types (Context, String, StringList,
			// StringList). Instances are later passed as the CFFEffectivityExpression argument of
			// updateUsage.
			Constructor cc2 = EffectivityExpressionClass.getConstructor(Context.class, String.class, StringList.class, StringList.class);
			cc2.setAccessible(true);
		
			String expressionXML = getExpression(iCtx, EnumTypeExpr.TypeXML);
			ConfigTrace.Trace("ConfigExpressionModeler", "expression XML : " + expressionXML);
			// Fallback order for the XML is the default expression, then the evolution domain,
			// then the variant domain. For example, if the default is empty and evolution yields
			// some XML, the evolution XML is used. The domain calls go to mExpression, not to this
			// class's overloads that return null.
			if (expressionXML.length()== 0) {
				IConfigExpressionServices.CfgDomain domain = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
				expressionXML = mExpression.getExpression(iCtx, domain, EnumTypeExpr.TypeXML);
				if (expressionXML.length()== 0){
					domain = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
					expressionXML = mExpression.getExpression(iCtx, domain, EnumTypeExpr.TypeXML);
				}	
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "XML set to CFF instance : " + expressionXML);
			// The dictionaries come from the expression context and stay empty when the context or
			// its list is null. The same list is reused for the projected expression below.
			StringList expressionDictionaryFormula= new StringList();
			IConfigExpressionServices.ExpressionContext ec = mExpression.getExpressionContext(iCtx);
			if (ec != null && ec.listDictionaries != null) {
				expressionDictionaryFormula.addAll(ec.listDictionaries);
			}
			cffExpression = cc2.newInstance(iCtx, expressionXML, expressionDictionaryFormula, null);
			
			// updateUsage is resolved by its exact parameter types, Context and
			// CFFEffectivityExpression.
			Class partypes[] = new Class[2];
			partypes[0] = Context.class;
			partypes[1] = CFFEffectivityExpressionClass; 
		    mthodUpdateUsage = configuredEntityClass.getMethod("updateUsage", partypes);
			mthodUpdateUsage.setAccessible(true);
			
			// The string returned by updateUsage is what gets stored as the "Effectivity
			// Expression" attribute.
			String usageResult = (String)mthodUpdateUsage.invoke(configuredObject, iCtx ,cffExpression);
			ConfigTrace.Trace("ConfigExpressionModeler", "updateUsage result (effectivity expression) : " + usageResult);
			getExpressionObjHolder().setAttribute(iCtx, "Effectivity Expression", usageResult);
			
			// The proposed expression is computed only when build recorded unpublished criteria.
			// Otherwise the attribute is set to an empty string.
			if (mPendingChanges != null && !mPendingChanges.isEmpty()) {
				String projectedExpressionXML = getProjectedExpression(iCtx, EnumTypeExpr.TypeXML);
				ConfigTrace.Trace("ConfigExpressionModeler", "projected expression XML : " + projectedExpressionXML);
				if (projectedExpressionXML.length() == 0){
					IConfigExpressionServices.CfgDomain domain = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
					// The same domain fallback is used, but with the projected view, autoHybrid
					// set to true and simplify set to false.
					projectedExpressionXML = mExpression.getExpression(iCtx, domain, EnumTypeExpr.TypeXML, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, false );
					if (projectedExpressionXML.length() == 0){
						domain = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
						projectedExpressionXML = mExpression.getExpression(iCtx, domain, EnumTypeExpr.TypeXML, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, false );
					}
				}
				ConfigTrace.Trace("ConfigExpressionModeler", "XML projected expression set to CFF instance : " + projectedExpressionXML);

				// A second effectivity instance is built from the projected XML and applied to the
				// same configured object.
				cffExpression = cc2.newInstance(iCtx, projectedExpressionXML, expressionDictionaryFormula, null);
				usageResult = (String)mthodUpdateUsage.invoke(configuredObject, iCtx ,cffExpression);
				ConfigTrace.Trace("ConfigExpressionModeler", "updateUsage result (effectivity projected expression) : " + usageResult);
				getExpressionObjHolder().setAttribute(iCtx, "Effectivity Proposed Expression", usageResult);
			}
			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "empty Effectivity Proposed Expression");
				getExpressionObjHolder().setAttribute(iCtx, "Effectivity Proposed Expression", "");
				
			}
		}catch(InvocationTargetException | NoSuchMethodException | SecurityException | IllegalAccessException  | IllegalArgumentException | InstantiationException | ClassNotFoundException e) {
		     ConfigTrace.TraceOut("ConfigExpressionModeler");
		     throw new CfgException(e, EnumCfgException.ErrorGetSetData, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		     
		 }
	    ConfigTrace.TraceOut("ConfigExpressionModeler");
	}


	/**
	 * {@inheritDoc} <br><br>	
	 * Method not implemented for CBP
	 */
	@Override
	public boolean setExpressions(Context iCtx, IConfigExpressionServices.CfgExpressionDomain[] listDomainPairs) throws CfgException {
		// Only traces and returns false; no expression is stored.
		ConfigTrace.TraceIn("MasterExpression", "setExpression");
		ConfigTrace.TraceOut("MasterExpression");
		return false;
	}
	
	@Override
	public boolean unsetDomains(Context iCtx, IConfigExpressionServices.CfgDomain[] domains) throws CfgException{
		// Always throws a CfgException with code UnknownError.
		throw new CfgException(EnumCfgException.UnknownError, "unsetDomains not implemented for FilterableExpression");
	}

	
	
	
	@Override
	public IConfiguredEntity getConfiguredOwner(Context iCtx) throws CfgException {

	    // Finds the owner through the "from.physicalid" select and builds it with the
	    // configured-entities factory.
	    ConfigTrace.TraceIn("ConfigExpressionModeler", "getConfiguredOwner"); 
		List<String> selectStatements = new ArrayList<String>();
		selectStatements.add("from.physicalid");	
		Map map = null;
		String fromPhysicalId;
		try {
			map = getExpressionObjHolder().getSelectables(iCtx, selectStatements);
			fromPhysicalId= (String) ((List)map.get("from.physicalid")).get(0);
		} catch (MatrixException e) {
			// A database error while selecting becomes a CfgException with code UnknownError.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(e, EnumCfgException.UnknownError, "Unknown DB error while getting configured owner");	
		}
		try {
			IConfiguredEntity cfgObj= ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(iCtx).CreateConfiguredEntity(iCtx, fromPhysicalId);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return cfgObj;
		} catch (Exception e) {

			// A failure in the factory is printed and null is returned, so callers must handle a
			// null owner.
			e.printStackTrace();
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}
		
	}

	@Override
	protected boolean createExtensionInterface(Context iCtx) throws CfgException {
		// Returns false without creating anything.
		return false;
	}

	@Override
	public List<String> getAttachedModels(Context iCtx) throws CfgException {
		return null;
	}
	
	@Override
	public String getExpression(Context iCtx, EnumTypeExpr iExprType) throws CfgException {
		// Delegates to mExpression, which build has already populated.
		return mExpression.getExpression(iCtx, iExprType);
	}
	
	public String getProjectedExpression(Context iCtx, EnumTypeExpr iExprType) throws CfgException {
		// Gives the projected form that updateCompiledForm tries first when pending changes exist.
		return mExpression.getProjectedExpression(iCtx, iExprType);
	}

	public String getExpression(Context iCtx, IConfigExpressionServices.CfgDomain forDomain, EnumTypeExpr iExprType) throws CfgException{
		// This domain overload only traces and returns null. updateCompiledForm calls
		// mExpression's version instead.
		ConfigTrace.TraceIn("MasterExpression", "getExpression");
		ConfigTrace.TraceOut("MasterExpression");
		return null;
	}

	public String getExpression(Context iCtx, IConfigExpressionServices.CfgDomain forDomain, EnumTypeExpr iExprType, IConfigExpressionServices.CfgExpressionView view, boolean autoHybrid, boolean simplify) throws CfgException{
		// Also returns null after tracing.
		ConfigTrace.TraceIn("MasterExpression", "getExpression");
		ConfigTrace.TraceOut("MasterExpression");
		return null;
	}

	public String getExpressionAndDescription(Context iCtx, EnumTypeExpr iExprType, boolean traduction) throws CfgException{
		// Always throws a CfgException with code UnknownError.
		throw new CfgException(EnumCfgException.UnknownError, "getExpression with description not implemented for FilterableExpression");
	}

	@Override
	protected IConfigExpressionServices.ExpressionCfgData computeExpressionConfigData(Context iCtx, String expression) throws CfgException{
		// Returns null for every input expression.
		return null;
	}

	public JsonObjectBuilder getExpressionAsJson(Context iCtx, IConfigExpressionServices.CfgDomain forDomain) throws CfgException{
		// Always throws a CfgException with code UnknownError.
		throw new CfgException(EnumCfgException.UnknownError, "getExpressionAsJson not implemented for FilterableExpression");
	}

	@Override
	public List<IConfigPrivateExpression.CfgOperation> getOperationsStack(Context iCtx) throws CfgException {
		// Returns null; no operation stack is kept.
		return null;
	}

	@Override
	public List<IConfigPrivateExpression.CfgOperation> getOperationsStack(Context iCtx, IConfigExpressionServices.ExpressionContext ctx) throws CfgException {
		return null;
	}

	@Override
	public List<IConfigPrivateExpression.CfgOperation> getSourceOperationsStack(Context iCtx, IConfigExpressionServices.ExpressionContext ctx) throws CfgException {
		return null;
	}

	/**
	 * Accepts any operation type and operand and leaves the state unchanged.
	 */
	public void applyOperation(Context iCtx, IFilterableExpression.CfgOperationType operationType, IConfigOperand trirefOrContext) throws Exception {
	}

	@Override
	public List<IConfigPrivateExpression.CfgOperation> getSourceOperationsStack(Context iCtx) throws CfgException {
		return null;
	}

	@Override
	public IConfigExpressionServices.ExpressionContext getExpressionContext(Context iCtx) throws CfgException {
		// Returns the context that build created and filled with change-reference data during
		// construction.
		return mExpression.expr_context;
	}

	@Override
	public IConfigExpressionServices.ExpressionCfgData getBinaries(Context iCtx) throws CfgException {
		// Returns the binaries that build fills only when the effectivity framework interface was
		// found on the object.
		return mExpression.binaries;
	}

	public IConfigExpressionServices.CfgDomain[] getValuatedDomains(Context iCtx) throws CfgException {
		// Each of these query methods throws a CfgException with code UnknownError.
		throw new CfgException(EnumCfgException.UnknownError, "getValuatedDomains not implemented for FilterableExpression");
	}

	public boolean isDecoupled(Context iCtx) throws CfgException {
		throw new CfgException(EnumCfgException.UnknownError, "isDecoupled not implemented for FilterableExpression");
	}

	public boolean isDecouplable(Context iCtx) throws CfgException {
		throw new CfgException(EnumCfgException.UnknownError, "isDecouplable not implemented for FilterableExpression");
	}

	public boolean isNonDecouplable(Context iCtx) throws CfgException {
		throw new CfgException(EnumCfgException.UnknownError, "isNonDecouplable not implemented for FilterableExpression");
	}

	@Override
	public String getHybridExpression(Context iCtx, EnumTypeExpr iExprType, boolean simplify) {
		// Returns null whatever the type or the simplify flag.
		return null;
	}

	public String getExpression(Context iCtx, IConfigExpressionServices.CfgDomain forDomain,EnumTypeExpr iExprType, IConfigExpressionServices.CfgExpressionView view, boolean autoHybrid, boolean isMinified, boolean compactView) throws CfgException {
		// Stores compactView under the key "CompactView", for example "true", and forwards the
		// call to the overload that takes a Map.
		Map<String,String> parameters =new HashMap<>();
		parameters.put("CompactView", Boolean.toString(compactView));
		return this.getExpression(iCtx, forDomain, iExprType, view, autoHybrid, isMinified, parameters);
	}

	public String getExpression(Context iCtx, IConfigExpressionServices.CfgDomain forDomain,
			EnumTypeExpr iExprType, IConfigExpressionServices.CfgExpressionView iView,
			boolean iAutoHybrid, boolean iSimplify,
			Map<String, String> iOptions) throws CfgException {
		 // Only traces and returns null, so the compactView overload above also returns null.
		 ConfigTrace.TraceIn("MasterExpression","getExpression");
		 ConfigTrace.TraceOut("MasterExpression");
		 return null;
	}

}
