/*
 * Configuration filter backed by a Model Version record. It reads the compiled form attribute and
 * the physical ID of the model linked to it through the Products relationship. It refuses to
 * persist changes. It permits static mappings only in a context whose attached models include that
 * model.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ModelVersionCfgFilter extends ConfigurationFilter {
	
	/**
	 * Keeps the attribute name in one place, so the select clause and the later read use the
	 * identical key.
	 */
	private enum ModelVersionAttrType {
	    COMPILED_FORM("Filter Compiled Form");

	    private String attributeName;

	    ModelVersionAttrType(String attName) {
	        this.attributeName = attName;
	    }

	    public String getAttributeName(){
	        return attributeName;
	    }
	}

	protected ModelVersionCfgFilter(String physicalID, IConfigurationFilter.ConfigurationFilterType type) {
		super(physicalID, type);
	}

	/**
	 * Adds two selectables to the shared list; enrichConfigurationFilterDataFromBO must read them
	 * back with exactly these strings.
	 */
	public static void enrichSelectForQueryModelVersions(final StringList select) {

		// Select on relationships
		// Backward selectable from Model Version: <relationship>.<type>.<selectable>
		// Here, we want the PID of the Model to which the MV refers
		select.add("attribute[" + ModelVersionAttrType.COMPILED_FORM.getAttributeName() + "]");
		// Follows Products relationships pointing to the Model Version back to the object on their
		// from side and selects its physical ID.
		select.add("to[Products].from.physicalid");
	}

	@Override
	protected void doReflectChanges(final Context context) throws Exception {
		
		ConfigTrace.TraceIn(LOGGER, "doReflectChanges");
		ConfigTrace.Trace(LOGGER,"There is nothing to change for a Model Version as configuration filter");
		ConfigTrace.TraceOut(LOGGER);
		// Always throws ErrorOperationNotAllowed, so reflectChanges on a Model Version fails
		// before any static mapping is notified.
		throw new CfgException (EnumCfgException.ErrorOperationNotAllowed,"Error: we cannot change a Model Version attributes through this API");
	}

	@Override
	protected void enrichConfigurationFilterDataFromBO(final Context context, final BusinessObjectWithSelect boSelected) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "enrichConfigurationFilterDataFromBO");
		
		String compiledForm = boSelected.getSelectData("attribute[" + ModelVersionAttrType.COMPILED_FORM.getAttributeName() + "]");
		String associatedModelPID = boSelected.getSelectData("to[Products].from.physicalid");
		
		ConfigTrace.Trace(LOGGER,"Model Version fetched data");
		ConfigTrace.Trace(LOGGER,"   filter compiled form: " + compiledForm);
		ConfigTrace.Trace(LOGGER,"   associated model PID: " + associatedModelPID);
		
		// The model PID becomes the associated context PID that canBeUsedToDefineStaticMapping
		// compares against.
		this.setCompiledForm(compiledForm)
		    .setAssociatedContextPID(associatedModelPID);
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public boolean canBeUsedToDefineStaticMapping(final Context context, final String ctxPID) throws Exception {
		
		ConfigTrace.TraceIn(LOGGER, "canBeUsedToDefineStaticMapping");
		// Builds the configured entity for the context PID and asks it for its attached model
		// PIDs.
		List<String> listOfAttachedModels = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, ctxPID).getAttachedModels(context);
		
		// Returns true on the first attached model equal to this filter's model. For example,
		// models [A, B] against model B give true, while an empty list or a null associated PID
		// give false.
		for(String modelPID : listOfAttachedModels) {
			if(modelPID.equals(this.getAssociatedContextPID())) {
				ConfigTrace.TraceOut(LOGGER);
				return true;
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return false;
	}

}
