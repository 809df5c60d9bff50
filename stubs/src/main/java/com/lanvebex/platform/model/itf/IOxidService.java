// Stand-in for the platform's modeler identification services: finds the Oxid of a kernel item from its physical id.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

public interface IOxidService {

	Oxid getOxidFromPid(Context context, String physicalid) throws Exception;

	Oxid getOxidFromPidAndKind(Context context, String physicalid, BaseKind kind) throws Exception;
}
