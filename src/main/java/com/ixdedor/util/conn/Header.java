/*
 * Holds an HTTP header name with one value, or with several values when built from a list. The
 * list constructor stores the list's first element as the plain value and keeps the whole list
 * only when it has more than one entry; numValues and toString read that list.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;

import java.util.List;

public class Header extends LabelValue {

	private static Logger logger = Logger.getLogger("Header");

	public Header(CharSequence label, CharSequence value) {
		super(label, value);
	}

	public Header(CharSequence label, List<String> value) {
		super(label, extractFirst(value));
		if(value != null && value.size() > 1){
			this.values = value;
		}
	}

	private static String extractFirst(List<String> list){
		return (list == null || list.size() == 0) ? null : list.get(0);
	}
	
	List<String> values;
	
	/**
	 * For example, ["a","b"] gives 2, while ["a"] keeps no list and gives 1; a single blank value
	 * gives 0.
	 */
	public int numValues(){
		return this.values == null 
				? (GenUtils.isBlank(this.getValue()) ? 0 : 1)
						: this.values.size();
	}
	
	/**
	 * Null unless more than one value was supplied.
	 */
	public List<String> getValues(){
		return this.values;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Header - ");
		sb.append(this.getLabel()).append(": ");
		if(this.values != null){
			if(this.values.size() == 1){
				sb.append(this.values.get(0));
			}else{
				sb.append(Printer.printInline(this.values));
			}
		}else{
			sb.append(this.getValue());
		}
		return sb.toString();
	}
}
