/*
 * Stand-in for the outside hosts the app talks to (not part of the app; for trying it on this
 * machine only). One HTTP server on 127.0.0.1 that makes up everything it serves:
 *
 *   /files/NAME.mp3  short MP3 files (silent frames) with ID3 tags: title, artist, album, year
 *   /stream          a live MP3 stream that never ends; each open connection is a listener
 *   /7.html          the stream's SHOUTcast status page, from the server's own state:
 *                    current,status,peak,max,unique,bitrate,song title
 *   /podcast.xml     an RSS 2.0 podcast feed whose items enclose the MP3 files (title,
 *                    description, author, pubDate, enclosure), as Playlist's expander reads it
 *
 * Run: java stubs/StandInServer.java [port]   (port 8089 if none is given)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves made-up MP3 files, an endless silent MP3 stream, a SHOUTcast-style 7.html status line and
 * an RSS feed over local HTTP. Stream handlers keep listener counts in shared static fields under
 * the class lock, and the status page reads those same fields, so its numbers follow the open
 * stream connections. Each file is rebuilt from FILES on every request, and the feed gets its
 * enclosure lengths by building the same bytes.
 */
public class StandInServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    /** How long the stream plays each song before the next, in ms. */
    static final long SONG_MILLIS = 60000;

    /** name, title, artist, album, year, description */
    static final String[][] FILES = {
        { "morning", "Morning Walk", "The Stand-ins", "Local Host", "2016", "A quiet start." },
        { "harbour", "Harbour Lights", "The Stand-ins", "Local Host", "2017", "Evening by the water." },
        { "lastcall", "Last Call", "Loopback Trio", "Port 8089", "2018", "The closing number." },
    };

    static int port;
    static final long startTime = System.currentTimeMillis();
    static int currentListeners;
    static int peakListeners;
    static final Map<String, Integer> listenersByAddress = new HashMap<>();

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", StandInServer::file);
        server.createContext("/stream", StandInServer::stream);
        server.createContext("/7.html", StandInServer::status);
        server.createContext("/podcast.xml", StandInServer::feed);
        // Every stream listener holds a thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (stream /stream, status /7.html, feed /podcast.xml)");
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (String[] f : FILES) {
            if (name.equals(f[0] + ".mp3")) {
                send(exchange, 200, "audio/mpeg", mp3(f));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (StandInServer.class) {
            // MAX_LISTENERS is only reported: a SHOUTcast server turns listeners away when it is
            // full, but this handler accepts every connection.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Replies with an ordinary HTTP 200 and ignores any Icy-MetaData request header, so
            // unlike SHOUTcast it sends no icy-metaint interval and no song titles inside the
            // stream; the title appears only on /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = silence(38); // 38 frames of 26 ms
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up
        } finally {
            synchronized (StandInServer.class) {
                currentListeners--;
                listenersByAddress.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
            exchange.close();
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (StandInServer.class) {
            // The stream status field is always 1 here, whereas SHOUTcast reports 0 when no source
            // is connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenersByAddress.size()
                + "," + BITRATE + "," + songTitle();
        }
        send(exchange, 200, "text/html", ("<html><body>" + line
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The song the stream is on now: the files' songs in turn. */
    static String songTitle() {
        String[] f = FILES[(int) ((System.currentTimeMillis() - startTime) / SONG_MILLIS % FILES.length)];
        return f[2] + " - " + f[1];
    }

    static void feed(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
            + "<title>Stand-in Podcast</title>\n<link>http://127.0.0.1:" + port + "/</link>\n"
            + "<description>Episodes served by the stand-in server.</description>\n<author>The Stand-ins</author>\n");
        for (String[] f : FILES) {
            xml.append("<item>\n<title>").append(f[1]).append("</title>\n<description>").append(f[5])
                .append("</description>\n<author>").append(f[2]).append("</author>\n<pubDate>04 Jul ").append(f[4])
                .append(" 09:00:00 GMT</pubDate>\n<enclosure url=\"http://127.0.0.1:").append(port).append("/files/").append(f[0])
                .append(".mp3\" length=\"").append(mp3(f).length).append("\" type=\"audio/mpeg\"/>\n</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** An ID3v2.3 tag followed by three seconds of silent MPEG-1 Layer III frames. */
    static byte[] mp3(String[] f) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", f[1]);
        frame(frames, "TPE1", f[2]);
        frame(frames, "TALB", f[3]);
        frame(frames, "TYER", f[4]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = frames.size();
        out.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0,
            (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
        out.writeBytes(frames.toByteArray());
        out.writeBytes(silence(115));
        return out.toByteArray();
    }

    static void frame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
        out.writeBytes(value);
    }

    /**
     * Frames of 128 kbit/s, 44.1 kHz mono, 417 bytes each. Zero side info means no coded
     * samples, which decodes as silence.
     */
    static byte[] silence(int count) {
        byte[] frames = new byte[count * 417];
        for (int i = 0; i < count; i++) {
            frames[i * 417] = (byte) 0xff;
            frames[i * 417 + 1] = (byte) 0xfb;
            frames[i * 417 + 2] = (byte) 0x90;
            frames[i * 417 + 3] = (byte) 0xc0;
        }
        return frames;
    }
}
