/*
 * Loads configuration filters of several kinds from the database by physical ID, builds the
 * matching subclass for each record and keeps the set of static mappings that reference the
 * filter. Loading runs one batched select. Each subclass adds its own columns to the clause list
 * and later reads those columns back from its row. reflectChanges first persists through the
 * subclass hook. It then loads the static mappings if none are held, throws if any instance
 * carrying them has frozen criteria in its effectivities, and otherwise pushes the current
 * compiled form to each mapping. The mapping set is shared state, filled by loadStaticMappings or
 * by subscribe and unsubscribe calls.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Abstract base for every filter kind. Subclasses supply the two hooks
 * enrichConfigurationFilterDataFromBO and doReflectChanges, and the interface check
 * canBeUsedToDefineStaticMapping.
 */
public abstract class ConfigurationFilter implements IConfigurationFilter, IPrivateConfigurationFilter {

	/**
	 * Trace channel name passed to every ConfigTrace call in this class and its subclasses.
	 */
	protected static final String LOGGER = "ConfigExpressionModeler";
	
	private IConfigurationFilter.ConfigurationFilterType type;
	private String name;
	private String physicalID;
	private String majorID;
	private String logicalID;
	private String updateStamp;
	/**
	 * Set by the subclass while loading, or by a caller before reflectChanges; it is the value
	 * handed to each static mapping on notification.
	 */
	private String compiledForm;
	private String expressionBinary;
	private List<String> selectedCriteria;
	private String associatedContextPID;
	/**
	 * Created empty in the constructor and never reassigned, so it is never null;
	 * loadStaticMappings clears it and refills it.
	 */
	private Set<IStaticMapping> staticMappings;
	
	/**
	 * Maps the type read from the database to its concrete subclass; any other type value raises
	 * CfgException with ErrorInputParameter.
	 */
	private static ConfigurationFilter instantiate(String physicalID, IConfigurationFilter.ConfigurationFilterType type) throws CfgException {

		ConfigurationFilter instance=null;
		
		switch (type) {
		case PREDEFINED_FILTER:
			instance = new VPMCfgConfigurationFilterCfgFilter(physicalID, type);
			break;
		case PRODUCT_CONFIGURATION:
			instance = new ProductConfigurationCfgFilter(physicalID, type);
			break;
		case MODEL_VERSION:
			instance = new ModelVersionCfgFilter(physicalID, type);
			break;
		case XREVISION:
			instance = new XRevisionCfgFilter(physicalID, type);
			break;
		default:
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Unknown implementation for the configuration filter type " + type);
		}
		
		return instance;
	}
	
	/**
	 * Every strategy appends to the same list, so one query fetches the columns of every filter
	 * kind and each row carries all of them; a new filter kind needs an entry here as well as in
	 * instantiate.
	 */
	private static void enrichSelectClausesWithStrategies(final StringList select) {
		ProductConfigurationCfgFilter.enrichSelectForQueryProductConfs(select);
		VPMCfgConfigurationFilterCfgFilter.enrichSelectForVPMCfgConfigurations(select);
		ModelVersionCfgFilter.enrichSelectForQueryModelVersions(select);
		XRevisionCfgFilter.enrichSelectForQueryXRevisions(select);
	}
	
