// Stand-in for the platform's modeler navigation services: an item that carries its Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {

	Oxid getOxid();
}
