package com.lanvebex.vplm.config.util;

/**
 * Two values kept together (the kernel's key/value pair, printed as "(key, value)").
 */
public class Pair<K, V> extends matrix.util.Pair<K, V> {

	public Pair(K key, V value) {
		super(key, value);
	}

	@Override
	public String toString() {
		return "(" + getKey() + ", " + getValue() + ")";
	}
}
