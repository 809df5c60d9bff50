/*
 * A user fact kind that keeps only an event; Operation matches it by its exact runtime class.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public class ReplaceUserFact  extends UserFact {
  public ReplaceUserFact(Event event) {
    super(event);
  }
}
