/*
 * Stores headers in a Hashtable keyed by exact, case-sensitive label, so a later header with the
 * same label replaces the earlier one. add, set and replace all write through put; replace also
 * reports whether an entry already existed.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import java.util.Enumeration;
import java.util.Hashtable;

public class Headers extends Hashtable<String, Header> {

	private static Logger logger = Logger.getLogger("Headers");

	public Headers(int size) {
		super(size);
	}

	public Headers add(Header header) {
		return set(header);
	}

	public Headers set(String name, String value) {
		return set(new Header(name, value));
	}

	public Headers set(Header header) {
		put(header.getLabel(), header);
		return this;
	}

	public boolean replace(Header header) {
		boolean replaced = remove(header.getLabel()) != null;
		put(header.getLabel(), header);
		return replaced;
	}

	/**
	 * This String overload checks keys, unlike Hashtable.contains(Object), which checks values.
	 */
	public boolean contains(String headerName) {
		return containsKey(headerName);
	}

	public Enumeration<Header> iterator() {
		return elements();
	}
	
	/**
	 * The order follows Hashtable enumeration, not insertion order.
	 */
	public Header[] toArray(){
		Header[] result = new Header[this.size()];
		Enumeration<Header> i = this.iterator();
		int c = 0;
		while(i.hasMoreElements()){
			result[c++] = i.nextElement();
		}
		return result;
	}

	public String toString() {
		return "Headers: " + Printer.print(this.elements()) + "}";
	}
}
