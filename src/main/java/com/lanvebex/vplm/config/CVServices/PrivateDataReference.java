package com.lanvebex.vplm.config.CVServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The configuration data of a reference that holds instances, as read by the cloud view reader.
 */
public class PrivateDataReference {
	public String referencePID;
	public String referenceType;
	public String referenceRevision;
	public String referenceName;
	public String referenceEffKind;
	public boolean referenceHasItfCfgCtxt;
	public String referenceUsage;
	public String referenceXCAD;
	public String referenceChgHist;
	public String referenceAuthCtr;
	public Set<String> attachedModels = new HashSet<>();
	public String xRevisionMasterPID;
	public List<String> listOfChildrenInstancePIDs = new ArrayList<>();
}
