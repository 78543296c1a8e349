/*
 * Robolectric tests that drive PortalScene's diary page (2), analysis page (4) and
 * DatePickerActivity against local records and the API, checking refusals, offline paths, sync and
 * calendar marks. Records are seeded and read back through helpers shared from DiaryJobsTest, and
 * pages are switched with page(portal, n). network(false) saves the active NetworkInfo before
 * clearing it, and network(true) puts that saved value back, so a test must turn the network off
 * before turning it on. marks() builds a new picker on each call and keeps it in the picker field,
 * so the assertMark calls that follow use that latest picker.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static co.galveren.e2care_foodbank.DiaryJobsTest.DMY;
import static co.galveren.e2care_foodbank.DiaryJobsTest.YMD;
import static co.galveren.e2care_foodbank.DiaryJobsTest.assertMark;
import static co.galveren.e2care_foodbank.DiaryJobsTest.caldroid;
import static co.galveren.e2care_foodbank.DiaryJobsTest.check;
import static co.galveren.e2care_foodbank.DiaryJobsTest.day;
import static co.galveren.e2care_foodbank.DiaryJobsTest.list;
import static co.galveren.e2care_foodbank.DiaryJobsTest.nonSynced;
import static co.galveren.e2care_foodbank.DiaryJobsTest.record;
import static co.galveren.e2care_foodbank.DiaryJobsTest.serverRecord;
import static co.galveren.e2care_foodbank.DiaryJobsTest.stored;
import static co.galveren.e2care_foodbank.DiaryJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the diary, analysis, date marks and sync: checks before analysing, offline paths. */
public class DiaryRulesTest extends AppTest {

