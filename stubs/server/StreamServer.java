// Stand-in for the radio's SHOUTCAST stream server, which no registry serves. It broadcasts the
// given MP3 files one after another, at their bitrate, to every listener of "/"; serves each file
// whole at "/files/<name>"; and answers "/7.html" with the SHOUTCAST v1 status line of what it
// really does: current listeners (open stream connections), stream status (1 while it has
// something to send), peak listeners, max listeners, unique listeners (distinct addresses), the
// bitrate of the file being sent and its title (from its ID3v2 tag, else its name).
//
// Run: java stubs/server/StreamServer.java [port] [audio files]   (port 8000, stubs/audio/*.mp3)
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamServer {
    /**
     * Fixed at 32 in this stub, whereas a SHOUTCAST server takes its listener limit from its
     * configuration; the /7.html line reports this constant as max listeners.
     */
    static final int MAX_LISTENERS = 32;

    final List<File> files = new ArrayList<>();
    final List<OutputStream> listeners = new CopyOnWriteArrayList<>();
    final Set<InetAddress> uniqueListeners = new HashSet<>();
    volatile int peakListeners;
    volatile File current;
    volatile int bitrate;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StreamServer server = new StreamServer();
        for (int i = 1; i < args.length; i++) {
            server.files.add(new File(args[i]));
        }
        if (server.files.isEmpty()) {
            File[] found = new File("stubs/audio").listFiles((dir, name) -> name.endsWith(".mp3"));
            if (found != null) {
                server.files.addAll(List.of(found));
            }
        }
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Streaming " + server.files + " on http://localhost:" + port + "/");
        Thread broadcaster = new Thread(server::broadcast, "broadcaster");
        broadcaster.setDaemon(true);
        broadcaster.start();
        while (true) {
            Socket client = socket.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    /**
     * Sends the files in turn to every listener, a second's worth of bytes each second.
     */
    void broadcast() {
        for (int next = 0; !files.isEmpty(); next = (next + 1) % files.size()) {
            try {
                byte[] audio = Files.readAllBytes(files.get(next).toPath());
                current = files.get(next);
                bitrate = bitrate(audio);
                int perSecond = Math.max(1, bitrate) * 1000 / 8;
                for (int at = 0; at < audio.length; at += perSecond) {
                    for (OutputStream listener : listeners) {
                        try {
                            listener.write(audio, at, Math.min(perSecond, audio.length - at));
                            listener.flush();
                        } catch (IOException e) {
                            listeners.remove(listener);
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                System.err.println(files.get(next) + ": " + e);
                files.remove(next);
                next = -1;
            }
        }
        current = null;
    }

    void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder request = new StringBuilder();
            for (int c; request.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1; ) {
                request.append((char) c);
            }
            String path = request.toString().split(" ").length > 1 ? request.toString().split(" ")[1] : "/";
            OutputStream out = client.getOutputStream();
            if (path.equals("/7.html")) {
                File playing = current;
                String body = "<html><body>" + listeners.size() + "," + (playing != null ? 1 : 0) + "," + peakListeners + ","
                        + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + (playing != null ? title(playing) : "")
                        + "</body></html>";
                answer(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                File file = files.stream().filter(f -> f.getName().equals(path.substring(7))).findFirst().orElse(null);
                if (file == null) {
                    answer(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(out, "200 OK", "audio/mpeg", Files.readAllBytes(file.toPath()));
                }
            } else if (listeners.size() >= MAX_LISTENERS) {
                answer(out, "503 Service Unavailable", "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                // A SHOUTCAST server can interleave title metadata in the stream for a player that
                // asks for it with an Icy-MetaData header. This stub ignores that header, sends no
                // icy-metaint and no metadata, so a player gets the title only from /7.html.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Mivorio Radio\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                synchronized (this) {
                    uniqueListeners.add(client.getInetAddress());
                    listeners.add(out);
                    peakListeners = Math.max(peakListeners, listeners.size());
                }
                while (in.read() != -1) {
                    // Held open until the listener hangs up.
                }
                listeners.remove(out);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Closed already.
            }
        }
    }

    static void answer(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * The bitrate in kbit/s of the first MPEG layer III frame after the ID3v2 tag.
     */
    static int bitrate(byte[] audio) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int at = audio.length > 10 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3' ? 10 + tagSize(audio) : 0;
        for (; at + 2 < audio.length; at++) {
            if ((audio[at] & 0xff) == 0xff && (audio[at + 1] & 0xe6) == 0xe2) {
                int index = (audio[at + 2] & 0xf0) >> 4;
                int[] rates = (audio[at + 1] & 0x18) == 0x18 ? mpeg1 : mpeg2;
                return index < rates.length ? rates[index] : 0;
            }
        }
        return 0;
    }

    static int tagSize(byte[] b) {
        return (b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f);
    }

    /**
     * The file's TIT2 frame from its ID3v2.3 tag, else its name.
     */
    static String title(File file) {
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                for (int at = 10; at + 10 < 10 + tagSize(b) && b[at] != 0; ) {
                    int size = (b[at + 4] & 0xff) << 24 | (b[at + 5] & 0xff) << 16 | (b[at + 6] & 0xff) << 8 | (b[at + 7] & 0xff);
                    if (new String(b, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                        return new String(b, at + 11, size - 1, charsets[b[at + 10] & 3]).replace("\0", "").trim();
                    }
                    at += 10 + size;
                }
            }
        } catch (IOException e) {
            // Fall back to the name.
        }
        return file.getName().replaceFirst("\\.mp3$", "");
    }
}
