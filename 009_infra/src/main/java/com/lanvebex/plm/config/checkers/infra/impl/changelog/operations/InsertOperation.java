/*
 * Expects three Modify Create facts, the same list as CopyPasteOperation, so any change logs that
 * fill one also fill the other.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;

public class InsertOperation extends Operation {
  public InsertOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
  }
}
