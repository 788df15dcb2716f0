/*
 * Task that takes its activity from a callback and reports back to it: initUI passes the result
 * field to succeed, onError passes the throwable to error.
 */
package com.ixdedor.util.android;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

public abstract class I2hSimpleTask<E> extends I2hTask {

	private static transient Logger logger = Logger.getLogger("I2hSimpleTask");

	protected E result;
	protected Callback<E> callback;

	protected I2hSimpleTask(Callback<E> callback) {
		super(callback.getActivity());
		this.callback = callback;
	}

	@Override
	protected void initUI() throws Exception {
		callback.succeed(result);
	}

	@Override
	protected void onError(Throwable e) {
		callback.error(e);
	}

}
