package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diary of a date, the date picker, the analysis and the sync of records and bookmarks. */
public class DiaryJobsTest extends AppTest {

    /**
     * DMY is the format of the diary's date field, of target_date and of the picker's "date"
     * extra; YMD is the format of stored record dates.
     */
    static final SimpleDateFormat DMY = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Test
    public void diaryShowsMealsRemovesCheckedItemsAndSavesWeightUnitGender() throws Exception {
        // Three entries: food 1 in breakfast and foods 5 and 7 in lunch, with weight 0, unit 0,
        // gender -1, and not marked for sync.
        record("0", "2011-03-15", "1_a@2.0!5_c@1.0!7_c@3.0!", 0f, 0, -1, 0);
        prefs().edit().putString("target_date", "15-03-2011").commit();
        PortalScene portal = openPortal("0", "", -1);
        View v = page(portal, 2).getView();

        assertEquals("15-03-2011", text(v, R.id.date_input));
        assertEquals(1, list(v, R.id.list_breakfast).getChildCount());
        assertEquals(2, list(v, R.id.list_lunch).getChildCount());
        assertTrue(v.findViewById(R.id.label3).isShown());
        assertFalse(v.findViewById(R.id.label2).isShown());
        assertTrue(texts(list(v, R.id.list_breakfast)).containsAll(List.of("2.0", "bowl")));

        // tick the broccoli (3.0) in lunch and remove it
        ViewGroup lunch = list(v, R.id.list_lunch);
        for (int i = 0; i < lunch.getChildCount(); i++)
            if (texts(lunch.getChildAt(i)).contains("3.0"))
                check(lunch.getChildAt(i)).performClick();
        v.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(1, list(v, R.id.list_lunch).getChildCount());
        // Removing the checked row sets food 7's lunch amount to "0" in the stored selection,
        // while food 5 keeps "1.0".
        assertEquals("0", stored("0", "2011-03-15").checkSelection("c", "7"));
        assertEquals("1.0", stored("0", "2011-03-15").checkSelection("c", "5"));

        ((TextView) v.findViewById(R.id.result)).setText("62.5");
        // The first unit choice stores isKg 1 and the female choice stores gender 0, as read back
        // below after analyze saves the record.
        v.findViewById(R.id.section_unit_select1).performClick();
        v.findViewById(R.id.female).performClick();
        v.findViewById(R.id.btn_analyze).performClick();
        idle();
        RecordObj saved = stored("0", "2011-03-15");
        assertEquals(62.5f, saved.getWeight(), 0.001);
        assertEquals(1, saved.getIsKg());
        assertEquals(0, saved.getGender());
        assertEquals(0, nonSynced("0")); // a guest's changes are never marked for sync
        // Analyze also moves to the analysis page; settle lets that page's progress dialog close
        // before the test ends.
        assertTrue(current(portal) instanceof Section4Fragment);
        settle();
    }

    @Test
    public void datePickerMarksDaysAndReturnsTheTappedDateToTheDiary() throws Exception {
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Neither date may fall on today, whose mark differs: if today is the 10th the logged day
        // is the 11th, and if it is the 20th the empty day is the 21st.
        Date logged = day(day == 10 ? 11 : 10), empty = day(day == 20 ? 21 : 20);
        record("0", YMD.format(logged), "8_b@1.0!", 60f, 1, 1, 0);
        prefs().edit().putString("target_date", DMY.format(logged)).commit();
        PortalScene portal = openPortal("0", "", -1);
        View v = page(portal, 2).getView();
        assertEquals(1, list(v, R.id.list_lightbreak).getChildCount());
        assertEquals("60.0", text(v, R.id.result));

        v.findViewById(R.id.btn_calendar).performClick();
        // The calendar button starts the picker for a result; its intent is used to build the
        // picker and later to deliver the answer.
        IntentForResult request = shadowOf(portal).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(DatePickerActivity.class, request.intent).setup().get();
        assertEquals(Locale.TAIWAN, picker.getResources().getConfiguration().locale);
        CaldroidFragment calendar = caldroid(picker);
        Map<?, Drawable> marks = calendar.getBackgroundForDateTimeMap();
        // Only two dates are marked: today with the c icon and the logged day with the rs icon;
        // the empty day has none.
        assertEquals(2, marks.size());
        assertMark(picker, marks, day(day), R.drawable.calendar_c_item);
        assertMark(picker, marks, logged, R.drawable.calendar_rs_item);

        // Tapping a day finishes the picker at once with RESULT_OK and the day as a dd-MM-yyyy
        // "date" extra.
        tap(calendar, empty);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(DMY.format(empty), result.getStringExtra("date"));

        // back on the diary: a date without a record shows no meals and no weight
        Instrumentation app = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pause, result, then resume mirrors how the system returns a result to the portal, and
        // the diary then reloads for the new date.
        app.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(request.intent, Activity.RESULT_OK, result);
        app.callActivityOnResume(portal);
        idle();
        assertEquals(DMY.format(empty), text(v, R.id.date_input));
        // The chosen date is also stored as target_date, the key the tests set before opening the
        // diary on a given day.
        assertEquals(DMY.format(empty), prefs().getString("target_date", ""));
        assertEquals(0, list(v, R.id.list_lightbreak).getChildCount());
        assertTrue(v.findViewById(R.id.empty_msg).isShown());
        assertEquals("", text(v, R.id.result));
    }

