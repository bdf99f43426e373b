/*
 * Runs an HTTP server on a free loopback port for the tests and points EngineThread's three config
 * URLs at it as soon as it is built. Tests put response bodies into files, keyed by the exact
 * request path plus query, and read every path that was asked for from requests; any path not in
 * files gets a 404. The static helpers build config text and zip archives and name cache files.
 * They also clear or seed EngineThread's static and saved state, so each test can begin like a
 * first launch.
 */
package com.torralin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Context;
import android.os.Environment;

/** A loopback ad server made in the test: serves what the test puts in {@link #files}, by path and query. */
final class AdServer implements AutoCloseable {
	static final String GAME = "com.torralin.notification";
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer http;

	AdServer() throws Exception {
		// Port 0 lets the system pick a free port, and url reads the chosen one back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			requests.add(uri);
			byte[] body = files.get(uri);
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream os = ex.getResponseBody()) { os.write(body); }
			ex.close();
		});
		http.start();
		// The tests expect requests such as /main/ads-en.zip and /ads.php?apk=... to be built from
		// these bases.
		EngineThread.strMainCfgUrl = url("/main/");
		EngineThread.strSecondCfgUrl = url("/second/");
		EngineThread.strPHPCfgUrl = url("/ads.php");
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** An ad row in EngineCfg's form, its icon and image served at version {@code version}. */
	String ad(int id, String pkg, String version, String detail) {
		// The files are served only at the exact query v=version, while the row's URLs end in v=,
		// so the tests expect the client to append the version; a new version means a new path.
		files.put("/" + pkg + "/icon.png?v=" + version, new byte[] {1});
		files.put("/" + pkg + "/ad.png?v=" + version, new byte[] {2});
		return id + "|" + pkg + "|" + version + "|" + url("/" + pkg + "/icon.png?v=") + "|" + url("/" + pkg + "/ad.png?v=") + "|" + detail;
	}

	static String config(String head, String... rows) {
		// Example: config("valid=1", row) gives the head, then "<com.torralin.notification>", the
		// row and "<com.torralin.notification/>", each on its own line.
		return head + "\n<" + GAME + ">\n" + String.join("\n", rows) + "\n<" + GAME + "/>\n";
	}

	void zip(String path, String config) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The config text is stored as the archive's single entry, named ads-en.png.
			zip.putNextEntry(new ZipEntry("ads-en.png"));
			zip.write(config.getBytes(StandardCharsets.UTF_8));
		}
		files.put(path, bytes.toByteArray());
	}

	static File cache(String name) {
		// name may hold a subpath, such as a package directory followed by a file name.
		return new File(Environment.getExternalStorageDirectory(), "adsvc/ads_cache/" + GAME + "/" + name);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for the sync threads to end. */
	static void awaitSync() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof EngineThread)
				t.join(20000);
	}

	/** Clears EngineThread's static state and its timer. */
	static void reset() throws Exception {
		// Waits for running sync threads first, so none of them writes state after it has been
		// cleared.
		awaitSync();
		if (EngineThread.timer != null)
			EngineThread.timer.cancel();
		// Each field is set by reflection: booleans become false, ints 0, longs 0L and any other
		// type null.
		for (String name : new String[] {"thread", "timer", "lastTime", "isUserAuthorize", "IntervalTime",
				"bNotificationForbit", "bIsInGameAd", "nShowSelfAdId", "nShowSelfAdCount"}) {
			Field f = EngineThread.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0
					: f.getType() == long.class ? (Object) 0L : null);
		}
	}

	/** Saves the state EngineThread reads at start: last time, interval, consent. */
	static void state(Context c, long last, long interval, int consent) throws Exception {
		try (OutputStream os = c.openFileOutput(EngineThread.lastAdFile, Context.MODE_PRIVATE)) {
			// Stored as "last,interval,consent", for example "0,0,1"; DialogsTest reads 1 back
			// after an acceptance and 2 after a refusal.
			os.write((last + "," + interval + "," + consent).getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void close() {
		http.stop(0);
	}
}
