package com.lanvebex.vplm.config.services;

/**
 * A criterion of a dictionary loaded by the partial dictionary loader. itemType is the base kind
 * ("Configuration Feature", "Configuration Option", "Products", ...), itemRealType the type of the
 * object in the database; for an option, CFCOLinkPID is the feature/option connection.
 */
public class modelItemData {

	public String itemPID = null;
	public String itemLID = null;
	public String itemName = null;
	public String itemType = null;
	public String itemRealType = null;
	public String CFCOLinkPID = null;
	public String modelPID = null;

	@Override
	public String toString() {
		return itemType + " " + itemName + " (" + itemRealType + ", " + itemPID + (CFCOLinkPID == null ? "" : ", link " + CFCOLinkPID) + ")";
	}
}
