/*
 * Stand-in for the track hosting and live-stream (SHOUTcast v1) server that the app's remote tracks
 * name. Not part of the app: a single-file Java program (JDK only) for running it on this machine.
 *
 *   java stubs/MediaServer.java [PORT [FOLDER]]      (from the repository root; 8765, stubs/media)
 *
 * On 127.0.0.1:PORT it serves
 *   /NAME     the files of FOLDER (remote tracks, the remote playlist);
 *   /stream   an endless live MP3 stream: the FOLDER's MP3s one after another, at their bitrate,
 *             every listener at the same live position;
 *   /7.html   the stream's SHOUTcast v1 status page, counted from the open /stream connections:
 *             <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class MediaServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128; // kbit/s, that of the tracks in stubs/media

    static Path folder;
    static final List<byte[]> audio = new ArrayList<>();   // the MP3s without their ID3 tags
    static final List<String> titles = new ArrayList<>();  // their TIT2 titles
    static long startMillis;
    static final Map<String, Integer> listenersByAddress = new HashMap<>();
    static int current;
    static int peak;
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        folder = Paths.get(args.length > 1 ? args[1] : "stubs/media").toAbsolutePath().normalize();
        audio.clear(); // main runs again for each test that starts the server (Host)
        titles.clear();
        for (Path mp3 : Files.list(folder).filter(p -> p.toString().endsWith(".mp3")).sorted().collect(Collectors.toList())) {
            byte[] bytes = Files.readAllBytes(mp3);
            int tagEnd = tagSize(bytes);
            audio.add(Arrays.copyOfRange(bytes, tagEnd, bytes.length));
            titles.add(title(bytes, tagEnd, mp3.getFileName().toString()));
        }
        startMillis = System.currentTimeMillis();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", MediaServer::serveFile);
        server.createContext("/stream", MediaServer::serveStream);
        server.createContext("/7.html", MediaServer::serveStatus);
        server.start();
        System.out.println("Stand-in media server on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.toString().endsWith(".mp3") ? "audio/mpeg" : Files.probeContentType(file);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    static void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (MediaServer.class) {
            line = current + "," + (audio.isEmpty() ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + BITRATE + "," + (audio.isEmpty() ? "" : titles.get(livePosition()[0]));
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (MediaServer.class) {
            if (audio.isEmpty() || current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Stream unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int[] position = livePosition();
            int bytesPerTick = BITRATE * 1000 / 8 / 4;
            while (true) { // a quarter second of audio every quarter second, until the listener goes
                byte[] track = audio.get(position[0]);
                int length = Math.min(bytesPerTick, track.length - position[1]);
                out.write(track, position[1], length);
                out.flush();
                position[1] += length;
                if (position[1] == track.length) {
                    position[0] = (position[0] + 1) % audio.size();
                    position[1] = 0;
                }
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (MediaServer.class) {
                current--;
                exchange.close();
                listenersByAddress.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    // {track index, byte offset} the live stream has reached since the server started.
    static int[] livePosition() {
        long total = audio.stream().mapToLong(track -> track.length).sum();
        long offset = (System.currentTimeMillis() - startMillis) * BITRATE / 8 % total;
        int index = 0;
        while (offset >= audio.get(index).length) {
            offset -= audio.get(index++).length;
        }
        return new int[] { index, (int) offset };
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Length of the ID3v2 tag at the start of an MP3 (0 without one).
    static int tagSize(byte[] bytes) {
        if (bytes.length < 10 || bytes[0] != 'I' || bytes[1] != 'D' || bytes[2] != '3') {
            return 0;
        }
        return 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
    }

    // The TIT2 (title) frame of an ID3v2.3 tag with a Latin-1 text, else the fallback.
    static String title(byte[] bytes, int tagEnd, String fallback) {
        for (int i = 10; i + 10 <= tagEnd; ) {
            int size = (bytes[i + 4] & 0xff) << 24 | (bytes[i + 5] & 0xff) << 16 | (bytes[i + 6] & 0xff) << 8 | (bytes[i + 7] & 0xff);
            if (size <= 0) {
                break;
            }
            if (new String(bytes, i, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                return new String(bytes, i + 11, size - 1, StandardCharsets.ISO_8859_1);
            }
            i += 10 + size;
        }
        return fallback;
    }
}
