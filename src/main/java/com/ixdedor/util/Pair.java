package com.ixdedor.util;

public class Pair<A, B> extends android.util.Pair<A, B> {
	public Pair(A first, B second) {
		super(first, second);
	}
}
