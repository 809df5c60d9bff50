// Stand-in for the platform's application framework (domain utilities): sends MQL commands with $1..$n arguments to the kernel stand-in.
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {

	/** Runs the command, $1..$n taking the given arguments, and returns its output. */
	public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
		try {
			return MQLCommand.exec(context, command, args);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** Same as above; the flag the callers pass changes nothing on the kernel stand-in. */
	public static String mqlCommand(Context context, String command, boolean flag, String... args) throws FrameworkException {
		return mqlCommand(context, command, args);
	}
}
