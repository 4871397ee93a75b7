/*
 * Stand-in for the app's backend: a small working replacement (loopback only) used for runs and
 * tests. It serves the boot and tips URL (/momo_boot), the HTTP API under /api/, the uploaded
 * files under /files/, the IM HTTP API under /im/ and, through ImServer, the IM over UDP. State
 * lives in memory; categories, users, topics and online config come from seed.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	static final int PAGE = 10;
	// 需要登录的接口（写操作和"我的"列表）
	static final List<String> NEED_LOGIN = java.util.Arrays.asList("get_my_user_info", "update_user_info",
			"like_him", "my_lovelist", "my_lovemelist", "del_voicelove", "black_user", "del_from_blacklist",
			"my_blacklist", "report", "avatar_upload", "comment_topic", "praise_topic", "delete_topic",
			"create_topic", "update_push_device_token", "push_ack", "update_coordinate");

	// State, all guarded by this object. Tests may read or change it (inside synchronized (server)).
	public final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, String> tokens = new HashMap<Integer, String>();
	public final Map<Integer, Set<Integer>> likes = new HashMap<Integer, Set<Integer>>(); // uid -> whom he likes
	public final Map<Integer, Set<Integer>> blacklists = new HashMap<Integer, Set<Integer>>();
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	public final Map<Integer, JSONObject> topics = new TreeMap<Integer, JSONObject>(Collections.reverseOrder());
	public final List<JSONObject> comments = new ArrayList<JSONObject>(); // newest first
	public final Map<Integer, Set<Integer>> praises = new HashMap<Integer, Set<Integer>>(); // topic -> uids
	public final Map<Integer, JSONObject> deviceTokens = new HashMap<Integer, JSONObject>();
	public final List<JSONObject> pushAcks = new ArrayList<JSONObject>();
	public final Map<Integer, JSONObject> coordinates = new HashMap<Integer, JSONObject>();
	public final File dir; // uploaded and seeded files
	public final JSONObject onlineConfig;

	private final JSONObject seed;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private ImServer im;
	private volatile boolean maintenance;
	private int nextUid = 1001, nextTopicId = 1, nextCommentId = 1;

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("momo.port", 18080);
		StubServer s = start(port, Integer.getInteger("momo.imPort", port));
		System.out.println("StubServer: http 127.0.0.1:" + s.getPort() + ", im udp 127.0.0.1:" + s.getImPort());
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
	}

	public static StubServer start(int httpPort, int imPort) throws Exception {
		StubServer s = new StubServer(httpPort);
		s.im = new ImServer(s, imPort);
		s.http.start();
		return s;
	}

	private StubServer(int port) throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("momo.seed",
				"stubs/server/seed.json")).toPath()), StandardCharsets.UTF_8));
		dir = Files.createTempDirectory("stubserver").toFile();
		onlineConfig = seed.getJSONObject("online_config");
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = new JSONObject(a.getJSONObject(i).toString());
			int uid = u.getInt("uid");
			tokens.put(uid, (String) u.remove("token"));
			users.put(uid, u);
			nextUid = Math.max(nextUid, uid + 1);
			avatarImages(u, null);
		}
		a = seed.getJSONArray("topic_cates");
		for (int i = 0; i < a.length(); i++)
			writeFile(a.getJSONObject(i).getString("img"), null);
		a = seed.getJSONArray("topics");
		for (int i = 0; i < a.length(); i++) {
			JSONObject t = new JSONObject(a.getJSONObject(i).toString());
			topics.put(t.getInt("id"), t);
			nextTopicId = Math.max(nextTopicId, t.getInt("id") + 1);
			for (String img : imgs(t))
				writeFile(img, null);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		http.createContext("/momo_boot", x -> handle(x, boot(params(x))));
		http.createContext("/api/", x -> handle(x, maintenance ? reply(503, "服务器维护中", null)
				: api(x.getRequestURI().getPath().substring(5), params(x))));
		http.createContext("/im/", x -> handle(x, imApi(x.getRequestURI().getPath().substring(4), params(x))));
		http.createContext("/files/", this::file);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getImPort() {
		return im.getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		im.stop();
		try {
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setMaintenance(boolean on) {
		maintenance = on;
	}

	/** The live JSON of a user (tests may put is_devil, mute, version_code...), null if unknown. */
	public synchronized JSONObject user(int uid) {
		return users.get(uid);
	}

	/** Delivers an IM message at once when the receiver is online, else queues it for get_all_my_new_msg. */
	public void queueMessage(int sendUid, int recvUid, String content, int type) {
		im.deliver("momo_u" + sendUid, "momo_u" + recvUid, content, type);
	}

	public boolean isImOnline(int uid) {
		return im.isOnline("momo_u" + uid);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static class Req {
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();
		Integer me; // the logged in uid, if uid + token are valid

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		int num(String k) {
			try {
				return (int) Double.parseDouble(get(k).trim());
			} catch (NumberFormatException e) {
				return 0; // 空值或 IM uid（momo_u...）
			}
		}
	}

	private interface Call {
		JSONObject run() throws Exception;
	}

	private void handle(HttpExchange x, JSONObject r) throws IOException {
		send(x, r.optInt("status") == 404 ? 404 : 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = x.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Query string plus url-encoded or multipart body. */
	private Req params(HttpExchange x) throws IOException {
		Req r = new Req();
		parseForm(x.getRequestURI().getRawQuery(), r.p);
		byte[] body = readAll(x.getRequestBody());
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0)
					continue;
				String head = part.substring(0, h);
				String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head);
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (!name.find())
					continue;
				if (file.find()) {
					r.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
					r.fileNames.put(name.group(1), file.group(1));
				} else {
					r.p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
		synchronized (this) {
			int uid = r.num("uid");
			String token = tokens.get(uid);
			if (token != null && token.equals(r.get("token")))
				r.me = uid;
		}
		return r;
	}

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static JSONObject reply(int status, String msg, Object data) {
		JSONObject r = new JSONObject();
		try {
			r.put("status", status).put("msg", msg).putOpt("data", data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r;
	}

	private JSONObject guard(Call c) {
		try {
			synchronized (this) {
				return c.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return reply(5, "服务器错误：" + e, null);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- files

	private void file(HttpExchange x) throws IOException {
		File f = new File(dir, x.getRequestURI().getPath().substring(7));
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath()) || !f.isFile()) {
			send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = f.getName().toLowerCase();
		send(x, 200, n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g") ? "image/jpeg"
				: n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	/** Writes bytes under dir; null bytes = a solid-colour picture (seed art), kept if present. */
	private void writeFile(String path, byte[] bytes) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		if (bytes != null) {
			try (FileOutputStream os = new FileOutputStream(f)) {
				os.write(bytes);
			}
		} else if (!f.exists()) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f));
			g.fillRect(0, 0, 96, 96);
			ImageIO.write(img, "png", f);
		}
	}

	private void avatarImages(JSONObject u, byte[] bytes) throws Exception {
		for (String k : new String[] { "avatar", "avatar_big", "avatar_hd" })
			writeFile(u.getString(k), bytes);
	}

	// ---------------------------------------------------------------- boot

	private JSONObject boot(Req r) {
		if ("get_tips".equals(r.get("action")))
			return maintenance ? reply(503, "服务器维护中", seed.optJSONObject("tips")) : reply(1, "", new JSONObject());
		if (maintenance)
			return reply(503, "服务器维护中", null);
		return guard(() -> reply(1, "", apis()));
	}

	private JSONObject apis() throws Exception {
		String base = "http://127.0.0.1:" + getPort() + "/";
		return new JSONObject().put("api_url", base + "api/").put("image_url", base + "files/")
				.put("voice_url", base + "files/").put("chat_image_url", base + "files/")
				.put("chat_voice_url", base + "files/").put("im_host", "127.0.0.1:" + getImPort())
				.put("im_url", base + "im/").put("weibo_invite_status", "0");
	}

	// ---------------------------------------------------------------- IM HTTP

	private JSONObject imApi(String name, Req r) {
		if (!name.equals("get_all_my_new_msg"))
			return reply(404, "unknown call " + name, null);
		return guard(() -> {
			String uid = r.get("uid");
			JSONObject t;
			try {
				byte[] key = "KEY_HERE".getBytes(StandardCharsets.UTF_8);
				Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
				t = new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(r.get("token").replace(' ', '+'))),
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				return reply(4, "token无效", null);
			}
			if (!im.valid(uid, t.optString("access_token")) || !md5(uid + "1229").equalsIgnoreCase(t.optString("hash")))
				return reply(4, "token无效", null);
			return reply(1, "", new JSONObject().put("results", new JSONArray(im.takeQueued(uid))));
		});
	}

	// ---------------------------------------------------------------- API

	private Set<Integer> set(Map<Integer, Set<Integer>> m, int k) {
		return m.computeIfAbsent(k, x -> new LinkedHashSet<Integer>());
	}

	private JSONObject simple(int uid) throws Exception {
		JSONObject u = users.get(uid);
		return new JSONObject().put("uid", uid).put("nickname", u.optString("nickname")).put("avatar", u.optString("avatar"))
				.put("gender", u.optInt("gender"));
	}

	private JSONObject userOut(int uid, Integer viewer) throws Exception {
		return new JSONObject(users.get(uid).toString()).put("is_liked", viewer != null && set(likes, viewer).contains(uid));
	}

	private List<String> imgs(JSONObject t) throws Exception {
		List<String> l = new ArrayList<String>();
		String media = t.optString("media");
		if (!media.isEmpty()) {
			JSONArray a = new JSONObject(media).getJSONArray("imgs");
			for (int i = 0; i < a.length(); i++)
				l.add(a.getString(i));
		}
		return l;
	}

	private List<JSONObject> commentsOf(int topicId) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : comments)
			if (c.getInt("topic_id") == topicId)
				l.add(new JSONObject(c.toString()).put("user_info", simple(c.getInt("uid"))));
		return l;
	}

	private JSONObject topicOut(JSONObject t, Integer viewer) throws Exception {
		int id = t.getInt("id");
		return new JSONObject(t.toString()).put("type", 1).put("responds", 0).put("praises", set(praises, id).size())
				.put("comments", commentsOf(id).size()).put("user_info", simple(t.getInt("uid")))
				.put("is_praised", viewer != null && set(praises, id).contains(viewer));
	}

	private JSONObject pageData(List<JSONObject> all, int from) throws Exception {
		int to = Math.min(all.size(), from + PAGE);
		return new JSONObject().put("offset", String.valueOf(to)).put("results", new JSONArray(all.subList(from, to)));
	}

	private JSONObject paged(List<JSONObject> all, Req r) throws Exception {
		int from = r.num("offset");
		return from >= all.size() ? reply(2, "没有更多了", null) : reply(1, "", pageData(all, from));
	}

	private List<JSONObject> simples(Iterable<Integer> uids) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int uid : uids)
			if (users.containsKey(uid))
				l.add(simple(uid));
		return l;
	}

	private JSONObject blackUids(int uid) throws Exception {
		return new JSONObject().putOpt("black_uids", new JSONArray(set(blacklists, uid)));
	}

	private JSONObject login(int uid) throws Exception {
		JSONObject token = new JSONObject().put("uid", String.valueOf(uid)).put("token", tokens.get(uid))
				.put("expires_time", System.currentTimeMillis() / 1000 + 30 * 86400)
				.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		return reply(1, "", blackUids(uid).put("token", token).put("user_info", userOut(uid, uid))
				.put("apis", apis()));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String ext(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i < 0 ? "jpg" : name.substring(i + 1).toLowerCase();
	}

	private JSONObject api(String name, Req r) {
		return guard(() -> {
			Integer me = r.me;
			if (NEED_LOGIN.contains(name) && me == null)
				return reply(4, "请先登录", null);
			JSONObject u;
			JSONObject t;
			int id;
			switch (name) {
			case "create_account": {
				String nick = r.get("nickname").trim();
				if (nick.isEmpty())
					return reply(3, "请填写昵称", null);
				int uid = nextUid++;
				u = new JSONObject().put("uid", uid).put("nickname", nick).put("gender", r.num("gender"))
						.put("avatar", "avatar/" + uid + ".png").put("avatar_big", "avatar/" + uid + "_big.png")
						.put("avatar_hd", "avatar/" + uid + "_hd.png").put("dateline", now()).put("version_code", 0);
				users.put(uid, u);
				tokens.put(uid, UUID.randomUUID().toString().replace("-", ""));
				avatarImages(u, null);
				return login(uid);
			}
			case "token_login":
				if (me == null)
					return reply(4, "登录已失效，请重新登录", null);
				if (r.p.containsKey("new_version_code"))
					users.get(me).put("version_code", r.num("new_version_code"));
				return login(me);
			case "get_my_user_info":
				return reply(1, "", new JSONObject().put("user_info", userOut(me, me)));
			case "get_user_info":
			case "get_simple_user":
			case "user_version_code":
				id = r.num("user_id");
				if (!users.containsKey(id))
					return reply(3, "用户不存在", null);
				if (name.equals("get_user_info"))
					return reply(1, "", new JSONObject().put("user_info", userOut(id, me)));
				if (name.equals("get_simple_user"))
					return reply(1, "", simple(id));
				return reply(1, "", new JSONObject().put("version_code", users.get(id).optInt("version_code")));
			case "update_user_info":
				u = users.get(me);
				if (r.p.containsKey("nickname") && r.get("nickname").trim().isEmpty())
					return reply(3, "昵称不能为空", null);
				for (String k : new String[] { "nickname", "city", "profession", "intro" })
					if (r.p.containsKey(k))
						u.put(k, r.get(k).trim());
				if (r.p.containsKey("gender"))
					u.put("gender", r.num("gender"));
				if (r.p.containsKey("birthday"))
					u.put("birthday", Long.parseLong(r.get("birthday").trim()));
				return reply(1, "保存成功", new JSONObject().put("user_info", userOut(me, me)));
			case "online_config":
				return reply(1, "", onlineConfig);
			case "luck_user": {
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (int uid : users.keySet())
					if (me == null || (uid != me && !set(blacklists, me).contains(uid)))
						l.add(userOut(uid, me));
				return paged(l, r);
			}
			case "like_him":
				id = r.num("to_uid");
				if (!users.containsKey(id) || id == me)
					return reply(3, "不能喜欢这个用户", null);
				boolean liked = set(likes, me).add(id) || !set(likes, me).remove(id);
				return reply(1, liked ? "已喜欢" : "已取消喜欢", new JSONObject().put("is_liked", liked));
			case "my_lovelist":
				return paged(simples(set(likes, me)), r);
			case "my_lovemelist": {
				List<Integer> l = new ArrayList<Integer>();
				for (int uid : users.keySet())
					if (set(likes, uid).contains(me))
						l.add(uid);
				return paged(simples(l), r);
			}
			case "del_voicelove":
				set(likes, me).remove(r.num("goodnight_uid"));
				return reply(1, "已解除", null);
			case "black_user":
				id = r.num("black_uid");
				if (!users.containsKey(id) || id == me)
					return reply(3, "不能拉黑这个用户", null);
				set(blacklists, me).add(id);
				return reply(1, "已拉黑", blackUids(me));
			case "del_from_blacklist":
				set(blacklists, me).remove(r.num("black_uid"));
				return reply(1, "已解除拉黑", blackUids(me));
			case "my_blacklist":
				return paged(simples(set(blacklists, me)), r);
			case "report": {
				boolean detail = r.p.containsKey("topic_id"); // 话题详情页传 topic_id，不传 type/target_id
				int type = detail ? 2 : r.num("type");
				id = r.num(detail ? "topic_id" : "target_id");
				reports.add(new JSONObject().put("uid", me).put("type", type).put("target_id", id)
						.put("data", r.get("data")).put("time", now()));
				if (type != 1)
					return reply(1, "举报成功，我们会尽快处理", null);
				if (users.containsKey(id) && id != me)
					set(blacklists, me).add(id);
				return reply(1, "举报成功，已将其拉黑", blackUids(me));
			}
			case "avatar_upload":
				if (!r.files.containsKey("image"))
					return reply(3, "请选择图片", null);
				avatarImages(users.get(me), r.files.get("image"));
				return reply(1, "上传成功", users.get(me).getString("avatar"));
			case "topic_cate": {
				JSONArray cates = new JSONArray(seed.getJSONArray("topic_cates").toString());
				for (int i = 0; i < cates.length(); i++) {
					int n = 0;
					for (JSONObject x : topics.values())
						n += x.getInt("cate_id") == cates.getJSONObject(i).getInt("id") ? 1 : 0;
					cates.getJSONObject(i).put("topics", n);
				}
				return reply(1, "", new JSONObject().put("results", cates));
			}
			case "topic_list": {
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (JSONObject x : topics.values())
					l.add(topicOut(x, me));
				return paged(l, r);
			}
			case "create_topic": {
				boolean cate = false;
				JSONArray cates = seed.getJSONArray("topic_cates");
				for (int i = 0; i < cates.length(); i++)
					cate |= cates.getJSONObject(i).getInt("id") == r.num("cate_id");
				if (!cate)
					return reply(3, "请选择话题类别", null);
				String content = r.get("content").trim();
				id = nextTopicId;
				JSONArray imgs = new JSONArray();
				for (int i = 0; i < 6; i++) {
					String k = "image[" + i + "]";
					if (r.files.containsKey(k)) {
						String path = "topic/" + id + "_" + i + "." + ext(r.fileNames.get(k));
						writeFile(path, r.files.get(k));
						imgs.put(path);
					}
				}
				if (content.isEmpty() && imgs.length() == 0)
					return reply(3, "内容不能为空", null);
				nextTopicId++;
				t = new JSONObject().put("id", id).put("uid", me).put("cate_id", r.num("cate_id")).put("content", content)
						.put("time", now()).put("media", imgs.length() == 0 ? "" : new JSONObject().put("imgs", imgs).toString());
				topics.put(id, t);
				return reply(1, "发布成功", new JSONObject().put("topic", topicOut(t, me)));
			}
			case "topic_detail":
			case "topic_comments":
			case "comment_topic":
			case "praise_topic":
			case "delete_topic":
				id = r.num("topic_id");
				t = topics.get(id);
				if (t == null)
					return reply(3, "话题不存在或已删除", null);
				return topicCall(name, r, id, t);
			case "update_push_device_token":
				deviceTokens.put(me, new JSONObject().put("device_token", r.get("device_token"))
						.put("service_provider", r.get("service_provider")));
				return reply(1, "", null);
			case "push_ack":
				pushAcks.add(new JSONObject().put("uid", me).put("code", r.num("code")).put("message_id", r.num("message_id")));
				return reply(1, "", null);
			case "update_coordinate":
				coordinates.put(me, new JSONObject().put("longitude", r.get("longitude")).put("latitude", r.get("latitude"))
						.put("time", now()));
				return reply(1, "", null);
			default:
				return reply(404, "unknown call " + name, null);
			}
		});
	}

	private JSONObject topicCall(String name, Req r, int id, JSONObject t) throws Exception {
		Integer me = r.me;
		switch (name) {
		case "topic_detail":
			return reply(1, "", new JSONObject().put("topic", topicOut(t, me)).put("comment_data", pageData(commentsOf(id), 0)));
		case "topic_comments":
			return paged(commentsOf(id), r);
		case "comment_topic": {
			String content = r.get("content").trim();
			if (content.isEmpty())
				return reply(3, "评论内容不能为空", null);
			JSONObject c = new JSONObject().put("id", nextCommentId++).put("uid", me).put("topic_id", id)
					.put("content", content).put("time", now()).put("re_id", r.num("re_id"));
			for (JSONObject re : comments)
				if (re.getInt("id") == r.num("re_id"))
					c.put("re_name", users.get(re.getInt("uid")).optString("nickname")).put("re_content", re.getString("content"));
			comments.add(0, c);
			return reply(1, "评论成功", new JSONObject().put("comment", new JSONObject(c.toString()).put("user_info", simple(me))));
		}
		case "praise_topic": {
			Set<Integer> s = set(praises, id);
			boolean praised = s.add(me) || !s.remove(me);
			return reply(1, praised ? "已赞" : "已取消赞", new JSONObject().put("is_praised", praised).put("praises", s.size()));
		}
		default: // delete_topic
			if (t.getInt("uid") != me)
				return reply(3, "只能删除自己的话题", null);
			topics.remove(id);
			return reply(1, "删除成功", null);
		}
	}
}
