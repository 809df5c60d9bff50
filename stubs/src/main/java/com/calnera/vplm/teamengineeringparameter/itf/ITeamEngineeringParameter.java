// Stand-in for the platform's team engineering parameters: one parameter set for the team (its value, or null when
// it is not set).
package com.calnera.vplm.teamengineeringparameter.itf;

import matrix.db.Context;

public interface ITeamEngineeringParameter {

	String GetValue(Context context) throws Exception;
}
