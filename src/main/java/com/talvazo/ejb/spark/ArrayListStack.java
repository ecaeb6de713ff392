/*
 * Treats a raw ArrayList as a last-in-first-out stack whose top is the list's tail; pop and peek
 * return null instead of throwing when it is empty.
 */
package com.talvazo.ejb.spark;

import java.util.ArrayList;

class ArrayListStack extends ArrayList {

	public ArrayListStack(int size) {
		super(size);
	}

	public ArrayListStack() {
		super();
	}

	public void push(Object obj) {
		super.add(obj);
	}

	public Object pop() {
		int sz = super.size();
		return (sz > 0) ? super.remove(sz - 1) : null;
	}

	public boolean empty() {
		return super.size() == 0;
	}

	public Object peek() {
		int sz = size();
		return (sz > 0) ? super.get(sz - 1) : null;
	}
}
