// Stand-in for the platform's team engineering parameter that says whether the first minor revision is promoted at
// once: its value is the kernel expression of the same name (not set when the expression does not exist).
package com.calnera.vplm.autopromote.impl;

import com.calnera.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class TeamEngineeringParameter_AutoPromoteFirstMinorRev implements ITeamEngineeringParameter {

	static final String PARAMETER = "TeamEngineeringParameter_AutoPromoteFirstMinorRev";

	@Override
	public String GetValue(Context context) throws Exception {
		try {
			return MQLCommand.exec(context, "print expression $1 select $2 dump $3", PARAMETER, "value", "|");
		} catch (MatrixException notSet) {
			return null;
		}
	}
}
