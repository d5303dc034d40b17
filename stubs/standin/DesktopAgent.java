// Stand-in for the desktop transfer agent that the app's agent screens (Export, Import, Syncbook) talk to:
// a TCP server on 127.0.0.1 over a folder of books, plus an iTunes folder (its subfolder iTunes, or the
// setting agent.itunes). Lines are UTF-8 ending in CRLF. Settings (system properties): agent.port (12012)
// and agent.port2 (21021, used when the first is taken), agent.version (4.7), agent.itunes.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DesktopAgent {
	private static ServerSocket _server = null;
	private static File _dir = null;

	/** Serves dir (created when missing) on the first free port of the two; returns that port. */
	public static synchronized int start(File dir) throws IOException {
		stop();
		dir.mkdirs();
		_dir = dir;
		InetAddress lo = InetAddress.getLoopbackAddress();
		try {
			_server = new ServerSocket(Integer.getInteger("agent.port", 12012), 50, lo);
		} catch (IOException e) {
			_server = new ServerSocket(Integer.getInteger("agent.port2", 21021), 50, lo);
		}
		final ServerSocket ss = _server;
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
				}
			}
		}, "DesktopAgent");
		t.setDaemon(true);
		t.start();
		return _server.getLocalPort();
	}

	public static synchronized void stop() {
		if (_server != null) {
			try {
				_server.close();
			} catch (IOException e) {
			}
			_server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "books");
		System.out.println("Desktop agent on 127.0.0.1:" + start(dir) + " over " + dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	/** One connection: commands until the client closes; info and stamp end it as the app expects. */
	private static void serve(Socket s) {
		try (Socket cs = s) {
			cs.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(cs.getInputStream());
			OutputStream out = new BufferedOutputStream(cs.getOutputStream());
			File stamp = new File(_dir, ".stamp");
			String msg;
			while ((msg = readLine(in)) != null) {
				if (msg.equals("GET_SERVER_INFO")) {
					String info = "os=Win,version=" + System.getProperty("agent.version", "4.7");
					if (stamp.exists())
						info += ",stamp=" + new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8);
					writeLine(out, info);
					break;
				} else if (msg.startsWith("PUT_FILE=")) {
					File f = new File(_dir, new File(msg.substring(9)).getName());
					msg = readLine(in);
					if (msg == null || !msg.startsWith("LENGTH="))
						break;
					long left = msg.length() > 7 ? Long.parseLong(msg.substring(7)) : 0;
					byte[] b = new byte[8192];
					int c;
					try (OutputStream fos = new FileOutputStream(f)) {
						while (left > 0 && (c = in.read(b, 0, (int)Math.min(b.length, left))) > 0) {
							fos.write(b, 0, c);
							left -= c;
						}
					}
					if (left > 0) {
						f.delete();
						break;
					}
					writeLine(out, "RECEIVED");
				} else if (msg.startsWith("PUT_STAMP=")) {
					Files.write(stamp.toPath(), msg.substring(10).getBytes(StandardCharsets.UTF_8));
					writeLine(out, "RECEIVED");
					break;
				} else if (msg.equals("LIST_WISBOOK")) {
					writeLine(out, "FILES=" + list(_dir));
				} else if (msg.equals("LIST_ITUNES")) {
					File itunes = itunesDir();
					writeLine(out, "FILES=" + (itunes.isDirectory() ? list(itunes) : "NOTFOUND"));
				} else if (msg.startsWith("GET_FILE=")) {
					sendFile(msg.substring(9), out);
				} else {
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
		}
	}

	private static File itunesDir() {
		String path = System.getProperty("agent.itunes");
		return path != null ? new File(path) : new File(_dir, "iTunes");
	}

	/** Entries "path\ninfo\nsize" split by a blank line; a folder named *.epub is a book package. */
	private static String list(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return "";
		Arrays.sort(files);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			boolean pkg = f.isDirectory() && f.getName().toLowerCase().endsWith(".epub");
			if (f.getName().startsWith(".") || !(f.isFile() || pkg))
				continue;
			if (sb.length() > 0)
				sb.append("\n\n");
			sb.append(f.getName()).append(pkg ? "/" : "").append('\n').append(fmt.format(new Date(f.lastModified())))
				.append('\n').append(pkg ? zip(f).length : f.length());
		}
		return sb.toString();
	}

	/** "GET_FILE=<wisbook|itunes>:<path>": LENGTH and the bytes, or FILE_NOT_FOUND. */
	private static void sendFile(String arg, OutputStream out) throws IOException {
		int p = arg.indexOf(':');
		String src = p < 0 ? "" : arg.substring(0, p);
		File dir = src.equals("itunes") ? itunesDir() : src.equals("wisbook") ? _dir : null;
		File f = dir == null ? null : new File(dir, new File(arg.substring(p + 1)).getName());
		if (f == null || f.getName().startsWith(".") || !f.exists()) {
			writeLine(out, "FILE_NOT_FOUND");
			return;
		}
		byte[] data = f.isDirectory() ? zip(f) : Files.readAllBytes(f.toPath());
		writeLine(out, "LENGTH=" + data.length);
		out.write(data);
		out.flush();
	}

	/** A book package folder as the epub file it unpacks from. */
	private static byte[] zip(File pkg) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Path root = pkg.toPath();
		try (ZipOutputStream zos = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root)) {
			for (Path f : (Iterable<Path>)walk.sorted()::iterator) {
				if (Files.isRegularFile(f)) {
					zos.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
					Files.copy(f, zos);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}

	/** A line up to CRLF, trimmed as the app trims it; null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		int b, last = -1;
		while ((b = in.read()) != -1) {
			if (b == '\n' && last == '\r')
				return new String(buff.toByteArray(), StandardCharsets.UTF_8).trim();
			buff.write(b);
			last = b;
		}
		return buff.size() > 0 ? new String(buff.toByteArray(), StandardCharsets.UTF_8).trim() : null;
	}

	private static void writeLine(OutputStream out, String msg) throws IOException {
		out.write((msg + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
