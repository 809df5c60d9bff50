/*
 * A user fact kind that keeps only an event; Operation pairs it only with expected SplitUserFact
 * entries.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public class SplitUserFact extends UserFact {

  public SplitUserFact(Event event) {
    super(event);
  }

}
