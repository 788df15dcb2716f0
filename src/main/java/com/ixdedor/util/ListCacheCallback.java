/*
 * Abstract callback that builds a list for a URL through createList and receives finished lists
 * through returnList, logging errors by default.
 */
package com.ixdedor.util;

import java.util.List;

public abstract class ListCacheCallback<F> {

	private static Logger logger = Logger.getLogger("ListCacheCallback");

	public abstract void returnList(String url, List<F> impPosts);
	
	public void onError(CharSequence url, Exception e){
		logger.error("couldn't load " + url, e);
	}
	
	public abstract void createList(String url, CacheCallback<List<F>> cacheCallback);
}
