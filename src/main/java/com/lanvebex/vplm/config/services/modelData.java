package com.lanvebex.vplm.config.services;

/**
 * A dictionary (model, or a revision family master) loaded by the partial dictionary loader.
 * isModel is false for a revision family master.
 */
public class modelData {

	public String modelPID = null;
	public String modelRealType = null;
	public String modelName = null;
	public boolean isModel = true;

	@Override
	public String toString() {
		return "model " + modelName + " (" + modelRealType + ", " + modelPID + ")" + (isModel ? "" : " not a model");
	}
}
