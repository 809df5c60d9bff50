package com.lanvebex.vplm.config.CVServices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The effectivity data of an instance, as read by the cloud view reader.
 */
public class PrivateDataInstance {
	public String instancePID;
	public String instanceLID;
	public String instanceType;
	/** The external id read is the PLM one (or none), not the IRPC one. */
	public boolean isIRPC;
	public String instanceName;
	public boolean hasEffectivity;
	public boolean hasEffItfInDB;
	public String effCompiledForm;
	public String effImpactingCrits;
	public String effFamilyID;
	public String effDerivedFrom;
	public boolean hasSMItfInDB;
	public String parentReferencePID;
	public String childReferencePID;
	/** Couples by couple identifier. */
	public Map<String, PrivateDataCouple> mapOfCouples = new LinkedHashMap<>();
	/** Couple connection PID by couple identifier. */
	public Map<String, String> mapOfCoupleToRelPID = new LinkedHashMap<>();
}
