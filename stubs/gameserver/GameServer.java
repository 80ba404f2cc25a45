package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's own server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers what the game asks of service.php (users, fans, contest scores and their tops) from what
 * it was sent, keeping everything in memory. settings.php answers the configuration file it is
 * started with, and the stats pings (logstat.php, channelStatistics.php) get a plain 200 and are
 * kept. Requests for the fixed stats host reach it as a proxy (the JVM's http.proxyHost and
 * http.proxyPort), or, from clients that ignore the proxy, on port 80 of the address that the
 * hosts file gives that host.
 */
public class GameServer {

	private static final int TOPS = 5;

	private final HttpServer server, statsServer;
	private final List<String> pings = new ArrayList<String>();
	private final File settings;
	private final Map<String, Boolean> fanByEmail = new LinkedHashMap<String, Boolean>();
	/** player (email and profile) -> level -> best {time, moves} */
	private final Map<List<String>, TreeMap<Integer, long[]>> scores = new LinkedHashMap<List<String>, TreeMap<Integer, long[]>>();

	public GameServer(File settings) throws IOException {
		this.settings = settings;
		server = listen(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		statsServer = listen(new InetSocketAddress(InetAddress.getByName("stats.example"), 80));
	}

	private HttpServer listen(InetSocketAddress address) throws IOException {
		HttpServer listener = HttpServer.create(address, 0);
		listener.createContext("/", this::handle);
		listener.start();
		return listener;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		statsServer.stop(0);
	}

	/** The queries of the stats pings received so far. */
	public synchronized List<String> getPings() {
		return new ArrayList<String>(pings);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
		String body;
		synchronized (this) {
			if (path.endsWith("/settings.php"))
				body = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
			else if (path.endsWith("/service.php"))
				body = service(params).toString();
			else {
				pings.add(exchange.getRequestURI().getRawQuery());
				body = "ok";
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject service(Map<String, String> params) {
		JSONObject answer = new JSONObject();
		String query = String.valueOf(params.get("query"));
		String email = params.get("email");
		try {
			if (query.equals("addUser")) {
				if (!fanByEmail.containsKey(email))
					fanByEmail.put(email, false);
				answer.put("app_user_count", fanByEmail.size());
				answer.put("app_fan_user_count", fanByEmail.values().stream().filter(f -> f).count());
				answer.put("app_user_id", new ArrayList<String>(fanByEmail.keySet()).indexOf(email) + 1);
			} else if (query.equals("addFan")) {
				boolean known = fanByEmail.containsKey(email);
				if (known)
					fanByEmail.put(email, true);
				answer.put("status", known ? "ok" : "unknown_user");
			} else if (query.equals("add_contest")) {
				answer.put("status", addContest(params.get("data")));
			} else if (query.equals("get_app_tops")) {
				tops(answer, "app_tops", appTops(), params);
			} else if (query.equals("get_level_tops")) {
				tops(answer, "level_tops", levelTops(Integer.parseInt(params.get("level"))), params);
			} else {
				answer.put("status", "unknown_query");
			}
		} catch (Exception e) {
			return new JSONObject(Map.of("status", "error"));
		}
		return answer;
	}

	/** Keeps each level's best time of a registered player. */
	private String addContest(String data) {
		try {
			JSONObject contest = new JSONObject(data);
			String email = contest.getString("email");
			if (!fanByEmail.containsKey(email))
				return "unknown_user";
			TreeMap<Integer, long[]> levels = scores.computeIfAbsent(List.of(email, contest.getString("profile")), k -> new TreeMap<Integer, long[]>());
			JSONArray userScores = contest.getJSONArray("user_scores");
			for (int i = 0; i < userScores.length(); i++) {
				JSONObject s = userScores.getJSONObject(i);
				long[] best = levels.get(s.getInt("level"));
				if (best == null || s.getLong("time") < best[0])
					levels.put(s.getInt("level"), new long[] { s.getLong("time"), s.getLong("moves") });
			}
			return "ok";
		} catch (Exception e) {
			return "bad_data";
		}
	}

	/** Players ranked by their highest level, then by least total time. */
	private List<JSONObject> appTops() throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<List<String>, TreeMap<Integer, long[]>> player : scores.entrySet()) {
			long time = 0, moves = 0;
			for (long[] s : player.getValue().values()) {
				time += s[0];
				moves += s[1];
			}
			rows.add(row(player.getKey()).put("level", player.getValue().lastKey()).put("sum_time", time).put("moves", moves));
		}
		rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("level")).thenComparingLong(r -> r.optLong("sum_time")));
		return rows;
	}

	/** Players with a result on level, fastest first. */
	private List<JSONObject> levelTops(int level) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<List<String>, TreeMap<Integer, long[]>> player : scores.entrySet()) {
			long[] s = player.getValue().get(level);
			if (s != null)
				rows.add(row(player.getKey()).put("level", level).put("time", s[0]).put("moves", s[1]));
		}
		rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("time")).thenComparingLong(r -> r.optLong("moves")));
		return rows;
	}

	private static JSONObject row(List<String> player) throws Exception {
		return new JSONObject().put("email", player.get(0)).put("profile", player.get(1));
	}

	/** The first rows as tops, their count, and the asking player's row with its position. */
	private static void tops(JSONObject answer, String name, List<JSONObject> rows, Map<String, String> params) throws Exception {
		answer.put(name, new JSONArray(rows.subList(0, Math.min(TOPS, rows.size()))));
		answer.put("total_count", rows.size());
		for (int i = 0; i < rows.size(); i++) {
			JSONObject r = rows.get(i);
			if (r.getString("email").equals(params.get("email")) && r.getString("profile").equals(params.get("profile")))
				answer.put("user", new JSONObject(r.toString()).put("position", i + 1));
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
