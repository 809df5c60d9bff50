// Stand-in for the platform's configuration browse services: a model version (Product) with the variant dictionary of
// its Model.
package com.lanvebex.enovia.cfggovbrowseservice;

import com.calnera.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

public class Product {

	private final String productPID;

	public Product(String productPID) {
		this.productPID = productPID;
	}

	/**
	 * The variants and values of the model of this version, with the object selects and the relationship selects
	 * asked; the compiled filter selects this version, whose dictionary is the model's.
	 */
	public MapList getCfgFeatureStructure(Context context, StringList objectSelects, StringList relSelects, String compiledFilter,
			short depth, boolean update) throws Exception {
		BusinessObject product = new BusinessObject(productPID);
		String modelPID = product.select(context, "to[Products].from.physicalid");
		if (modelPID.isEmpty()) {
			modelPID = product.select(context, "to[Main Product].from.physicalid");
		}
		if (modelPID.isEmpty()) {
			throw new Exception("The model version " + productPID + " belongs to no Model");
		}
		return BrowseServiceCommon.getDictionaryStructure(context, modelPID, objectSelects, relSelects, depth);
	}
}
