// Stand-in for the platform's semantic relations services: gives the semantic relations service.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.ISRService;

public class SemanticRelationsServices {

	private static final ISRService SERVICE = new SRService();

	public static ISRService getSRServices() {
		return SERVICE;
	}
}
