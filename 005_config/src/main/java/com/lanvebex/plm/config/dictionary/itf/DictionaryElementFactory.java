package com.lanvebex.plm.config.dictionary.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Factory creating IDictionaryElement implementation objects
 * read from 3DEXPERIENCE
 * 
 * 
 * 
 */
public class DictionaryElementFactory
{
	/**
	 * Implementation classes are reached only by these names through Class.forName, so renaming or
	 * moving them breaks this factory at run time, not at compile time.
	 */
	private static final String IMPL_EXPRESSION_PACKAGE    = "com.lanvebex.plm.config.expression.impl";
	private static final String IMPL_DICTIONARY_PACKAGE    = "com.lanvebex.plm.config.dictionary.impl";
	
	private static final String IMPL_CLASS_HOLDER_OBJ_EXPRESSION = "HolderObjExpression";
	private static final String IMPL_CLASS_HOLDER_BUS_EXPRESSION = "HolderBusExpression";

	private static final String IMPL_CLASS_DICTIONARY_FACTORY = "DictionaryElementFactoryImpl";

	private static final String IMPL_CLASS_DICTIONARY_ELEMENT_FEATURE = "DictionaryFeature";
	private static final String IMPL_CLASS_DICTIONARY_ELEMENT_REL = "DictionaryElementRel";


	/**
	 * Create the dictionary element of a 3DEXPERIENCE object.
	 * 
	 * @param context - the context used to access instances
	 * @param dictionaryElementObject - the object representing the dictionary element
	 * @return The dictionary element
	 * 
	 * @throws CfgException
	 * 
	 */
	public static IDictionaryElement createDictionaryElement(Context context,
			BusinessObject dictionaryElementObject) throws CfgException
	{
		try
		{
			Class<?> dictionaryElementFactoryClass = Class.forName(
					IMPL_DICTIONARY_PACKAGE+'.'+IMPL_CLASS_DICTIONARY_FACTORY);

			// The impl class is looked up reflectively and its static factory method is invoked
			Method getExEleMthd = dictionaryElementFactoryClass.getDeclaredMethod("getDictionaryElementFromObject", Context.class, BusinessObject.class);
			// The null receiver works only because the looked-up method is static; its result must
			// be an IDictionaryElement or the cast fails.
			return (IDictionaryElement) getExEleMthd.invoke(null, context, dictionaryElementObject);

		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// Every reflection failure, including an exception thrown inside the implementation
			// method (wrapped in InvocationTargetException), is reported as
			// ErrorInitializingModeler with the object id.
			throw new CfgException(e, EnumCfgException.ErrorInitializingModeler, "Unable to instatiate modeler for bus "+dictionaryElementObject.getObjectId());
		}
	}

}
