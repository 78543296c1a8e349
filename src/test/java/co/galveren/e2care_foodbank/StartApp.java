package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.galveren.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the server stand-ins, runs the launcher SecondScene and
 * follows the app through intro and login to the home page, printing what each screen shows.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String USER = "chan", PASSWORD = "chan2024";

    @Test
    public void start() throws Exception {
        StubServers servers = StubServers.start();
        System.out.println("Stand-ins: API " + servers.apiUrl() + ", food data " + servers.syncUrl());

        Activity splash = Robolectric.buildActivity(SecondScene.class).setup().get();
        show("Splash (SecondScene)", splash);

        Activity intro = next(splash, 3000);
        show("Intro (IntroScene)", intro);
        intro.findViewById(R.id.btn_start).performClick();

        Activity login = next(intro, 0);
        show("Login (LoginScene)", login);
        ((EditText) login.findViewById(R.id.input_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.input_user_pwd)).setText(PASSWORD);
        System.out.println("Logging in as " + USER);
        login.findViewById(R.id.btn_login).performClick();

        final Activity portal = next(login, 10000);
        System.out.println("Logged in: " + portal.getSharedPreferences("user_data", 0).getString("loginName", ""));
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return portal.getSharedPreferences("user_data", 0).getInt("foodVersion", 21) > 21;
            }
        }, 15000);
        show("Home (PortalScene, page 0)", portal);

        SQLiteDatabase db = new MySQLiteHelper(portal).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name FROM app_fb_foods WHERE id > ? ORDER BY id", new String[]{"12"});
        while (c.moveToNext())
            System.out.println("Food data update brought: " + c.getString(0));
        c.close();
        System.out.println("Food data version: " + portal.getSharedPreferences("user_data", 0).getInt("foodVersion", 21));
        servers.stop();
    }

    /** Waits for the activity that the given one starts, and builds it. */
    private static Activity next(final Activity from, long millis) throws Exception {
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        }, Math.max(millis, 1000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
