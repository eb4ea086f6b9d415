package streamserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a SHOUTcast (v1) internet-radio server, which is an outside service: the app's
 * "Track info" for a live stream reads such a server's /7.html status page. It binds 127.0.0.1
 * only, sends the given audio file, looping, at the given bitrate to every listener (any path but
 * /7.html), and answers /7.html with
 * {@code <html><body>current,status,peak,max,unique,bitrate,title</body></html>} from its real
 * state: listeners connected now, distinct listener addresses among them (unique), the most
 * listeners connected at once (peak), the configured max (further listeners are refused), the
 * bitrate and the title given on the command line. The status is 1 (a source is on the air).
 * <p>
 * Start: {@code java stubs/streamserver/StreamServer.java <port> <audio file> <bitrate kbit/s>
 * <max listeners> <title...>}
 */
public final class StreamServer {

    private final byte[] audio;
    private final int bitrate;
    private final int maxListeners;
    private final String title;

    /** Connections per listener address; its size is the unique listener count. */
    private final Map<String, Integer> listenerAddresses = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;
    private ServerSocket serverSocket;

    public StreamServer(byte[] audio, int bitrate, int maxListeners, String title) {
        this.audio = audio;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.title = title;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread handler = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            });
            handler.setDaemon(true);
            handler.start();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // Headers are not needed.
            }
            String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (request.length > 1 && request[1].equals("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + statusPage())
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else {
                stream(socket, out);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        String address = socket.getInetAddress().getHostAddress();
        if (!addListener(address)) {
            out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType() + "\r\nicy-name: "
                    + title + "\r\nicy-br: " + bitrate + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // A tenth of a second of audio at the bitrate, ten times a second.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int position = 0;
            while (true) {
                int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            removeListener(address);
        }
    }

    private String contentType() {
        // The first bytes tell a WAV or an Ogg file; anything else is sent as MP3.
        String head = new String(audio, 0, Math.min(4, audio.length), StandardCharsets.ISO_8859_1);
        if (head.equals("RIFF")) {
            return "audio/wav";
        }
        return head.equals("OggS") ? "application/ogg" : "audio/mpeg";
    }

    private synchronized boolean addListener(String address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        Integer connections = listenerAddresses.get(address);
        listenerAddresses.put(address, connections == null ? 1 : connections + 1);
        return true;
    }

    private synchronized void removeListener(String address) {
        currentListeners--;
        int connections = listenerAddresses.get(address);
        if (connections == 1) {
            listenerAddresses.remove(address);
        } else {
            listenerAddresses.put(address, connections - 1);
        }
    }

    private synchronized String statusPage() {
        String escapedTitle = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + escapedTitle + "</body></html>";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/streamserver/StreamServer.java <port> <audio file>"
                    + " <bitrate kbit/s> <max listeners> <title...>");
            System.exit(2);
        }
        StringBuilder title = new StringBuilder(args[4]);
        for (int i = 5; i < args.length; i++) {
            title.append(' ').append(args[i]);
        }
        StreamServer server = new StreamServer(Files.readAllBytes(Paths.get(args[1])),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), title.toString());
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Streaming " + args[1] + " on http://127.0.0.1:" + port + "/ (status: /7.html)");
        Thread.currentThread().join();
    }
}
