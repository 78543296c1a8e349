/*
 * Runs the app from SecondScene through the splash, intro and login screens to the home page,
 * printing each screen's texts with show. Each screen is taken from next, with a timeout, on the
 * screen before it, and login types fixed credentials. The test then waits for foodVersion to rise
 * above 21 and prints the foods with id above 12 from the app's database, with the final version.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): with the server stand-ins running, runs the launcher SecondScene and
 * follows the app through intro and login to the home page, printing what each screen shows.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {

    private static final String USER = "chan", PASSWORD = "chan2024";

    @Test
    public void start() throws Exception {
        System.out.println("Stand-ins: API " + servers().apiUrl() + ", food data " + servers().syncUrl());

        Activity splash = Robolectric.buildActivity(SecondScene.class).setup().get();
        show("Splash (SecondScene)", splash);

        Activity intro = next(splash, 3000);
        show("Intro (IntroScene)", intro);
        intro.findViewById(R.id.btn_start).performClick();

        Activity login = next(intro, 1000);
        show("Login (LoginScene)", login);
        ((EditText) login.findViewById(R.id.input_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.input_user_pwd)).setText(PASSWORD);
        System.out.println("Logging in as " + USER);
        login.findViewById(R.id.btn_login).performClick();

        Activity portal = next(login, 10000);
        System.out.println("Logged in: " + prefs().getString("loginName", ""));
        // 21 is also the default read when foodVersion is unset, so the wait ends only once a
        // stored version is higher.
        waitFor(() -> prefs().getInt("foodVersion", 21) > 21, 15000);
        show("Home (PortalScene, page 0)", portal);

        SQLiteDatabase db = new MySQLiteHelper(portal).getReadableDatabase();
        // Rows with id above 12 are printed, in id order, as those the update brought.
        Cursor c = db.rawQuery("SELECT name FROM app_fb_foods WHERE id > ? ORDER BY id", new String[]{"12"});
        while (c.moveToNext())
            System.out.println("Food data update brought: " + c.getString(0));
        c.close();
        db.close();
        System.out.println("Food data version: " + prefs().getInt("foodVersion", 21));
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title + " ==");
        for (String text : texts(activity.getWindow().getDecorView()))
            System.out.println("  " + text.replace('\n', ' '));
    }
}
