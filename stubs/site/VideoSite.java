/*
 * Stand-in for the video sites, which can't be reached from here: serves a catalog folder over
 * HTTP on 127.0.0.1. Each site is a subfolder (youtube/, dailymotion/) with an index.txt, one
 * video a line: id, title, duration and views, tab-separated, and the video's files id.mp4,
 * id.mp3, id.aac and id.png.
 *   /SITE/search?q=WORDS&page=N  page N (PAGE videos a page) of the videos whose titles hold
 *                                 every word, a line each: title, duration, views, thumbnail
 *                                 address and page address, tab-separated
 *   /SITE/watch?v=ID             the video's page: mp4=, mp3=, aac= and thumb= addresses
 *   /SITE/FILE                   the file, with Content-Length, and Range for a resumed download
 * Run: java stubs/site/VideoSite.java PORT CATALOG
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

public class VideoSite {
	public static final int PAGE = 10;
	public final HttpServer server;
	private final File catalog;

	public VideoSite(int port, File catalog) throws IOException {
		this.catalog = catalog;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new VideoSite(Integer.parseInt(args[0]), new File(args[1]));
	}

	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		File dir = new File(catalog, path.length == 3 ? path[1] : "");
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + dir.getName() + "/";
		File index = new File(dir, "index.txt");
		if (path.length != 3 || !index.isFile()) {
			send(ex, 404, "");
			return;
		}
		List<String> videos = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
		if (path[2].equals("search")) {
			String[] words = param(ex, "q").toLowerCase().split("\\s+");
			int skip = (Integer.parseInt(param(ex, "page")) - 1) * PAGE;
			StringBuilder out = new StringBuilder();
			for (String line : videos) {
				String[] v = line.split("\t");
				boolean match = true;
				for (String word : words)
					match &= v[1].toLowerCase().contains(word);
				if (match && skip-- <= 0 && skip >= -PAGE)
					out.append(v[1] + "\t" + v[2] + "\t" + v[3] + "\t" + base + v[0] + ".png\t" + base + "watch?v=" + v[0] + "\n");
			}
			send(ex, 200, out.toString());
		} else if (path[2].equals("watch")) {
			String id = param(ex, "v");
			boolean known = videos.stream().anyMatch(line -> line.startsWith(id + "\t"));
			send(ex, known ? 200 : 404, known ? "mp4=" + base + id + ".mp4\nmp3=" + base + id + ".mp3\naac="
					+ base + id + ".aac\nthumb=" + base + id + ".png\n" : "");
		} else if (new File(dir, path[2]).isFile()) {
			sendFile(ex, new File(dir, path[2]));
		} else {
			send(ex, 404, "");
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		long length = file.length();
		long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (range != null)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		ex.sendResponseHeaders(range == null ? 200 : 206, length - from);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
	}
}
