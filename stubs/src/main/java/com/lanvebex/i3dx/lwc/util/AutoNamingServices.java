// Stand-in for the platform's auto naming: hands out the next numbers of a named counter. A counter starts after the
// number of objects of the type it is named after, and goes on for the life of the server.
package com.lanvebex.i3dx.lwc.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class AutoNamingServices {

	private static final Map<String, Integer> LAST = new HashMap<>();

	/** blockSize consecutive numbers of the counter autoName; kind, prefix and suffix name its flavour. */
	public static synchronized int[] getIds(Context context, String autoName, String kind, String prefix, String suffix, int blockSize)
			throws Exception {
		Integer last = LAST.get(autoName);
		if (last == null) {
			String objects = MQLCommand.exec(context, "temp query bus $1 $2 $3 select $4 dump $5", autoName, "*", "*", "physicalid", "|");
			last = objects.isEmpty() ? 0 : objects.split("\n").length;
		}
		int[] ids = new int[blockSize];
		for (int i = 0; i < blockSize; i++) {
			ids[i] = ++last;
		}
		LAST.put(autoName, last);
		return ids;
	}
}
