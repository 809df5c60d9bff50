/*
 * Represents an xRevision used as a configuration filter. It reads the compiled form and the
 * physical id of the object reached through the isVersionOf relationship, and keeps that id as the
 * associated context PID. Writing changes back is refused. Static mapping is allowed only when the
 * child reference's attached xRevision PID equals that context PID.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class XRevisionCfgFilter extends ConfigurationFilter  {
	
	/**
	 * Only the compiled form is read as an attribute; the context PID comes from a relationship
	 * select.
	 */
	private enum XRevisionAttrType {
		COMPILED_FORM ("Filter Compiled Form");
		
		private String attributeName;
		
		private XRevisionAttrType(String attrName) {
			this.attributeName = attrName;
		}
		public String getAttributeName() {
			return this.attributeName;
		}
	}
	
	protected XRevisionCfgFilter(String physicalId, IConfigurationFilter.ConfigurationFilterType typeCfgFilter) {
		super(physicalId, typeCfgFilter);
	}
	
	public static void enrichSelectForQueryXRevisions(final StringList select) {
		select.add("attribute[" + XRevisionAttrType.COMPILED_FORM.getAttributeName() + "]");
		// enrichConfigurationFilterDataFromBO reads this path select with the same key, so the
		// query must include it.
		select.add("from[isVersionOf].to.physicalid");
	}

	@Override
	protected void doReflectChanges(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "reflectChanges");
		ConfigTrace.Trace("ConfigExpressionModeler", "There is nothing to change for an xRevision as configuration filter");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		// Always throws after tracing, so changes to an xRevision filter are never persisted
		// through this class.
		throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "Error: we cannot change an xRevision attributes through this API");
		
	}

	@Override
	protected void enrichConfigurationFilterDataFromBO(Context context, BusinessObjectWithSelect businessObjectWithSelect)
			throws Exception {
		 ConfigTrace.TraceIn("ConfigExpressionModeler", "enrichConfigurationFilterDataFromBO");

	        String compiledForm = businessObjectWithSelect.getSelectData("attribute[" +  XRevisionAttrType.COMPILED_FORM.getAttributeName() + "]");
	        // Unlike the product configuration, this value is stored without brackets, so no
	        // stripping is done.
	        String associatedModelPID = businessObjectWithSelect.getSelectData("from[isVersionOf].to.physicalid");

	        ConfigTrace.Trace("ConfigExpressionModeler", "xRevision fetched data");
	        ConfigTrace.Trace("ConfigExpressionModeler", "   filter compiled form: " + compiledForm);

	        // Initialize the object data while we are in our class
	        this.setCompiledForm(compiledForm)
	        	.setAssociatedContextPID(associatedModelPID);
	        ConfigTrace.TraceOut("ConfigExpressionModeler");
		
	}

	@Override
	public boolean canBeUsedToDefineStaticMapping(Context context, String childRefPID)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "canBeUsedWithChildRef");
		var factory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
		var childRef = factory.CreateConfiguredEntity(context, childRefPID);
		
		String attachedXGraphPID = childRef.getAttachedxRevision(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "Child Ref's attached XGraph PID: " + attachedXGraphPID);
		ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilter's associated context PID: " + this.getAssociatedContextPID());

		// The null or empty check comes first, so a child with no attached xRevision never
		// matches. Because equals is called on the attached PID, a null context PID gives false.
		if(ConfigUtil.isNotNullAndNotEmpty(attachedXGraphPID) && attachedXGraphPID.equals(this.getAssociatedContextPID())) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return true;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return false;
	}

}
