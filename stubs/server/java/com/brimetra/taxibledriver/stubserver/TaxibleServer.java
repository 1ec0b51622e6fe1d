/*
 * Stand-in for the product's own back end, which cannot be had: a small HTTP server for
 * TaxibleAPIClient on the JDK's com.sun.net.httpserver, with its state in memory, seeded from
 * stubs/server/seed.json (read relative to the working directory, the project root). It also answers
 * /maps/api/distancematrix/json in place of Google's Distance Matrix service, and has a passenger-side
 * entry (passenger/request, passenger/cancel), since passengers use another app.
 * Start: TaxibleServer.start(port) (0 = a free port), or main with the port as argument.
 */
package com.brimetra.taxibledriver.stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxibleServer {

	/**
	 * Statuses in which a journey occupies its driver: move() makes the driver busy on entering
	 * one and available on leaving for another. A held reservation ("accepted") is not among them,
	 * so holding reservations never makes a driver busy.
	 */
	private static final List<String> BUSY = Arrays.asList("assigned", "onway", "picked");
	/**
	 * Paths answer() serves with no driver logged in. For any other path, a missing cookie, an
	 * unknown session, or a session whose driver is gone fails with not_logged.
	 */
	private static final List<String> PUBLIC = Arrays.asList("login", "password/reset", "tickets/add", "driver/register",
			"delegations", "cities", "faqs", "news", "maps/api/distancematrix/json", "passenger/request", "passenger/cancel",
			"push/delete");
	/**
	 * Fields taken from the form by driver/register and driver/edit. A field that is not sent is
	 * left out on register and left unchanged on edit.
	 */
	private static final List<String> EDITABLE = Arrays.asList("license_number", "name", "surname", "phone", "email", "address",
			"postal_code", "locality", "province", "plate", "brand", "model", "prefix", "nif", "password");
	/**
	 * The only fields the driver call returns, so password, status, position and tokens never
	 * leave through it.
	 */
	private static final List<String> SHOWN = Arrays.asList("id", "license", "license_number", "nif", "name", "surname", "phone",
			"prefix", "email", "address", "postal_code", "locality", "province", "plate", "brand", "model", "photo",
			"currency_symbol", "radio_id", "features");

	/**
	 * Every date is kept as text in this pattern, whose strings sort in time order. That is why
	 * dates are compared with compareTo and sorted as plain strings.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The whole state: the arrays read from seed.json (drivers, journeys, tickets, cities,
	 * delegations, features, stops, news, faqs) are changed in place and never written back.
	 */
	private final JSONObject seed;
	/**
	 * Maps a session id to a driver id: login adds one, logout removes the caller's, and
	 * password/reset removes all of that driver's.
	 */
	private final Map<String, String> sessions = new HashMap<>();
	/**
	 * Photo name to PNG bytes; the name is also the path the photo is served on.
	 */
	private final Map<String, byte[]> photos = new HashMap<>();
	private final HttpServer http;
	/**
	 * Only grows, so each upload gets a new name: driver 3 uploading twice gets photos/3-1.png,
	 * then photos/3-2.png, and the first is dropped.
	 */
	private int photoCount;

	private TaxibleServer(int port) throws Exception {
		// A missing file makes start() throw before any port is taken.
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8));
		// Port 0 lets the system pick a free port, which getPort() reports, and backlog 0 means
		// the system default. Every path goes to exchange(), and serving begins before start()
		// returns.
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	public static TaxibleServer start(int port) throws Exception {
		return new TaxibleServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getPort());
	}

	/** A copy of the stored record of the driver with this email (password, status, lat/lon, positions, stop, tokens, features, online_features, photo), or null. */
	public synchronized JSONObject driver(String email) throws JSONException {
		// The copy is made through the JSON text, so it cannot change the server's state, and
		// later changes show only on a new call. It takes the same lock as answer(), so it never
		// sees a call half done.
		JSONObject d = find("drivers", "email", email);
		return d == null ? null : new JSONObject(d.toString());
	}

	/** A copy of the stored journey (status, invitations, driver, arrived, date_picked, distance, duration, price...), or null. */
	public synchronized JSONObject journey(String id) throws JSONException {
		JSONObject j = find("journeys", "id", id);
		return j == null ? null : new JSONObject(j.toString());
	}

	public synchronized JSONArray tickets() throws JSONException {
		return new JSONArray(seed.getJSONArray("tickets").toString());
	}

	/** Answers a call made without a session, as HTTP would (e.g. passenger/request). */
	public JSONObject request(String path, Map<String, String> params) {
		// No session is passed, so only PUBLIC paths succeed. The params are copied because
		// answer() edits prefix, and the Host makes photo links point here.
		return answer(path, new HashMap<>(params), new String[1], "localhost:" + getPort());
	}

	private void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		// The body is read after the query, so a key sent in both takes the body's value.
		form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		// The first TAXIBLE_SESSION in the header wins; [\w-] covers the letters, digits and
		// dashes of the UUIDs that login hands out.
		Matcher m = Pattern.compile("TAXIBLE_SESSION=([\\w-]+)").matcher(cookies == null ? "" : cookies);
		// A one-slot array lets route() hand back the id a login creates, and before keeps the old
		// one for comparison.
		String[] session = {m.find() ? m.group(1) : null};
		String before = session[0];
		String type = "application/json; charset=utf-8";
		byte[] body;
		// Photos are served outside answer(), so they need no session; an unknown name gives null
		// and so a 404.
		if (path.startsWith("photos/")) {
			synchronized (this) {
				body = photos.get(path);
			}
			type = "image/png";
		} else {
			body = answer(path, p, session, ex.getRequestHeaders().getFirst("Host")).toString().getBytes(UTF_8);
		}
		// A cookie is sent only when login made a new session. After logout the client's id no
		// longer maps to a driver, so its later calls fail with not_logged.
		if (session[0] != null && !session[0].equals(before)) ex.getResponseHeaders().add("Set-Cookie", "TAXIBLE_SESSION=" + session[0] + "; Path=/");
		ex.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static void form(String s, Map<String, String> p) {
		// Pairs are split on '&' and at the first '='; a pair with no '=' or an empty key is
		// skipped, and '+' decodes to a space. For example, "a=1&b=x%3Dy&c" gives a=1 and b=x=y.
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	/**
	 * Wraps each route in {"status":"ok","data":...} or {"status":"failed","response":key}. The
	 * whole call runs under the server's lock, so HTTP calls, request() and the test accessors
	 * never interleave.
	 */
	private synchronized JSONObject answer(String path, Map<String, String> p, String[] session, String host) {
		try {
			// Drops a literal '+', sent as %2B since a bare '+' already became a space, so "+34"
			// becomes "34".
			p.computeIfPresent("prefix", (k, v) -> v.replace("+", ""));
			String owner = sessions.get(session[0]);
			JSONObject me = owner == null ? null : find("drivers", "id", owner);
			// PUBLIC paths run with me null; every other route uses me unchecked.
			if (me == null && !PUBLIC.contains(path)) throw new Fail("not_logged");
			Object data = route(path, p, me, session, host);
			// A route that builds its own envelope (news, the distance matrix) is sent as is. A
			// null result leaves data out, because org.json drops a key put with null.
			if (data instanceof JSONObject && ((JSONObject) data).has("status")) return (JSONObject) data;
			return obj("status", "ok", "data", data);
		} catch (Fail f) {
			// The Fail message is the error key the client sees. Any other exception, such as a
			// missing number, is printed and reported as unable_to_connect.
			return obj("status", "failed", "response", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return obj("status", "failed", "response", "unable_to_connect");
		}
	}

	private Object route(String path, Map<String, String> p, JSONObject me, String[] session, String host) throws Exception {
		String id = p.get("id");
		switch (path) {
		// Session, account, sign-up
		case "login": {
			// Email is checked before password, and an unknown email is reported only once both
			// are present.
			JSONObject d = find("drivers", "email", need(p, "email", "email_missed"));
			need(p, "password", "password_missed");
			if (d == null) throw new Fail("user_not_found");
			if (!d.getString("password").equals(p.get("password"))) throw new Fail("password_wrong");
			session[0] = UUID.randomUUID().toString();
			sessions.put(session[0], d.getString("id"));
			return null;
		}
		case "logout":
			sessions.remove(session[0]);
			me.put("status", "not_available");
			return null;
		case "password/reset": {
			JSONObject d = find("drivers", "email", need(p, "email", "email_missed"));
			if (d == null) throw new Fail("email_unknown");
			// The new password is random and returned to nobody; the driver is set not_available
			// and all their sessions end.
			d.put("password", UUID.randomUUID().toString().substring(0, 8)).put("status", "not_available");
			sessions.values().removeIf(d.getString("id")::equals);
			return null;
		}
		case "tickets/add":
			seed.getJSONArray("tickets").put(obj("id", String.valueOf(all("tickets").size() + 1), "email", need(p, "email", "email_missed"),
					"title", need(p, "title", "title_missed"), "description", p.get("description"), "date", now(), "solved", false));
			return null;
		case "driver/register": {
			need(p, "email", "email_missed");
			need(p, "password", "password_missed");
			if (find("drivers", "email", p.get("email")) != null) throw new Fail("email_registered");
			if (find("drivers", "phone", p.get("phone")) != null) throw new Fail("phone_registered");
			JSONObject city = find("cities", "id", p.get("radio_id"));
			if (city == null) throw new Fail("delegation_not_found");
			// With two drivers stored, the new one gets id "3" and license "4713". No session is
			// opened.
			int n = all("drivers").size() + 1;
			JSONObject d = obj("id", String.valueOf(n), "license", String.valueOf(4710 + n), "photo", "", "features", new JSONObject(),
					"radio_id", city.getString("id"), "device", p.get("device"),
					"currency_symbol", find("delegations", "id", city.getString("delegation")).getString("currency_symbol"));
			for (String k : EDITABLE) d.put(k, p.get(k));
			seed.getJSONArray("drivers").put(d);
			return null;
		}
		case "delegations":
			return seed.getJSONArray("delegations");
		case "cities": {
			if (find("delegations", "id", p.get("delegation")) == null) throw new Fail("delegation_not_found");
			JSONArray out = new JSONArray();
			for (JSONObject c : all("cities")) if (c.getString("delegation").equals(p.get("delegation"))) out.put(c);
			return out;
		}
		// Push tokens
		case "push/add":
			if (p.get("token") != null) sub(me, "tokens").put(p.get("token"), true);
			return null;
		case "push/delete": { // the token names the device, so it goes even when the session has already closed
			JSONArray drivers = seed.getJSONArray("drivers");
			for (int i = 0; p.get("token") != null && i < drivers.length(); i++) sub(drivers.getJSONObject(i), "tokens").remove(p.get("token"));
			return null;
		}
		// Profile and features
		case "driver": {
			JSONObject view = new JSONObject();
			for (String k : SHOWN) view.put(k, me.opt(k));
			// The stored name becomes a link on the Host the client called; with no photo, the
			// field stays empty.
			if (me.optString("photo").length() > 0) view.put("photo", "http://" + host + "/" + me.getString("photo"));
			return obj("driver", view);
		}
		case "driver/edit": {
			JSONObject changes = new JSONObject();
			for (String k : EDITABLE) {
				String v = p.get(k);
				// Skipped: fields not sent, an empty password, and values equal to the current
				// ones. Resending an unchanged profile therefore ends in nothing_to_change, and a
				// driver never collides with their own email or phone.
				if (v == null || k.equals("password") && v.isEmpty() || v.equals(me.optString(k))) continue;
				if ((k.equals("email") || k.equals("phone")) && find("drivers", k, v) != null) throw new Fail(k + "_registered");
				changes.put(k, v);
			}
			if (changes.length() == 0) throw new Fail("nothing_to_change");
			// Changes are applied only after every check passes, so a failure leaves the record
			// untouched.
			for (String k : keys(changes)) me.put(k, changes.get(k));
			return null;
		}
		case "driver/features": {
			JSONObject features = ids(p.get("features"));
			// Compared as sets of ids, so "3,7" against a stored "7, 3" fails with
			// nothing_to_change.
			if (keys(features).equals(keys(sub(me, "features")))) throw new Fail("nothing_to_change");
			me.put("features", features);
			return null;
		}
		case "driver/online_features":
			// Replaced without comparison; passenger/request matches rides now against this set.
			me.put("online_features", ids(p.get("features")));
			return null;
		case "radio/features":
			if (find("cities", "id", p.get("radio")) == null) throw new Fail("delegation_not_found");
			return obj("features", seed.getJSONArray("features"));
		case "driver/photo": {
			byte[] png;
			try {
				png = Base64.getDecoder().decode(need(p, "photo", "upload_photo_failed"));
			} catch (IllegalArgumentException e) {
				throw new Fail("upload_photo_failed");
			}
			photos.remove(me.optString("photo"));
			String name = "photos/" + me.getString("id") + "-" + (++photoCount) + ".png";
			photos.put(name, png);
			me.put("photo", name);
			return null;
		}
		// Availability and position
		case "driver/activate":
			// A missing or bad lat or lon ends as unable_to_connect. Each activation gives a new
			// connection id, and a busy driver stays busy.
			me.put("lat", Double.parseDouble(p.get("lat"))).put("lon", Double.parseDouble(p.get("lon")))
					.put("connection", UUID.randomUUID().toString()).put("status", "busy".equals(me.optString("status")) ? "busy" : "available");
			for (JSONObject j : all("journeys")) {
				// Offers every open reservation to this driver as pending, but optString keeps an
				// entry already there, so a taken or declined one stays as it is.
				if (j.getString("status").equals("reserved")) invitations(j).put(key(me), invitations(j).optString(key(me), "pending"));
			}
			return obj("connection", me.getString("connection"));
		case "driver/deactivate":
			me.put("status", "not_available");
			return null;
		case "driver/position": {
			double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
			me.put("lat", lat).put("lon", lon);
			if (!me.has("positions")) me.put("positions", new JSONArray());
			me.getJSONArray("positions").put(obj("lat", lat, "lon", lon));
			return null;
		}
		case "driver/listen": {
			JSONObject invitations = new JSONObject(), reservations = new JSONObject();
			for (JSONObject j : all("journeys")) {
				String status = j.getString("status"), mine = invitations(j).optString(key(me));
				// invitations lists rides now still pending where this driver's entry is pending.
				// reservations lists open ones offered to him and accepted ones he holds, each
				// mapped to its status.
				if (!j.optBoolean("reservation") && status.equals("pending") && mine.equals("pending")) invitations.put(j.getString("id"), mine);
				if (j.optBoolean("reservation") && (status.equals("reserved") && mine.equals("pending") || status.equals("accepted") && isMine(j, me)))
					reservations.put(j.getString("id"), status);
			}
			return obj("driver", obj("status", me.optString("status", "not_available"), "connection", me.optString("connection")),
					"invitations", invitations, "reservations", reservations);
		}
		// Journeys and reservations
		case "journeys/pending": {
			List<JSONObject> list = all("journeys");
			list.sort(Comparator.comparing(j -> j.optString("date_depart")));
			JSONArray out = new JSONArray();
			for (JSONObject j : list) {
				String status = j.getString("status");
				// && binds tighter than ||, so this lists running or accepted journeys he holds,
				// plus open reservations offered to him. Pending rides now appear only through
				// driver/listen.
				if (isMine(j, me) && (BUSY.contains(status) || status.equals("accepted"))
						|| status.equals("reserved") && invitations(j).optString(key(me)).equals("pending")) out.put(journeyView(j));
			}
			return obj("journeys", out);
		}
		case "journey":
			// visible() accepts a driver who holds the journey or has any invitation entry in it,
			// even a declined or taken one.
			return obj("journey", journeyView(visible(id, me)));
		case "journey/listen": {
			JSONObject j = journeyView(visible(id, me));
			return obj("journey", obj("status", j.get("status"), "invitations", j.get("invitations"), "initiate", j.opt("initiate")));
		}
		case "journey/invitation/remove":
			invitations(visible(id, me)).remove(key(me));
			return null;
		case "journey/initiate/remove":
			visible(id, me).put("initiate_removed", true);
			return null;
		case "journey/accept":
		case "reservation/accept": {
			JSONObject j = visible(id, me);
			// journey/accept needs a pending ride now and reservation/accept an open reservation.
			// The failure key tells whether a driver already holds it.
			boolean now = path.startsWith("journey");
			if (!j.getString("status").equals(now ? "pending" : "reserved")) throw new Fail(j.has("driver") ? "journey_already_accepted" : "journey_not_pending");
			if (!invitations(j).optString(key(me)).equals("pending")) throw new Fail("journey_not_visible");
			// Only a ride now is refused while busy; a busy driver may still take a reservation.
			if (now && "busy".equals(me.optString("status"))) throw new Fail("concurrent_journeys");
			j.put("driver", me.getString("license"));
			// Every pending entry, his own included, becomes taken, and move() then overwrites his
			// with the new status, so this order matters.
			for (String k : keys(invitations(j))) if (invitations(j).getString(k).equals("pending")) invitations(j).put(k, "taken");
			move(j, now ? "assigned" : "accepted");
			return null;
		}
		case "journey/decline": {
			JSONObject j = visible(id, me);
			if (!j.getString("status").equals("pending")) throw new Fail("journey_not_pending");
			invitations(j).put(key(me), "declined");
			return null;
		}
		case "journey/arrived":
			mine(id, me, "journey_not_pending", "assigned", "onway").put("arrived", now());
			return null;
		case "journey/picked":
			move(mine(id, me, "journey_not_pending", "assigned", "onway").put("date_picked", now()), "picked");
			return null;
		case "journey/cancel":
			move(mine(id, me, "journey_not_pending", "assigned", "onway", "picked"), "canceled");
			return null;
		case "journey/complete": {
			JSONObject j = mine(id, me, "journey_not_pending", "picked");
			double distance, duration, price;
			// A missing field throws NullPointerException and text throws NumberFormatException,
			// and both are caught. Nothing is stored until all three parse, and a duration of 12.6
			// is stored as 13.
			try {
				distance = Double.parseDouble(p.get("distance"));
				duration = Double.parseDouble(p.get("duration"));
				price = Double.parseDouble(p.get("price"));
			} catch (RuntimeException e) {
				throw new Fail("not_valid_amount");
			}
			j.put("distance", distance).put("duration", Math.round(duration)).put("price", price).put("date_completed", now());
			move(j, "completed");
			return null;
		}
		case "reservation/start": {
			JSONObject j = mine(id, me, "reservation_not_accepted", "accepted");
			// Starting is allowed from one hour (3600000 ms) before date_depart, read in the
			// server's time zone: departing at 10:00, from 09:00.
			if (System.currentTimeMillis() < format.parse(j.getString("date_depart")).getTime() - 3600000L) throw new Fail("reservation_too_early");
			if ("busy".equals(me.optString("status"))) throw new Fail("concurrent_journeys");
			// onway is a busy status, so move() makes the driver busy and sets his entry to onway.
			move(j, "onway");
			return null;
		}
		case "reservation/release": {
			// Puts the reservation back on offer: the driver is cleared and every entry is pending
			// again, declined and taken ones too. The status is set without move(), so the
			// driver's status is left unchanged.
			JSONObject j = mine(id, me, "reservation_not_accepted", "accepted");
			j.remove("driver");
			j.remove("initiate_removed");
			for (String k : keys(invitations(j))) invitations(j).put(k, "pending");
			j.put("status", "reserved");
			return null;
		}
		// Stops
		case "stops": {
			JSONArray out = new JSONArray();
			for (JSONObject s : all("stops")) if (s.getString("radio").equals(p.get("radio"))) out.put(s);
			return obj("stops_list", out);
		}
		case "stops/join":
			// Any id is stored, with no check that the stop exists or where the driver is.
			me.put("stop", id);
			return null;
		case "stops/leave":
			// Clears the stop only when the id is the one held, so leaving another stop changes
			// nothing.
			if (me.optString("stop").equals(id)) me.remove("stop");
			return null;
		// History
		case "history": {
			Set<String> months = new TreeSet<>(Comparator.reverseOrder());
			// Months as "yyyy-MM", deduplicated and newest first; "-03" then parses to month 3.
			for (JSONObject j : completed(me)) months.add(j.getString("date_depart").substring(0, 7));
			JSONArray out = new JSONArray();
			for (String m : months) out.put(obj("year", Integer.parseInt(m.substring(0, 4)), "month", Integer.parseInt(m.substring(5))));
			return out;
		}
		case "history/month": {
			// Pads the month, so month 3 matches departures whose date has "-03".
			String month = String.format("%s-%02d", p.get("year"), Integer.parseInt(p.get("month")));
			JSONArray out = new JSONArray();
			for (JSONObject j : completed(me)) {
				if (!j.getString("date_depart").startsWith(month)) continue;
				JSONObject user = j.getJSONObject("user");
				out.put(obj("origin", j.getJSONObject("origin").getString("address"), "distance", j.getDouble("distance"),
						"date_depart", j.getString("date_depart"), "duration", j.getInt("duration"),
						"passenger", user.getString("name") + " " + user.getString("surname"), "phone", user.getString("phone"),
						"price", j.getDouble("price")));
			}
			return out;
		}
		// Help, tickets, news
		case "faqs":
			return obj("sections", seed.getJSONArray("faqs"));
		case "tickets": {
			JSONArray out = new JSONArray();
			for (JSONObject t : all("tickets")) {
				// Matched by the driver's current email, so tickets sent before an email change no
				// longer show.
				if (t.getString("email").equals(me.getString("email"))) out.put(obj("id", t.get("id"), "title", t.get("title"), "solved", t.getBoolean("solved")));
			}
			return obj("tickets", out);
		}
		case "tickets/notifications": {
			int unread = 0;
			for (JSONObject t : all("tickets")) if (t.getString("email").equals(me.getString("email")) && t.has("answer") && !t.optBoolean("read")) unread++;
			return String.valueOf(unread);
		}
		case "news": {
			// Every date is greater than the default "", so with no since all news count. mark
			// ends as the newest of since and every news date.
			String since = p.getOrDefault("since", ""), mark = since;
			List<JSONObject> news = all("news");
			news.sort(Comparator.comparing((JSONObject n) -> n.optString("date")).reversed());
			int count = 0;
			for (JSONObject n : news) {
				String date = n.getString("date");
				if (date.compareTo(since) > 0) count++;
				if (date.compareTo(mark) > 0) mark = date;
			}
			return obj("status", "ok", "nuevas", count, "data", obj("news", new JSONArray(news), "mark", mark));
		}
		// Google's Distance Matrix, same shape: haversine metres, and seconds at 30 km/h
		case "maps/api/distancematrix/json": {
			String[] o = p.get("origins").split(","), d = p.get("destinations").split(",");
			double lat1 = Math.toRadians(Double.parseDouble(o[0])), lat2 = Math.toRadians(Double.parseDouble(d[0]));
			double dLon = Math.toRadians(Double.parseDouble(d[1]) - Double.parseDouble(o[1]));
			double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
			// Duration in seconds is metres / 8.33, since 8.33 m/s is 30 km/h: 400 m gives 48 s.
			return obj("status", "OK", "rows", new JSONArray().put(obj("elements", new JSONArray().put(
					obj("status", "OK", "distance", obj("value", metres), "duration", obj("value", Math.round(metres / 8.33)))))));
		}
		// Passenger side: a ride now (offered to available drivers having the features) or a reservation at "date" (to active drivers)
		case "passenger/request": {
			String date = p.get("date");
			boolean reservation = date != null && !date.isEmpty();
			// Parsed only to check it; a malformed date ends as unable_to_connect.
			if (reservation) format.parse(date);
			JSONObject wanted = ids(p.get("features"));
			JSONArray features = new JSONArray();
			// Only ids found among the seeded features are copied to the journey, yet drivers are
			// matched against every wanted id.
			for (JSONObject f : all("features")) if (wanted.has(f.getString("id"))) features.put(f);
			String enterprise = p.get("enterprise");
			JSONObject j = obj("id", String.valueOf(all("journeys").size() + 1), "status", reservation ? "reserved" : "pending",
					"reservation", reservation, "date_depart", reservation ? date : now(),
					"origin", obj("address", p.getOrDefault("address", ""), "locality", p.getOrDefault("locality", ""),
							"lat", Double.parseDouble(p.get("lat")), "lon", Double.parseDouble(p.get("lon"))),
					"user", obj("name", p.getOrDefault("name", ""), "surname", p.getOrDefault("surname", ""), "phone", p.getOrDefault("phone", "")),
					"corporate", enterprise != null, "enterprise", enterprise == null ? null : obj("name", enterprise),
					"passengers", p.getOrDefault("passengers", "1"), "features", features, "indications", p.getOrDefault("indications", ""),
					"invitations", new JSONObject());
			for (JSONObject d : all("drivers")) {
				String status = d.optString("status");
				if (reservation ? status.equals("available") || status.equals("busy")
						: status.equals("available") && keys(sub(d, "online_features")).containsAll(keys(wanted))) invitations(j).put(key(d), "pending");
			}
			// A ride now with nobody to offer it to fails and is not stored. A reservation is
			// stored anyway, and drivers who activate later are added to it.
			if (!reservation && invitations(j).length() == 0) throw new Fail("no_active_drivers");
			seed.getJSONArray("journeys").put(j);
			return obj("id", j.getString("id"));
		}
		case "passenger/cancel": {
			JSONObject j = get(id);
			// The passenger may cancel until pickup; a driver who was busy with the journey is
			// freed by move().
			if (Arrays.asList("picked", "completed", "canceled").contains(j.getString("status"))) throw new Fail("journey_not_pending");
			move(j, "canceled");
			return null;
		}
		default:
			throw new Fail("unable_to_connect");
		}
	}

	/** Moves a journey on; its driver's invitation follows the status, and the driver is busy while it runs. */
	private void move(JSONObject j, String status) throws JSONException {
		boolean wasBusy = BUSY.contains(j.getString("status"));
		j.put("status", status);
		// With no driver, optString gives null and find() matches nothing, so only the journey's
		// status changes.
		JSONObject d = find("drivers", "license", j.optString("driver", null));
		if (d == null) return;
		if (BUSY.contains(status) || status.equals("accepted")) invitations(j).put(key(d), status);
		if (BUSY.contains(status)) d.put("status", "busy");
		else if (wasBusy && d.optString("status").equals("busy")) d.put("status", "available");
	}

	private JSONObject journeyView(JSONObject j) throws Exception {
		JSONObject view = new JSONObject(j.toString()).put("date_local", now());
		// initiate is offered for a held reservation from 15 minutes (900000 ms) before departure
		// until journey/initiate/remove: departing at 10:00, from 09:45.
		if (j.getString("status").equals("accepted") && !j.optBoolean("initiate_removed")
				&& System.currentTimeMillis() >= format.parse(j.getString("date_depart")).getTime() - 900000L) view.put("initiate", true);
		return view;
	}

	private JSONObject get(String id) throws JSONException {
		JSONObject j = find("journeys", "id", id);
		if (j == null) throw new Fail("journey_not_found");
		return j;
	}

	private JSONObject visible(String id, JSONObject me) throws JSONException {
		JSONObject j = get(id);
		if (!isMine(j, me) && !invitations(j).has(key(me))) throw new Fail("journey_not_visible");
		return j;
	}

	private JSONObject mine(String id, JSONObject me, String wrongStatus, String... statuses) throws JSONException {
		JSONObject j = get(id);
		// The holder is checked before the status, so another driver's journey gives
		// journey_not_visible whatever its status.
		if (!isMine(j, me)) throw new Fail("journey_not_visible");
		if (!Arrays.asList(statuses).contains(j.getString("status"))) throw new Fail(wrongStatus);
		return j;
	}

	private List<JSONObject> completed(JSONObject me) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject j : all("journeys")) if (isMine(j, me) && j.getString("status").equals("completed")) list.add(j);
		list.sort(Comparator.comparing(j -> j.optString("date_depart")));
		return list;
	}

	private static boolean isMine(JSONObject j, JSONObject me) throws JSONException {
		// A journey names its driver by license, not by id.
		return me.getString("license").equals(j.optString("driver"));
	}

	private static String key(JSONObject driver) throws JSONException {
		// license 4713 gives the invitation key "l4713".
		return "l" + driver.getString("license");
	}

	private static JSONObject invitations(JSONObject j) throws JSONException {
		return sub(j, "invitations");
	}

	private static JSONObject sub(JSONObject o, String key) throws JSONException {
		// Creates the sub-object when it is absent or not an object, so writes through the result
		// land in the stored record.
		if (o.optJSONObject(key) == null) o.put(key, new JSONObject());
		return o.getJSONObject(key);
	}

	private List<JSONObject> all(String name) throws JSONException {
		JSONArray array = seed.getJSONArray(name);
		List<JSONObject> list = new ArrayList<>();
		// Returns the live objects, so changes through the list change seed.
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}

	private JSONObject find(String name, String key, String value) throws JSONException {
		// A record lacking the key reads as "", so a search for "" matches it; null never matches.
		for (JSONObject o : all(name)) if (o.optString(key).equals(value)) return o;
		return null;
	}

	/** "3, 7" as {"3":true,"7":true}. */
	private static JSONObject ids(String list) throws JSONException {
		JSONObject ids = new JSONObject();
		if (list != null) for (String id : list.split(",")) if (!id.trim().isEmpty()) ids.put(id.trim(), true);
		return ids;
	}

	private static Set<String> keys(JSONObject o) {
		Set<String> keys = new HashSet<>();
		o.keys().forEachRemaining(keys::add);
		return keys;
	}

	private static String need(Map<String, String> p, String key, String missing) {
		String v = p.get(key);
		// A blank value counts as missing, and the value comes back untrimmed.
		if (v == null || v.trim().isEmpty()) throw new Fail(missing);
		return v;
	}

	private String now() {
		return format.format(new Date());
	}

	private static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			// A put that org.json refuses, such as a NaN number, ends as unable_to_connect through
			// answer().
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static class Fail extends RuntimeException {
		Fail(String key) {
			super(key);
		}
	}
}
