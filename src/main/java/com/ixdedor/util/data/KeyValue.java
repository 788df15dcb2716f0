/*
 * Holds a label and value pair with an optional array of extra strings, saved as one string joined
 * by SEP. saveString writes the label, the value and each extra, or the word null when there are
 * no extras. load and loadString split such a string back into the same fields. The CharSequence
 * methods act on the label.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.util.Arrays;
import java.util.List;

public class KeyValue extends LabelValue implements CharSequence, ILabelValue {
	public static final String SEP = "|";
	private static Logger logger = Logger.getLogger("KeyValue");

	String[] extra;

	public KeyValue() {
	}

	public KeyValue(String key) {
		super(key);
	}

	public KeyValue(String key, String value) {
		this(key, value, (String)null);
	}

	public KeyValue(String key, String value, String extra) {
		super(key,value);
		// Even a null extra is wrapped in a one-element array, so saving gives k|v|null, which
		// loads back with extra null rather than {null}.
		this.extra=new String[]{extra};
	}


	public KeyValue(String key, String value, String[] extra) {
		super(key,value);
		this.extra = extra;
	}

	public KeyValue(String key, int value) {
		// Stores the int as decimal text and leaves extra null.
		super(key,""+value);
	}

	public static KeyValue load(String saveString) {
		KeyValue result=new KeyValue();
		result.loadString(saveString);
		return result;
	}

	/**
	 * A round trip holds only while no label, value or extra contains SEP, since each one would
	 * add a split point.
	 */
	public void loadString(String str) {
		List<String> toks=GenUtils.split(str, SEP);
		setLabel(extract(toks,0));
		setValue(extract(toks,1));
		//extra is everything left
		extra=extractArray(toks,2);
	}

	private String extract(List<String> toks, int index) {
		String result = toks.get(index);
		// The text null that saveString writes for a null field is read back as null.
		if(("null").equals(result)) result=null;
		return result;
	}

	private String[] extractArray(List<String> toks, int start) {
		String[] result=new String[toks.size()-start];
		//assume that if one of them is null, they all are.
		//no mixin
		for (int i = start; i < toks.size(); i++) {
			String val = toks.get(i);
			// One null token makes the whole array null: a|b|null gives extra null, while a|b|x|y
			// gives {x, y}.
			if(("null").equals(val)) {
				result = null;
				break;
			}else {
				result[i-start]=val;
			}
		}

		return result;
	}


	public String saveString() {
		String result= getLabel()+SEP+getValue();
		if(extra!=null) {
			for (int i = 0; i < extra.length; i++) {
				result+=SEP+extra[i];
			}
		}else {
			result+=SEP+"null";
		}
		return result;
	}

	public String[] getExtra() {
		return extra;
	}

	public int getValueInt() {
		return GenUtils.parseInt(getValue());
	}

	public int getExtraInt() {
		return getExtraInt(0);
	}

	/**
	 * Needs extra to be non-null and index within its length.
	 */
	public int getExtraInt(int index) {
		return GenUtils.parseInt(getExtra()[index]);
	}

	/**
	 * Length and characters come from the label only.
	 */
	public char charAt(int index) {
		return getLabel().charAt(index);
	}

	public int length() {
		return getLabel().length();
	}

	public CharSequence subSequence(int start, int end) {
		return getLabel().subSequence(start, end);
	}

	public String toStringFull() {
		final StringBuffer sb = new StringBuffer();
		sb.append("KeyValue");
		sb.append("{label='").append(getLabel()).append('\'');
		sb.append(", value='").append(getValue()).append('\'');
		sb.append(", extra=").append(extra == null ? "null" : Arrays.asList(extra).toString());
		sb.append('}');
		return sb.toString();
	}
}
