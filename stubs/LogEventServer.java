// Stand-in for the log server that the live module uploads to, which can't be had here; it is not that
// server. Run with plain Java: `java stubs/LogEventServer.java PORT`. It listens on 127.0.0.1 at
// PORT, prints the Authorization header and the body of each POST to /v1/sdk-configuration/logEvent
// and answers 200; anything else gets 404.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogEventServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      int status = 404;
      if ("POST".equals(exchange.getRequestMethod())
          && "/v1/sdk-configuration/logEvent".equals(exchange.getRequestURI().getPath())) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Authorization: " + exchange.getRequestHeaders().getFirst("Authorization"));
        System.out.println(body);
        status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }
}
