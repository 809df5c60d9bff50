// Stand-in for the platform's semantic relations services: creates and deletes the semantic relations of a kernel item.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.SRHolder;

import matrix.db.Context;

public interface ISRService {

	void createSR(Context context, Oxid source, SRHolder holder) throws Exception;

	void deleteSR(Context context, Oxid source) throws Exception;

	void deleteSR(Context context, Oxid source, String roleSemantics) throws Exception;
}
