package com.lanvebex.vplm.config.CVServices;

/**
 * An evolution/variant effectivity couple of an instance, as read by the cloud view reader.
 */
public class PrivateDataCouple {
	public String coupleRelPID;
	public String ModelPID;
	public String xRevisionMasterPID;
	public String coupleIdentifier;
	public String evolutionExpression;
	public String variantExpression;
	public String evolutionCriteria;
	public String variantCriteria;
}
