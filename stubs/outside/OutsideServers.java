// Stand-in for the outside servers that the services call (they are not part of this project):
// an SMS gateway (POST /send_sms.php, a Big5 form with mobile and message) and a geocoder
// (GET /geo?q=address, answered in KML from addresses.csv beside this file).
package outside;

import ischool.dsa.interfaces.Host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OutsideServers {
	/** The messages that the gateway accepted, each the fields of its form. */
	public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Serves both on localhost; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/send_sms.php", OutsideServers::sendSms);
		server.createContext("/geo", OutsideServers::geocode);
		server.start();
		return server;
	}

	/** Starts both on the port of the setting stub.port, which the contract's addresses use. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(Host.setting("stub.port", "8089")));
		System.out.println("SMS gateway and geocoder on http://localhost:" + server.getAddress().getPort());
	}

	private static void sendSms(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim().split("&")) {
			if (pair.indexOf('=') > 0)
				form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "Big5"));
		}
		if (!exchange.getRequestMethod().equals("POST") || form.getOrDefault("mobile", "").isEmpty()
				|| form.getOrDefault("message", "").isEmpty()) {
			answer(exchange, 400, "text/plain", "ERROR a POST with mobile and message is required");
			return;
		}
		sent.add(form);
		answer(exchange, 200, "text/plain", "OK sent to " + form.get("mobile"));
	}

	private static void geocode(HttpExchange exchange) throws IOException {
		String address = "";
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			if (pair.startsWith("q="))
				address = URLDecoder.decode(pair.substring(2), "UTF-8");
		}
		StringBuilder kml = new StringBuilder("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
		for (String line : Files.readAllLines(Paths.get("stubs/outside/addresses.csv"))) {
			String[] fields = line.split(",");
			if (fields[0].equals(address))
				kml.append("<Placemark><address>").append(address).append("</address><Point><coordinates>").append(fields[1])
						.append(',').append(fields[2]).append(",0</coordinates></Point></Placemark>");
		}
		answer(exchange, 200, "application/vnd.google-earth.kml+xml", kml.append("</Document></kml>").toString());
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
