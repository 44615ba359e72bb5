/*
 * A mutable record. AudioCacheMap hands out the stored instance itself, so writing its public
 * fields changes the store without telling the listener.
 */
package com.cyvinia.samiyusufreligisarkilar;

/**
 * One audio item of a CacheStore: the path of its file, whether that file is cached, and its
 * status, download progress and state.
 */
public class CacheItem {
	
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	public 	String	path		= "";
	public 	boolean	cached;
	public 	Status	status		= Status.NONE;
	/**
	 * progress and state start at 0 and carry no fixed range here.
	 */
	public 	int		progress;
	public 	int		state;
	
	/**
	 * A new item with no path, not cached, status NONE.
	 */
	public static final CacheItem empty() {
		return new CacheItem();
	}
}