    @Test
    public void analysisShowsPieAdviceAudioAndWebPage() throws Exception {
        record("0", "2011-04-02", "10_a@2.0!5_c@1.0!12_e@1.0!", 55f, 1, 0, 0);
        prefs().edit().putString("target_date", "02-04-2011").commit();
        PortalScene portal = openPortal("0", "", -1);
        View v = page(portal, 4).getView();
        // The analysis fills in after background work, so the test waits for its container to be
        // shown.
        waitFor(() -> v.findViewById(R.id.container).isShown(), 10000);

        // calcium 305 x 2 + 136 + 15 = 761 mg of 1000: 76 % in red (below the reference), 24 % grey
        assertEquals("Calcium\n76%", text(v, R.id.element_name));
        assertTrue(text(v, R.id.advice_text).contains("1000 mg"));
        int[] details = {R.id.detail_1, R.id.detail_2, R.id.detail_3, R.id.detail_4, R.id.detail_5, R.id.detail_6};
        int[] advice = {R.string.str_calcium_advice_less, R.string.str_magnesium_advice_less, R.string.str_potassium_advice_less,
                R.string.str_fiber_advice_less, R.string.str_sodium_advice_less, R.string.str_cholesterol_advice_less};
        // The six detail rows each show the "less" advice, for calcium, magnesium, potassium,
        // fiber, sodium and cholesterol in that order.
        for (int i = 0; i < 6; i++)
            assertEquals(portal.getString(advice[i]), text(v, details[i]));
        List<int[]> slices = slices((PieGraph) v.findViewById(R.id.graph));
        assertEquals(2, slices.size());
        // Slice values are the percentages: 76 and 24 add up to the whole 100.
        assertEquals(76, slices.get(0)[0]);
        assertEquals(portal.getColor(R.color.light_red), slices.get(0)[1]);
        assertEquals(24, slices.get(1)[0]);
        // magnesium 54 + 87 + 30 = 171 mg against the female reference of 320 mg
        v.findViewById(R.id.btn_right).performClick();
        // 171 / 320 is about 53.4, shown as 53 %.
        assertEquals("Magnesium\n53%", text(v, R.id.element_name));
        assertTrue(text(v, R.id.advice_text).contains("320 mg"));
        // back past the first: cholesterol 12 x 2 + 63 = 87 mg of at most 300, under the limit in green
        v.findViewById(R.id.btn_left).performClick();
        // Left from magnesium gives calcium, and left from calcium wraps round to cholesterol, the
        // last of the six.
        v.findViewById(R.id.btn_left).performClick();
        assertEquals("Cholesterol\n29%", text(v, R.id.element_name));
        // 87 / 300 is 29 %; being under its limit the slice is green, whereas the calcium slice,
        // below its reference, was red.
        assertEquals(portal.getColor(R.color.light_green), slices((PieGraph) v.findViewById(R.id.graph)).get(0)[1]);

        // The first play button opens AudioActivity with the calcium "less" clip, matching the
        // advice shown for calcium.
        v.findViewById(R.id.btn_play_1).performClick();
        Intent audio = shadowOf(portal).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getStringExtra("audio_path").endsWith("/calcium_less"));

