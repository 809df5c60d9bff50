/*
 * A user fact kind that only passes its event to UserFact, so Operation can tell it apart by its
 * class.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public class LogUnderActionUserFact extends UserFact {

	public LogUnderActionUserFact(Event event) {
		super(event);
	}

}
