/*
 * Expects a Modify accepting Create or Update, a Split Update, a Split Create and a Modify Delete;
 * the list equals DeleteOperation's, so both fill from the same change logs.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.SplitUserFact;

public class DragDropOperation extends Operation {
  public DragDropOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Create_Update));
    expectedUserFacts.add(new SplitUserFact(Event.Update));
    expectedUserFacts.add(new SplitUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Delete));
  }
}
