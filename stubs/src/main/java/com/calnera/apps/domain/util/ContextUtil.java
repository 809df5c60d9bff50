// Stand-in for the platform's application framework (domain utilities): switches a kernel session to another user and back.
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {

	/** Runs the session as the given user (the agent user when none is given) until popContext. */
	public static void pushContext(Context context, String user, String password, String vault) throws FrameworkException {
		if (user == null || user.isEmpty()) {
			user = PropertyUtil.getSchemaProperty(context, "person_UserAgent");
		}
		context.pushContext(user);
	}

	public static void popContext(Context context) throws FrameworkException {
		try {
			context.popContext();
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
