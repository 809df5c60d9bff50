package com.lanvebex.plm.config.dictionary.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * 
 * Factory for a business object of type dictionary element
 * 
 */
public class DictionaryElementFactoryImpl {
	
	
	public static DictionaryElement getDictionaryElementFromObject(Context boCtx, BusinessObject objHolder)  throws MatrixException {
		
		// The object is opened here if needed so its type name can be read. It is left open
		// afterwards.
		if(!objHolder.isOpen())
			objHolder.open(boCtx);

		
		// configuration features get a dedicated element, any other type a generic one
		if(objHolder.getTypeName().equals(ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE))
			return new DictionaryFeature(boCtx, new HolderBusExpression(boCtx, objHolder));
		else
			return new DictionaryGenericElement(boCtx, new HolderBusExpression(boCtx, objHolder));
	}

}
