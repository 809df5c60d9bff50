/*
 * Holds the target IDs and type of one path and of its second element, filled by
 * getSemanticRelationList.
 */
package com.lanvebex.plm.config.expression.storage;

/**
 * Generic Semantic Relation object
 *
 */
public class ConfigNavSemanticRelationData
{
	public String			targetPhysicalID					= null;
	public String			targetLogicalID						= null;
	public String			targetType							= null;
	public String			targetSecondPhysicalID				= null;
	public String			targetSecondLogicalID				= null;
	public String			targetSecondType					= null;
}
