/*
 * Stand-in for the servers the app talks to, which cannot be reached here: the restaurant's web
 * services (ws.tablefeed.example:8080/WS<Service>), the push app server
 * (ws.orderapp.example:8080/register), the picture host (web01.menuhost.example) and Google's
 * Geocoding web service (maps.googleapis.com/maps/api/geocode/json). stubs/hosts points those
 * names at this machine. Answers are computed from stubs/data/standin.json and the request, in the
 * app's protocol: form field <Name>Request = MainUtils.encrypt(JSON), answer = MainUtils.encrypt(JSON).
 */
package com.caldetro.krungsiam.standin;

import com.caldetro.krungsiam.util.MainUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements HttpHandler {

	private static final String[] DB_TABLES = { "MenuObjs", "MenuItemObjs", "OptionGroupObjs",
			"OptionObjs", "PriceObjs", "BusinessHoursObjs", "ChargesObjs", "SettingsObjs" };
	private static HttpServer services, web;
	private static JSONObject data;
	private static final List<String> devices = new ArrayList<String>();
	private static final List<JSONObject> orders = new ArrayList<JSONObject>();

	/** Starts both ports once with fresh data and state; later calls do nothing until stop(). */
	public static synchronized void start() throws IOException {
		if (services != null)
			return;
		System.setProperty("java.awt.headless", "true");
		try {
			JSONObject raw = new JSONObject(new String(Files.readAllBytes(
					Paths.get("stubs", "data", "standin.json")), StandardCharsets.UTF_8));
			data = new JSONObject();
			for (Iterator<String> it = raw.keys(); it.hasNext();) {
				String key = it.next();
				JSONObject table = raw.optJSONObject(key);
				data.put(key, table != null && table.has("rows") ? rows(table, raw.getInt("restaurant")) : raw.get(key));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		devices.clear();
		orders.clear();
		services = serve(8080);
		web = serve(80);
	}

	public static synchronized void stop() {
		if (services != null) {
			services.stop(0);
			web.stop(0);
			services = null;
		}
	}

	/** The live data (tables as arrays of row objects); tests may change it. */
	public static JSONObject data() {
		return data;
	}

	public static synchronized int remaining(int couponId) throws JSONException {
		return find("coupons", "CouponID", couponId).getInt("Remaining");
	}

	/** GCM ids sent to "register". */
	public static synchronized List<String> devices() {
		return new ArrayList<String>(devices);
	}

	/** Paid orders as their requests, each with its "OrderNo". */
	public static synchronized List<JSONObject> orders() {
		return new ArrayList<JSONObject>(orders);
	}

	private static HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInServer());
		server.start();
		return server;
	}

	/** {cols, rows, fixed} in the data file -> one object per row, with the restaurant id. */
	private static JSONArray rows(JSONObject table, int restaurant) throws JSONException {
		JSONArray cols = table.getJSONArray("cols"), rows = table.getJSONArray("rows"), list = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = new JSONObject(table.optJSONObject("fixed") == null ? "{}" : table.getJSONObject("fixed").toString());
			row.put("i_restaurant_id", restaurant);
			for (int c = 0; c < cols.length(); c++)
				row.put(cols.getString(c), rows.getJSONArray(i).get(c));
			list.put(row);
		}
		return list;
	}

	private static JSONObject find(String table, String key, Object value) throws JSONException {
		JSONArray rows = data.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
			if (String.valueOf(rows.getJSONObject(i).opt(key)).equals(String.valueOf(value)))
				return rows.getJSONObject(i);
		return null;
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "text/plain";
		byte[] body = null;
		int status = HttpURLConnection.HTTP_OK;
		try {
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (StandInServer.class) {
				if (path.startsWith("/WS")) {
					JSONObject request = new JSONObject();
					for (Map.Entry<String, String> field : form(text).entrySet())
						if (field.getKey().endsWith("Request"))
							request = new JSONObject(MainUtils.decrypt(field.getValue()));
					JSONObject answer = service(path.substring(3), request);
					body = answer == null ? null : MainUtils.encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/register")) {
					String regId = form(text).get("regId");
					if (regId != null && !devices.contains(regId))
						devices.add(regId);
					body = regId == null ? null : new byte[0];
				} else if (path.equals("/maps/api/geocode/json")) {
					String query = ex.getRequestURI().getRawQuery();
					// Only the address parameter is read. Google's Geocoding service also requires
					// a key parameter and refuses requests without a valid one; this stub ignores
					// key and every other parameter.
					body = geocode(form(query == null ? "" : query).get("address")).toString().getBytes(StandardCharsets.UTF_8);
					type = "application/json";
				} else {
					body = picture(path);
					type = "image/jpeg";
				}
			}
			if (body == null) {
				status = HttpURLConnection.HTTP_NOT_FOUND;
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", status == HttpURLConnection.HTTP_OK ? type : "text/plain");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject service(String name, JSONObject req) throws JSONException {
		JSONObject answer = new JSONObject();
		boolean ours = req.optInt("i_restaurant_id") == data.getInt("restaurant");
		String today = LocalDate.now().toString();
		switch (name) {
		case "DBUpdate":
			String version = find("SettingsObjs", "settings_name", "DATABASE_VERSION").getString("settings_value");
			boolean older = ours && req.optString("DBRequestVersion").compareTo(version) < 0;
			answer.put("Result", older ? 1 : 0);
			if (older) {
				for (String table : DB_TABLES)
					answer.put(table, data.get(table));
				answer.put("DBVersion", version);
			}
			return answer;
		case "Tweet":
			JSONObject note = data.getJSONObject("notification");
			boolean showing = ours && today.compareTo(note.getString("end")) <= 0;
			return answer.put("i_restaurant_id", req.optString("i_restaurant_id"))
					.put("s_notification", showing ? note.getString("text") : "")
					.put("d_endDate", note.getString("end"));
		case "Hour":
			return answer.put("HourObjs", ours ? data.get("HourObjs") : new JSONArray());
		case "Login":
			JSONObject user = find("users", "UniqueID", req.optString("UniqueID"));
			boolean ok = ours && user != null && user.getString("Password").equals(req.optString("Password"));
			return answer.put("Result", ok).put("LoginMessage", ok ? "Login successful" : "Incorrect ID or password");
		case "Coupon":
			return answer.put("CouponObjs", ours ? valid("coupons", today) : new JSONArray());
		case "Gift":
			return answer.put("GiftObjs", ours ? valid("gifts", today) : new JSONArray());
		case "Redeem":
			return redeem(answer, "coupons", "coupon", req.optInt("CouponID"), req, today);
		case "GiftRedeem":
			return redeem(answer, "gifts", "gift certificate", req.optInt("GiftID"), req, today);
		case "Payment":
			return payment(answer, req, ours);
		}
		return null;
	}

	/** -1 before its begin date, 0 valid today, 1 ended. */
	private static int when(JSONObject offer, String today) throws JSONException {
		return today.compareTo(offer.getString("EffBegDate").substring(0, 10)) < 0 ? -1
				: today.compareTo(offer.getString("EffEndDate").substring(0, 10)) > 0 ? 1 : 0;
	}

	/** A coupon without IsLimited (a gift) counts as limited. */
	private static boolean usedUp(JSONObject offer) throws JSONException {
		return offer.optBoolean("IsLimited", true) && offer.getInt("Remaining") <= 0;
	}

	private static JSONArray valid(String table, String today) throws JSONException {
		JSONArray all = data.getJSONArray(table), list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject offer = new JSONObject(all.getJSONObject(i).toString());
			if (when(offer, today) == 0 && !usedUp(offer)) {
				offer.remove("Password");
				offer.put("CouponPath", "http://web01.menuhost.example/" + table + "/" + offer.getInt("CouponID") + ".jpg");
				list.put(offer);
			}
		}
		return list;
	}

	private static JSONObject redeem(JSONObject answer, String table, String label, int id, JSONObject req,
			String today) throws JSONException {
		JSONObject offer = find(table, "CouponID", id);
		String orderNo = req.optString("OrderNo"), message = null;
		boolean inApp = false;
		// "In App": the coupon chosen for an order this server was paid for.
		for (JSONObject order : orders)
			inApp |= "In App".equals(req.optString("RedeemCode")) && orderNo.equals(order.getString("OrderNo"));
		if (offer == null)
			message = "Unknown " + label;
		else if (when(offer, today) < 0)
			message = "This " + label + " is not valid yet";
		else if (when(offer, today) > 0)
			message = "This " + label + " has expired";
		else if (usedUp(offer))
			message = "This " + label + " has been fully redeemed";
		else if (!inApp && !offer.getString("Password").equals(req.optString("RedeemCode")))
			message = "Incorrect redeem code";
		if (message == null && offer.optBoolean("IsLimited", true))
			offer.put("Remaining", offer.getInt("Remaining") - 1);
		return answer.put("Result", message == null).put("RedeemMessage", message == null ? "Redeemed successfully" : message);
	}

	private static JSONObject payment(JSONObject answer, JSONObject req, boolean ours) throws JSONException {
		String card = req.optString("CardNo").replaceAll("\\D", ""), orderNo = "";
		int status = !ours ? 3 : !checkDigit(card) ? 2 : expired(req.optString("ExpDate").replaceAll("\\D", "")) ? 1 : 0;
		if (status == 0) {
			String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
			int n = 1;
			for (JSONObject order : orders)
				if (order.getString("OrderNo").startsWith(day + "-"))
					n++;
			orderNo = String.format("%s-%s-%03d", day, req.optString("i_restaurant_id"), n);
			orders.add(req.put("OrderNo", orderNo));
		}
		return answer.put("OrderNo", orderNo).put("ReceiptPath", "").put("Status", status);
	}

	/** Luhn check digit. */
	private static boolean checkDigit(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1 && (d *= 2) > 9)
				d -= 9;
			sum += d;
		}
		return number.length() >= 12 && sum % 10 == 0;
	}

	/** MMYY or MMYYYY; true when that month is over or the text is no date. */
	private static boolean expired(String mmyy) {
		try {
			int year = Integer.parseInt(mmyy.substring(2));
			return YearMonth.of(year < 100 ? 2000 + year : year, Integer.parseInt(mmyy.substring(0, 2)))
					.isBefore(YearMonth.now());
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Google's answer shape; the place is found by the address's (last) five-digit zip code. */
	private static JSONObject geocode(String address) throws JSONException {
		// Unlike Google's Geocoding service, which parses the whole address and can return several
		// results down to street level, this stub matches only the last standalone five-digit
		// number against the zip column of the addresses table. For example, "12 Main St,
		// Springfield 62704" is looked up as 62704, while "627041" contains no match because of
		// the word boundaries. An address with no such number, or with an unlisted zip, gets
		// ZERO_RESULTS. A match gives exactly one result, typed postal_code, with location_type
		// APPROXIMATE.
		Matcher m = Pattern.compile("\\b\\d{5}\\b").matcher(address == null ? "" : address);
		String zip = null;
		while (m.find())
			zip = m.group();
		JSONObject place = zip == null ? null : find("addresses", "zip", zip);
		JSONArray results = new JSONArray();
		if (place != null) {
			JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
			results.put(new JSONObject().put("formatted_address", place.getString("formatted_address"))
					.put("address_components", new JSONArray().put(new JSONObject().put("long_name", zip)
							.put("short_name", zip).put("types", new JSONArray().put("postal_code"))))
					.put("geometry", new JSONObject().put("location", location).put("location_type", "APPROXIMATE"))
					.put("types", new JSONArray().put("postal_code")));
		}
		return new JSONObject().put("results", results).put("status", place != null ? "OK" : "ZERO_RESULTS");
	}

	/** /menu/<file>, /menuthumbnail/<file> of an item that has that picture, /coupons|gifts/<id>.jpg. */
	private static byte[] picture(String path) throws JSONException, IOException {
		String[] part = path.split("/");
		if (part.length != 3 || part[2].isEmpty())
			return null;
		int width = 320, height = 240;
		boolean known;
		if (part[1].equals("menu") || part[1].equals("menuthumbnail")) {
			known = find("MenuItemObjs", part[1].equals("menu") ? "c_item_image" : "c_item_image_thumbnail", part[2]) != null;
			if (part[1].equals("menuthumbnail"))
				width = height = 80;
		} else {
			known = (part[1].equals("coupons") || part[1].equals("gifts")) && part[2].matches("\\d+\\.jpg")
					&& find(part[1], "CouponID", part[2].substring(0, part[2].length() - 4)) != null;
			height = 160;
		}
		if (!known)
			return null;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, path.hashCode() & 0xFFFFFF);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
