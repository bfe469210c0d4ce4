// Stand-in: replaces the maker's web-GIS server (the "/webgis/service/<name>/<method>" services the
// app's SessionClient, BaseMapFinder and ExchangeClient talk to). A JDK HttpServer on 127.0.0.1
// that decodes the client's requests for real (XStream form posts and multipart uploads), keeps
// users, sessions, modules, map files and feature tables in memory and answers from them.
package stubs.webgis;

import app.auth.AdminAuthException;
import app.remote.ServiceDefinition;
import app.remote.ServiceMethod;
import app.remote.ServiceParameter;
import app.remote.ServiceRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;

public class WebGisServer {

	/** Idle time after which a session ends (seconds); also the keep-alive answer. */
	static final int SESSION_TIMEOUT = 900;
	private static final String BASE_MAP = "stubs/webgis/data/basemap/project.xml";

	/** A failed call: HTTP status and the text of the "error" header. */
	static class ServiceError extends RuntimeException {
		final int status;

		ServiceError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class User {
		final String name;
		final String firstName;
		final String pwdHash;
		final int adminId;
		final List<String> subUsers = new ArrayList<>();
		String adminPwdHash;
		/** module key -> read-only right */
		final Map<Integer, Boolean> modules = new LinkedHashMap<>();

		User(String name, String firstName, String pwdHash, int adminId) {
			this.name = name;
			this.firstName = firstName;
			this.pwdHash = pwdHash;
			this.adminId = adminId;
		}
	}

	static class Module {
		final int key;
		final String name;
		final long quota;
		final ArrayList<Map<String, Object>> structs = new ArrayList<>();
		final Map<String, byte[]> maps = new LinkedHashMap<>();
		final Map<String, byte[]> symbols = new LinkedHashMap<>();
		boolean onlyOnline;

		Module(int key, String name, long quota) {
			this.key = key;
			this.name = name;
			this.quota = quota;
		}
	}

	private static class Session {
		final User user;
		long lastSeen = System.currentTimeMillis();

		Session(User user) {
			this.user = user;
		}
	}

	private final XStream xstream = new XStream();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<Integer, Module> modules = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	final FeatureTables tables = new FeatureTables(this);
	private HttpServer server;
	private int nextAdminId = 100;

	// ----------------------------------------------------------------- seeding API

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/webgis/service/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** Base URL for the server setting; the client appends "/webgis/service/...". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addUser(String name, String firstName, String password, String... subUsers) {
		User user = new User(name, firstName, sha1Base64(password), nextAdminId++);
		Collections.addAll(user.subUsers, subUsers);
		users.put(name, user);
	}

	public void setAdminPassword(String user, String adminPassword) {
		users.get(user).adminPwdHash = sha1Base64(adminPassword);
	}

	/** Gives the user a module (created on first use) with a byte quota for its files. */
	public void addModule(String user, int moduleKey, String name, boolean readonly, long quota) {
		modules.computeIfAbsent(moduleKey, k -> new Module(k, name, quota));
		users.get(user).modules.put(moduleKey, readonly);
	}

	/** Marks a module as usable online only (no offline import). */
	public void setOnlyOnline(int moduleKey) {
		modules.get(moduleKey).onlyOnline = true;
	}

	/** Adds a structure (type 1 db, 2 wms, 3 wmts) to a module. */
	public void addStructure(int moduleKey, int structKey, int structTypeKey, int connectionId, String connectionUuid) {
		Map<String, Object> struct = new HashMap<>();
		struct.put("struct_key", structKey);
		struct.put("struct_type_key", structTypeKey);
		struct.put("connection_id", connectionId);
		struct.put("connection_uuid", connectionUuid);
		modules.get(moduleKey).structs.add(struct);
	}

	/** Table with ordered columns (name, Java type pairs); pk is the integer key column. */
	public FeatureTables.Table addTable(int moduleKey, int structKey, String name, String pk, Object... columns) {
		return tables.addTable(moduleKey, structKey, name, pk, columns);
	}

	/** Committed row with the values of the non-key columns in order; returns its key. */
	public int insert(int moduleKey, int structKey, String table, Object... values) {
		return tables.insert(moduleKey, structKey, table, values);
	}

	public void lock(int moduleKey, int structKey, String table, int pk) {
		tables.table(moduleKey, structKey, table).locked.add(pk);
	}

	public void putMapFile(int moduleKey, String location, byte[] data) {
		modules.get(moduleKey).maps.put(location, data);
	}

	public void putSymbol(int moduleKey, String name, byte[] svg) {
		modules.get(moduleKey).symbols.put(name, svg);
	}

