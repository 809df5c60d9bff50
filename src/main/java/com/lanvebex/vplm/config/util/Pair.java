package com.lanvebex.vplm.config.util;

/**
 * Two values kept together.
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> Pair<K, V> make(K key, V value) {
		return new Pair<K, V>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
