// Stand-in for the app's forecast server (MAllergyApp.SERVER_URL), which can't be reached here:
// answers the app's form-encoded POSTs to /mobileservice/<service> with JSON computed from the
// files in stubs/server/data, and serves the sponsor image.
package forecastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ForecastServer {
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final String BASE = "/mobileservice/";
    private static final int NEWS_PER_PAGE = 5;
    private static final DateTimeFormatter TITLE = DateTimeFormatter.ofPattern("dd/MM");

    record Province(String code, String name, double lat, double lng) {}

    record Season(String name, double start, double peak, double end, double count) {}

    private final HttpServer server;
    private final LocalDate day;
    private final List<Province> provinces = new ArrayList<>();
    private final List<Season> seasons = new ArrayList<>();
    private final List<String[]> news = new ArrayList<>();
    private final Properties extras = new Properties();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Map<String, String>> symptoms = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();

    private ForecastServer(int port, LocalDate day) throws IOException {
        this.day = day != null ? day : LocalDate.now();
        for (String[] f : rows("provinces.csv", ",")) {
            provinces.add(new Province(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
        for (String[] f : rows("seasons.csv", ",")) {
            seasons.add(new Season(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        news.addAll(rows("news.tsv", "\t"));
        try (Reader reader = Files.newBufferedReader(DATA.resolve("extras.properties"))) {
            extras.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::service);
        server.createContext("/sponsor.png", ex -> send(ex, 200, "image/png", Files.readAllBytes(DATA.resolve("sponsor.png"))));
        server.start();
    }

    public static ForecastServer start(int port, LocalDate day) throws IOException {
        return new ForecastServer(port, day);
    }

    public static void main(String[] args) throws IOException {
        ForecastServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? LocalDate.parse(args[1], DateTimeFormatter.BASIC_ISO_DATE) : null);
        System.out.println(server.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** Registered users by id, with the fields they were sent with (all but v). */
    public synchronized Map<String, Map<String, String>> getUsers() {
        return users;
    }

    /** Symptom reports in arrival order: the fields sent (all but v) plus user_id. */
    public synchronized List<Map<String, String>> getSymptoms() {
        return symptoms;
    }

    /** The params of the last request to a service (its name without the id), v included. */
    public synchronized Map<String, String> lastParams(String service) {
        return lastParams.get(service);
    }

    private synchronized void service(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
        String id = path.length > 1 ? path[1] : null;
        String reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            lastParams.put(path[0], params);
            Map<String, String> fields = new LinkedHashMap<>(params);
            fields.remove("v");
            switch (path[0]) {
                case "forecast":
                    reply = forecast(params);
                    break;
                case "news":
                    reply = news(Integer.parseInt(params.get("page")));
                    break;
                case "registerUser":
                    id = String.valueOf(users.size() + 1);
                    users.put(id, fields);
                    reply = "{\"data\":" + q(id) + "}";
                    break;
                case "updateUser":
                    reply = users.containsKey(id) ? "{\"data\":" + q(id) + "}" : null;
                    if (reply != null) users.get(id).putAll(fields);
                    break;
                case "registerSymptom":
                    reply = users.containsKey(id) ? "{\"data\":\"ok\"}" : null;
                    fields.put("user_id", id);
                    if (reply != null) symptoms.add(fields);
                    break;
                default:
                    reply = null;
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"error\":\"bad request\"}".getBytes(UTF_8));
            return;
        }
        if (reply == null) send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(UTF_8));
        else send(ex, 200, "application/json", reply.getBytes(UTF_8));
    }

    private String forecast(Map<String, String> params) {
        Province province = null;
        if (params.containsKey("cod_istat")) {
            for (Province p : provinces) {
                if (p.code().equals(params.get("cod_istat"))) province = p;
            }
            if (province == null) return null;
        } else {
            double lat = Math.toRadians(Double.parseDouble(params.get("lat")));
            double lng = Math.toRadians(Double.parseDouble(params.get("lng")));
            double best = Double.MAX_VALUE;
            for (Province p : provinces) {
                // great-circle angle between the position and the chief town
                double pLat = Math.toRadians(p.lat());
                double angle = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(pLat)
                        + Math.cos(lat) * Math.cos(pLat) * Math.cos(lng - Math.toRadians(p.lng()))));
                if (angle < best) {
                    best = angle;
                    province = p;
                }
            }
        }

        List<String> circulating = new ArrayList<>();
        StringBuilder trend = new StringBuilder();
        for (int a = 0; a < seasons.size(); a++) {
            double today = value(a, province.lat(), day);
            if (today >= seasons.get(a).count() / 10) circulating.add(seasons.get(a).name());
            trend.append(a > 0 ? "," : "").append((int) Math.signum(value(a, province.lat(), day.plusDays(1)) - today));
        }
        String info = circulating.isEmpty() ? "Oggi a " + province.name() + " non sono previsti pollini o spore in quantità rilevanti."
                : "Oggi a " + province.name() + " sono in circolazione: " + String.join(", ", circulating) + ".";

        StringBuilder json = new StringBuilder("{")
                .append("\"lat\":").append(province.lat())
                .append(",\"lng\":").append(province.lng())
                .append(",\"cod_istat\":").append(q(province.code()))
                .append(",\"locality\":").append(q(province.name()))
                .append(",\"currentDate\":").append(day.format(DateTimeFormatter.BASIC_ISO_DATE))
                .append(",\"dataProcessing\":").append(day.atTime(6, 0).atZone(ZoneId.systemDefault()).toEpochSecond())
                .append(",\"forecastInfo\":").append(q(info))
                .append(",\"dailyAllergies\":").append(allergies(province.lat(), 5, 1, trend))
                .append(",\"weeklyAllergies\":").append(allergies(province.lat(), 7, 1, trend))
                .append(",\"monthlyAllergies\":").append(allergies(province.lat(), 5, 7, trend));
        if (extras.containsKey("message.id")) {
            json.append(",\"message\":{\"id\":").append(Long.parseLong(extras.getProperty("message.id")))
                    .append(",\"text\":").append(q(extras.getProperty("message.text"))).append("}");
        }
        if (extras.containsKey("sponsor.link")) {
            json.append(",\"sponsor\":{\"imageUrl\":").append(q("http://127.0.0.1:" + getPort() + "/sponsor.png"))
                    .append(",\"linkUrl\":").append(q(extras.getProperty("sponsor.link"))).append("}");
        }
        return json.append("}").toString();
    }

    /** An AllergyData object: points from the day on, step days apart; the trend is the day's. */
    private String allergies(double lat, int points, int step, CharSequence trend) {
        List<String> titles = new ArrayList<>();
        double[][] values = new double[seasons.size()][points];
        for (int p = 0; p < points; p++) {
            LocalDate date = day.plusDays((long) p * step);
            titles.add(q(date.format(TITLE)));
            for (int a = 0; a < values.length; a++) {
                values[a][p] = value(a, lat, date);
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int a = 0; a < values.length; a++) {
            rows.append(a > 0 ? "," : "").append(Arrays.toString(values[a]).replace(" ", ""));
        }
        return "{\"titles\":[" + String.join(",", titles) + "],\"current\":0,\"values\":[" + rows + "],\"trend\":[" + trend + "]}";
    }

    /** Grains (or spores) per m3, one decimal: a cosine rise from start to peak and fall to end. */
    private double value(int allergy, double lat, LocalDate date) {
        Season s = seasons.get(allergy);
        // the season comes 3 days later for each degree north of 42°N (earlier south of it)
        double d = date.getDayOfYear() - 3 * (lat - 42);
        if (d <= s.start() || d >= s.end()) return 0;
        double f = d < s.peak() ? (d - s.start()) / (s.peak() - s.start()) : (s.end() - d) / (s.end() - s.peak());
        return Math.round(s.count() * (1 - Math.cos(Math.PI * f)) * 5) / 10.0;
    }

    private String news(int page) {
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = (page - 1) * NEWS_PER_PAGE; i < Math.min(page * NEWS_PER_PAGE, news.size()); i++) {
            String[] n = news.get(i);
            json.append(json.length() > 9 ? "," : "").append("{\"title\":").append(q(n[0])).append(",\"date\":").append(q(n[1]))
                    .append(",\"text\":").append(q(n[2])).append(",\"link\":").append(q(n[3])).append("}");
        }
        return json.append("]}").toString();
    }

    private static List<String[]> rows(String file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(separator));
        }
        return rows;
    }

    /** A JSON string; everything outside printable ASCII is escaped, so replies are plain ASCII. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
