package com.ixdedor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * <P>
 * A replacement for the ArrayList class which adds extra functionality.
 * </P>
 */
public class MyList<E> extends ArrayList<E> implements List<E> {

	private static Logger logger = Logger.getLogger("MyList");

	/**
	 * Constructs an empty list with an initial capacity of ten.
	 */
	public MyList() {
		super();
	}

	/**
	 * 
	 * <P>
	 * Constructs an empty list with the specified initial capacity.
	 * </P>
	 * <P>
	 * 
	 * @param size
	 *            The initial capacity of the list
	 * @exception IllegalArgumentException
	 *                - if the specified initial capacity is negative
	 *                </P>
	 */
	public MyList(int size) {
		super(size);
	}

	/**
	 * 
	 * <P>
	 * Creats a list and addes all of the elements in the specified array
	 * </P>
	 */
	public MyList(E[] arr) {
		// A null array throws NullPointerException here; null elements are stored like any other.
		super(arr.length);
		for (int i = 0; i < arr.length; i++) {
			add(arr[i]);
		}
	}

	/**
	 * 
	 * <P>
	 * Converts a regular list to a MyList
	 * <P>
	 * 
	 * @param listToCopy
	 *            The list to be added
	 */
	public MyList(List<? extends E> listToCopy) {
		super(listToCopy.size());
		addAll(listToCopy);
	}

	public MyList(Enumeration<E> enumeration) {
		while (enumeration.hasMoreElements()) {
			add(enumeration.nextElement());
		}
	}

	public MyList(Set<E> set) {
		Iterator<E> i = set.iterator();
		while (i.hasNext()) {
			add(i.next());
		}
	}

	/**
	 * 
	 * <P>
	 * Affords an intuative toString which prints in the following format:<br>
	 * </P>
	 * 
	 * <P>
	 * MyList(n):e0,e1,...,en
	 * </P>
	 * <P>
	 * Where n is the number of elements in the list, e0 etc are the elements in
	 * the list. The default delimeter is a comma ","
	 * <P>
	 * 
	 * @return String in the format described above
	 */
	public String toString() {
		String result = "MyList(";
		result += size() + ")";
		// An empty list prints as "MyList(0)" with no colon; a list holding a and b prints as
		// "MyList(2):a,b".
		if (size() > 0) {
			result += ":" + toString(",");
		}
		return result;
	}

	/**
	 * 
	 * <P>
	 * As per toString() but returns the string with a custom delimeter.
	 * </P>
	 * 
	 * @return The list with elements split with <code>div</code> elements
	 */
	public String toString(String div) {
		String result = "";
		boolean first = true;
		for (int i = 0; i < size(); i++) {
			E o = get(i);
			// Null elements are left out of the output rather than printed as "null".
			if (o != null) {
				if (!first)
					result += div;
				first = false;
				result += o;
			}
		}
		return result;
	}

	public int[] toIntArray() {
		int result[] = new int[size()];
		for (int i = 0; i < size(); i++) {
			E e = get(i);
			// Any element that is not an Integer, null included, aborts the whole conversion.
			if (!(e instanceof Integer))
				throw new RuntimeException("This is not a type integer: " + e);
			result[i] = (Integer) e;
		}
		return result;
	}

	/**
	 * 
	 * <P>
	 * Adds an element if it does not exist, otherwise replaces the existing
	 * equal element with it.
	 * </P>
	 * 
	 * @param obj
	 *            This is to be added in the form <code>list.add(obj)</code>
	 * @return true if the element was added, false if an existing one was
	 *         replaced
	 */
	public boolean addUnique(E obj) {
		// Matching uses equals, so an equal element is replaced in place and keeps its position.
		int index = indexOf(obj);
		boolean added;
		if (index == -1) {
			add(obj);
			added = true;
		} else {
			set(index, obj);
			added = false;
		}
		return added;
	}

