package com.lanvebex.plm.config.expression.services;

/**
 * One dependency path of an expression as read from the kernel: the id it stands for, its
 * "Dependency Index" (the order of the path in its list), and its elements. Each element comes
 * from a select element[N], "kind,type,physicalid,majorid,logicalid,cestamp".
 * Sorting follows the Dependency Index.
 */
public class OrderedString implements Comparable<OrderedString> {

	public final String _UUID;
	public final float _index;
	/** kind of the first element: 1 for an object, 2 for a connection */
	public final Integer kind;
	public final String type;
	public final String pid;
	/** the second element of the path, or null for a one-element path (no element[1], or an empty one) */
	public final OrderedString nextElement;

	public OrderedString(String uuid, float index, String[] element0, String[] element1) {
		_UUID = uuid;
		_index = index;
		kind = element0.length > 0 && !element0[0].isEmpty() ? Integer.valueOf(element0[0]) : null;
		type = element0.length > 1 ? element0[1] : null;
		pid = element0.length > 2 ? element0[2] : null;
		nextElement = element1 != null && element1.length > 1 ? new OrderedString(uuid, index, element1, null) : null;
	}

	@Override
	public int compareTo(OrderedString other) {
		return Float.compare(_index, other._index);
	}

	@Override
	public String toString() {
		return _index + ":" + _UUID + "(" + type + " " + pid + (nextElement != null ? " / " + nextElement.type + " " + nextElement.pid : "") + ")";
	}
}
