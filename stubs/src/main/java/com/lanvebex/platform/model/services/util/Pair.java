// Stand-in for the platform's modeler services utilities: a pair of two values.
package com.lanvebex.platform.model.services.util;

public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
