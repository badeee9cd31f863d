/*
 * Serves HTTP on a loopback port from JSON files under the folder it is given. handle takes the
 * first raw path segment as the host, gathers query and form parameters (a repeated key gets its
 * values joined by commas) and passes them to answer. answer picks a reply by host, else by the
 * backend function name, and otherwise falls back to uploaded web-root files. A null reply becomes
 * a 404 and any thrown exception a 400 carrying the exception's text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: a small replacement, on a loopback port, for the program's own backend and for the outside
 * hosts its jobs call. It answers from the data files under stubs/server by the request's parameters, and serves
 * the files uploaded through the ftp.pl stand-in (stubs/ftp/upload) as the backend hosts' web roots.
 * Start it from the repository root:  java -cp "$CP" standin.StandInServer 8800
 * and point the tools at it with the setting BUSQUERY_SERVER=http://127.0.0.1:8800
 * The first path segment of a request is the original host; a backend request names its function last
 * (.../api/<function>.php).
 */
public class StandInServer {
	private final File data;

	public StandInServer(File stubsDir) {
		data = stubsDir;
	}

	public static HttpServer start(int port, File stubsDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StandInServer standIn = new StandInServer(stubsDir);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
		start(port, new File("stubs"));
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getRawPath().substring(1);
			Map<String, String> params = params(exchange);
			String host = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
			String rest = path.substring(host.length());
			Object answer = answer(host, URLDecoder.decode(rest, StandardCharsets.UTF_8), params);
			if (answer == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			} else {
				body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			status = 400;
			body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// the query's parameters, then those of a form body
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			params.merge(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
		}
		return params;
	}

	private Object answer(String host, String rest, Map<String, String> p) throws Exception {
		switch (host) {
		case "developer.trimet.org":
			return triMet(rest, p);
		case "retro.umoiq.com":
		case "webservices.nextbus.com":
			return nextBus(p);
		case "traffic.sipa.gov.tw":
			return scienceParkShuttle(rest, p);
		case "maps.googleapis.com":
			return googlePlaces(rest, p);
		}
		String function = rest.substring(rest.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
		switch (function) {
		case "getTRAStation":
			return read("server/backend/" + p.get("type") + "/station.json");
		case "getTRATrainClass":
			return read("server/backend/" + p.get("type") + "/trainclass.json");
		case "getRouteSchedule":
			return new JSONObject(read("server/backend/routeschedule.json")).optJSONObject(p.get("routeid"));
		case "getTrainTicketInfo":
			JSONObject info = new JSONObject(read("server/backend/trainticketinfo.json")).optJSONObject(p.get("lang"));
			return info == null ? new JSONArray() : new JSONArray().put(info);
		case "getStationSchedule":
			return stationSchedule(p);
		case "getTwoStationSchedule":
			return twoStationSchedule(p);
		case "getTrainSchedule":
			return trainSchedule(p);
		case "getTraSeat":
			return trainSeats(p);
		case "getConfig":
			return new JSONObject(read("server/backend/config.json")).optJSONObject(p.get("city"));
		case "getRouteShape":
			return routeShape(p);
		case "getStatement":
			return statement(p.get("s"));
		case "getTrainLiveBoard":
			return trainLiveBoard(p);
		case "getStationAlert":
			return new JSONObject(read("server/backend/" + p.get("type") + "/alert.json")).optJSONArray(p.get("station"));
		case "getBikeAvailability":
			return new JSONObject(read("server/backend/bikeavailability.json")).optJSONArray(p.get("city"));
		case "getBusSchedule2":
			JSONObject schedules = new JSONObject(read("server/backend/busschedule2.json"));
			JSONArray found = new JSONArray();
			for (String id : p.getOrDefault("id", "").split(","))
				schedules.optJSONArray(id, new JSONArray()).forEach(found::put);
			return found;
		}
		return webRoot(host, rest);
	}

	private String read(String name) throws IOException {
		return Files.readString(new File(data, name).toPath());
	}

	// a backend host's files, as the ftp.pl stand-in stored them under the host's public_html
	private byte[] webRoot(String host, String rest) throws IOException {
		JSONArray hosts = new JSONArray(read("ftp/hosts.json"));
		for (int i = 0; i < hosts.length(); i++) {
			JSONObject h = hosts.getJSONObject(i);
			if (h.getString("domain").endsWith("//" + host)) {
				File file = new File(data, "ftp/upload/" + h.getString("ftpserver") + "/public_html" + rest);
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
		}
		return null;
	}

	// ---- TriMet (Portland): vehicles of the routes asked, arrivals at the stops asked; times are seconds from now ----

	private Object triMet(String rest, Map<String, String> p) throws IOException {
		boolean vehicles = rest.endsWith("/vehicles");
		String field = vehicles ? "routeNumber" : "locid";
		// no routes asked: all the vehicles
		String asked = p.get(vehicles ? "routes" : "locIDs");
		java.util.List<String> wanted = asked == null && vehicles ? null : java.util.Arrays.asList((asked == null ? "" : asked).split(","));
		JSONArray data = new JSONArray(read("server/developer.trimet.org/" + (vehicles ? "vehicles.json" : "arrivals.json")));
		JSONArray result = new JSONArray();
		long now = System.currentTimeMillis();
		for (int i = 0; i < data.length(); i++) {
			JSONObject record = new JSONObject(data.getJSONObject(i).toMap());
			if (wanted != null && !wanted.contains(String.valueOf(record.get(field))))
				continue;
			for (String time : new String[] { "expires", "scheduled", "estimated" }) {
				if (record.has(time + "In"))
					record.put(time, now + 1000L * record.getInt(time + "In")).remove(time + "In");
			}
			result.put(record);
		}
		return new JSONObject().put("resultSet", new JSONObject().put("queryTime", now).put(vehicles ? "vehicle" : "arrival", result));
	}

	// ---- Google Places: nearby search by type or keyword inside the radius, details of a place; "fields" keeps those asked ----

	private Object googlePlaces(String rest, Map<String, String> p) throws IOException {
		// No key parameter is checked, whereas the Google Places web service answers
		// REQUEST_DENIED to a request without a valid key.
		JSONArray places = new JSONArray(read("server/maps.googleapis.com/places.json"));
		JSONArray found = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (rest.endsWith("/details/json") ? place.getString("place_id").equals(p.get("place_id")) : isNear(place, p))
				found.put(fields(place, p.get("fields")));
		}
		if (rest.endsWith("/details/json"))
			return found.isEmpty() ? new JSONObject().put("status", "NOT_FOUND") : new JSONObject().put("result", found.get(0)).put("status", "OK");
		// Every match comes back in one list, while the Places nearby search returns at most 20
		// results per page and a next_page_token for the rest.
		return new JSONObject().put("results", found).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private static boolean isNear(JSONObject place, Map<String, String> p) {
		String[] center = p.getOrDefault("location", "0,0").split(",");
		JSONObject at = place.getJSONObject("geometry").getJSONObject("location");
		double dLat = Math.toRadians(at.getDouble("lat") - Double.parseDouble(center[0]));
		double dLng = Math.toRadians(at.getDouble("lng") - Double.parseDouble(center[1]));
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(Double.parseDouble(center[0]))) * Math.cos(Math.toRadians(at.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
		boolean inside = 2 * 6371000 * Math.asin(Math.sqrt(a)) <= Double.parseDouble(p.getOrDefault("radius", "0"));
		// Only the place name is matched here, while Places matches a keyword against all the
		// content it indexes for a place, such as its types and address.
		if (p.containsKey("keyword"))
			return inside && place.getString("name").toLowerCase().contains(p.get("keyword").toLowerCase());
		// With neither keyword nor type, p.get("type") is null and no place matches, whereas
		// Places treats type as optional and returns the places inside the radius.
		return inside && place.getJSONArray("types").toList().contains(p.get("type"));
	}

	private static JSONObject fields(JSONObject place, String fields) {
		if (fields == null)
			return place;
		JSONObject kept = new JSONObject();
		for (String field : fields.split(","))
			kept.putOpt(field, place.opt(field));
		return kept;
	}

	// ---- NextBus / umoiq XML feed: vehicle locations of a route, predictions for route|stop pairs ----

	private Object nextBus(Map<String, String> p) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"stand-in data\">\n");
		// The t parameter is ignored and no lastTime element is written, unlike the NextBus
		// vehicleLocations feed, which filters by t and reports lastTime.
		if ("vehicleLocations".equals(p.get("command"))) {
			JSONArray vehicles = new JSONArray(read("server/umoiq/vehicles.json"));
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject v = vehicles.getJSONObject(i);
				if (v.getString("agency").equals(p.get("a")) && v.getString("routeTag").equals(p.get("r")))
					xml.append("<vehicle").append(attributes(v, "agency")).append("/>\n");
			}
		} else if ("predictionsForMultiStops".equals(p.get("command"))) {
			JSONArray predictions = new JSONArray(read("server/umoiq/predictions.json"));
			for (String routeStop : p.getOrDefault("stops", "").split(",")) {
				String[] tags = routeStop.split("\\|");
				LinkedHashMap<String, ArrayList<JSONObject>> byDirection = new LinkedHashMap<String, ArrayList<JSONObject>>();
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject pr = predictions.getJSONObject(i);
					if (pr.getString("agency").equals(p.get("a")) && pr.getString("routeTag").equals(tags[0]) && pr.getString("stopTag").equals(tags[1]))
						byDirection.computeIfAbsent(pr.getString("direction"), d -> new ArrayList<JSONObject>()).add(pr);
				}
				// Only routeTag and stopTag are written here, while the NextBus feed also gives
				// titles such as agencyTitle, routeTitle and stopTitle.
				xml.append("<predictions routeTag=\"").append(tags[0]).append("\" stopTag=\"").append(tags[1]).append("\">\n");
				byDirection.forEach((title, list) -> {
					list.sort((a, b) -> Integer.compare(a.getInt("seconds"), b.getInt("seconds")));
					xml.append("<direction title=\"").append(title).append("\">\n");
					for (JSONObject pr : list)
						xml.append("<prediction minutes=\"").append(pr.getInt("seconds") / 60).append('"')
								.append(attributes(pr, "agency", "routeTag", "stopTag", "direction")).append("/>\n");
					xml.append("</direction>\n");
				});
				xml.append("</predictions>\n");
			}
		} else {
			return null;
		}
		return xml.append("</body>\n");
	}