	/**
	 * Single-PID load goes through the batched query with a one-element set and takes the entry
	 * keyed by that PID; preloading fills the mapping set before the filter is returned.
	 */
	public static IConfigurationFilter load(final Context context, final String pid, final boolean preloadStaticMappings) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "load");
		
		ConfigurationFilter configurationFilter=null;
		
		try {
			Map<String, ConfigurationFilter> conFilterMap = queryConfigurationFilters(context, Set.of(pid));
			configurationFilter = conFilterMap.get(pid);
			
			//Preload static mappings if needed
			if(preloadStaticMappings) {
				ConfigTrace.TraceIn(LOGGER, "Calling load static map");
				configurationFilter.loadStaticMappings(context);
				ConfigTrace.TraceOut(LOGGER);
			}
		}
		catch(Exception e) {
			// Closes the trace level opened above before rethrowing, so trace entries stay paired
			// on failure.
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return configurationFilter;
	}
	
	/**
	 * Copies entries into a map typed by the interface, because a Map of ConfigurationFilter
	 * values cannot be returned as a Map of IConfigurationFilter values; keys are the physical IDs
	 * read back from each row.
	 */
	public static Map<String, IConfigurationFilter> load(final Context context, final Set<String> pids) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "load");
		Map<String, IConfigurationFilter> filtersToReturn = new HashMap<String, IConfigurationFilter>();
		try {
			Map<String, ConfigurationFilter> cFilters = queryConfigurationFilters(context, pids);
			for (Map.Entry<String, ConfigurationFilter> cFilter: cFilters.entrySet()) {
				filtersToReturn.put (cFilter.getKey(), cFilter.getValue());
			}
		}
		catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return filtersToReturn;
	}
	
	/**
	 * Fetches all PIDs in one database call, then builds one filter object per returned row, keyed
	 * by that row's physicalid.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, ConfigurationFilter> queryConfigurationFilters(final Context context, final Set<String> pids) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "queryConfigurationFilters");
		
		BusinessObjectWithSelectList boSelectList = null;
		
		StringList physicalIDList = StringList.create(pids);

		// These six columns are the common fields read for every filter kind in the loop below.
		StringList select = new StringList();
		select.add("name");
		select.add("type");
		select.add("physicalid");
		select.add("majorid");
		select.add("logicalid");
		select.add("updatestamp");
		
		enrichSelectClausesWithStrategies(select);
		
		ConfigTrace.Trace(LOGGER, "Querying the Configuration Filter PIDs: " + pids.toString());
		
		//The list of input PIDs is supposed valid
		try {
			// A MatrixException here is reported as CfgException ErrorInputParameter, so one
			// unknown PID fails the whole batch rather than being skipped.
			boSelectList = BusinessObject.getSelectBusinessObjectData(context, physicalIDList, select, false);
		} catch (MatrixException e) {
			ConfigTrace.Trace(LOGGER, "Matrix error: " + e.getMessage());
			ConfigTrace.Trace(LOGGER, "There is at least one unknown Configuration Filter in the PID list");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "There is at least one unknown Configuration Filter in the PID list");
		}



		BusinessObjectWithSelect boSelected = null;

		String filterName = null;
		String physicalId = null;
		String majorId = null;
		String logicalId = null;
		String updateStamp = null;
		
		IConfigurationFilter.ConfigurationFilterType type = null;
		
		ConfigurationFilter rdcn = null;
	
		Map<String, ConfigurationFilter> filterMap = new HashMap<String, ConfigurationFilter>();
		
		for(Iterator<BusinessObjectWithSelect> itr = boSelectList.iterator(); itr.hasNext();) {

			boSelected = itr.next();

			// The type column decides which subclass instantiate builds for this row.
			type = IConfigurationFilter.ConfigurationFilterType.of(boSelected.getSelectData("type"));
			physicalId = boSelected.getSelectData("physicalid");
			majorId = boSelected.getSelectData("majorid");
			logicalId = boSelected.getSelectData("logicalid");
			updateStamp = boSelected.getSelectData("updatestamp");
			filterName = boSelected.getSelectData("name");

			ConfigTrace.Trace(LOGGER, "The Configuration Filter has been loaded, PID: " + physicalId  + ", type is: " + type);
			
			rdcn = instantiate(physicalId, type);

			// The private setters return this so the common fields can be set in one chain before
			// the subclass reads its own columns.
			rdcn.setMajorID(majorId)
			    .setLogicalID(logicalId)
			    .setUpdateStamp(updateStamp)
			    .setName(filterName);
			// Runs after the common fields are set, so subclass code can rely on them while
			// reading its own columns.
			rdcn.enrichConfigurationFilterDataFromBO(context, boSelected);
			
			filterMap.put(physicalId, rdcn);
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return filterMap;
	}
	
	//Sub-classes behavior
	protected abstract void enrichConfigurationFilterDataFromBO(final Context context, final BusinessObjectWithSelect boSelected) throws Exception;
	/**
	 * Persists subclass-specific changes; called by reflectChanges while the user agent context is
	 * open and before static mappings are notified.
	 */
	protected abstract void doReflectChanges(final Context context) throws Exception;
	//End of sub-classes specific behavior
	
	protected ConfigurationFilter(String physicalID, IConfigurationFilter.ConfigurationFilterType type) {
		this.physicalID = physicalID;
		this.type = type;
		// Empty at construction; notifyCompiledFormChanged treats empty as "not loaded yet" and
		// loads on demand.
		this.staticMappings = new HashSet<IStaticMapping>();
	}
	
	public String getName() { return name; }
	
	private ConfigurationFilter setName(String name) {
		this.name = name;
		return this;
	}
	
    public ConfigurationFilterType getType() { return this.type; }
	
    public String getPhysicalID() { return this.physicalID; }

	public String getCompiledForm() { return this.compiledForm; }
	
	/**
	 * Only updates the field; nothing reaches the database or the static mappings until
	 * reflectChanges is called.
	 */
	public ConfigurationFilter setCompiledForm(String compiledForm) {
		ConfigTrace.TraceIn(LOGGER, "setCompiledForm");
		this.compiledForm = compiledForm;
		ConfigTrace.TraceOut(LOGGER);
		return this;
	}
	
    public String getMajorID() { return this.majorID; }
	
	private ConfigurationFilter setMajorID(String majorID) {
		this.majorID = majorID;
		return this;
	}
	
    public String getLogicalID() { return this.logicalID; }

	private ConfigurationFilter setLogicalID(String logicalID) {
		this.logicalID = logicalID;
		return this;
	}
	
    public String getUpdateStamp() { return this.updateStamp; }
	
	private ConfigurationFilter setUpdateStamp(String updateStamp) {
		this.updateStamp = updateStamp;
		return this;
	}

    public String getAssociatedContextPID() { return this.associatedContextPID; }
	
	public ConfigurationFilter setAssociatedContextPID(String associatedContextPID) {
		this.associatedContextPID = associatedContextPID;
		return this;
	}
	
	public ConfigurationFilter setExpressionBinary(final String expressionBinary) {
		this.expressionBinary = expressionBinary;
		return this;
	}
	
	public String getExpressionBinary() {
		return this.expressionBinary;
	}
	
	public ConfigurationFilter setSelectedCriteria(List<String> selectedCriteria) {
	    this.selectedCriteria = selectedCriteria;
	    return this;
	}
	
	public List<String> getSelectedCriteria() { return this.selectedCriteria;}

	/**
	 * Returns the field itself, so additions or removals made by a caller change this filter's
	 * state.
	 */
	public Set<IStaticMapping> getStaticMappings() { return staticMappings;	}

    public ConfigurationConstants.ExpressionView getApplyingView() throws Exception {

    	ConfigTrace.TraceIn(LOGGER, "getApplyingView");
    	
    	// Asks the filtering services for the view of the current compiled form and converts that
    	// result to an ExpressionView.
    	ConfigurationConstants.ExpressionView ev = ConfigurationConstants.ExpressionView.of(ConfigServicesToolbox.getFilteringServices(null).getFilterView(this.getCompiledForm()));
    	
    	ConfigTrace.Trace(LOGGER, "View: " + ev.name());
    	ConfigTrace.TraceOut(LOGGER);
    	
    	return ev;
    }

    public void reflectChanges(final Context context) throws Exception {
 
	   ConfigTrace.TraceIn(LOGGER, "reflectChanges");
	   
	   // The try-with-resources keeps the user agent context open while the hook and the
	   // notification run, and closes it on exit, including on exceptions.
	   try(final ConfigContextUtil ctxUser = ConfigContextUtil.switchToUserAgent(context)) {
		   ConfigTrace.Trace(LOGGER, "Reflecting the changes in the DB...");
		   // Persistence runs first, so the frozen-instance check in notifyCompiledFormChanged
		   // happens after the subclass hook has run.
		   this.doReflectChanges(context);
		   try {
			   ConfigTrace.Trace(LOGGER, "Notifying the Static Mappings...");
			   notifyCompiledFormChanged(context);
		   }
		   catch(Exception e) {
			   ConfigTrace.TraceOut(LOGGER);
			   throw e;
		   }
		}
	   
	   ConfigTrace.TraceOut(LOGGER);
   }
	
   /**
    * Loads mappings if none are held, checks the instances that carry them for frozen criteria,
    * then calls each mapping with the current compiled form.
    */
   private void notifyCompiledFormChanged(final Context context) throws Exception {
	   ConfigTrace.TraceIn(LOGGER, "notifyCompiledFormChanged");
	   
	   // A filter with no mappings gets an empty set back, so every call repeats this database
	   // query.
	   if(staticMappings.isEmpty()) this.loadStaticMappings(context);
	   ConfigTrace.Trace(LOGGER, "The compiled form change of this Configuration Filter will be reflected on " + staticMappings.size() + " Static Mappings");
	   try {
		   /* The update is refused if any instance carrying one of the static mappings
		    * has frozen criteria in its effectivities.
		    */
		   if(!staticMappings.isEmpty()) {
	               ConfigTrace.Trace(LOGGER, "Checking for impacted instances that would be frozen");

			   ConfigTrace.TraceIn("CONFIG_ODT", "Calling createListFilterables");
	           // Builds one filterables list from the instance PID of each mapping, so a single
	           // call checks all impacted instances.
	           IConfigNavListOfFilterables filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, this.staticMappings.stream()
	        		   .map(s -> s.getInstancePID())
	        		   .collect(Collectors.toList()));
			   ConfigTrace.TraceOut("CONFIG_ODT");
			   
			   ConfigTrace.TraceIn("CONFIG_ODT", "Calling isFrozen");
			   boolean hasAnyFrozenCriteriaPresenceInEffectivities = filterables.hasAnyFrozenCriteriaPresenceInEffectivities(context);
			   ConfigTrace.TraceOut("CONFIG_ODT");
			   
			   if(hasAnyFrozenCriteriaPresenceInEffectivities) {
				   //Impossible to update the configuration filter, it is used in a static mapping carried by a frozen instance
				   String errMsg =ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
			               "StaticMapping.Error.FrozenInstanceCantUpdatePC", "Impossible to update the Product Configuration because it is used in static mappings carried by frozen instances");
				   ConfigTrace.Trace(LOGGER, "Configuration filter PID: " + this.physicalID);
				   ConfigTrace.Trace(LOGGER, errMsg);
				   // Throwing here stops the loop below, so no mapping receives the new compiled
				   // form.
				   throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantUpdatePCUsedByStaticMapping, errMsg);
			   }
		   }
		   
		   ConfigTrace.TraceIn(LOGGER, "calling onConfigFilterCompiledFormChanged for all impacted Static Mappings");
		   /*
		    * Notifying each static mapping of the new compiled form
		    */
		   for(IStaticMapping staticMapping: staticMappings) {
			   staticMapping.onConfigFilterCompiledFormChanged(context, this.compiledForm);
		   }
	 	   ConfigTrace.TraceOut(LOGGER);
	   }
	   catch(Exception e) {
		   ConfigTrace.TraceOut(LOGGER);
		   throw e;
	   }
	   
	   ConfigTrace.TraceOut(LOGGER);
   }
    
   public void loadStaticMappings(final Context context) throws Exception {
	   
	   ConfigTrace.TraceIn(LOGGER, "loadStaticMappings");
	   //Let's be clean
	   this.staticMappings.clear();
	   
	   //Static mappings are built on criteria among which we find the configuration filter
	   //Static mappings have an "Owner" back link to retrieve the list of instances using the filter
	   PathQuery query = new PathQuery();

	   // Searches every vault for SelectedConfigurationFilter paths ending with this filter's
	   // physical ID; each path's owner is an instance carrying a static mapping.
	   query.setVaultPattern("*");
	   query.setPathType("SelectedConfigurationFilter");
	   query.setCriterion(PathQuery.QueryKind.ENDS_WITH_ANY, Arrays.asList(this.physicalID));

	   StringList select = new StringList();
	   select.add("owner.physicalid");
	   
	   PathQueryIterator iterator=null;
	   PathWithSelect pth = null;
	   // A set, so an instance reached through several paths is loaded only once.
	   Set<String> instancePIDsToLoad = new HashSet<String>();
	   String instancePID = null;

	   try {
		  iterator = query.getIterator(
			         context,
				     select,
				     (short) 512,
				     null,
				     false);

		  while(iterator.hasNext()) {
			  pth = iterator.next();
			  instancePID = pth.getSelectData("owner.physicalid");
			  instancePIDsToLoad.add(instancePID);
			  ConfigTrace.Trace(LOGGER, "Found a Static Mapping on the instance PID: " + instancePID);
		  }
	   }
	   catch(Exception e) {
		   ConfigTrace.Trace(LOGGER, e.getMessage());
		   ConfigTrace.TraceOut(LOGGER);
		   throw e;
	   }
	   finally {
		  // Runs whether iteration succeeds or fails, so the iterator is always closed once it has
		  // been opened.
		  if(iterator != null) iterator.close();
	   }
	   
	   //Finding Static Mappings carrying the instance
	   ConfigTrace.Trace(LOGGER, "Loading " + instancePIDsToLoad.size() + " Static Mappings using this Configuration Filter...");
	   // The services return one Optional per instance PID; only present mappings are subscribed
	   // below, and empty ones are skipped.
	   Map<String, Optional<IStaticMapping>> staticMap = StaticMappingServicesFactory.getStaticMappingServices().loadStaticMappings(context, instancePIDsToLoad, this);

	   for(Optional<IStaticMapping> staticOption: staticMap.values()) {
		   staticOption.ifPresent(i -> this.subscribeStaticMapping(i));
	   }
	   
	   ConfigTrace.TraceOut(LOGGER);
   }
   
    /**
     * HashSet.add keeps an existing equal element, so removing first makes the new object replace
     * an equal one already held.
     */
    @Override
	public void subscribeStaticMapping(final IStaticMapping iStaticMap) {
		staticMappings.remove(iStaticMap);
		staticMappings.add(iStaticMap);
	}
	
    @Override
	public void unsubscribeStaticMapping(final IStaticMapping iStaticMap) {
		ConfigTrace.TraceIn(LOGGER, "unsubscribeStaticMapping");
		// Removing a mapping that is not held leaves the set unchanged and logs false.
		boolean removeSuccess = staticMappings.remove(iStaticMap);
		ConfigTrace.Trace(LOGGER, "Remove success: " + removeSuccess);
		ConfigTrace.Trace(LOGGER, "Static Mappings remaning: " + staticMappings.size());
		ConfigTrace.TraceOut(LOGGER);
	}
}
