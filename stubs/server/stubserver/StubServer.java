// Stands in for the app's back end: the HTTP server on 127.0.0.1:8880 (the /app/*.faces and *.jsp
// endpoints, the uploaded files under profilePhoto/, orderResponsePics/, voiceFile/, audio/, and
// the APK), started together with the XMPP stand-in. Run alone: java stubserver.StubServer
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request goes through handle. Query and form-body parameters are merged into one map, and a
 * body value wins over a query value of the same name. The APK path and uploaded-file paths are
 * served from disk. Any other path loses its .faces or .jsp ending, or becomes module/action when
 * it is bare "/", and is looked up among the endpoints that Accounts and Calls register; the
 * endpoint runs under the server's lock. A Refusal becomes {"Result": message}, any other
 * exception an HTTP 500, a String answer is sent as text/html and anything else as JSON. Each push
 * is added to pushes before it goes to XMPP, so a test still sees it if delivery fails.
 */
public class StubServer implements HttpHandler {
	public static final int PORT = 8880;
	static final String[] FILE_DIRS = { "profilePhoto", "orderResponsePics", "voiceFile", "audio" };

	interface Endpoint {
		Object answer(Request request) throws Exception;
	}

	// a wrong or missing parameter: its message goes back as the Result
	static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	public static class Push {
		public final int id;
		public final String to, property, value;
		public boolean delivered;

		Push(int id, String to, String property, String value) {
			this.id = id;
			this.to = to;
			this.property = property;
			this.value = value;
		}
	}

	static class Request {
		final Map<String, String> params = new HashMap<String, String>();

		String get(String name) {
			String value = params.get(name);
			if (value == null) {
				throw new Refusal("缺少参数" + name);
			}
			return value;
		}

		String opt(String name) {
			String value = params.get(name);
			return value == null || value.trim().isEmpty() ? null : value;
		}

		int getInt(String name) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				throw new Refusal("参数" + name + "有误");
			}
		}

		int page() {
			return opt("curPage") == null ? 1 : getInt("curPage");
		}

		// a Base64 file parameter, possibly URL-encoded once more
		byte[] file(String name) throws Exception {
			String text = get(name);
			if (text.contains("%")) {
				text = URLDecoder.decode(text, "UTF-8");
			}
			return Base64.getMimeDecoder().decode(text.replace(' ', '+'));
		}
	}

	public final Store store = new Store();
	final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	final Map<String, String> codes = new HashMap<String, String>();
	public final List<Push> pushes = new ArrayList<Push>();
	final File files;
	String versionNo;
	File apk;
	private final XmppServer xmpp = new XmppServer();
	private HttpServer http;
	private ExecutorService threads;

	StubServer() throws IOException {
		files = Files.createTempDirectory("stubserver").toFile();
		for (String dir : FILE_DIRS) {
			new File(files, dir).mkdir();
		}
		versionNo = manifestVersion();
		String apkPath = System.getProperty("stubserver.apk");
		apk = apkPath == null ? null : new File(apkPath);
		Accounts.register(this);
		Calls.register(this);
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	public static StubServer start() throws IOException {
		StubServer server = new StubServer();
		try {
			server.xmpp.start();
		} catch (Exception e) {
			log("XMPP did not start, HTTP goes on without pushes: " + e);
		}
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.http.createContext("/", server);
		server.threads = Executors.newCachedThreadPool();
		server.http.setExecutor(server.threads);
		server.http.start();
		log("HTTP on 127.0.0.1:" + PORT + ", files in " + server.files);
		return server;
	}

	public void stop() {
		http.stop(0);
		threads.shutdown();
		xmpp.stop();
	}

	// ---- for tests ----

	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized Store.Member member(String mobile) {
		return store.member(mobile);
	}

	public synchronized Store.Order order(int id) {
		return store.orders.get(id);
	}

	// a member made as login would make it, with its XMPP account
	public synchronized Store.Member addMember(String mobile) {
		Store.Member m = store.member(mobile);
		return m != null ? m : newMember(mobile);
	}

	public XmppServer xmpp() {
		return xmpp;
	}

	// the version the app is told about and the file served as app/beauty.apk
	public synchronized void setVersion(String versionNo, File apk) {
		this.versionNo = versionNo;
		this.apk = apk;
	}

	// ---- shared by the endpoints (called under the server's lock) ----

	Store.Member newMember(String mobile) {
		Store.Member m = store.addMember(mobile);
		try {
			xmpp.addUser(mobile);
		} catch (Exception e) {
			log("no XMPP account for " + mobile + ": " + e);
		}
		return m;
	}

	Store.Member member(Request request, String name) {
		Store.Member m = store.members.get(request.getInt(name));
		if (m == null) {
			throw new Refusal("用户不存在");
		}
		return m;
	}

	// a chat message to <mobile>@bestesprit carrying one order property and msg_id
	void push(Store.Member to, String property, Map<String, Object> value) {
		Push push = new Push(pushes.size() + 1, to.mobile, property, Store.toJson(value));
		pushes.add(push);
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put(property, push.value);
		properties.put("msg_id", String.valueOf(push.id));
		try {
			xmpp.push(to.mobile, properties);
		} catch (Exception e) {
			log("push " + property + " to " + to.mobile + " failed: " + e);
		}
	}

	String save(String dir, String name, byte[] data) throws IOException {
		Files.write(new File(new File(files, dir), name).toPath(), data);
		log("saved " + dir + "/" + name + " (" + data.length + " bytes)");
		return name;
	}

	static Map<String, Object> ok() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("Result", "OK");
		return answer;
	}

	static void log(String text) {
		System.out.println("[http] " + text);
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Request request = new Request();
			parse(exchange.getRequestURI().getRawQuery(), request.params);
			parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), request.params);
			log(exchange.getRequestMethod() + " " + path + " " + request.params.keySet());
			String[] parts = path.split("/");
			if (path.equals("/app/beauty.apk")) {
				sendFile(exchange, apk);
				return;
			}
			if (parts.length == 3 && java.util.Arrays.asList(FILE_DIRS).contains(parts[1]) && !parts[2].startsWith(".")) {
				sendFile(exchange, new File(new File(files, parts[1]), parts[2]));
				return;
			}
			Object answer;
			synchronized (this) {
				answer = answer(path, request);
			}
			boolean text = answer instanceof String;
			send(exchange, 200, text ? "text/html" : "application/json",
					(text ? (String) answer : Store.toJson(answer)).getBytes("UTF-8"));
		} catch (Exception e) {
			log("failed: " + e);
			e.printStackTrace();
			send(exchange, 500, "text/plain", "error".getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	private Object answer(String path, Request request) throws Exception {
		// "https://http://host:8880&module=M&action=A…" reaches us as "/?module=M&action=A…"
		String key = path.equals("/") && request.params.containsKey("module")
				? request.params.get("module") + "/" + request.params.get("action")
				: path.replaceFirst("\\.(faces|jsp)$", "");
		Endpoint endpoint = endpoints.get(key);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (endpoint == null) {
			answer.put("Result", "不支持的请求" + key);
			return answer;
		}
		try {
			return endpoint.answer(request);
		} catch (Refusal e) {
			answer.put("Result", e.getMessage());
			return answer;
		}
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		} else {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// the app's versionName, so that "check for update" finds nothing newer
	private static String manifestVersion() throws IOException {
		File manifest = new File(System.getProperty("stubserver.manifest", "src/main/AndroidManifest.xml"));
		if (manifest.isFile()) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("android:versionName=\"([^\"]*)\"")
					.matcher(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"));
			if (m.find()) {
				return m.group(1);
			}
		}
		return "1.0";
	}
}
