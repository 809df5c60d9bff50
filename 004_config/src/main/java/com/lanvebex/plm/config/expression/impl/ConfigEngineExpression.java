package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.plm.config.expression.services.OrderedString;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.db.Path;

/**
 * Expression that runs the config engine when it is set, stores the master expression, compiled
 * form and dependency paths, and can rebuild the engine data from what was stored.
 */
public abstract class ConfigEngineExpression extends MasterExpression 
{
	/**
	 * Read once at class load. If the CFG_withoutEngineAndPath environment variable exists,
	 * whatever its value, expressions are stored verbatim with an empty compiled form and no path
	 * computation.
	 */
	private static boolean codeWithoutEngineAndPath = null != System.getenv("CFG_withoutEngineAndPath");

	
	protected ConfigEngineExpression(Context iCtx, HolderObjExpression iExpression)
	{
		super(iCtx, iExpression);
	}

	
	@Override
	abstract
	public String getExpression(Context iCtx, EnumTypeExpr iMode) throws CfgException;
	
	
	/**
	 * Returns true or throws; it never returns false. Null or empty input clears the master
	 * expression, compiled form, cache and both path sets.
	 */
	@Override
	public boolean setExpression(Context iCtx, String iXMLExpression) throws CfgException
	{
		ConfigTrace.TraceIn("MasterExpression","setExpression");
		boolean lRetCode = false;
		
		// The extension interface is created before any attribute is written, in every branch.
		createExtensionInterface(iCtx);
		
		if(null != iXMLExpression && !iXMLExpression.isEmpty()) {
			//etape 1 compute the expression if needed (i.e. if the string is not trivial)
			
			// codeWithoutEngineAndPath: the expression is saved as is, without the engine and without the path computation
			if( codeWithoutEngineAndPath ) {
				// Bypass mode leaves any existing dependency paths as they are: they are neither
				// set nor removed.
				setMasterExpression(iCtx, iXMLExpression);
				setCompiledForm ( iCtx,"");
				
				setCachedXMLExpression(iXMLExpression);
				
				lRetCode = true;
				ConfigTrace.TraceOut("MasterExpression");
				return lRetCode;
			}

			IConfigExpressionServices.ExpressionContext lContext = new IConfigExpressionServices.ExpressionContext();
			IConfigExpressionServices.ExpressionCfgData lExprData = null;
			try {
				// The catch below only closes the trace and rethrows, so TraceIn and TraceOut stay
				// balanced.
				lExprData = computeExpressionConfigData(iCtx, iXMLExpression, lContext);
			}
			catch(CfgException ex) {
				ConfigTrace.TraceOut("MasterExpression");
				throw (ex);
			}
			// A null result from the engine is treated as an engine failure, not as an empty
			// expression.
			if(null == lExprData) {
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Unable to compute expression data for input expression "+iXMLExpression);
			}
			
			// Written before the dependencies. If setExpressionDependencies throws, these two
			// attributes are already stored but the cached XML is not updated.
			setMasterExpression(iCtx, lExprData.exprDefinition);
			setCompiledForm(iCtx, lExprData.exprCompiledForm);

			//etape 2: add dependencies through paths
			setExpressionDependencies(iCtx,lExprData);
			
			// The cache is updated last, only after every write above has succeeded.
			setCachedXMLExpression(iXMLExpression);

			lRetCode = true;	
			ConfigTrace.TraceOut("MasterExpression");
			return lRetCode;
			
		} else {
			setMasterExpression(iCtx, "");
			setCompiledForm(iCtx, "");
			
			// The cache is cleared before the paths. Both path sets are removed, so an empty
			// expression leaves no dependencies.
			setCachedXMLExpression("");

			//etape 2: remove dependencies
			getExpressionObjHolder().removePaths(iCtx, "Expression Context");
			getExpressionObjHolder().removePaths(iCtx, "Expression Criteria");

		}
		lRetCode = true;	
		ConfigTrace.TraceOut("MasterExpression");
		return lRetCode;
		
	}
	
	
	/**
	 * setExpressions is used to set each kind of expression in the holderObj
	 */
	public abstract boolean setExpressions(Context iCtx, IConfigExpressionServices.CfgExpressionDomain[] _expressions) throws CfgException;
	
