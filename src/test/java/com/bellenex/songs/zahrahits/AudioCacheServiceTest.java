/*
 * Exercises AudioCacheService through its bound AudioCacheApi and its start commands, against a
 * local HTTP server, and follows the local broadcasts it sends. Downloads run in the started
 * services that Host runs. Each case checks item status, the stored file and the sequence of
 * events for downloading, cancelling, refusing, deleting, saving, loading, merging and evicting.
 * Cache maps are kept statically by name, so setUp clears the names the cases use.
 */
package com.bellenex.songs.zahrahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's broadcast actions and intent extras; events() strips the first to
     * leave bare event names.
     */
    private static final String BROADCAST = "com.bellenex.songs.zahrahits.AudioCache.broadcast.";
    private static final String EXTRA = "com.bellenex.songs.zahrahits.extra.";
    /**
     * The body served for every path; a downloaded file must match it byte for byte.
     */
    private static final byte[] SONG = "ID3 a song of some bytes".getBytes();
    private final Host host = new Host();
    /**
     * The Accept header of each request, in order, so a case can count the requests and check what
     * was asked for.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as an HTML page and paths starting with /missing
            // get a 404, so a refused download can be provoked by its path alone.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        // Cache maps live in a static table by name, so entries left by an earlier case are
        // cleared here.
        for (String name : new String[] {"saved", "other", "first", "second", "small"})
            AudioCacheService.putCacheMap(name, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder whose service is the API; the cast is unchecked because
        // the type is generic.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        broadcasts = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Drains the recorded broadcasts into bare event names. STATUS_CHANGE is left out, because it
     * accompanies status updates and would clutter each expected list.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String event = intent.getAction().replace(BROADCAST, "");
            if (!event.equals("STATUS_CHANGE"))
                events.add(event);
        }
        broadcasts.clear();
        return events;
    }

    private void command(String action, Intent extras) throws Exception {
        // Sends a start command built from the action name and the extras, then lets the host run
        // what it queued.
        service.onStartCommand(new Intent("com.bellenex.songs.zahrahits.AudioCache.action." + action).putExtras(extras), 0, 1);
        host.run();
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        // requestDownload returns true when it accepts the URI; the host then runs the downloader
        // service it started.
        assertTrue(api.requestDownload(uri));
        host.run();
        return uri;
    }

    @Test
    public void downloadStoresTheServedFileOnce() throws Exception {
        String uri = download("/song.mp3");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        assertEquals(List.of("audio/*"), acceptHeaders);
        assertTrue(api.isItemStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
        assertTrue(api.getItemPath(uri).startsWith(api.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));

        // A second request finds the item already stored: only ALREADY_IN_CACHE is broadcast, the
        // server sees no second request, and the service leaves the foreground.
        assertTrue(api.requestDownload(uri));
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), events());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, acceptHeaders.size());
    }

    @Test
    public void aDownloaderDestroyedMidDownloadCancels() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A zero length makes the response chunked. The handler sends one chunk and then blocks on
        // the latch, which holds the download open.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                out.flush();
                release.await();
                out.write(SONG);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        String uri = url("/slow.mp3");
        assertTrue(api.requestDownload(uri));
        // Takes the downloader's intent off the started-service queue, so Host.run cannot handle
        // it on the main thread; the download runs on its own thread instead.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        Thread download = new Thread(() -> downloader.onHandleIntent(intent));
        download.start();
        host.runUntil(() -> api.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Destroying the downloader while it waits for more data must cancel the item. The latch
        // is released only afterwards, so the server and the download thread can finish.
        downloader.onDestroy();
        release.countDown();
        download.join();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(new File(api.getItemPath(uri)).exists());
    }

    @Test
    public void refusedDownloadsAreErrors() throws Exception {
        String page = download("/page.html");
        // The last broadcast so far is the HTML page's ERROR, which names the URI and the content
        // type that was refused.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        String missing = download("/missing.mp3");
        // broadcasts was not drained after the page, so both errors appear here: the page's and
        // the 404's.
        assertEquals(List.of("ERROR", "ERROR"), events());
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);
        assertFalse(api.isItemStored(missing));
        // An empty URI is refused at once. After that, the service is out of the foreground.
        assertFalse(api.requestDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheStoredFile() throws Exception {
        String uri = download("/song.mp3");
        File file = new File(api.getItemPath(uri));
        events();
        command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));
        // The host runs until the item no longer counts as stored; then the file must be gone and
        // DELETED must have been sent.
        host.runUntil(() -> !api.isItemStored(uri));
        assertFalse(file.exists());
        assertEquals(List.of("DELETED"), events());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String uri = download("/song.mp3");
        String path = api.getItemPath(uri);
        events();
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(List.of("SAVED"), events());

        // Dropping the in-memory map for 'saved' makes switchCache read it back from the file
        // written above, keeping the same item path.
        AudioCacheService.putCacheMap("saved", null);
        service.switchCache("saved", false);
        host.run();
        assertEquals(List.of("LOADED"), events());
        assertTrue(api.isItemStored(uri));
        assertEquals(path, api.getItemPath(uri));

        // Loading a name that was never saved broadcasts ERROR.
        command("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "never-saved"));
        assertEquals(List.of("ERROR"), events());
    }

    @Test
    public void onlyIfChangedSavesAfterAStatusChange() throws Exception {
        Intent saveIfChanged = new Intent().putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        api.setItemStatus("a", CacheItem.Status.QUEUED);
        // The sleeps put at least 2 ms between the status change and the first save, and between
        // the two saves.
        Thread.sleep(2);
        command("SAVE_CACHE", saveIfChanged);
        assertEquals(List.of("SAVED"), events());
        Thread.sleep(2);
        command("SAVE_CACHE", saveIfChanged);
        // With no status change since the last save, ONLY_IF_CHANGED skips the save and nothing is
        // broadcast.
        assertEquals(List.of(), events());
        api.setItemStatus("a", CacheItem.Status.READY);
        command("SAVE_CACHE", saveIfChanged);
        assertEquals(List.of("SAVED"), events());
    }

    @Test
    public void mergeAndDeleteFoldsTheOtherFileIn() throws Exception {
        api.setItemStatus("mine", CacheItem.Status.READY);
        // A second map holding only 'theirs' is written to the file 'other', which the loader
        // merges into the current map and then deletes.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("theirs", CacheItem.Status.READY);
        other.write(host.context, "other");
        events();
        host.context.startService(new Intent(host.context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The host runs until the file is gone; then both items must be present and the name must
        // report not found.
        host.runUntil(() -> !host.context.getFileStreamPath("other").exists());
        assertEquals(List.of("LOADED"), events());
        assertTrue(api.hasItem("mine"));
        assertTrue(api.hasItem("theirs"));
        assertTrue(AudioCacheService.isNotFound(host.context, "other"));
    }

    @Test
    public void downloadForAnotherCacheIsStoredInItsFile() throws Exception {
        service.switchCache("first", false);
        String uri = url("/song.mp3");
        assertTrue(api.requestDownload(uri));
        // The request is made while 'first' is current; the cache switches to 'second' before the
        // download runs.
        service.switchCache("second", false);
        host.run();
        assertTrue(events().contains("DOWNLOADED"));
        assertFalse(api.hasItem(uri));
        assertTrue(AudioCacheService.getCacheMap("first").isStored(uri));
        // The finished download is recorded in 'first', both in memory and in its saved file, not
        // in the current map.
        assertTrue(AudioCacheMap.read(host.context, "first").isStored(uri));
    }

    @Test
    public void boundApiBroadcastsStatusChanges() throws Exception {
        api.setItemProgressStatus("a", 40, CacheItem.Status.DOWNLOADING);
        host.run();
        Intent change = broadcasts.get(0);
        // The first recorded broadcast is STATUS_CHANGE, carrying the new status name and the item
        // key.
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("a", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(40, api.getCacheItem("a").progress);
        api.setItemStored("a", true);
        assertTrue(api.isItemStored("a"));
    }

    @Test
    public void aFullMapDropsItsEldestFile() throws Exception {
        String uri = download("/song.mp3");
        File file = new File(api.getItemPath(uri));
        // A map built with 1 as its first argument receives the downloaded item and is made
        // current.
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.merge(service.cacheMap);
        AudioCacheService.putCacheMap("small", small);
        service.switchCache("small", false);
        events();
        small.setFileName("next", "never-written.mp3");
        // Marking a second item as stored removes the earlier downloaded file and broadcasts
        // DELETED.
        api.setItemStored("next", true);
        host.run();
        assertFalse(file.exists());
        assertEquals(List.of("DELETED"), events());

        api.setItemStatus("last", CacheItem.Status.READY);
        host.run();
        // Setting a status for yet another item, 'last', is expected to broadcast ERROR.
        assertEquals(List.of("ERROR"), events());
    }
}
