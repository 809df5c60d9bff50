/*
 * Creates IConfigNavListOfChangeObjects instances by building ConfigNavListOfChangeObjectsImpl,
 * either from a context and a list of ids or as an empty list.
 */
package com.lanvebex.plm.config.expression.factory;

import com.lanvebex.plm.config.expression.impl.ConfigNavListOfChangeObjectsImpl;
import com.lanvebex.plm.config.expression.itf.IConfigNavListOfChangeObjects;
import com.lanvebex.plm.config.expression.itf.IConfigNavListOfChangeObjectsFactoryItf;

import java.util.List;

import matrix.db.Context;

public class ConfigNavListOfChangeObjectsFactory implements IConfigNavListOfChangeObjectsFactoryItf 
{
	
public ConfigNavListOfChangeObjectsFactory(){
	
}

	@Override
	public IConfigNavListOfChangeObjects createListOfChangeObjects(Context iCtx,List<String> iListOfIds) throws Exception
	{
		return new ConfigNavListOfChangeObjectsImpl(iCtx,iListOfIds);
	}

	@Override
	public IConfigNavListOfChangeObjects createEmptyListOfChangeObjects() throws Exception
	{
		// The empty variant is the same implementation built with a null context and a null id
		// list.
		return new ConfigNavListOfChangeObjectsImpl(null,null);
	}
	

}
