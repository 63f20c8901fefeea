/*
 * Serves HTTP on one background daemon thread, one connection at a time. Each accepted socket is
 * read up to its blank line, and its query string is split and URL-decoded. The recognised
 * parameters are written into MainActivity's static fields before the reply is built. The static
 * server field is what makes a second startServer call return early while a socket is still open.
 */
package com.priririx.bcscanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP on ip:port, the one way other software reaches the scanner. The query parameters
 * ComData, PlaySound and TimeoutInt set MainActivity's fields of those names; every reply carries
 * the current ComData.
 */
public class TinyWebServer {

	private static ServerSocket server;

	/** Starts serving on a background thread and returns; a server already running is kept. */
	public static synchronized void startServer(String ip, int port) {
		// A server that has been closed counts as not running, so a later call binds a new socket.
		if (server != null && !server.isClosed()) {
			return;
		}
		try {
			// The socket is bound only to the address ip, with a backlog of 50; if binding fails,
			// server keeps its previous value and no thread starts.
			server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The loop holds this socket rather than the field, so it ends only when its own socket is
		// closed.
		final ServerSocket listening = server;
		Thread thread = new Thread() {
			public void run() {
				while (!listening.isClosed()) {
					// try-with-resources closes each client after its reply, and an exception in
					// one request is printed without stopping the loop.
					try (Socket client = listening.accept()) {
						answer(client);
					} catch (IOException | RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		String requestLine = in.readLine();
		// Headers are read up to the blank line and dropped, and any request body is never read.
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			// headers are not used
		}
		String status = "200 OK";
		// For "GET /?ComData=DoScan HTTP/1.1", parts[1] is "/?ComData=DoScan"; an empty or closed
		// request gives no parts, so the reply is a plain 200 with the current ComData.
		String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
		int query = parts.length > 1 ? parts[1].indexOf('?') : -1;
		if (query >= 0) {
			String comData = null, playSound = null, timeout = null;
			// A repeated name keeps its last value, a pair without '=' gets "", and unknown names
			// are ignored; "a%20b%26c" decodes to "a b&c".
			for (String pair : parts[1].substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (name.equals("ComData")) {
					comData = value;
				} else if (name.equals("PlaySound")) {
					playSound = value;
				} else if (name.equals("TimeoutInt")) {
					timeout = value;
				}
			}
			try {
				// TimeoutInt is parsed before anything is stored, so a non-number leaves all three
				// fields unchanged.
				if (timeout != null) {
					MainActivity.TimeoutInt = Integer.parseInt(timeout);
				}
				if (playSound != null) {
					MainActivity.PlaySound = playSound;
				}
				if (comData != null) {
					MainActivity.ComData = comData;
				}
			} catch (NumberFormatException e) {
				status = "400 Bad Request";
			}
		}
		// On success the body is ComData as it stands after this request's assignments.
		byte[] body = (status.startsWith("200") ? MainActivity.ComData : "TimeoutInt is not a number")
				.getBytes(StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		// Content-Length counts UTF-8 bytes rather than characters, so "Grüße" gives 7.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
				+ "Access-Control-Allow-Origin: *\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
