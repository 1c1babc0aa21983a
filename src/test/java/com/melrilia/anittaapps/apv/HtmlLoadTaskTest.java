/*
 * Checks HtmlLoadTask in two ways. Its static parse reads a status page body of six numbers
 * followed by a title. A task run against LocalServer or against a closed port reports its failure
 * to the listener with a distinct code. The listener's callbacks are caught in arrays and awaited
 * through AppHost.settle.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * A live stream's status page (SHOUTcast v1 7.html) read by HtmlLoadTask.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlLoadTaskTest {

    @Test
    public void parseReadsTheStatusLine() {
        // The six numbers come first, and everything after the sixth comma is the title, with its
        // own commas kept.
        StreamMetadata metadata = HtmlLoadTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
            + "</head><body>12,1,40,500,9,96,Artist - Song, Part 2</body></html>");
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 96), Arrays.asList(metadata.currentListeners,
            metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
            metadata.bitrate));
        assertEquals("Artist - Song, Part 2", metadata.getTitle());
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        String stream = LocalServer.BASE + "/stream";
        try (LocalServer server = LocalServer.start()) {
            // Three fields are too few for a status line.
            server.answer("/7.html", "text/html", "<html><body>3,1,5</body></html>");
            assertEquals(HtmlLoadTask.ERROR_NOT_STATUS_PAGE, errorCode(stream));
            // Seven fields, but the first six are not numbers.
            server.answer("/7.html", "text/html", "<html><body>Welcome, to, this, stream, server, status, page</body></html>");
            assertEquals(HtmlLoadTask.ERROR_NOT_STATUS_PAGE, errorCode(stream));
        }
        int port;
        // Binding port 0 takes a free loopback port, and closing it leaves nothing listening
        // there, so connecting to it fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertEquals(HtmlLoadTask.ERROR_CONNECTION, errorCode("http://127.0.0.1:" + port + "/stream"));
    }

    /** The code the task gives its listener for this stream, which must be an error. */
    private static int errorCode(String url) {
        // One-element arrays let the anonymous listener hand its results back to this method.
        String[] failedUrl = new String[1];
        int[] code = new int[1];
        new HtmlLoadTask(new HtmlLoadTask.ItemListener() {
            @Override
            public void onItemLoaded(StreamMetadata result) {
                fail("loaded " + result.getTitle());
            }

            @Override
            public void onItemError(String failed, int errorCode) {
                failedUrl[0] = failed;
                code[0] = errorCode;
            }
        }).execute(url);
        // Waits up to 15000 for the listener. The URL it reports must be the one the task was
        // given.
        new AppHost().settle(() -> failedUrl[0] != null, 15000);
        assertEquals(url, failedUrl[0]);
        return code[0];
    }
}
