/*
 * Checks the data and input rules that the food pages depend on, against the app's local database
 * and a Robolectric-built portal inherited from AppTest. Database tests open a MySQLDataSource
 * through source(), which writes the language preference first so that queries read that
 * language's columns. UI tests drive a guest portal with FoodJobsTest's helpers (detail, type,
 * click) and confirm the results with direct SQL reads. Several tests change seed rows with exec
 * before asserting. Gallery is a content provider that the photo-pick test registers under the
 * "media" authority, and its static path decides whether a pick finds a file.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static co.galveren.e2care_foodbank.FoodJobsTest.DAY;
import static co.galveren.e2care_foodbank.FoodJobsTest.YMD;
import static co.galveren.e2care_foodbank.FoodJobsTest.click;
import static co.galveren.e2care_foodbank.FoodJobsTest.detail;
import static co.galveren.e2care_foodbank.FoodJobsTest.exec;
import static co.galveren.e2care_foodbank.FoodJobsTest.guest;
import static co.galveren.e2care_foodbank.FoodJobsTest.shown;
import static co.galveren.e2care_foodbank.FoodJobsTest.sql;
import static co.galveren.e2care_foodbank.FoodJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the food jobs rest on: queries, bookmark toggle, nutrient scaling, input filter, meal update paths. */
public class FoodRulesTest extends AppTest {

    /**
     * Writes "localeControl" before the source is built, so queries on the returned, already
     * opened source use that language: "zh" gives the Chinese group names. The caller must close
     * it.
     */
    static MySQLDataSource source(String lang) {
        prefs().edit().putString("localeControl", lang).commit();
        MySQLDataSource source = new MySQLDataSource(RuntimeEnvironment.getApplication());
        source.open();
        return source;
    }

    /**
     * Keeps the list's order, so an assertion on the result checks both the content and the order
     * of a query.
     */
    static List<String> names(List<FoodObj> foods) {
        List<String> names = new ArrayList<>();
        for (FoodObj food : foods)
            names.add(food.getName());
        return names;
    }

    /**
     * Adds a comma only once the builder holds text, so ids 2 and 3 give "2,3" with no leading
     * comma, and an empty list gives "".
     */
    static String ids(List<FoodObj> foods) {
        StringBuilder ids = new StringBuilder();
        for (FoodObj food : foods)
            ids.append(ids.length() == 0 ? "" : ",").append(food.getId());
        return ids.toString();
    }

    @Test
    public void queriesReadTheLanguageColumnsAndLeaveDisabledFoodsOut() {
        MySQLDataSource en = source("en");
        assertEquals(Arrays.asList("Grains", "Vegetables", "Fruits", "Milk and Protein"), names(en.getFoodGroup()));
        assertEquals("food_group_2", en.getFoodGroup().get(1).getGroupIcon());
        assertEquals(Arrays.asList("Rice and Noodles", "Bread"), names(en.getFoodCategory("Grains")));
        // Only the whole wheat loaf is suggested for Bread, and an empty search does not include
        // White bread either; the Chinese name search below shows that loaf flagged disabled.
        assertEquals(Arrays.asList("Whole wheat bread"), en.getAutoTextList("Bread"));
        assertFalse(en.getAutoTextList("").contains("White bread"));
        // "0" is the login id the guest portal uses, as the favourites rows inserted for guest()
        // show below.
        FoodObj milk = en.getFoodRecord(10, "0");
        assertEquals(Arrays.asList("Low-fat milk", "1 glass (about 240 ml)", "glass"),
                Arrays.asList(milk.getName(), milk.getReference(), milk.getDisplayUnit()));
        // A category whose every food is disabled is left out of its group.
        exec("UPDATE app_fb_foods SET isdisabled = ? WHERE id = ?", 1, 7);
        // With food 7 disabled, Vegetables lists only Leafy Vegetables, so a category is dropped
        // once it has no enabled food left.
        assertEquals(Arrays.asList("Leafy Vegetables"), names(en.getFoodCategory("Vegetables")));
        en.close();

        MySQLDataSource zh = source("zh");
        assertEquals(Arrays.asList("穀物類", "蔬菜類", "水果類", "奶類及蛋白質"), names(zh.getFoodGroup()));
        assertEquals(Arrays.asList("飯麵類", "麵包類"), names(zh.getFoodCategory("穀物類")));
        // The category matches either language; a name search reads the Chinese names and keeps disabled rows flagged.
        assertEquals(Arrays.asList("白飯", "糙米飯"), names(zh.getFoodList("Rice and Noodles", "", "", "0")));
        List<FoodObj> bread = zh.getFoodList("", "麵包", "", "0");
        assertEquals(Arrays.asList("全麥麵包", "白麵包"), names(bread));
        assertEquals(1, bread.get(1).getIsDisabled());
        // The second lookup uses the overload that takes a raw condition on alias t1, then the
        // login id, then the sort key. This differs from the category, name, sort, login order of
        // the search overload above.
        assertEquals(Arrays.asList("低脂奶", "杯"), Arrays.asList(zh.getFoodRecord(10, "0").getName(),
                zh.getFoodList("t1.id = 10", "0", "").get(0).getDisplayUnit()));
        zh.close();
    }

