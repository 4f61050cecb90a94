package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the billing and profile HTTP API the program calls (the real one can't be had here): one server on
 * 127.0.0.1 for the whole process, answering the endpoints the clients call in the formats their parsers read.
 * Purchases, recharges, vouchers and carrier billing are answered unpaid or refused.
 */
public final class HttpApiServer {
   private static HttpServer server;

   private HttpApiServer() {
   }

   /** Starts the server once; returns its base URL, e.g. http://127.0.0.1:41234 */
   public static synchronized String start() {
      if (server == null) {
         try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
         } catch (IOException e) {
            throw new IllegalStateException(e);
         }
         server.start();
      }
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }
}
