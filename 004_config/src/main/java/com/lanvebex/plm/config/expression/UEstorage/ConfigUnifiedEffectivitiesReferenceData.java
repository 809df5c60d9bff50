/*
 * Holds the effectivity attributes of one reference object, set through the constructor, plus a
 * mutable set of child instance PIDs and a cached scoped model. The check methods throw
 * CfgException when the reference cannot be configured or is not configured, and checkIfConfigured
 * runs checkIfConfigurable before its own tests. The effectivity kind string is parsed as an
 * integer bit mask, and isCriteriaEnabled maps each criterion to one bit. getEnabledCriteria,
 * hasAnyEnabledCriteria and isConfiguredIntentAsVariant are all built on isCriteriaEnabled.
 * getScopedModel asks the xRevision graph master for its scope and caches the single model it
 * finds.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class ConfigUnifiedEffectivitiesReferenceData {

	/**
	 * Trace channel name passed to every ConfigTrace call; methods that open with TraceIn call
	 * TraceOut before each explicit throw so the trace nesting stays balanced.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";
	
	private String referencePID = null;
	private String referenceType = null;
	private String referenceRevision = null;
	private String referenceName = null;
	/**
	 * Decimal text of a bit mask of enabled criteria; "0" means none, and isCriteriaEnabled treats
	 * null or empty as no bits set.
	 */
	private String referenceEffKind = null;
	/**
	 * Returned by isConfigured and required to be true by checkIfConfigured; display uses it to
	 * choose between the xRevision master and the model list.
	 */
	private boolean referenceHasItfCfgCtxt = false;
	private String referenceUsage = null;
	private String referenceXCAD = null;
	private String referenceChgHist = null;
	private String referenceAuthCtr = null;
	/**
	 * Stored by reference from the constructor, so addAttachedModel also changes the caller's set;
	 * getListOfAttachedModels and display treat null as empty.
	 */
	private Set<String> attachedModels = null;
	private String xRevisionMasterPID = null;
	/**
	 * Filled by getScopedModel and left null until exactly one scoped model is found.
	 */
	private String scopedModel = null;
	/**
	 * Created empty in the constructor, so it is never null.
	 */
	private Set<String> listOfChildrenInstancePIDs = null;
	
	/**
	 * ctx is not read here, which is why copyData can pass null for it.
	 */
	public ConfigUnifiedEffectivitiesReferenceData(Context ctx,
			String referencePID,
			String referenceType,
			String referenceRevision,
			String referenceName,
			String referenceEffKind,
			boolean referenceHasItfCfgCtxt,
			String referenceUsage,
			String referenceXCAD,
			String referenceChgHist,
			String referenceAuthCtr,
			Set<String> attachedModels,
			String xRevisionMasterPID) {
		ConfigTrace.TraceIn(LOGGER,"ConfigUnifiedEffectivitiesReferenceData");
		this.referencePID = referencePID;
		this.referenceType = referenceType;
		this.referenceRevision = referenceRevision;
		this.referenceName = referenceName;
		this.referenceEffKind = referenceEffKind;
		this.referenceHasItfCfgCtxt = referenceHasItfCfgCtxt;
		this.referenceUsage = referenceUsage;
		this.referenceXCAD = referenceXCAD;
		this.referenceChgHist = referenceChgHist;
		this.referenceAuthCtr = referenceAuthCtr;
		this.attachedModels = attachedModels;
		this.xRevisionMasterPID = xRevisionMasterPID;
		this.listOfChildrenInstancePIDs = new HashSet<String>();
		ConfigTrace.TraceOut(LOGGER);
	}
	
	public String getPID() {
		return referencePID;
	}
	
	public String getName() {
		return this.referenceName;
	}
	
	public boolean isConfigured() {
		return this.referenceHasItfCfgCtxt;
	}
	
	public void addAttachedModel(String iModel) {
		this.attachedModels.add(iModel);
	}
	
	public String getxRevisionMasterPID() {
		return this.xRevisionMasterPID;
	}
	
	/**
	 * Returns the live set, so changes made by the caller alter this object's children.
	 */
	public Set<String> getChildrenInstances() {
		return this.listOfChildrenInstancePIDs;
	}
	
	public void addChildInstancePID(String iChildInstancePID) {
		this.listOfChildrenInstancePIDs.add(iChildInstancePID);
	}
	
	public void removeChildInstancePID(String iChildInstancePID) {
		this.listOfChildrenInstancePIDs.remove(iChildInstancePID);
	}
	
	/**
	 * The copy gets new attached-model and child sets, so they can change independently of this
	 * object; the strings are shared because they are immutable, and scopedModel is not copied, so
	 * the copy looks it up again on its first getScopedModel call.
	 */
	public ConfigUnifiedEffectivitiesReferenceData copyData() {
		ConfigUnifiedEffectivitiesReferenceData iCopy = new ConfigUnifiedEffectivitiesReferenceData(null,
				this.referencePID,
				this.referenceType,
				this.referenceRevision,
				this.referenceName,
				this.referenceEffKind,
				this.referenceHasItfCfgCtxt,
				this.referenceUsage,
				this.referenceXCAD,
				this.referenceChgHist,
				this.referenceAuthCtr,
				new HashSet<String>(this.attachedModels),
				this.xRevisionMasterPID);
		// Child PIDs are added after construction because the constructor always starts with an
		// empty set.
		iCopy.listOfChildrenInstancePIDs.addAll(this.listOfChildrenInstancePIDs);
		return iCopy;
	}

	/**
	 * The usage test comes first, so a reference that is both a 3DPart and XCAD reports the 3DPart
	 * error; ctx is not used.
	 */
	public void checkIfConfigurable(Context ctx) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "checkIfConfigurable");
		this.display();
		if ("3DPart".equals(this.referenceUsage)) {
			ConfigTrace.Trace(LOGGER, "The reference : "+this.referencePID+" is a 3DPart which is not configurable");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.Error3DPartReference,
					"The reference : "+this.referencePID+" is a 3DPart which is not configurable");
		}
		// The comparison ignores case, so "true" and "True" are also rejected; a null flag passes.
		if ("TRUE".equalsIgnoreCase(this.referenceXCAD)) {
			ConfigTrace.Trace(LOGGER, "The reference : "+this.referencePID+" is an XCAD reference which is not configurable");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorXCADReference,
					"The reference : "+this.referencePID+" is an XCAD reference which is not configurable");
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Order of failures: not configurable, then no configuration interface, then an effectivity
	 * kind of exactly "0"; a null kind passes.
	 */
	public void checkIfConfigured(Context ctx) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "isConfigured");
		// Catching only to close the trace before rethrowing keeps the original exception type for
		// the caller.
		try {
			checkIfConfigurable(ctx);
		} catch(Exception eConfigurable) {
			ConfigTrace.TraceOut(LOGGER);
			throw eConfigurable;
		}
		if (!this.referenceHasItfCfgCtxt) {
			ConfigTrace.Trace(LOGGER, "The reference : "+this.referencePID+" does not have a model or xRevision graph attached");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorNoModelAttached,
					"The reference : "+this.referencePID+" does not have a model attached");
		}
		if (this.referenceEffKind != null &&
				this.referenceEffKind.equalsIgnoreCase("0")) {
			ConfigTrace.Trace(LOGGER, "The reference : "+this.referencePID+" does not have a criteria enabled");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorNoEnabledCriteria,
					"The reference : "+this.referencePID+" does not have a criteria enabled");
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Example: effectivity kind "65" = 64 + 1, so FEATURES (1 & 65 = 1) and GLOBAL_DATE (64 & 65 =
	 * 64) are enabled, while STATES gives 2 & 65 = 0 and is disabled; no criterion uses bits 4 or
	 * 8.
	 */
	public boolean isCriteriaEnabled(Context ctx, ConfigurationConstants.Criteria iCrit) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "isCriteriaEnabled");
		ConfigTrace.Trace(LOGGER, "criteria : " + iCrit);
		boolean iState = false;
		int iCritToCheck = 0;

		// A null criterion raises a plain Exception, not a CfgException.
		if (null == iCrit) {
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("Input criteria is not defined");

		} else {
			// Bit flag of the criteria inside the effectivity kind
			switch (iCrit) {
			case FEATURES:
				iCritToCheck = 1;
				break;
			case STATES:
				iCritToCheck = 2;
				break;
			case MANUFACTURING_PLANS:
				iCritToCheck = 16;
				break;
			case UNITS:
				iCritToCheck = 32;
				break;
			case GLOBAL_DATE:
				iCritToCheck = 64;
				break;
			case CONTEXTUAL_DATE:
				iCritToCheck = 128;
				break;
			case MILESTONE:
				iCritToCheck = 256;
				break;
			case XREVISIONS:
				iCritToCheck = 512;
				break;
			// Reached by any Criteria constant not listed above.
			default:
				ConfigTrace.TraceOut(LOGGER);
				throw new Exception("Unexpected input criteria : " + iCrit);
			}
		}

		// A null or empty kind gives false, while non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		if (null != this.referenceEffKind && !this.referenceEffKind.isEmpty()) {
			iState = iCritToCheck == (iCritToCheck & Integer.parseInt(this.referenceEffKind));
		}

		ConfigTrace.Trace(LOGGER, "result   : " + iState);
		ConfigTrace.TraceOut(LOGGER);
		return iState;
	}
	
	/**
	 * Calls isCriteriaEnabled once per mapped criterion, parsing the mask each time; the result is
	 * a HashSet, so it has no defined order.
	 */
	public Set<ConfigurationConstants.Criteria> getEnabledCriteria(Context ctx) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getEnabledCriteria");
		Set<ConfigurationConstants.Criteria> iListOfEnabledCriteria = new HashSet<ConfigurationConstants.Criteria>();
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.FEATURES))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.FEATURES);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.STATES))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.STATES);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MANUFACTURING_PLANS))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.MANUFACTURING_PLANS);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.UNITS))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.UNITS);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.GLOBAL_DATE))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.GLOBAL_DATE);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.CONTEXTUAL_DATE))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.CONTEXTUAL_DATE);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MILESTONE))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.MILESTONE);
		if (this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.XREVISIONS))
			iListOfEnabledCriteria.add(ConfigurationConstants.Criteria.XREVISIONS);
		ConfigTrace.Trace(LOGGER, "result   : " + iListOfEnabledCriteria);
		ConfigTrace.TraceOut(LOGGER);
		return iListOfEnabledCriteria;
	}
	
	/**
	 * True when at least one of the eight mapped bits is set in the effectivity kind.
	 */
	public boolean hasAnyEnabledCriteria(Context ctx) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "hasAnyEnabledCriteria");
		boolean isAtLeastOneCriteriaEnabled = !this.getEnabledCriteria(ctx).isEmpty();
		ConfigTrace.Trace(LOGGER, "has any enabled criteria: "+isAtLeastOneCriteriaEnabled);
		ConfigTrace.TraceOut(LOGGER);
		return isAtLeastOneCriteriaEnabled;
	}
	
	/**
	 * With iGetVariant false, only the FEATURES bit is tested; with true, FEATURES must be the
	 * only mapped bit set. For example, "1" gives true and "3" gives false because the STATES bit
	 * is set.
	 */
	public boolean isConfiguredIntentAsVariant(Context ctx, boolean iGetVariant) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "isConfiguredIntentAsVariant");
		boolean iConfIntentVariant = this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.FEATURES);
		if (iGetVariant)
			iConfIntentVariant = iConfIntentVariant &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.STATES) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MANUFACTURING_PLANS) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.UNITS) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.GLOBAL_DATE) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.CONTEXTUAL_DATE) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MILESTONE) &&
				!this.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.XREVISIONS);
		ConfigTrace.TraceOut(LOGGER);
		return iConfIntentVariant;
	}
	
	/**
	 * Returns a new list that callers may change, in the set's iteration order.
	 */
	public List<String> getListOfAttachedModels() {
		List<String> iListOfAttachedModels;
		if (this.attachedModels == null) {
			iListOfAttachedModels = new ArrayList<String>(0);
		} else {
			iListOfAttachedModels = new ArrayList<String>(this.attachedModels);
		}
		return iListOfAttachedModels;
	}
	
	/**
	 * The lookup runs only while the cache is empty and a master PID exists, so calls keep
	 * querying until a model is found. It returns null when there is no master or no scope.
	 */
	public String getScopedModel(Context ctx) throws Exception {
		// There is only one Model allowed as the scope of xRevisionGraph
		if (this.scopedModel == null && this.xRevisionMasterPID != null) {
			Set<String> iSetOfXRevisionMasters = new HashSet<String>();
			iSetOfXRevisionMasters.add(this.xRevisionMasterPID);
			// The query uses a set holding only this master PID, and the result is read back under
			// that same key.
			Map<String, IxRevisionGraphMaster> iMapIdToGraphMaster =
					xRevisionGraphFactory.getIxRevisionGraphFactory(ctx).retrieveGraphMasters(ctx, iSetOfXRevisionMasters);
			if (iMapIdToGraphMaster != null && iMapIdToGraphMaster.size() > 0) {
				IxRevisionGraphMaster iGraphMaster = iMapIdToGraphMaster.get(this.xRevisionMasterPID);
				
				if (iGraphMaster != null) {
					Map<String, String> iScopePIDs = iGraphMaster.getScope(ctx);
					if (iScopePIDs.size() == 0) {
						ConfigTrace.Trace(LOGGER, "No Model scoped to the xRevision graph");
					} else if (iScopePIDs.size() == 1) {
						
						// Exactly one entry exists here, so the loop assigns its key, the model
						// PID; the map values are not read.
						Iterator<String> itModels = iScopePIDs.keySet().iterator();
						while(itModels.hasNext()) this.scopedModel = itModels.next();
						
					} else {
						// scopedModel stays null, so a later call queries again and throws again.
						ConfigTrace.Trace(LOGGER, "Error : multiple Models scoped to the xRevision graph");
						throw new Exception("Error : multiple Models scoped to the xRevision graph");
					}
				}
			}
		}
		return this.scopedModel;
	}
	
	/**
	 * Writes two trace lines: the identity, then the effectivity kind followed by either the
	 * xRevision master, which takes precedence when set, or the list of attached models.
	 */
	public void display() {
		ConfigTrace.Trace(LOGGER, "Reference "+this.referencePID+
				" ("+this.referenceType+") "+this.referenceName+" "+this.referenceRevision);

		String iLine = "effectivity criteria : " + this.referenceEffKind;
		if (this.referenceHasItfCfgCtxt) {
			if (this.xRevisionMasterPID != null) {
				iLine += " with xRevisionMaster : "+this.xRevisionMasterPID;
			} else {

				// Builds "[a,b]" with commas only between entries; a null set gives "[]".
				String iConfiguredModels = "[";
				
				if (this.attachedModels != null) {
					Iterator<String> itModel = this.attachedModels.iterator();
					
					while (itModel.hasNext()) {
						iConfiguredModels += itModel.next();
						if (itModel.hasNext())
							iConfiguredModels += ",";
					}
				}
				
				iConfiguredModels += "]";
				iLine += " with Models attached : "+ iConfiguredModels;
			}
		} else {
			iLine += " without Models attached";
		}
		ConfigTrace.Trace(LOGGER, "   " + iLine);
	}
	
	/**
	 * Writes the same identity line as the first line of display, without the effectivity details.
	 */
	public void displayIdentifier() {
		ConfigTrace.Trace(LOGGER,"Reference "+this.referencePID+
				" ("+this.referenceType+") "+this.referenceName+" "+this.referenceRevision);
	}
	
}