    @Test
    public void sortKeysOrderByNutrientTimesRatioInBothFoodLists() {
        MySQLDataSource source = source("en");
        // Giving food 10 a ratio of 0.2 moves it in every nutrient order, which shows the sort
        // uses the nutrient value times the ratio and not the raw value.
        exec("UPDATE app_fb_foods SET ratio = ? WHERE id = ?", "0.2", 10);
        Map<String, String> expected = new LinkedHashMap<>();
        // A "_d" key sorts descending and the matching "_a" key gives exactly the reverse list;
        // the empty key falls back to id order.
        expected.put("Calcium_d", "11,5,6,10,9,3,7,2,12");
        expected.put("Calcium_a", "12,2,7,3,9,10,6,5,11");
        expected.put("Magnesium_d", "5,2,12,11,3,7,6,9,10");
        expected.put("Magnesium_a", "10,9,6,7,3,11,12,2,5");
        expected.put("Potassium_d", "5,12,11,7,6,9,2,3,10");
        expected.put("Potassium_a", "10,3,2,9,6,7,11,12,5");
        expected.put("Sodium_d", "3,11,5,12,7,6,10,2,9");
        expected.put("Sodium_a", "9,2,10,6,7,12,5,11,3");
        expected.put("", "2,3,5,6,7,9,10,11,12");
        // Both getFoodList overloads must agree for every key. The key doubles as the assertion
        // message, so a failure names the sort that broke.
        for (Map.Entry<String, String> order : expected.entrySet()) {
            // Foods whose name has an "o", found by name and by id.
            assertEquals(order.getKey(), order.getValue(), ids(source.getFoodList("", "o", order.getKey(), "0")));
            assertEquals(order.getKey(), order.getValue(), ids(source.getFoodList(
                    "t1.id IN (2,3,5,6,7,9,10,11,12)", "0", order.getKey())));
        }
        source.close();
    }

    @Test
    public void aUsersCustomPhotoOverridesTheDefaultsUntilRestored() {
        MySQLDataSource source = source("en");
        // Gives food 3 three different default images, so each field can be told apart once the
        // user's photo overrides them.
        exec("UPDATE app_fb_foods SET file_name = ?, file_search = ?, file_bookmark = ? WHERE id = ?", "d.jpg", "s.jpg", "b.jpg", 3);
        FoodImageObj image = source.getFoodImage("1", 3);
        // Id 0 means user 1 has no stored image for food 3 yet.
        assertEquals(0, image.getId());
        image.setLoginID("1");
        image.setFoodID(3);
        image.setFile("/p.jpg");
        // The first save inserts a row. Reading the object back gives it the stored id, so the
        // second save updates that row, and the single "/q.jpg" row below confirms that nothing
        // was added.
        assertTrue(source.updateFoodImage(image));
        image = source.getFoodImage("1", 3);
        image.setFile("/q.jpg");
        assertTrue(source.updateFoodImage(image));
        assertEquals(Arrays.asList("/q.jpg"), sql("SELECT file_name FROM app_fb_usr_img"));

        // User 1's one custom file replaces all three image fields in the category search, the
        // id-condition query and the single-record read alike.
        for (FoodObj food : Arrays.asList(source.getFoodList("Bread", "", "", "1").get(0),
                source.getFoodList("t1.id = 3", "1", "").get(0), source.getFoodRecord(3, "1")))
            assertEquals(Arrays.asList("/q.jpg", "/q.jpg", "/q.jpg"),
                    Arrays.asList(food.getFileName(), food.getFileSearch(), food.getFileBookmark()));
        // Another user still sees the defaults.
        for (FoodObj food : Arrays.asList(source.getFoodList("", "wheat", "", "2").get(0),
                source.getFoodList("t1.id = 3", "2", "").get(0), source.getFoodRecord(3, "2")))
            assertEquals(Arrays.asList("d.jpg", "s.jpg", "b.jpg"),
                    Arrays.asList(food.getFileName(), food.getFileSearch(), food.getFileBookmark()));

        // Restoring removes the override, so user 1 sees the default bookmark image "b.jpg" again.
        assertTrue(source.restoreFoodImage("1", 3));
        assertEquals("b.jpg", source.getFoodRecord(3, "1").getFileBookmark());
        source.close();
    }

