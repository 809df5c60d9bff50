package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Instances come from IConfiguredEntitiesFactory, built either from a physical ID or from a
 * navigation object. The deprecated static-mapping methods below are superseded by
 * IStaticMappingServices.
 */
public interface IConfiguredEntity {

	/**
	 * Returns an identifier suitable for display to the user.
	 * 
	 * @param id
	 * @return
	 */
	String getDisplayIdentifier(String id);

	/**
	 * Enables the given criterias
	 * 
	 * @param context
	 * @param criterias
	 * @throws Exception
	 */
	HashMap<ConfigurationConstants.Criteria, String> enableCriterias(Context context,
			List<ConfigurationConstants.Criteria> criterias) throws Exception;

	/**
	 * Disables a criteria
	 * 
	 * @param context
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	boolean disableCriteria(Context context, ConfigurationConstants.Criteria criteria) throws Exception;

	/**
	 * Tells if configuration is active on this configured entity
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	boolean isAnyCriteriaEnabled(Context context) throws Exception;

	/**
	 * Tells if configuration is active on this configured entity for the particular
	 * criteria
	 * 
	 * @param context
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	boolean isCriteriaEnabled(Context context, ConfigurationConstants.Criteria criteria) throws Exception;

	/**
	 * Tells if this entity is configured with an evolution intent.
	 * 
	 * @param context
	 * @param forceContextIED
	 * @return
	 * @throws Exception
	 */
	boolean isConfiguredIntentAsEvolution(Context context, boolean forceContextIED) throws Exception;

	/**
	 * Tells if this entity is configured with a variant intent.
	 * 
	 * @param context
	 * @param forceContextTIVValue
	 * @return
	 * @throws Exception
	 */
	boolean isConfiguredIntentAsVariant(Context context, boolean forceContextTIVValue) throws Exception;

	
	/**
	 * Tells if this entity is configured as evolution.
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	boolean isConfiguredAsEvolution(Context context) throws Exception;

	/**
	 * Tells if this entity is configured as variant.
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	boolean isConfiguredAsVariant(Context context) throws Exception;

	/**
	 * Models and model versions are attached, detached and listed through separate method sets.
	 * Changing one set does not show in the other's getter unless the implementation links them.
	 */
	List<String> getAttachedModels(Context context) throws Exception;

	public HashMap<String, String> attachModels(Context context, List<String> modelPIDs) throws Exception;

	public HashMap<String, String> detachModels(Context context, List<String> modelPIDs) throws Exception;

	boolean hasConfigurationContext() throws Exception;

	HashMap<String, String> attachModelVersions(Context context, List<String> modelVersions) throws Exception;

	HashMap<String, String> detachModelVersions(Context context, List<String> modelVersions) throws Exception;

	List<String> getAttachedModelVersions(Context context) throws Exception;

	// BEGIN : xReferential
	// --------------------

	/**
	 * Attaches an xRevision to this entity.
	 * 
	 * @param ctx
	 *            the user context.
	 * @param xRevision
	 *            the xRevision to attach to this entity.
	 * @return the PID of the xRevision attached
	 * @throws Exception
	 *             if the xRevision cannot be attached.
	 */
	String attachxRevision(Context ctx, String xRevision) throws Exception;

	/**
	 * Detaches the xRevision from this entity.
	 * 
	 * @param ctx
	 *            the user context.
	 * @return the xRevision detached.
	 * @throws Exception
	 *             if the xRevision cannot be detached.
	 */
	String detachxRevision(Context ctx) throws Exception;

	/**
	 * Returns the xRevision attached to this configurable entity.
	 * 
	 * @param ctx
	 *            the user context.
	 * @return the xRevision attached to this entity.
	 * @throws Exception
	 *             if the xRevision cannot be retrieved.
	 */
	String getAttachedxRevision(Context ctx) throws Exception;

	boolean isPrimaryReference(Context ctx) throws Exception;

	boolean setAsPrimaryReference(Context ctx) throws Exception;

	/**
	 * Read both fields of the result: each starts as Error and keeps that value unless the
	 * implementation sets it.
	 */
	GraphInformation getGraphStatus(Context ctx) throws Exception;
	
	Map<String, String> getScope(Context ctx) throws Exception ;

	// --------------------
	// END : xReferential

