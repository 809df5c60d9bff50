/*
 * Maps the four filter attributes of a product configuration business object onto the inherited
 * configuration-filter state, and writes that state back. enrichSelectForQueryProductConfs adds
 * the attribute selects to a query. enrichConfigurationFilterDataFromBO reads the same select
 * keys, strips the bracket wrapping from the model PID and the criteria list, and stores them
 * through the inherited setters. getFilterExpression builds expression data from that state and
 * asks the expression services for a single XML filter expression. doReflectChanges re-adds the
 * brackets and saves all four attributes. canBeUsedToDefineStaticMapping checks whether the child
 * reference lists this configuration.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Representation of a Product Configuration stored in the DB
 */
public class ProductConfigurationCfgFilter extends ConfigurationFilter implements IProductConfiguration {

	/**
	 * Each constant holds a database attribute name. The select keys, the reads and the writes all
	 * use these names, so a change here affects all three.
	 */
	private enum ProductConfigurationAttrType {
		COMPILED_FORM ("Filter Compiled Form"),
		ASSOCIATED_MODEL ("Filter Ordered Criteria"),
		EXPR_BINARY ("Filter Expression Binary"),
		SELECTED_CRITERIA("Filter Ordered Criteria Dictionary");

		private String attributeName;

		private ProductConfigurationAttrType(String attrName) {
			this.attributeName = attrName;
		}
		public String getAttributeName() {
			return this.attributeName;
		}
	}

