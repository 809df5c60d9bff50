// Stand-in for the platform's lifecycle event log: events are grouped in user facts (begin, log, end) per session;
// an ended user fact goes to the journal of the running server, which the platform's history would show.
package com.lanvebex.i3dx.lwc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LWCServices {

	/** A user fact: what the user did (MODIFY, SPLIT ...), by whom, and its events. */
	private static final class UserFact {
		final String name;
		final String user;
		final String impactedAttribute;
		final List<LWCEvent> events = new ArrayList<>();

		UserFact(String name, String user, String impactedAttribute) {
			this.name = name;
			this.user = user;
			this.impactedAttribute = impactedAttribute;
		}

		@Override
		public String toString() {
			return name + " by " + user + (impactedAttribute != null ? " on " + impactedAttribute : "") + " " + events;
		}
	}

	private static final Map<Context, Deque<UserFact>> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
	private static final List<String> JOURNAL = Collections.synchronizedList(new ArrayList<>());

	public static void beginUserfact(Context context, String userFact, String impactedAttribute) throws MatrixException {
		OPEN.computeIfAbsent(context, c -> new ArrayDeque<>()).push(new UserFact(userFact, context.getUser(), impactedAttribute));
	}

	public static boolean isUserFactStarted(Context context) {
		Deque<UserFact> facts = OPEN.get(context);
		return facts != null && !facts.isEmpty();
	}

	public static void logEvents(Context context, List<LWCEvent> events) throws MatrixException {
		if (!isUserFactStarted(context)) {
			throw new MatrixException("No user fact is started, the events cannot be logged");
		}
		OPEN.get(context).peek().events.addAll(events);
	}

	public static void endUserfact(Context context) throws MatrixException {
		if (!isUserFactStarted(context)) {
			throw new MatrixException("No user fact is started");
		}
		JOURNAL.add(OPEN.get(context).pop().toString());
	}
}
