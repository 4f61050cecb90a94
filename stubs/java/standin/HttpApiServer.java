package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the billing and profile HTTP API the program calls (the real one can't be had here): one server on
 * 127.0.0.1 for the whole process, answering the endpoints the clients call in the formats their parsers read.
 * Purchases, recharges, vouchers and carrier billing are answered unpaid or refused.
 * <p>
 * Endpoints are looked up by exact path (the query is not part of it). Another stand-in adds one with
 * {@code HttpApiServer.handle("/api/x.jsp", exchange -> HttpApiServer.reply(exchange, "..."))}, before or after start.
 */
public final class HttpApiServer {
   private static HttpServer server;
   private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

   static {
      BillingApi.register();
      FileApi.register();
      RateApi.register();
      IpInfoApi.register();
   }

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
         server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
               dispatch(exchange);
            }
         });
         server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HttpApiServer");
            t.setDaemon(true);
            return t;
         }));
         server.start();
      }
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }

   /** Serves path (e.g. "/api/packageApi.jsp") with h; a later call for the same path replaces the handler. */
   public static void handle(String path, HttpHandler h) {
      handlers.put(path, h);
   }

   private static void dispatch(HttpExchange exchange) throws IOException {
      try {
         HttpHandler h = handlers.get(exchange.getRequestURI().getPath());
         if (h == null) {
            send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8), null);
         } else {
            h.handle(exchange);
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
         send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
      } finally {
         exchange.close();
      }
   }

   /** Answers 200 with a text body. */
   public static void reply(HttpExchange exchange, String body) throws IOException {
      send(exchange, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), null);
   }

   /** Answers 200 with bytes; a non-null disposition is sent as Content-Disposition. */
   public static void send(HttpExchange exchange, int status, String type, byte[] body, String disposition) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      if (disposition != null) {
         exchange.getResponseHeaders().set("Content-Disposition", disposition);
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      if (body.length > 0) {
         OutputStream out = exchange.getResponseBody();
         out.write(body);
         out.close();
      }
   }

   public static byte[] body(HttpExchange exchange) throws IOException {
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   /** The fields of the query and of a form-encoded body (the body wins); multipart bodies are read by FileApi. */
   public static Map<String, String> form(HttpExchange exchange) throws IOException {
      Map<String, String> fields = new HashMap<>();
      parseForm(exchange.getRequestURI().getRawQuery(), fields);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      if (type == null || !type.startsWith("multipart/")) {
         parseForm(new String(body(exchange), StandardCharsets.UTF_8), fields);
      }
      return fields;
   }

   static void parseForm(String text, Map<String, String> fields) {
      if (text == null || text.isEmpty()) {
         return;
      }
      for (String pair : text.split("&")) {
         if (pair.isEmpty()) {
            continue;
         }
         int eq = pair.indexOf('=');
         String key = eq < 0 ? pair : pair.substring(0, eq);
         String value = eq < 0 ? "" : pair.substring(eq + 1);
         fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
   }
}