    @Test
    public void bookmarkToggleAddsWhenAbsentRemovesWhenPresentAndIsStored() {
        BookmarkObj bookmark = new BookmarkObj();
        // updateBookmark toggles: an absent id is appended after the existing ones, so "12" then
        // "1" gives "12,1", and a present id is removed.
        bookmark.updateBookmark("12");
        bookmark.updateBookmark("1");
        assertEquals("12,1", bookmark.getBookmark());
        assertTrue(bookmark.checkBookmark("1"));
        bookmark.updateBookmark("1");
        assertEquals("12", bookmark.getBookmark());
        assertFalse(bookmark.checkBookmark("1"));
        // setBookmark trims spaces and drops empty entries, so " 3, ,7," lists only 3 and 7. Null
        // also gives an empty list.
        bookmark.setBookmark(" 3, ,7,");
        assertEquals(Arrays.asList("3", "7"), bookmark.getList());
        bookmark.clearBookmark();
        assertEquals(Collections.emptyList(), bookmark.getList());
        bookmark.setBookmark(null);
        assertEquals(Collections.emptyList(), bookmark.getList());

        MySQLDataSource source = source("en");
        bookmark.setBookmark("5,9");
        bookmark.setNonSync(1);
        // The two-argument form stores the bookmark for login "2" and returns it with its new row
        // id. The one-argument call below then updates that same row.
        BookmarkObj stored = source.updateBookmark("2", bookmark);
        assertNotEquals(0, stored.getId());
        stored.updateBookmark("5");
        stored.setNonSync(0);
        source.updateBookmark(stored);
        assertEquals("9", source.getFavorite("2").getBookmark());
        // After non_sync is set back to 0, the row no longer counts as unsynced for this login.
        assertEquals(0, source.getNonSyncBookmark("2").size());
        source.close();
    }

    @Test
    public void nutrientsScaleAsValueTimesRatioTimesAmountOverQuantity() throws Exception {
        PortalScene portal = guest();
        // Food 10 gets quantity 2 and ratio 0.5, and a sodium value that cannot be read as a
        // number.
        exec("UPDATE app_fb_foods SET quantity = ?, ratio = ?, sodium = ?, vitamin_c = ? WHERE id = ?",
                2, "0.5", "2000", "n/a", 10);
        Fragment food = detail(portal, 10);
        ListAdapter elements = ((ListView) food.getView().findViewById(R.id.elements_list)).getAdapter();
        // The amount field starts at the food's quantity, 2.
        assertEquals("2", ((EditText) food.getView().findViewById(R.id.convert_input)).getText().toString());
        type(food, R.id.convert_input, "3");
        Map<String, String> shown = new LinkedHashMap<>();
        Map<String, Integer> tags = new LinkedHashMap<>();
        for (int i = 0; i < elements.getCount(); i++) {
            ElementObj element = (ElementObj) elements.getItem(i);
            shown.put(element.getName(), element.getQuantity());
            tags.put(element.getName(), element.getIcon());
        }
        // Each value is the nutrient value times the ratio times the typed amount over the
        // quantity, shown with two decimals. Sodium gives 2000 × 0.5 × 3 / 2 = 1500.00 mg. "n/a"
        // is shown as it stands.
        assertEquals("76.50 kcal", shown.get("Energy"));
        assertEquals("228.75 mg", shown.get("Calcium"));
        assertEquals("274.50 mg", shown.get("Potassium"));
        assertEquals("1500.00 mg", shown.get("Sodium"));
        assertEquals("n/a", shown.get("Vitamin C"));
        // Calcium over 200 mg and sodium over 480 mg are tagged; potassium under 540 mg is not.
        assertEquals(Arrays.asList(R.drawable.tag_icon_2, 0, R.drawable.tag_icon_1, 0), Arrays.asList(
                tags.get("Calcium"), tags.get("Potassium"), tags.get("Sodium"), tags.get("Energy")));

        // An empty amount counts as zero, so every number drops to 0.00 rather than failing.
        type(food, R.id.convert_input, "");
        assertEquals("0.00 kcal", ((ElementObj) elements.getItem(0)).getQuantity());
    }

