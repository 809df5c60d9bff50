/*
 * Expects a Modify accepting Create or Update, a Split Update, a Split Create and a Modify Delete.
 * DragDropOperation has the same list, so the same change logs fill both.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.SplitUserFact;

public class DeleteOperation extends Operation {
  public DeleteOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Create_Update));
    expectedUserFacts.add(new SplitUserFact(Event.Update));
    expectedUserFacts.add(new SplitUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Delete));
  }
}
