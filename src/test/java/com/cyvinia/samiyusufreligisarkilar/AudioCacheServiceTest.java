/*
 * Robolectric tests of AudioCacheService working with its helper services against a local HTTP
 * server. setUp records every reply broadcast and starts a server that serves fixed audio bytes:
 * HTML for ".html" paths, 404 for "/missing" and held-open bodies for "/slow". Robolectric only
 * records service starts, so await delivers each recorded start to one hosted instance per class
 * and runs the main looper until a condition holds. The tests check status sequences, files on
 * disk and the order of saves and loads.
 */
package com.cyvinia.samiyusufreligisarkilar;

import static com.cyvinia.samiyusufreligisarkilar.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the service does, run as the app joins its parts: the test does the host's part by starting
 * each service that was asked for, one instance per class, and hears the broadcasts as a client.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	
	private static final String SONG  = "http://example.invalid/song.mp3";
	private static final String OTHER = "http://example.invalid/other.mp3";
	/**
	 * Every served body; downloaded files are compared with it byte for byte.
	 */
	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	
	private final Application 		app			= RuntimeEnvironment.getApplication();
	private final List<Intent>		received	= new ArrayList<>();
	/**
	 * One controller per service class name, so repeated starts reach the same instance, as they
	 * would on a device.
	 */
	private final Map<String, ServiceController<?>>	hosted = new HashMap<>();
	/**
	 * Holds "/slow" responses open until tearDown counts it down.
	 */
	private final CountDownLatch	release		= new CountDownLatch(1);
	private HttpServer				server;
	private ServiceController<AudioCacheService>	controller;
	private AudioCacheService		service;
	
	@Before
	public void setUp() throws Exception {
		final IntentFilter filter = new IntentFilter();
		// Besides the service's own replies, the filter hears AudioCacheSaver's SAVED, which
		// destroySavesTheLoadedFile waits for.
		for (String action : new String[] { BROADCAST_STATUS, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED,
				BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ALREADY_IN_CACHE, AudioCacheSaver.BROADCAST_SAVED }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.app.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		
		// Port 0 picks a free port; url() reads the chosen port back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so a held "/slow" exchange does not block the requests that follow
		// it.
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// ".html" paths get "text/html; charset=utf-8", which
			// refusedDownloadsEndInErrorOrStartNothing expects the download to refuse.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// Length -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else try (OutputStream body = exchange.getResponseBody()) {
				// "/slow" declares 1000 bytes but writes only AUDIO, so the client's read blocks
				// and the download stays DOWNLOADING until release or server stop.
				exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 1000 : AUDIO.length);
				body.write(AUDIO);
				body.flush();
				if (path.startsWith("/slow")) {
					this.release.await();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		this.server.start();
		
		this.controller = newService();
		this.service    = this.controller.get();
	}
	
	@After
	public void tearDown() {
		// Counting down first lets held handlers return before the server stops.
		this.release.countDown();
		this.server.stop(0);
	}
	
	private ServiceController<AudioCacheService> newService() {
		// Only created, not started; tests send starts through the controller or through the
		// service's own calls.
		return Robolectric.buildService(AudioCacheService.class).create();
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}
	
	private void command(ServiceController<AudioCacheService> target, String action, String extra, String value) {
		final Intent intent = new Intent(action);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		// Flags 0 and startId 1 for every command sent this way.
		target.withIntent(intent).startCommand(0, 1);
	}
	
	/**
	 * Does the host's part until done holds: each recorded start goes to the one instance of its
	 * class, and the main looper delivers what was sent.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void await(BooleanSupplier done) throws Exception {
		// Polls every 10 ms and fails after 10 seconds; the sleep runs only between rounds, so a
		// condition already true returns at once.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			Intent started;
			// Drains all recorded starts, including any started by earlier deliveries, before
			// running the looper.
			while ((started = shadowOf(this.app).getNextStartedService()) != null) {
				final String name = started.getComponent().getClassName();
				if (!this.hosted.containsKey(name)) {
					// The class is created on its first start only; later starts reuse that
					// instance and so see the state it keeps.
					this.hosted.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
				}
				this.hosted.get(name).withIntent(started).startCommand(0, 1);
			}
			// Running the main looper delivers queued broadcasts to the receiver in setUp, which
			// fills received.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
	
	private Intent last(String action, String extra, String value) {
		// Searches from the end, so the newest match wins; a null extra matches on action alone.
		for (int i = this.received.size() - 1; i >= 0; i--) {
			final Intent intent = this.received.get(i);
			if (intent.getAction().equals(action) && (extra == null || value.equals(intent.getStringExtra(extra)))) return intent;
		}
		return null;
	}
	
	private void awaitBroadcast(String action, String extra, String value) throws Exception {
		await(() -> last(action, extra, value) != null);
	}
	
	private List<String> statuses(String uri) {
		final List<String> found = new ArrayList<>();
		for (Intent intent : this.received) {
			// Status broadcasts name their URI in EXTRA_FILE; the result keeps arrival order.
			if (intent.getAction().equals(BROADCAST_STATUS) && uri.equals(intent.getStringExtra(EXTRA_FILE))) {
				found.add(intent.getStringExtra(EXTRA_STATUS));
			}
		}
		return found;
	}
	
	private AudioCacheMap readFile(String fileName) throws Exception {
		// Reads the saved file directly, bypassing the loader, to check what was written.
		try (DataInputStream in = new DataInputStream(this.app.openFileInput(fileName))) {
			return AudioCacheMap.read(in);
		}
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSetsItemsAndHearsEachStatusChange() throws Exception {
		// The binder hands back the service itself, which assertSame checks below.
		final AudioCacheService bound = ((LocalBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<>();
		bound.setListener((uri, status) -> heard.add(uri + " " + status));
		
		bound.setPath(SONG, "/music/song.mp3");
		bound.setCached(SONG, true);
		bound.setStatus(SONG, CacheItem.Status.QUEUED);
		bound.setStateAt(SONG, 2, CacheItem.Status.READY);
		// Running the looper delivers the status broadcasts that statuses() reads.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertSame(this.service, bound);
		assertEquals("/music/song.mp3", bound.getPath(SONG));
		assertTrue(bound.isCached(SONG));
		assertEquals(2, bound.getItem(SONG).state);
		assertEquals(CacheItem.Status.READY, bound.getStatus(SONG));
		// Only setStatus and setStateAt are heard, and each is both told to the listener and
		// broadcast; setPath and setCached produce nothing.
		assertEquals(Arrays.asList(SONG + " QUEUED", SONG + " READY"), heard);
		assertEquals(Arrays.asList("QUEUED", "READY"), statuses(SONG));
	}
	
	@Test
	public void downloadFetchesTheFileThenFindsItInCache() throws Exception {
		final String uri = url("/song.mp3");
		final Intent intent = new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true);
		this.controller.withIntent(intent).startCommand(0, 1);
		awaitBroadcast(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri);
		
		final String path = this.service.getPath(uri);
		// With no path given, the file lands at makePath(uri), and no temp file is left.
		assertEquals(this.service.makePath(uri), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(this.service.getTempPath(uri)).exists());
		assertTrue(this.service.isCached(uri));
		// The status goes QUEUED, then DOWNLOADING when the server's reply is accepted, then
		// DOWNLOADED.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertNotNull(last(BROADCAST_DOWNLOADING, EXTRA_TO_PATH, path));
		assertTrue(last(BROADCAST_DOWNLOADED, EXTRA_TO_PATH, path).getBooleanExtra(EXTRA_AUTOPLAY, false));
		
		// A second request for a cached URI is answered with ALREADY_IN_CACHE, and no service is
		// started, as the null next-start shows.
		assertTrue(this.service.download(uri, false, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(last(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH, path));
		assertNull(shadowOf(this.app).getNextStartedService());
	}
	
	@Test
	public void refusedDownloadsEndInErrorOrStartNothing() throws Exception {
		// A refused content type and a 404 both end in ERROR, leave the URI uncached and leave no
		// file at its path.
		for (String uri : new String[] { url("/page.html"), url("/missing.mp3") }) {
			assertTrue(this.service.download(uri, false, false));
			awaitBroadcast(BROADCAST_ERROR, EXTRA_FILE, uri);
			assertEquals(CacheItem.Status.ERROR, this.service.getStatus(uri));
			assertFalse(this.service.isCached(uri));
			assertFalse(new File(this.service.getPath(uri)).exists());
		}
		assertTrue(last(BROADCAST_ERROR, EXTRA_FILE, url("/page.html")).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertTrue(last(BROADCAST_ERROR, EXTRA_FILE, url("/missing.mp3")).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
		
		// An empty URI and a missing network both make download return false before anything is
		// started or stored.
		assertFalse(this.service.download("", false, false));
		shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(this.service.download(url("/song.mp3"), false, false));
		assertNull(shadowOf(this.app).getNextStartedService());
		assertFalse(this.service.contains(url("/song.mp3")));
	}
	
	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
		final String uri = url("/slow.mp3");
		assertTrue(this.service.download(uri, false, false));
		// "/slow" keeps the body open, so the download is still running when the cancel arrives.
		await(() -> this.service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
		
		this.service.cancelDownload(uri);
		// await is needed here too: it delivers the cancel start to the same FileDownloader
		// instance that holds the running download.
		await(() -> this.service.getStatus(uri) == CacheItem.Status.CANCELLED);
		assertFalse(new File(this.service.getPath(uri)).exists());
		assertFalse(new File(this.service.getTempPath(uri)).exists());
		assertFalse(this.service.isCached(uri));
	}
	
	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
		final File file = new File(this.app.getCacheDir(), "song.mp3");
		Files.write(file.toPath(), AUDIO);
		this.service.setPath(SONG, file.getPath());
		this.service.setCached(SONG, true);
		command(this.controller, ACTION_DELETE, EXTRA_FROM_URI, SONG);
		awaitBroadcast(BROADCAST_DELETED, EXTRA_FROM_URI, SONG);
		assertEquals(file.getPath(), last(BROADCAST_DELETED, null, null).getStringExtra(EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(this.service.isCached(SONG));
		// After a successful delete the item is uncached and set back to READY, and DELETED
		// carries the deleted path.
		assertEquals(CacheItem.Status.READY, this.service.getStatus(SONG));
		
		final File folder = new File(this.app.getCacheDir(), "full");
		folder.mkdirs();
		// A folder with a file inside cannot be removed by File.delete, which forces the error
		// path.
		new FileOutputStream(new File(folder, "inside")).close();
		this.service.setPath(OTHER, folder.getPath());
		this.service.setCached(OTHER, true);
		command(this.controller, ACTION_DELETE, EXTRA_FROM_URI, OTHER);
		awaitBroadcast(BROADCAST_ERROR, EXTRA_FILE, OTHER);
		assertEquals(this.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				last(BROADCAST_ERROR, null, null).getStringExtra(EXTRA_ERROR_MESSAGE));
		// A failed delete leaves the item cached.
		assertTrue(this.service.isCached(OTHER));
		
		// A deletion that ends after the service is destroyed still reports it.
		Files.write(file.toPath(), AUDIO);
		this.service.setCached(SONG, true);
		this.received.clear();
		command(this.controller, ACTION_DELETE, EXTRA_FROM_URI, SONG);
		this.controller.destroy();
		awaitBroadcast(BROADCAST_DELETED, EXTRA_FROM_URI, SONG);
		assertFalse(file.exists());
	}
	
	@Test
	public void savedStoreLoadsIntoANewServiceAndAMissingFileIsAnError() throws Exception {
		// The file name used when a save request carries no EXTRA_FILENAME.
		final String defaultName = "com.cyvinia.samiyusufreligisarkilar_cache.dat";
		this.service.setPath(SONG, "/music/song.mp3");
		this.service.setCached(SONG, true);
		this.service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
		this.service.setStatus(OTHER, CacheItem.Status.ERROR);
		command(this.controller, ACTION_SAVE_CACHE, null, null);
		awaitBroadcast(BROADCAST_SAVED, EXTRA_FILENAME, defaultName);
		assertTrue(this.app.getFileStreamPath(defaultName).exists());
		
		final ServiceController<AudioCacheService> second = newService();
		command(second, ACTION_LOAD_CACHE, EXTRA_FILENAME, defaultName);
		awaitBroadcast(BROADCAST_LOADED, EXTRA_FILENAME, defaultName);
		final AudioCacheService loaded = second.get();
		assertEquals("/music/song.mp3", loaded.getPath(SONG));
		assertTrue(loaded.isCached(SONG));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(SONG));
		assertFalse(loaded.isCached(OTHER));
		assertEquals(CacheItem.Status.ERROR, loaded.getStatus(OTHER));
		loaded.setStatus(OTHER, CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		// "ERROR" came from the first service's setStatus and "READY" from the loaded one, so the
		// loaded store also broadcasts its status changes.
		assertEquals(Arrays.asList("ERROR", "READY"), statuses(OTHER));
		
		this.received.clear();
		command(second, ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.dat");
		awaitBroadcast(BROADCAST_ERROR, null, null);
		assertNull(last(BROADCAST_LOADED, null, null));
		// A failed load sends ERROR and no LOADED, and leaves the loaded store as it was.
		assertEquals("/music/song.mp3", loaded.getPath(SONG));
	}
	
	private void saveAndAwait(String fileName) throws Exception {
		command(this.controller, ACTION_SAVE_CACHE, EXTRA_FILENAME, fileName);
		awaitBroadcast(BROADCAST_SAVED, EXTRA_FILENAME, fileName);
	}
	
	@Test
	public void requestLoadSavesTheLoadedFileBeforeLoadingAnother() throws Exception {
		this.service.setStatus(SONG, CacheItem.Status.READY);
		// a.dat holds only SONG, while b.dat holds both SONG and OTHER.
		saveAndAwait("a.dat");
		this.service.setStatus(OTHER, CacheItem.Status.READY);
		saveAndAwait("b.dat");
		this.service.requestLoad("a.dat");
		awaitBroadcast(BROADCAST_LOADED, EXTRA_FILENAME, "a.dat");
		// Loading replaces the store, so OTHER, set before a.dat was loaded, is gone.
		assertFalse(this.service.contains(OTHER));
		
		this.service.setStatus(SONG, CacheItem.Status.ERROR);
		this.received.clear();
		this.service.requestLoad("b.dat");
		awaitBroadcast(BROADCAST_LOADED, EXTRA_FILENAME, "b.dat");
		// Loading another file first saves the current one: a.dat's SAVED comes before b.dat's
		// LOADED, and a.dat then holds the ERROR set after it was loaded.
		assertTrue(this.received.indexOf(last(BROADCAST_SAVED, EXTRA_FILENAME, "a.dat")) >= 0);
		assertTrue(this.received.indexOf(last(BROADCAST_SAVED, EXTRA_FILENAME, "a.dat"))
				< this.received.indexOf(last(BROADCAST_LOADED, EXTRA_FILENAME, "b.dat")));
		assertEquals(CacheItem.Status.ERROR, readFile("a.dat").getStatus(SONG));
		assertTrue(this.service.contains(OTHER));
	}
	
	@Test
	public void destroySavesTheLoadedFile() throws Exception {
		this.service.setStatus(SONG, CacheItem.Status.READY);
		saveAndAwait("a.dat");
		command(this.controller, ACTION_LOAD_CACHE, EXTRA_FILENAME, "a.dat");
		awaitBroadcast(BROADCAST_LOADED, EXTRA_FILENAME, "a.dat");
		this.service.setStatus(OTHER, CacheItem.Status.ERROR);
		this.received.clear();
		
		this.controller.destroy();
		// Destroying the service saves the loaded file; the test waits for AudioCacheSaver's own
		// SAVED reply, and the file then holds the change made after loading.
		awaitBroadcast(AudioCacheSaver.BROADCAST_SAVED, EXTRA_FILENAME, "a.dat");
		assertEquals(CacheItem.Status.ERROR, readFile("a.dat").getStatus(OTHER));
	}
}
