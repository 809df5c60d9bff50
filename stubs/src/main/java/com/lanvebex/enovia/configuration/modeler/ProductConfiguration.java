// Stand-in for the platform's configuration modeler: a Product Configuration, whose filter (the CfgFilterExpression
// of the options it selects, each in its variant) is compiled against the model of its model version into its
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
		String modelPID = pc.select(context, "to[Product Configuration].from.to[Products].from.physicalid");
		if (modelPID.isEmpty()) {
			modelPID = pc.select(context, "to[Product Configuration].from.to[Main Product].from.physicalid");
		}
		if (modelPID.isEmpty()) {
			throw new Exception("The Product Configuration " + productConfigurationPID + " is not under a model version of a Model");
		}
		StringBuilder filterXML = new StringBuilder("<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection SelectionMode=\"Strict\">"
				+ "<Context HolderType=\"Model\" HolderName=\"" + new BusinessObject(modelPID).select(context, "name") + "\">");
		String selected = "from[Selected Options|attribute[Configuration Selection Status]==Selected].torel.";
		String[] variants = pc.select(context, selected + "from.name").split("\u0007");
		String[] options = pc.select(context, selected + "to.physicalid").split("\u0007");
		for (int i = 0; i < options.length && !options[i].isEmpty(); i++) {
			filterXML.append("<Feature Name=\"").append(variants[i]).append("\"><Option PID=\"").append(options[i]).append("\"/></Feature>");
		}
		filterXML.append("</Context></FilterSelection></CfgFilterExpression>");
		String compiledForm = new ConfigFilterBinaryServices().getCompiledFilterBinary(context, filterXML.toString(), modelPID);
		pc.setAttributeValue(context, "Filter Compiled Form", compiledForm);
	}
}
