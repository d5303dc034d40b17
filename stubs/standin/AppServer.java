// Stand-in for the app's own server (http://<web_host>/wisbook/delivery_m.jsp, /wisbook/image and the
// member pages): a small HTTP server on a loopback port, its data in a folder (layout in README.md,
// section "The server stand-in"). Every answer is computed from that folder and from what was sent before.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the app's XML API (delivery_m.jsp), book files (/wisbook/image) and HTML pages from a
 * data folder. Users, books, topics and stats are read from and written to that folder on each
 * request. Only login sessions are held in memory, so a restart logs everyone out.
 */
public class AppServer {
	/**
	 * Used to decode a "uid" request parameter and to name the entries of a downloaded book zip.
	 */
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * Cookie name: login sets it, logout clears it, and Req reads it to find the session.
	 */
	private static final String SESSION = "ejf_lsessid";
	/**
	 * Compared with ext(), which returns the lowercased extension with its dot; other files in a
	 * book folder are not listed as chapters.
	 */
	private static final List<String> CHAPTER_EXTS = List.of(".txt", ".htm", ".html", ".xhtml", ".xml", ".wbk", ".wbh");

	private HttpServer _server = null;
	private File _data = null;
	private String _host = null;
	/**
	 * Session id to session, filled by login and emptied by logout; nothing expires an entry.
	 */
	private final Map<String, Session> _sessions = new HashMap<>();
	private final Random _random = new Random();

	/**
	 * ltime is the login time in milliseconds; login returns it to the app and saveBookmarks
	 * writes it into the style property.
	 */
	private record Session(String user, long ltime) {}

	/** A refused request: result "expired" or "ERR" with its message. */
	private static class Fail extends Exception {
		/**
		 * Written as the response's result attribute for delivery_m.jsp. The other paths ignore it
		 * and answer 404.
		 */
		final String result;

		Fail(String result, String msg) {
			super(msg);
			this.result = result;
		}
	}

	private interface Handler {
		void handle(Req r) throws Exception;
	}

	/** One request: query and form parameters (a "uid" value is GBK-encoded, the rest UTF-8), body, session. */
	private class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<>();
		final byte[] body;
		final String sid;

