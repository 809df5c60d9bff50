/*
 * The fallback kind that UserFact.getUserFact builds when the requested name isn't an enum
 * constant.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public class UndefinedUserFact extends UserFact {

	public UndefinedUserFact(Event event) {
		super(event);
	}

}
