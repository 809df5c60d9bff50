/*
 * Base type for user facts: each holds an event and a used flag, and its concrete class is what
 * Operation compares when matching change logs. getUserFact turns a name into an instance through
 * UserFactEnum, whose constants each build their own subclass, falling back to UNDEFINED.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

public abstract class UserFact {

	public enum UserFactEnum {
		UNDEFINED {
			@Override
			public UserFact createUserFact(Event event) {
				return new UndefinedUserFact(event);
			}
		},
		MODIFY {
			@Override
			public UserFact createUserFact(Event event) {
				return new ModifyUserFact(event);
			}
		},
		SPLIT {
			@Override
			public UserFact createUserFact(Event event) {
				return new SplitUserFact(event);
			}
		},
		REPLACE {
			@Override
			public UserFact createUserFact(Event event) {
				return new ReplaceUserFact(event);
			}
		},
		LogUnderAction {
			@Override
			public UserFact createUserFact(Event event) {
				return new LogUnderActionUserFact(event);
			}
		}
		;

		public abstract UserFact createUserFact(Event event);
	}

	public static UserFact getUserFact(String userFactName, Event event) {
		UserFactEnum ufe = UserFactEnum.UNDEFINED;
		try {
			// valueOf needs the exact constant name, e.g. "MODIFY" or "LogUnderAction"; any other
			// name such as "Modify", or null, throws and is caught, so ufe stays UNDEFINED after
			// the lookup is traced.
			ufe = UserFactEnum.valueOf(userFactName);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerInfra", "Looking for " + userFactName + " UserFact");
			ConfigTrace.Trace("ConfigCheckerInfra", e.getMessage());
		}
		return ufe.createUserFact(event);
	}

	private Event event = Event.Undefined;
	/**
	 * Set once this expected fact has been matched, so Operation.insertUserFact skips it for later
	 * change logs.
	 */
	private boolean used = false;

	public Event getEvent() {
		return event;
	}

	public UserFact(Event event) {
		super();
		this.event = event;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

}
