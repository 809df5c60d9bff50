// Stand-in for the platform's modeler identification services: gives the Oxid service.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;

public class IdentificationServicesProvider {

	private static final IOxidService SERVICE = new OxidService();

	public static IOxidService getOxidService() {
		return SERVICE;
	}
}
