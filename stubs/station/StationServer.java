/*
 * Stand-in for the Internet radio stations the radio screens play, which can't be had here. A
 * small SHOUTcast v1 style station on this machine: for any station name it serves a playlist
 * file naming the station's stream (/<name>.pls or /<name>.m3u), the stream itself (/<name>, an
 * endless MP3 of silence at 128 kbps, sent at that rate) and the status page /7.html. A path
 * ending in .mp3 is a song file instead: ten seconds of silence whose ID3 tag titles it after
 * the file's name. The status
 * line is the station's own state: the listeners connected now, the most there were at once, the
 * most it takes, the distinct listeners seen and the song it is sending.
 *
 * Start: java stubs/station/StationServer.java [port]   (port 8000 when none is given)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer
{
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    /** One MPEG-1 Layer III frame, mono, 44.1 kHz, 128 kbps, with no audio data: silence. */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }
    /** Each song lasts three minutes of the stream. */
    static final long SONG_MILLIS = 180_000;
    static final String[] SONGS = {
        "Blue Suede Shoes", "Peggy Sue", "Johnny B. Goode", "Only You", "Great Balls of Fire",
    };

    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> seen = ConcurrentHashMap.newKeySet();

    public StationServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** The song being sent now. */
    String song()
    {
        // The song comes from a fixed list on a three-minute clock started with this object, not
        // from a source as on a real SHOUTcast station. After 400000 ms the index is 400000 /
        // 180000 % 5 = 2, "Johnny B. Goode".
        return SONGS[(int) ((System.currentTimeMillis() - started) / SONG_MILLIS % SONGS.length)];
    }

    /** The SHOUTcast v1 status line: current, status, peak, max, unique listeners, bitrate, song. */
    String status()
    {
        // The stream status field is always 1 here; a real SHOUTcast v1 server reports 0 there
        // while no source is connected.
        return listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + seen.size() + "," + BITRATE + "," + song();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + status() + "</body></html>");
            } else if (path.endsWith(".pls")) {
                String stream = host + path.substring(0, path.length() - 4);
                send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + stream + "\nLength1=-1\nVersion=2\n");
            } else if (path.endsWith(".m3u")) {
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n" + host + path.substring(0, path.length() - 4) + "\n");
            } else if (path.endsWith(".mp3")) {
                song(exchange, path);
            } else if (path.length() > 1) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Ten seconds of silence with an ID3v1 tag: "late_show.mp3" is titled "Late Show". */
    private static void song(HttpExchange exchange, String path) throws IOException
    {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        StringBuilder title = new StringBuilder();
        for (String word : name.split("[_-]")) {
            if (!word.isEmpty()) {
                title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        int frames = 10 * 44100 / 1152;
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        byte[] t = title.toString().getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, tag, 3, Math.min(t.length, 30));
        tag[127] = (byte) 0xFF;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, (long) frames * FRAME.length + tag.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < frames; i++) {
            out.write(FRAME);
        }
        out.write(tag);
    }

    /** Sends silence at the stream's bitrate until the listener goes. */
    private void stream(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // A real SHOUTcast v1 server answers "ICY 200 OK" and, when the client sends Icy-MetaData:
        // 1, interleaves song titles in the stream. This one answers plain HTTP 200, ignores that
        // header and sends only audio frames.
        exchange.sendResponseHeaders(200, 0);
        seen.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRequestHeaders().getFirst("User-Agent"));
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            long frameNanos = FRAME.length * 8L * 1_000_000 / BITRATE;
            for (long next = System.nanoTime(); ; next += frameNanos) {
                out.write(FRAME);
                out.flush();
                long wait = next + frameNanos - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException
    {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        station.start();
        System.out.println("station on http://localhost:" + station.port() + "/");
    }
}
