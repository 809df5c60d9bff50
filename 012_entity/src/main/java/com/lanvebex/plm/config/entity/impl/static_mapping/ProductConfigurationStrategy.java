/*
 * Maps a Product Configuration business object to and from an IConfigurationFilter and turns it
 * into an XML filter expression. enrichSelectForQueryProductConfs adds four attribute selectables,
 * and enrichConfigurationFilterDataFromBO reads them back, strips the square brackets the stored
 * values carry and fills the filter. getFilterExpression builds an expression context from the
 * associated model and an ExpressionCfgData from the filter's binary, compiled form and criteria.
 * It then asks the expression services for exactly one XML string. reflectChanges writes the
 * filter's values back in the same bracketed format, and deletion is refused.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterStrategy;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ProductConfigurationStrategy implements IConfigurationFilterStrategy {

	private static final String LOGGER = "ConfigExpressionModeler";
	
	private IConfigurationFilter configurationFilter;
	/**
	 * Each constant holds a stored attribute name; as read below, "Filter Ordered Criteria"
	 * carries the associated model PID and "Filter Ordered Criteria Dictionary" the bracketed list
	 * of selected criterion PIDs.
	 */
	private enum ProductConfigurationAttrType {
		COMPILED_FORM("Filter Compiled Form"),
		ASSOCIATED_MODEL("Filter Ordered Criteria"),
		EXPR_BINARY("Filter Expression Binary"),
		SELECTED_CRITERIA("Filter Ordered Criteria Dictionary");
		private String attributeName;
		ProductConfigurationAttrType(String attributeName) {
			this.attributeName = attributeName;
		}
		public String getAttributeName() {
			return this.attributeName;
		}
	}
	
	/**
	 * Every key added here is read back verbatim in enrichConfigurationFilterDataFromBO, so the
	 * names must stay in step with the constants.
	 */
	public static void enrichSelectForQueryProductConfs(StringList select) {
		select.add("attribute[" + ProductConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName() + "]");
	}
	
	public ProductConfigurationStrategy(IConfigurationFilter configurationFilter) {
		this.configurationFilter = configurationFilter;
	}
	
	@Override
	public void enrichConfigurationFilterDataFromBO(Context ctx, BusinessObjectWithSelect boWithSelect) {
		String methodName = "enrichConfigurationFilterDataFromBO";
		ConfigTrace.TraceIn(LOGGER, methodName);
		
		String compiledForm = boWithSelect.getSelectData("attribute[" + ProductConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
		String associatedModelPID = boWithSelect.getSelectData("attribute[" + ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName() + "]");
		String expressionBinary = boWithSelect.getSelectData("attribute[" + ProductConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
		String selectedCriteria = boWithSelect.getSelectData("attribute[" + ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName() + "]");
		ConfigTrace.Trace(LOGGER, "Product Conf fetched data");
		ConfigTrace.Trace(LOGGER, "   compiled form: " + compiledForm);
		ConfigTrace.Trace(LOGGER, "   expression bin: " + expressionBinary);
		ConfigTrace.Trace(LOGGER, "   selected criteria: " + selectedCriteria);
		ConfigTrace.Trace(LOGGER, "   associated model PID: " + associatedModelPID);
		
		// The first and last characters are dropped whatever they are, e.g. "[abc]" becomes "abc";
		// the value must therefore be at least two characters long.
		if(ConfigUtil.isNotNullAndNotEmpty(associatedModelPID)) {
			// Read attribute is "[programAMPID]" and the result should be "programAMPID"
			associatedModelPID = associatedModelPID.substring(1, associatedModelPID.length() - 1);
		}
		// Compiled form and binary are passed through unchanged, even when null or empty.
		this.configurationFilter.setCompiledForm(compiledForm).setAssociatedModelPID(associatedModelPID)
				.setExpressionBinary(expressionBinary);
		// The criteria list is only replaced when the attribute is non-empty; otherwise the filter
		// keeps whatever list it already had.
		this.setSelectedCriteria(selectedCriteria);
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Parses the bracketed list written by reflectChanges: "[p1, p2]" loses its brackets to give
	 * "p1, p2". Because StringTokenizer treats comma and space each as a delimiter and skips empty
	 * tokens, this yields p1 and p2.
	 */
	private void setSelectedCriteria(String selectedCriteriaDictionariesPIDs) {
		if(ConfigUtil.isNotNullAndNotEmpty(selectedCriteriaDictionariesPIDs)) {
			List<String> setPIDs = new ArrayList<>();
			//remove brackets
			String bracketFreeSetPIDs = selectedCriteriaDictionariesPIDs.substring(1, selectedCriteriaDictionariesPIDs.length() - 1);
			StringTokenizer st = new StringTokenizer(bracketFreeSetPIDs, ", ");
			while(st.hasMoreTokens()) {
				String pid = st.nextToken();
				ConfigTrace.Trace(LOGGER, "Found a criterion PID: " + pid);
				setPIDs.add(pid);
			}
			// A stored "[]" produces an empty list, which still replaces the filter's current
			// selection.
			this.configurationFilter.setSelectedCriteria(setPIDs);
		}
	}

	@Override
	public String getFilterExpression(Context ctx) throws Exception {
		String methodName = "getFilterExpression";
		ConfigTrace.TraceIn(LOGGER, methodName);
		String filterExpression;
		try {
			String associatedModelPID = this.configurationFilter.getAssociatedModelPID();
			// Without a model PID no expression context can be built, so null is returned before
			// any service is created.
			if(ConfigUtil.isNullOrEmpty(associatedModelPID)) {
				ConfigTrace.Trace(LOGGER, "The Model criteria is null, the filter expression is null");
				ConfigTrace.TraceOut(LOGGER);
				return null;
			}
			ConfigDictionaryServices dicoServices = new ConfigDictionaryServices();
			// Caching is turned on for this fresh instance only; nothing is shared across calls
			// through this object.
			dicoServices.useCache(true);
			// Generate expression context (input for ConfigurationEngine)
			IConfigExpressionServices.ExpressionContext ec = dicoServices.generateExpressionContextFromModels(ctx, Arrays.asList(associatedModelPID));
			// Generate expression cfg data (compiled form, binary etc)
			IConfigExpressionServices.ExpressionCfgData expCfgData = this.generateExpressionData(ctx);
			// Null here means the filter has no binary definition, which generateExpressionData
			// treats as "no expression".
			if(expCfgData == null) {
				ConfigTrace.Trace(LOGGER, "The expression data is null, the filter expression is null");
				ConfigTrace.TraceOut(LOGGER);
				return null;
			}
			// Use Engine to generate an XML expression, based on the generated context and data for the Configuration Filter (e.g. product configuration)
			String[] filterXMLExpression = ConfigServicesToolbox.getExpressionServices(ctx, ConfigExpressionXMLServices.getXSDPath(ctx), true)
					.getXMLExpressionForFilter(ec, new IConfigExpressionServices.ExpressionCfgData[] {expCfgData}, true);
			// Exactly one ExpressionCfgData is passed in, so exactly one result is expected; any
			// other length is reported as ErrorConfigEngineOutput.
			if(null == filterXMLExpression || 1 != filterXMLExpression.length) {
				throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Retrieved a not expected array length for the computed XML effectivity expression");
			}
			if(null == filterXMLExpression[0]) {
				throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Retrieved a null XML expression for effectivity");
			}
			filterExpression = filterXMLExpression[0];
		} catch (Exception ex) {
			// The failure is traced and the trace closed, then the same exception is rethrown so
			// callers see its original type and message.
			ConfigTrace.Trace(LOGGER, ex.getMessage());
			ConfigTrace.TraceOut(LOGGER);
			throw ex; 
		}
		
		ConfigTrace.Trace(LOGGER, "filterExpression: " + filterExpression);
		ConfigTrace.TraceOut(LOGGER);
		return filterExpression;
	}
	
	/**
	 * Builds the engine input from the filter's current state. It returns null when the binary
	 * definition is empty, even if a compiled form is present.
	 */
	private IConfigExpressionServices.ExpressionCfgData generateExpressionData(Context ctx) throws Exception {
		String methodName = "generateExpressionData";
		ConfigTrace.TraceIn(LOGGER, methodName);
		
		IConfigExpressionServices.ExpressionCfgData exprData = new IConfigExpressionServices.ExpressionCfgData();
		// Generate the set of model PIDs
		exprData.setOfConfiguredOwnerAttachedDictionaries = new HashSet<String>();
		// The owner dictionary set holds only the associated model PID, the same PID used to build
		// the expression context.
		exprData.setOfConfiguredOwnerAttachedDictionaries.add(this.configurationFilter.getAssociatedModelPID());
		exprData.exprDefinition = this.configurationFilter.getExpressionBinary();
		exprData.exprCompiledForm = this.configurationFilter.getCompiledForm();
		if(ConfigUtil.isNullOrEmpty(exprData.exprDefinition)) {
			// Note: the test is done on the binary *definition*
			ConfigTrace.Trace(LOGGER, "The binary expression is empty");
			ConfigTrace.TraceOut(LOGGER);
			return null;
		}
		// The ordered list of UUID of selected criteria (taken from the product configuration)
		exprData.listOfOrderedCriteriaDictionaries.add(this.configurationFilter.getAssociatedModelPID());
		// The criterion PIDs are appended in the order parsed from the stored attribute; the model
		// PID is the single dictionary entry beside them.
		exprData.listOfOrderedCriteriaUUID.addAll(this.configurationFilter.getSelectedCriteria());
		
		ConfigTrace.TraceOut(LOGGER);
		return exprData;
	}

	@Override
	public void reflectChanges(Context ctx) throws Exception {
		String methodName = "reflectChanges";
		ConfigTrace.TraceIn(LOGGER, methodName);
		
		// The object is opened by the filter's physical id; no existence check is made before
		// writing.
		BusinessObject bo = new BusinessObject(this.configurationFilter.getPhysicalID());
		AttributeList attrList = new AttributeList();
		AttributeType compiledFormType = new AttributeType(ProductConfigurationAttrType.COMPILED_FORM.getAttributeName());
		AttributeType associatedModelType = new AttributeType(ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName());
		AttributeType expressionBinaryType = new AttributeType(ProductConfigurationAttrType.EXPR_BINARY.getAttributeName());
		AttributeType selectedCriteriaType = new AttributeType(ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName());
		attrList.add(new Attribute(compiledFormType, this.configurationFilter.getCompiledForm()));
		// Re-wraps the PID so the bracket stripping on read gives it back unchanged, e.g. "abc" is
		// stored as "[abc]".
		attrList.add(new Attribute(associatedModelType, "[" + this.configurationFilter.getAssociatedModelPID() + "]"));
		attrList.add(new Attribute(expressionBinaryType, this.configurationFilter.getExpressionBinary()));
		// Joining with ", " gives e.g. "[p1, p2]", which setSelectedCriteria tokenizes back into
		// the same list; an empty list is stored as "[]".
		attrList.add(new Attribute(selectedCriteriaType, "[" + String.join(", ", this.configurationFilter.getSelectedCriteria()) + "]"));
		// All four attributes are written in a single setAttributes call rather than one call per
		// attribute.
		bo.setAttributes(ctx, attrList);
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public void deleteConfigurationFilter(Context ctx) throws Exception {
		String methodName = "deleteConfigurationFilter";
		ConfigTrace.TraceIn(LOGGER, methodName);
		ConfigTrace.Trace(LOGGER, "Error: we cannot delete a Product Configuration through this API");
		ConfigTrace.TraceOut(LOGGER);
		// The refusal is traced and the trace closed before the exception leaves, matching the
		// other strategies.
		throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "Error: we cannot delete a Product Configuration through this API");
	}
	
}
