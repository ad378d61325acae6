package com.quadeto.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the file-sharing server that cloud.example, groups.example and files.example name:
 * groupHandling.php, OCS share deletion, and WebDAV/CardDAV PROPFIND and GET, all kept in memory.
 * Each start() loads its first state from the data folder (system property stub.data) and listens
 * with HTTPS on 127.0.0.1:443, with the key in the trust store that the JVM settings name.
 */
public class StandInServer {

	private static HttpsServer server;
	private static long capacity;
	private static final Map<String, String> users = new TreeMap<String, String>();
	private static final Map<String, String> admins = new TreeMap<String, String>();
	private static final Map<String, TreeSet<String>> members = new TreeMap<String, TreeSet<String>>();
	private static final Map<String, String> shares = new HashMap<String, String>();
	/** Stored files by their path below /remote.php, e.g. /webdav/Documents/notes.txt. */
	private static final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private static final Map<String, String> modified = new HashMap<String, String>();

	public static synchronized void start() throws Exception {
		// A real server keeps its data over a restart. Here every start() goes back to the data
		// folder's state, even while already listening.
		load(Paths.get(System.getProperty("stub.data")));
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	/** Stops answering, as a server that is down; the next start() brings it back. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private static void load(Path data) throws Exception {
		JSONObject state = new JSONObject(new String(Files.readAllBytes(data.resolve("server.json")),
				StandardCharsets.UTF_8));
		capacity = state.getLong("capacity");
		users.clear();
		admins.clear();
		members.clear();
		shares.clear();
		files.clear();
		JSONObject u = state.getJSONObject("users");
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String uid = it.next();
			users.put(uid, u.getString(uid));
		}
		JSONObject g = state.getJSONObject("groups");
		for (Iterator<String> it = g.keys(); it.hasNext();) {
			String gid = it.next();
			admins.put(gid, g.getJSONObject(gid).getString("admin"));
			JSONArray m = g.getJSONObject(gid).getJSONArray("members");
			members.put(gid, new TreeSet<String>());
			for (int i = 0; i < m.length(); i++) {
				members.get(gid).add(m.getString(i));
			}
		}
		JSONObject s = state.getJSONObject("shares");
		for (Iterator<String> it = s.keys(); it.hasNext();) {
			String id = it.next();
			shares.put(id, s.getString(id));
		}
		Path dav = data.resolve("dav");
		try (Stream<Path> walk = Files.walk(dav)) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				put("/" + dav.relativize(p).toString().replace(File.separatorChar, '/'),
						Files.readAllBytes(p));
			}
		}
	}

	/** Stores a file, e.g. put("/webdav/a.txt", bytes); its ETag and modification time change. */
	public static synchronized void put(String path, byte[] content) {
		files.put(path, content);
		modified.put(path, DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
	}

	public static synchronized boolean hasShare(String id) {
		return shares.containsKey(id);
	}

	public static synchronized TreeSet<String> members(String gid) {
		return members.get(gid);
	}

	public static synchronized boolean hasGroup(String gid) {
		return admins.containsKey(gid);
	}

	/**
	 * No request is checked for credentials here. The real server's WebDAV and OCS endpoints
	 * refuse requests without them.
	 */
	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (method.equals("POST") && path.equals("/apps/groupHandling.php")) {
				reply(exchange, 200, "application/json", groupHandling(form(body)).toString());
			} else if (method.equals("DELETE") && path.startsWith("/ocs/v1.php/apps/files_sharing/api/v1/shares/")) {
				boolean known = shares.remove(path.substring(path.lastIndexOf('/') + 1)) != null;
				reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><ocs><meta><status>"
						+ (known ? "ok" : "failure") + "</status><statuscode>" + (known ? 100 : 404)
						+ "</statuscode><message>" + (known ? "" : "Wrong share ID, share doesn't exist")
						+ "</message></meta><data/></ocs>");
			} else if (method.equals("PROPFIND") && path.startsWith("/remote.php/")) {
				propfind(exchange, path.substring("/remote.php".length()));
			} else if (method.equals("GET") && path.startsWith("/remote.php/")
					&& files.containsKey(path.substring("/remote.php".length()))) {
				byte[] content = files.get(path.substring("/remote.php".length()));
				exchange.getResponseHeaders().set("ETag", etag(content));
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
				exchange.close();
			} else {
				// PUT, MKCOL, MOVE and DELETE of files are not served and fall to this 404,
				// whereas a WebDAV server handles them.
				reply(exchange, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static JSONObject groupHandling(Map<String, String> f) throws Exception {
		String action = String.valueOf(f.get("action"));
		String gid = f.get("gid");
		String uid = f.get("uid");
		String admin = f.get("group_admin");
		String search = f.get("search");
		boolean needsGroup = action.equals("userlist") || action.equals("remove")
				|| action.equals("addtogroup") || action.equals("search_addtogroup");
		if (needsGroup && !admins.containsKey(gid)) {
			return error("Group " + gid + " does not exist");
		}
		if (action.startsWith("search") && (search == null || search.isEmpty())) {
			return error("Nothing to search for");
		}
		JSONObject answer = new JSONObject().put("status", "success").put("message", "");
		switch (action) {
		case "grouplist":
		case "search_group":
			if (!users.containsKey(admin)) {
				return error("User " + admin + " does not exist");
			}
			JSONArray groups = new JSONArray();
			for (Map.Entry<String, String> group : admins.entrySet()) {
				if (group.getValue().equals(admin) && (search == null || group.getKey().contains(search))) {
					groups.put(group.getKey());
				}
			}
			return answer.put(action.equals("grouplist") ? "grouplist" : "searchlist", groups);
		case "userlist":
			return answer.put("userlist", emails(members.get(gid), null, null));
		case "search_addtogroup":
			return answer.put("searchlist", emails(users.keySet(), search, members.get(gid)));
		case "search_user":
			JSONArray found = new JSONArray();
			for (String id : users.keySet()) {
				if (id.contains(search)) {
					found.put(id);
				}
			}
			return answer.put("searchlist", found);
		case "remove":
			if (!members.get(gid).remove(uid)) {
				return error(uid + " is not in " + gid);
			}
			return answer.put("message", uid + " removed from " + gid);
		case "addtogroup":
			if (!users.containsKey(uid)) {
				return error("User " + uid + " does not exist");
			}
			if (!members.get(gid).add(uid)) {
				return error(uid + " is already in " + gid);
			}
			return answer.put("message", uid + " added to " + gid);
		case "creategroup":
			if (gid == null || gid.trim().isEmpty()) {
				return error("The group needs a name");
			}
			if (admins.containsKey(gid)) {
				return error("Group " + gid + " already exists");
			}
			if (!users.containsKey(admin)) {
				return error("User " + admin + " does not exist");
			}
			admins.put(gid, admin);
			members.put(gid, new TreeSet<String>());
			return answer.put("message", "Group " + gid + " created");
		default:
			return error("Unknown action " + action);
		}
	}

	/** The users among uids whose id contains search (any when null) and who are not in but, with their e-mails. */
	private static JSONObject emails(Iterable<String> uids, String search, TreeSet<String> but) throws Exception {
		JSONObject list = new JSONObject();
		for (String id : uids) {
			if ((search == null || id.contains(search)) && (but == null || !but.contains(id))) {
				list.put(id, users.get(id));
			}
		}
		return list;
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("status", "error").put("message", message);
	}

	/**
	 * The request body is never read for the properties it asks for. Every answer carries the same
	 * fixed set.
	 */
	private static void propfind(HttpExchange exchange, String path) throws Exception {
		String dir = path.endsWith("/") ? path : path + "/";
		boolean isFile = files.containsKey(path);
		TreeSet<String> entries = new TreeSet<String>();
		long used = 0;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			used += file.getValue().length;
			String name = file.getKey();
			if (name.startsWith(dir)) {
				int slash = name.indexOf('/', dir.length());
				entries.add(slash < 0 ? name : name.substring(0, slash + 1));
			}
		}
		// /webdav/ exists even with no files. Other folders exist only while some file lies below
		// them, so an empty folder cannot be listed, unlike on the real server.
		if (!isFile && entries.isEmpty() && !dir.equals("/webdav/")) {
			reply(exchange, 404, "text/plain", "Not found");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
		response(xml, isFile ? path : dir, used);
		String depth = exchange.getRequestHeaders().getFirst("Depth");
		// Any Depth other than 1, including a missing one, lists only the resource itself, where
		// WebDAV takes a missing Depth as infinity.
		if (!isFile && "1".equals(depth)) {
			for (String entry : entries) {
				response(xml, entry, used);
			}
		}
		reply(exchange, 207, "application/xml; charset=utf-8", xml.append("</d:multistatus>").toString());
	}

	private static void response(StringBuilder xml, String path, long used) throws Exception {
		xml.append("<d:response><d:href>/remote.php").append(path).append("</d:href><d:propstat><d:prop>");
		byte[] content = files.get(path);
		if (content == null) {
			// Every folder reports the same quota, the summed size of all stored files under every
			// path, where the real server reports that folder's own size.
			xml.append("<d:resourcetype><d:collection/></d:resourcetype><d:quota-used-bytes>").append(used)
					.append("</d:quota-used-bytes><d:quota-available-bytes>").append(capacity - used)
					.append("</d:quota-available-bytes>");
		} else {
			xml.append("<d:resourcetype/><d:getetag>").append(etag(content))
					.append("</d:getetag><d:getcontentlength>").append(content.length)
					.append("</d:getcontentlength><d:getcontenttype>")
					.append(path.endsWith(".vcf") ? "text/vcard" : "application/octet-stream")
					.append("</d:getcontenttype><d:getlastmodified>").append(modified.get(path))
					.append("</d:getlastmodified>");
		}
		xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
	}

	private static String etag(byte[] content) throws Exception {
		StringBuilder hex = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
			hex.append(String.format("%02x", b));
		}
		return hex.append('"').toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