	Map<String, String> getProductConfigurations(Context context, String id) throws Exception;

	List<IProductConfiguration> getListOfProductConfigurations(Context context) throws Exception;

	List<IProductConfiguration> getListOfPredefinedConfigurations(Context context) throws Exception;

	List<IProductConfiguration> getListOfAllConfigurations(Context context) throws Exception;

	public IProductConfiguration createPredefinedConfiguration(Context context, String name, String description,
			ConfigurationConstants.ExpressionView view) throws Exception;

	/**
	 * Takes a configuration object, not a PID, such as one returned by
	 * createPredefinedConfiguration or the list getters.
	 */
	boolean deletePredefinedConfiguration(Context context, IProductConfiguration predefinedConfiguration)
			throws Exception;

	/**
	 * Use IStaticMappingServices instead.
	 * 
	 * @param context
	 * @param physicalId
	 * @param staticConfiguration
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	boolean createStaticMapping(Context context, String physicalId, IProductConfiguration staticConfiguration)
			throws Exception;

	/**
	 * Use IStaticMappingServices instead.
	 * 
	 * @param context
	 * @param configuredEntityPhysicalID
	 * @return
	 */
	@Deprecated
	boolean deleteStaticMapping(Context context, String configuredEntityPhysicalID) throws Exception;
	
	
	HashMap<String, String> getListOfInstancesLeafPID(Context context) throws Exception;

	boolean isConfigurable() throws Exception;

	boolean isUniqueInDB(Context context) throws Exception;

	/**
	 * Three values so that a failed evaluation (ERROR) stays distinct from a plain FALSE.
	 */
	enum CriteriaStatus {
		TRUE, FALSE, ERROR;
	}

	/**
	 * Error is also the value GraphInformation starts with.
	 */
	enum GraphStatus {
		Standalone, Shared, SharedPrimary, Error;
	}

	/**
	 * NotApplicable and None are separate values, and Error is the starting value in
	 * GraphInformation.
	 */
	enum GraphAllocation {
		NotApplicable, None, Partially, Fully, Error;
	}

	/**
	 * Both fields default to Error, so an instance nobody filled in reads as an error rather than
	 * as a valid status.
	 */
	class GraphInformation {
		public GraphStatus graphStatus = GraphStatus.Error;
		public GraphAllocation graphAllocation = GraphAllocation.Error;
	}

	/**
	 * ALREADY_ATTACHED lets a repeated attach be told apart from both a fresh attach and a
	 * failure.
	 */
	enum AttachStatus {
		ATTACHED, ALREADY_ATTACHED, ERROR;
	}

	/**
	 * ALREADY_DETACHED plays the same role for detaching.
	 */
	enum DetachStatus {
		DETACHED, ALREADY_DETACHED, ERROR;
	}

	
	
	/**
	 * 
	 * @return true if this entity represents a model from a AP point of view
	 */
	public boolean isModel() ;
	
	
	/**
	 * 
	 * @return true if this entity is a model element like a Feature, a constraint, maybe rules
	 */
	public boolean isModelElement() ;
	
	/**
	 * A unique (in database)identifier representing the entity
	 * 
	 * @return an identifier that can be null or empty as long as the AP is aware
	 * of it.
	 */
	public String getID() ;
	
	/**
	 * A technical identifier
	 * 
	 * @return an identifier that can be null or empty as long as the AP is aware
	 * of it.
	 */
	public String getPhysicalID() ;

	/**
	 * 
	 * A human reading name
	 * @return a name that can be null or empty as long as the AP is aware
	 * of it.
	 */
	public String getName() ;

	/**
	 * return the type of structure where this entity is used
	 * @return
	 */
	public StructureType getStructureType() ;
	
	/**
	 * Tells if this entity has a configuration revision.
	 *
	 * @param ctx
	 * @return
	 */
	public boolean hasConfigurationRevision(Context ctx) throws Exception;

	public boolean isChangeValidationEnabled(Context ctx) throws Exception;

	public String getType();
	
	public boolean isConfigurationFeature();
	
	/**
	 * Types of structure an entity can be used in.
	 */
	public enum StructureType {
		/**
		 * NavigateOnERStructures and NavigateOnIRPCStructures in IConfiguredEntityNavigation refer
		 * to these same two kinds.
		 */
		IRPC, ER
	}

	
}
