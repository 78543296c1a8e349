/*
 * Robolectric tests of the entry flow: the splash (SecondScene), IntroScene and LoginScene, judged
 * by the activities they start and by the shared prefs. The skip_intro pref decides whether a new
 * user sees the intro or the login. portalAppLogin registers another package with a launcher
 * activity and saved credentials in its own prefs, and splashWithPortalApp then checks where the
 * splash forwards that login. The login and guest tests end by waiting until the stored
 * foodVersion is above 21. shownMessage waits until the progress dialog has been replaced by the
 * alert, then reads the alert's message.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, intro, login and guest. */
public class EntryJobsTest extends AppTest {

    /**
     * Package name used for the installed package, its launcher component and the package context
     * whose prefs hold the login.
     */
    private static final String PORTAL_APP = "co.galveren.e2care_portal";

    /** The splash opens the intro until it was passed once, then the login. */
    @Test
    public void splashRoutesToIntroOrLogin() throws Exception {
        // Fresh prefs have no skip_intro, so the splash starts the intro and finishes itself.
        Activity splash = Robolectric.buildActivity(SecondScene.class).setup().get();
        assertTrue(next(splash, 4000) instanceof IntroScene);
        assertTrue(splash.isFinishing());

        // Once skip_intro is set, the same splash goes to the login page instead.
        prefs().edit().putBoolean("skip_intro", true).commit();
        splash = Robolectric.buildActivity(SecondScene.class).setup().get();
        assertTrue(next(splash, 4000) instanceof LoginScene);
    }

    /**
     * With the portal app installed, its saved login is sent to the API and forwarded to
     * the portal (to the intro while that is not passed); a refused login falls back to the route.
     */
    @Test
    public void splashForwardsPortalAppLogin() throws Exception {
        // skip_intro is set, so an accepted login goes straight to the portal.
        prefs().edit().putBoolean("skip_intro", true).commit();
        // The extras carry the login id, name and gender returned by the API, and a non-empty
        // token.
        Intent intent = splashWithPortalApp("lee", "lee2024");
        assertEquals(PortalScene.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("loginID"));
        assertEquals("lee", intent.getStringExtra("loginName"));
        assertEquals(1, intent.getIntExtra("loginGender", -1));
        assertFalse(intent.getStringExtra("loginToken").isEmpty());

        // A refused password falls back to the normal route, LoginScene, with no extras at all.
        intent = splashWithPortalApp("lee", "wrong");
        assertEquals(LoginScene.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getExtras());

        // With the intro not yet passed, an accepted login is forwarded to the intro, which still
        // carries the login id.
        prefs().edit().putBoolean("skip_intro", false).commit();
        intent = splashWithPortalApp("wong", "wong2024");
        assertEquals(IntroScene.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("loginID"));
    }

