/*
 * Stand-in for the app's API server, the one OnCallService posts to, written for this project from
 * the app's callers (SecondScene, LoginScene, Section2/3/4/7Fragment). Each request is a UTF-8 form
 * with the field `action` plus the action's fields; each answer is
 * {"valid": true|false, "result": <object or array>, "message": "<text>"}.
 *
 * Users come from a data file (stubs/services/users.txt: name, password, gender per line; the
 * line's position among the users, from 1, is the user id). Tokens are issued at login; records
 * and bookmarks are kept per user in memory.
 *
 * Actions: login (user_name, user_pwd); analyse (today_weight, is_kg, sex, selection); and, with
 * user_id and a token issued to that user in user_token: sync (data), update_food_selection
 * (selection, record_dt), remove_food_selection (selection, record_dt), update_record
 * (today_weight, is_kg, record_dt), update_bookmark (bookmark, insert), check_food_selection
 * (food_id, record_dt). Selections use RecordObj's text form "id_meal@qty!" with the meals a to f.
 */
package co.galveren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ApiStub {

    static final String MEALS = "abcdef";

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One nutrient of the analysis: its food column, daily reference (male, female), unit. */
    private static final class Nutrient {
        final String name, column, unit;
        final double male, female;
        final boolean limit;      // true: the reference is a ceiling (sodium, cholesterol)
        final double upper;       // an upper limit past which the audio says "over" (calcium), else 0

        Nutrient(String name, String column, double male, double female, String unit, boolean limit, double upper) {
            this.name = name;
            this.column = column;
            this.male = male;
            this.female = female;
            this.unit = unit;
            this.limit = limit;
            this.upper = upper;
        }
    }

    // Daily references for adults (19 to 50): US Dietary Reference Intakes (RDA or AI; sodium its
    // chronic-disease risk reduction intake; calcium's upper limit 2500 mg) and the 300 mg daily
    // cholesterol ceiling of earlier dietary guidelines.
    private static final Nutrient[] NUTRIENTS = {
            new Nutrient("calcium", "calcium", 1000, 1000, "mg", false, 2500),
            new Nutrient("magnesium", "magnesium", 420, 320, "mg", false, 0),
            new Nutrient("potassium", "potassium", 3400, 2600, "mg", false, 0),
            new Nutrient("fiber", "dietary_fiber", 38, 25, "g", false, 0),
            new Nutrient("sodium", "sodium", 2300, 2300, "mg", true, 0),
            new Nutrient("cholesterol", "cholesterol", 300, 300, "mg", true, 0),
    };

    private static final class User {
        String id, name, password;
        int gender;
        Set<String> bookmarks;        // null until the user has a bookmark row
        String bookmarkUpdate = "";
        final TreeMap<String, Record> records = new TreeMap<>();
    }

    private static final class Record {
        String recordDt, createDt, updateDt;
        String weight = "0.0";
        int isKg;
        final Map<String, LinkedHashMap<String, String>> meals = new LinkedHashMap<>();

        Record() {
            for (char m : MEALS.toCharArray()) meals.put(String.valueOf(m), new LinkedHashMap<>());
        }

        String selection() {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, LinkedHashMap<String, String>> meal : meals.entrySet()) {
                for (Map.Entry<String, String> item : meal.getValue().entrySet()) {
                    b.append(item.getKey()).append('_').append(meal.getKey()).append('@').append(item.getValue()).append('!');
                }
            }
            return b.toString();
        }
    }

    /** One parsed selection entry "id_meal@qty" (qty null for removals "id_meal"). */
    private static final class Entry {
        String id, meal, qty;
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private final Map<String, User> mUsersByName = new LinkedHashMap<>();
    private final Map<String, User> mUsersById = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();   // token -> user id
    private final Map<String, Map<String, Object>> mFoods;
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /**
     * @param usersFile lines of "name password gender" (gender 0 female, 1 male); blank lines and
     *                  lines starting with # are skipped
     * @param foods     the food rows by id, as FoodDataStub.foods() gives them
     */
    public ApiStub(Path usersFile, Map<String, Map<String, Object>> foods) throws IOException {
        mFoods = foods;
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (f.length != 3) throw new IOException(usersFile + ": expected name, password, gender: " + line);
            User u = new User();
            u.id = String.valueOf(mUsersById.size() + 1);
            u.name = f[0];
            u.password = f[1];
            u.gender = Integer.parseInt(f[2]);
            mUsersByName.put(u.name, u);
            mUsersById.put(u.id, u);
        }
    }

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    /** The address OnCallService posts to (system property foodbank.api.url). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                Http.sendJson(exchange, 405, answer(false, new LinkedHashMap<>(), "POST a form with the field action"));
                return;
            }
            Map<String, String> form = Http.readForm(exchange);
            Map<String, Object> answer;
            synchronized (this) {
                try {
                    answer = answer(true, act(form), "OK");
                } catch (Refused r) {
                    answer = answer(false, new LinkedHashMap<>(), r.getMessage());
                }
            }
            Http.sendJson(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> answer(boolean valid, Object result, String message) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("valid", valid);
        a.put("result", result);
        a.put("message", message);
        return a;
    }

    private Object act(Map<String, String> form) throws Refused {
        String action = form.getOrDefault("action", "");
        switch (action) {
            case "login":
                return login(form);
            case "analyse":
                return analyse(form);
            case "sync":
            case "update_food_selection":
            case "remove_food_selection":
            case "update_record":
            case "update_bookmark":
            case "check_food_selection":
                break;
            default:
                throw new Refused("Unknown action: " + action);
        }
        User user = mUsersById.get(form.getOrDefault("user_id", ""));
        String token = form.getOrDefault("user_token", "");
        if (user == null || !user.id.equals(mTokens.get(token))) {
            throw new Refused("Your login has expired, please log in again.");
        }
        switch (action) {
            case "sync":
                return sync(user, form.getOrDefault("data", ""));
            case "update_food_selection":
                return updateFoodSelection(user, form);
            case "remove_food_selection":
                return removeFoodSelection(user, form);
            case "update_record":
                return updateRecord(user, form);
            case "update_bookmark":
                return updateBookmark(user, form);
            default:
                return checkFoodSelection(user, form);
        }
    }

    // ---- login ----

    private Object login(Map<String, String> form) throws Refused {
        User user = mUsersByName.get(form.getOrDefault("user_name", ""));
        if (user == null || !user.password.equals(form.getOrDefault("user_pwd", ""))) {
            throw new Refused("Wrong user name or password.");
        }
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        mTokens.put(token.toString(), user.id);

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", user.id);
        r.put("token", token.toString());
        r.put("name", user.name);
        r.put("gender", user.gender);
        return r;
    }

    // ---- sync ----

    /**
     * data is "" (nothing pending) or the fragments' payload
     * [{"bookmarks": [{"bookmark_list", "last_update"}], "records": [{"today_weight", "is_kg",
     * "food_selection", "create_date", "record_date", "last_date"}]}], either part optional.
     * A sent bookmark list or record replaces the kept one unless the kept one was updated later.
     * Answers the user's bookmark (when there is one) and all their records.
     */
    private Object sync(User user, String data) throws Refused {
        if (!data.trim().isEmpty()) {
            Object parsed;
            try {
                JSONTokener tokener = new JSONTokener(data);
                parsed = tokener.nextValue();
                if (tokener.nextClean() != '\0') throw tokener.syntaxError("Trailing text");
            } catch (JSONException e) {
                throw new Refused("The sync data could not be read: " + e.getMessage());
            }
            if (!(parsed instanceof JSONArray)) throw new Refused("The sync data must be an array.");
            JSONArray parts = (JSONArray) parsed;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p == null) throw new Refused("The sync data must hold objects.");
                JSONArray bookmarks = p.optJSONArray("bookmarks");
                if (bookmarks != null) {
                    for (int j = 0; j < bookmarks.length(); j++) {
                        JSONObject o = bookmarks.optJSONObject(j);
                        if (o != null) mergeBookmark(user, o);
                    }
                }
                JSONArray records = p.optJSONArray("records");
                if (records != null) {
                    for (int j = 0; j < records.length(); j++) {
                        JSONObject o = records.optJSONObject(j);
                        if (o != null) mergeRecord(user, o);
                    }
                }
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        if (user.bookmarks != null) r.put("bookmark", bookmarkJson(user));
        List<Object> records = new ArrayList<>();
        for (Record rec : user.records.values()) records.add(recordJson(rec));
        r.put("record", records);
        return r;
    }

    private void mergeBookmark(User user, JSONObject sent) {
        String update = field(sent, "last_update");
        if (user.bookmarks != null && update.compareTo(user.bookmarkUpdate) < 0) return;
        Set<String> ids = new LinkedHashSet<>();
        for (String id : field(sent, "bookmark_list").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        user.bookmarks = ids;
        user.bookmarkUpdate = update.isEmpty() ? now() : update;
    }

    private void mergeRecord(User user, JSONObject sent) {
        String date = field(sent, "record_date");
        if (!validDate(date)) return;
        String update = field(sent, "last_date");
        Record rec = user.records.get(date);
        if (rec != null && update.compareTo(rec.updateDt) < 0) return;
        if (rec == null) {
            rec = new Record();
            rec.recordDt = date;
            String created = field(sent, "create_date");
            rec.createDt = created.isEmpty() ? today() : created;
            user.records.put(date, rec);
        }
        String weight = weight(field(sent, "today_weight"));
        if (weight != null) rec.weight = weight;
        rec.isKg = "1".equals(field(sent, "is_kg")) ? 1 : 0;
        for (Map<String, String> meal : rec.meals.values()) meal.clear();
        for (Entry e : parseSelection(field(sent, "food_selection"), true)) {
            if (Float.parseFloat(e.qty) != 0) rec.meals.get(e.meal).put(e.id, e.qty);
        }
        rec.updateDt = update.isEmpty() ? now() : update;
    }

    // ---- records ----

    /** selection "id_meal@qty!…": a quantity of 0 removes the food from that meal, any other sets it. */
    private Object updateFoodSelection(User user, Map<String, String> form) throws Refused {
        String date = recordDate(form);
        List<Entry> entries = parseSelection(form.getOrDefault("selection", ""), true);
        if (entries.isEmpty()) throw new Refused("No food selection was sent.");
        Record rec = user.records.get(date);
        if (rec == null) rec = newRecord(user, date);
        for (Entry e : entries) {
            if (Float.parseFloat(e.qty) == 0) rec.meals.get(e.meal).remove(e.id);
            else rec.meals.get(e.meal).put(e.id, e.qty);
        }
        rec.updateDt = now();
        return recordJson(rec);
    }

    /** selection "id_meal!…": removes each food from its meal. */
    private Object removeFoodSelection(User user, Map<String, String> form) throws Refused {
        String date = recordDate(form);
        List<Entry> entries = parseSelection(form.getOrDefault("selection", ""), false);
        if (entries.isEmpty()) throw new Refused("No food selection was sent.");
        Record rec = user.records.get(date);
        if (rec == null) throw new Refused("There is no record on " + date + ".");
        for (Entry e : entries) rec.meals.get(e.meal).remove(e.id);
        rec.updateDt = now();
        return recordJson(rec);
    }

    private Object updateRecord(User user, Map<String, String> form) throws Refused {
        String date = recordDate(form);
        String weight = weight(form.getOrDefault("today_weight", ""));
        if (weight == null) throw new Refused("The weight is not a number.");
        String isKg = form.getOrDefault("is_kg", "");
        if (!isKg.equals("0") && !isKg.equals("1")) throw new Refused("is_kg must be 0 or 1.");
        Record rec = user.records.get(date);
        if (rec == null) rec = newRecord(user, date);
        rec.weight = weight;
        rec.isKg = Integer.parseInt(isKg);
        rec.updateDt = now();
        return recordJson(rec);
    }

    /** Answers {"a".."f": the quantity text of that food in each meal, "0" when none}. */
    private Object checkFoodSelection(User user, Map<String, String> form) throws Refused {
        String date = recordDate(form);
        String food = form.getOrDefault("food_id", "").trim();
        if (food.isEmpty()) throw new Refused("No food was sent.");
        Record rec = user.records.get(date);
        Map<String, Object> r = new LinkedHashMap<>();
        for (char m : MEALS.toCharArray()) {
            String meal = String.valueOf(m);
            String qty = rec == null ? null : rec.meals.get(meal).get(food);
            r.put(meal, qty == null ? "0" : qty);
        }
        return r;
    }

    private Record newRecord(User user, String date) {
        Record rec = new Record();
        rec.recordDt = date;
        rec.createDt = today();
        rec.updateDt = now();
        user.records.put(date, rec);
        return rec;
    }

    private static Map<String, Object> recordJson(Record rec) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("record_dt", rec.recordDt);
        r.put("weight", rec.weight);
        r.put("is_kg", rec.isKg);
        r.put("selection", rec.selection());
        r.put("create_dt", rec.createDt);
        r.put("update_dt", rec.updateDt);
        return r;
    }

    // ---- bookmarks ----

    /** bookmark: one food id; insert 1 adds it to the user's list, 0 removes it. */
    private Object updateBookmark(User user, Map<String, String> form) throws Refused {
        String id = form.getOrDefault("bookmark", "").trim();
        if (id.isEmpty() || id.contains(",")) throw new Refused("No food was sent.");
        String insert = form.getOrDefault("insert", "");
        if (!insert.equals("0") && !insert.equals("1")) throw new Refused("insert must be 0 or 1.");
        if (user.bookmarks == null) user.bookmarks = new LinkedHashSet<>();
        if (insert.equals("1")) user.bookmarks.add(id);
        else user.bookmarks.remove(id);
        user.bookmarkUpdate = now();
        return bookmarkJson(user);
    }

    private static Map<String, Object> bookmarkJson(User user) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("bookmark_list", String.join(",", user.bookmarks));
        r.put("last_update", user.bookmarkUpdate);
        return r;
    }

    // ---- analyse ----

    /**
     * For each nutrient, sums value × ratio × qty ÷ quantity over the selection's foods and answers
     * {percentage (of the daily reference, one decimal), suggestion (the daily reference, e.g.
     * "1000 mg"), audio}. audio is "<nutrient>_less" below the reference and "<nutrient>_more" at
     * or above it; calcium past its upper limit is "calcium_over". sex 0 is female, else male.
     */
    private Object analyse(Map<String, String> form) throws Refused {
        List<Entry> entries = parseSelection(form.getOrDefault("selection", ""), true);
        if (entries.isEmpty()) throw new Refused("There is no food to analyse.");
        boolean female = "0".equals(form.getOrDefault("sex", "").trim());

        double[] totals = new double[NUTRIENTS.length];
        boolean known = false;
        for (Entry e : entries) {
            Map<String, Object> food = mFoods.get(e.id);
            if (food == null) continue;
            double quantity = FoodDataStub.number(food.get("quantity"));
            if (quantity <= 0) continue;
            known = true;
            double scale = FoodDataStub.number(food.get("ratio")) * Double.parseDouble(e.qty) / quantity;
            for (int n = 0; n < NUTRIENTS.length; n++) {
                totals[n] += FoodDataStub.number(food.get(NUTRIENTS[n].column)) * scale;
            }
        }
        if (!known) throw new Refused("None of the foods is known.");

        Map<String, Object> r = new LinkedHashMap<>();
        for (int n = 0; n < NUTRIENTS.length; n++) {
            Nutrient nu = NUTRIENTS[n];
            double reference = female ? nu.female : nu.male;
            double total = totals[n];
            String audio;
            if (nu.upper > 0 && total > nu.upper) audio = "over";
            else if (nu.limit) audio = total <= reference ? "less" : "more";
            else audio = total < reference ? "less" : "more";

            Map<String, Object> item = new LinkedHashMap<>();
            item.put("percentage", BigDecimal.valueOf(total * 100 / reference).setScale(1, RoundingMode.HALF_UP).doubleValue());
            item.put("suggestion", BigDecimal.valueOf(reference).stripTrailingZeros().toPlainString() + " " + nu.unit);
            item.put("audio", nu.name + "_" + audio);
            r.put(nu.name, item);
        }
        return r;
    }

    // ---- helpers ----

    /**
     * Parses "id_meal@qty!…" (withQty) or "id_meal!…" as RecordObj does: malformed entries, meals
     * other than a to f and quantities that are not numbers are skipped.
     */
    private static List<Entry> parseSelection(String selection, boolean withQty) {
        List<Entry> list = new ArrayList<>();
        for (String part : selection.split("!")) {
            String key = part, qty = null;
            if (withQty) {
                String[] row = part.split("@");
                if (row.length != 2 || row[0].isEmpty() || row[1].isEmpty()) continue;
                key = row[0];
                qty = row[1].trim();
                try {
                    float q = Float.parseFloat(qty);
                    if (Float.isNaN(q) || Float.isInfinite(q) || q < 0) continue;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            String[] item = key.split("_");
            if (item.length != 2 || item[0].trim().isEmpty() || item[1].length() != 1
                    || MEALS.indexOf(item[1].charAt(0)) < 0) continue;
            Entry e = new Entry();
            e.id = item[0].trim();
            e.meal = item[1];
            e.qty = qty;
            list.add(e);
        }
        return list;
    }

    private static String recordDate(Map<String, String> form) throws Refused {
        String date = form.getOrDefault("record_dt", "").trim();
        if (!validDate(date)) throw new Refused("record_dt must be a date yyyy-MM-dd.");
        return date;
    }

    private static boolean validDate(String date) {
        try {
            return LocalDate.parse(date).toString().equals(date);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The weight as Float text ("65.0"), or null when it is not a number at or above 0. */
    private static String weight(String text) {
        try {
            float w = Float.parseFloat(text.trim());
            return Float.isNaN(w) || Float.isInfinite(w) || w < 0 ? null : String.valueOf(w);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String field(JSONObject object, String key) {
        String v = FoodDataStub.text(object.opt(key)).trim();
        return v.equals("null") ? "" : v;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static String today() {
        return LocalDate.now().toString();
    }
}
