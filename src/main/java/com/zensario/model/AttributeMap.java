/*
 * A Map whose entries live in a LinkedHashMap, so iteration follows insertion order. Every Map
 * method forwards to that delegate, and keys are meant to be Strings: put casts its key before
 * storing it.
 */
package com.zensario.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AttributeMap implements Serializable, Map {

	private static final long				serialVersionUID	= -4218034165072325236L;

	/**
	 * Declared final and created in the constructor, so the map is never replaced; clear empties
	 * it in place.
	 */
	private final Map<String , Object> delegate;

	public AttributeMap() {
		this(new LinkedHashMap<String , Object>());
	}

	private AttributeMap(Map<String , Object> delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return delegate.containsValue(value);
	}

	@Override
	public Set<Entry<String , Object>> entrySet() {
		return delegate.entrySet();
	}

	/**
	 * Compares the delegate with the argument, so an AttributeMap equals any Map holding the same
	 * entries.
	 */
	@Override
	public boolean equals(Object o) {
		return delegate.equals(o);
	}

	@Override
	public Object get(Object key) {
		return delegate.get(key);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return delegate.keySet();
	}

	public final Object putValue(String key , Object o) {
		return delegate.put(key, o);
	}

	@Override
	public void putAll(Map map) {
		delegate.putAll(map);
	}

	@Override
	public Object remove(Object key) {
		return delegate.remove(key);
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public Collection<Object> values() {
		return delegate.values();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * A key that is not a String makes the cast throw ClassCastException before anything is
	 * stored.
	 */
	@Override
	public Object put(Object k , Object v) {
		return putValue((String) k, v);
	}
}
