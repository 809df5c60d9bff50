/*
 * A user fact kind whose class, not its fields, is what Operation compares when matching expected
 * facts.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public class ModifyUserFact extends UserFact {
  public ModifyUserFact(Event event) {
    super(event);
  }
}
