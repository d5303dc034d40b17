// Stand-in for the outside hosts that the app's OPDS, web search and news screens reach (OpdsActivity,
// WebSearchActivity with DLBrowserActivity, ChannelActivity with ArticleActivity): contexts added to the
// app's server stand-in, every answer computed from a folder under its data folder and from the request.
//   dataDir/opds/  an OPDS catalog: each folder a catalog, its sub-folders sub-catalogs, each .epub a book
//                  (title, author and description from its OPF, else the file name), an image of the same
//                  base name beside it the book's thumbnail. A folder holding users.txt (lines user:password)
//                  asks, with everything below it, for HTTP Basic credentials (not for images nor for its
//                  OpenSearch document). /opds/<folder>/?q=<terms> searches the folder's open subtree.
//   dataDir/web/   files found by /search?q=<terms> (an HTML results page) and downloaded from /web/<name>
//   dataDir/news/  one folder a channel, one .html page an item (its <title>, <meta name="author">, <body>,
//                  the file's time); /news/<channel>/rss, /atom and /rdf are its feeds, /news/<channel>/<page>
//                  the page itself
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Catalogs {
	private static final int PAGE_SIZE = 5;
	private static final String SITE_NAME = "Standin Web";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String DC = "http://purl.org/dc/elements/1.1/";
	private static final String CATALOG = "application/atom+xml;profile=opds-catalog";

	private interface Job {
		void run() throws Exception;
	}

	private record Book(File file, String title, String author, String summary, File thumb) {
	}

	private record Item(File file, String title, String author, String body) {
	}

	public static void register(HttpServer server, File dataDir) {
		File opds = new File(dataDir, "opds"), web = new File(dataDir, "web"), news = new File(dataDir, "news");
		server.createContext("/opds/", ex -> serve(ex, () -> opds(ex, opds.getCanonicalFile())));
		server.createContext("/search", ex -> serve(ex, () -> search(ex, web.getCanonicalFile())));
		server.createContext("/web/", ex -> serve(ex, () -> web(ex, web.getCanonicalFile())));
		server.createContext("/news/", ex -> serve(ex, () -> news(ex, news.getCanonicalFile())));
	}

	private static void serve(HttpExchange ex, Job job) {
		try {
			job.run();
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
			} catch (IOException e2) {
			}
		} finally {
			ex.close();
		}
	}

	// ---- OPDS ----

	private static void opds(HttpExchange ex, File root) throws Exception {
		String path = ex.getRequestURI().getPath();
		boolean osd = path.endsWith("/opensearch.xml");
		File f = inside(root, path.substring(6, path.length() - (osd ? 14 : 0)));
		if (f == null || !f.exists() || osd && !f.isDirectory()) {
			notFound(ex);
		} else if (osd) {
			String href = base(ex) + href("/opds/", root, f);
			send(ex, 200, "application/opensearchdescription+xml; charset=UTF-8", (XML
				+ "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>" + esc(f.getName())
				+ "</ShortName><Url type=\"" + CATALOG + "\" template=\"" + esc(href) + "?q={searchTerms}\"/></OpenSearchDescription>\n").getBytes(UTF_8));
		} else if (f.isFile() && imageType(f.getName()) != null) {
			send(ex, 200, imageType(f.getName()), Files.readAllBytes(f.toPath()));
		} else if (allowed(ex, root, f)) {
			if (f.isDirectory())
				feed(ex, root, f);
			else if (f.getName().toLowerCase().endsWith(".epub"))
				send(ex, 200, "application/epub+zip", Files.readAllBytes(f.toPath()));
			else
				notFound(ex);
		}
	}

	/** The nearest users.txt at or above f decides; without one the catalog is open. Sends 401 when refused. */
	private static boolean allowed(HttpExchange ex, File root, File f) throws IOException {
		for (File d = f.isDirectory() ? f : f.getParentFile(); ; d = d.getParentFile()) {
			File users = new File(d, "users.txt");
			if (users.isFile()) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
					// The MIME decoder skips characters outside the Base64 alphabet instead of
					// rejecting them, so a malformed Basic value is decoded loosely rather than
					// refused the way the plain Base64 decoder would refuse it.
					String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), UTF_8);
					for (String line : Files.readAllLines(users.toPath(), UTF_8))
						if (pair.indexOf(':') > 0 && line.trim().equals(pair))
							return true;
				}
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + d.getName() + "\"");
				send(ex, 401, "text/plain", "Unauthorized".getBytes(UTF_8));
				return false;
			}
			if (d.equals(root))
				return true;
		}
	}

	/** A folder's sub-catalogs and books, or with q its open subtree's books matching every term; paged. */
	private static void feed(HttpExchange ex, File root, File dir) throws Exception {
		Map<String, String> query = query(ex);
		String key = query.get("q"), self = href("/opds/", root, dir);
		int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
		List<String> entries = new ArrayList<String>();
		if (key == null) {
			for (File sub : sorted(dir.listFiles(File::isDirectory))) {
				String href = href("/opds/", root, sub);
				String[] kids = sub.list((d, n) -> new File(d, n).isDirectory() || n.toLowerCase().endsWith(".epub"));
				entries.add("<entry><title>" + esc(sub.getName()) + "</title><id>" + esc(href) + "</id><updated>" + iso(sub.lastModified())
					+ "</updated>" + link("subsection", CATALOG + ";kind=navigation", href)
					+ "<content type=\"text\">" + kids.length + " entries</content></entry>\n");
			}
		}
		List<Book> books = new ArrayList<Book>();
		books(dir, key != null, books);
		books.sort(Comparator.comparing(b -> b.title().toLowerCase()));
		for (Book b : books) {
			String text = (b.title() + " " + b.author()).toLowerCase();
			if (key != null && !Arrays.stream(key.toLowerCase().split("\\s+")).allMatch(text::contains))
				continue;
			String href = href("/opds/", root, b.file());
			entries.add("<entry><title>" + esc(b.title()) + "</title><id>" + esc(href) + "</id><updated>" + iso(b.file().lastModified())
				+ "</updated><author><name>" + esc(b.author()) + "</name></author><content type=\"text\">" + esc(b.summary()) + "</content>"
				+ link("http://opds-spec.org/acquisition", "application/epub+zip", href)
				+ (b.thumb() == null ? "" : link("http://opds-spec.org/image/thumbnail", imageType(b.thumb().getName()), href("/opds/", root, b.thumb())))
				+ "</entry>\n");
		}
		StringBuilder sb = new StringBuilder(XML).append("<feed xmlns=\"").append(ATOM).append("\"><id>").append(esc(self))
			.append("</id><title>").append(esc(key == null ? dir.getName() : key)).append("</title><updated>")
			.append(iso(dir.lastModified())).append("</updated>\n");
		if (dir.equals(root))
			sb.append(link("search", "application/atom+xml", self + "?q={searchTerms}"));
		else
			sb.append(link("search", "application/opensearchdescription+xml", base(ex) + self + "opensearch.xml"));
		if (page * PAGE_SIZE < entries.size())
			sb.append(link("next", CATALOG, self + "?" + (key == null ? "" : "q=" + URLEncoder.encode(key, UTF_8) + "&") + "page=" + (page + 1)));
		for (String e : entries.subList(Math.min((page - 1) * PAGE_SIZE, entries.size()), Math.min(page * PAGE_SIZE, entries.size())))
			sb.append(e);
		send(ex, 200, CATALOG + ";charset=UTF-8", sb.append("</feed>\n").toString().getBytes(UTF_8));
	}

	/** The folder's books; deep: also those of sub-folders not guarded by a users.txt. */
	private static void books(File dir, boolean deep, List<Book> books) {
		for (File f : sorted(dir.listFiles())) {
			if (deep && f.isDirectory() && !new File(f, "users.txt").exists())
				books(f, true, books);
			if (!f.isFile() || !f.getName().toLowerCase().endsWith(".epub"))
				continue;
			String base = f.getName().substring(0, f.getName().length() - 5), title = "", author = "", summary = "";
			try (ZipFile zip = new ZipFile(f)) {
				Element container = parse(zip, "META-INF/container.xml");
				Element opf = parse(zip, ((Element)container.getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path"));
				title = dc(opf, "title");
				author = dc(opf, "creator");
				summary = dc(opf, "description");
			} catch (Exception e) {
			}
			File thumb = null;
			for (String ext : new String[] {".png", ".jpg", ".jpeg", ".gif"})
				if (thumb == null && new File(dir, base + ext).isFile())
					thumb = new File(dir, base + ext);
			books.add(new Book(f, title.isEmpty() ? base : title, author, summary, thumb));
		}
	}

	private static Element parse(ZipFile zip, String name) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name))).getDocumentElement();
	}

	private static String dc(Element opf, String name) {
		NodeList list = opf.getElementsByTagNameNS(DC, name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	private static String link(String rel, String type, String href) {
		return "<link rel=\"" + esc(rel) + "\" type=\"" + esc(type) + "\" href=\"" + esc(href) + "\"/>";
	}

	private static String imageType(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif" : null;
	}

	// ---- web search and downloads ----

	/** Files whose names hold every term; "site:<host>" terms keep results only on a host that contains them. */
	private static void search(HttpExchange ex, File dir) throws Exception {
		String q = query(ex).getOrDefault("q", "").trim(), base = base(ex);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(esc(q))
			.append(" - ").append(SITE_NAME).append("</title></head><body>\n<form action=\"/search\"><input name=\"q\" value=\"")
			.append(esc(q)).append("\"><input type=\"submit\" value=\"Search\"></form>\n<ol>\n");
		List<String> terms = new ArrayList<String>();
		boolean onSite = true;
		for (String t : q.toLowerCase().split("\\s+")) {
			if (t.startsWith("site:"))
				onSite &= base.toLowerCase().contains(t.substring(5));
			else if (!t.isEmpty())
				terms.add(t);
		}
		int count = 0;
		for (File f : sorted(dir.listFiles(File::isFile))) {
			if (!onSite || terms.isEmpty() || !terms.stream().allMatch(f.getName().toLowerCase()::contains))
				continue;
			sb.append("<li><a class=\"result\" href=\"").append(esc(base + href("/web/", dir, f))).append("\">").append(esc(f.getName()))
				.append(" - ").append(SITE_NAME).append("</a> <span>").append((f.length() + 1023) / 1024).append(" KB</span></li>\n");
			count++;
		}
		sb.append("</ol>\n<p>").append(count).append(" results</p></body></html>\n");
		send(ex, 200, "text/html; charset=UTF-8", sb.toString().getBytes(UTF_8));
	}

	private static void web(HttpExchange ex, File dir) throws Exception {
		File f = inside(dir, ex.getRequestURI().getPath().substring(5));
		if (f == null || !f.isFile()) {
			notFound(ex);
			return;
		}
		String n = f.getName().toLowerCase();
		String type = n.endsWith(".epub") ? "application/epub+zip" : n.endsWith(".pdf") ? "application/pdf"
			: n.endsWith(".zip") ? "application/zip" : n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
		// the app reads the name's raw header bytes back as UTF-8
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + new String(f.getName().getBytes(UTF_8), ISO_8859_1) + "\"");
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ---- news ----

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern AUTHOR = Pattern.compile("<meta\\s+name=\"author\"\\s+content=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static void news(HttpExchange ex, File root) throws Exception {
		String[] p = ex.getRequestURI().getPath().substring(6).split("/");
		File ch = p.length == 2 ? inside(root, p[0]) : null;
		if (ch == null || !ch.isDirectory() || ch.equals(root)) {
			notFound(ex);
			return;
		}
		if (!p[1].equals("rss") && !p[1].equals("atom") && !p[1].equals("rdf")) {
			File page = inside(ch, p[1]);
			if (page == null || !page.isFile())
				notFound(ex);
			else
				send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(page.toPath()));
			return;
		}
		List<Item> items = new ArrayList<Item>();
		for (File f : sorted(ch.listFiles((d, n) -> n.toLowerCase().endsWith(".html")))) {
			String html = new String(Files.readAllBytes(f.toPath()), UTF_8);
			items.add(new Item(f, unesc(group(TITLE, html, f.getName())), unesc(group(AUTHOR, html, "")), group(BODY, html, html)));
		}
		items.sort(Comparator.comparingLong((Item i) -> -i.file().lastModified()));
		String base = base(ex), name = esc(ch.getName()), home = esc(base + href("/news/", root, ch));
		StringBuilder sb = new StringBuilder(XML);
		if (p[1].equals("rss")) {
			sb.append("<rss version=\"2.0\" xmlns:dc=\"").append(DC).append("\"><channel><title>").append(name).append("</title><link>")
				.append(home).append("</link><description>").append(name).append("</description>\n");
			for (Item i : items) {
				String link = esc(base + href("/news/", root, i.file()));
				sb.append("<item><title>").append(esc(i.title())).append("</title><link>").append(link).append("</link><guid>").append(link)
					.append("</guid><dc:creator>").append(esc(i.author())).append("</dc:creator><pubDate>")
					.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(i.file().lastModified()).atZone(ZoneOffset.UTC)))
					.append("</pubDate><description>").append(esc(i.body())).append("</description></item>\n");
			}
			sb.append("</channel></rss>\n");
		} else if (p[1].equals("rdf")) {
			sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"")
				.append(DC).append("\">\n<channel rdf:about=\"").append(home).append("\"><title>").append(name).append("</title><link>")
				.append(home).append("</link><description>").append(name).append("</description><items><rdf:Seq>");
			for (Item i : items)
				sb.append("<rdf:li rdf:resource=\"").append(esc(base + href("/news/", root, i.file()))).append("\"/>");
			sb.append("</rdf:Seq></items></channel>\n");
			for (Item i : items) {
				String link = esc(base + href("/news/", root, i.file()));
				sb.append("<item rdf:about=\"").append(link).append("\"><title>").append(esc(i.title())).append("</title><link>").append(link)
					.append("</link><description>").append(esc(i.body())).append("</description><dc:creator>").append(esc(i.author()))
					.append("</dc:creator><dc:date>").append(iso(i.file().lastModified())).append("</dc:date></item>\n");
			}
			sb.append("</rdf:RDF>\n");
		} else {
			sb.append("<feed xmlns=\"").append(ATOM).append("\"><title>").append(name).append("</title><id>").append(home)
				.append("</id><updated>").append(iso(ch.lastModified())).append("</updated><link href=\"").append(home).append("\"/>\n");
			for (Item i : items) {
				String link = esc(base + href("/news/", root, i.file()));
				sb.append("<entry><title>").append(esc(i.title())).append("</title><id>").append(link).append("</id><link href=\"").append(link)
					.append("\"/><author><name>").append(esc(i.author())).append("</name></author><updated>").append(iso(i.file().lastModified()))
					.append("</updated><content type=\"html\">").append(esc(i.body())).append("</content></entry>\n");
			}
			sb.append("</feed>\n");
		}
		String type = p[1].equals("rss") ? "application/rss+xml" : p[1].equals("rdf") ? "application/rdf+xml" : "application/atom+xml";
		send(ex, 200, type + "; charset=UTF-8", sb.toString().getBytes(UTF_8));
	}

	private static String group(Pattern pattern, String text, String otherwise) {
		Matcher m = pattern.matcher(text);
		return m.find() ? m.group(1).trim() : otherwise;
	}

	// ---- shared ----

	/** The file at rel under root, or null when rel leads outside it. */
	private static File inside(File root, String rel) throws IOException {
		File f = new File(root, rel).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? f : null;
	}

	/** The URL path of f under root, mounted at prefix; folders end with '/'. */
	private static String href(String prefix, File root, File f) throws Exception {
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return new URI(null, null, prefix + rel + (f.isDirectory() && !rel.isEmpty() ? "/" : ""), null).toASCIIString();
	}

	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return map;
	}

	private static File[] sorted(File[] files) {
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String iso(long ms) {
		return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String unesc(String s) {
		// Only these five entities are turned back into characters; any other HTML entity, such as
		// &nbsp; or a numeric reference other than &#39;, stays as written in the title or author,
		// unlike an HTML parser, which decodes them all.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
	}

	/** HEAD answers the headers alone. */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Type", type);
		// A HEAD request is answered with length -1, so the real body's length is never announced,
		// although HTTP expects a HEAD answer to carry the same headers a GET of the same resource
		// would.
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head)
			ex.getResponseBody().write(body);
	}
}
