// Stand-in for the platform's modeler navigation services: a navigation item over the kernel (object or connection).
package com.lanvebex.platform.model.itf.nav;

public interface INavBus extends IOxIdentifiable {
}
