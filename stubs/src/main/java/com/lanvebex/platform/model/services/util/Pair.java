// Stand-in for the platform's modeler services utilities: a pair of two values (the kernel's key/value pair).
package com.lanvebex.platform.model.services.util;

public class Pair<K, V> extends matrix.util.Pair<K, V> {

	public Pair(K key, V value) {
		super(key, value);
	}
}
