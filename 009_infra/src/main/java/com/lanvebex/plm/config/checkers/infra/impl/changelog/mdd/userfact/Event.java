/*
 * Kinds of change a user fact can carry; Operation treats Create_Update as accepting either Create
 * or Update.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

public enum Event {
    Undefined,
    Create,
    Update,
    Create_Update,
    Delete,
    NewVersion
}
