/*
 * Stand-in for the live stream server (a Shoutcast-style radio server) and the web server that the
 * app's network tracks name as http://localhost:18534/...; it is not part of the app.
 */
package com.Soldeno.LaguLetto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves, on localhost (port: system property <code>stubs.port</code> or the first argument,
 * default 18534), a live stream at <code>/stream</code> that loops stubs/www/files/stream.wav in real
 * time to each listener, its Shoutcast status page <code>/7.html</code> computed from the listeners
 * it has, and the files under stubs/www (or the folder in system property <code>stubs.www</code>).
 */
public final class StreamServer {

	public static final int DEFAULT_PORT = 18534;
	static final int MAX_LISTENERS = 32;
	static final String TITLE = "Local test stream";

	private static final Path WWW = Paths.get(System.getProperty("stubs.www", "stubs/www")).toAbsolutePath().normalize();
	private static HttpServer server;
	private static int currentListeners, peakListeners;
	private static final Set<InetAddress> uniqueListeners = new HashSet<>();

	private StreamServer() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			System.setProperty("stubs.port", args[0]);
		}
		System.out.println("Stream server on http://localhost:" + start() + "/ serving " + WWW);
	}

	/**
	 * Starts the server once; later calls only return its port.
	 */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("stubs.port", DEFAULT_PORT)), 0);
			server.createContext("/stream", StreamServer::stream);
			server.createContext("/7.html", StreamServer::status);
			server.createContext("/", StreamServer::file);
			// Each listener holds a thread for as long as it listens.
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "stream-server");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		return server.getAddress().getPort();
	}

	private static void stream(HttpExchange exchange) throws IOException {
		byte[] wav = Files.readAllBytes(WWW.resolve("files/stream.wav"));
		synchronized (StreamServer.class) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				out.write(wav);
				out.flush();
				Thread.sleep(wav.length * 1000L / byteRate(wav));
			}
		} catch (IOException | InterruptedException e) {
			// The listener has gone.
		} finally {
			synchronized (StreamServer.class) {
				currentListeners--;
			}
		}
	}

	/**
	 * The WAV header's bytes per second (little-endian, at offset 28).
	 */
	private static int byteRate(byte[] wav) {
		return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
	}

	private static void status(HttpExchange exchange) throws IOException {
		int bitrate = byteRate(Files.readAllBytes(WWW.resolve("files/stream.wav"))) * 8 / 1000;
		String body;
		synchronized (StreamServer.class) {
			body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + TITLE;
		}
		send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void file(HttpExchange exchange) throws IOException {
		Path path = WWW.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!path.startsWith(WWW) || !Files.isRegularFile(path)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = path.getFileName().toString();
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(path));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
