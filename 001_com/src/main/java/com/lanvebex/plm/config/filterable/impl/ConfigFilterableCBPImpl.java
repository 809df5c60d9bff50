package com.lanvebex.plm.config.filterable.impl;

import static com.lanvebex.plm.config.expression.itf.EnumTypeExpr.TypeXML;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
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
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.effectivity.CFFEffectivityExpression;
import com.calnera.apps.effectivity.ChangeConfiguredEntity;
import com.calnera.apps.effectivity.ConfiguredEntity;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectInvalidatedNeedsPhysicalDeleteException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.jsystem.util.Sys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * This class defines the Filterable object
 *
 */
public class ConfigFilterableCBPImpl extends ConfigNavFilterableBase implements IConfigNavInternalFilterableForSynchros 
{
	/**
	 * Resolved once when the class loads, through the schema property lookup; saveExpression
	 * writes this attribute as "Deprecated" on the new path and as _effCFFFormatProposedExpr on
	 * the legacy path.
	 */
	private static final String ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION = PropertyUtil.getSchemaProperty("attribute_EffectivityProposedExpression");
	/** TRUE if this relationship has any effectivity, else FALSE */
    private boolean _hasEff = false;
    
    /** ids of the models attached as configuration context */
	private List<String> _context_modelIds  = null;

    /** changes used by the effectivity, by id */
	private Map<String, IConfigOperand> _context_chg = null;
	
	/**
	 * Effectivity Types configured on this interface
	 */
	private String _effectivityTypes = null;    
	
	/**
	 * Effectivity Expression in CFF format
	 */
	private String    _effCFFFormatExpr 		= null;
	/**
	 * Projected counterpart of _effCFFFormatExpr, filled on the legacy path by performOperation,
	 * copyExpression or setExpressions and written by saveExpression; it holds "<no data>" when
	 * the projected XML is empty and restoreExprAttr is off.
	 */
	private String    _effCFFFormatProposedExpr 		= null;
	/**
	 * Filled from the database or from the constructor argument; saveExpression writes the
	 * variable indexes attribute from the dependency manager's result, not from this field.
	 */
	private String	_effVariableIndexes 	= null;    

	/**
	 * Effectivity Expression object
	 */
    private CFFEffectivityExpression _effExpr = null;
	
	
	/**
	 * Concatenation of this relationship's display identifier and the parent reference's, built by
	 * the constructors and pushed into every expression this class creates.
	 */
	private String displayIdentifiers = null;

	private static final String EFF_RESOURCE = "EffectivityStringResource";
	
	/**
	 * Each flag is true as soon as the variable is defined, whatever its value, even an empty one;
	 * it is read once per instance. This one makes the legacy path write the real CFF string
	 * instead of "<no data>" when the expression has no plain ConfigChange XML.
	 */
	private boolean restoreExprAttr  = (null == System.getenv("CFG_RestoreCFFExpressionAttributesPersistence") ? false : true);
	/**
	 * When set, saveExpression and deleteEffectivity take the legacy ConfiguredEntity path, and
	 * performOperation, copyExpression and setExpressions recompute the CFF strings before saving.
	 */
	private boolean restoreOldSave  = (null == System.getenv("CFG_RestoreOldCFFExpressionPersistence") ? false : true);
	/**
	 * When set on the new persistence path, an update first deletes every existing dependency and
	 * then rebuilds it with createDependencies, instead of calling updateDependencies in place.
	 */
	private boolean restoreOldDeps  = (null == System.getenv("CFG_RestoreOldCFFDependencies") ? false : true);
	/**
	 * Raised only for the duration of copyExpressionPCS, so that the save it triggers skips
	 * dependency deletion and creation and leaves the variable indexes attribute untouched.
	 */
	private boolean doNotSaveDependencies  = false;
    
	/**
	 * Construct an Expression from data coming from the database
	 * @throws Exception 
	 */
	public ConfigFilterableCBPImpl(Context context, String relationship_PID,
			String typeRefRelSelected, Relationship parent) throws Exception 
	{
		// The base class runs first; buildFilterable then reads this.relationshipPID, _XSDPath and
		// parentReference, so these must be set by the time it runs.
		super(context, relationship_PID, parent);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigFilterableCBPImpl");
		
		// Must come before setDisplayIdentifiers: that setter only forwards the identifiers when
		// _expression exists, and buildFilterable is what creates it.
		buildFilterable(context);
        
        String CfgDisplayIdentifier = getDisplayIdentifier(); 
        // parentReference must be non-null here, otherwise the call throws a NullPointerException.
        String parentDisplayIdentifier = parentReference.getDisplayIdentifier("parent"); 
        setDisplayIdentifiers(CfgDisplayIdentifier + parentDisplayIdentifier);
        
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
	}
	    

    /** Constructor from data already retrieved.
     */
	public ConfigFilterableCBPImpl(Context context, 
			Relationship rel,
			String relationshipPID, 
			String relationID, 
			String typeRefRelSelected, 
			String effectivity, 
			String plmExternalId, 
			String effectivityTypes, 				
			String effectivityCFFFormatExpression, 				
			String effectivityVariableIndexes,  
			ExpressionCfgData exprData, 
			StringList listModelIds,
			StringList listChangeIds,
			String  referenceID,
			IConfiguredEntity parentReference,
			boolean bUseProjectedExpression, String xsdPath) throws Exception 
	{
		// The caller has already selected every value, so nothing is read from the database except
		// through retrieveChanges, which loads each change by id.
		super(context, rel, xsdPath);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigFilterableCBPImpl");
		PLMExternalID           = plmExternalId;
		this.setType            = typeRefRelSelected; 
		this.relationID         = relationID;
		this.referenceID        = referenceID;
		this.parentReference    = parentReference;
		this.relationshipPID = relationshipPID;
		// A null list leaves _context_modelIds null; performOperation and setExpressions later
		// replace null with an empty list.
		if (null != listModelIds)      { this._context_modelIds 		= listModelIds.toList(); }
		
		// Compared case-insensitively with "TRUE"; any other value, such as "FALSE" or "", builds
		// no expression, and a null value throws a NullPointerException.
		if(effectivity.equalsIgnoreCase("TRUE")) {
			ConfigTrace.Trace("ConfigExpressionModeler", "this instance has EFFECTIVITY FRAMEWORK interface attached, it has effectivity");
			_hasEff       			= true;
			
			// Retrieve changes
	        retrieveChanges(context, listChangeIds);
			
	        _effectivityTypes = effectivityTypes;

			_effCFFFormatExpr = effectivityCFFFormatExpression;
			
			_effVariableIndexes = effectivityVariableIndexes;
			_expression = new ConfigEffectivityMasterExpressionImpl(context,exprData, _XSDPath, this._context_modelIds, this._context_chg);
        }
		else  {
			ConfigTrace.Trace("ConfigExpressionModeler", "this instance does not have EFFECTIVITY FRAMEWORK interface attached, it has no effectivity");
        }
		
        // Done after the expression is created so that setDisplayIdentifiers can push the
        // identifiers into it.
        String CfgrelationshipDisplayIdentifier = getDisplayIdentifier(); 
        String CfgRefDisplayIdentifier = parentReference.getDisplayIdentifier("parent"); 
        setDisplayIdentifiers(CfgrelationshipDisplayIdentifier + CfgRefDisplayIdentifier);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
	}	

