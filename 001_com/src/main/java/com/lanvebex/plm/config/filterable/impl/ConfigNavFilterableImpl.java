package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.impl.VPMCfgEffectivityImpl;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgExpressionIsInvalidatedException;
import com.lanvebex.plm.config.expression.exception.CfgInvalidOperationEffectivitiesDoNotIntersectException;
import com.lanvebex.plm.config.expression.exception.CfgPartDoesNotAttachChangeModels;
import com.lanvebex.plm.config.expression.exception.CfgWarningProjectedExpressionIsInvalidated;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.impl.ConfigEffectivityMasterExpressionImpl;
import com.lanvebex.plm.config.expression.impl.VPMExpressionCfgDataAnalyzer;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * Besides the fields below, the methods rely on relationshipPID, parentReference, _expression,
 * hasStaticMapping and _XSDPath, which this class uses but does not declare.
 */
public class ConfigNavFilterableImpl extends ConfigNavFilterableBase implements IConfigNavInternalFilterableForSynchros
{
    /**
     * Id of the effectivity object; null when the instance has no effectivity. Set by
     * buildFilterable or the second constructor and cleared by deleteExpression; getEffectivityID
     * queries again whenever it is null or empty.
     */
    private String   _effID                    = null;
    /** Cached model ids attached to the parent reference of the Filterable */
    private List<String>  _context_modelIds    = null;
    /**
     * Map handed to the expression and filled by the effectivity holder in
     * generateFullExpressionCfgData; dropped when an expression is first built in updateBinaries
     * or performOperation.
     */
    private Map<String, IConfigOperand> _context_chg       = null;
    
    /** A set of identifiers used for traces */
    private String _displayIdentifiers = null;
    
    static private final String	 EFF_RESOURCE = "EffectivityStringResource";      
    
    /**
     * Effectivity object of the instance; non-null only while an effectivity is known.
     * setExpressionCfgData creates it on the first save and deletes it when the data is null.
     */
    private VPMCfgEffectivityImpl  m_effectivityHolderBus = null;
    
    /**
     * Last expression data read or written. generateFullExpressionCfgData does nothing while it is
     * non-null, and getExprData returns it as is.
     */
    private IConfigExpressionServices.ExpressionCfgData     cachedExprData               = null;
    /**
     * Created in buildFilterable, then created or reset in setExpressionCfgData before
     * dependencies are recreated.
     */
    private VPMExpressionCfgDataAnalyzer dataAnalyzer                 = null;
    
	/**
	 * Flag used to control whether or not we save the "Dependencies" in the effectivity.
	 * Default value is false; it is set to true while copying an expression in copyExpressionPCS.
	 */
	private boolean doNotSaveDependencies = false;

