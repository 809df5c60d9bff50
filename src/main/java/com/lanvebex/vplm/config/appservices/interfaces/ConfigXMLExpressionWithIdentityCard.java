package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * The XML expressions of an effectivity (one per domain asked) with its identity card.
 */
public class ConfigXMLExpressionWithIdentityCard {

	private final String[] xmlExpression;
	private final ConfigEffectivityIdentityCard identityCard;

	public ConfigXMLExpressionWithIdentityCard(String[] xmlExpression, ConfigEffectivityIdentityCard identityCard) {
		this.xmlExpression = xmlExpression;
		this.identityCard = identityCard;
	}

	public String[] getXMLExpression() {
		return xmlExpression;
	}

	public ConfigEffectivityIdentityCard getEffectivityDecouplingIdentityCard() {
		return identityCard;
	}
}
