package standin;

import java.util.Map;

/**
 * Stand-in for the per-minute rate lookup of the HTTP API (/api/checkRate.jsp) that the dial pad calls while a
 * number is typed: it answers the rate of the dialled number (digits with country code) as a plain number in
 * dollars per minute, the form the dial pad parses. Nothing is charged.
 */
final class RateApi {
   /** Dollars per minute by calling-code prefix; the longest matching prefix wins. */
   private static final String[][] RATES = {{"65", "0.035"}, {"44", "0.025"}, {"1", "0.01"}};
   /** Destinations not listed above. */
   private static final String OTHER = "1.20";

   private RateApi() {
   }

   static void register() {
      HttpApiServer.handle("/api/checkRate.jsp", exchange -> {
         Map<String, String> form = HttpApiServer.form(exchange);
         String number = form.get("dialedNumber");
         if (number == null || form.get("username") == null) {
            HttpApiServer.send(exchange, 400, "text/plain", new byte[0], null);
            return;
         }
         String rate = OTHER;
         int best = 0;
         for (String[] entry : RATES) {
            if (number.startsWith(entry[0]) && entry[0].length() > best) {
               best = entry[0].length();
               rate = entry[1];
            }
         }
         HttpApiServer.reply(exchange, rate);
      });
   }
}
