package com.ixdedor.util;

public class IndexedList<E> extends MyList<E>{

	private static Logger logger = Logger.getLogger("IndexedList");

	/**
	 * Starts at 0. next() and prev() move it with no bounds check, so getCurrent() relies on get()
	 * to handle an index out of range.
	 */
	int index;
	

	public IndexedList(){
		
	}
	public IndexedList(int size){
		super(size);
	}
	/**
	 * Zero based index of current element.
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * Set the current element, zero based index.
	 * @param index zero based index.
	 */
	public void setIndex(int index) {
		if(logger.isDebug())logger.debug("setIndex(" + index + ")");
		this.index = index;
	}
	
	public E getCurrent(){
		return get(getIndex());
	}
	
	public int next(){
		return ++this.index;
	}
	public int prev(){
		return --this.index;
	}
	
	
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" {index=").append(index).append('}');
		return sb.toString();
	}
	
}
