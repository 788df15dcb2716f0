/*
 * Holds a label with several string values, building on the single-value label type: the array is
 * stored as given and shown through Printer.printInline wherever text is needed, and equality and
 * hashing come from that printed text.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public class LabelValues extends LabelValue implements ILabelValue, java.lang.CharSequence {

	private static Logger logger = Logger.getLogger("LabelValues");

	protected String[] values;


	public LabelValues() {}

	public LabelValues(CharSequence labelIn) {
		super(labelIn);
	}

	public LabelValues(CharSequence labelIn, String[] values) {
		super(labelIn);
		this.values = values;
	}

	public String getValuesString() {
		return Printer.printInline(values);
	}

	public String[] getValues() {
		return values;
	}

	public String getValue(){
		logger.warn("getValue should not be used with LabelValues");
		// Gives only the first element and warns on every call; a null array gives null, but an
		// empty array throws ArrayIndexOutOfBoundsException.
		return values == null ? null : values[0];
	}
	public void setValue(String val) {
		// Replaces any earlier values with a one-element array.
		values = new String[]{val};
	}

	public String toStringPair() {
		return getLabel() + "=" + Printer.printInline(values);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LabelValues)) return false;

		LabelValues that = (LabelValues) o;

		// The label is ignored, so two instances with different labels but the same printed values
		// are equal.
		if (!getValuesString().equals(that.getValuesString())) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same printed string that equals compares, which keeps the two consistent.
		return getValuesString().hashCode();
	}

	public String toStringFull() {
		final StringBuffer sb = new StringBuffer();
		sb.append("LabelValue");
		sb.append("{label='").append(getLabel()).append('\'');
		sb.append(", value='").append(getValuesString()).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
