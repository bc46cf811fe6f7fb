/*
 * A singly linked list of key/value pairs headed by a node that holds no pair itself; put links
 * each new pair right after the head, so get and getFirst see the newest pair first.
 */
package com.syrorio.jts.util;

public class PairList
{
	private int _size = 0;
	private Object _valA;
	private Object _valB;
	private PairList _next;

	public PairList() {
		this(null, null);
	}
	public PairList(Object a, Object b) {
		_valA = a;
		_valB = b;
		_next = null;
	}

	public int size() {
		return _size;
	}
	private PairList addAfter(PairList pr, PairList nxtpr) {
		nxtpr._next = pr._next;
		pr._next = nxtpr;
		_size++;
		return nxtpr;
	}
	public PairList put(Object a, Object b) {
		return addAfter(this, new PairList(a, b));
	}
	/**
	 * Stored keys must not be null, since each is the receiver of equals.
	 */
	private PairList find(Object key) {
		PairList pair = _next;
		while (pair != null) {
			if (pair._valA.equals(key)) {
				break;
			}
			pair = pair._next;
		}
		return pair;
	}
	public Object get(Object key) {
		PairList pair = find(key);
		return pair != null ? pair._valB : null;
	}
	public Object getFirst() {
		return _next != null ? _next._valB : null;
	}
	public Object valueA() {
		return _valA;
	}
	public Object valueB() {
		return _valB;
	}
	public PairList next() {
		return _next;
	}
}