	private static String attributes(JSONObject record, String... leaveOut) {
		StringBuilder text = new StringBuilder();
		for (String key : new java.util.TreeSet<String>(record.keySet())) {
			if (!java.util.Arrays.asList(leaveOut).contains(key))
				text.append(' ').append(key).append("=\"").append(record.get(key)).append('"');
		}
		return text.toString();
	}

	// ---- Hsinchu Science Park shuttle site (traffic.sipa.gov.tw): route pages and run times ----

	private Object scienceParkShuttle(String rest, Map<String, String> p) throws IOException {
		JSONArray routes = new JSONArray(read("server/traffic.sipa.gov.tw/routes.json"));
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (rest.equals("/PAGE/RouteQuery/")) {
			html.append("<select name=\"DDLRouteByType\" id=\"DDLRouteByType\">\n");
			for (int i = 0; i < routes.length(); i++)
				html.append("<option value=\"").append(routes.getJSONObject(i).getString("key")).append("\">")
						.append(routes.getJSONObject(i).getString("name")).append("</option>\n");
			return html.append("</select>\n</body></html>\n");
		}
		if (rest.equals("/PAGE/RouteQuery/QueryByRoute/")) {
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				if (!route.getString("key").equals(p.get("route")))
					continue;
				JSONArray directions = route.getJSONArray("directions");
				String[] names = { "Go", "Back" };
				for (int d = 0; d < directions.length(); d++) {
					html.append("<div>行駛方向：<label>").append(directions.getString(d)).append("</label></div>\n");
					html.append("<div>發車時間：<label id=\"Time").append(names[d]).append("\">").append(route.getJSONArray("times").getString(d)).append("</label></div>\n");
					html.append("<iframe id='fstop_").append(names[d].toLowerCase()).append("' src='/PAGE/Map/stop?rd=")
							.append(route.getJSONArray("runs").getString(d)).append("' style='width:100%'></iframe>\n");
				}
				html.append("<a href=\"").append(route.getString("timetable")).append("\" target=\"_blank\">時刻表下載</a>\n");
			}
			return html.append("</body></html>\n");
		}
		if (rest.equals("/PAGE/Map/run/getTimeData")) {
			JSONArray times = new JSONObject(read("server/traffic.sipa.gov.tw/runs.json")).optJSONArray(p.get("run_id"));
			return new JSONObject().put("time", times == null ? new JSONArray() : times);
		}
		return null;
	}

	// ---- route shapes, by route and direction ("*": all) ----

	private Object routeShape(Map<String, String> p) throws IOException {
		JSONObject directions = new JSONObject(read("server/backend/routeshape.json")).optJSONObject(p.get("routeid"));
		if (directions == null)
			return null;
		JSONArray shapes = new JSONArray();
		for (String direction : new java.util.TreeSet<String>(directions.keySet())) {
			if (p.getOrDefault("dir", "*").equals("*") || direction.equals(p.get("dir")) || direction.equals("*"))
				directions.getJSONArray(direction).forEach(shapes::put);
		}
		return shapes;
	}

	// ---- statements on the backend's tables (stubs/server/backend/<table>.json, rows of columns):
	// "<s> <column> from <table> where <column>='<value>'" gives {"result": [{"data": [column]}, {"data": [value]}, ...]} ----

	private Object statement(String statement) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<s> (\\w+) from (\\w+) where (\\w+)='((?:[^']|'')*)'").matcher(statement);
		if (!m.matches())
			return null;
		JSONArray rows = new JSONArray(read("server/backend/" + m.group(2) + ".json"));
		JSONArray result = new JSONArray().put(new JSONObject().put("data", new JSONArray().put(m.group(1))));
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.optString(m.group(3)).equals(m.group(4).replace("''", "'")))
				result.put(new JSONObject().put("data", new JSONArray().put(row.get(m.group(1)))));
		}
		return new JSONObject().put("result", result);
	}

	// ---- Taiwan railway live positions: reported now ----

	private Object trainLiveBoard(Map<String, String> p) throws IOException {
		JSONArray trains = new JSONArray(read("server/backend/" + p.get("type") + "/liveboard.json"));
		JSONArray board = new JSONArray();
		for (int i = 0; i < trains.length(); i++) {
			if (trains.getJSONObject(i).getString("TrainNo").equals(p.get("trainno")))
				board.put(trains.getJSONObject(i).put("UpdateTime", java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(8)).withNano(0).toString()));
		}
		return board;
	}

	// ---- Taiwan railway timetables: stubs/server/backend/<type>/timetable.json ----

	private ArrayList<JSONObject> runningTrains(Map<String, String> p) throws IOException {
		LocalDate date = LocalDate.parse(p.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
		JSONArray trains = new JSONArray(read("server/backend/" + p.getOrDefault("type", "tra") + "/timetable.json"));
		ArrayList<JSONObject> running = new ArrayList<JSONObject>();
		for (int i = 0; i < trains.length(); i++) {
			JSONObject train = trains.getJSONObject(i);
			if (train.getString("Days").charAt(date.getDayOfWeek().getValue() - 1) == '1')
				running.add(train);
		}
		return running;
	}

	private static JSONObject stop(JSONObject train, String stationId) {
		JSONArray stops = train.getJSONArray("Stops");
		for (int i = 0; i < stops.length(); i++) {
			if (stops.getJSONObject(i).getString("ID").equals(stationId))
				return stops.getJSONObject(i);
		}
		return null;
	}

	private Object stationSchedule(Map<String, String> p) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (JSONObject train : runningTrains(p)) {
			JSONObject stop = stop(train, p.get("station"));
			JSONArray stops = train.getJSONArray("Stops");
			if (stop != null)
				rows.add(new String[] { train.getString("TrainNo"), train.getString("TC"), stops.getJSONObject(0).getString("ID"),
						stops.getJSONObject(stops.length() - 1).getString("ID"), stop.getString("A"), stop.getString("D"), train.getString("Dir") });
		}
		rows.sort((a, b) -> a[5].compareTo(b[5]));
		return table(p, "TN,TC,St,Ed,A,D,Dir", rows, null);
	}

	private Object twoStationSchedule(Map<String, String> p) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		LinkedHashMap<String, String> notes = new LinkedHashMap<String, String>();
		for (JSONObject train : runningTrains(p)) {
			JSONObject from = stop(train, p.get("fromstation"));
			JSONObject to = stop(train, p.get("tostation"));
			if (from == null || to == null || from.getInt("S") >= to.getInt("S"))
				continue;
			JSONObject note = train.getJSONObject("Note");
			rows.add(new String[] { p.get("fromstation"), from.getString("D"), from.getString("A"), p.get("tostation"), to.getString("D"),
					to.getString("A"), train.getString("TrainNo"), train.getString("TC"), train.getString("Dir"), train.getString("Line"),
					template(notes, note.getString("Zh_tw")), template(notes, note.getString("En")) });
		}
		rows.sort((a, b) -> a[1].compareTo(b[1]));
		JSONObject splitSet = new JSONObject();
		notes.forEach((text, key) -> splitSet.put(key, text));
		if (isCsv(p))
			return table(p, "TWOSTATION,OS.D,OS.A,DS.SN,DS.D,DS.A,TN,TC,D,L,N.Zh_tw,N.En", rows, splitSet);
		JSONArray result = new JSONArray();
		for (String[] r : rows) {
			result.put(new JSONObject().put("OS", new JSONObject().put("SN", r[0]).put("D", r[1]).put("A", r[2]))
					.put("DS", new JSONObject().put("SN", r[3]).put("D", r[4]).put("A", r[5]))
					.put("DT", new JSONObject().put("TN", r[6]).put("TC", r[7]).put("D", r[8]).put("L", r[9])
							.put("N", new JSONObject().put("Zh_tw", r[10]).put("En", r[11]))));
		}
		return splitSet.isEmpty() ? result : result.put(splitSet);
	}

	// a repeated text is sent once, in the split set, and named "$<n>" in the rows
	private static String template(LinkedHashMap<String, String> splitSet, String text) {
		return "$" + splitSet.computeIfAbsent(text, t -> String.valueOf(splitSet.size()));
	}

	private Object trainSchedule(Map<String, String> p) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (JSONObject train : runningTrains(p)) {
			if (!train.getString("TrainNo").equals(p.get("trainid")))
				continue;
			JSONArray stops = train.getJSONArray("Stops");
			for (int i = 0; i < stops.length(); i++) {
				JSONObject stop = stops.getJSONObject(i);
				rows.add(new String[] { String.valueOf(stop.getInt("S")), stop.getString("ID"), stop.getString("A"), stop.getString("D") });
			}
		}
		return table(p, "S,SN,A,D", rows, null);
	}

	private Object trainSeats(Map<String, String> p) throws IOException {
		JSONArray result = new JSONArray();
		for (JSONObject train : runningTrains(p)) {
			JSONObject from = stop(train, p.get("startid"));
			JSONObject to = stop(train, p.get("endid"));
			if (from != null && to != null && from.getInt("S") < to.getInt("S"))
				result.put(new JSONObject().put("TrainNo", train.getString("TrainNo")).put("StartID", p.get("startid"))
						.put("EndID", p.get("endid")).put("Seats", train.getInt("Seats")));
		}
		return result;
	}

	private static boolean isCsv(Map<String, String> p) {
		return "csv".equals(p.get("newformat"));
	}

	// CSV (a header, the rows, then the split set) when asked for, else a JSON array
	private static Object table(Map<String, String> p, String header, ArrayList<String[]> rows, JSONObject splitSet) {
		String[] names = header.split(",");
		if (!isCsv(p)) {
			JSONArray result = new JSONArray();
			for (String[] r : rows) {
				JSONObject record = new JSONObject();
				for (int i = 0; i < names.length; i++)
					record.put(names[i], r[i]);
				result.put(record);
			}
			return result;
		}
		StringBuilder csv = new StringBuilder(header).append('\n');
		for (String[] r : rows)
			csv.append(String.join(",", r)).append('\n');
		if (splitSet != null && !splitSet.isEmpty())
			csv.append(splitSet).append('\n');
		return csv;
	}
}
