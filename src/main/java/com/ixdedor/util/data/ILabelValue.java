package com.ixdedor.util.data;

/**
 * A CharSequence that also carries a label and a value string.
 */
public interface ILabelValue extends CharSequence {
	public String getLabel();

	public String getValue();
}
