/*
 * Adapts a Model Version business object to the configuration-filter strategy interface. A caller
 * first adds the two selectables from enrichSelectForQueryModelVersions to its query. It then
 * passes each returned object to enrichConfigurationFilterDataFromBO, which copies the compiled
 * form and the linked model's physical id into the shared IConfigurationFilter. Model Versions are
 * read-only here: getFilterExpression yields null, and reflectChanges and
 * deleteConfigurationFilter trace and then throw ErrorOperationNotAllowed.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterStrategy;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ModelVersionAsConfigFilterStrategy implements IConfigurationFilterStrategy {

	private static final String LOGGER = "ConfigExpressionModeler";
	
	private IConfigurationFilter configurationFilter;
	/**
	 * The select key is built as "attribute[<name>]" from this constant both when querying and
	 * when reading, so the two strings stay identical.
	 */
	private enum ModelVersionAttrType {
		COMPILED_FORM("Filter Compiled Form");
		private String attributeName;
		ModelVersionAttrType(String attributeName) {
			this.attributeName = attributeName;
		}
		public String getAttributeName() {
			return this.attributeName;
		}
	}
	
	/**
	 * These two strings must match the keys read in enrichConfigurationFilterDataFromBO, so every
	 * value read there was requested by the query.
	 */
	public static void enrichSelectForQueryModelVersions(StringList select) {
		select.add("attribute[" + ModelVersionAttrType.COMPILED_FORM.getAttributeName() + "]");
		// The model PID comes from the object on the from side of the Products relationship
		// pointing to this version, not from an attribute.
		select.add("to[Products].from.physicalid");
	}
	
	public ModelVersionAsConfigFilterStrategy(IConfigurationFilter configurationFilter) {
		this.configurationFilter = configurationFilter;
	}
	
	@Override
	public void enrichConfigurationFilterDataFromBO(Context ctx, BusinessObjectWithSelect boWithSelect) {
		String methodName = "enrichConfigurationFilterDataFromBO";
		ConfigTrace.TraceIn(LOGGER, methodName);
		
		String compiledForm = boWithSelect.getSelectData("attribute[" + ModelVersionAttrType.COMPILED_FORM.getAttributeName() + "]");
		String associatedModelPID = boWithSelect.getSelectData("to[Products].from.physicalid");
		ConfigTrace.Trace(LOGGER, "Model Version fetched data");
		ConfigTrace.Trace(LOGGER, "   filter compiled form: " + compiledForm);
		ConfigTrace.Trace(LOGGER, "   associated model PID: " + associatedModelPID);
		
		// The values are stored exactly as fetched; unlike the Product Configuration attribute, no
		// brackets are stripped.
		this.configurationFilter.setCompiledForm(compiledForm).setAssociatedModelPID(associatedModelPID);
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public String getFilterExpression(Context ctx) throws Exception {
		String methodName = "getFilterExpression";
		ConfigTrace.TraceIn(LOGGER, methodName);
		ConfigTrace.TraceOut(LOGGER);
		// No expression is computed for a Model Version, so callers always receive null here.
		return null;
	}

	@Override
	public void reflectChanges(Context ctx) throws Exception {
		String methodName = "reflectChanges";
		ConfigTrace.TraceIn(LOGGER, methodName);
		ConfigTrace.Trace(LOGGER, "There is nothing to change for a Model Version as configuration filter");
		ConfigTrace.TraceOut(LOGGER);
		// TraceOut runs before the throw, so the trace stays balanced even though the call fails.
		throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "Error: we cannot change a Model Version attributes through this API");
	}

	@Override
	public void deleteConfigurationFilter(Context ctx) throws Exception {
		String methodName = "deleteConfigurationFilter";
		ConfigTrace.TraceIn(LOGGER, methodName);
		ConfigTrace.Trace(LOGGER, "Error: we cannot delete a Model Version through this API");
		ConfigTrace.TraceOut(LOGGER);
		throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "Error: we cannot delete a Model Version through this API");
	}
	
}
