/*
 * Stand-in for the food data service that SyncTask posts to (its built-in address is
 * https://www.sync-service.example/foodbank_tool/fbdb_json.php), written for this project from
 * SyncTask's code. POST <url> with the form field `version` answers a JSON array of the food rows
 * whose version is greater than the one sent, each row with the columns SyncTask.updateData reads
 * plus `photo_record`, `photo_search` and `photo_bookmark` URLs, which this server also serves
 * (GET /photos/<id>_<record|search|bookmark>.png).
 * Data: the app's seed foods (src/main/assets/seed_foods.json, version 21) plus the newer rows in
 * stubs/services/food_updates.json; a row without its own `version` takes its file's version.
 */
package co.galveren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FoodDataStub {

    private static final Pattern PHOTO = Pattern.compile("/photos/(\\d+)_(record|search|bookmark)\\.png");

    /** Food rows by id (as text), seed rows first, a newer row replacing an older one with its id. */
    private final Map<String, Map<String, Object>> mFoods = new LinkedHashMap<>();
    private final byte[] mPhoto;
    private HttpServer mServer;

    public FoodDataStub(Path seedFile, Path updatesFile, Path photoFile) throws IOException {
        load(seedFile);
        load(updatesFile);
        mPhoto = Files.readAllBytes(photoFile);
    }

    private void load(Path file) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
            Object fileVersion = data.opt("version");
            JSONArray foods = data.getJSONArray("foods");
            for (int i = 0; i < foods.length(); i++) {
                JSONObject food = foods.getJSONObject(i);
                Map<String, Object> row = new LinkedHashMap<>();
                for (Iterator<String> keys = food.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    row.put(key, food.get(key));
                }
                if (!row.containsKey("version")) row.put("version", fileVersion);
                mFoods.put(text(row.get("id")), row);
            }
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** The food rows by id, as the API stand-in's analysis reads them. */
    public Map<String, Map<String, Object>> foods() {
        return Collections.unmodifiableMap(mFoods);
    }

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/foods", this::handleFoods);
        mServer.createContext("/photos/", this::handlePhoto);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The address SyncTask posts to (system property foodbank.sync.url). */
    public String url() {
        return base() + "/foods";
    }

    private void handleFoods(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                Http.sendText(exchange, 405, "POST a form with the field version");
                return;
            }
            int version;
            try {
                version = Integer.parseInt(Http.readForm(exchange).getOrDefault("version", "").trim());
            } catch (NumberFormatException e) {
                Http.sendText(exchange, 400, "version must be a whole number");
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> food : mFoods.values()) {
                if (number(food.get("version")) <= version) continue;
                Map<String, Object> row = new LinkedHashMap<>(food);
                String id = text(food.get("id"));
                row.put("photo_record", base() + "/photos/" + id + "_record.png");
                row.put("photo_search", base() + "/photos/" + id + "_search.png");
                row.put("photo_bookmark", base() + "/photos/" + id + "_bookmark.png");
                rows.add(row);
            }
            Http.sendJson(exchange, 200, rows);
        } finally {
            exchange.close();
        }
    }

    private void handlePhoto(HttpExchange exchange) throws IOException {
        try {
            Matcher m = PHOTO.matcher(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !m.matches() || !mFoods.containsKey(m.group(1))) {
                Http.sendText(exchange, 404, "no such photo");
                return;
            }
            Http.send(exchange, 200, "image/png", mPhoto);
        } finally {
            exchange.close();
        }
    }

    static String text(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return value.toString();
    }

    /** A number from a JSON number or numeric text; anything else counts as 0. */
    static double number(Object value) {
        try {
            return Double.parseDouble(text(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
