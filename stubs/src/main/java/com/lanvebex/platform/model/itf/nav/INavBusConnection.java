// Stand-in for the platform's modeler navigation services: a navigation item over a kernel connection, with its two ends.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection extends INavBus {

	INavBus getFrom() throws Exception;

	INavBus getTo() throws Exception;
}
