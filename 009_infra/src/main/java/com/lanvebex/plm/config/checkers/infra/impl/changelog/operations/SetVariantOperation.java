/*
 * Expects five facts, two of them Modify Update; since matched facts are marked used, two separate
 * Modify Update change logs are needed, plus Modify Create, Split Create and a Split Create or
 * Update.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.SplitUserFact;

public class SetVariantOperation extends Operation {
  public SetVariantOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Update));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new SplitUserFact(Event.Create));
    expectedUserFacts.add(new SplitUserFact(Event.Create_Update));
    expectedUserFacts.add(new ModifyUserFact(Event.Update));
  }
}
