package com.lanvebex.vplm.config.util;

import java.util.ArrayDeque;
import java.util.Deque;

import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * Runs a block under the user agent: switchToUserAgent switches the context to the user agent and
 * closing the returned object (try-with-resources) gives the context back its user.
 */
public class ConfigContextUtil implements AutoCloseable {

	/** users logged in before a switch, per thread, innermost last */
	private static final ThreadLocal<Deque<String>> loggedInUsers = ThreadLocal.withInitial(ArrayDeque::new);

	private final Context context;
	private final String traceKey;

	private ConfigContextUtil(Context context, String traceKey) {
		this.context = context;
		this.traceKey = traceKey;
	}

	public static ConfigContextUtil switchToUserAgent(Context context) {
		return switchToUserAgent(context, "ConfigContextUtil");
	}

	/** Fails with an IllegalStateException when the switch is refused. */
	public static ConfigContextUtil switchToUserAgent(Context context, String traceKey) {
		String user = context.getUser();
		ConfigTrace.Trace(traceKey, "Switching context of " + user + " to the user agent");
		try {
			ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context, "person_UserAgent"), "", "");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot switch to the user agent : " + e.getMessage(), e);
		}
		loggedInUsers.get().addLast(user);
		return new ConfigContextUtil(context, traceKey);
	}

	/** Switches only when requested; closing what is returned for no switch does nothing. */
	public static ConfigContextUtil switchToUserAgentIfRequested(Context context, boolean requested, String traceKey) {
		return requested ? switchToUserAgent(context, traceKey) : new ConfigContextUtil(null, traceKey);
	}

	/** The user who logged in, even while the context runs under the user agent. */
	public static String getLoggedInUsername(Context context) {
		Deque<String> users = loggedInUsers.get();
		return users.isEmpty() ? context.getUser() : users.getFirst();
	}

	@Override
	public void close() {
		if (context == null)
			return;
		try {
			ContextUtil.popContext(context);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot give the context back to its user : " + e.getMessage(), e);
		}
		String user = loggedInUsers.get().pollLast();
		ConfigTrace.Trace(traceKey, "Context given back to " + user);
	}
}