        v.findViewById(R.id.web).performClick();
        Intent web = shadowOf(portal).getNextStartedActivity();
        assertEquals("en", web.getStringExtra("lang"));
        String params = web.getStringExtra("params");
        // The text values are URL-encoded: the query holds no space and reads back whole.
        assertFalse(params, params.contains(" "));
        Uri query = Uri.parse(params);
        String[] keys = {"weight", "weight_val", "gender", "full", "a", "b", "c"};
        List<String> values = new ArrayList<>();
        for (String key : keys)
            values.add(query.getQueryParameter(key));
        assertEquals(Arrays.asList("55.0", "1", "女", "10@2.0!5@1.0!12@1.0!", "Low-fat milk!", "", "Spinach, boiled!"), values);
        // lang "en" makes WebActivity load the English page: domain_url, then
        // "/foodbank_hk/appView1.php", then the params unchanged.
        Activity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(portal.getString(R.string.domain_url) + "/foodbank_hk/appView1.php" + params,
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // The page's web view gives the app's account to the app's own web host alone.
        WebView view = v.findViewById(R.id.webview);
        final List<String> answers = new ArrayList<>();
        // Records which answer the page's client gives: the app's own host must get proceed and
        // any other host cancel, in call order.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onReceivedHttpAuthRequest(view, handler, Uri.parse(portal.getString(R.string.domain_url)).getHost(), "site");
        client.onReceivedHttpAuthRequest(view, handler, "www.other-site.example", "site");
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void syncSendsUnsyncedRowsAndMergesTheAnswer() throws Exception {
        String token = api("action", "login", "user_name", "lee", "user_pwd", "lee2024").getJSONObject("result").getString("token");
        // Puts a record for 2012-05-21 on the server only, so the sync must bring it down.
        api("action", "update_food_selection", "user_id", "3", "user_token", token, "selection", "9_d@2!", "record_dt", "2012-05-21");
        // A local record and a bookmark list marked non-synced (last argument 1), so the sync must
        // send them up.
        record("3", "2012-05-20", "2_b@1.5!", 70f, 1, 1, 1);
        bookmark("3", "3,6", 1);
        // Opening the portal with lee's id and token starts the sync; the test then shows the
        // diary and waits for the last progress dialog to close.
        PortalScene portal = openPortal("3", token, 1);
        page(portal, 2);
        settle();

        MySQLDataSource db = open();
        try {
            // The server's row has arrived: food 9 in meal d with amount "2"; nothing is left
            // marked for sync locally.
            assertEquals("2", db.getRecord("3", "2012-05-21").checkSelection("d", "9"));
            assertTrue(db.getNonSyncRecord("3").isEmpty());
            assertTrue(db.getNonSyncBookmark("3").isEmpty());
            assertEquals("3,6", db.getFavorite("3").getBookmark());
        } finally {
            db.close();
        }
        // A sync call with empty data reads back the server's state, showing that the local
        // bookmark list and record arrived, with the weight as "70.0".
        JSONObject server = api("action", "sync", "user_id", "3", "user_token", token, "data", "").getJSONObject("result");
        assertEquals("3,6", server.getJSONObject("bookmark").getString("bookmark_list"));
        assertEquals("2_b@1.5!", serverRecord(server, "2012-05-20").getString("selection"));
        assertEquals("70.0", serverRecord(server, "2012-05-20").getString("weight"));
        // leave lee without bookmarks for other tests
        api("action", "update_bookmark", "user_id", "3", "user_token", token, "bookmark", "3", "insert", "0");
        // Each bookmark is removed with insert "0", one id per call.
        api("action", "update_bookmark", "user_id", "3", "user_token", token, "bookmark", "6", "insert", "0");
    }

    // ---- helpers, shared with DiaryRulesTest ----

    static MySQLDataSource open() {
        // Opened for the caller, who must close it; every helper here does so in finally.
        MySQLDataSource db = new MySQLDataSource(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Stores a record as the app does: inserted with its selection, then weight, unit, gender and sync flag. */
    static void record(String login, String ymd, String selection, float weight, int isKg, int gender, int nonSync) {
        MySQLDataSource db = open();
        try {
            RecordObj r = new RecordObj();
            r.setSelection(selection);
            r.setCreateDate(ymd);
            r.setRecordDate(ymd);
            r.setUpdateDate(ymd + " 08:00:00");
            r.setNonSync(nonSync);
            // updateRecord inserts the selection row and returns its id, which is set on r before
            // submitRecord gets r with weight, unit and gender.
            r.setId(db.updateRecord(login, r));
            r.setWeight(weight);
            r.setIsKg(isKg);
            r.setGender(gender);
            db.submitRecord(r);
        } finally {
            db.close();
        }
    }

    static void bookmark(String login, String list, int nonSync) {
        MySQLDataSource db = open();
        try {
            BookmarkObj b = new BookmarkObj();
            b.setBookmark(list);
            // The update time is now, in the same pattern as the record times used above.
            b.setUpdateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            b.setNonSync(nonSync);
            db.updateBookmark(login, b);
        } finally {
            db.close();
        }
    }

    static int nonSynced(String login) {
        MySQLDataSource db = open();
        try {
            return db.getNonSyncRecord(login).size();
        } finally {
            db.close();
        }
    }

    static RecordObj stored(String login, String ymd) {
        MySQLDataSource db = open();
        try {
            return db.getRecord(login, ymd);
        } finally {
            db.close();
        }
    }

    /**
     * Finds the server record by its record_dt; a missing date fails with an AssertionError naming
     * it.
     */
    static JSONObject serverRecord(JSONObject sync, String ymd) throws Exception {
        JSONArray records = sync.getJSONArray("record");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getString("record_dt").equals(ymd))
                return records.getJSONObject(i);
        throw new AssertionError("no server record on " + ymd);
    }

    static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Midnight of the given day in the current month, with milliseconds cleared below, so two
        // calls for one day give equal dates.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), dayOfMonth, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static CaldroidFragment caldroid(Activity picker) {
        return (CaldroidFragment) ((DatePickerActivity) picker).getSupportFragmentManager().findFragmentById(R.id.calendar1);
    }

    /**
     * The seven calendar mark drawables that assertMark can name.
     */
    static final int[] ICONS = {R.drawable.calendar_c_item, R.drawable.calendar_cs_item, R.drawable.calendar_cr_item,
            R.drawable.calendar_crs_item, R.drawable.calendar_r_item, R.drawable.calendar_rs_item, R.drawable.calendar_s_item};

    static void assertMark(Activity picker, Map<?, Drawable> marks, Date date, int icon) {
        Drawable mark = marks.get(CalendarHelper.convertDateToDateTime(date));
        assertNotNull("no mark on " + YMD.format(date), mark);
        String shown = "another drawable";
        for (int id : ICONS)
            if (picker.getResources().getDrawable(id).getConstantState() == mark.getConstantState())
                shown = picker.getResources().getResourceEntryName(id);
        assertEquals("mark on " + YMD.format(date), picker.getResources().getResourceEntryName(icon), shown);
    }

    /** Taps the date in the calendar's shown month. */
    static void tap(CaldroidFragment calendar, Date date) {
        // Index 0 is taken as the month shown; the date's position in that month's date list is
        // used as its child index in the grid.
        GridView grid = calendar.getFragments().get(0).getGridView();
        int position = calendar.getDatePagerAdapters().get(0).getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date));
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    static ViewGroup list(View page, int id) {
        return (ViewGroup) page.findViewById(id);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first CheckBox in the tile, or null if there is none.
     */
    static CheckBox check(View tile) {
        if (tile instanceof CheckBox)
            return (CheckBox) tile;
        if (tile instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) tile).getChildCount(); i++) {
                CheckBox box = check(((ViewGroup) tile).getChildAt(i));
                if (box != null)
                    return box;
            }
        return null;
    }

    /** The pie's slices as {value, colour}. */
    private static List<int[]> slices(PieGraph graph) throws Exception {
        // Reads PieGraph's private slice list by reflection; the float value is cast to int,
        // dropping any fraction.
        Field field = PieGraph.class.getDeclaredField("mSlices");
        field.setAccessible(true);
        List<int[]> list = new ArrayList<>();
        for (Object slice : (List<?>) field.get(graph)) {
            Field value = slice.getClass().getDeclaredField("value"), color = slice.getClass().getDeclaredField("color");
            value.setAccessible(true);
            color.setAccessible(true);
            list.add(new int[]{(int) value.getFloat(slice), color.getInt(slice)});
        }
        return list;
    }
}
