package com.lanvebex.plm.config.expression.services;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A rule expression read for the solver: its formula over criteria ids, and the dependency paths
 * of its criteria (object ids first, then the connection ids).
 */
public class SolverInput {

	/** the formula, criteria written by id: "&" and, "|" or, "!" not, "1" true, "0" false */
	public String formula;

	public final Set<String[]> dependencies = new LinkedHashSet<String[]>() {
		@Override
		public boolean add(String[] path) {
			for (String[] d : this) {
				if (Arrays.equals(d, path)) {
					return false;
				}
			}
			return super.add(path);
		}
	};
}