    /** Runs the splash with the portal app installed holding that login; returns what it starts. */
    private static Intent splashWithPortalApp(String name, String pwd) throws Exception {
        // The credentials are written before the splash is built, so they are already in place
        // when the splash starts.
        portalAppLogin(name, pwd);
        Activity splash = Robolectric.buildActivity(SecondScene.class).setup().get();
        // The login call answers asynchronously, so the test waits for a started activity before
        // checking that the splash is finishing.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Installs the portal app with a launcher entry and its "e2care_data" login. */
    private static void portalAppLogin(String name, String pwd) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A data directory under the cache gives the package context a place for its prefs file.
        PackageInfo info = new PackageInfo();
        info.packageName = PORTAL_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PORTAL_APP;
        info.applicationInfo.dataDir = new File(app.getCacheDir(), PORTAL_APP).getPath();
        pm.installPackage(info);
        // The launcher activity is registered with a MAIN/LAUNCHER filter, as an installed app
        // would have.
        ComponentName main = new ComponentName(PORTAL_APP, PORTAL_APP + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // Mode 0 is MODE_PRIVATE; the keys mName and mPwd hold the saved login.
        app.createPackageContext(PORTAL_APP, 0).getSharedPreferences("e2care_data", 0).edit()
                .putString("mName", name).putString("mPwd", pwd).commit();
    }

    /** The intro's button marks it passed and goes on to login, or to the portal with a login. */
    @Test
    public void introButtonGoesToLoginOrPortal() throws Exception {
        // Started without extras, the intro's button sets skip_intro and opens LoginScene.
        Activity intro = Robolectric.buildActivity(IntroScene.class).setup().get();
        intro.findViewById(R.id.btn_start).performClick();
        assertTrue(prefs().getBoolean("skip_intro", false));
        assertEquals(LoginScene.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // With login extras, the button goes to the portal and passes on the id, name and gender.
        Intent withLogin = new Intent(RuntimeEnvironment.getApplication(), IntroScene.class)
                .putExtra("loginID", "2").putExtra("loginToken", "t").putExtra("loginName", "wong")
                .putExtra("loginGender", 0);
        intro = Robolectric.buildActivity(IntroScene.class, withLogin).setup().get();
        intro.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(PortalScene.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("loginID"));
        assertEquals("wong", intent.getStringExtra("loginName"));
        assertEquals(0, intent.getIntExtra("loginGender", -1));
        assertTrue(intro.isFinishing());
    }

    /** A valid login opens the portal, which keeps the login in the prefs. */
    @Test
    public void loginOpensPortalAndKeepsLogin() throws Exception {
        // Typed credentials for login id "1"; the click starts the login request.
        Activity login = Robolectric.buildActivity(LoginScene.class).setup().get();
        ((EditText) login.findViewById(R.id.input_user_name)).setText("chan");
        ((EditText) login.findViewById(R.id.input_user_pwd)).setText("chan2024");
        login.findViewById(R.id.btn_login).performClick();
        // The portal opens, and the login page finishes.
        Activity portal = next(login, 10000);
        assertTrue(portal instanceof PortalScene);
        assertTrue(login.isFinishing());
        // These prefs are checked after the portal opens, so the portal is the part shown to store
        // the login.
        assertEquals("1", prefs().getString("loginID", ""));
        assertEquals("chan", prefs().getString("loginName", ""));
        assertEquals(1, prefs().getInt("loginGender", -1));
        assertFalse(prefs().getString("loginToken", "").isEmpty());
        // Waits until the stored foodVersion rises above its default of 21.
        waitFor(() -> prefs().getInt("foodVersion", 21) > 21, 15000);
    }

    /** The guest way in stores an anonymous login and opens the portal. */
    @Test
    public void guestEntersPortal() throws Exception {
        // An earlier login is stored first, so the asserts show that the guest choice overwrites
        // it with id "0", an empty token and gender -1.
        prefs().edit().putString("loginID", "1").putString("loginToken", "old").commit();
        Activity login = Robolectric.buildActivity(LoginScene.class).setup().get();
        login.findViewById(R.id.btn_guest).performClick();
        assertEquals("0", prefs().getString("loginID", ""));
        assertEquals("", prefs().getString("loginToken", "x"));
        assertEquals(-1, prefs().getInt("loginGender", 0));
        assertTrue(next(login, 1000) instanceof PortalScene);
        waitFor(() -> prefs().getInt("foodVersion", 21) > 21, 15000);
    }

    /** The login's error paths: a wrong password and no network each show their message and open nothing. */
    @Test
    public void refusedLoginShowsMessage() throws Exception {
        // Wrong password for a valid user name: the alert carries the server's refusal text.
        Activity login = Robolectric.buildActivity(LoginScene.class).setup().get();
        ((EditText) login.findViewById(R.id.input_user_name)).setText("chan");
        ((EditText) login.findViewById(R.id.input_user_pwd)).setText("wong2024");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Wrong user name or password.", shownMessage(login));

        // Clearing the active network makes the next attempt fail with call_offline; nothing is
        // started, and loginID stays "".
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.input_user_pwd)).setText("chan2024");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.call_offline), shownMessage(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("loginID", ""));
    }

    /** Waits for the message dialog that follows the progress dialog and returns its text. */
    private static String shownMessage(Activity activity) throws Exception {
        // The latest dialog is the progress dialog; the wait ends only when a different dialog is
        // latest and showing.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissing the alert lets a second call find its own progress dialog as the latest one.
        dialog.dismiss();
        return message;
    }
}
