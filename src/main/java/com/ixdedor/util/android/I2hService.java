/*
 * Service base that returns itself as context and makes one Data object on the first getData call,
 * reusing it afterwards.
 */
package com.ixdedor.util.android;

import android.app.Service;

import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

public abstract class I2hService extends Service {

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger("I2hService");

	Data d;

	public I2hService getCtx(){
		return this;
	}

	public Data getData() {
		if (d == null)
			d = new Data(this);
		return d;
	}

}
