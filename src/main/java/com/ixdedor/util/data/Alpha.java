/*
 * Contract for objects that report a name as a String.
 */
package com.ixdedor.util.data;

public interface Alpha {
	String getName();
}