	/**
	 * Call this on the select list of the query whose results are later passed to
	 * enrichConfigurationFilterDataFromBO. That method reads exactly these "attribute[...]" keys.
	 */
	public static void enrichSelectForQueryProductConfs(final StringList select) {
		select.add("attribute[" + ProductConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
		select.add("attribute[" + ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName() + "]");
	}

	public ProductConfigurationCfgFilter(String physicalId, IConfigurationFilter.ConfigurationFilterType typeCfgFilter) {
		super(physicalId, typeCfgFilter);
	}

	@Override
	public void enrichConfigurationFilterDataFromBO(Context context, BusinessObjectWithSelect businessObjectWithSelect)
			 {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "enrichConfigurationFilterDataFromBO");

        // The keys are built exactly as in enrichSelectForQueryProductConfs, so they must match it
        // character for character.
        String compiledForm = businessObjectWithSelect.getSelectData("attribute[" +  ProductConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
        String associatedModelPID = businessObjectWithSelect.getSelectData("attribute[" +  ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName() + "]");
        String binaryExpr = businessObjectWithSelect.getSelectData("attribute[" +  ProductConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
        String selectedCriteria = businessObjectWithSelect.getSelectData("attribute[" +  ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName() + "]");

        ConfigTrace.Trace("ConfigExpressionModeler", "Product Conf fetched data");
        ConfigTrace.Trace("ConfigExpressionModeler", "   compiled form: " + compiledForm);
        ConfigTrace.Trace("ConfigExpressionModeler", "   expression bin: " + binaryExpr);
        ConfigTrace.Trace("ConfigExpressionModeler", "   selected criteria: " + selectedCriteria);
        ConfigTrace.Trace("ConfigExpressionModeler", "   associated model PID: " + associatedModelPID);

        // The model PID is stored wrapped in brackets, so "[abc]" becomes "abc". doReflectChanges
        // adds the brackets back. A non-empty value must be at least two characters long for the
        // substring call to succeed.
        if(ConfigUtil.isNotNullAndNotEmpty(associatedModelPID)) {
        	associatedModelPID = associatedModelPID.substring(1, associatedModelPID.length() - 1); // Remove '[' and ']'
        }

        // Initialize the object data while we are in our class
        this.setCompiledForm(compiledForm)
        	.setAssociatedContextPID(associatedModelPID)
        	.setExpressionBinary(binaryExpr);
        // The criteria are parsed separately because they are stored as one bracketed,
        // comma-separated string rather than a single id.
        setSelectedCriteria(selectedCriteria);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
	}


	/**
	 * Turns the stored text into the inherited list. For example "[u1, u2]" is trimmed to "u1, u2"
	 * and split into ["u1", "u2"]. StringTokenizer treats both the comma and the space as
	 * delimiters and skips runs of them, so it yields no empty tokens, and "[]" gives an empty
	 * list. A null or empty input leaves the existing list untouched.
	 */
	private void setSelectedCriteria(String selectedCriteria) {

		if(ConfigUtil.isNotNullAndNotEmpty(selectedCriteria)) {

			List<String> listOfSelectedCriteriaUUID = new ArrayList<>();

			// Remove the [ and ]
			String justCriteria = selectedCriteria.substring(1, selectedCriteria.length() - 1);
			StringTokenizer stCriteria = new StringTokenizer(justCriteria, ", ");
			while(stCriteria.hasMoreTokens()) {
				String criterionUUID = stCriteria.nextToken();

				ConfigTrace.Trace("ConfigExpressionModeler", "Found a criterion PID: " + criterionUUID);
				listOfSelectedCriteriaUUID.add(criterionUUID);
			}
			// Calls the inherited List overload, not this String overload recursively.
			this.setSelectedCriteria(listOfSelectedCriteriaUUID);
		}
	}

	/**
	 * Returns null when there is no associated model PID or no binary expression. Otherwise it
	 * returns the single non-null XML expression, or throws CfgException. Every exit path closes
	 * the trace scope it opened.
	 */
	public String getFilterExpression(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getFilterExpression");
		String returnedExpression = null;

		try {
			String theModelPID = getAssociatedContextPID();
			if(ConfigUtil.isNullOrEmpty(theModelPID)) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The Model criteria is null, the filter expression is null");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return returnedExpression;
			}

			ConfigDictionaryServices dicoServices = new ConfigDictionaryServices();
			// The cache is enabled on this new dictionary services instance before the expression
			// context is built.
			dicoServices.useCache(true);

			// The expression context comes only from the associated model, the same PID that
			// generateExpressionData uses as its dictionary.
			IConfigExpressionServices.ExpressionContext expressionContext = dicoServices.generateExpressionContextFromModels(context, List.of(theModelPID));

			IConfigExpressionServices.ExpressionCfgData exprData = generateExpressionData();
			if(null == exprData) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The expression data is null, the filter expression is null");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return returnedExpression;
			}

			 IConfigExpressionServices expServices = ConfigServicesToolbox.getExpressionServices(
					context,
					ConfigExpressionXMLServices.getXSDPath(context),
					true
			);

			// Exactly one data entry is passed in, so exactly one expression is expected back.
			String[] listofExpressions = expServices.getXMLExpressionForFilter(expressionContext, new IConfigExpressionServices.ExpressionCfgData[] { exprData  },true);
			if (null == listofExpressions || 1 != listofExpressions.length) {
	        	throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Retrieved a not expected array length for the computed XML effectivity expression");
	        }
			if (null == listofExpressions[0]) {
	        	throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Retrieved a null XML expression for effectivity");
	        }
			returnedExpression = listofExpressions[0];
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "filterExpression: " + returnedExpression);
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return returnedExpression;
	}



	/**
	 * Uses the associated model PID both as the attached dictionary and as the only ordered
	 * criteria dictionary. It copies in the binary expression, the compiled form and the selected
	 * criteria UUIDs. It returns null when the binary expression is null or empty;
	 * getFilterExpression treats that as "no filter expression".
	 */
	private IConfigExpressionServices.ExpressionCfgData generateExpressionData() throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionData");

		IConfigExpressionServices.ExpressionCfgData exprData = new IConfigExpressionServices.ExpressionCfgData();
		exprData.setOfConfiguredOwnerAttachedDictionaries = new HashSet<String>();
		exprData.setOfConfiguredOwnerAttachedDictionaries.add(this.getAssociatedContextPID());
		exprData.exprDefinition = this.getExpressionBinary();
		exprData.exprCompiledForm = getCompiledForm();

