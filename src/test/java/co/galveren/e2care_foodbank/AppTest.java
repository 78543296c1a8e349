package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.galveren.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: the server stand-ins run once for the whole run (SyncTask keeps
 * the address it first sees), and the app is driven as it joins itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static StubServers sServers;

    /** The controller of the portal that openPortal built last, e.g. to rebuild it. */
    protected static ActivityController<PortalScene> portalController;

    @Before
    public void startServers() throws Exception {
        if (sServers == null)
            sServers = StubServers.start();
    }

    protected static StubServers servers() {
        return sServers;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0);
    }

    /** Runs the main looper and waits for background work until done, or fails after millis. */
    protected static void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that the given one starts, and builds it. */
    protected static Activity next(final Activity from, long millis) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, millis);
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the portal for a stored login (id "0" and no token: a guest) and waits until the
     * first-build services (photo copy, food data update) are done.
     */
    protected static PortalScene openPortal(String loginID, String token, int gender) throws Exception {
        prefs().edit().putString("loginID", loginID).putString("loginToken", token)
                .putInt("loginGender", gender).putBoolean("skip_intro", true).commit();
        portalController = Robolectric.buildActivity(PortalScene.class).setup();
        PortalScene portal = portalController.get();
        waitFor(() -> prefs().getInt("foodVersion", 21) > 21, 15000);
        return portal;
    }

    /** Posts a form to the API stand-in as the app does and returns its whole answer. */
    protected static JSONObject api(String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(servers().apiUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits until the last server call's progress dialog is closed. */
    protected static void settle() throws Exception {
        idle();
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** Shows a page as the app does and returns its fragment. */
    protected static Fragment page(PortalScene portal, int index) {
        portal.pageChange(index);
        idle();
        return current(portal);
    }

    protected static Fragment current(PortalScene portal) {
        return portal.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The texts of the shown text views under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        collect(view, list);
        return list;
    }

    private static void collect(View view, List<String> list) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            list.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), list);
    }
}
