// Stand-in for the platform's configuration modeler: a Product Configuration, whose filter (the CfgFilterExpression
// XML kept in its "Filter Expression" attribute) is compiled against the model of its model version into its
// "Filter Compiled Form" attribute.
package com.lanvebex.enovia.configuration.modeler;

import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ProductConfiguration {

	private final String productConfigurationPID;

	public ProductConfiguration(String productConfigurationPID) {
		this.productConfigurationPID = productConfigurationPID;
	}

	public void updateFilterBinaries(Context context) throws Exception {
		BusinessObject pc = new BusinessObject(productConfigurationPID);
		String filterXML = pc.select(context, "attribute[Filter Expression]");
		String modelPID = pc.select(context, "to[Product Configuration].from.to[Products].from.physicalid");
		if (modelPID.isEmpty()) {
			modelPID = pc.select(context, "to[Product Configuration].from.to[Main Product].from.physicalid");
		}
		if (modelPID.isEmpty()) {
			throw new Exception("The Product Configuration " + productConfigurationPID + " is not under a model version of a Model");
		}
		String compiledForm = new ConfigFilterBinaryServices().getCompiledFilterBinary(context, filterXML, modelPID);
		pc.setAttributeValue(context, "Filter Compiled Form", compiledForm);
	}
}
