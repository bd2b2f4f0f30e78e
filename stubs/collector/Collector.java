package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the analytics collector that NTracker posts to, on the JDK alone. It takes POSTs of
 * text/csv on /apm/client/collect/, answers 401 where X-AUTH-KEY or X-CLIENT-ID is missing, else
 * appends the body to the output file and answers 200.
 *
 * Start: java stubs/collector/Collector.java PORT OUTPUT_FILE
 */
public class Collector {
	public static void main(String[] args) throws Exception {
		final String output = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/apm/client/collect/", (HttpExchange exchange) -> {
			int status;
			if (exchange.getRequestHeaders().getFirst("X-AUTH-KEY") == null
					|| exchange.getRequestHeaders().getFirst("X-CLIENT-ID") == null) {
				status = 401;
			} else {
				synchronized (Collector.class) {
					try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(output, true)) {
						in.transferTo(out);
					}
				}
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Collector on port " + args[0] + ", appending to " + output);
	}
}
