/*
 * Declares one method that returns an int array for a name and count.
 */
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public interface IConfiguredAutoNaming {
	public int[] getIds(Context context, String name, int number) throws Exception ;
}
