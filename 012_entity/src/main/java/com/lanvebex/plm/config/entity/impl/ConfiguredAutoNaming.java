/*
 * Fetches a block of iBlockSize ids for the named auto-id through AutoNamingServices, passing the
 * fixed value Class and two empty strings.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.i3dx.lwc.util.AutoNamingServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredAutoNaming;

import matrix.db.Context;

public class ConfiguredAutoNaming implements IConfiguredAutoNaming
{
	public int[] getIds(Context context, String strAutoIdName, int iBlockSize) throws Exception
	{
		return AutoNamingServices.getIds(context,strAutoIdName,"Class","","",iBlockSize) ;
	}
}
