/*
 * Checks the cache and failure paths of the ImageDownloadManager singleton over an images folder
 * in the app's cache directory. Each test calls init on that folder first, and request() queues a
 * decoding download whose listener appends its result string to results. In the cases covered,
 * init removes an 8-day-old file and keeps a 6-day-old one, and an undecodable cached file gives
 * an error and is deleted. A response cut short leaves no cache entry, and a cancelled listener
 * gets no callback.
 */
package com.braroria.sdk.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.util.Base64Coder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadManagerTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate cache files.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The same singleton serves every test, while results belongs to each test instance.
     */
    private final ImageDownloadManager manager = ImageDownloadManager.getInstance();
    private final List<String> results = new ArrayList<String>();
    private File cache;

    @Before
    public void makeCacheDir() {
        cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        cache.mkdirs();
    }

    /**
     * Writes bytes that are not an image and sets the file's modified time age milliseconds into
     * the past.
     */
    private File cacheFile(String name, long age) throws Exception {
        File file = new File(cache, name);
        Files.write(file.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private ImageDownloadManager.ImageInfo request(String url) {
        ImageDownloadManager.ImageInfo info = new ImageDownloadManager.ImageInfo();
        info.imageURL = url;
        info.decoding = true;
        info.listener = (result, image) -> results.add(result);
        manager.reqDownload(info);
        return info;
    }

    @Test
    public void cacheFilesUnusedForSevenDaysAreDeleted() throws Exception {
        File old = cacheFile("old", 8 * DAY);
        File recent = cacheFile("recent", 6 * DAY);
        manager.init(cache.getPath());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void cachedFileThatCannotBeDecodedIsDeleted() throws Exception {
        // Makes Robolectric's BitmapFactory reject bytes that are not an image, so decoding the
        // cached file fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        manager.init(cache.getPath());
        String url = "http://127.0.0.1:9/broken.png";
        // Cache files are named by the MD5 hash string of their URL, so the request finds this
        // one.
        File broken = cacheFile(Base64Coder.getMD5HashString(url), 0);
        request(url);
        Jobs.await(() -> !results.isEmpty());
        assertEquals(ImageDownloadManager.STATE_IMAGE_DOWNLOAD_ERROR, results.get(0));
        assertFalse(broken.exists());
    }

    @Test
    public void downloadCutOffMidwayLeavesNoCacheFile() throws Exception {
        manager.init(cache.getPath());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The header promises 10000 bytes, but only a short body follows before the
                    // socket closes, so the download ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 10000\r\n\r\n"
                            + "part of an image").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/icon.png";
            request(url);
            Jobs.await(() -> !results.isEmpty());
            assertEquals(ImageDownloadManager.STATE_IMAGE_DOWNLOAD_ERROR, results.get(0));
            assertFalse(manager.existFileCache(url));
        }
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws Exception {
        AdServer server = Jobs.server("{\"offers\": []}");
        manager.init(cache.getPath());
        ImageDownloadManager.ImageInfo info = request(server.getUrl() + "/image/icon.png");
        // Cancels by listener right after queuing.
        manager.cancelDownload(info.listener);
        // Waits one second of wall time, since a missing callback cannot be awaited directly.
        long end = System.currentTimeMillis() + 1000;
        Jobs.await(() -> System.currentTimeMillis() > end);
        assertTrue(results.isEmpty());
    }
}
