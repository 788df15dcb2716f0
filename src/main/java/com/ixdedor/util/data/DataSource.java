/*
 * Contract for a supplier of a list of elements of type E.
 */
package com.ixdedor.util.data;

import java.util.List;

public interface DataSource<E> {
	List<E> getList();
}