		/**
		 * The body is read in full before anything else, so upload can parse it later. Query
		 * parameters are parsed first and form parameters second into the same map, so a form
		 * value replaces a query value with the same key.
		 */
		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			body = ex.getRequestBody().readAllBytes();
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// The body is turned into a string as ISO-8859-1 so each byte stays one char;
			// URLDecoder then decodes the %-escapes in GBK or UTF-8.
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, ISO_8859_1));
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			// The first cookie value after "ejf_lsessid=" is taken; without a Cookie header sid is
			// null.
			Matcher m = Pattern.compile(SESSION + "=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
			sid = m.find() ? m.group(1) : null;
		}

		/**
		 * A pair without '=' gives its key an empty value, and a repeated key keeps its last
		 * value. For example, "a=1&b&a=2" gives a="2" and b="".
		 */
		private void parse(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				int e = pair.indexOf('=');
				String k = e < 0 ? pair : pair.substring(0, e);
				p.put(k, URLDecoder.decode(e < 0 ? "" : pair.substring(e + 1), k.equals("uid") ? GBK : UTF_8));
			}
		}

		/**
		 * A missing parameter reads as "", so callers test isEmpty() and never null.
		 */
		String get(String k) {
			return p.getOrDefault(k, "");
		}

		Session session() {
			// Null when no cookie was sent, or when its id is unknown, as after logout or a
			// restart.
			return sid == null ? null : _sessions.get(sid);
		}

		/** The logged-in session, else "expired". */
		Session need() throws Fail {
			Session s = session();
			if (s == null) throw new Fail("expired", "请先登录");
			return s;
		}
	}

	public static void main(String[] args) throws Exception {
		// "--init <dir>" only writes the sample data folder and exits without starting the server.
		if (args.length > 1 && args[0].equals("--init")) {
			init(new File(args[1]));
			return;
		}
		// Arguments are positional (port, then data folder); the system properties are the
		// defaults when they are missing.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("wisbook.port", "8080"));
		File dir = new File(args.length > 1 ? args[1] : System.getProperty("wisbook.data", "data"));
		System.out.println("wisbook server stand-in on " + new AppServer().start(port, dir) + ", data in " + dir);
	}

	/** Starts on 127.0.0.1 (port 0: a free one) and returns "127.0.0.1:<port>", the value for web_host. */
	public String start(int port, File dataDir) throws IOException {
		// _data and _host are set before the contexts are created because every handler uses them.
		_data = dataDir;
		// A backlog of 0 lets the system choose its default queue length.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// getAddress() gives the bound port, so port 0 reports the port the system picked.
		_host = "127.0.0.1:" + _server.getAddress().getPort();
		context("/wisbook/delivery_m.jsp", this::delivery);
		context("/wisbook/image", this::image);
		// HttpServer sends each request to the context with the longest matching path prefix, so
		// "/" takes every path the other contexts don't match.
		context("/", this::page);
		Catalogs.register(_server, dataDir);
		_server.start();
		return _host;
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * Every handler runs inside the same wrapper. A Fail becomes an XML error on delivery_m.jsp
	 * and a 404 HTML page elsewhere. Any other exception becomes a 500 with the exception text.
	 * The exchange is closed in every case.
	 */
	private void context(String path, Handler h) {
		_server.createContext(path, ex -> {
			try {
				Req r = new Req(ex);
				try {
					h.handle(r);
				} catch (Fail f) {
					if (path.equals("/wisbook/delivery_m.jsp"))
						xml(r, f.result, tag("msg", f.getMessage()));
					else
						send(ex, 404, "text/html; charset=UTF-8", html("wisbook", esc(f.getMessage())).getBytes(UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
			} finally {
				ex.close();
			}
		});
	}

	// ---- delivery_m.jsp ----

	private void delivery(Req r) throws Exception {
		String act = r.get("act");
		// Handlers that send their own response (download and pdfLib) return null, so no XML is
		// written after it. An empty string gives an OK response with an empty body.
		String body = switch (act) {
			case "upg" -> upg(r);
			case "lgn" -> login(r);
			case "lgt" -> logout(r);
			case "_ubm" -> saveBookmarks(r);
			case "_pro" -> profile(r);
			case "_napp" -> saveNotes(r);
			case "_cat" -> shelves(r);
			case "_bks" -> books(r);
			case "_obk" -> bookXml(r.get("room"), book(r, r.get("room"), r.get("bid")));
			case "_chp" -> chapter(r);
			case "_sch" -> search(r);
			// Both acts show a page of reviews; only _rev adds the posted review first.
			case "_ver", "_rev" -> review(r, act.equals("_rev"));
			case "_dwn" -> download(r);
			case "_ulbk" -> upload(r);
			case "pdf" -> pdfLib(r);
			default -> throw new Fail("ERR", "unknown act: " + act);
		};
		if (body != null) xml(r, "OK", body);
	}

	/** Notice, own address, ad and agent settings; channels/searches blocks unless the app already has that stamp. */
	private String upg(Req r) throws IOException {
		// When a "sta" value is sent, one tab-separated line with the time is appended to
		// stats.txt.
		if (!r.get("sta").isEmpty())
			Files.writeString(new File(_data, "stats.txt").toPath(), now() + "\t" + r.get("sta") + "\n", UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		Properties site = props(new File(_data, "site.properties"));
		// The notice goes through tag() and the ad and agent values through esc(), so markup in
		// site.properties arrives as text.
		StringBuilder s = new StringBuilder(tag("msg", site.getProperty("notice", "")));
		s.append("<wisbook host=\"").append(_host).append("\"/><admob");
		for (String k : new String[] {"keys", "book", "forum"})
			s.append(' ').append(k).append("=\"").append(esc(site.getProperty("admob." + k, ""))).append('"');
		s.append("/><tcpagent");
		for (String k : new String[] {"ios", "android", "mac", "win"})
			s.append(' ').append(k).append("=\"").append(esc(site.getProperty("tcp." + k, ""))).append('"');
		s.append("/>");
		// The "sid" here is a query parameter, the stamp the app holds for searches.xml, and not
		// the session cookie.
		for (String[] b : new String[][] {{"channels", r.get("nid")}, {"searches", r.get("sid")}}) {
			File f = new File(_data, b[0] + ".xml");
			// The stamp is the file's modification time in milliseconds. A block is sent only when
			// the file exists and its stamp differs from what the app sent. If the app sends
			// nid=12345 and channels.xml has stamp 12345, the channels block is left out.
			String stamp = String.valueOf(f.lastModified());
			if (f.exists() && !stamp.equals(b[1]))
				s.append('<').append(b[0]).append(" id=\"").append(stamp).append("\">")
						.append(Files.readString(f.toPath()).replace("{host}", _host)).append("</").append(b[0]).append('>');
		}
		return s.toString();
	}

	/** The user's properties once userID and the MD5 pwd match. */
	private Properties checkUser(String id, String pwd) throws Exception {
		// A missing user file loads as empty, so its stored pwd is "". The empty-password test
		// below therefore refuses unknown users. The case-insensitive compare accepts an MD5 hex
		// sent in either case against the lowercase hex that md5() stores.
		Properties u = props(userFile(id));
		if (id.isEmpty() || pwd.isEmpty() || !pwd.equalsIgnoreCase(u.getProperty("pwd", "")))
			throw new Fail("ERR", "用户名或密码错误");
		return u;
	}

	private String login(Req r) throws Exception {
		String id = r.get("userID");
		Properties u = checkUser(id, r.get("pwd"));
		// A random non-negative long in hex, followed by nanoTime in hex.
		String sid = Long.toHexString(_random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
		long ltime = System.currentTimeMillis();
		_sessions.put(sid, new Session(id, ltime));
		// Only the digits are kept, and the leading "0" makes an empty value parse as 0. For
		// example, "3600s" gives Max-Age=3600, and "" gives a cookie without Max-Age. More than
		// nine or ten digits overflows int and throws, which gives a 500.
		int age = Integer.parseInt("0" + r.get("cookietime").replaceAll("\\D", ""));
		r.ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + sid + "; Path=/" + (age > 0 ? "; Max-Age=" + age : ""));
		// The previous login time is returned, and now() is stored for the next login; a first
		// login returns the current time.
		String last = u.getProperty("updateTime", now());
		u.setProperty("updateTime", now());
		saveUser(id, u);
		return "<wsbinfo createTime=\"" + esc(u.getProperty("createTime", "")) + "\" updateTime=\"" + esc(last)
				+ "\" consume=\"" + num(u, "consume") + "\" credits=\"" + num(u, "credits") + "\" spent=\"" + num(u, "spent")
				+ "\" sms=\"" + unread(id, u) + "\" ltime=\"" + ltime + "\" style=\"" + esc(u.getProperty("style", "ltime=0"))
				+ "\"/>" + tag("bookmarks", u.getProperty("bookmarks", "")) + tag("recents", u.getProperty("recents", ""));
	}

	/** Exit: bookmarks and style as sent, minutes since the login added to spent, session closed. */
	private String logout(Req r) throws Exception {
		String id = r.get("userID");
		Properties u = checkUser(id, r.get("pwd"));
		u.setProperty("bookmarks", r.get("bms"));
		u.setProperty("recents", r.get("rec"));
		if (!r.get("stl").isEmpty()) u.setProperty("style", r.get("stl"));
		// The app's login time in milliseconds, digits only, with 0 (missing) adding nothing.
		// Whole minutes are added to spent: a gap of 150000 ms adds 2.
		long ltime = Long.parseLong("0" + r.get("ltime").replaceAll("\\D", ""));
		if (ltime > 0)
			u.setProperty("spent", String.valueOf(num(u, "spent") + (System.currentTimeMillis() - ltime) / 60000));
		saveUser(id, u);
		// The session is dropped only when the cookie came with the request; the cookie is cleared
		// either way.
		if (r.sid != null) _sessions.remove(r.sid);
		r.ex.getResponseHeaders().add("Set-Cookie", SESSION + "=; Path=/; Max-Age=0");
		return "";
	}

	/** Bookmarks and recents stored, stamped with the session's login time (the app merges newer ones at lgn). */
	private String saveBookmarks(Req r) throws Exception {
		Session s = r.need();
		Properties u = props(userFile(s.user()));
		u.setProperty("bookmarks", r.get("bms"));
		u.setProperty("recents", r.get("rec"));
		// A comma is prepended so every ltime entry, first or not, matches ",ltime=...". For
		// example, "font=2,ltime=5" becomes ",font=2" here, and then "font=2,ltime=9" for a login
		// at 9. The default "ltime=0" becomes "ltime=9".
		String style = ("," + u.getProperty("style", "ltime=0")).replaceAll(",ltime=[^,]*", "");
		u.setProperty("style", (style + ",ltime=" + s.ltime()).substring(1));
		saveUser(s.user(), u);
		return "";
	}

	private String profile(Req r) throws Exception {
		String id = r.need().user();
		Properties u = props(userFile(id));
		return "<wsbinfo credits=\"" + num(u, "credits") + "\" sms=\"" + unread(id, u) + "\"/>";
	}

	private String saveNotes(Req r) throws Exception {
		// Appends one line per call. The write needs the user's folder to exist, and saveUser
		// creates it at registration.
		File f = new File(userDir(r.need().user()), "notes.txt");
		Files.writeString(f.toPath(), r.get("dat") + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "";
	}

	/** A room's shelves: rooms/<room>/<shelf>. */
	private String shelves(Req r) throws Exception {
		StringBuilder s = new StringBuilder();
		// For room my, roomDir requires a login. idAttr adds an id only for "<id>=<name>" folders.
		for (File shelf : dirs(roomDir(r, r.get("room"))))
			s.append("<shelf name=\"").append(esc(name(shelf))).append('"').append(idAttr(shelf)).append("/>");
		return s.toString();
	}

	/** Room my: the user's categories and books; other rooms: the categories and books of shelf sid. */
	private String books(Req r) throws Exception {
		String room = r.get("room");
		File base = roomDir(r, room);
		StringBuilder s = new StringBuilder();
		// Room my has no shelf level: its category names go space-separated in <cats>, and each
		// book carries its category.
		if (room.equals("my")) {
			List<String> cats = new ArrayList<>();
			for (File cat : dirs(base)) {
				cats.add(cat.getName());
				for (File b : dirs(cat))
					s.append("<book cat=\"").append(esc(cat.getName())).append("\" id=\"").append(esc(id(b))).append("\">")
							.append(esc(name(b))).append("</book>");
			}
			return tag("cats", String.join(" ", cats)) + s;
		}
		// Only the first shelf in sorted order whose id equals sid is used. When none matches, the
		// request fails.
		for (File shelf : dirs(base)) {
			if (!id(shelf).equals(r.get("sid"))) continue;
			for (File cat : dirs(shelf)) {
				s.append("<cat name=\"").append(esc(name(cat))).append('"').append(idAttr(cat)).append('>');
				for (File b : dirs(cat))
					s.append("<book id=\"").append(esc(id(b))).append("\">").append(esc(name(b))).append("</book>");
				s.append("</cat>");
			}
			return s.toString();
		}
		throw new Fail("ERR", "书架不存在");
	}

	/** rooms/<room>, or for room my the logged-in user's books folder. */
	private File roomDir(Req r, String room) throws Fail {
		// Room my needs a session. Any other room must be non-empty and an existing folder under
		// rooms.
		File dir = room.equals("my") ? new File(userDir(r.need().user()), "books") : new File(_data, "rooms/" + room);
		if (!room.equals("my") && (room.isEmpty() || !dir.isDirectory())) throw new Fail("ERR", "书库不存在: " + room);
		return dir;
	}

	/** A book folder by its id, or by "<cat id>_<book id>" (the app's ids in room 2w). */
	private File book(Req r, String room, String bid) throws Fail {
		File base = roomDir(r, room);
		// Every book lookup needs a login, including store rooms.
		r.need();
		// In room my the books folder itself stands as the one shelf, so the categories sit
		// directly under it. The first match in sorted order wins. In room 2w a bid of "1_1"
		// matches category folder "1=..." holding book folder "1=...".
		for (File shelf : room.equals("my") ? List.of(base) : dirs(base))
			for (File cat : dirs(shelf))
				for (File b : dirs(cat))
					if (bid.equals(id(b)) || bid.equals(id(cat) + "_" + id(b))) return b;
		throw new Fail("ERR", "书籍不存在");
	}

	/** A book's <book>: credits and lang from its book.properties, review count, path; a toc.ncx tree or its chapter files. */
	private String bookXml(String room, File b) throws Exception {
		Properties meta = props(new File(b, "book.properties"));
		File ncx = new File(b, "toc.ncx");
		File topic = topic(name(b));
		// The review count leaves out the topic's subject line, so a topic with only a subject
		// gives 0. The format is E when toc.ncx exists and T otherwise.
		StringBuilder s = new StringBuilder("<book credits=\"").append(esc(meta.getProperty("credits", "0")))
				.append("\" reviews=\"").append(topic == null ? 0 : lines(topic).size() - 1)
				.append("\" lang=\"").append(esc(meta.getProperty("lang", "CN")))
				.append("\" format=\"").append(ncx.exists() ? "E" : "T").append("\">");
		// The path is relative to the room folder, or for room my to the user's books folder.
		// Backslashes become slashes, so the path is the same on every platform.
		File base = room.equals("my") ? b.getParentFile().getParentFile() : new File(_data, "rooms/" + room);
		s.append(tag("path", base.toPath().relativize(b.toPath()).toString().replace('\\', '/')));
		if (ncx.exists()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the "*" namespace lookup and getLocalName(); a
			// parser without it gives elements a null local name.
			f.setNamespaceAware(true);
			Element navMap = (Element) f.newDocumentBuilder().parse(ncx).getElementsByTagNameNS("*", "navMap").item(0);
			if (navMap != null) navPoints(navMap, s);
		} else {
			// rooms sh and my show file names (the app cuts the extension), the others titles
			boolean named = room.equals("sh") || room.equals("my");
			for (String c : chapterFiles(b))
				s.append("<chapter id=\"").append(esc(c)).append("\">").append(esc(named ? c : stripExt(c))).append("</chapter>");
		}
		return s.append("</book>").toString();
	}

	/**
	 * Writes each direct navPoint child, and recursively its own navPoints inside it, so the
	 * output nests like the NCX. A missing label or content gives empty text or src.
	 */
	private static void navPoints(Element parent, StringBuilder s) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element e) || !"navPoint".equals(e.getLocalName())) continue;
			Element label = child(e, "navLabel"), content = child(e, "content");
			s.append("<navPoint><navLabel><text>").append(esc(label == null ? "" : label.getTextContent().trim()))
					.append("</text></navLabel><content src=\"").append(esc(content == null ? "" : content.getAttribute("src")))
					.append("\"/>");
			navPoints(e, s);
			s.append("</navPoint>");
		}
	}

	/**
	 * Only direct children are searched, not deeper descendants.
	 */
	private static Element child(Element e, String local) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element c && local.equals(c.getLocalName())) return c;
		return null;
	}

	/**
	 * Files keep their sorted path-name order, so the file names set the chapter order. "10.txt"
	 * comes before "9.txt" unless the numbers are zero-padded.
	 */
	private static List<String> chapterFiles(File b) {
		List<String> list = new ArrayList<>();
		for (File f : sorted(b.listFiles()))
			if (f.isFile() && CHAPTER_EXTS.contains(ext(f.getName()))) list.add(f.getName());
		return list;
	}

	/** A chapter file's text; the title's suffix tells the app how to read it; bid "_<id>" adds the book. */
	private String chapter(Req r) throws Exception {
		String room = r.get("room"), bid = r.get("bid"), cid = r.get("cid");
		// A leading underscore is cut from the bid before lookup, and the book's XML is appended
		// after the chapter.
		boolean withBook = bid.startsWith("_");
		File b = book(r, room, withBook ? bid.substring(1) : bid);
		// A "#fragment" is cut off: "ch1.xhtml#s2" reads ch1.xhtml.
		File f = new File(b, cid.replaceAll("#.*", ""));
		if (!f.isFile()) throw new Fail("ERR", "章节不存在: " + cid);
		String ext = ext(f.getName());
		// .wbk gives "[wbk]" and .wbh gives "[wbh]". .txt gives no suffix. Every other extension,
		// such as .html or .xml, gives "[htm]".
		String suffix = ext.equals(".wbk") ? "[wbk]" : ext.equals(".wbh") ? "[wbh]" : ext.equals(".txt") ? "" : "[htm]";
		// The file is read as UTF-8, and bytes that are not UTF-8 throw, which gives a 500. BOM
		// chars are removed wherever they stand.
		String text = Files.readString(f.toPath(), UTF_8).replace("\uFEFF", "");
		return tag("title", stripExt(f.getName()) + suffix) + tag("content", text) + (withBook ? bookXml(room, b) : "");
	}

	/** Store books (all rooms but my) whose title holds the key. */
	private String search(Req r) throws Exception {
		// Matching is case-insensitive on the trimmed key. An empty key gives an empty shelf list,
		// so nothing matches.
		String key = r.get("key").trim().toLowerCase();
		StringBuilder s = new StringBuilder();
		for (File room : dirs(new File(_data, "rooms")))
			for (File shelf : room.getName().equals("my") || key.isEmpty() ? List.<File>of() : dirs(room))
				for (File cat : dirs(shelf))
					for (File b : dirs(cat))
						if (name(b).toLowerCase().contains(key))
							s.append("<book room=\"").append(esc(room.getName())).append("\" id=\"")
									.append(esc(room.getName().equals("2w") ? id(cat) + "_" + id(b) : id(b)))
									.append("\" cat=\"").append(esc(name(cat))).append("\">").append(esc(name(b))).append("</book>");
		return s.toString();
	}

	/** A book's review topic (topics/<tid>.txt: the subject, then one post a line), a page of 10; _rev adds a post. */
	private String review(Req r, boolean post) throws Exception {
		String user = r.need().user();
		// Without a tid, the topic is found by subject (the book title).
		File t = r.get("tid").isEmpty() ? topic(r.get("subject")) : new File(_data, "topics/" + r.get("tid") + ".txt");
		List<String> lines = t != null && t.isFile() ? lines(t) : new ArrayList<>();
		if (post) {
			// A post to a missing or empty topic starts a new file numbered one above the highest
			// digits found in existing names. With 1.txt and 3.txt present it writes 4.txt, even
			// when a different tid was asked for.
			if (lines.isEmpty()) {
				int max = 0;
				for (File f : sorted(new File(_data, "topics").listFiles()))
					max = Math.max(max, Integer.parseInt("0" + stripExt(f.getName()).replaceAll("\\D", "")));
				t = new File(_data, "topics/" + (max + 1) + ".txt");
				t.getParentFile().mkdirs();
				lines.add(r.get("subject"));
			}
			// Each post line is user, time and text, joined by tabs. Tabs and carriage returns in
			// the text become spaces, and newlines become <br>, so the post stays on one line.
			lines.add(user + "\t" + now() + "\t" + r.get("content").replaceAll("[\t\r]", " ").replace("\n", "<br>"));
			Files.write(t.toPath(), lines, UTF_8);
		}
		if (lines.size() < 2) return "<topic/>";
		// For example, 23 posts give last=3. The page parameter is clamped to 1..last, and a new
		// post shows the last page.
		int posts = lines.size() - 1, last = (posts - 1) / 10 + 1;
		int page = post ? last : Math.max(1, Math.min(last, Integer.parseInt("0" + r.get("page").replaceAll("\\D", ""))));
		// replies counts the reviews; the app shows replies + 1 (the topic itself) and pages by replies
		StringBuilder s = new StringBuilder("<topic id=\"" + stripExt(t.getName()) + "\" replies=\"" + posts
				+ "\" page=\"" + page + "\" rows=\"10\">");
		// Page 3 of 23 posts takes list indexes 21 to 23, after the subject line at index 0. Each
		// line must hold two tabs, or p[2] throws.
		for (String line : lines.subList(1 + (page - 1) * 10, Math.min(lines.size(), 1 + page * 10))) {
			String[] p = line.split("\t", 3);
			// tag() escapes the <br> in the XML text, and an XML parser turns it back into "<br>".
			s.append("<item>").append(tag("content", p[2])).append(tag("nickname", p[0])).append(tag("author", p[0]))
					.append(tag("pubDate", p[1])).append("</item>");
		}
		return s.append("</topic>").toString();
	}

	/** The review topic whose subject (its first line) is this book title, or null. */
	private File topic(String subject) throws IOException {
		// Files are checked in name order, so "10.txt" is tried before "2.txt". A missing topics
		// folder gives no files and null.
		for (File f : sorted(new File(_data, "topics").listFiles()))
			if (!lines(f).isEmpty() && lines(f).get(0).equals(subject)) return f;
		return null;
	}

	/** A zip of the book folder (GBK entry names); store books cost credits x chapters. */
	private String download(Req r) throws Exception {
		String room = r.get("room");
		File b = book(r, room, r.get("bid"));
		if (!room.equals("my")) {
			String xml = bookXml(room, b);
			// Counts each "<navPoint>" and "<chapter " marker, nested navPoints included; a limit
			// of -1 keeps trailing empty parts, so the count is right. Titles and ids pass through
			// esc(), so the markers appear only as elements. For example, 3 chapters at credits
			// 0.5 cost ceil(1.5)=2.
			int chapters = xml.split("<navPoint>|<chapter ", -1).length - 1;
			int cost = (int) Math.ceil(Float.parseFloat(props(new File(b, "book.properties")).getProperty("credits", "0")) * chapters);
			String id = r.need().user();
			Properties u = props(userFile(id));
			if (cost > num(u, "credits")) throw new Fail("ERR", "_credits_not_enough_");
			// A free book changes nothing in the user file.
			if (cost > 0) {
				u.setProperty("credits", String.valueOf(num(u, "credits") - cost));
				u.setProperty("consume", String.valueOf(num(u, "consume") + cost));
				saveUser(id, u);
			}
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The zip is built in memory and sent as the raw body; the null return keeps delivery from
		// writing XML after it.
		try (ZipOutputStream z = new ZipOutputStream(bout, GBK)) {
			zip(b, "", z);
		}
		send(r.ex, 200, "application/octet-stream", bout.toByteArray());
		return null;
	}

	/**
	 * Only files become entries, named by their path below the book folder. A file named
	 * book.properties is skipped at every depth.
	 */
	private static void zip(File dir, String prefix, ZipOutputStream z) throws IOException {
		for (File f : sorted(dir.listFiles())) {
			if (f.isDirectory()) {
				zip(f, prefix + f.getName() + "/", z);
			} else if (!f.getName().equals("book.properties")) {
				z.putNextEntry(new ZipEntry(prefix + f.getName()));
				z.write(Files.readAllBytes(f.toPath()));
				z.closeEntry();
			}
		}
	}

	/** An uploaded .epub or .zip, unpacked into users/<id>/books/<cat>/<stamp>=<title> (an epub from its toc.ncx folder). */
	private String upload(Req r) throws Exception {
		String user = r.need().user();
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		// The body is read as ISO-8859-1, so each byte is one char, and then split on "--" plus
		// the boundary from Content-Type.
		for (String part : new String(r.body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			// Part headers are turned back into bytes and decoded as UTF-8, so a non-ASCII file
			// name reads correctly.
			String head = h < 0 ? "" : new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!head.contains("name=\"file\"") || !m.find()) continue;
			// The data runs from after the blank line to the part's end, minus the CRLF before the
			// next boundary.
			byte[] data = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
			Map<String, byte[]> files = new HashMap<>();
			String root = "";
			// Data that is not a zip yields no entries, which the empty check below turns into an
			// error.
			try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data), UTF_8)) {
				for (ZipEntry e; (e = z.getNextEntry()) != null;) {
					if (e.isDirectory()) continue;
					files.put(e.getName(), z.readAllBytes());
					// root becomes the folder holding toc.ncx: "OEBPS/toc.ncx" gives "OEBPS/". If
					// there are several, the last one read wins.
					if (e.getName().equals("toc.ncx") || e.getName().endsWith("/toc.ncx"))
						root = e.getName().substring(0, e.getName().length() - 7);
				}
			}
			if (files.isEmpty()) throw new Fail("ERR", "文件不是有效的 zip 或 epub");
			String cat = r.get("cat").isEmpty() ? "其它" : r.get("cat");
			// The folder name starts with the upload time in milliseconds before '=', and id()
			// uses that time as the book's id. The uploaded file name without its extension
			// becomes the title.
			File b = new File(userDir(user), "books/" + cat + "/" + System.currentTimeMillis() + "=" + stripExt(new File(m.group(1)).getName()));
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				// Entries outside root are dropped and the rest lose the root prefix. With root
				// "OEBPS/", "OEBPS/ch1.xhtml" is written as ch1.xhtml and "mimetype" is skipped.
				if (!e.getKey().startsWith(root)) continue;
				File f = new File(b, e.getKey().substring(root.length()));
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), e.getValue());
			}
			// lang and pub come from the enc and pub form fields, which bookXml and books_my.jsp
			// read later.
			Files.writeString(new File(b, "book.properties").toPath(), "lang=" + r.get("enc") + "\npub=" + r.get("pub") + "\n");
			// Only the first file part is unpacked.
			return "";
		}
		throw new Fail("ERR", "没有上传文件");
	}

	/** The PDF library: a zip holding the file of property wisbook.lib2pdf as lib2pdf.so. */
	private String pdfLib(Req r) throws Exception {
		// The library path comes from the system property, with a build-output default.
		File lib = new File(System.getProperty("wisbook.lib2pdf", "target/lib2pdf/lib2pdf.so"));
		if (!lib.isFile()) throw new Fail("ERR", "PDF 库暂不可用: " + r.get("lib"));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// No charset is given, so the entry name uses the zip default, UTF-8.
		try (ZipOutputStream z = new ZipOutputStream(bout)) {
			z.putNextEntry(new ZipEntry("lib2pdf.so"));
			z.write(Files.readAllBytes(lib.toPath()));
			z.closeEntry();
		}
		send(r.ex, 200, "application/zip", bout.toByteArray());
		return null;
	}

	// ---- /wisbook/image ----

	/** A file of a book: src relative to the book folder, found by pat (its path in the room) or by bid. */
	private void image(Req r) throws Exception {
		String room = r.get("room");
		// pat is the book's path inside the room, as bookXml's <path> gives it. Without pat, the
		// book is looked up by bid, which needs a login.
		File b = r.get("pat").isEmpty() ? book(r, room, r.get("bid")) : new File(roomDir(r, room), r.get("pat"));
		File f = new File(b, r.get("src"));
		// The "404" result is not used here: on this context any Fail answers an HTML 404.
		if (!f.isFile()) throw new Fail("404", "no image: " + r.get("src"));
		// The type is guessed from the file name, and octet-stream is used when no guess is made.
		String type = URLConnection.guessContentTypeFromName(f.getName());
		send(r.ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	// ---- pages ----

	private void page(Req r) throws Exception {
		String path = r.ex.getRequestURI().getPath(), title, body;
		boolean posted = r.ex.getRequestMethod().equals("POST");
		String form = "<form method=\"post\">用户名 <input name=\"userID\"> ";
		switch (path) {
			case "/register.jsp" -> {
				title = "注册";
				String id = r.get("userID").trim();
				// The name is refused if it is empty, holds a slash or backslash, or starts with a
				// dot. It is also refused when the password is empty or the user file exists.
				if (posted && (id.isEmpty() || id.matches(".*[/\\\\].*|\\..*") || r.get("pwd").isEmpty() || userFile(id).exists())) {
					body = "<p>用户名无效或已被使用</p>";
				} else if (posted) {
					Properties u = new Properties();
					// The password is stored as lowercase MD5 hex, the form checkUser compares
					// against.
					u.setProperty("pwd", md5(r.get("pwd")));
					u.setProperty("createTime", now());
					saveUser(id, u);
					body = "<p>注册成功: " + esc(id) + "</p>";
				} else body = "";
				body += form + "密码 <input type=\"password\" name=\"pwd\"> <input type=\"submit\" value=\"注册\"></form>";
			}
			case "/findpwd.jsp" -> {
				title = "找回密码";
				body = form + "<input type=\"submit\" value=\"重设密码\"></form>";
				if (posted && userFile(r.get("userID")).exists()) {
					// A random six-digit password from 100000 to 999999 replaces the stored one
					// and is shown on the page.
					String pwd = String.valueOf(100000 + _random.nextInt(900000));
					Properties u = props(userFile(r.get("userID")));
					u.setProperty("pwd", md5(pwd));
					saveUser(r.get("userID"), u);
					body = "<p>新密码: " + pwd + "</p>";
				} else if (posted) body = "<p>用户不存在</p>" + body;
			}
			case "/wisbook/books_my.jsp" -> {
				title = "我的书库";
				File base = roomDir(r, "my");
				StringBuilder s = new StringBuilder("<table>");
				for (File cat : dirs(base))
					for (File b : dirs(cat)) {
						// With act=del, the book whose id equals bid is deleted while the list is
						// built, so it drops out of the table.
						if (r.get("act").equals("del") && id(b).equals(r.get("bid"))) {
							deleteDir(b);
							continue;
						}
						s.append("<tr><td>").append(esc(cat.getName())).append("</td><td>").append(esc(name(b))).append("</td><td>")
								.append(props(new File(b, "book.properties")).getProperty("pub", "F").equals("T") ? "共享" : "私有")
								.append("</td><td><a href=\"books_my.jsp?act=del&amp;bid=").append(esc(id(b))).append("\">删除</a></td></tr>");
					}
				body = s.append("</table>").toString();
			}
			case "/member/my_notebook.jsp" -> {
				title = "我的笔记本";
				// Without a login, need() throws and the page answers 404.
				File f = new File(userDir(r.need().user()), "notes.txt");
				body = "<pre>" + esc(f.exists() ? Files.readString(f.toPath()) : "") + "</pre>";
			}
			case "/uspace.jsp" -> {
				// This uid was decoded as GBK by Req.parse.
				String id = r.get("uid");
				Properties u = props(userFile(id));
				if (id.isEmpty() || !userFile(id).exists()) throw new Fail("404", "用户不存在");
				title = id;
				StringBuilder s = new StringBuilder("<p>注册时间: " + esc(u.getProperty("createTime", "")) + "</p><ul>");
				// Lists each topic with at least one post line by this user.
				for (File t : sorted(new File(_data, "topics").listFiles()))
					if (lines(t).stream().skip(1).anyMatch(l -> l.startsWith(id + "\t")))
						s.append("<li><a href=\"topic-").append(stripExt(t.getName())).append(".html\">").append(esc(lines(t).get(0))).append("</a></li>");
				s.append("</ul>");
				Session me = r.session();
				// Only the user's own view shows the messages. It stores their count as read, so
				// unread() reports 0 until new lines arrive.
				if (me != null && me.user().equals(id)) {
					List<String> msgs = lines(new File(userDir(id), "messages.txt"));
					s.append("<h3>短消息</h3><ul>");
					for (String msg : msgs) s.append("<li>").append(esc(msg)).append("</li>");
					s.append("</ul>");
					u.setProperty("read", String.valueOf(msgs.size()));
					saveUser(id, u);
				}
				body = s.toString();
			}
			default -> {
				Matcher m = Pattern.compile("/topic-(\\d+)\\.html").matcher(path);
				List<String> lines = m.matches() ? lines(new File(_data, "topics/" + m.group(1) + ".txt")) : List.of();
				if (lines.isEmpty()) throw new Fail("404", "Not found: " + path);
				title = lines.get(0);
				StringBuilder s = new StringBuilder();
				for (String line : lines.subList(1, lines.size())) {
					String[] p = line.split("\t", 3);
					// The post text is inserted as stored, so the <br> breaks that review wrote
					// show as line breaks.
					s.append("<p>").append(esc(p[0])).append(" ").append(esc(p[1])).append("<br>").append(p[2]).append("</p>");
				}
				body = s.toString();
			}
		}
		send(r.ex, 200, "text/html; charset=UTF-8", html(title, body).getBytes(UTF_8));
	}

	private static String html(String title, String body) {
		// The title is escaped here; the body is inserted as given, and callers escape its parts.
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h2>"
				+ esc(title) + "</h2>" + body + "</body></html>";
	}

	// ---- data ----

	private File userDir(String id) {
		return new File(_data, "users/" + id);
	}

	private File userFile(String id) {
		return new File(userDir(id), "user.properties");
	}

	private void saveUser(String id, Properties u) throws IOException {
		// mkdirs creates the user's folder on first save. store(Writer) writes non-Latin-1
		// characters as they are, which props() reads back as UTF-8.
		userDir(id).mkdirs();
		try (Writer w = Files.newBufferedWriter(userFile(id).toPath(), UTF_8)) {
			u.store(w, null);
		}
	}

	/** Messages past the count already read on the user's page (uspace.jsp). */
	private int unread(String id, Properties u) throws IOException {
		// For example, 5 messages with read=3 gives 2, and a read count above the message count
		// gives 0.
		return Math.max(0, lines(new File(userDir(id), "messages.txt")).size() - num(u, "read"));
	}

	/**
	 * A missing file gives empty properties, so callers get their default values.
	 */
	private static Properties props(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile())
			try (Reader in = Files.newBufferedReader(f.toPath(), UTF_8)) {
				p.load(in);
			}
		return p;
	}

	private static int num(Properties p, String k) {
		// A missing key is 0; a value that is not an integer, such as "1.5", throws.
		return Integer.parseInt(p.getProperty(k, "0").trim());
	}

	private static List<String> lines(File f) throws IOException {
		// Returns a mutable list, so review() can add lines; a missing file gives an empty list.
		return f.isFile() ? new ArrayList<>(Files.readAllLines(f.toPath(), UTF_8)) : new ArrayList<>();
	}

	private static List<File> sorted(File[] files) {
		// listFiles() gives null for a missing folder, which becomes an empty list. Files sort by
		// their path strings.
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(null);
		return list;
	}

	private static List<File> dirs(File dir) {
		List<File> list = sorted(dir.listFiles());
		list.removeIf(f -> !f.isDirectory());
		return list;
	}

	private static void deleteDir(File dir) {
		// Children are deleted first, because File.delete fails on a folder that still holds
		// files.
		for (File f : sorted(dir.listFiles())) {
			if (f.isDirectory()) deleteDir(f);
			f.delete();
		}
		dir.delete();
	}

	// A folder named "<id>=<name>" has both; a plain name is its own id.
	private static String id(File f) {
		String n = f.getName();
		// Splits at the first '=': "3=a=b" has id "3" and name "a=b".
		return n.indexOf('=') < 0 ? n : n.substring(0, n.indexOf('='));
	}

	private static String name(File f) {
		// Without '=', indexOf gives -1, so the whole name is returned.
		return f.getName().substring(f.getName().indexOf('=') + 1);
	}

	private static String idAttr(File f) {
		return f.getName().indexOf('=') < 0 ? "" : " id=\"" + esc(id(f)) + "\"";
	}

	private static String ext(String name) {
		// Keeps the dot and lowercases: "a.TXT" gives ".txt", and "README" gives "".
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).toLowerCase();
	}

	private static String stripExt(String name) {
		// Only the last extension goes: "01.Intro.txt" gives "01.Intro".
		return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	private static String now() {
		// Local time to the minute; review posts and user times use this form.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	// ---- replies ----

	private static String esc(String s) {
		// & is replaced first, so the entities added after it are not escaped again. The single
		// quote is left, since every attribute here uses double quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static void xml(Req r, String result, String body) throws IOException {
		// result is inserted unescaped; it comes only from the "OK" constant and Fail results.
		send(r.ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response result=\""
				+ result + "\">" + body + "</response>").getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer there is no body, so an empty reply sends headers only.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	// ---- --init: a small data folder to start with ----

	private static void init(File dir) throws Exception {
		Properties u = new Properties();
		// The demo user's password is "demo", stored as MD5, with 100 credits.
		u.setProperty("pwd", md5("demo"));
		u.setProperty("credits", "100");
		u.setProperty("createTime", now());
		AppServer s = new AppServer();
		// Only _data is set, enough for saveUser to resolve paths; no server is started.
		s._data = dir;
		s.saveUser("demo", u);
		Map<String, String> files = Map.of(
				"channels.xml", "<link name=\"我的笔记本\" isPub=\"false\" url=\"http://{host}/member/my_notebook.jsp\"/>\n"
						+ "<link name=\"Messages\" isPub=\"false\" url=\"http://{host}/uspace.jsp?uid={uid}\"/>\n"
						+ "<link name=\"积分说明\" isPub=\"true\" url=\"http://{host}/topic-1.html\"/>\n",
				"searches.xml", "<hosts_gbk>{host}</hosts_gbk>\n",
				"topics/1.txt", "积分说明\ndemo\t" + now() + "\t下载书城的书籍按章节扣除积分。\n",
				"users/demo/messages.txt", "欢迎使用书城\n",
				"rooms/2w/1=小说/1=武侠/1=侠客行/01.第一回.txt", "第一回的正文。\n",
				"rooms/2w/1=小说/1=武侠/1=侠客行/book.properties", "credits=0.5\n",
				"rooms/sh/1=共享/1=文学/7=短篇集/01.春.html", "<html><body><p>春天的故事。</p></body></html>\n");
		for (Map.Entry<String, String> e : files.entrySet()) {
			File f = new File(dir, e.getKey());
			// Each entry creates its own parent folders, so the unordered Map.of iteration doesn't
			// matter.
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), e.getValue());
		}
		System.out.println("data folder " + dir + " ready (user demo, password demo)");
	}
}
