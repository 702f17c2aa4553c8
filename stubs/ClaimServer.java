/*
 * A stand-in for the insurer's claim server, which can't be had here. JDK only:
 *
 *   java stubs/ClaimServer.java [port] [folder]      (defaults: 8080, claims)
 *
 * POST /claims with a JSON body stores it as <folder>/<reference>/claim.json under a new reference
 * and answers 201 with the reference as plain text. POST /claims/<reference>/images with an
 * image/jpeg body stores it as that claim's next image-N.jpg and answers 201. An empty body or
 * another content type gets 400, an unknown reference 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ClaimServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "claims");
		HttpServer server = start(port, folder);
		System.out.println("Claim server on http://localhost:" + server.getAddress().getPort() + "/claims, storing in "
				+ folder.getAbsolutePath());
	}

	/**
	 * Starts serving on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, final File folder) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can't make " + folder);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/claims", exchange -> {
			try {
				handle(exchange, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static synchronized void handle(HttpExchange exchange, File folder) throws IOException {
		// "", "claims"[, reference, "images"]
		String[] parts = exchange.getRequestURI().getPath().split("/");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "POST only");
		} else if (parts.length == 2) {
			if (body.length == 0 || type == null || !type.startsWith("application/json")) {
				answer(exchange, 400, "A claim is a JSON body");
				return;
			}
			// References are C and the time; the first free one is taken.
			long time = System.currentTimeMillis();
			File claim;
			while (!(claim = new File(folder, "C" + time)).mkdir()) {
				time++;
			}
			Files.write(new File(claim, "claim.json").toPath(), body);
			System.out.println("Stored claim " + claim.getName());
			answer(exchange, 201, claim.getName());
		} else if (parts.length == 4 && "images".equals(parts[3])) {
			File claim = new File(folder, parts[2]);
			if (!parts[2].matches("C\\d+") || !claim.isDirectory()) {
				answer(exchange, 404, "No claim " + parts[2]);
				return;
			}
			if (body.length == 0 || type == null || !type.startsWith("image/jpeg")) {
				answer(exchange, 400, "An image is a JPEG body");
				return;
			}
			int number = 1;
			while (new File(claim, "image-" + number + ".jpg").exists()) {
				number++;
			}
			File image = new File(claim, "image-" + number + ".jpg");
			Files.write(image.toPath(), body);
			System.out.println("Stored " + claim.getName() + "/" + image.getName());
			answer(exchange, 201, image.getName());
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
