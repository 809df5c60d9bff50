/*
 * Expects six facts: Modify Create_Update, Modify Create, Split Update, Split Create_Update,
 * Replace Create and Replace Delete. It is the only operation built by addOperations that needs
 * ReplaceUserFact change logs, so without them it never becomes full.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ReplaceUserFact;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.SplitUserFact;

public class ReplaceOperation extends Operation {
  public ReplaceOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Create_Update));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new SplitUserFact(Event.Update));
    expectedUserFacts.add(new SplitUserFact(Event.Create_Update));
    expectedUserFacts.add(new ReplaceUserFact(Event.Create));
    expectedUserFacts.add(new ReplaceUserFact(Event.Delete));
  }
}
