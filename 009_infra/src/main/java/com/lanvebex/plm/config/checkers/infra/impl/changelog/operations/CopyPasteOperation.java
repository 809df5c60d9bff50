/*
 * Expects three Modify facts with Create events; each needs its own change log, because a matched
 * expected fact is marked used and then skipped.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.ModifyUserFact;

public class CopyPasteOperation extends Operation {
  public CopyPasteOperation() {
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
    expectedUserFacts.add(new ModifyUserFact(Event.Create));
  }
}
