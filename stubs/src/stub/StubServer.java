package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web sites the app reads, on this machine (the app's strings point at it): the
 * three search sites (site0, site1, site2), the chart site (chart), the song files (files) and
 * the album covers (cover). Every page is made from the song catalogue stubs/songs.tsv and the
 * request, in the markup and charset that the app's parsers read.
 * Runs alone with: java stubs/src/stub/StubServer.java [port]
 */
public class StubServer {

    public static final int PORT = 18765;
    static final int SEARCH_PAGE = 20;
    static final int CHART_PAGE = 10;
    static final String GBK = "GBK";
    static final String UTF8 = "UTF-8";

    /** The query words of the app's query charts, each naming a genre or a language. */
    static final Map<String, String> CHART_WORDS = new HashMap<String, String>();
    static {
        String[] words = { "乡村", "country", "拉丁", "latin", "爵士蓝调", "jazz", "说唱", "rap",
                "硬摇滚", "rock", "电子音乐", "electronic", "英语", "English", "法语", "French",
                "德语", "German", "西班牙语", "Spanish", "意大利语", "Italian", "日语", "Japanese",
                "韩语", "Korean" };
        for (int i = 0; i < words.length; i += 2) {
            CHART_WORDS.put(words[i], words[i + 1]);
        }
    }

    /** One catalogue row; id is its place in the catalogue. */
    static class Song {
        int id;
        String title, singer, album, genre, language;
        long bytes;

        boolean matches(String query) {
            String q = query.trim().toLowerCase(Locale.US);
            return !q.isEmpty() && (title.toLowerCase(Locale.US).contains(q)
                    || singer.toLowerCase(Locale.US).contains(q) || album.toLowerCase(Locale.US).contains(q));
        }

        String size() {
            return String.format(Locale.US, "%.1fM", bytes / 1048576.0);
        }
    }

    final List<Song> songs = new ArrayList<Song>();
    final HttpServer server;

    public StubServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/songs.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t");
            Song s = new Song();
            s.id = songs.size();
            s.title = f[0];
            s.singer = f[1];
            s.album = f[2];
            s.genre = f[3];
            s.language = f[4];
            s.bytes = Long.parseLong(f[5]);
            songs.add(s);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(PORT);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        stub.server.start();
        System.out.println("stub sites on http://127.0.0.1:" + stub.server.getAddress().getPort() + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/site0/music.so")) {
                Map<String, String> q = params(ex, GBK);
                List<Song> found = page(filter(s -> s.matches(q.get("query"))), num(q.get("page"), 1), SEARCH_PAGE);
                StringBuilder html = new StringBuilder("<html><body><table>\n");
                for (Song s : found) html.append(site0Row(s));
                send(ex, html.append("</table></body></html>\n"), GBK);
            } else if (path.startsWith("/site0/song/")) {
                send(ex, songPage(base, song(path.substring("/site0/song/".length()).replace(".html", ""))), GBK);
            } else if (path.equals("/site1/search")) {
                Map<String, String> q = params(ex, GBK);
                StringBuilder html = new StringBuilder("<html><body><table>\n");
                if ("8".equals(q.get("t"))) {
                    // album search: "Album Singer" with spaces written as '_'
                    String w = q.get("w").replace('_', ' ');
                    for (Song s : filter(s -> w.equals(s.album + " " + s.singer))) {
                        html.append("<tr><td><img init_src=\"").append(base).append("/cover/90/")
                                .append(s.id).append(".jpg\"></td></tr>\n");
                        break;
                    }
                } else {
                    for (Song s : page(filter(s -> s.matches(q.get("w"))), num(q.get("p"), 1), SEARCH_PAGE)) {
                        html.append("<tr onmouseover=\"soso.ie6hover(this,1)\"><td>").append(s.id).append(';')
                                .append(fileLink(base, s, "a")).append(';').append(fileLink(base, s, "b"))
                                .append(";</td>").append(linkCols(s)).append("<td></td><td></td><td></td><td></td><td></td><td></td><td>")
                                .append(s.size()).append("</td></tr>\n");
                    }
                }
                send(ex, html.append("</table></body></html>\n"), GBK);
            } else if (path.equals("/site2/search")) {
                Map<String, String> q = params(ex, UTF8);
                int len = num(q.get("len"), SEARCH_PAGE);
                int pageNo = num(q.get("start"), 0) / len + 1;
                List<Song> found = page(filter(s -> s.matches(q.get("q"))), pageNo, len);
                StringBuilder html = new StringBuilder("<html><body><table>\n");
                int pos = (pageNo - 1) * len;
                for (Song s : found) {
                    pos++;
                    html.append("<tr onmouseover=\"this.className='rowHover';\"><td>").append(pos).append("</td>")
                            .append(site2Col(s.title)).append(site2Col(s.singer)).append(site2Col(s.album))
                            .append("<td></td><td><a href=\"#\" onclick='dl(\"").append(s.id).append("\",\"mp3\",\"")
                            .append(pos).append("\",\"music.search\")'>Get</a></td><td></td><td></td><td>")
                            .append(s.size()).append("</td></tr>\n");
                }
                send(ex, html.append("</table></body></html>\n"), UTF8);
            } else if (path.equals("/site2/song")) {
                send(ex, songPage(base, song(params(ex, UTF8).get("q"))), UTF8);
            } else if (path.startsWith("/chart/")) {
                chart(ex, path.substring("/chart/".length()));
            } else if (path.startsWith("/files/")) {
                Song s = song(path.substring(path.lastIndexOf('/') + 1).replace(".mp3", ""));
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, s.bytes);
                OutputStream out = ex.getResponseBody();
                byte[] chunk = new byte[8192];
                chunk[0] = 'I';
                chunk[1] = 'D';
                chunk[2] = '3';
                for (long left = s.bytes; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, left));
                }
                out.close();
            } else if (path.startsWith("/cover/150/")) {
                Song s = song(path.substring("/cover/150/".length()).replace(".jpg", ""));
                BufferedImage img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
                Color color = Color.getHSBColor((s.album.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
                for (int x = 0; x < 150; x++) {
                    for (int y = 0; y < 150; y++) img.setRGB(x, y, color.getRGB());
                }
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", jpg);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, jpg.size());
                ex.getResponseBody().write(jpg.toByteArray());
                ex.close();
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            notFound(ex);
        }
    }

    /** Chart pages: en_pop and jk_pop paged, us, uk, ja and ch whole, query charts paged by genre or language. */
    void chart(HttpExchange ex, String name) throws IOException {
        Map<String, String> q = params(ex, GBK);
        StringBuilder html = new StringBuilder("<html><body><table>\n");
        if (name.equals("query")) {
            String key = CHART_WORDS.get(q.get("query"));
            if (key == null) {
                notFound(ex);
                return;
            }
            for (Song s : page(filter(s -> key.equals(s.genre) || key.equals(s.language)), num(q.get("page"), 1), CHART_PAGE)) {
                html.append(site0Row(s));
            }
        } else {
            List<Song> rows;
            if (name.matches("enpop_\\d+\\.html")) {
                rows = page(filter(s -> s.genre.equals("pop") && s.language.equals("English")), num(name.replaceAll("\\D", ""), 1), CHART_PAGE);
            } else if (name.matches("jkpop_\\d+\\.html")) {
                rows = page(filter(s -> s.genre.equals("pop") && (s.language.equals("Japanese") || s.language.equals("Korean"))),
                        num(name.replaceAll("\\D", ""), 1), CHART_PAGE);
            } else if (name.equals("us.html") || name.equals("uk.html")) {
                rows = filter(s -> s.language.equals("English"));
            } else if (name.equals("ja.html")) {
                rows = filter(s -> s.language.equals("Japanese"));
            } else if (name.equals("ch.html")) {
                rows = filter(s -> s.language.equals("Chinese"));
            } else {
                notFound(ex);
                return;
            }
            for (Song s : rows) {
                html.append("<tr><td class=\"songname\"><span>").append(s.id).append("</span><a href=\"#\">").append(s.title)
                        .append("</a></td><td class=\"singger\"><span></span><a href=\"#\" title=\"").append(s.singer)
                        .append("\">").append(s.singer).append("</a></td></tr>\n");
            }
        }
        send(ex, html.append("</table></body></html>\n"), GBK);
    }

    String site0Row(Song s) {
        return "<tr id=\"musicmc_" + s.id + "\"><td>" + s.id + "</td>" + linkCols(s)
                + "<td></td><td></td><td><a href=\"#\" onclick=\"play('/song/" + s.id + ".html',1)\">Get</a></td><td></td><td>"
                + s.size() + " </td></tr>\n";
    }

    static String linkCols(Song s) {
        return "<td><a href=\"#\">" + s.title + "</a></td><td><a href=\"#\">" + s.singer + "</a></td><td><a href=\"#\">"
                + s.album + "</a></td>";
    }

    static String site2Col(String text) {
        return "<td><span></span><img src=\"/i.gif\"><a href=\"#\">" + text + "</a></td>";
    }

    /** A song's own page, with the links of its file. */
    static String songPage(String base, Song s) {
        return "<html><body><p>" + s.title + "</p>\n<a href=\"" + fileLink(base, s, "a") + "\">Download</a>\n<a href=\""
                + fileLink(base, s, "b") + "\">Mirror</a>\n</body></html>\n";
    }

    static String fileLink(String base, Song s, String mirror) {
        return base + "/files/" + mirror + "/" + s.id + ".mp3";
    }

    List<Song> filter(Predicate<Song> p) {
        List<Song> out = new ArrayList<Song>();
        for (Song s : songs) if (p.test(s)) out.add(s);
        return out;
    }

    static List<Song> page(List<Song> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    Song song(String id) {
        return songs.get(Integer.parseInt(id));
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    static Map<String, String> params(HttpExchange ex, String charset) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return map;
    }

    static void send(HttpExchange ex, CharSequence html, String charset) throws IOException {
        byte[] body = html.toString().getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
