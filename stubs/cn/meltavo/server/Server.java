/* The server replacement: stands in for the app's servers (MVekerAcc, AndroidSimplePush, WcashAcc and
 * the picture server ResServ), which can't be had here. Listens on 127.0.0.1 at the port of
 * CommAsyncTask.SERVER_HOST, with the JDK's own HTTP server. */
package cn.meltavo.server;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ParamMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Server {

	private static final String OWNER = "cn.meltavo.server";
	private static final Map<String, Processor> processors = new HashMap<String, Processor>();
	private static HttpServer http;
	private static Data data;
	private static Thread owner;

	/** The areas' processors: each area adds one line. */
	private static void registerAll() {
		StartProcessors.register();
		AccountProcessors.register();
		WebProcessors.register();
		CommentProcessors.register();
		MagazineProcessors.register();
		PictureProcessors.register();
		ProductProcessors.register();
		MessageProcessors.register();
		WeiboProcessors.register();
		CouponProcessors.register();
		WcashProcessors.register();
		StoreProcessors.register();
	}

	/**
	 * Starts listening unless this class loader's server already does (another loader's start ends
	 * it); returns when the port is bound.
	 */
	public static synchronized void start() {
		if (http != null && owner.isAlive()) {
			return;
		}
		registerAll();
		// A server of another class loader (an earlier Robolectric sandbox) gives up the port, so
		// that this loader's data answers.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (OWNER.equals(t.getName())) {
				t.interrupt();
				try {
					t.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		final HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(CommAsyncTask.SERVER_HOST).getPort()), 0);
		} catch (IOException e) {
			throw new IllegalStateException("server replacement: " + e, e);
		}
		for (final String service : new String[] { "MVekerAcc", "AndroidSimplePush", "WcashAcc" }) {
			server.createContext("/" + service + "/comm", ex -> comm(ex, service));
		}
		server.createContext("/MVekerAcc/comm/act/res.pic/", Server::resPic);
		server.createContext("/ResServ/files/", Server::resFile);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cn.meltavo.server.worker");
			t.setDaemon(true);
			return t;
		}));
		// The owner thread is a daemon, and so the server's own thread that it starts: the server
		// never keeps the JVM alive.
		owner = new Thread(() -> {
			server.start();
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				server.stop(0);
			}
		}, OWNER);
		owner.setDaemon(true);
		owner.start();
		http = server;
	}

	/** Registers a processor: register("MVekerAcc", "userLogin", processor). */
	public static synchronized void register(String service, String name, Processor processor) {
		processors.put(service + "/" + name, processor);
	}

	/** The server's data (data.json, with what the requests wrote since). */
	public static synchronized Data data() {
		if (data == null) {
			data = new Data();
		}
		return data;
	}

	/** The answer {result, resultinfo} of the processors whose callers read "result". */
	public static ParamMap result(int result, String resultinfo) {
		ParamMap out = new ParamMap();
		out.put("result", result);
		out.put("resultinfo", resultinfo);
		return out;
	}

	/** Request ParamMap{"processor", "data"}, answer ParamMap{"data"} or ParamMap{"error"}. */
	private static void comm(HttpExchange ex, String service) throws IOException {
		ParamMap answer = new ParamMap();
		try {
			ParamMap request = ParamMap.fromBytes(ex.getRequestBody().readAllBytes());
			String name = request.getString("processor");
			Processor processor;
			synchronized (Server.class) {
				processor = processors.get(service + "/" + name);
			}
			if (processor == null) {
				throw new ServerError("Unknown processor: " + name);
			}
			Object in = request.get("data");
			ParamMap out;
			synchronized (data()) {
				out = processor.process(in instanceof ParamMap ? (ParamMap) in : new ParamMap());
			}
			answer.put("data", out.get("data") instanceof String ? out.get("data") : out);
		} catch (ServerError e) {
			answer.put("error", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			answer.put("error", "Server error: " + e);
		}
		send(ex, answer.toBytes());
	}

	/** /ResServ/files/NAME: the file as it is. */
	private static void resFile(HttpExchange ex) throws IOException {
		send(ex, file(ex.getRequestURI().getPath().substring("/ResServ/files/".length())));
	}

	/** /MVekerAcc/comm/act/res.pic/?name=..&height=..&width=..: the picture fitted into width x height. */
	private static void resPic(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		try {
			send(ex, picture(q.get("name"), Integer.parseInt(q.getOrDefault("width", "0")),
					Integer.parseInt(q.getOrDefault("height", "0")), 2, false));
		} catch (NumberFormatException e) {
			send(ex, null);
		}
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** A file of stubs/cn/meltavo/server/files/, or null. */
	public static byte[] file(String name) throws IOException {
		if (name == null || name.length() == 0 || name.contains("/")) {
			return null;
		}
		JSONObject upload = data().get("uploads", "name", name);
		if (upload != null) {
			return Base64.getDecoder().decode(upload.optString("data"));
		}
		InputStream in = Server.class.getResourceAsStream("files/" + name);
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * A picture scaled for width x height, as JPEG (or PNG): scan 0 fills both sides, 1 fits the short
	 * side (covers), 2 fits the long side (inside). Null if there is no such picture.
	 */
	public static byte[] picture(String name, int width, int height, int scan, boolean png) throws IOException {
		byte[] raw = file(name);
		BufferedImage src = raw == null ? null : ImageIO.read(new ByteArrayInputStream(raw));
		if (src == null || width <= 0 || height <= 0) {
			return raw;
		}
		double sx = (double) width / src.getWidth();
		double sy = (double) height / src.getHeight();
		if (scan == 1) {
			sx = sy = Math.max(sx, sy);
		} else if (scan == 2) {
			sx = sy = Math.min(sx, sy);
		}
		int w = Math.max(1, (int) Math.round(src.getWidth() * sx));
		int h = Math.max(1, (int) Math.round(src.getHeight() * sy));
		BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, png ? "png" : "jpg", out);
		return out.toByteArray();
	}
}
