package app.ixbevia.editor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server (https://updates.example/descargas/): an HTTPS server on
 * 127.0.0.1:443 that serves the files of one folder under /descargas/, 404 for anything else.
 * stubs/hosts points updates.example here, and its key is the one keytool makes at build time
 * (both given to the test JVM by pom.xml).
 */
public final class UpdateServer implements AutoCloseable {

    private final HttpsServer server;

    public UpdateServer(final File folder) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/descargas/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/descargas/".length());
                File file = new File(folder, name);
                boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
                byte[] body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
