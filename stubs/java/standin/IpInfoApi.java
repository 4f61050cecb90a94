package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the ipinfo-style "what network am I on" lookup that ConnectionService makes on Wi-Fi (the real
 * service can't be had here): GET /json on the HTTP stand-in answers the caller's address and the organisation
 * that runs its network, {"ip": ..., "org": "AS<number> <name>"}. The organisation is the one set in {@link #org}.
 */
public final class IpInfoApi {
   /** The network's organisation as the lookup names it, e.g. "AS0 Loopback Network". */
   public static volatile String org = "AS0 Loopback Network";

   private IpInfoApi() {
   }

   /** Adds GET /json to the HTTP stand-in. */
   public static void register() {
      HttpApiServer.handle("/json", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            HttpApiServer.reply(exchange, "{\"ip\": \"" + ip + "\", \"org\": \"" + org + "\"}");
         }
      });
   }
}
