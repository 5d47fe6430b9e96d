/*
 * Stand-in for the game's update server (UpdateApk.checkuri), which is not part of this project.
 * JDK only. It listens on 127.0.0.1 at a free port, answers the version check from its settings
 * (newest version, updatetype, pay) with url and patchurl pointing at the one file it offers and
 * md5sign computed from that file, and serves that file, honouring "RANGE: bytes=N-".
 * A test may have it leave md5sign out, or cut the next fetch short as a dropped connection does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
	private final HttpServer server;
	private final String version;
	private final int updatetype;
	private final int pay;
	private final File file;
	public volatile String lastRequest;
	/** The RANGE header of each request for the file, "" where it had none. */
	public final List<String> fetches = new CopyOnWriteArrayList<>();
	/** When false, the version check's answer leaves out md5sign. */
	public volatile boolean signs = true;
	/** Bytes that the next fetch of the file leaves unsent at its end, its length still telling them. */
	public volatile int drop;

	public UpdateServer(String version, int updatetype, int pay, File file) throws IOException {
		this.version = version;
		this.updatetype = updatetype;
		this.pay = pay;
		this.file = file;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/server.php", this::check);
		server.createContext("/" + file.getName(), this::serveFile);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String checkUrl() {
		return address() + "/server.php";
	}

	public String fileUrl() {
		return address() + "/" + file.getName();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = "{\"isversion\":\"" + version.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
				+ ",\"updatetype\":" + updatetype + ",\"pay\":" + pay
				+ ",\"url\":\"" + fileUrl() + "\",\"patchurl\":\"" + fileUrl() + "\""
				+ (signs ? ",\"md5sign\":\"" + md5() + "\"" : "") + "}";
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), 0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("RANGE");
		fetches.add(range == null ? "" : range);
		int unsent = drop;
		drop = 0;
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			byte[] rest = new byte[data.length - from];
			System.arraycopy(data, from, rest, 0, rest.length);
			send(exchange, 206, rest, unsent);
		} else {
			send(exchange, 200, data, unsent);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, int unsent) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, body.length - unsent);
		}
	}

	private String md5() throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
