// Stand-in for the platform's versioning module: gives the versioning services.
package com.lanvebex.enovia.versioning.factory;

import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;

public class VersioningFactory {

	public static IVersioningServices getVersioningServices() {
		return new VersioningServices();
	}
}
