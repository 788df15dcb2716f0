/*
 * Keeps a list that fills itself once from loadFromNetwork and then serves the cached items until
 * reset clears the flag. The callback form runs the load through App.get().run and reports either
 * the list itself or the exception.
 */
package com.britemex.dakota.ui;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.britemex.dakota.App;

import java.util.List;

public abstract class CachedList<E> extends MyList<E> {
	
	private static Logger logger = Logger.getLogger(CachedList.class);
	
	boolean loaded = false;
	
	public void loadList(final Callback<List<E>> callback) {
		App.get().run(new Runnable() {
			@Override
			public void run() {
				try {
					loadList();
					if(callback != null) callback.succeed(CachedList.this);
				} catch (Exception e) {
					if(callback != null) callback.error(e);
				}
			}
		});
	}
	
	/**
	 * If loadFromNetwork throws, the list is already cleared and loaded stays false, so the next
	 * call fetches again.
	 */
	public void loadList() throws Exception {
		if(!loaded) {
			this.clear();
			this.addAll(loadFromNetwork());
			if(logger.isDebug()) {
				logger.trace("loadList result: " + this);
			}
			loaded = true;
		}
	}
	
	public void reset() {
		loaded = false;
	}
	
	public abstract List<E> loadFromNetwork() throws Exception;
}
