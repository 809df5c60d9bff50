// Stand-in for the platform's modeler navigation services: a navigation item over a kernel business object.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject extends INavBus {
}
