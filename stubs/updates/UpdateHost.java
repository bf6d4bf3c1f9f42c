/*
 * Stand-in for the update host at MainActivity.BASE_URL (not part of the launcher): a static file
 * server on 127.0.0.1 that answers GET /<name> with the bytes of that file in the folder it is
 * given, or 404 when there is none. Publish an update by putting version.json ({"build", "zip",
 * "sha256", "size"}) and the zip it names in that folder.
 * Run by hand: java stubs/updates/UpdateHost.java DIR PORT
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateHost {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves dir on 127.0.0.1:port (0 picks a free port) until stop(0) is called. */
    public static HttpServer start(final File dir, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File f = new File(dir, name);
            boolean found = !name.isEmpty() && !name.contains("..") && f.isFile();
            byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }
}
