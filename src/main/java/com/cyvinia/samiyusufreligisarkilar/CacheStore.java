/*
 * AudioCacheMap implements this contract, and every method is keyed by the download URI.
 */
package com.cyvinia.samiyusufreligisarkilar;

/**
 * A store of audio items keyed by the URI they are downloaded from. Status changes are told to the
 * listener.
 */
public interface CacheStore {
	
	interface StatusListener {
		/**
		 * AudioCacheMap passes the item's URI as uniqueID.
		 */
		void onStatusChanged(String uniqueID, CacheItem.Status status);
	}
	
	CacheItem			getItem(String fromURI);
	void				setProgress(String fromURI, int progress);
	void				setStateAt(String fromURI, int state, CacheItem.Status status);
	void				setStatus(String fromURI, CacheItem.Status status);
	boolean				contains(String fromURI);
	boolean				isCached(String fromURI);
	CacheItem.Status	getStatus(String fromURI);
	String				getPath(String fromURI);
	/**
	 * In AudioCacheMap, getTempPath and makePath are computed from the URI alone, while getPath
	 * returns whatever setPath stored.
	 */
	String				getTempPath(String fromURI);
	String				makePath(String fromURI);
	String				getCacheDirPath();
	void				setPath(String fromURI, String path);
	void				setCached(String fromURI, boolean cached);
	void				setListener(StatusListener listener);
}
