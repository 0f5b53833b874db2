/*
 * Stand-in for the company's news server, for running and testing the app
 * here: serves /news/show?type=N, /news/address and /news/video from the data
 * files beside it (stubs/news/show-N, address, video), 404 for what it lacks.
 * Start: java stubs/NewsServer.java [port] [data folder]  (127.0.0.1:4888, stubs)
 */
package com.drarelor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsServer {

	public static HttpServer start(int port, final Path root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/news/", exchange -> {
			URI uri = exchange.getRequestURI();
			String name = uri.getPath().substring(1);
			if (uri.getQuery() != null) {
				name += "-" + uri.getQuery().substring(uri.getQuery().indexOf('=') + 1);
			}
			Path file = root.resolve(name);
			byte[] body = Files.isRegularFile(file)
					? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8)
					: null;
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4888;
		HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs"));
		System.out.println("news server on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
