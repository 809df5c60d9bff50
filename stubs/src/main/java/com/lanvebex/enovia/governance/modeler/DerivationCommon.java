// Stand-in for the platform's governance modeler: the node index of an object in its derivation tree. A root gets
// index "1" at the given level; a child gets its parent's index followed by the parent's next free child number,
// one level below its parent, and the parent's next free child number goes up by one.
package com.lanvebex.enovia.governance.modeler;

import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class DerivationCommon {

	static final String NODE_INDEX = "Node Index";
	static final String DERIVATION_LEVEL = "Derivation Level";
	static final String CHILD_NODE_INDEX = "Child Node Available Index";

	/** The three attribute values of a new node of the type, under parentPID (null for a root), rootLevel naming level 0. */
	public HashMap<String, String> createDerivedNode(Context context, String parentPID, String rootLevel, String type) throws Exception {
		HashMap<String, String> node = new HashMap<>();
		node.put(CHILD_NODE_INDEX, "1");
		if (parentPID == null) {
			node.put(NODE_INDEX, "1");
			node.put(DERIVATION_LEVEL, rootLevel);
			return node;
		}
		BusinessObject parent = new BusinessObject(parentPID);
		String parentIndex = parent.select(context, "attribute[" + NODE_INDEX + "]");
		String parentLevel = parent.select(context, "attribute[" + DERIVATION_LEVEL + "]");
		String childNumber = parent.select(context, "attribute[" + CHILD_NODE_INDEX + "]");
		int next = childNumber.isEmpty() ? 1 : Integer.parseInt(childNumber);
		node.put(NODE_INDEX, parentIndex + "." + next);
		String prefix = rootLevel.replaceAll("[0-9]+$", "");
		String levelNumber = parentLevel.startsWith(prefix) ? parentLevel.substring(prefix.length()) : "";
		node.put(DERIVATION_LEVEL, prefix + ((levelNumber.matches("[0-9]+") ? Integer.parseInt(levelNumber) : 0) + 1));
		parent.setAttributeValue(context, CHILD_NODE_INDEX, Integer.toString(next + 1));
		return node;
	}
}