	public void putFile(int moduleKey, int structKey, String directory, String fileName, byte[] data) {
		tables.files(moduleKey, structKey, directory).put(fileName, data);
	}

	public void expireSessions() {
		sessions.clear();
	}

	/** "svc.method" of every request received with a live session (and every login), in order. */
	public List<String> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	// ----------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/webgis/service/".length()).split("/");
			if (path.length != 2) {
				throw new ServiceError(404, "no such service");
			}
			ServiceDefinition service = findService(path[0]);
			ServiceMethod method = service == null ? null : service.findMethod(path[1]);
			if (method == null) {
				throw new ServiceError(404, "unknown service method " + path[0] + "." + path[1]);
			}
			Map<String, Object> params = readParams(exchange, method);
			User user = null;
			if (!method.getName().equals("login_user")) {
				user = sessionUser(exchange);
			}
			calls.add(path[0] + "." + path[1]);
			Object result = call(exchange, service.getName(), method.getName(), params, user);
			byte[] body;
			if (method.getReturnType() == ServiceMethod.ReturnType.RETURN_STREAM) {
				body = (byte[]) result;
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				body = xstream.toXML(result).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (ServiceError e) {
			sendError(exchange, e.status, e.getMessage());
		} catch (Exception e) {
			sendError(exchange, 500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		exchange.getResponseHeaders().set("error", message.replace('\n', ' '));
		exchange.sendResponseHeaders(status, -1);
	}

	private static ServiceDefinition findService(String name) throws IllegalAccessException {
		for (Field field : ServiceRegistry.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == ServiceDefinition.class) {
				ServiceDefinition def = (ServiceDefinition) field.get(null);
				if (def.getName().equals(name)) {
					return def;
				}
			}
		}
		return null;
	}

	private User sessionUser(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
					Session session = sessions.get(pair[1]);
					long now = System.currentTimeMillis();
					if (session != null && now - session.lastSeen <= SESSION_TIMEOUT * 1000L) {
						session.lastSeen = now;
						return session.user;
					}
					sessions.remove(pair[1]);
				}
			}
		}
		throw new ServiceError(401, "session expired");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readParams(HttpExchange exchange, ServiceMethod method) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
		if (type.startsWith("multipart/form-data")) {
			return readMultipart(body, type, method);
		}
		String form = new String(body, StandardCharsets.US_ASCII);
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && pair[0].equals("svc_content")) {
				byte[] zipped = Base64.getDecoder().decode(URLDecoder.decode(pair[1], "UTF-8"));
				try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
					return (Map<String, Object>) xstream.fromXML(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
				}
			}
		}
		throw new ServiceError(400, "no svc_content");
	}

	private static Map<String, Object> readMultipart(byte[] body, String contentType, ServiceMethod method) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		int end = boundary.indexOf(';');
		if (end >= 0) {
			boundary = boundary.substring(0, end);
		}
		MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body), boundary.getBytes(StandardCharsets.US_ASCII), 4096, null);
		Map<String, Object> params = new HashMap<>();
		boolean next = stream.skipPreamble();
		while (next) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			stream.readBodyData(data);
			String name = headerValue(headers, "name");
			if (name != null && !name.startsWith("svc_")) {
				ServiceParameter declared = method.getParameter(name);
				if (declared == null) {
					throw new ServiceError(400, "parameter " + name + " not declared");
				}
				params.put(name, convert(declared.getType(), data.toByteArray()));
			}
			next = stream.readBoundary();
		}
		return params;
	}

	private static String headerValue(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static Object convert(Class<?> type, byte[] data) {
		if (type == File.class || type == InputStream.class) {
			return data;
		}
		String text = new String(data, StandardCharsets.UTF_8);
		if (type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class) {
			return Long.valueOf(text);
		} else if (type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	// ----------------------------------------------------------------- services

	private Object call(HttpExchange exchange, String service, String method, Map<String, Object> p, User user) throws IOException {
		switch (service) {
			case "http-login":
				return login(exchange, method, p, user);
			case "module":
				if (method.equals("get_modules")) {
					return getModules(user, (int[]) p.get("struct_type_filter"));
				}
				break;
			case "mobile_map":
				return mobileMap(method, p, user);
			case "symbol":
				return symbols(module(user, p.get("module_key")));
			case "feature":
			case "mobile_feature":
				return tables.call(method, p, user);
			default:
		}
		throw new ServiceError(501, service + "." + method + " is not served by the stand-in");
	}

	private Object login(HttpExchange exchange, String method, Map<String, Object> p, User sessionUser) {
		switch (method) {
			case "login_user": {
				User user = users.get(String.valueOf(p.get("name")));
				Map<String, Object> answer = new HashMap<>();
				String sub = (String) p.get("subuser_name");
				if (user == null || !user.pwdHash.equals(p.get("pwd"))
						|| (sub != null && !sub.isEmpty() && !user.subUsers.contains(sub))) {
					answer.put("error", "Benutzername oder Passwort falsch.");
					return answer;
				}
				if (user.adminPwdHash != null && !user.adminPwdHash.equals(p.get("pwd_admin"))) {
					answer.put("error", "Administrator-Passwort falsch.");
					answer.put("error_number", AdminAuthException.ERROR_NUMBER);
					return answer;
				}
				String id = UUID.randomUUID().toString();
				sessions.put(id, new Session(user));
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/webgis");
				return userInfo(user);
			}
			case "get_user_info": {
				HashMap<String, Object> info = userInfo(sessionUser);
				info.put("usr_allow_hitarget", Boolean.TRUE);
				return info;
			}
			case "session_keepalive":
				return SESSION_TIMEOUT;
			case "logout":
				String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
				sessions.keySet().removeIf(cookie::contains);
				return Boolean.TRUE;
			default:
				throw new ServiceError(501, "http-login." + method + " is not served by the stand-in");
		}
	}

	private static HashMap<String, Object> userInfo(User user) {
		HashMap<String, Object> info = new HashMap<>();
		info.put("usr_name", user.name);
		info.put("usr_first_name", user.firstName);
		info.put("usr_admin_id", user.adminId);
		info.put("usr_has_mod_error", Boolean.FALSE);
		info.put("usr_module_map_mode", "locations");
		info.put("usr_maxfeatures4export", "200000");
		info.put("usr_maxarea4export_sqkm", "64");
		return info;
	}

	private ArrayList<Map<String, Object>> getModules(User user, int[] types) {
		ArrayList<Map<String, Object>> list = new ArrayList<>();
		for (Map.Entry<Integer, Boolean> right : user.modules.entrySet()) {
			Module module = modules.get(right.getKey());
			ArrayList<Map<String, Object>> structs = new ArrayList<>();
			for (Map<String, Object> struct : module.structs) {
				for (int type : types) {
					if (struct.get("struct_type_key").equals(type)) {
						structs.add(new HashMap<>(struct));
						break;
					}
				}
			}
			if (structs.isEmpty()) {
				continue;
			}
			Map<String, Object> info = new HashMap<>();
			info.put("mod_key", module.key);
			info.put("mod_name", module.name);
			info.put("mod_description", module.name);
			info.put("mod_ismobile", Boolean.TRUE);
			info.put("mod_readonly", right.getValue());
			info.put("mod_onlyonline", module.onlyOnline);
			info.put("mod_link_mod_admin_id", user.adminId);
			info.put("mod_link_mod_admin_name", module.name);
			info.put("mod_structs", structs);
			list.add(info);
		}
		return list;
	}

	/** The user's module, 403 when the user has none with that key. */
	Module module(User user, Object key) {
		if (!user.modules.containsKey(key)) {
			throw new ServiceError(403, "no access to module " + key);
		}
		return modules.get(key);
	}

	boolean isReadonly(User user, int moduleKey) {
		return Boolean.TRUE.equals(user.modules.get(moduleKey));
	}

	private Object mobileMap(String method, Map<String, Object> p, User user) throws IOException {
		byte[] map;
		if (method.endsWith("base_map") || method.contains("base_map_")) {
			map = zip("project.xml", Files.readAllBytes(new File(BASE_MAP).toPath()));
		} else if (method.equals("retrieve_module_maps")) {
			return new ArrayList<>(module(user, p.get("module_key")).maps.keySet());
		} else {
			map = module(user, p.get("module_key")).maps.get(String.valueOf(p.get("map_file")));
			if (map == null) {
				throw new ServiceError(404, "no map " + p.get("map_file"));
			}
		}
		if (method.endsWith("_checksum")) {
			return crc(map);
		} else if (method.endsWith("_current")) {
			return Long.valueOf(crc(map)).equals(p.get("checksum"));
		}
		return map;
	}

	private static byte[] symbols(Module module) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> symbol : module.symbols.entrySet()) {
				zip.putNextEntry(new ZipEntry(module.key + "." + symbol.getKey() + ".svg"));
				zip.write(symbol.getValue());
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] zip(String entry, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry zipEntry = new ZipEntry(entry);
			zipEntry.setTime(0);
			zip.putNextEntry(zipEntry);
			zip.write(data);
		}
		return bytes.toByteArray();
	}

	static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** Base64 of SHA-1 over the low byte of each char, as the client sends passwords. */
	static String sha1Base64(String password) {
		try {
			char[] chars = password.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) (chars[i] & 0xFF);
			}
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
