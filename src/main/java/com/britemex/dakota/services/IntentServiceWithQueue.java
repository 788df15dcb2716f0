package com.britemex.dakota.services;

import android.app.IntentService;

/**
 * An IntentService: the intents given to startService queue up and are handed to onHandleIntent
 * one at a time on its worker thread, so a subclass may block there (for example until an upload
 * callback returns). The service stops itself once the queue is empty.
 */
public abstract class IntentServiceWithQueue extends IntentService {
	public IntentServiceWithQueue(String name) {
		super(name);
	}
}