    /**
     * Builds the filterable and reads its effectivity from the database.
     * 
     * @param iContext
     * @param pid
     * @param effectivityId
     * @param relationship
     * @throws Exception
     */
    public ConfigNavFilterableImpl(Context iContext, String pid, String effectivityId,Relationship relationship) throws Exception
    {
        // The base constructor must run before buildFilterable, which reads attributes of this
        // instance and queries through the parent reference.
        super(iContext, pid, relationship);
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableImpl");
        // A missing effectivity on an instance flagged as having one throws here, so no object is
        // built for inconsistent data.
        buildFilterable(iContext);
        String displayIdentifiers = null;
        String ownerDisplayIdentifier = null;
        displayIdentifiers = getDisplayIdentifier();
        if(parentReference != null)
        {
            ownerDisplayIdentifier = parentReference.getDisplayIdentifier("parent");
        }
        // The combined identifier is this instance's followed by the parent's; it is set after
        // buildFilterable so that an expression created there also receives it.
        setDisplayIdentifiers(displayIdentifiers+ownerDisplayIdentifier);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Builds the filterable from already known information instead of querying it.
     * 
     * @param iContext
     * @param _this
     * @param _originalID
     * @param _uniqueID
     * @param _domain
     * @param _externalId
     * @param _referenceUUID
     * @param _hasStaticMapping
     * @param _parent
     * @param _effID
     * @param _context_modelIds
     * @param _context_chg
     * @param cachedExprData
     * @param dataAnalyzer
     * @param flagNoEff
     * @param relationshipUUID
     * @throws Exception
     */
    public ConfigNavFilterableImpl(	Context iContext,
					     								Relationship _this, 
					     								String _originalID,
					     								String _uniqueID,
					     								String _domain,
					     								String _externalId ,
					     								String _referenceUUID,
					     								String _hasStaticMapping,
					     								IConfiguredEntity _parent ,
					     								String _effID,
					     								List<String> _context_modelIds, 
					     								Map<String, IConfigOperand> _context_chg,
					     								IConfigExpressionServices.ExpressionCfgData cachedExprData, 
					     								VPMExpressionCfgDataAnalyzer dataAnalyzer,
					     								boolean flagNoEff,
					     								String relationshipUUID) throws Exception
    {
    	
    	// No database read of the effectivity flag is made here: every field comes from the
    	// caller, so the values must be consistent with each other.
    	super(iContext,_this,relationshipUUID);
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableImpl");
        relationshipPID = _originalID;
        // The expression stays null unless an effectivity id is given below.
        _expression    = null;
        PLMExternalID = _externalId;
        relationID = _uniqueID;
        referenceID = _referenceUUID;
        setType = _domain;
        hasStaticMapping = _hasStaticMapping;
        parentReference = _parent;
        m_effectivityHolderBus = null;
        this._effID = _effID;
        this._context_modelIds = _context_modelIds;
        this._context_chg = _context_chg;
        this.cachedExprData = cachedExprData;
        this.dataAnalyzer = dataAnalyzer;
        // Only a non-null, non-empty id builds the effectivity holder and the expression, which
        // then starts from the given cached data, model ids and change map.
        if(null != _effID && !_effID.isEmpty()){
            ConfigTrace.Trace("ConfigExpressionModeler", "The instance has an effectivity");
            m_effectivityHolderBus = new VPMCfgEffectivityImpl(iContext, _effID);
            _expression = new ConfigEffectivityMasterExpressionImpl(iContext, cachedExprData, _XSDPath, _context_modelIds, _context_chg);
        } else {
            ConfigTrace.Trace("ConfigExpressionModeler", "The instance does not have an effectivity");
        }
        String displayIdentifiers = getDisplayIdentifier();
        // The parent must not be null here, since its display identifier is read without a check.
        String ownerDisplayIdentifier = _parent.getDisplayIdentifier("parent");
        setDisplayIdentifiers(displayIdentifiers+ownerDisplayIdentifier);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
     * Immediate result is to assign ExpressionCfgData
     * 
     * @param iContext
     * @param data
     * @param modelids
     * @param flagNoEff
     * @throws Exception
     */
    public void     updateBinaries(Context iContext,ExpressionCfgData data, List<String>	modelids, boolean flagNoEff) throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "updateBinaries");
        // With neither expression nor effectivity, a new expression is built around the given data
        // and model ids and the change map is dropped. Otherwise the existing expression takes the
        // new data in place, which needs _expression to be set.
        if(_expression == null && m_effectivityHolderBus == null){
            ConfigTrace.Trace("ConfigExpressionModeler", "Instance without effectivity so far");
            _context_modelIds = modelids;
            _context_chg = null;
            _expression               = new ConfigEffectivityMasterExpressionImpl(iContext, data, _XSDPath,modelids,null);
        } else {
            ConfigTrace.Trace("ConfigExpressionModeler", "Instance with effectivity to update");
            ((ConfigEffectivityMasterExpressionImpl) _expression).updateBinaries(data);
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Loads the effectivity state: either a full expression with its effectivity holder, data and
     * model ids, or a cleared state with an empty model id list.
     */
    private void buildFilterable(Context iContext) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "buildFilterable");
        ConfigTrace.Trace("ConfigExpressionModeler", "reading the value of the V_hasConfigEffectivity attribute");
        Attribute attrValue = getAttribute(iContext, "PLMInstance.V_hasConfigEffectivity");
        String value = attrValue.getValue();
        ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterablesFactoryImpl.createFilterableProduct instance has effectivity : " + value);
        // Any value other than the exact text FALSE leads to a lookup. The attribute then promises
        // an effectivity, so failing to find one is reported as a data integrity error below.
        if(!value.equals("FALSE")){
            ConfigTrace.TraceIn("ConfigExpressionModeler", "createFilterableProduct", ".getEffectivityQuery");
            ConfigTrace.Trace("ConfigExpressionModeler", "New way of looking for the effectivity of the instance");
            _effID = queryEffectivityIdPointingInstance(iContext);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            if(_effID == null || _effID.isEmpty()){
                ConfigTrace.Trace("ConfigExpressionModeler", "DATA INTEGRITY error, the instance");
                ConfigTrace.Trace("ConfigExpressionModeler", getDisplayIdentifier());
                ConfigTrace.Trace("ConfigExpressionModeler", "is supposed to have an effectivity but this one cannot be found");
                String errorMsg = new String("The instance " + getDisplayIdentifier() + " should have an effectivity but this one cannot be found");
                throw new CfgException(EnumCfgException.ErrorInstanceWithoutEffectivity, errorMsg);
            } else {
                ConfigTrace.Trace("ConfigExpressionModeler", "the effectivity is not null, its id : " + _effID);
                IConfigExpressionServices.ExpressionCfgData exprCfgData = new IConfigExpressionServices.ExpressionCfgData();
                // A fresh change map and analyzer are made for each build. The holder must exist
                // before generateFullExpressionCfgData, which skips all work when the holder is
                // null.
                _context_chg = new HashMap<String, IConfigOperand>();
                dataAnalyzer = new VPMExpressionCfgDataAnalyzer();
                m_effectivityHolderBus = new VPMCfgEffectivityImpl(iContext, _effID);               
                generateFullExpressionCfgData(iContext, exprCfgData, _context_chg,dataAnalyzer); 
                // The model id field starts null, so getModelIds asks the parent reference here.
                _context_modelIds   = getModelIds(iContext);
                _expression               = new ConfigEffectivityMasterExpressionImpl(iContext, exprCfgData, _XSDPath,_context_modelIds,_context_chg);
            }
        } else {
            ConfigTrace.Trace("ConfigExpressionModeler", "there is no effectivity yet");
            _context_chg= null;
            _expression = null;
            _effID      = null;
            cachedExprData = null;
            m_effectivityHolderBus = null;
            // An empty list, not null, is stored, so getModelIds will not ask the parent later;
            // performOperation, setExpressions and checkDictionaries therefore call
            // resetAndGetModelIds when the list is empty.
            _context_modelIds   = new ArrayList<String>();
            ConfigTrace.Trace("ConfigExpressionModeler", "No effectivity, no query to get the parent reference attached models");
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
        
    /**
     * Stores the identifiers used in traces and passes them to the expression, if any.
     */
    public void setDisplayIdentifiers(String displayIdentifiers)
    {
    	_displayIdentifiers = displayIdentifiers;
    	// An expression built later gets the value in performOperation or setExpressions instead.
    	if(_expression!=null)
    	{
    		((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers(_displayIdentifiers);
    	}
    }

    /** 
     * @see IConfigFilterable#getId()
     */
    @Override
    public String getId()
    {
        // The id is the relationship PID, not the effectivity id.
        return relationshipPID;
    }

    /**
     * @see IConfigNavInternalFilterable#getEffectivityID(Context context)
     */
    @Override
    public String getEffectivityID(Context iContext) throws CfgException 
    {
    	// The cached id wins. Otherwise the parent reference is queried on each call and the
    	// result is not stored, so null comes back when there is no parent or no effectivity.
    	if((_effID != null) && !_effID.isEmpty())
    	{
    		return _effID;
    	}
    	return queryEffectivityIdPointingInstance(iContext);
    }
    
    /**
     * @see IConfigNavInternalFilterable#resetAndGetModelIds(Context iContext)
     */
    @Override
    public List<String> resetAndGetModelIds(Context iContext) throws Exception
    {
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "resetAndGetModelIds");
    	// Clearing the cache forces getModelIds to ask the parent reference again; with no parent
    	// the result is null.
    	_context_modelIds = null;
    	List<String> models = getModelIds(iContext);
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
    	return models;
    	
    }

    @Override
    public List<String> getModelIds(Context iContext) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getModelIds");
        // Lazy cache: the parent's attached models are fetched once and kept. An empty list counts
        // as cached, and a null parent leaves the result null.
        if(_context_modelIds == null )
        {
            // get the models attached to the parent reference
            if( parentReference != null )
            {
        		_context_modelIds = parentReference.getAttachedModels(iContext);
            }             
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return _context_modelIds;
    }

    /**
     * @see IConfigFilterable#getNavBusConnection()
     */
    @Override
    public INavBusConnection getNavBusConnection(Context iContext) throws Exception{
        // The relationship PID is first turned into an OXID, from which the navigation connection
        // is created.
        return  NavigationServicesProvider.getNavBusProvider().createNavBusConnection(iContext, IdentificationServicesProvider.getOxidService()
                .getOxidFromPid(iContext, relationshipPID));
    }

    /**
     * @see IConfigFilterable#hasEffectivity()
     */
    @Override
    public boolean hasEffectivity(Context iContext)
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getNavBusConnection");
        boolean flagEff = false;
        try{
            // Only the exact value TRUE counts; any other value, or a CfgException while reading,
            // gives false instead of an error.
            Attribute attrValue = getAttribute(iContext, "PLMInstance.V_hasConfigEffectivity");
            String value = attrValue.getValue();
            if(null != value && value.compareTo("TRUE") == 0)
            {
                flagEff = true;
            }
        } catch (CfgException e) {
        	// tolerated
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return flagEff; 
    }

    /**
     * Save the expression when the expression already exists on the filterable
     * 
     * @param iContext
     * @param operand
     * @throws Exception
     */
    @Override
    public void saveExpression(Context iContext,  IConfigOperand operand) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "saveExpression");
        // The operand is not used: the current expression's binaries are written as they are, so
        // _expression must be set before this is called.
        ExpressionCfgData cachedExprData = ((IConfigPrivateExpression)_expression).getBinaries(iContext);
        setExpressionCfgData(iContext, cachedExprData);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
   
    /**
     * @see IConfigFilterable#copyExpression(Context)
     */
    @Override
    public void copyExpression(Context iContext, IFilterableExpression expressionToCopy) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpression");
        // A null expression to copy leaves the expression and the database unchanged.
        if(expressionToCopy != null){
            // Unlike copyExpressionPCS, a new expression is constructed from the given one, and it
            // is saved with its dependencies.
            _expression = new ConfigEffectivityMasterExpressionImpl(iContext,_XSDPath,(IConfigPrivateExpression)expressionToCopy);
            ExpressionCfgData cachedExprData = ((IConfigPrivateExpression)_expression).getBinaries(iContext); 
            setExpressionCfgData(iContext, cachedExprData);
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Used by PCS to copy the expression to the other filterables
     * 
     * @param iContext
     * @param expressionToCopy
     * @throws Exception
     */
    @Override
    public void copyExpressionPCS(Context iContext, IFilterableExpression expressionToCopy) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressionPCS");
        if(expressionToCopy != null){
            // The given object itself becomes this instance's expression, so it must be a
            // ConfigEffectivityMasterExpressionImpl or the cast fails.
            _expression = (ConfigEffectivityMasterExpressionImpl)expressionToCopy;
            ExpressionCfgData cachedExprData = ((IConfigPrivateExpression)_expression).getBinaries(iContext); 
            // save the expression without saving its dependencies
            doNotSaveDependencies = true;
            // The flag makes setExpressionCfgData skip removing and recreating the effectivity's
            // semantic relations. The finally block resets it even when saving throws, so later
            // saves rebuild dependencies again.
            try {
                setExpressionCfgData(iContext, cachedExprData);
            } finally {
                doNotSaveDependencies = false;
            }

        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * @see IConfigFilterable#deleteExpression(Context)
     */
    @Override
    public	void deleteExpression(Context iContext) throws Exception 
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteExpression");
        // Null data makes setExpressionCfgData delete the effectivity object and clear the
        // instance flag and compiled form, or do nothing when there is no effectivity.
        setExpressionCfgData(iContext, null);
        _effID = null;
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
 
    /**
     * @see IConfigFilterable#addOperation(Context operationOrigin, IConfigOperand operand)
     */
    @Override
    public void addOperation(Context iContext,  IConfigOperand operand) throws Exception
    {
        performOperation(iContext, operand, CfgOperationType.Cfg_ADD);
    }

    /**
     * @see IConfigFilterable#cutOperation(Context operationOrigin, IConfigOperand operand)
     */
    @Override
    public void cutOperation(Context iContext,  IConfigOperand operand) throws Exception
    {
        performOperation(iContext, operand, CfgOperationType.Cfg_CUT);
    }

    /**
     * Applies an add or a cut to the in-memory expression, rolls back to a copy of the previous
     * expression when the result is rejected, and saves only a result that is kept.
     */
    protected void performOperation(Context iContext, IConfigOperand operand, CfgOperationType type) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperation");
        boolean warning = false;
        boolean canOperateWithEmptyCriteria = false;
        // Empty or non-intersecting results are allowed only while this environment variable is
        // unset; any value at all turns them into errors. For example, unset: a cut that raises
        // the projected warning is saved; set to 1: the same cut is rolled back and throws
        // ConfigInvalidOperationException.
        String envValueCreationWithEmptyCriteria = Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized");
        if (null == envValueCreationWithEmptyCriteria) {
            canOperateWithEmptyCriteria = true;
        }
        ConfigEffectivityMasterExpressionImpl backupExpression = null;

        // Keep the previous expression returned in case there is an exception
        // In case of add, this is needed because the new expression may be invalidated,
        // but nevertheless created, and less correct than previously 
        
        IConfigPrivateExpression localExpression = (IConfigPrivateExpression)_expression;
        // The backup is a separate expression built from the current one. When there was no
        // expression, it stays null, so any rollback below leaves the instance without an
        // expression again.
        if (null != localExpression)
            backupExpression = new ConfigEffectivityMasterExpressionImpl(iContext,_XSDPath, localExpression);
        
        // An empty list may only mean the parent was never asked (see buildFilterable), so it is
        // refreshed before operands are checked against it.
        if (getModelIds(iContext).isEmpty())
        	resetAndGetModelIds(iContext);
        
        // No expression yet: create an empty one
        if (null == _expression) {
            // A first operation starts from an expression with empty ordered criteria, impacting
            // criteria and dictionary lists, and no change map.
            IConfigExpressionServices.ExpressionCfgData      exprData;
            exprData = new IConfigExpressionServices.ExpressionCfgData();       // Allocate data structure
            exprData.listOfOrderedCriteriaUUID = new ArrayList<String>();
            exprData.listOfOrderedImpactingCriteria = new ArrayList<String>();
            exprData.listOfOrderedCriteriaDictionaries = new ArrayList<String>();
            
            _expression = new ConfigEffectivityMasterExpressionImpl(iContext,exprData,_XSDPath,_context_modelIds,null);
            ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers(_displayIdentifiers);
        }
        
        IMasterExpression expr = operand.getExpression(iContext);
        // Operands that use models not attached to the parent reference are rejected before the
        // expression is touched.
        checkDictionaries(iContext,expr);
        
        //Perform basic check on the XML to check if one criteria is enabled before getting into the kernel
        if(!(expr instanceof ApplicabilityExpression))//to avoid check for applicabilities 
        {
        	// Applicability expressions skip this XML check; other operands have their XML
        	// definition checked in the change evolution domain.
        	String xmlDef = expr.getExpression(iContext, EnumTypeExpr.TypeXML);
        	checkInputXMLForEnabledCriteria(iContext, new CfgExpressionDomain[]{CfgExpressionDomain.set(xmlDef, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)});        
        }
        
        // The instance PID and the parent reference are handed to the expression right before the
        // operation is applied.
        try {
	    	((ConfigEffectivityMasterExpressionImpl) _expression).setInstancePID(relationshipPID);
	    	((ConfigEffectivityMasterExpressionImpl) _expression).setParentReferenceOfInstance(parentReference);
	    	_expression.applyOperation(iContext, type, operand);                        // Apply the (natural) operation 
        } catch (CfgWarningProjectedExpressionIsInvalidated e) {
        	// The projected-invalidated warning is only recorded here; the operation type and the
        	// environment variable decide below whether the result is kept.
        	warning = true;
        }  catch (CfgExpressionIsInvalidatedException e) {
        	// A fully invalidated result is never kept: the backup is restored and the caller is
        	// told that a physical operation is needed.
        	ConfigTrace.TraceOut("ConfigExpressionModeler");
        	_expression = backupExpression;
        	throw new ConfigObjectNeedsPhysicalOperation(this);
        } catch (CfgInvalidOperationEffectivitiesDoNotIntersectException e) {
            // Non-intersecting effectivities are an error only when the environment variable is
            // set; otherwise the exception is swallowed and execution goes on to the save.
            if (canOperateWithEmptyCriteria == false) {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                String noticeKey = NotificationTools.getNoticeForKey(iContext,
                                                                         "Effectivity.Notice.ChangeApplicabilityAndEffectivitieDoNotIntersect");
                throw new ConfigInvalidOperationException(noticeKey);            	
            }
        }

        // Cut operation, and result empty
        if (warning == true && type.equals(CfgOperationType.Cfg_CUT) && (!canOperateWithEmptyCriteria)) {
            // Reached only by a cut that raised the warning while empty results are forbidden; a
            // warned cut is otherwise saved below.
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            String noticeKey = NotificationTools.getNoticeForKey(iContext,
                                                                     "Effectivity.Notice.ChangeApplicabilityAndEffectivitieAreEqual");
            _expression = backupExpression;
            throw new ConfigInvalidOperationException(noticeKey);
        }

        // Add operation, and result empty
        if (warning == true && type.equals(CfgOperationType.Cfg_ADD)) {
            // An add that raised the warning is always rolled back, whatever the environment
            // variable says, and nothing is saved.
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            // Restore previous expression, do not save the result
            _expression = backupExpression;
            throw new CfgWarningProjectedExpressionIsInvalid(this);
        }

        // Only results that passed every check above reach the database.
        saveExpression(iContext,operand);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

	/**
	 * Replaces the expression with the given criteria lists after checking them. Failed checks
	 * throw plain Exceptions; a refusal by the expression or any CfgException gives false, and
	 * nothing is saved in those cases.
	 */
	public boolean setExpressions(Context iContext, CfgExpressionDomain[] criteriaLists) throws Exception
    {       
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");

        boolean bSuccessful = false;

        List<String> modelIds = getModelIds(iContext); 
        // Same refresh as in performOperation: an empty cache may only mean the parent was never
        // asked.
        if (modelIds.isEmpty())
        	modelIds = resetAndGetModelIds(iContext);
        
        // No expression yet: create one for an instance without effectivity
        if (null == _expression) {
            // A missing expression is built with null data and marked as belonging to an instance
            // without effectivity before the criteria are applied.
            IConfigExpressionServices.ExpressionCfgData      exprData;
            exprData = null;
            _expression = new ConfigEffectivityMasterExpressionImpl(iContext, 
            		exprData,_XSDPath,_context_modelIds,null);
            ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers(_displayIdentifiers);
            ((ConfigEffectivityMasterExpressionImpl)_expression).setInstWithoutEff(true);
        }
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions", ".checkDictionary");
        
        for (String mid : modelIds) {
        	ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : " + mid);
        }
        
        // Every XML expression must name at least one model, and only models attached to the
        // parent reference. For example, with attached [M1, M2], an XML naming M1 and M3 fails on
        // M3; an empty criteriaLists array passes this loop with no check.
        for (CfgExpressionDomain criterias : criteriaLists){
        	
        	String exp  = criterias.XMLExpression;
        	
        	List<String> modelIDsInXML = ConfigurationNavigationServices.getModelPIDsFromXML(iContext, exp,true);
        	ConfigTrace.Trace("ConfigExpressionModeler", "Model found on the XML criteriaModelPIDs    : " + modelIDsInXML);
        	
        	// No model in the XML is treated as an invalid criterion.
        	if(modelIDsInXML==null || modelIDsInXML.isEmpty()) {//If invalid criterion
        		ConfigTrace.TraceOut("ConfigExpressionModeler");
        		throw new Exception("No model retrieved from input XML expression " + exp);
        	}
        	
        	for(String mid : modelIDsInXML) {
            	ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : " + mid);
            	if(!modelIds.contains(mid)){
            		ConfigTrace.TraceOut("ConfigExpressionModeler");
            		throw new Exception("Following Model has been found in the input XML expression but is not attached to the Reference " + mid);
            	}
        	}
           	
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        

        // Check that at least one criterion is enabled on the owner, otherwise throw an error
        checkAnyCriteriaEnabled(iContext);
        //Perform basic check on the XML to check if one criteria is enabled before getting into the kernel
        checkInputXMLForEnabledCriteria(iContext, criteriaLists);

        // Both checks above run before anything is applied: at least one criterion must be enabled
        // on the owner, and the input XML must pass the enabled-criteria check.
        try
        {         	
            ((ConfigEffectivityMasterExpressionImpl) _expression).setParentReferenceOfInstance(parentReference);
            ((ConfigEffectivityMasterExpressionImpl) _expression).setInstancePID(relationshipPID);
            // When the expression refuses the lists, false is returned with no save.
            bSuccessful = _expression.setExpressions(iContext, criteriaLists);
            if(!bSuccessful){
            	ConfigTrace.TraceOut("ConfigExpressionModeler");
            	return bSuccessful;
            }            
        	// The null operand is fine, since saveExpression does not use it.
        	saveExpression(iContext, null);
        	bSuccessful = true;
        }
        catch(CfgException e)
        {         	
        	// Any CfgException, whether from applying or from saving, becomes false; other
        	// exceptions propagate.
        	bSuccessful = false;
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    
        return (bSuccessful);
    }

    private void checkDictionaries(Context iContext, IMasterExpression expr) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "checkDictionaries");
        // An expression without attached models needs no check and passes.
        List<String> exprModels = expr.getAttachedModels(iContext);
        if(exprModels != null && exprModels.size()!=0){
            // ModelIds can be null, in case there is no effectivity yet
            boolean bOk = false;
            // A null or empty cache is refreshed from the parent. If that still gives null because
            // there is no parent, the check below fails. For example, expression models [A] with
            // attached [A, B] pass, while [A, C] throws CfgPartDoesNotAttachChangeModels.
            if (_context_modelIds == null || _context_modelIds.isEmpty())
                resetAndGetModelIds(iContext);
            
            if (_context_modelIds != null && _context_modelIds.containsAll(exprModels))
                bOk = true;
            
            if (!bOk) {
                Exception e = new CfgPartDoesNotAttachChangeModels("Not all necessary models are attached by the Filterable");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw e;
            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /** To check if anycriteria is selected on the reference 
     * @throws Exception */

	private void checkAnyCriteriaEnabled(Context iContext) throws Exception {
		// Guards setExpressions: edits are refused unless the owner reports at least one enabled
		// criterion.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkAnyCriteriaEnabled");
		boolean testFlag = false;
		// get the owner of the attached filter of this filterable
		if (parentReference != null) {
			// Without a parent reference the flag stays false, so the edit is refused just as when
			// no criterion is enabled.
			testFlag = parentReference.isAnyCriteriaEnabled(iContext);
		}

		// No edit is allowed when no criteria is activated on the owner
		if (testFlag == false) {
			ConfigTrace.Trace("ConfigExpressionModeler", "No criteria is set on the parent reference");
			Exception e = new Exception("No criteria is activated on the owner");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Queries, through the parent reference, the id of the effectivity pointing to the relationship
	 * of this filterable
	 * 
	 * @param iContext
	 * @return
	 * @throws CfgException
	 */
	private String queryEffectivityIdPointingInstance(Context iContext) throws CfgException 
	{
		// Used by buildFilterable and getEffectivityID to find the effectivity pointing at this
		// relationship through the parent reference.
		ConfigTrace.TraceIn("ConfigExpressionModeler","queryEffectivityIdPointingInstance");
		String sEff = null;			
		// The parent must be a ConfiguredEntityVPLM or null, as the cast fails otherwise.
		ConfiguredEntityVPLM ownerRef = (ConfiguredEntityVPLM) this.parentReference;
		if(ownerRef!=null)
		{
			// The relationship PID, the relationship name and the selectable are passed to the
			// parent; with no parent the method returns null.
			sEff = ownerRef.queryConnectionPIDForPointingInstance(iContext,relationshipPID, "CFG_FilterableObjectReference7","owner.id");
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return (sEff);

	}

	@Override
	public IConfiguredEntity getConfiguredOwner(Context iContext)
			throws CfgException {
		// This class never resolves an owner here and always returns null; the owner is reached
		// through parentReference instead.
		return null;
	}

	/**
	 * Tells whether the expression references a Change that is not complete.
	 */
	public boolean hasChange(Context iContext) throws Exception 
	{
		// Tells whether any impacting criterion of the current expression is an incomplete Change;
		// without an expression the answer is false.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasChange");
		boolean hasChange = false;
		if(_expression!=null)
		{
			// The binaries are read once, and their impacting criteria ids are checked one by one.
			ExpressionCfgData binServiceData = ((ConfigEffectivityMasterExpressionImpl)_expression).getBinaries(iContext);		
			// loop over the impacting criteria until a Change that is not complete is found
			for (int i = 0; i < binServiceData.listOfOrderedImpactingCriteria.size() && !hasChange; i++) 
			{
				// Check the type of the impacting criterion
				// For it to be a Change it must be kind of Change and it should not be completed
				StringList lTypesToSelect = new StringList(1);
				lTypesToSelect.add("type");
				String [] cidList = new String[1];
				cidList[0]=(String)binServiceData.listOfOrderedImpactingCriteria.get(i);

				// One database query per criterion selects only its type; a criterion whose object
				// is not returned is skipped.
				BusinessObjectWithSelectList bosl = BusinessObject.getSelectBusinessObjectData(iContext, cidList, lTypesToSelect);
				BusinessObjectWithSelectItr bosi = new BusinessObjectWithSelectItr(bosl);
				boolean t = bosi.next();
				// Question isKindOf Change
				if(t)
				{
					String type = bosi.obj().getSelectData("type");
					// Only objects of a kind of the change action type are looked up as Change
					// actions.
					if(ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_CHANGE_ACTION))
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change : "+binServiceData.listOfOrderedImpactingCriteria.get(i));
					  
					    // Check if the CA is not completed
					    if(!ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(iContext, (String)binServiceData.listOfOrderedImpactingCriteria.get(i)).isComplete(iContext))
					    {
					    	// The first incomplete Change sets the result, and the loop condition
					    	// then stops further queries.
					    	ConfigTrace.Trace("ConfigExpressionModeler", "  the Change is not complete");
					    	hasChange = true;
					    }
					}
				}			
			}
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "result hasChange : "+hasChange);
	    ConfigTrace.TraceOut("ConfigExpressionModeler");
		return hasChange;
	}

	/**
	 *  Inserts an existing product configuration of the pointing reference as a static mapping of this instance.
	 * 
	 */	
	public boolean setConfiguration(Context iContext, IProductConfiguration cfg) throws Exception {

		// Inserts the given configuration as this instance's static mapping, after checking
		// access, that no mapping exists yet and that the configuration belongs to the pointing
		// reference.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setConfiguration");
		boolean result = false;

		// The access check comes first, before any state is read or changed.
		if (!ConfigPandOService.IsOperationGrantedAccess(iContext, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION)) {
			throw new CfgUnauthorizedAccessException("User is not authorized to perform the operation");
		}
		
		  // An instance holds one static mapping at most: a second insert is refused rather than
		  // replacing the first.
		  if (hasStaticMapping != null && hasStaticMapping.equals("TRUE")) {
	            ConfigTrace.Trace("ConfigExpressionModeler", "This instance already has a static mapping");
	            ConfigTrace.TraceOut("ConfigExpressionModeler");
	            throw new Exception("This instance already has a static mapping");
	        }
		
		String cfgPhysicalID = cfg.getPhysicalId(iContext);
		
		ConfigTrace.Trace("ConfigExpressionModeler", "Physical id of the Product Configuration: " + cfgPhysicalID);

		// To create the static mapping, access the reference that points the instance.
		ConfiguredEntityVPLM ownerReference = (ConfiguredEntityVPLM) this.parentReference;
		// With no parent reference nothing is created and false is returned without error.
		if (ownerReference != null) {

			String instanceID = this.getPhysicalId(iContext);

			ConfigTrace.Trace("ConfigExpressionModeler", "Physical id of the instance: " + instanceID);

			// The pointing reference is the object at the to end of this relationship; the
			// configuration must belong to it.
			String pointingReferenceID = this.mRelationShip.getTo().getObjectId();
			String pointingReferenceName = this.mRelationShip.getTo().getName();
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Physical id of the pointing reference: " + pointingReferenceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "Name of the poiting reference: " + pointingReferenceName);

			// Check this pointing reference has the product configuration
			IConfiguredEntity configuredEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(iContext).CreateConfiguredEntity(iContext,pointingReferenceID);
			
			// A failed lookup of the pointing reference stops the insertion with an error.
			if (configuredEntity == null) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error : Cannot create configured entity for object - " + pointingReferenceID);
			}

			boolean foundConfiguration = false;
			// Configurations are matched by physical id, not by object identity, and the loop
			// stops at the first match.
			List<IProductConfiguration> allPC = (List<IProductConfiguration>) (List) configuredEntity.getListOfAllConfigurations(iContext);
			for (IProductConfiguration pc : allPC) {
				String pcPhysicalID = pc.getPhysicalId(iContext);
				ConfigTrace.Trace("ConfigExpressionModeler", "Processing Product confgiuration id = "  + pcPhysicalID);
				if (pcPhysicalID.equals(cfgPhysicalID)) {
					foundConfiguration = true;
					break;
				}
			}
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Found existing Product Configuration to insert = "  + foundConfiguration);

			if (!foundConfiguration) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("The Product Configuration "+ cfg + " not found on the reference " + pointingReferenceName);
			}
			
			// The mapping is created through the parent reference and keyed by this instance's
			// physical id.
			result = ownerReference.createStaticMapping(iContext, instanceID, cfg);
			ConfigTrace.Trace("ConfigExpressionModeler", "Static mapping created successfully? " + result);
			
			// The field and the V_hasConfigStaticMapping attribute are set to TRUE only when
			// creation reports success.
			if(result)
			{
				hasStaticMapping = "TRUE";
	            setAttribute(iContext, "PLMInstance.V_hasConfigStaticMapping", hasStaticMapping);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Reports whether this instance holds a static mapping.
	 */
	public boolean hasConfiguration(Context iContext) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasConfiguration");
		boolean result = false;
		// Reads only the in-memory value, never the database; null or any value other than TRUE
		// gives false.
		if( hasStaticMapping!=null) {
			if(hasStaticMapping.equals("TRUE"))
				result = true;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 *  Deletes the static mapping of this instance.
	 */	
	public boolean deleteConfiguration(Context iContext) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteConfiguration");
		boolean result = false;

		// Without a static mapping this throws rather than returning false; false comes only from
		// a missing parent or a failed deletion.
		if (hasStaticMapping != null && hasStaticMapping.equals("TRUE")) {
		
			  // To delete the static mapping, access the reference that points the instance.
			  ConfiguredEntityVPLM ownerReference = (ConfiguredEntityVPLM) this.parentReference;
			  if (ownerReference != null) {
				  // Deletion is keyed by this instance's physical id, as in setConfiguration.
				  result = ownerReference.deleteStaticMapping(iContext, this.getPhysicalId(iContext));
				  if(result){
					  hasStaticMapping = "FALSE";
					  setAttribute(iContext, "PLMInstance.V_hasConfigStaticMapping", hasStaticMapping);
				  }
			  }

			ConfigTrace.TraceOut("ConfigExpressionModeler");
		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No static mapping on this instance, nothing to delete");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("This instance does not have a static mapping to delete");
		}
		return result;
		
	}

	
	/**
	 * Does nothing.
	 */
	public void updateFromDB(Context iContext) throws Exception 
	{
		// do nothing
		
	}
	    
	/**
	 * Fills the given expression data from the compiled form of the instance and the expression of the
	 * effectivity, then caches it. Does nothing when data is already cached or there is no effectivity.
	 */
	public void generateFullExpressionCfgData(Context iContext, ExpressionCfgData cachedExprData,Map<String, IConfigOperand> context_chg,VPMExpressionCfgDataAnalyzer innerConnectionsAnalyzer) throws CfgException {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateFullExpressionCfgData");
		// Both conditions matter: buildFilterable calls this right after creating the holder while
		// the cache is still null, and on an instance already holding data the given object is
		// left unfilled.
		if( null == this.cachedExprData && 
			null != m_effectivityHolderBus) {
			
	        Attribute attrValue = getAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm");
	        
	        Attribute attrBinaryExpr = m_effectivityHolderBus.getAttribute(iContext, "VPMCfgCoreExpression.V_Expression");
	        
			// The compiled form comes from the instance and the expression definition from the
			// effectivity; the holder then completes the data and the change map.
			cachedExprData.exprCompiledForm = attrValue.getValue();
			cachedExprData.exprDefinition = attrBinaryExpr.getValue();
			ConfigTrace.Trace("ConfigExpressionModeler", "Compiled form     : "+cachedExprData.exprCompiledForm);
			ConfigTrace.Trace("ConfigExpressionModeler", "Binary expression : "+cachedExprData.exprDefinition);

			// Any failure while the holder completes the data is rethrown as a CfgException with
			// ErrorGetSetData.
			try{
				m_effectivityHolderBus.generateFullExpressionCfgData(iContext, cachedExprData, context_chg);
			} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e);
				ConfigTrace.Trace("ConfigExpressionModeler", "ERROR: Cannot generate the expression data");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(e, EnumCfgException.ErrorGetSetData);
			}
			// The filled object becomes the cache, so later calls skip the reads.
			this.cachedExprData = cachedExprData;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Persists expression data; null data means delete. Three cases follow: nothing to delete,
	 * delete the existing effectivity, or write the data, creating the effectivity first when
	 * needed.
	 */
	@Override
	public void setExpressionCfgData(Context iContext, ExpressionCfgData cachedExprData) throws CfgException
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionCfgData");
		// With no data and no effectivity there is nothing to delete, and no effectivity is
		// created; the cache is left untouched by this early return.
		if(null == cachedExprData &&
		   null == m_effectivityHolderBus) {
					
			// nothing to delete. Do not create and attach the (useless) effectivity
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
			
		} else {
	
			// Deletion clears the instance flag and compiled form before the effectivity object is
			// deleted.
			if (null == cachedExprData) {
				
				ConfigTrace.Trace("ConfigExpressionModeler", "deleting the effectivity, update the compiled form");
				
				setAttribute(iContext, "PLMInstance.V_hasConfigEffectivity","false");
				setAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm","");
				
				//Delete effectivity bo.
				
			    m_effectivityHolderBus.delete(iContext);
			    // Dropping the holder makes the next non-null save create a new effectivity.
			    m_effectivityHolderBus=null;
	
			} else {
				
			    // The creation flag tells the dependency step below that the new effectivity has
			    // no old relations to remove.
			    boolean creation = false;
				if(null == m_effectivityHolderBus){
				// create the new effectivity and update the V_HAS_CONFIG_EFFECTIVITY
				
		            // connect the reference to the new effectivity
		            
		            ConfigTrace.Trace("ConfigExpressionModeler", "creating a new effectivity (connection)");
		            
		            creation = true;
		            String effID;

		            // The new effectivity is created as a connection from the parent reference,
		            // and its id builds the holder.
		            ConfiguredEntityVPLM ownerReference = (ConfiguredEntityVPLM)this.parentReference;
		            if(ownerReference!=null)
		            {
		            	try {
				            effID = ownerReference.createConnection(iContext, "VPMCfgEffectivity");
				            m_effectivityHolderBus = new VPMCfgEffectivityImpl(iContext, effID);
		            	} catch (Exception e) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e);
							ConfigTrace.Trace("ConfigExpressionModeler", "ERROR: Cannot create the effectivity");
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new CfgException(e, EnumCfgException.ErrorGetSetData);
						}
		            }
		            ConfigTrace.Trace("ConfigExpressionModeler", "updating the V_HAS_CONFIG_EFFECTIVITY attribute on the instance to true");
		            // The flag attribute is written only when a new effectivity is made; an
		            // existing one already carries it.
		            setAttribute(iContext, "PLMInstance.V_hasConfigEffectivity","true");
				} 
					 
				ConfigTrace.Trace("ConfigExpressionModeler", "updating the V_EFFECTIVITY_COMPILED_FORM attribute on the instance (compiled form)");
		         try {
		         	ConfigTrace.Trace("ConfigExpressionModeler", "compiled form : "+cachedExprData.exprCompiledForm);
		        	// The compiled form is written on every non-null save, even when dependencies
		        	// are skipped below.
		        	setAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm",cachedExprData.exprCompiledForm);
		         } catch (CfgException ce) {
		        	 ConfigTrace.Trace("ConfigExpressionModeler", "ERROR: Cannot update attribute PLMInstance.V_EffectivityCompiledForm");
		        	 ConfigTrace.TraceOut("ConfigExpressionModeler");
		        	 throw ce;
		         }
				
		         ConfigTrace.Trace("ConfigExpressionModeler", "processing models, process criteria and process impacting criteria");
		         try {
		        	 ConfigTrace.Trace("ConfigExpressionModeler", "Old way, delete all existing ones, create all new ones");
	        		// Suppress all the existing relations, so the semantic relations will be those ones of the expression,
	        		// and the same relationship is not created twice
	        		if(!doNotSaveDependencies){
	        			// This block is skipped while copyExpressionPCS runs. On an existing
	        			// effectivity, old semantic relations are removed first so that recreating
	        			// them does not create the same relationship twice.
	        			if (!creation)
	        				m_effectivityHolderBus.deleteAllSemanticRelations(iContext);
	
	        			// The analyzer is created when missing, otherwise reset, so no state from
	        			// a previous save remains.
	        			if (null == dataAnalyzer)
	        				dataAnalyzer = new VPMExpressionCfgDataAnalyzer();
	        			else
	        				dataAnalyzer.reset();
	
	        			// Dependencies are rebuilt from the new data and keyed by this instance's
	        			// physical id.
	        			m_effectivityHolderBus.createDependencies(iContext,cachedExprData,this.getPhysicalId(iContext));
	        		}
		         } catch (Exception e) {
	   				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e);
					ConfigTrace.Trace("ConfigExpressionModeler", "ERROR: Cannot create dependencies on the effectivity");
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData);
				}
			}
		}
		// The cache follows the last value written, including null after a deletion, so
		// getExprData returns what was last saved.
		this.cachedExprData=cachedExprData;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
	}

	/**
	 * Returns the cached expression data.
	 */
	@Override
	public ExpressionCfgData getExprData(Context iContext) throws Exception {

		// May return null: nothing is cached for an instance without effectivity or after a
		// deletion.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExprData");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return this.cachedExprData;
	}

	/**
	 * Same save as setExpressionCfgData but reported as a boolean.
	 */
	public boolean setExprData(Context iContext, ExpressionCfgData cachedExprData) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExprData");
		boolean result = true;
		// Any exception, not only CfgException, becomes false and is only traced, so callers must
		// check the result.
		try {
			setExpressionCfgData(iContext, cachedExprData);
		} catch (Exception e) {
			result = false;
			ConfigTrace.Trace("ConfigExpressionModeler", "exception : "+e);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}
	
	
/**
 * Sets the inner context of the expression.
 */
		@Override
		public void updateExpressionContextData(Context iContext,ExpressionContext expContext,IConfigOperand filterableOperand)throws Exception
		{
			((ConfigEffectivityMasterExpressionImpl)_expression).updateExpressionContextData(iContext, expContext, filterableOperand);
		}

}
