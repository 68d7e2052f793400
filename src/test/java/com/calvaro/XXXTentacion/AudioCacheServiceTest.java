/*
 * Each test gets a fresh LocalBroadcastManager, broadcast list and AudioCacheService. It drives
 * the service either through its methods, as a bound client would, or with commands built by
 * AudioCacheExample.parse. One loopback HTTP server, started once on a free port, serves every
 * download. Results are checked through the service's item methods, files on disk, the recorded
 * broadcasts and Robolectric shadows. last picks the newest broadcast of an action.
 */
package com.calvaro.XXXTentacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of AudioCacheService, with AudioCacheExample doing Android's part. The HTTP server
 * answers each path with the path's own bytes: as audio, as text/html for *.html, and with 404 for
 * paths that hold "missing".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Shared by every test, and uri builds addresses from its port.
	 */
	private static HttpServer server;
	
	private Application context;
	
	private List<Intent> broadcasts;
	
	private AudioCacheService service;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			final String path = exchange.getRequestURI().getPath();
			// Example: /a.mp3 is answered with the six bytes of the text "/a.mp3", which the
			// download test compares with the saved file.
			final byte[] body = path.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The length is fixed before the body is sent, so the answer carries a Content-Length
			// and FileDownloader reports a real TOTAL_BYTES.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
	
	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}
	
	@Before
	public void setUp()
	{
		// a new LocalBroadcastManager, so that the services of earlier tests hear nothing
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		context = RuntimeEnvironment.getApplication();
		// Registered after the reset, so it listens on the new instance.
		broadcasts = AudioCacheExample.recordBroadcasts();
		// A new service per test, so no item from an earlier test is held in memory.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}
	
	private static String uri(final String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}
	
	private void start(final String command) throws Exception
	{
		// Every command uses start id 1. onStartCommand runs on this thread, and then the services
		// it started are run.
		service.onStartCommand(AudioCacheExample.parse(command), 0, 1);
		AudioCacheExample.runStartedServices();
	}
	
	private void download(final String... paths) throws Exception
	{
		for(final String path : paths)
		{
			// Every path must be accepted. The queued downloads run together once
			// runStartedServices is called below.
			assertTrue(service.requestDownload(uri(path)));
		}
		
		AudioCacheExample.runStartedServices();
	}
	
	/**
	 * The last local broadcast with this short action, such as "AudioCache.broadcast.SAVED".
	 */
	private Intent last(final String action)
	{
		// Null when no broadcast matches. Each later match replaces the earlier one, so the newest
		// is returned.
		Intent found = null;
		
		for(final Intent intent : broadcasts)
		{
			if(intent.getAction().equals("com.calvaro.XXXTentacion.".concat(action)))
			{
				found = intent;
			}
		}
		
		return found;
	}
	
	private static String extra(final Intent intent, final String name)
	{
		// Null when the extra is missing or is not a string.
		return intent.getStringExtra("com.calvaro.XXXTentacion.extra.".concat(name));
	}
	
	@Test
	public void boundClientSetsAndReadsItemsAndHearsStatusChanges()
	{
		@SuppressWarnings("unchecked")
		final AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		final List<String> told = new ArrayList<>();
		// The listener is called synchronously, so told is already filled when the asserts run.
		manager.setStatusListener((key, state) -> told.add(key + " " + state));
		
		// Creates the item song with progress 40 and the state DOWNLOADING, which notifies once.
		manager.setItemProgressAndState("song", 40, CacheItem.State.DOWNLOADING);
		// Pinning does not notify, so told keeps a single entry.
		manager.setItemPinned("song", true);
		
		assertTrue(manager.hasItem("song"));
		assertEquals(40, manager.getItem("song").progress);
		assertTrue(manager.getItem("song").pinned);
		assertFalse("no file path yet", manager.isItemCached("song"));
		assertEquals(List.of("song DOWNLOADING"), told);
		// The STATUS_CHANGE broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DOWNLOADING", extra(last("AudioCache.broadcast.STATUS_CHANGE"), "STATUS"));
	}
	
	@Test
	public void setItemCommandSetsTheState() throws Exception
	{
		// STATUS carries the state's name as text.
		start("SET_ITEM FROM_URI=song STATUS=CANCELLED");
		
		assertEquals(CacheItem.State.CANCELLED, service.getItem("song").state);
	}
	
	@Test
	public void evictionPastCapacityDeletesTheLeastRecentlyUsedUnpinnedItem() throws Exception
	{
		// Both downloads finish pinned, so neither can be evicted yet.
		download("/old.mp3", "/pinned.mp3");
		final File oldFile = new File(service.getItemFilePath(uri("/old.mp3")));
		// Unpinning makes /old.mp3 the only item that eviction can take from the two downloads.
		service.setItemPinned(uri("/old.mp3"), false);
		
		// Example with capacity C: the two downloads plus item2 through itemC make C+1 items. The
		// last setItemState therefore evicts the oldest unpinned item, /old.mp3, skipping the
		// pinned one.
		for(int index = 2; index <= AudioCacheService.getCacheCapacity(); index++)
		{
			service.setItemState("item" + index, CacheItem.State.READY);
		}
		
		// Lets the DELETED broadcast be delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.hasItem(uri("/old.mp3")));
		// Eviction removed the file on disk, not just the entry.
		assertFalse(oldFile.exists());
		assertEquals(uri("/old.mp3"), extra(last("AudioCache.broadcast.DELETED"), "FROM_URI"));
		assertTrue(service.isItemCached(uri("/pinned.mp3")));
	}
	
	@Test
	public void downloadsItemsIntoTheCacheAndEndsTheForegroundState() throws Exception
	{
		// When sent, this PendingIntent broadcasts the action play, which the test later finds
		// among the application's broadcasts.
		final PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.downloadItem(uri("/a.mp3"), false, true, play));
		// download also runs the services that downloadItem queued, so both files download in one
		// pass.
		download("/b.mp3");
		
		for(final String path : new String[]{"/a.mp3", "/b.mp3"})
		{
			assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri(path)).state);
			assertTrue(service.isItemCached(uri(path)));
			// Each file holds its own path, because that is what the server sends.
			assertEquals(path, new String(Files.readAllBytes(new File(service.getItemFilePath(uri(path))).toPath()),
					StandardCharsets.UTF_8));
			assertTrue(broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith(
					"AudioCache.broadcast.DOWNLOADED") && uri(path).equals(extra(intent, "FROM_URI"))));
		}
		
		// play must be the first broadcast the application sent.
		assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
		// After the last download the service left the foreground state, and its notification is
		// gone.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(
				R.id.audio_download_notification));
	}
	
	@Test
	public void aFinishedItemIsAlreadyInCacheAndStartsNoNotification() throws Exception
	{
		download("/c.mp3");
		
		// The second request for /c.mp3 finds it already cached.
		download("/c.mp3");
		
		assertEquals(uri("/c.mp3"), extra(last("AudioCache.broadcast.ALREADY_IN_CACHE"), "FROM_URI"));
		assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(
				R.id.audio_download_notification));
	}
	
	@Test
	public void anHtmlAnswerOrAnErrorStatusSetsErrorAndBroadcastsTheMessage() throws Exception
	{
		// /page.html comes back as text/html and /missing.mp3 comes back with 404, and both must
		// end in ERROR.
		for(final String path : new String[]{"/page.html", "/missing.mp3"})
		{
			download(path);
			
			assertEquals(CacheItem.State.ERROR, service.getItem(uri(path)).state);
			final Intent error = last("AudioCache.broadcast.ERROR");
			// The service's ERROR names the item in FILE, not in FROM_URI.
			assertEquals(uri(path), extra(error, "FILE"));
			assertTrue(extra(error, "ERROR_MESSAGE").length() > 0);
			// No file is left at the item's path.
			assertFalse(new File(service.getItemFilePath(uri(path))).exists());
		}
	}
	
	@Test
	public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception
	{
		// An unknown URI cannot be deleted, so the call returns false.
		assertFalse(service.deleteItem(uri("/unknown.mp3")));
		download("/d.mp3");
		final File file = new File(service.getItemFilePath(uri("/d.mp3")));
		
		// DELETE goes through onStartCommand, and runStartedServices waits for the background
		// deletes to finish.
		start("DELETE FROM_URI=" + uri("/d.mp3"));
		
		assertFalse(file.exists());
		assertEquals(uri("/d.mp3"), extra(last("AudioCache.broadcast.DELETED"), "FROM_URI"));
		assertFalse(service.getItem(uri("/d.mp3")).pinned);
		// Deleting resets the item to READY instead of removing it.
		assertEquals(CacheItem.State.READY, service.getItem(uri("/d.mp3")).state);
	}
	
	@Test
	public void aFileThatCannotBeDeletedKeepsTheItemPinned() throws Exception
	{
		download("/e.mp3");
		final File file = new File(service.getItemFilePath(uri("/e.mp3")));
		// Replaces the file with a folder that holds a file, so File.delete fails on that path.
		assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
		
		start("DELETE FROM_URI=" + uri("/e.mp3"));
		
		// The ERROR message names the path that could not be deleted.
		assertTrue(extra(last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE").contains(file.getPath()));
		assertTrue(service.isItemCached(uri("/e.mp3")));
	}
	
	@Test
	public void aSavedCacheLoadsBackAndBecomesCurrent() throws Exception
	{
		download("/f.mp3");
		final String path = service.getItemFilePath(uri("/f.mp3"));
		// Writes the current cache to the file saved.
		start("SAVE_CACHE FILENAME=saved");
		assertEquals("saved", extra(last("AudioCache.broadcast.SAVED"), "FILENAME"));
		
		// A fresh service, so the item checked below comes back from the file.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		start("LOAD_CACHE FILENAME=saved");
		
		assertEquals("saved", extra(last("AudioCache.broadcast.LOADED"), "FILENAME"));
		final CacheItem item = service.getItem(uri("/f.mp3"));
		assertEquals(path, item.filePath);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		
		// A change after loading. SAVE_CACHE without FILENAME must then write to the loaded file,
		// saved.
		service.setItemState("later", CacheItem.State.QUEUED);
		start("SAVE_CACHE");
		// readCache reads the file directly, bypassing the service.
		assertTrue(AudioCacheLoader.readCache(context, "saved").hasItem("later"));
	}
	
	@Test
	public void loadingAMissingFileGivesError() throws Exception
	{
		start("LOAD_CACHE FILENAME=missing");
		
		// The missing file ends in the service's ERROR, with an empty FILE extra.
		assertEquals("", extra(last("AudioCache.broadcast.ERROR"), "FILE"));
	}
	
	@Test
	public void mergeAndDeleteFoldsTheFileIntoTheCurrentCache() throws Exception
	{
		// This map is written straight to the file merged, without going through the service.
		final AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		other.setState("fromFile", CacheItem.State.READY);
		AudioCacheSaver.writeCache(context, "merged", other);
		service.setItemState("inMemory", CacheItem.State.QUEUED);
		
		// Starts AudioCacheLoader directly, and its LOADED reply carries MERGE_AND_DELETE true
		// back to the service.
		service.startService(AudioCacheExample.parse("AudioCacheLoader: FILENAME=merged MERGE_AND_DELETE=true"));
		AudioCacheExample.runStartedServices();
		
		assertEquals("merged", extra(last("AudioCache.broadcast.LOADED"), "FILENAME"));
		// Both the file's item and the in-memory item are present, so the file was merged in
		// rather than swapped in.
		assertTrue(service.hasItem("fromFile") && service.hasItem("inMemory"));
		assertFalse(context.getFileStreamPath("merged").exists());
		// The service records the deleted file in its shared preferences under notfound_ followed
		// by the file name.
		assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merged", false));
	}
	
	@Test
	public void onlyIfChangedSavesOnlyAfterAChange() throws Exception
	{
		// Nothing has changed since the service started, so no file is written.
		start("SAVE_CACHE FILENAME=unchanged ONLY_IF_CHANGED=true");
		assertFalse(context.getFileStreamPath("unchanged").exists());
		
		// Any setter counts as a change.
		service.setItemState("song", CacheItem.State.QUEUED);
		start("SAVE_CACHE FILENAME=unchanged ONLY_IF_CHANGED=true");
		assertTrue(context.getFileStreamPath("unchanged").exists());
	}
	
	@Test
	public void aDownloadThatEndsAfterItsFileWasSwitchedIsStoredIntoThatFile() throws Exception
	{
		// Creates both files, and the load that follows makes tagged the current cache.
		start("SAVE_CACHE FILENAME=switchedTo");
		start("SAVE_CACHE FILENAME=tagged");
		start("LOAD_CACHE FILENAME=tagged");
		assertTrue(service.requestDownload(uri("/g.mp3")));
		// Takes the queued download out of the queue before it can run, so the current file can
		// change first.
		final Intent downloadIntent = shadowOf(context).getNextStartedService();
		
		// Switches the current cache to switchedTo while the download is still pending.
		start("LOAD_CACHE FILENAME=switchedTo");
		// Only now does the download run.
		service.startService(downloadIntent);
		AudioCacheExample.runStartedServices();
		
		assertEquals(uri("/g.mp3"), extra(last("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
		// The finished item is read back from tagged, the file that was current when the download
		// was requested.
		final CacheItem item = AudioCacheLoader.readCache(context, "tagged").getItem(uri("/g.mp3"));
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertTrue(item.pinned);
	}
}
