package com.ixdedor.util.data;

import com.ixdedor.util.GenUtils;
import com.koushikdutta.async.http.NameValuePair;

/**
 * A label with one string value. The CharSequence methods and toString use the label; equality
 * uses the value. It is also a name/value pair, so headers can be handed to the upload library.
 */
public class LabelValue implements ILabelValue, NameValuePair {
	private String label;
	private String value;

	public LabelValue() {
	}

	/**
	 * The value is the label too.
	 */
	public LabelValue(CharSequence label) {
		this(label, label);
	}

	public LabelValue(CharSequence label, CharSequence value) {
		this.label = label == null ? null : label.toString();
		this.value = value == null ? null : value.toString();
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return getLabel();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getValueInt() {
		return GenUtils.parseInt(getValue());
	}

	public char charAt(int index) {
		return label.charAt(index);
	}

	public int length() {
		return label.length();
	}

	public CharSequence subSequence(int start, int end) {
		return label.subSequence(start, end);
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LabelValue))
			return false;
		String other = ((LabelValue) o).getValue();
		return getValue() == null ? other == null : getValue().equals(other);
	}

	@Override
	public int hashCode() {
		return getValue() == null ? 0 : getValue().hashCode();
	}
}
