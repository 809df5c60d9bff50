package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * Index computation of the nodes of a tree series (xRevision), following a computation policy.
 */
public interface IConfigTreeSeriesServices {

	public static class IndexationData {
		public String nodeIndex;
		public String nodeAvailableIndex;
	}

	public IndexationData computeIndexForNodeCreation(String state) throws Exception;
}