	/**
	 * This method set the attributes and effectivity attached.
	 * @param context
	 * @throws Exception
	 */
	private void buildFilterable(Context context)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "buildFilterable");
		// Single-element PID array, so the select returns one row; getElement(0) assumes the
		// relationship exists.
		String pids[] = new String[1];
		pids[0] = this.relationshipPID;
		StringList selectables = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();
		RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, pids, selectables);
		RelationshipWithSelect relWSelect = (RelationshipWithSelect)relList.getElement(0);
		StringList models_ids = relWSelect.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_CONFIGURATION_CONTEXT);
		// When the select returns no list, _context_modelIds keeps its previous value, null for a
		// new instance.
		if(null != models_ids) {
			ConfigTrace.Trace("ConfigExpressionModeler", "models_ids : " + models_ids);
			this._context_modelIds = models_ids.toList();
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "The list of attached models is empty");
		}
		
		// The interface flag comes back as a string; only "TRUE" in any case counts as having
		// effectivity, and a null value throws.
		String hasEffectivity = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
		if(hasEffectivity.equalsIgnoreCase("TRUE")) {
			ConfigTrace.Trace("ConfigExpressionModeler", "buildFilterable - this object has EFFECTIVITY FRAMEWORK interface attached, it has effectivity");	
			// Change ids are resolved before the expression is constructed, because the change map
			// built here is passed to it.
			retrieveChanges(context, relWSelect.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_NAMED_EFFECTIVITY));
			ExpressionCfgData exprData = new ExpressionCfgData();
			this._hasEff       			= true;
			// exprData gathers the stored binaries and criteria lists from which
			// ConfigEffectivityMasterExpressionImpl rebuilds the expression.
			String exprDefinition = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
			ConfigTrace.Trace("ConfigExpressionModeler", "Expression binary           : " + exprDefinition);
		    exprData.exprDefinition = exprDefinition;
		    
		    String exprCompiledForm = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
		    ConfigTrace.Trace("ConfigExpressionModeler", "Compiled binary             : " + exprCompiledForm);			
			exprData.exprCompiledForm = exprCompiledForm;

			String sListOfOrderedCriteriaUUID = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);			    
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered criteria dictionary : " + sListOfOrderedCriteriaUUID);			
			// Each criteria list is parsed only when its attribute is non-empty; otherwise the
			// matching exprData field is left as the ExpressionCfgData constructor set it.
			if (null != sListOfOrderedCriteriaUUID && !sListOfOrderedCriteriaUUID.isEmpty() ) exprData.listOfOrderedCriteriaUUID = ConfiguredEntity.getListFromDelimitedString(context, sListOfOrderedCriteriaUUID);
												    
			String sListOfOrderedCriteriaDictionaries = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered criteria            : " + sListOfOrderedCriteriaDictionaries);
			 if (null != sListOfOrderedCriteriaDictionaries && !sListOfOrderedCriteriaDictionaries.isEmpty() ) exprData.listOfOrderedCriteriaDictionaries = ConfiguredEntity.getListFromDelimitedString(context, sListOfOrderedCriteriaDictionaries);

			String sListOfOrderedImpactingCriteria = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered impacting criteria  : " + sListOfOrderedImpactingCriteria);
			if (null != sListOfOrderedImpactingCriteria && !sListOfOrderedImpactingCriteria.isEmpty() ) exprData.listOfOrderedImpactingCriteria = ConfiguredEntity.getListFromDelimitedString(context, sListOfOrderedImpactingCriteria);
			ConfigTrace.Trace("ConfigExpressionModeler", "Config operands by id       : " + _context_chg);

			// These CFF-format strings are kept only in fields; the expression object is rebuilt
			// from exprData alone.
			_effCFFFormatExpr = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION);
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity expression      : " + _effCFFFormatExpr);
			_effVariableIndexes = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES);			
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity variable indexes: " + _effVariableIndexes);
			_effectivityTypes = relWSelect.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_TYPES);			
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity types           : " + _effectivityTypes);			
			
			//Effectivity
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, this._context_modelIds, this._context_chg);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "buildFilterable - this object does not have EFFECTIVITY FRAMEWORK interface attached, it has no effectivity");	
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	

	/**
	 * This method find all the changes from idChangeList.
	 * @param context
	 * @param idChangeList
	 * @throws Exception
	 */
	private void retrieveChanges(Context context, StringList idChangeList) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveChanges");	        
        // Null or empty input sets _context_chg to null rather than to an empty map, so later
        // readers must handle null.
        if (idChangeList == null || idChangeList.isEmpty()) {
	        	this._context_chg = null;
		}else{
		    // The factory and interfaces are loaded by name at runtime; a missing class surfaces
		    // as ClassNotFoundException, and invoking with a null target works only because
		    // CreateChangeActionFactory is static.
		    Class<?> ChangeActionFactory = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
		    Method FactoryMethod = ChangeActionFactory.getDeclaredMethod("CreateChangeActionFactory");
			Object changeActionFactory; 
			changeActionFactory = FactoryMethod.invoke(null);
			Class<?> ChangeActionServices = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
			Class<?> CfgChange = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeAction");

			// A fresh map replaces any earlier one, so changes from a previous call are dropped.
			this._context_chg = new HashMap<String, IConfigOperand>();
			List<String> listChangesId = idChangeList.toList();
			for (String changeId : listChangesId) {
				ConfigTrace.Trace("ConfigExpressionModeler", "retrieving Change id : " + changeId);
				// The method handle is looked up again for each id, on the IChangeActionServices
				// interface, and invoked on the factory object.
				Method retrieveChangeActionFromDatabaseMethod = ChangeActionServices.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class, String.class);
	
				Object cfgChange = retrieveChangeActionFromDatabaseMethod.invoke(changeActionFactory, context, changeId);
				// Every id gets a key, with a null value when the lookup returns nothing, so the
				// key set matches the input ids; duplicate ids collapse into one key. A result
				// that does not implement IConfigOperand fails with ClassCastException.
				if (cfgChange != null) {
					IConfigOperand changeAction = (IConfigOperand) cfgChange;
					this._context_chg.put(changeId, changeAction);
				}  else {
					this._context_chg.put(changeId, null);
				}
				
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
    
    /** Updates the binaries, or creates the expression when there is none yet */
    public void updateBinaries(Context context, ExpressionCfgData exprData, List<String> listModel, boolean bUseProjectedExpression) throws Exception {
    	// With no expression yet, a new one is built from exprData, listModel becomes
    	// _context_modelIds and the change map is cleared; with an expression, only its binaries
    	// are replaced and the model list is left as it was.
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "updateBinaries");
		
    	if (null == _expression) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance without effectivity so far");
			this._context_modelIds 		= listModel;
	        this._context_chg 			= null;
	        _expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, listModel, this._context_chg);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance with effectivity to update");
			((ConfigEffectivityMasterExpressionImpl)_expression).updateBinaries(exprData);
		}
	
		ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    
    /** Updates the binaries, or creates the expression when there is none yet */
    public void updateBinaries(Context context, ExpressionCfgData exprData, List<String> listModel) throws Exception
	{
		// Same logic as the overload that also takes a projected-expression flag; this is the one
		// setExpressionCfgData calls.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateBinaries");
		
	    	// if there is an effectivity
			if (null == _expression) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Instance without effectivity so far");
				this._context_modelIds 		= listModel;
		        this._context_chg 			= null;
		        _expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, listModel, this._context_chg);
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Instance with effectivity to update");
				((ConfigEffectivityMasterExpressionImpl)_expression).updateBinaries(exprData);
			}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Stores the identifiers and forwards them when an expression exists; performOperation and
	 * setExpressions pass them explicitly to any expression they create later.
	 */
	public void setDisplayIdentifiers(String identifiers)	{
        this.displayIdentifiers = identifiers;
        if (null != _expression) ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers(this.displayIdentifiers);
	}

	/**
	 * Returns the relationship PID, not relationID; the two identifiers are used for different
	 * calls in this class.
	 */
	public String getId() 
	{
		return this.relationshipPID;
	}
	
	
    /**
     * Returns the ids of the attached models
     * @return the internal list
     * @throws Exception
     */
	public List<String> getModelIds(Context context) throws Exception {
		// Returns the internal list itself, possibly null, so a caller that modifies it changes
		// this object's model context.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getModelIds");		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return _context_modelIds;
	}
	
    /**
     * Returns the ids of the attached models
     * @return the internal list
     * @throws Exception
     */
	public List<String> resetAndGetModelIds(Context context) throws Exception {
		// Simply delegates to getModelIds; no state is cleared.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "resetAndGetModelIds");		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return getModelIds(context);
	}
    
    /**
     * Always null for this kind of filterable.
     */
    @Override
	public String getEffectivityID(Context context) throws CfgException {
		return null;
	}	
	
    
	/**
	 * This method returns the navigation connection of the relationship
	 * @param context
	 * @return INavBusConnection
	 * @throws Exception
	 */
	@Override
	public INavBusConnection getNavBusConnection(Context context) throws Exception
	{
		// Queries by relationID, unlike buildFilterable which uses relationshipPID, and assumes
		// exactly one row comes back.
		StringList selectList = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();
		String pids[] = new String[1];
		pids[0] = this.relationID;
		RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, pids, selectList);
		RelationshipWithSelect relWSelect = (RelationshipWithSelect)relList.getElement(0);
		return NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, relWSelect);
	}
	
	/**
	 * Returns true when the context carries no "AuthoringContextID" custom data or an empty one,
	 * and false when an authoring context id is present.
	 */
	private boolean workUnderChangeAction(Context context) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "workUnderChangeAction");

		String CONTEXTID = context.getCustomData("AuthoringContextID");
		if (null == CONTEXTID || CONTEXTID.isEmpty()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "There is a ChangeAction");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return true;
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "There is an Authoring Context : " + CONTEXTID);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return false;
		}
	}
	
	/**
	 * Persists the expression data on the relationship
	 * @param context
	 * @throws Exception 
	 */
	public void saveExpression(Context context, IConfigOperand operand) throws Exception {
		// Requires _expression to be non-null, since its binaries are read unconditionally. The
		// optional operand is used only on the legacy path to update named effectivity usage.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "saveExpression");

		if (!restoreOldSave) {
			ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency");
			// Manages the dependency links of this relationship, keyed by relationshipPID.
			ConfigERDependencyManager dependencyManager = new ConfigERDependencyManager(this.relationshipPID);
			 
			// True when effectivity already existed before this save; updateDependencies receives
			// it to tell a first creation from an update.
			boolean hasUpdate = false;
			// First save on this relationship: the effectivity interface is added through an MQL
			// command on relationID, then the effectivity types configured for the relationship's
			// type are stored.
			if (!_hasEff)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "No effectivity yet, create the interface EffectivityFramework");
				// We add the effectivity interface on the relationship
				MqlUtil.mqlCommand(context, "modify connection $1 add interface $2", 
						new String[]{this.relationID, 
								ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK});
				_hasEff = true; 
				
				this._effectivityTypes = ConfiguredEntity.getConfiguredEffectivityTypes(context, this.getType(context), "relationship");
				ConfiguredEntity configuredEntity = new ConfiguredEntity(context, this.relationID, false);
				configuredEntity.setEffectivityTypes(context, _effectivityTypes);
			} else {
				hasUpdate = true;
				
				// Clears old dependency links only when rebuilding them is requested and
				// dependency saving is not suppressed by copyExpressionPCS.
				if (restoreOldDeps && !doNotSaveDependencies) {
					ConfigTrace.Trace("ConfigExpressionModeler", "removing all preexisting effectivity usage relationships");
					dependencyManager.deleteAllDependencies(context);
				}
			}

			// Binaries come from the in-memory expression; a null _expression here throws a
			// NullPointerException.
			ExpressionCfgData exprData = ((IConfigPrivateExpression)this._expression).getBinaries(context);					
			ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Compiled Form : " + exprData.exprCompiledForm);							
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_COMPILED_FORM, exprData.exprCompiledForm);

			ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Definition : " + exprData.exprDefinition);
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY, exprData.exprDefinition);
		
			// On this path the CFF-format attributes are no longer maintained, so they receive the
			// literal "Deprecated".
			setAttribute(context, ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION,"Deprecated");
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION,"Deprecated");
			
			// Each list is copied into a LinkedList and joined into one delimited string; a null
			// list would make the LinkedList constructor throw.
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA ,ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedCriteriaDictionaries)));			
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY ,ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedCriteriaUUID)));			
	        setAttribute(context,ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA, ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedImpactingCriteria)));

			// The variable indexes attribute is rewritten only when dependencies were saved, from
			// the value returned by the dependency manager.
			if (!doNotSaveDependencies) {
				String newEffVarIndex = null;
				if (restoreOldDeps) newEffVarIndex = dependencyManager.createDependencies(context, exprData);
				else newEffVarIndex = dependencyManager.updateDependencies(context, exprData, hasUpdate);

				ConfigTrace.Trace("ConfigExpressionModeler", "saving on : " + ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES + "   newEffVarIndex : " + newEffVarIndex);
				setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES, newEffVarIndex);
			}
		} else {
			// Legacy persistence: usages are recorded through ConfiguredEntity on relationID and
			// CFF strings are written to attributes.
			ConfiguredEntity cf = new ConfiguredEntity(context, this.relationID, false);
			if (!_hasEff)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.saveExpression No effectivity yet, create the interface EffectivityFramework");
				
				// We add the effectivity interface on the relationship
				MqlUtil.mqlCommand(context, "modify connection $1 add interface $2", 
						new String[]{this.relationID, 
								ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK});
				_hasEff = true; 
				
				this._effectivityTypes = ConfiguredEntity.getConfiguredEffectivityTypes(context, this.getType(context), "relationship");
				cf.setEffectivityTypes(context, _effectivityTypes);
			}
	
			ExpressionCfgData exprData = ((IConfigPrivateExpression)this._expression).getBinaries(context);					
			ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Compiled Form : " + exprData.exprCompiledForm);							
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_COMPILED_FORM, exprData.exprCompiledForm);

			ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Definition : " + exprData.exprDefinition);
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY, exprData.exprDefinition);
			
			ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Proposed expression : " + _effCFFFormatProposedExpr);
			// Writes the proposed expression last computed by performOperation, copyExpression or
			// setExpressions on the legacy path, not one derived here.
			setAttribute(context, ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION,_effCFFFormatProposedExpr);
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA ,ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedCriteriaDictionaries)));			
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY ,ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedCriteriaUUID)));
	        setAttribute(context,ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA, ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprData.listOfOrderedImpactingCriteria)));			
			
			// A non-empty XML means the expression has data in the ConfigChange domain; an empty
			// string selects the hybrid branch below.
			String xmlExpression = this._expression.getExpression(context, TypeXML);
			
			if (xmlExpression.length() > 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "No decoupling, there is a ConfigChange expression");
				// _effExpr is built only when absent, so a value already set by performOperation
				// or setExpressions is reused.
				if (this._effExpr == null) {
					IConfigPrivateExpression internalExpr = (IConfigPrivateExpression)this._expression;
					StringList listCfgDico = new StringList();
					ExpressionContext exprContext = internalExpr.getExpressionContext(context);
					if (exprContext != null && exprContext.listDictionaries != null) listCfgDico.addAll(exprContext.listDictionaries);
					this._effExpr = new CFFEffectivityExpression(context, xmlExpression, listCfgDico, null);
				}
				// updateUsage records the usage for the expression and returns the CFF string that
				// is stored in the expression attribute.
				String effCFFFormatExpr 	= cf.updateUsage(context, this._effExpr); 			

				ConfigTrace.Trace("ConfigExpressionModeler",  "saveExpression - ConfigChange Expression : " + effCFFFormatExpr);					    			
				setAttribute(context,ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION, effCFFFormatExpr);
			} else {
				// Requests the current view of the ConfigChange domain through the hybrid form,
				// used when the plain XML is empty.
				String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
				ConfigTrace.Trace("ConfigExpressionModeler", "decoupling is activated, HybridXMLExpression : " + xmlExpressionHybrid);	

				if (this._effExpr == null) {
					IConfigPrivateExpression internalExpr = (IConfigPrivateExpression)this._expression;
					StringList listCfgDico = new StringList();
					ExpressionContext exprContext = internalExpr.getExpressionContext(context);
					if (exprContext != null && exprContext.listDictionaries != null) listCfgDico.addAll(exprContext.listDictionaries);
					this._effExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null);
				}
				
				String finalExpr = cf.updateUsage(context, this._effExpr);
				// Only with restoreExprAttr does the attribute get the real expression; otherwise
				// it holds "<no data>", although updateUsage has still run.
				if(restoreExprAttr) {
					ConfigTrace.Trace("ConfigExpressionModeler",  "saveExpression - Expression : " + finalExpr);
					setAttribute(context,ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION, finalExpr);
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Expression : <no data>");
					setAttribute(context,ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION, "<no data>");
				}									
			}
							
			// Named effectivity usage is updated only for an operation's operand and only when
			// workUnderChangeAction returns true; saves called with a null operand skip it.
			if (null != operand)
			{
				if (workUnderChangeAction(context))
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "A Change Action is set, update the Named Effectivity Usage");
					ChangeConfiguredEntity cce = new ChangeConfiguredEntity(context, this.relationID, operand.getPhysicalid(context), false);
					cce.updateNEUsage(context, true);
				}				
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * The method calling the performOperation to cut an already existing list of criteria
	 */
	@Override
	public void cutOperation(Context context, IConfigOperand changeOperand)	throws Exception 
	{		
		// Same path as addOperation, differing only in the operation type passed.
		performOperation(context, changeOperand,IFilterableExpression.CfgOperationType.Cfg_CUT);
	}

	/**
	 * The method calling the performOperation to add a new criterion to the existing list
	 */
	@Override
	public void addOperation(Context context, IConfigOperand changeOperand)	throws Exception 
	{
		performOperation(context, changeOperand,IFilterableExpression.CfgOperationType.Cfg_ADD);
	}
	
	
	/**
	 * The method performing either a ADD or a CUT operation
	 * @param context
	 * @param changeOperand
	 * @param operationType
	 * @throws Exception
	 */	
	protected void performOperation(Context context, IConfigOperand changeOperand, IFilterableExpression.CfgOperationType operationType) throws Exception
	{   
		// Applies one cut or add to the expression, then either saves it or rolls back and throws.
		// Example: ADD, CFG_ConfiguredOperationFalseAuthorized undefined, applyOperation throws
		// CfgWarningProjectedExpressionIsInvalidated; bProjectedInvalidated becomes true, the
		// invalidated and cut branches fail, and the ADD branch throws
		// CfgWarningProjectedExpressionIsInvalid without saving.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperation");
		boolean bObjectInvalidated 		= false;
		boolean bProjectedInvalidated 	= false;
		

        boolean displayNoticeSameEffectivity = false;
        // True when CFG_ConfiguredOperationFalseAuthorized is not defined; in that case a
        // non-intersecting operation is not rejected and a cut whose projected expression is
        // invalidated is still saved.
        if (null == Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized")) displayNoticeSameEffectivity = true;
        
        // copy of the current expression, restored on failure
        ConfigEffectivityMasterExpressionImpl WaitExpression = null;
        // A snapshot is taken before the operation so it can be restored on rollback; when there
        // is no expression yet the snapshot stays null and a rollback sets _expression back to
        // null.
        IConfigPrivateExpression expr = (IConfigPrivateExpression)this._expression;
        if( null != expr) {
        	WaitExpression = new ConfigEffectivityMasterExpressionImpl(context, this._XSDPath, expr);
        }
        
        // An instance without effectivity gets an empty expression with empty criteria lists,
        // marked as created without effectivity, so the operation has something to apply to.
        if (null == this._expression) {
        	ExpressionCfgData data = new ExpressionCfgData();
            data.listOfOrderedCriteriaUUID              = new ArrayList<String>();
            data.listOfOrderedImpactingCriteria         = new ArrayList<String>();
            data.listOfOrderedCriteriaDictionaries      = new ArrayList<String>();
            
        	this._expression = new ConfigEffectivityMasterExpressionImpl(context, data, this._XSDPath,this._context_modelIds, null);
        	((ConfigEffectivityMasterExpressionImpl)this._expression).setDisplayIdentifiers(this.displayIdentifiers);
        	((ConfigEffectivityMasterExpressionImpl)this._expression).setInstWithoutEff(true);
        }
        
		
        // Every model attached to the change's expression must be in this relationship's model
        // list; a change with no attached models passes this check, while an empty model list here
        // rejects any change that has some.
        if (null == this._context_modelIds) this._context_modelIds = new ArrayList<String>();
 		if (!this._context_modelIds.containsAll(changeOperand.getExpression(context).getAttachedModels(context))) {
 			CfgPartDoesNotAttachChangeModels cfgPartDoesNotAttachChangeModels = new CfgPartDoesNotAttachChangeModels("Not all models are attached by the Filterable");
 			ConfigTrace.TraceOut("ConfigExpressionModeler");
 			throw cfgPartDoesNotAttachChangeModels;
 		}

		IMasterExpression operandExpr = changeOperand.getExpression(context);		
		// Applicability expressions skip the enabled-criteria check; any other expression is
		// checked as a ConfigChange evolution domain.
		if (!(operandExpr instanceof ApplicabilityExpression)) {
			String changeXMLExpression = operandExpr.getExpression(context, TypeXML);
			checkInputXMLForEnabledCriteria(context, new CfgExpressionDomain[] { 
					CfgExpressionDomain.set(changeXMLExpression,CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
					}
				);
		}
        
        // The instance PID and parent reference are set on the expression before applyOperation
        // runs.
        try {
	        ConfigTrace.Trace("ConfigExpressionModeler", "applying the operation on the expression");
	        ((ConfigEffectivityMasterExpressionImpl) this._expression).setInstancePID(this.relationshipPID);
	        ((ConfigEffectivityMasterExpressionImpl) this._expression).setParentReferenceOfInstance(this.parentReference);
	        this._expression.applyOperation(context, operationType, changeOperand);
        } catch (CfgWarningProjectedExpressionIsInvalidated ex) { // if projected form invalid
        	bProjectedInvalidated  = true;
		} catch (CfgExpressionIsInvalidatedException ex0) {
        	 bObjectInvalidated = true;
		} catch (CfgInvalidOperationEffectivitiesDoNotIntersectException ef) {
			// The non-intersection error becomes a ConfigInvalidOperationException with a notice
			// text only when the environment variable is defined; otherwise it is swallowed and
			// the method goes on to save.
			if(!displayNoticeSameEffectivity){
				String simpleMessage = NotificationTools.getNoticeForKey(context, "Effectivity.Notice.ChangeApplicabilityAndEffectivitieDoNotIntersect");
				throw new ConfigInvalidOperationException(simpleMessage);
			}
		}  
		
		
		// The new persistence path keeps no CFF strings; the legacy path recomputes them here so
		// saveExpression can write them.
		if (!restoreOldSave) {
			// We do not do anything as this content is set during save
			ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do");
		} else {
			IConfigPrivateExpression internalExpr = (IConfigPrivateExpression)this._expression;
			StringList listCfgDico = new StringList();
			ExpressionContext exprContext = internalExpr.getExpressionContext(context);
			if (exprContext != null && exprContext.listDictionaries != null)
				listCfgDico.addAll(exprContext.listDictionaries);
			ConfigTrace.Trace("ConfigExpressionModeler", "getting the expression just before saving");
			String xmlExpression = this._expression.getExpression(context, TypeXML);
			ConfigTrace.Trace("ConfigExpressionModeler", "XMLExpression : " + xmlExpression);							
			// Empty ConfigChange XML stores "<no data>" unless restoreExprAttr is set, in which
			// case the current hybrid form is converted to CFF instead.
			if (xmlExpression.length() == 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the expression");
				this._effCFFFormatExpr = new String("<no data>");
				if(restoreExprAttr) {
					String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
					ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this HybridXMLExpression : " + xmlExpressionHybrid);
					this._effExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null);
					this._effCFFFormatExpr = this._effExpr.getActualExpr(context);
				}
			} else {
				this._effExpr = new CFFEffectivityExpression(context, xmlExpression, listCfgDico, null);
				this._effCFFFormatExpr = this._effExpr.getActualExpr(context);
			}
			// The projected expression follows the same rule, using the projected view for the
			// hybrid form.
			String proposedXmlExpression = this._expression.getProjectedExpression(context, TypeXML);
			ConfigTrace.Trace("ConfigExpressionModeler", "XMLProposedExpression : " + proposedXmlExpression);	
			if (proposedXmlExpression.length() == 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the proposed expression");
				this._effCFFFormatProposedExpr = new String("<no data>");
				if(restoreExprAttr) {
					String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, false);
					ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this projected HybridXMLExpression : " + xmlExpressionHybrid);
					this._effCFFFormatProposedExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null).getActualExpr(context);
				} 			
			} else {
				this._effCFFFormatProposedExpr = new CFFEffectivityExpression(context, proposedXmlExpression, listCfgDico, null).getActualExpr(context);
			}
		}		
		
		// An invalidated expression restores the snapshot and throws without saving.
		if (bObjectInvalidated) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			this._expression = WaitExpression;
			throw new ConfigObjectNeedsPhysicalOperation(this);
		}
		else if (bProjectedInvalidated && operationType.equals(IFilterableExpression.CfgOperationType.Cfg_CUT) && !displayNoticeSameEffectivity)
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			String simpleMessage = NotificationTools.getNoticeForKey(context, "Effectivity.Notice.ChangeApplicabilityAndEffectivitieAreEqual");
			this._expression = WaitExpression;
			throw new ConfigInvalidOperationException(simpleMessage);
		}
		else if (bProjectedInvalidated && operationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD))
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgWarningProjectedExpressionIsInvalid(this);
		}
		else  	{
			this.saveExpression(context, changeOperand);
		}   
		ConfigTrace.TraceOut("ConfigExpressionModeler");	
	}	
	
	/**
	 * Adopts the given expression object itself, by assignment, then saves it with a null operand,
	 * so saveExpression updates no named effectivity usage; on the legacy path that update is done
	 * afterwards for every operation in the source expression's stack.
	 */
	@Override
	public void copyExpression(Context context,IFilterableExpression iconfigFilterable) throws Exception
	{				
        ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpression");	        

        if (iconfigFilterable != null) {
        	
        	this._expression =  iconfigFilterable;
			IConfigPrivateExpression internalExpr = (IConfigPrivateExpression)this._expression;

			if (!restoreOldSave) {
				// We do not do anything as this content is set during save
				ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do");
			} else {
				StringList listCfgDico = new StringList();
				ExpressionContext exprContext = internalExpr.getExpressionContext(context);
				if (exprContext != null && exprContext.listDictionaries != null)
					listCfgDico.addAll(exprContext.listDictionaries);
				
				String xmlExpression = this._expression.getExpression(context, TypeXML);
				ConfigTrace.Trace("ConfigExpressionModeler", "XMLExpression : " + xmlExpression);							
				if (xmlExpression.length() == 0)
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the expression");
					_effCFFFormatExpr = new String("<no data>");
					if(restoreExprAttr) {
						String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
						ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this HybridXMLExpression : " + xmlExpressionHybrid);
						_effExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null);
						_effCFFFormatExpr = _effExpr.getActualExpr(context);
					}
				} else {
					_effExpr = new CFFEffectivityExpression(context, xmlExpression, listCfgDico, null);
					_effCFFFormatExpr = _effExpr.getActualExpr(context);
				}
				String proposedXmlExpression = this._expression.getProjectedExpression(context, TypeXML);
				ConfigTrace.Trace("ConfigExpressionModeler", "XMLProposedExpression : " + proposedXmlExpression);	
				if (proposedXmlExpression.length() == 0)
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the proposed expression");
					_effCFFFormatProposedExpr = new String("<no data>");
					if(restoreExprAttr) {
						String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, false);
						ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this projected HybridXMLExpression : " + xmlExpressionHybrid);
						_effCFFFormatProposedExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null).getActualExpr(context);
					} 			
				} else {
					_effCFFFormatProposedExpr = new CFFEffectivityExpression(context, proposedXmlExpression, listCfgDico, null).getActualExpr(context);
				}
			}
		
        	this.saveExpression(context, null);

			if (restoreOldSave) {
				// The operations stack is a list of lists, flattened here so each operation's
				// operand is visited once, in order.
				List<CfgOperation> operations = internalExpr.getSourceOperationsStack(context).stream().flatMap(List::stream).collect(Collectors.toList());
				for (CfgOperation cfgOperation : operations) {
					IConfigOperand changeOperand = cfgOperation.operand;
					if (workUnderChangeAction(context)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "A Change Action is set, update the Named Effectivity Usage");
						ChangeConfiguredEntity cce = new ChangeConfiguredEntity(context, this.relationID, changeOperand.getPhysicalid(context), false);
						cce.updateNEUsage(context, true);
					}
				}
			}
		}                           
				
        ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Casts the input to ConfigEffectivityMasterExpressionImpl, so another implementation throws
	 * ClassCastException. The adopted expression's own binaries are then fed back through
	 * setExpressionCfgData, which updates that same object and saves it.
	 */
	@Override
	public void copyExpressionPCS(Context context,IFilterableExpression iconfigFilterable) throws Exception
	{				
        ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressionPCS");	        

        if (iconfigFilterable != null) {
        	this._expression = (ConfigEffectivityMasterExpressionImpl)iconfigFilterable;
        	ExpressionCfgData inputData = ((IConfigPrivateExpression)this._expression).getBinaries(context);

        	// The finally block resets the flag even when setExpressionCfgData throws, so later
        	// saves write dependencies again.
        	doNotSaveDependencies = true;
        	try {
        		setExpressionCfgData(context, inputData);
        	} finally {
        		doNotSaveDependencies = false;
        	}
        }
                        
				
        ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	
	@Override
	public boolean hasEffectivity(Context context) 
	{ 
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasEffectivity");
		// Reflects the interface flag loaded or set by this object, not a new database query.
		if (_hasEff) {
			ConfigTrace.Trace("ConfigExpressionModeler", "this object has an effectivity");
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "this object does not have an effectivity");
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return _hasEff; 
	}
	
	
	public void updateFromDB(Context context) throws Exception
	{
	
	}     

	
	/**
	 * Replaces the expression with the given domain inputs after checking that their models are
	 * attached and their criteria enabled. It returns true when saved, and false when the
	 * expression rejects the input or a CfgException is thrown.
	 */
	public boolean setExpressions(Context context, CfgExpressionDomain[] exprInputArray) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");	
        boolean setexpressionSuccess = false;
        boolean bObjectInvalidated      = false;
        boolean bProjectedInvalidated   = false;
        
	
    // Created with null data, unlike performOperation, which passes empty criteria lists.
    if (null == this._expression) {
    	
    	ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions creating a new ConfigEffectivityMasterExpressionImpl");
    	this._expression = new ConfigEffectivityMasterExpressionImpl(context, null, this._XSDPath,this._context_modelIds, null);
    	((ConfigEffectivityMasterExpressionImpl)this._expression).setDisplayIdentifiers(this.displayIdentifiers);
    	((ConfigEffectivityMasterExpressionImpl)this._expression).setInstWithoutEff(true);
    }
    
    
    if (null == this._context_modelIds) {
    	ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions _context_modelIds is null, create a new empty list");
    	this._context_modelIds = new ArrayList<String>();
    }
    for(String str:_context_modelIds){
    	ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : " + str);
    }

    // Check that every model used in the input XML is attached to the reference
    for (CfgExpressionDomain exprIn : exprInputArray)   {
    	String in = exprIn.XMLExpression;
    	List<String> modelIn = ConfigurationNavigationServices.getModelPIDsFromXML(context, in, true);
    	if (null == modelIn || modelIn.isEmpty()) {
    		ConfigTrace.TraceOut("ConfigExpressionModeler");
    		throw new Exception("No model retrieved from input XML expression " + in);
    	}
        	for (String mi : modelIn) {
        		ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : " + mi);
        		// A model missing from _context_modelIds is rejected unless one of three listed
        		// class and method pairs is on the current call stack; then the model is attached
        		// on the parent reference, and this object's _context_modelIds list is not updated
        		// here.
        		if (!this._context_modelIds.contains(mi)) {
        			// Authorized only if launched by the decoupled ODT, ConfigurationUtil or emxEffectivityFrameworkBase_mxJPO
        			boolean fromODT = false;
            		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            		
            		// Starts at index 1 to skip the getStackTrace frame itself, and stops
            		// inspecting once a match is found.
            		for (int i = 1; i < ste.length; i++) {
            			if(!fromODT)
                        {
                            StackTraceElement stackElement = ste[i];             	
                            ConfigTrace.Trace("ConfigurationModeler", "iStackElem : " + i + "  stackElement.getClassName() : " + stackElement.getClassName() + "  stackElement.getMethodName() : " + stackElement.getMethodName() );
                            
            		if ((stackElement.getClassName().equals("com.calnera.apps.effectivity.test.CFFConfigNavFilterableSetExpressionDecoupled") && stackElement.getMethodName().equals("SetNoModelAttachedTest"))
                            || (stackElement.getClassName().equals("emxEffectivityFrameworkBase_mxJPO") && stackElement.getMethodName().equals("updateDecoupledEffectivity"))
                            || (stackElement.getClassName().equals("com.calnera.apps.configuration.ConfigurationUtil") && stackElement.getMethodName().equals("setEffectivityExpression"))) {
                                ConfigTrace.Trace("ConfigurationModeler", "The behavior is triggered from the ODT, ConfigurationUtil or emxEffectivityFrameworkBase_mxJPO, it is authorized" );
                                fromODT = true;
                            }
                        }
                    }
            		
            		if (!fromODT) {
    	        		ConfigTrace.Trace("ConfigurationModeler", "Following Model has been found in the input XML expression but is not attached to the Reference : " + mi);
    	        		ConfigTrace.TraceOut("ConfigExpressionModeler");
    	        		throw new Exception("Following Model has been found in the input XML expression but is not attached to the Reference " + mi);
            		}
            		else // Don't block, attach the missing model
            		{
            			ConfigTrace.Trace("ConfigurationModeler", "Special behavior, automatically attach the missing model : " + mi);
            	        List<String> modelToAttachIds = new ArrayList<String>();
            	        modelToAttachIds.add(mi);
            	        this.parentReference.attachModels(context, modelToAttachIds);
            		}
            		
        		} 
    		}
    }
    
    // Runs after all model checks, over every input together.
    this.checkInputXMLForEnabledCriteria(context, exprInputArray);
    
    try {
    	    	
		((ConfigEffectivityMasterExpressionImpl) this._expression).setParentReferenceOfInstance(this.parentReference);
		((ConfigEffectivityMasterExpressionImpl) this._expression).setInstancePID(this.relationshipPID);
		// A false result returns false at once, with nothing saved and no CFF strings recomputed.
		if (this._expression.setExpressions(context, exprInputArray)) {
	
			if (!restoreOldSave) {
				// We do not do anything as this content is set during save
				ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do here");
			} else {
				IConfigPrivateExpression internalExpr = (IConfigPrivateExpression)this._expression;
				StringList listCfgDico = new StringList();
				ExpressionContext exprContext = internalExpr.getExpressionContext(context);
				if (exprContext != null && exprContext.listDictionaries != null)
					listCfgDico.addAll(exprContext.listDictionaries);
				
		        String xmlExpression = this._expression.getExpression(context, TypeXML);
		        ConfigTrace.Trace("ConfigExpressionModeler", "XMLExpression : " + xmlExpression);							
		        if (xmlExpression.length() == 0)
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the expression");
					_effCFFFormatExpr = new String("<no data>");
					if(restoreExprAttr) {
						String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, true, false);
						ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this HybridXMLExpression : " + xmlExpressionHybrid);
						_effExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null);
						_effCFFFormatExpr = _effExpr.getActualExpr(context);
					} 				
				} else {
					_effExpr = new CFFEffectivityExpression(context, xmlExpression, listCfgDico, null);
					_effCFFFormatExpr= this._effExpr.getActualExpr(context);
				}
		        String proposedXmlExpression = this._expression.getProjectedExpression(context, TypeXML);
				ConfigTrace.Trace("ConfigExpressionModeler", "XMLProposedExpression : " + proposedXmlExpression);	
				if (proposedXmlExpression.length() == 0)
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "No data on ConfigChange domain for the proposed expression");
					_effCFFFormatProposedExpr = new String("<no data>");
					if(restoreExprAttr) {
						String xmlExpressionHybrid = this._expression.getExpression(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, TypeXML, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, true, false);
						ConfigTrace.Trace("ConfigExpressionModeler", "Flag is on, got this projected HybridXMLExpression : " + xmlExpressionHybrid);
						_effCFFFormatProposedExpr = new CFFEffectivityExpression(context, xmlExpressionHybrid, listCfgDico, null).getActualExpr(context);
					} 				
				} else {
					_effCFFFormatProposedExpr= new CFFEffectivityExpression(context, proposedXmlExpression, listCfgDico, null).getActualExpr(context);
				}
			}			
			this.saveExpression(context, null);
            setexpressionSuccess = true;
        } else {
        	ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions setExpressions failed on the ConfigEffectivityMasterExpressionImpl");
        	ConfigTrace.TraceOut("ConfigExpressionModeler");
        	return false;
        }
    } catch (CfgException ex1) {
		setexpressionSuccess = false;
    }
    
	if (bObjectInvalidated)
	{
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw new ConfigObjectInvalidatedNeedsPhysicalDeleteException(this);
	}
	else if (bProjectedInvalidated)
	{
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw new CfgWarningProjectedExpressionIsInvalid(this);		
	}
   
	ConfigTrace.TraceOut("ConfigExpressionModeler");
    return setexpressionSuccess;
}


	@Override
	public void deleteExpression(Context context) throws Exception
	{ 
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteExpression");
		// Removes the effectivity data from the relationship and resets _expression and _hasEff.
		this.deleteEffectivity(context); 
		
		ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.deleteExpression is missing some code to reset the expression"); 
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}


	/**
	 * Not relevant for this case, always null
	 * @param context
	 * @return IConfiguredEntity
	 * @throws CfgException
	 */
	@Override
	public IConfiguredEntity getConfiguredOwner(Context context) throws CfgException {
		// Not relevant for this case
		return null;
	}
	
	
	
	/**
	 * This method delete the effectivity on the relationship
	 * @param context
	 * @throws Exception
	 */
	private void deleteEffectivity(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteEffectivity");
        
        // Nothing happens when the relationship has no effectivity.
        if (hasEffectivity(context)) {
			ConfiguredEntity configuredEntity = new ConfiguredEntity(context, this.relationID, false);
			if (!restoreOldSave) {
				ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency");
				// The new path deletes the dependency links; the legacy path removes the usages.
				// The effectivity itself is removed in both cases.
				ConfigERDependencyManager dependencyManager = new ConfigERDependencyManager(this.relationshipPID);				
				dependencyManager.deleteAllDependencies(context);
			} else {
				configuredEntity.removeAllUsages(context);
			}
			configuredEntity.removeEffectivity(context);	
						
			// Cleared so that the next save adds the effectivity interface again and the next
			// operation starts from an empty expression.
			this._expression = null;     
			this._hasEff = false;		
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}  
	
	/**
	 * This method look for CFGChange if there are complete or not.If all are complete the return value is false. 
	 * If one CFG is not complete, the return value is true.  
	 * @param context
	 * @return boolean
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public boolean hasChange(Context context) throws Exception {
		// Returns true as soon as one impacting criterion is a change action that is not complete;
		// false when there is no expression, no impacting criteria, or every change action is
		// complete.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasChange");
		boolean noAffectCFGIsComplete = false;
		
		if (null != this._expression) {
			
			ExpressionCfgData cfgData = ((ConfigEffectivityMasterExpressionImpl) this._expression)
					.getBinaries(context);

			// The loop condition stops at the first incomplete change found.
			for (int i = 0; i < cfgData.listOfOrderedImpactingCriteria.size()
					&& !noAffectCFGIsComplete; i++) {
				// Each criterion's type is selected with its own query, and only ids whose type is
				// a kind of change action are loaded as changes.
				StringList selectables = new StringList();
				selectables.add("type");
				BusinessObjectWithSelectList busList = BusinessObject
						.getSelectBusinessObjectData(
								context,
								new String[] { (String) cfgData.listOfOrderedImpactingCriteria
										.get(i) }, selectables);
				BusinessObjectWithSelectItr cItr = new BusinessObjectWithSelectItr(
						busList);
				if (cItr.next()
						&& ConfigInfraDicoAccess.isKindOfType(context, cItr
								.obj().getSelectData("type"), ConfigDictionaryServices.TYPE_CHANGE_ACTION)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change : " + cfgData.listOfOrderedImpactingCriteria.get(i));
					
					// Uses the factory directly, whereas retrieveChanges reaches it through
					// reflection.
					ChangeActionFactory changeActionFactory = ChangeActionFactory.CreateChangeActionFactory(); 
					
					IChangeAction ccfg = changeActionFactory.retrieveChangeActionFromDatabase(context,(String) cfgData.listOfOrderedImpactingCriteria.get(i));
					if (!ccfg.isComplete(context)) 
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "  the Change is not complete");
						noAffectCFGIsComplete = true;
					}
				}
			}
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "result hasChange : " + noAffectCFGIsComplete);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return noAffectCFGIsComplete;
	}

	public boolean setConfiguration(Context context, IProductConfiguration configurations) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setConfiguration");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw new CfgException(EnumCfgException.ErrorMethodNotImplemented, "The method ConfigFilterableCBPImpl.setConfiguration is not implemented");
	}

	public boolean hasConfiguration(Context context) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasConfiguration");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw new CfgException(EnumCfgException.ErrorMethodNotImplemented, "The method ConfigFilterableCBPImpl.hasConfiguration is not implemented");
	}

	public boolean deleteConfiguration(Context context)throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteConfiguration");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw new CfgException(EnumCfgException.ErrorMethodNotImplemented, "The method ConfigFilterableCBPImpl.deleteConfiguration is not implemented");
	}
	
	@Override
	public ExpressionCfgData getExprData(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExprData");
		ExpressionCfgData exprData = null;
		
		// Returns null when there is no expression; otherwise the binaries come from the
		// expression object.
		if (null != this._expression) {
			ConfigEffectivityMasterExpressionImpl cfgeffEx = (ConfigEffectivityMasterExpressionImpl) this._expression;
			if(null != cfgeffEx) {
				exprData = cfgeffEx.getBinaries(context);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return exprData;
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return exprData;
	}
	
	public void setExpressionCfgData(Context context, ExpressionCfgData exprData ) throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionCfgData");
		ConfigTrace.Trace("ConfigExpressionModeler", "exprData : " + exprData);
		try {
			// The criteria dictionaries list is passed as the model list; it becomes
			// _context_modelIds only when no expression exists yet, otherwise only the binaries
			// are updated.
			this.updateBinaries(context, exprData, exprData.listOfOrderedCriteriaDictionaries); 
			
			StringList impactingChange = new StringList();
            // The impacting criteria are copied into a StringList because retrieveChanges takes
            // one; an empty list sets _context_chg to null.
            for (int i = 0; i < exprData.listOfOrderedImpactingCriteria.size(); i++) {
                  impactingChange.add((String) exprData.listOfOrderedImpactingCriteria.get(i));
            }
            
            // This rebuilds _context_chg after the expression has been created or updated, so an
            // expression created just before received a null change map.
            this.retrieveChanges(context, impactingChange);
            
			this.saveExpression(context, null);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "exception : " + e);
			// Any failure, including a null exprData, is replaced by a CfgException with code
			// ErrorGetSetData; the original exception is only traced.
			throw new CfgException(EnumCfgException.ErrorGetSetData, "error inside setExpressionCfgData");
			
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Boolean form of setExpressionCfgData: returns false instead of throwing, and the cause is
	 * only traced.
	 */
	public boolean setExprData(Context context, ExpressionCfgData exprData) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExprData");
		boolean bReturn = true;
		
		try {
			setExpressionCfgData(context, exprData); 
		} catch (Exception e) {
			bReturn = false;
			ConfigTrace.Trace("ConfigExpressionModeler", "exception : " + e);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return bReturn;
	}
	
	/**
	 * Delegates to the expression, which must be non-null and a
	 * ConfigEffectivityMasterExpressionImpl, or a NullPointerException or ClassCastException is
	 * thrown.
	 */
	@Override
	public void updateExpressionContextData(Context context, ExpressionContext exprContext, IConfigOperand cfgOperand) throws Exception {
		((ConfigEffectivityMasterExpressionImpl) this._expression).updateExpressionContextData(context, exprContext, cfgOperand);
	}

	
}
