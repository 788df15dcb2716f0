package com.britemex.dakota.events;

import com.britemex.dakota.App;

/**
 * A message, by string resource, for the screen in front to show as a toast.
 */
public class ToastEvent {
	private final int messageId;

	public ToastEvent(int messageId) {
		this.messageId = messageId;
	}

	public String getMessage() {
		return App.get().getString(messageId);
	}

	@Override
	public String toString() {
		return "ToastEvent(" + getMessage() + ")";
	}
}
