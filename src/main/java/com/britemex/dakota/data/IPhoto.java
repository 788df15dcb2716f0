/*
 * Exposes a photo's show value and whether it is uploaded.
 */
package com.britemex.dakota.data;

public interface IPhoto
{
	String getShow();

	boolean isUploaded();
}
