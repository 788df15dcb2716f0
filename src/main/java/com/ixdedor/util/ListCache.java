/*
 * Caches lists fetched by URL, keyed by the URL with its page and page-size arguments removed, so
 * every page of one list shares one entry that grows as pages arrive. load runs on a new thread:
 * it either returns a cached list that is big enough, or registers the callback under the stripped
 * URL and asks that callback to createList. The created list comes back through save, which
 * appends page N to the stored pages 1..N-1, stores the result with a timestamp and hands it to
 * every waiting callback for that stripped URL. Subclasses supply the paging argument names,
 * default page size and time to live.
 */
package com.ixdedor.util;

import android.util.LruCache;
import android.util.Pair;

import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.I2hApplication;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class ListCache<E> implements Cacher {

	private static Logger logger = Logger.getLogger("ListCache");
	
	/**
	 * True only while runCallbacks walks the callbacks; isCallInProgress polls it every 100 ms
	 * before scanning, and the finally block in runCallbacks always clears it.
	 */
	volatile boolean callbacksInProgress = false;
	
	/**
	 * With LruCache's default sizeOf each list counts as one, so at most 10 lists are held and the
	 * least recently used one is evicted.
	 */
	private LruCache<String, List<E>> cache = new LruCache<String, List<E>>(10);
	/**
	 * Pairs of stripped URL and the callback waiting for that list; several callbacks may wait on
	 * the same URL.
	 */
	private Vector<Pair<String, ListCacheCallback>> callbacks = new Vector<Pair<String, ListCacheCallback>>(10);
	/**
	 * Milliseconds at which each stripped URL was last stored, read by getFromCache to decide
	 * expiry.
	 */
	private Hashtable<String, Long> cacheTimes = new  Hashtable<String, Long>();

	protected abstract String getPageParam();
	protected abstract String getPageSizeParam();
	
	protected abstract boolean isPagingSupported();
	
	protected abstract int getMaxTimeToLiveMS();
	
	protected abstract int getDefaultPageSize();
	
	/**
	 * Worked case with page size 20 and page 3: the cached list must hold exactly 40 items; the 20
	 * new ones are appended, giving 60, which replaces the entry.
	 */
	public void save(String origUrl, List<E> list, boolean cached){
		if(logger.isDebug()) logger.debug("saving list of size " + list.size() + " with url: " + origUrl);
		Url url = new Url(origUrl);
		int pageNum;
		int pageSize;
		if(isPagingSupported()) { 
			pageNum = url.getArgValueInt(getPageParam());
			pageSize = url.getArgValueInt(getPageSizeParam());
			
			// A value of -1 is treated here as the argument being absent.
			if(pageNum == -1) pageNum = 1;
			if(pageSize == -1) pageSize = getDefaultPageSize();
			if (pageNum == 0) throw new RuntimeException("Why are we trying to get something with page 0?!"); 
		} else {
			// Without paging, pageNum -1 sends the list down the else branch, replacing the whole
			// entry.
			pageNum = -1;
			pageSize = 0;
		}
		
		if(pageNum > 1) {
			//add on to the end of the list of there - else create a new one
			if(logger.isDebug()) logger.debug("this is page: " + pageNum + " with a page size of: " + pageSize);
			// Returns null when the entry is missing, or expired while connected.
			List<E> result = getFromCache(url);
			
			//TODO - this isn't really enough to handle all cases. What do we do if page 2 is here FIRST
			//without page1 being in the cache?
			//we need to (lock the cache and) load page 1 by itself (well 1 & 2, just in case) and then add on
			//and unlock the cache...
			//OR we could put the pages in the cache individually, then combine them here in list.addAll()
			//or set them pagecache[someCompositePageCacheURL][pageNum] = list
			//Nah! Just load more if there's not a page before!
			if(result != null && result.size() < (pageNum-1)*pageSize) result = null;
			// Earlier pages are missing, so pages 1..N are fetched as one page, e.g. page 3 of
			// size 20 becomes page 1 of size 60.
			if(result == null) {
				//TODO we seem to want the whole list!
				logger.warn("we seem to have lost earlier page(s) of this list! Retrieving whole list and adding to cache...");
				
				final Url wholeListURL = new Url(url);
				wholeListURL.setArg(getPageParam(), 1); //restore to page1
				wholeListURL.setArg(getPageSizeParam(), pageNum*pageSize); //and increase page size
				
				// Iterating over a copy keeps this loop unaffected when callbacks are added or
				// removed on other threads; only the first matching callback is asked to build the
				// list.
				for (Pair<String, ListCacheCallback> pair : new Vector<Pair<String, ListCacheCallback>>(callbacks)) {
					try {
						if(sameURL(url, pair.first)){
							pair.second.createList(wholeListURL.toString(), new CacheCallback<List<E>>() {
								@Override
								public void onSuccess(List<E> result, boolean cached) {
									if(logger.isInfo()) logger.info("have replaced the list with a new one of length "+ result.size());
									// The rebuilt list replaces the entry and runs the callbacks
									// that are still waiting.
									saveToCache(url, origUrl, result, cached);
								}
							});
							return;
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				if(result == null) logger.warn("Error! We couldn't find an appropriate callback to make the list!");
					
				// Nothing is saved now; the list is stored only when the createList callback
				// succeeds.
				return;//we will save when the callback is run
				//what if there is no callback for this somehow? - it could get missed!
			}
			
			int sizeWanted = (pageNum-1)*pageSize;
			int existingListSize = result.size();
			if(existingListSize != sizeWanted) //should be pageSize*pageNum (the list we've been given) - pageSize (already added)
			{
				logger.warn("we encountered the wrong list size("+existingListSize+"). We expected this(" + sizeWanted + ") when retrieving this: " + url);
				//TODO add page (=pageNum-1) to queue if it's not in cacheTimes (i.e. wasn't cached)
				//above is no good! it won't run callbacks, nor save to cache!
				return;
			} //otherwise we're good!
			
			if(logger.isDebug()) logger.debug("adding " + list.size() + " results to list of size " + result.size() + " with url: " + url);
			// Appends into the cached list object itself, so the same instance stays in the cache
			// and grows page by page.
			result.addAll(list);
			//save this to cache and run callbacks
			saveToCache(url, origUrl, result, cached);
		} else {
			// Page 1, or a list without paging, replaces whatever was stored.
			saveToCache(url, origUrl, list, cached);
		}
	}

	/**
	 * Stores before running callbacks, so a callback that reads the cache, for example through
	 * hasMorePages, sees the new list.
	 */
	public void saveToCache(Url url, String origUrl, List<E> list, boolean cached) {
		if(logger.isDebug()) logger.debug("saving list of size " + list.size() + " with url: " + url);
		addToCache(url, list);
		runCallbacks(url, origUrl, list, cached);
	}
	
	/**
	 * Each waiting callback whose URL matches, ignoring paging arguments, is removed and given the
	 * list with the caller's original URL; i-- keeps the index on the element that slid into the
	 * removed slot.
	 */
	public synchronized void runCallbacks(Url url, String origUrl, List<E> list, boolean cached) {
		if(logger.isDebug()) logger.debug("running callbacks for url: " + url);
		int callbacksMade = 0;
		
		try {
			boolean removeWhenFound = true;
			callbacksInProgress = true;
			
			if(logger.isDebug()) logger.trace("looking through callbacks: " + Printer.print(callbacks));
			for (int i = 0; i < callbacks.size() && i > -1; i++) {
				if(logger.isDebug()) logger.trace("starting loop with i: " + i);
				Pair<String, ListCacheCallback> pair = callbacks.get(i);
				String callbackURL = pair.first;
				
				ListCacheCallback callback = pair.second;
				if(sameURL(url, callbackURL))
				{
					if(logger.isDebug()) logger.trace("running callback[" + i + "] for " + callbackURL);
					if(removeWhenFound) {
						if(logger.isDebug()) logger.trace("removing callback"); 
						callbacks.remove(i--);
					} else { 
						if(logger.isDebug()) logger.trace("not removing callback (this is a cached response)"); 
					}
					callback.returnList(origUrl, list);
					callbacksMade++;
				}
				if(logger.isDebug()) logger.trace("ending loop with i: " + i);
			}
			
			if(callbacksMade == 0 && logger.isInfo()) {
				logger.info("couldn't find a callback for this url (" + url + ") in this: " + Printer.print(callbacks));
			}
		} finally {
			// Cleared even if a callback throws, otherwise isCallInProgress would wait forever.
			callbacksInProgress = false;
		}
	}

	/**
	 * Drops every waiting callback for this list regardless of page, as done after a failed load.
	 */
	public synchronized void removeCallbacks(CharSequence url) {
		if(logger.isDebug()) logger.debug("removing callbacks for url: " + url);
		Url urlObj = new Url(url);
		for (int i = 0; i < callbacks.size() && i > -1; i++) {
			if(logger.isDebug()) logger.trace("starting loop with i: " + i);
			Pair<String, ListCacheCallback> pair = callbacks.get(i);
			String callbackURL = pair.first;
			if(sameURL(urlObj, callbackURL))
			{
				if(logger.isDebug()) logger.trace("removing callback[" + i + "] for " + callbackURL);
				callbacks.remove(i--);
			}
			if(logger.isDebug()) logger.trace("ending loop with i: " + i);
		}
	}

	/**
	 * Compares both URLs with paging arguments removed, so page 1 and page 3 of one list match.
	 */
	private boolean sameURL(Url url, String callbackURL) {
		return stripPageArgs(new Url(callbackURL)).equals(stripPageArgs(url));
	}

	private void addToCache(CharSequence url, List<E> list) {
		if(logger.isDebug()) logger.debug("adding list of size " + list.size() + " to cache with url: " + url);
		// Keying by the stripped URL is what lets pages accumulate in one entry.
		String strippedURL = stripPageArgs(url);
		cache.put(strippedURL, list);
		cacheTimes.put(strippedURL, System.currentTimeMillis());
	}

	/**
	 * Synchronized with runCallbacks and removeCallbacks; an expired entry is removed and null
	 * returned, but only while connected, so offline a stale list is still served.
	 */
	private synchronized List<E> getFromCache(CharSequence url) {
		if(url == null)
		{
			if(logger.isDebug()) logger.debug("this is a null url, returning null");
			return null;
		}
		String strippedURL = stripPageArgs(url);
		List<E> result = cache.get(strippedURL);
		
		if(result != null)
		{
			logger.debug("found cached list of size " + result.size());
			if(I2hApplication.getI2hApplication().isConnected())
			{
				Long addedToCache = cacheTimes.get(strippedURL);
				// Without a timestamp the entry is kept and returned.
				if(addedToCache == null || addedToCache == 0) logger.warn("no cache time found for " + url);
				else if(needsRefresh(url, addedToCache)) {
					result = null;
					cache.remove(strippedURL);
				}
			} else {
				if(logger.isDebug()) logger.debug("not connected - let it pass through");
			}
		}
		else logger.debug("couldn't find list in cache for url: " + url);
		return result;
	}

	/**
	 * Worked case: stored at 1000 ms with a 60000 ms time to live, the entry counts as expired
	 * only once the clock passes 61000.
	 */
	public boolean needsRefresh(CharSequence url, long addedToCache) {
		long currentMs = System.currentTimeMillis();
		if(addedToCache == 0) logger.warn("no cache time found for " + url);
		else if(currentMs > (addedToCache + getMaxTimeToLiveMS()))
		{
			logger.info("this url("+url+") expired: " + new Date((addedToCache + getMaxTimeToLiveMS())));
			return true;
		}
		return false;
	}

	/**
	 * Builds a new Url, so the caller's sequence is not changed.
	 */
	private String stripPageArgs(CharSequence url) {
		Url result = new Url(url);
		if(isPagingSupported())
		{
			result.removeArg(getPageParam());
			result.removeArg(getPageSizeParam());
		}
		return result.toString();
	}
	
	/**
	 * Removes the arguments from the given object in place, so a Url passed to sameURL loses its
	 * page arguments afterwards.
	 */
	private Url stripPageArgs(Url url) {
		Url result = url;
		if(isPagingSupported())
		{
			result.removeArg(getPageParam());
			result.removeArg(getPageSizeParam());
		}
		return result;
	}
	
	/**
	 * With no cached list it assumes more pages. Otherwise, for page 2 of size 20 it expects 40
	 * items; a list of 35 means the last page was short, so there are no more.
	 */
	public boolean hasMorePages(String origUrl) {
		if(logger.isDebug()) logger.debug("hasMorePages("+origUrl+")");
		
		Url url = new Url(origUrl);
		List<E> list = getFromCache(origUrl);
		
		boolean hasMore = true;
		if(list == null){
			if(logger.isDebug()) logger.debug("list is not in cache - guessing there's more pages!");
		} else {
			int pageNum = 1;
			if(url.hasArg(getPageParam())) pageNum = url.getArgValueInt(getPageParam());
			int pageSize = url.getArgValueInt(getPageSizeParam());
			if(pageSize == -1) pageSize = getDefaultPageSize();
			
			int expectedSize = pageNum * pageSize;
			if(logger.isDebug()) logger.debug("list.size(" + list.size() + ") expectedSize(" + expectedSize + ") hasMorePages(" + (list.size() >= expectedSize) + ")");
			hasMore = (list.size() >= expectedSize);
		}
		
		
		return hasMore;
	}
	
	/**
	 * Same test as above, but against the list given rather than the cached one.
	 */
	public boolean hasMorePages(String origUrl, List list) {
		if(logger.isDebug()) logger.debug("hasMorePages("+origUrl+")");
		
		Url url = new Url(origUrl);
		
		int pageNum = 1;
		if(url.hasArg(getPageParam())) pageNum = url.getArgValueInt(getPageParam());
		int pageSize = url.getArgValueInt(getPageSizeParam());
		if(pageSize == -1) pageSize = getDefaultPageSize();
		
		int expectedSize = pageNum * pageSize;
		if(logger.isDebug()) logger.debug("list.size(" + list.size() + ") expectedSize(" + expectedSize + ") hasMorePages(" + (list.size() >= expectedSize) + ")");
	    
		return !(list.size() < expectedSize);
	}
	
	/**
	 * Only the page argument changes; a missing page means page 1 was loaded, so 2 is next. The
	 * page size argument is kept.
	 */
	public String getNextPageURL(String origUrl) throws Exception {
		if(logger.isDebug()) logger.debug("getNextPageURL("+origUrl+")");
		Url url = new Url(origUrl);
		
		int pageNum = 2; // we want next page, so 1+next = 2
		if(url.hasArg(getPageParam())) pageNum = url.getArgValueInt(getPageParam()) + 1;
		url.setArg(getPageParam(), pageNum);
		
		if(logger.isDebug()) logger.debug("found next page url: " + url);
		return url.toString();
	}
	
	/**
	 * Returns true when a callback is already registered for this stripped URL, meaning a load for
	 * the list is outstanding.
	 */
	private boolean isCallInProgress(String url) {
		while(callbacksInProgress)
		{
			try {
				if(logger.isDebug()) logger.debug("waiting on callbacksInProgress...");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		String strippedURL = stripPageArgs(url);
		// Vector methods lock the vector itself, so holding its lock here keeps other threads from
		// adding or removing callbacks during the scan.
		synchronized (callbacks) {
			for (int i = 0; i < callbacks.size(); i++) {
				Pair<String, ListCacheCallback> pair = callbacks.get(i);
				String callbackURL = pair.first;
				
				//null check? NO! The callbacks are here because it's NOT cached!
				if(callbackURL.equals(strippedURL)) return true;
			}
		}
		
		return false;
	}

	/**
	 * Only a null URL fails on the calling thread; every other failure is reported through
	 * callback.onError on the worker thread.
	 */
	public void load(final CharSequence url, final ListCacheCallback callback) throws NullPointerException {
		if(url == null) throw new NullPointerException("No url specified");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(logger.isDebug()) logger.debug("loading list: " + url);
					
					boolean callInProgress = isCallInProgress(url.toString());
					String strippedURL = stripPageArgs(url);
					if(callInProgress)
					{
						if(logger.isDebug()) logger.debug("url is in progress, adding to callbacks list...");
						// No second request is made; this callback is served when the outstanding
						// load reaches runCallbacks.
						callbacks.add(new Pair(strippedURL, callback));
					} else {
						List<E> list = getFromCache(url);
						if(list != null)
						{
							Url u = new Url(url);
							if(logger.isDebug()) logger.debug("getting size needed from this: " + url);
							
							int size = u.getArgValueInt(getPageSizeParam());
							if(size == -1) size = getDefaultPageSize();
							// Worked case: page 3 of size 20 needs 60 items.
							int sizeNeeded = size * u.getArgValueInt(getPageParam());
							if(logger.isDebug()) logger.debug("sizeNeeded(" + sizeNeeded + ") listSize(" + list.size() + ") pageSize(" + size + ") dividesEvenly(" + (list.size() % size == 0) + ")");
							// A size that is not a multiple of the page size means the last page
							// came back short, so no further pages exist and the cached list is
							// returned even when it is smaller than sizeNeeded.
							if(sizeNeeded <= list.size() || list.size() % size != 0)
							{
								if(logger.isDebug()) logger.debug("this list will suffice");
								callback.returnList(url.toString(), list);
								return;
							}
							if(logger.isDebug()) logger.debug("this list is too small(" + list.size() + ") - we need to load " + sizeNeeded + " results");
						}
						if(logger.isDebug()) logger.debug("loading url: " + url);
						// Registered before createList so runCallbacks, reached through save, can
						// find it.
						callbacks.add(new Pair(strippedURL, callback));

						callback.createList(url.toString(), new CacheCallback<List<E>>(){

							@Override
							public void onSuccess(List<E> list, boolean cached) {
								save(url.toString(), list, cached);
							}

							@Override
							public void onError(Exception e, boolean cachedResponseReturned) {
								// If a cached response was already delivered, the error is not
								// passed on, but waiting callbacks are still dropped.
								if(cachedResponseReturned == false) callback.onError(url, e);
								removeCallbacks(url);
							}
						});
					}
				} catch (Exception e) {
					if(logger.isDebug()) logger.error(e.getMessage(), e);
					callback.onError(url, e);
					// Removing the callbacks lets a later load for this URL start a new request
					// instead of waiting.
					removeCallbacks(url);
				}
			}
		}).start();
		
	}

	
	/**
	 * Empties the list cache and reports whether it held anything; timestamps are left in place.
	 */
	@Override
	public boolean purge() {
		logger.info("evicting ListCache: " + cache);
		boolean didWeEvictSomething = cache.size() > 0;
		cache.evictAll();
		
		return didWeEvictSomething;
	}
	
	/**
	 * Returns true only when an entry for the stripped URL was removed and the connection
	 * utilities then cleared their cached string for the exact URL.
	 */
	public boolean purge(String url)
	{
		boolean success = true;
		boolean didWeEvictSomething = cache.remove(stripPageArgs(url)) != null;
		
		success = didWeEvictSomething;
		
		if(didWeEvictSomething)
		{
		    success = I2hApplication.getI2hApplication().getConnUtils().clearCachedString(url);
		}
	
		return success;
	}

}
