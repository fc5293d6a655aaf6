/*
 * Stand-in for the update hosts that can't be reached here: updates.example, which serves the
 * release feed, and downloads.example, which serves the APKs. A small HTTPS server on
 * 127.0.0.1:443 with one certificate for both names; it serves the files of one folder by their
 * path, each with status 200, no content encoding and its real length, and 404 for anything else.
 * The tests point both names at this machine with -Djdk.net.hosts.file.
 */
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private final HttpsServer server;

  private UpdateServer(HttpsServer server) {
    this.server = server;
  }

  /** Serves root's files over TLS with the key and certificate in a PKCS12 key store. */
  public static UpdateServer start(Path root, Path keyStore, char[] password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(keyStore)) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return new UpdateServer(server);
  }

  public void stop() {
    server.stop(0);
  }
}
