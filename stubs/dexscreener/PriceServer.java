/*
 * Stand-in for the DexScreener price API, which is not reachable here. It listens on 127.0.0.1
 * and answers GET /latest/dex/tokens/<token> with a DexScreener-shaped JSON body whose priceUsd
 * is the price given on the command line; every other path gets 404.
 *
 * Run: java stubs/dexscreener/PriceServer.java PORT PRICE
 * Then start the app with DEXSCREENER_API_URL=http://127.0.0.1:PORT/latest/dex/tokens/<token>.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PriceServer {
    private static final String PREFIX = "/latest/dex/tokens/";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String price = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String token = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            boolean found = "GET".equals(exchange.getRequestMethod()) && !token.isEmpty() && !token.contains("/");
            byte[] body = (found
                ? "{\"schemaVersion\":\"1.0.0\",\"pairs\":[{\"chainId\":\"solana\",\"baseToken\":{\"address\":\""
                    + token + "\"},\"priceUsd\":\"" + price + "\"}]}"
                : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("PriceServer on 127.0.0.1:" + port + " with priceUsd " + price);
    }
}
