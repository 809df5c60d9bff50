package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * What the engine tells of an effectivity besides its XML: whether its variant and evolution
 * parts are decoupled, or could be.
 */
public class ConfigEffectivityIdentityCard {

	private final boolean decoupled;
	private final boolean decouplable;

	public ConfigEffectivityIdentityCard(boolean decoupled, boolean decouplable) {
		this.decoupled = decoupled;
		this.decouplable = decouplable;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	public boolean isDecouplable() {
		return decouplable;
	}
}
