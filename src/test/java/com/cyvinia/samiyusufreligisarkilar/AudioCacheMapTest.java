/*
 * Robolectric tests of AudioCacheMap alone. Reading an unknown URI gives default values without
 * adding it, while any setter adds it. A parcel round trip keeps every item field but drops the
 * listener.
 */
package com.cyvinia.samiyusufreligisarkilar;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	
	private static final String SONG = "http://example.invalid/song.mp3";
	
	@Test
	public void unknownUriReadsEmptyAndASetterCreatesItsItem() {
		final AudioCacheMap map = new AudioCacheMap();
		assertFalse(map.contains(SONG));
		assertEquals(CacheItem.Status.NONE, map.getStatus(SONG));
		assertEquals("", map.getPath(SONG));
		assertFalse(map.isCached(SONG));
		
		map.setProgress(SONG, 40);
		assertTrue(map.contains(SONG));
		assertEquals(40, map.getItem(SONG).progress);
	}
	
	@Test
	public void parcelKeepsTheItemsButNotTheListener() {
		final AudioCacheMap map = new AudioCacheMap();
		final int[] told = { 0 };
		map.setListener((uri, status) -> told[0]++);
		map.setPath(SONG, "/music/song.mp3");
		map.setCached(SONG, true);
		map.setStateAt(SONG, 3, CacheItem.Status.DOWNLOADED);
		map.setProgress(SONG, 100);
		
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		
		final CacheItem item = copy.getItem(SONG);
		assertEquals("/music/song.mp3", item.path);
		assertTrue(item.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(3, item.state);
		assertEquals(100, item.progress);
		copy.setStatus(SONG, CacheItem.Status.READY);
		// The only count comes from setStateAt on the original map; setPath, setCached and
		// setProgress send nothing, and the copy has no listener, so its setStatus adds nothing.
		assertEquals(1, told[0]);
	}
}