	/**
	 * <P>
	 * Adds an the given object at the given index. If the object exists prior
	 * to this operation it will be removed first and the other elements (if
	 * any) will be moved
	 * <P>
	 * 
	 * @param i
	 *            This is the index where you want this object to reside
	 * @param obj
	 *            This is to be added in the for <code>list.add(i, obj)</code>
	 * @return true unless the object existed previously
	 */
	public boolean addUnique(int i, E obj) {
		boolean result = true;
		// The old copy is removed before inserting, so i counts positions in the shortened list:
		// [a,b,c] with addUnique(2, a) gives [b,c,a]. i must not exceed that shortened size.
		int index = indexOf(obj);
		if (index != -1) {
			remove(index);
			result = false;
		}
		add(i, obj);
		return result;
	}

	/**
	 * 
	 * <P>
	 * Adds all of the elements in the specified array
	 * </P>
	 */
	public void addAll(E[] objs) {
		for (E obj : objs) {
			add(obj);
		}
	}
	
	public void addAll(Enumeration<E> en) {
		while (en.hasMoreElements()) {
			add(en.nextElement());
		}
	}
	
	public void addAllUnique(List<E> items) {
		for (int i = 0; i < items.size(); i++) {
			E item = items.get(i);
			addUnique(item);
		}
	}

	/**
	 * 
	 * <P>
	 * Reduces the size of the array by removing elements from the end until it
	 * does not exceed maxSize. If maxSize is less than or equal to 0 then the list
	 * is left as is.
	 * </P>
	 * 
	 * @param maxSize
	 *            The max size that you want this array to be.
	 */
	public void limit(int maxSize) {
		limit(this, maxSize);
	}
	
	public static void limit(List list, int maxSize) {
		// A maxSize of zero or less ends the loop at once and leaves the list untouched.
		while (list.size() > maxSize && maxSize > 0) {
			int i = list.size()-1;
			if (logger.isDebug())
				logger.debug("removing element " + i
						+ " from list of size " + list.size());
			list.remove(i);
		}
	}

	/**
	 * 
	 * <P>
	 * Reduces the size of the array by removing random elements until it does
	 * not exceed maxSize
	 * </P>
	 * 
	 * @param maxSize
	 *            The max size that you want this array to be.
	 */
	public void limitRandom(int maxSize) {
		limitRandom(this, maxSize);
	}
	
	public static void limitRandom(List list, int maxSize) {
		// There is no guard on maxSize here, so zero or less empties the list.
		while (list.size() > maxSize) {
			int i = (int) (Math.random() * list.size());
			if (logger.isDebug())
				logger.debug("removing random element " + i
						+ " from list of size " + list.size());
			list.remove(i);
		}
	}

	public void jumble() {
		MyList<E> newList = new MyList<E>(size());
		// Each pick is uniform over the remaining elements, so every ordering is equally likely.
		// The list stays empty until addAll puts the shuffled elements back.
		while (size() > 0) {
			newList.add(remove((int) (Math.random() * size())));
		}
		addAll(newList);
	}
	
	@Override
	public void sort(Comparator comp) {
		sort(comp,true);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void sort(Comparator comp, boolean ascending) {
		// A null comparator sorts by natural order, which needs every element to be Comparable.
		Object a[] = toArray();
		if (comp == null)
			Arrays.sort(a);
		else
			Arrays.sort(a, comp);
		// The sorted copy is written back with set, so the size never changes. Descending writes
		// the ascending copy from its end.
		ListIterator<E> i = listIterator();
		if (ascending) {
			for (int j = 0; j < a.length; j++) {
				i.next();
				i.set((E)a[j]);
			}
		} else {
			for (int j = a.length - 1; j >= 0; j--) {
				i.next();
				i.set((E)a[j]);
			}
		}
	}

	public void alphabetise() {
		sort(new MyList.Alphabetiser(), true);
	}
	
	public E removeRandom() {
		// On an empty list this is remove(0), which throws IndexOutOfBoundsException.
		return remove((int)(Math.random()*size()));
	}
	
	public static class Alphabetiser implements Comparator {
		public int compare(Object lhs, Object rhs) {
			if (lhs == null || rhs == null)
				return GenUtils.compareNull(lhs, rhs);
			// Natural order can throw ClassCastException for unrelated types such as Integer and
			// String.
			if (lhs instanceof Comparable && rhs instanceof Comparable) {
				return ((Comparable) lhs).compareTo(rhs);
			}
			// A Comparable paired with a non-Comparable also ends up here and is compared by text.
			return lhs.toString().compareTo(rhs.toString());
		}
	}

}
