// Stand-in for the platform's versioning module: the parameters of a graph subset request.
package com.lanvebex.enovia.versioning.util;

import matrix.util.StringList;

public class GraphSubsetParameters {

	private final GraphSubsetMode mode;
	/** The selects asked for each version; every version carries physicalid, type, revision and current. */
	private final StringList attributesList;

	private GraphSubsetParameters(GraphSubsetParametersBuilder builder) {
		this.mode = builder.mode;
		this.attributesList = builder.attributesList;
	}

	public GraphSubsetMode getMode() {
		return mode;
	}

	public static class GraphSubsetParametersBuilder {

		private final GraphSubsetMode mode;
		private StringList attributesList = new StringList();

		public GraphSubsetParametersBuilder(GraphSubsetMode mode) {
			this.mode = mode;
		}

		public GraphSubsetParametersBuilder setAttributesList(StringList attributesList) {
			this.attributesList = attributesList;
			return this;
		}

		public GraphSubsetParameters build() {
			return new GraphSubsetParameters(this);
		}
	}
}
