/*
 * Checks the metadata and stream tasks from start to finish. Each task is run with
 * execute(...).get(), which waits for its background work, and finish() then drains the main
 * looper so the callback that sets trackInfo or streamInfo runs before the asserts. Tags come from
 * the MP3s in stubs/media, read either from inside a padded file or registered with Id3Tags under
 * a URL. Stream counts come from a local HttpServer that serves a fixed status page.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Gives a fresh folder for each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by the task callbacks; JUnit makes a new instance per test, so values never carry
     * over between tests.
     */
    private TrackInfo trackInfo;
    private StreamInfo streamInfo;

    @Test
    public void bundledAndRemoteFilesGiveTheirTags() throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // repository root.
        byte[] mp3 = Files.readAllBytes(Paths.get("stubs/media/remote1.mp3"));
        // A bundled file sits at an offset inside the package, as an uncompressed asset does.
        File apk = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 100 zero bytes come before the MP3, so the descriptor's offset 100 and length
            // mp3.length cover exactly the MP3's bytes.
            out.write(new byte[100]);
            out.write(mp3);
        }
        Id3Tags.readTagsOnOpen();
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 100, mp3.length);
        finish(new MetadataLoadTask(info -> trackInfo = info).execute(asset).get());
        assertTags("Stub Artist", "Stub Album", "2016");

        String url = Host.MEDIA + "remote2.mp3";
        // The bytes are keyed by the DataSource made from the same URL string that FileTask is
        // given below.
        Id3Tags.register(DataSource.toDataSource(url), Files.readAllBytes(Paths.get("stubs/media/remote2.mp3")));
        finish(new FileTask(info -> trackInfo = info).execute(url).get());
        assertTags("Stub Artist", "Stub Album", "2015");
    }

    @Test
    public void liveStreamStatusPageGivesItsCounts() throws Exception {
        // Fields are current,status,peak,max,unique,bitrate,songtitle, so this page gives
        // 3,1,5,32,2,128. The title "Song, with comma" keeps its comma, so the parser must take
        // everything after the sixth comma as the title.
        HttpServer server = statusPage("<html><body>3,1,5,32,2,128,Song, with comma</body></html>");
        finish(new StreamTask(info -> streamInfo = info).execute(streamUrl(server)).get());
        // Stopped only after get() has returned, by which point the request has been answered.
        server.stop(0);
        assertEquals(1, streamInfo.getStatus());
        assertEquals(3, streamInfo.getCurrentListeners());
        assertEquals(2, streamInfo.getUniqueListeners());
        assertEquals(5, streamInfo.getPeakListeners());
        assertEquals(32, streamInfo.getMaxListeners());
        assertEquals(128, streamInfo.getBitrate());
        assertEquals("Song, with comma", streamInfo.getSongTitle());
    }

    @Test
    public void streamThatIsDownGivesOfflineAndUnreachableServerNoStatus() throws Exception {
        // A status of 0 and nothing after the last comma: offline with an empty title.
        HttpServer server = statusPage("<html><body>0,0,4,32,0,128,</body></html>");
        String url = streamUrl(server);
        finish(new StreamTask(info -> streamInfo = info).execute(url).get());
        assertEquals(0, streamInfo.getStatus());
        assertEquals("", streamInfo.getSongTitle());

        // Once the server is stopped, the same URL no longer connects; assertSame then checks that
        // the task delivers the shared empty() instance itself, not merely an equal object.
        server.stop(0);
        finish(new StreamTask(info -> streamInfo = info).execute(url).get());
        assertSame(StreamInfo.empty(), streamInfo);
    }

    private static HttpServer statusPage(String page) throws Exception {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The task is given the /stream URL, yet this server answers only /7.html, so the task's
        // status request must go to /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A length equal to the body makes this a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // Called with the result of task.get() (background work done): runs the delivery it posted to
    // the main thread.
    private static void finish(Object result) {
        // idle() runs every main-looper task that is due, including the delivery; the result
        // argument is not used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTags(String artist, String album, String year) {
        assertEquals(artist, trackInfo.getArtist());
        assertEquals(album, trackInfo.getAlbum());
        assertEquals(year, trackInfo.getYear());
    }
}
