/*
 * Stand-in for the map vendor's download sites (map data, sw.ver, price.xml, sw_v1.xml, speed-camera XML, APK).
 * A small HTTP file server over stubs/www/<host>/<path>. The app's .example URLs reach it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so each request names its host. It answers a plain GET
 * with 200 and Content-Length, "Range: bytes=N-" with 206, and 404 for what is missing. The fallback form
 * ".../dbank/?path=/<file>" is served from the same host's files/ folder.
 */
package com.teltelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

public class HttpFileServer {
	private final File mRoot;
	private HttpServer mServer;

	public HttpFileServer(File root) {
		mRoot = root;
	}

	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The file a request names: stubs/www/<host>/<path>, or <host>/files/<file> for ?path=/<file>. */
	File fileFor(URI uri, String hostHeader) {
		String host = uri.getHost() != null ? uri.getHost() : hostHeader.replaceFirst(":\\d+$", "");
		String path = uri.getPath();
		String query = uri.getQuery();
		if (query != null && query.startsWith("path=")) {
			path = "/files" + query.substring(5);
		}
		if (path.contains("..")) {
			return null;
		}
		return new File(new File(mRoot, host), path);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			File f = fileFor(ex.getRequestURI(), String.valueOf(ex.getRequestHeaders().getFirst("Host")));
			if (f == null || !f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = f.length();
			long from = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.trim().toLowerCase().startsWith("bytes=")) {
				String spec = range.trim().substring(6);
				from = Long.parseLong(spec.substring(0, spec.indexOf('-')).trim());
				if (from > length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			}
			long count = length - from;
			ex.sendResponseHeaders(range != null ? 206 : 200, count == 0 ? -1 : count);
			if (count > 0) {
				try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
					in.seek(from);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
			}
		} catch (IOException e) {
			// the size probe may leave the body unread
		} finally {
			ex.close();
		}
	}
}