		if (ConfigUtil.isNullOrEmpty(exprData.exprDefinition)) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The binary expression is empty");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}

		exprData.listOfOrderedCriteriaDictionaries.add(this.getAssociatedContextPID());
		// The criteria keep the order in which they were parsed from the stored attribute.
		exprData.listOfOrderedCriteriaUUID.addAll(getSelectedCriteria());

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return exprData;
	}

	@Override
	public String getPhysicalId(Context context) throws CfgException {
		return this.getPhysicalID();
	}

	public String getType(Context context) throws CfgException, MatrixException {
		return this.getType().getName();
	}

	public String getName(Context context) throws CfgException {
		return this.getName();
	}


	/**
	 * Always throws, whatever attribute name is passed in.
	 */
	public Attribute getAttribute(Context context, String attrName) throws CfgException {
		throw new UnsupportedOperationException();
	}

	public String getCompiledForm(Context context) throws Exception {
		return this.getCompiledForm();
	}

	public String getBinaryExpression(Context context) throws Exception {
		return this.getExpressionBinary();
	}

	public ConfigurationConstants.ExpressionView getApplyingView(Context context) throws Exception {
		return this.getApplyingView();
	}

	public String getModelCriteria(Context context) throws Exception {
		return this.getAssociatedContextPID();
	}

	/**
	 * Writes all four attributes in a single setAttributes call on the object found by its
	 * physical id. The brackets are re-added so that enrichConfigurationFilterDataFromBO can strip
	 * them again. For example, criteria ["u1", "u2"] are stored as "[u1, u2]".
	 */
	@Override
	protected void doReflectChanges(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "doReflectChanges");

		BusinessObject boProdConf = new BusinessObject(this.getPhysicalID());
		// Create the attribute list to change
		AttributeList attrList = new AttributeList();

		AttributeType attrTypeCompiledForm = new AttributeType(ProductConfigurationAttrType.COMPILED_FORM.getAttributeName());
		AttributeType attrTypeAssociatedModel = new AttributeType(ProductConfigurationAttrType.ASSOCIATED_MODEL.getAttributeName());
		AttributeType attrTypeExpressionBinary = new AttributeType(ProductConfigurationAttrType.EXPR_BINARY.getAttributeName());
		AttributeType attrSelectedCriteria = new AttributeType(ProductConfigurationAttrType.SELECTED_CRITERIA.getAttributeName());

		attrList.add(new Attribute(attrTypeCompiledForm, this.getCompiledForm()));
		attrList.add(new Attribute(attrTypeAssociatedModel, "[" + this.getAssociatedContextPID() + "]"));
		attrList.add(new Attribute(attrTypeExpressionBinary, this.getExpressionBinary()));
		attrList.add(new Attribute(attrSelectedCriteria, "[" + String.join(", ", this.getSelectedCriteria()) + "]"));

		boProdConf.setAttributes(context, attrList);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Asks the factory for the child reference entity and compares the physical id of each of its
	 * configurations with this one. It returns true on the first match and false if none matches
	 * or the list is empty.
	 */
	@Override
	public boolean canBeUsedToDefineStaticMapping( Context context,
			String childRefPID) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "canBeUsedWithChildRef");
		var factory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
		var childRef = factory.CreateConfiguredEntity(context, childRefPID);

		// The product configuration can be used if it is found in the list of all child ref configurations
		List<IProductConfiguration> listAllProductConfigurations = (List<IProductConfiguration>) (List) childRef.getListOfAllConfigurations(context);
		for(IProductConfiguration currentProdConf: listAllProductConfigurations) {
			if(currentProdConf.getPhysicalId(context).equals(this.getPhysicalID())) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return true;
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return false;
	}

}