	/**
	 * Same flow as the String overload. Only the XMLExpression field of the domain object is read,
	 * and the object itself must not be null.
	 */
	@Override
	public boolean setExpression(Context iCtx, IConfigExpressionServices.CfgExpressionDomain iXMLExpressionDomained) throws CfgException
	{
		ConfigTrace.TraceIn("MasterExpression","setExpression");
		boolean lRetCode = false;
		
		createExtensionInterface(iCtx);
		
		if(null != iXMLExpressionDomained.XMLExpression && !iXMLExpressionDomained.XMLExpression.isEmpty()) {
			//etape 1 compute the expression if needed (i.e. if the string is not trivial)
			
			// codeWithoutEngineAndPath: the expression is saved as is, without the engine and without the path computation
			if( codeWithoutEngineAndPath ) {

				setMasterExpression(iCtx, iXMLExpressionDomained.XMLExpression);
				setCompiledForm ( iCtx,"");
				
				setCachedXMLExpression(iXMLExpressionDomained.XMLExpression);
				
				
				lRetCode = true;
				ConfigTrace.TraceOut("MasterExpression");
				return lRetCode;
			}

			//valeur d'entree
			IConfigExpressionServices.ExpressionContext lContext = new IConfigExpressionServices.ExpressionContext();
			IConfigExpressionServices.ExpressionCfgData lExprData = null;
			try {
				lExprData = computeExpressionConfigData(iCtx, iXMLExpressionDomained.XMLExpression, lContext);
			}
			catch(CfgException ex) {
				ConfigTrace.TraceOut("MasterExpression");
				throw (ex);
			}
			if(null == lExprData) {
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,"Unable to compute expression data for input expression "+iXMLExpressionDomained.XMLExpression);
			}
			
			setMasterExpression(iCtx, lExprData.exprDefinition);
			
			setCompiledForm(iCtx, lExprData.exprCompiledForm);

			//etape 2: add dependencies through paths
			setExpressionDependencies(iCtx,lExprData);
			
			setCachedXMLExpression(iXMLExpressionDomained.XMLExpression);

			lRetCode = true;	
			ConfigTrace.TraceOut("MasterExpression");
			return lRetCode;
			
		} else {
			setMasterExpression(iCtx, "");
			setCompiledForm(iCtx, "");
			
			setCachedXMLExpression("");

			//etape 2: remove dependencies
			getExpressionObjHolder().removePaths(iCtx, "Expression Context");
			getExpressionObjHolder().removePaths(iCtx, "Expression Criteria");

		}
		lRetCode = true;	
		ConfigTrace.TraceOut("MasterExpression");
		return lRetCode;
		
	}

	/**
	 * Stores two path sets, one for criteria dictionaries and one for criteria UUIDs. Paths are
	 * generated in the engine's list order.
	 */
	private void setExpressionDependencies(Context iCtx, IConfigExpressionServices.ExpressionCfgData lConfigObject) throws CfgException
	{
		ConfigTrace.TraceIn("MasterExpression","setExpressionDependencies");
		//set a ContextPaths (sur les dictionnaires)
		Iterator<String> lIt = lConfigObject.listOfOrderedCriteriaDictionaries.iterator();
		// Presized to the engine list, which gives one path element per UUID.
		List<List<Path.Element>> lContext = new ArrayList<>(lConfigObject.listOfOrderedCriteriaDictionaries.size());
		while(lIt.hasNext()) {
			String lCurrDependencyUuid = lIt.next();

            ConfigTrace.Trace( "MasterExpression", "Current context dependency uuid : "+lCurrDependencyUuid);

			List<Path.Element> lDependencyPathElmt = ConfigPathServices.generatePathElements(iCtx, lCurrDependencyUuid);
			lContext.add(lDependencyPathElmt);
		}
		// Called even when the list is empty.
		setDependencyPaths(iCtx, "Expression Context", lContext);

		//set a Criteria Path (sur les criteria)
		lIt = lConfigObject.listOfOrderedCriteriaUUID.iterator();
		List<List<Path.Element>> lCriteria = new ArrayList<>(lConfigObject.listOfOrderedCriteriaUUID.size());
		while(lIt.hasNext()) {
			String lCurrDependencyUuid = lIt.next();

            ConfigTrace.Trace( "MasterExpression", "Current criteria dependency uuid : "+lCurrDependencyUuid);

			List<Path.Element> lDependencyPathElmt = ConfigPathServices.generatePathElements(iCtx, lCurrDependencyUuid);
			lCriteria.add(lDependencyPathElmt);
		}
		setDependencyPaths(iCtx, "Expression Criteria", lCriteria);
		
		ConfigTrace.TraceOut("MasterExpression");
		return;

	}
	
	/** 
	 * Initializes the extension interface.
	 * @param iCtx the context
	 * @return the status of the initialization
	 */
	@Override
	abstract
	protected boolean createExtensionInterface(Context iCtx) throws CfgException;

	
	/**
	 * Computes the expression data from the XML expression.
	 * @param iXMLExpression the XML expression
	 * @param oContext the expression context
	 * @return the computed expression data
	 * @throws CfgException
	 */
	abstract
	protected IConfigExpressionServices.ExpressionCfgData computeExpressionConfigData(Context iCtx, String iXMLExpression, IConfigExpressionServices.ExpressionContext oContext) throws CfgException;
	

	/**
	 * Rebuilds the expression data from the stored master expression, compiled form and dependency paths.
	 * @param iCtx the context
	 * @return the expression data, or null if the master expression is empty
	 */
    protected IConfigExpressionServices.ExpressionCfgData generateExpressionConfigData(Context iCtx) throws CfgException
    {
		ConfigTrace.TraceIn("MasterExpression","generateExpressionConfigData");
    	
    	//valeur de sortie
    	IConfigExpressionServices.ExpressionCfgData lExprData = null;
    	
    	// getMasterExpression must not return null here; an empty string means nothing is stored,
    	// and null is returned.
    	String lMasterExpression = getMasterExpression(iCtx);	
    	//si l'expression est vide
    	if(lMasterExpression.isEmpty()) {
        	//alors il n'y a pas d'infos
			ConfigTrace.TraceOut("MasterExpression");
        	return lExprData;
    	}
    	
    	lExprData = new IConfigExpressionServices.ExpressionCfgData();
    	lExprData.exprDefinition = lMasterExpression;
       	//on ajoute le compiled form directement
    	lExprData.exprCompiledForm = getCompiledForm(iCtx);

    	
		// on ajoute les infos uuid de dependence de PATH
		List<OrderedString> lContextsPaths = getExpressionObjHolder().getPaths(iCtx, "Expression Context");
		// Sorts in place using OrderedString's natural ordering, so getPaths must return a
		// modifiable list. The rebuilt UUID order then does not depend on the order getPaths
		// returns.
		Collections.sort(lContextsPaths);

		Iterator<OrderedString> lIt = lContextsPaths.iterator();
		while (lIt.hasNext()) {
			OrderedString lCurrContextPath = lIt.next();

			lExprData.listOfOrderedCriteriaDictionaries.add(lCurrContextPath._UUID);
		}

		List<OrderedString> lCriteriasPaths = getExpressionObjHolder().getPaths(iCtx, "Expression Criteria");
		// Same in-place sort for the criteria paths.
		Collections.sort(lCriteriasPaths);

		lIt = lCriteriasPaths.iterator();
		while (lIt.hasNext()) {
			OrderedString lCurrCriteriaPath = lIt.next();

			lExprData.listOfOrderedCriteriaUUID.add(lCurrCriteriaPath._UUID);
		}

		ConfigTrace.TraceOut("MasterExpression");
		return lExprData;
    }
    

}
