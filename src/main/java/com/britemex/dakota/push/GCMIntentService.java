package com.britemex.dakota.push;

import android.content.Context;

/**
 * Plain class, not an Android service; the context argument is unused.
 */
public class GCMIntentService{

	// Push registration is disabled, so no registration id is ever returned
	public static String registerPushID(Context ctx) {
		return "";
	}
}
