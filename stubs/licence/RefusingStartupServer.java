// Stand-in for the app's startup (licence) server, which can't be had here: a loopback HTTP server
// that reads each request and always refuses it with 403.
package licence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class RefusingStartupServer implements AutoCloseable {
    private final ServerSocket socket;

    public RefusingStartupServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "refusing-startup-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                in.skip(length);
                byte[] body = "{\"ok\":false,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
                client.getOutputStream().write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\n"
                        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                client.getOutputStream().write(body);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