    @Test
    public void decimalInputFilterAllowsOneSeparatorAndItsDecimals() {
        EditText one = new EditText(RuntimeEnvironment.getApplication());
        one.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        // With one decimal place allowed, the second "." and the "," are refused, and so is "7"
        // once "12.5" already has its decimal.
        for (String key : new String[]{"1", "2", ".", "5", "7", ".", ","})
            one.append(key);
        assertEquals("12.5", one.getText().toString());
        // A digit inserted before the separator is still accepted, because only the part after the
        // separator is limited.
        one.getText().insert(0, "3");
        assertEquals("312.5", one.getText().toString());

        EditText two = new EditText(RuntimeEnvironment.getApplication());
        two.setFilters(new InputFilter[]{new DecimalInputFilter(2)});
        // A comma also works as the separator, and with two decimal places the "9" after "25" is
        // refused.
        for (String key : new String[]{"4", ",", "2", "5", "9"})
            two.append(key);
        assertEquals("4,25", two.getText().toString());
    }

    @Test
    public void allZeroMealAmountsAreRefused() throws Exception {
        PortalScene portal = guest();
        Fragment food = detail(portal, 8);
        // An amount of zero in the only meal field counts as no amount at all.
        type(food, R.id.input_breakfast, "0");
        click(food, R.id.btn_update);
        assertEquals("Please enter an amount for at least one meal.", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the user on the food page (Section3Fragment) and writes no record.
        assertTrue(current(portal) instanceof Section3Fragment);
        assertEquals(0, sql("SELECT * FROM app_fb_records").size());

        // Favourites: unchanged amounts are refused too, and so is setting every amount to zero.
        exec("INSERT INTO app_fb_bookmark (login_id, bookmark_list, last_update, non_sync) VALUES (?, ?, ?, ?)",
                "0", "10", "2021-03-01 10:00:00", 0);
        exec("INSERT INTO app_fb_records (login_id, food_selection, create_date, record_date, last_update, non_sync) "
                + "VALUES (?, ?, ?, ?, ?, ?)", "0", "10_c@2.0!", YMD, YMD, "2021-03-15 10:00:00", 0);
        Fragment favourites = page(portal, 7);
        ((android.view.ViewGroup) favourites.getView().findViewById(R.id.favorite_list)).getChildAt(0).performClick();
        idle();
        assertEquals("2.0", ((TextView) favourites.getView().findViewById(R.id.input_lunch)).getText().toString());
        click(favourites, R.id.btn_update);
        assertEquals("The amounts have not changed.", ShadowToast.getTextOfLatestToast());
        type(favourites, R.id.input_lunch, "0");
        click(favourites, R.id.btn_update);
        assertEquals("Please enter an amount for at least one meal.", ShadowToast.getTextOfLatestToast());
        assertTrue(current(portal) instanceof Section7Fragment);
        // Neither refusal touched the stored selection.
        assertEquals(Arrays.asList("10_c@2.0!"), sql("SELECT food_selection FROM app_fb_records"));
    }

    @Test
    public void aUsersMealLogReachesTheServerOnlineAndIsMarkedUnsyncedOffline() throws Exception {
        // Logs in through the server API to get a real token for user "3".
        String token = api("action", "login", "user_name", "lee", "user_pwd", "lee2024").getJSONObject("result").getString("token");
        // Pins the portal to DAY so the record assertions below can filter on YMD.
        prefs().edit().putString("target_date", DAY).commit();
        PortalScene portal = openPortal("3", token, 1);
        // Other tests' days of this user come with the sync; this test keeps to its own day.
        Fragment food = detail(portal, 9);
        settle();
        type(food, R.id.input_dinner, "2");
        click(food, R.id.btn_update);
        settle();
        String[] check = {"action", "check_food_selection", "user_id", "3", "user_token", token, "food_id", "9", "record_dt", YMD};
        // Saving online sends the dinner amount to the server, which reports 2.0 in its "e" field,
        // and the local row is marked synced (non_sync 0).
        assertEquals("2.0", api(check).getJSONObject("result").getString("e"));
        assertEquals(Arrays.asList("0"), sql("SELECT non_sync FROM app_fb_records WHERE login_id = ? AND record_date = ?", "3", YMD));

        // With no active network the portal treats itself as offline.
        shadowOf((ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        food = detail(portal, 9);
        settle();
        // The page reopens with the amount already stored for that day.
        assertEquals("2.0", ((TextView) food.getView().findViewById(R.id.input_dinner)).getText().toString());
        type(food, R.id.input_dinner, "3");
        click(food, R.id.btn_update);
        assertEquals(Arrays.asList("1"), sql("SELECT non_sync FROM app_fb_records WHERE login_id = ? AND record_date = ?", "3", YMD));
        assertTrue(sql("SELECT food_selection FROM app_fb_records WHERE login_id = ? AND record_date = ?", "3", YMD).get(0).contains("9_e@3.0!"));
        assertEquals(portal.getString(R.string.offline_mode), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals("2.0", api(check).getJSONObject("result").getString("e"));
    }

    /** Answers a gallery pick with the file path in MediaStore's DATA column, or with no row while it has none. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before a pick and read by query. Null makes every query return no row.
         */
        static String sPath;

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the URI, selection and order, and always returns a cursor with the single DATA
         * column, which holds sPath when it is set.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (sPath != null)
                cursor.addRow(new Object[]{sPath});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aGalleryPhotoIsCopiedIntoTheAppsFolderAndShown() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create("media");
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Used to pause and resume the portal around each result delivery.
        Instrumentation host = new Instrumentation();
        // On the favourites page, a pick that the gallery gives no row for stores nothing.
        Gallery.sPath = null;
        PortalScene portal = guest();
        exec("INSERT INTO app_fb_bookmark (login_id, bookmark_list, last_update, non_sync) VALUES (?, ?, ?, ?)",
                "0", "5", "2021-03-01 10:00:00", 0);
        // Opens the first favourite, then its edit button. Dialog item 1 starts the gallery pick.
        View item = ((ViewGroup) page(portal, 7).getView().findViewById(R.id.favorite_list)).getChildAt(0);
        item.performClick();
        item.findViewById(R.id.itemEdit).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent pick = shadowOf(portal).getNextStartedActivityForResult().intent;
        host.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        host.callActivityOnResume(portal);
        idle();
        // The gallery gave a URI but no row for it, so no user image was stored.
        assertTrue(sql("SELECT file_name FROM app_fb_usr_img").isEmpty());

        // Writes a real 32×24 JPEG so that the copy can be compared with it by size.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.sPath = picked.getPath();
        Fragment food = detail(portal, 5);
        click(food, R.id.btn_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        pick = shadowOf(portal).getNextStartedActivityForResult().intent;
        // On the food page, the edit dialog's item 1 starts a pick intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        host.callActivityOnResume(portal);
        idle();

        // The picked file is copied into the portal's own folder. The copy has the same byte
        // length, and its path is recorded both as the food's user image and in the photo table.
        String stored = sql("SELECT file_name FROM app_fb_usr_img WHERE food_id = ?", "5").get(0);
        assertTrue(stored.startsWith(portal.mFilePath.getAbsolutePath()));
        assertEquals(picked.length(), new File(stored).length());
        assertEquals(Arrays.asList(stored), sql("SELECT file_name FROM app_fb_usr_photo"));
        // The shown photo is 24 pixels high at width 32, the picked image's proportions.
        assertEquals(24, shown((ImageView) food.getView().findViewById(R.id.photo), 32).getHeight());
    }
}
