/*
 * Keeps every item in a LinkedHashMap keyed by URI. Status changes go to an optional listener. The
 * same byte format, written by toByteArray and parsed by read, serves both the parcel and the
 * cache file. Reads never add entries and setters always do, so contains() tells whether a URI was
 * ever set. Paths are worked out from the URI under the app's cache directory, which AudioCacheApp
 * supplies.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore kept in memory: URI to CacheItem. A setter on an unknown URI creates its item, an
 * unknown URI reads as an empty item. Its items, not its listener, go into a parcel, and in the same
 * form into the file that AudioCacheSaver writes and AudioCacheLoader reads.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public final AudioCacheMap createFromParcel(Parcel source) {
			try {
				// Parses the byte array that writeToParcel wrote; a short or malformed array
				// raises an IOException, which is rethrown as IllegalStateException.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		
		@Override
		public final AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
	
	/**
	 * Insertion order is kept, so items are written, and read back, in the order their URIs were
	 * first set.
	 */
	private final	Map<String, CacheItem>		items		= new LinkedHashMap<>();
	private 		CacheStore.StatusListener	listener;
	
	/**
	 * Creates and stores a default item on first use. Only setters and read call it, so a lookup
	 * through getItem never makes contains() true.
	 */
	private CacheItem item(String fromURI) {
		CacheItem item = this.items.get(fromURI);
		if (item == null) {
			item = CacheItem.empty();
			this.items.put(fromURI, item);
		}
		return item;
	}
	
	private void tell(String fromURI, CacheItem.Status status) {
		if (this.listener != null) {
			this.listener.onStatusChanged(fromURI, status);
		}
	}
	
	@Override
	public final CacheItem getItem(String fromURI) {
		final CacheItem item = this.items.get(fromURI);
		// For an unknown URI this returns a fresh item that is not stored, so writes to it are
		// lost. For a known URI it returns the stored object itself.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public final void setProgress(String fromURI, int progress) {
		// Progress, path and cached changes are stored silently; only setStateAt and setStatus
		// reach the listener.
		item(fromURI).progress = progress;
	}
	
	@Override
	public final void setStateAt(String fromURI, int state, CacheItem.Status status) {
		final CacheItem item = item(fromURI);
		item.state  = state;
		item.status = status;
		tell(fromURI, status);
	}
	
	@Override
	public final void setStatus(String fromURI, CacheItem.Status status) {
		item(fromURI).status = status;
		tell(fromURI, status);
	}
	
	@Override
	public final boolean contains(String fromURI) {
		return this.items.containsKey(fromURI);
	}
	
	@Override
	public final boolean isCached(String fromURI) {
		return getItem(fromURI).cached;
	}
	
	@Override
	public final CacheItem.Status getStatus(String fromURI) {
		return getItem(fromURI).status;
	}
	
	@Override
	public final String getPath(String fromURI) {
		return getItem(fromURI).path;
	}
	
	@Override
	public final String getTempPath(String fromURI) {
		return makePath(fromURI) + ".tmp";
	}
	
	/**
	 * The file of a URI: its last segment, made safe for a file name, after the hash of the whole URI.
	 */
	@Override
	public final String makePath(String fromURI) {
		final String name = new File(fromURI).getName().replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirPath(), Integer.toHexString(fromURI.hashCode()) + "_" + name).getPath();
	}
	
	@Override
	public final String getCacheDirPath() {
		// Needs AudioCacheApp's context to be set; the "audio" folder is only named here, not
		// created.
		return new File(AudioCacheApp.getContext().getCacheDir(), "audio").getPath();
	}
	
	@Override
	public final void setPath(String fromURI, String path) {
		item(fromURI).path = path;
	}
	
	@Override
	public final void setCached(String fromURI, boolean cached) {
		item(fromURI).cached = cached;
	}
	
	@Override
	public final void setListener(CacheStore.StatusListener listener) {
		this.listener = listener;
	}
	
	final byte[] toByteArray() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream      out   = new DataOutputStream(bytes);
		try {
			// Layout: item count, then for each item its URI, path, cached flag, status name,
			// progress and state. The order must match read.
			out.writeInt(this.items.size());
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				final CacheItem item = entry.getValue();
				// writeUTF throws for strings over 65535 encoded bytes; that IOException is
				// rethrown as IllegalStateException.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeInt(item.state);
			}
		} catch (IOException e) {
			// A ByteArrayOutputStream does not fail.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
	
	static AudioCacheMap read(DataInputStream in) throws IOException {
		// The new map starts without a listener, so a loaded store reports nothing until one is
		// set.
		final AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count yields an empty map. A repeated URI reuses its item, so the
		// later values win.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.item(in.readUTF());
			item.path     = in.readUTF();
			item.cached   = in.readBoolean();
			// An unknown name throws IllegalArgumentException, which AudioCacheLoader turns into
			// ERROR.
			item.status   = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.state    = in.readInt();
		}
		return map;
	}
	
	@Override
	public final int describeContents() {
		// 0 means the parcel holds no file descriptors, since only a byte array is written.
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(toByteArray());
	}
}