    /** A sync that answers after the diary or the favourites page was left is stored and draws nothing. */
    @Test
    public void aSyncAnsweringAfterItsPageWasLeftIsStoredAndDrawsNothing() throws Exception {
        // The token authorises the bookmark and sync calls; food 8 is bookmarked on the server so
        // that the favourites sync has something to store.
        String token = api("action", "login", "user_name", "wong", "user_pwd", "wong2024").getJSONObject("result").getString("token");
        api("action", "update_bookmark", "user_id", "2", "user_token", token, "bookmark", "8", "insert", "1");
        // Today's record with food gives the diary something to draw when it opens.
        record("2", YMD.format(new Date()), "8_a@1.0!", 60f, 1, 0, 0);
        PortalScene portal = openPortal("2", token, 0);
        List<Runnable> calls = new ArrayList<>();
        // Each AsyncTask is queued as a Runnable instead of running, so calls.remove(0).run()
        // chooses when each sync answers relative to the page switches.
        ShadowPausedAsyncTask.overrideExecutor(calls::add);
        // Favourites opens and is left at once; its queued sync then answers, and the portal must
        // still show MainFragment.
        page(portal, 7);
        page(portal, 0);
        calls.remove(0).run();
        idle();
        assertTrue(current(portal) instanceof MainFragment);

        // The diary shows a day with food; another date is picked, and the page is left before that sync answers.
        View diary = page(portal, 2).getView();
        // Runs the sync queued when the diary opened, so the day's food is drawn before the picker
        // is used.
        calls.remove(0).run();
        idle();
        diary.findViewById(R.id.btn_calendar).performClick();
        // The picker result arrives between pause and resume, as it would when an activity
        // returns; the new date 01-01-2010 queues another sync.
        Intent picker = shadowOf(portal).getNextStartedActivityForResult().intent;
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("date", "01-01-2010"));
        host.callActivityOnResume(portal);
        idle();
        // The diary is left before that sync is run, so its answer must not pull the portal back.
        page(portal, 0);
        calls.remove(0).run();
        idle();
        assertTrue(current(portal) instanceof MainFragment);
        // The bookmark from the favourites sync reached the local database even though its page
        // was gone.
        MySQLDataSource db = new MySQLDataSource(portal);
        db.open();
        assertEquals("8", db.getFavorite("2").getBookmark());
        db.close();
        // Removes the server bookmark again, so later tests start from the server's earlier state.
        api("action", "update_bookmark", "user_id", "2", "user_token", token, "bookmark", "8", "insert", "0");
    }

    @Test
    public void analyseRefusesAnEmptyWeightOrNoGender() throws Exception {
        // The stored weight is 0f; the dd-MM-yyyy target date in the prefs makes the diary load
        // this record.
        record("0", "2011-05-09", "1_a@1.0!", 0f, 0, -1, 0);
        prefs().edit().putString("target_date", "09-05-2011").commit();
        // Guest login: id "0", empty token, gender -1.
        PortalScene portal = openPortal("0", "", -1);
        View v = page(portal, 2).getView();

        // With the weight field still empty, the first check refuses with str_chk1.
        v.findViewById(R.id.btn_analyze).performClick();
        assertEquals(portal.getString(R.string.str_chk1), ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.result)).setText("58");
        // Once weight 58 is entered, the gender check refuses with str_chk2; the page stays on the
        // diary and the stored weight stays 0, so a refused analysis writes nothing.
        v.findViewById(R.id.btn_analyze).performClick();
        idle();
        assertEquals(portal.getString(R.string.str_chk2), ShadowToast.getTextOfLatestToast());
        assertTrue(current(portal) instanceof Section2Fragment);
        assertEquals(0f, stored("0", "2011-05-09").getWeight(), 0);

        // the analysis page sends a day without a weight back to the diary with the same warning
        ShadowToast.reset();
        // Opening analysis directly for the same day is also refused, and the portal returns to
        // the diary.
        page(portal, 4);
        idle();
        assertTrue(current(portal) instanceof Section2Fragment);
        assertEquals(portal.getString(R.string.str_chk1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analysisNeedsANetworkAndALoggedDay() throws Exception {
        // This day has a weight of 60f, so only the network can stop the analysis.
        record("0", "2011-05-10", "1_a@1.0!", 60f, 1, 1, 0);
        prefs().edit().putString("target_date", "10-05-2011").commit();
        PortalScene portal = openPortal("0", "", -1);
        // Turning the network off before page 4 opens gives the offline_analyze message, with the
        // container hidden.
        network(false);
        View v = page(portal, 4).getView();
        assertEquals(portal.getString(R.string.offline_analyze), text(v, R.id.empty_msg));
        assertTrue(v.findViewById(R.id.empty_msg).isShown());
        assertFalse(v.findViewById(R.id.container).isShown());

        // Back online, 11-05-2011 has no record, so the empty message changes to str_no_analyze.
        network(true);
        prefs().edit().putString("target_date", "11-05-2011").commit();
        v = page(portal, 4).getView();
        assertEquals(portal.getString(R.string.str_no_analyze), text(v, R.id.empty_msg));
        assertFalse(v.findViewById(R.id.container).isShown());
    }

    @Test
    public void offlineChangesAreMarkedAndSentWithTheNextSync() throws Exception {
        String token = api("action", "login", "user_name", "lee", "user_pwd", "lee2024").getJSONObject("result").getString("token");
        // Two lunch entries; the one containing "2.0" is removed below.
        record("3", "2012-06-10", "6_c@1.0!7_c@2.0!", 0f, 0, -1, 0);
        prefs().edit().putString("target_date", "10-06-2012").commit();
        PortalScene portal = openPortal("3", token, 1);
        network(false);
        View v = page(portal, 2).getView();
        settle();
        ViewGroup lunch = list(v, R.id.list_lunch);
        assertEquals(2, lunch.getChildCount());

        // remove broccoli offline: kept on the device, marked, and the offline message shown
        for (int i = 0; i < lunch.getChildCount(); i++)
            if (texts(lunch.getChildAt(i)).contains("2.0"))
                check(lunch.getChildAt(i)).performClick();
        // The delete runs with no network: the list drops to one row, and the toast shows
        // offline_mode.
        v.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(1, list(v, R.id.list_lunch).getChildCount());
        assertEquals(portal.getString(R.string.offline_mode), ((TextView) ShadowToast.getLatestToast().getView()).getText());
        // the login's gender (male) is fixed: tapping female changes nothing
        ((TextView) v.findViewById(R.id.result)).setText("72");
        // The portal was opened with gender 1, so tapping female does not change the saved gender.
        v.findViewById(R.id.female).performClick();
        v.findViewById(R.id.btn_analyze).performClick();
        settle();
        RecordObj saved = stored("3", "2012-06-10");
        assertEquals(72f, saved.getWeight(), 0);
        assertEquals(1, saved.getGender());
        // The offline delete and analysis leave exactly one unsynced record for login 3.
        assertEquals(1, nonSynced("3"));

        // Reopening the diary with the network back runs the sync, which sends the marked record
        // and clears its flag.
        network(true);
        page(portal, 2);
        settle();
        assertEquals(0, nonSynced("3"));
        // A sync sent with empty data returns the server's copy; its selection no longer has the
        // deleted entry, and its weight is "72.0".
        JSONObject server = serverRecord(api("action", "sync", "user_id", "3", "user_token", token, "data", "").getJSONObject("result"), "2012-06-10");
        assertEquals("6_c@1.0!", server.getString("selection"));
        assertEquals("72.0", server.getString("weight"));
    }

    @Test
    public void dateMarksCombineTodayTargetAndRecordDays() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The three days move aside when they meet today; for example, on the 3rd, a becomes the
        // 4th, so no mark lands on today's cell.
        Date t = day(today), a = day(today == 3 ? 4 : 3), b = day(today == 12 ? 13 : 12), c = day(today == 25 ? 26 : 25);
        record("0", YMD.format(a), "2_a@1.0!", 0f, 0, -1, 0);
        record("0", YMD.format(b), "", 0f, 0, -1, 0);     // a record without food: no mark
        record("2", YMD.format(c), "3_a@1.0!", 0f, 0, -1, 0); // another login's day: no mark

        // With today as the target, only today and a are marked: b has no food and c belongs to
        // login 2.
        Map<?, Drawable> marks = marks(t);
        assertEquals(2, marks.size());
        assertMark(picker, marks, t, R.drawable.calendar_cs_item);
        assertMark(picker, marks, a, R.drawable.calendar_r_item);

        // Adding food to today changes today's mark to calendar_crs_item, and the count stays 2.
        record("0", YMD.format(t), "5_a@1.0!", 0f, 0, -1, 0);
        marks = marks(t);
        assertEquals(2, marks.size());
        assertMark(picker, marks, t, R.drawable.calendar_crs_item);

        // Moving the target to a gives a calendar_rs_item and gives today calendar_cr_item.
        marks = marks(a);
        assertEquals(2, marks.size());
        assertMark(picker, marks, t, R.drawable.calendar_cr_item);
        assertMark(picker, marks, a, R.drawable.calendar_rs_item);

        // Targeting b adds a third mark even though b has no food.
        marks = marks(b);
        assertEquals(3, marks.size());
        assertMark(picker, marks, t, R.drawable.calendar_cr_item);
        assertMark(picker, marks, a, R.drawable.calendar_r_item);
        assertMark(picker, marks, b, R.drawable.calendar_s_item);
    }

    /**
     * The latest picker built by marks(), which assertMark uses to read the drawables.
     */
    private Activity picker;

    /** Opens the date picker for a guest with the given target date and returns the marks Caldroid got. */
    private Map<?, Drawable> marks(Date target) {
        // The guest login is set as well, so only login 0's records can be marked.
        prefs().edit().putString("loginID", "0").putString("target_date", DMY.format(target)).commit();
        picker = Robolectric.buildActivity(DatePickerActivity.class, new Intent()).setup().get();
        return caldroid(picker).getBackgroundForDateTimeMap();
    }

    /**
     * The NetworkInfo saved when the network was turned off; it stays null until the first
     * network(false).
     */
    private NetworkInfo mNetwork;

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on)
            mNetwork = cm.getActiveNetworkInfo();
        // Turning the network on restores the saved info; before any off call this sets null.
        shadowOf(cm).setActiveNetworkInfo(on ? mNetwork : null);
    }
}
