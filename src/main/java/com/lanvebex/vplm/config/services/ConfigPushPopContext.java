package com.lanvebex.vplm.config.services;

import java.util.ArrayDeque;
import java.util.Deque;

import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import matrix.db.Context;

/**
 * Runs a piece of work under the user agent: pushUserAgentContext switches the given context to the
 * user agent, popUserAgentContext gives the last pushed context back its user. Pushes and pops pair
 * up per thread.
 */
public class ConfigPushPopContext {

	private static final ThreadLocal<Deque<Context>> pushed = ThreadLocal.withInitial(ArrayDeque::new);

	public static void pushUserAgentContext(Context context) throws Exception {
		ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context, "person_UserAgent"), "", "");
		pushed.get().push(context);
	}

	public static void popUserAgentContext() throws Exception {
		Deque<Context> stack = pushed.get();
		if (stack.isEmpty())
			return;
		ContextUtil.popContext(stack.pop());
	}
}
