/*
 * Robolectric tests of the portal's first build against the stub servers. Each test checks that
 * the bundled photos were copied, then checks the food data. Online, the stub's version 22 is
 * stored along with its photos; offline, the seeded data and version stay untouched. The update
 * helper reruns SyncTask directly to check its answer when nothing new is brought in.
 */
package co.galveren.e2care_foodbank;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first build of the portal copies the bundled photos, then brings in newer food data. */
public class DataUpdateTest extends AppTest {

    /** Each photo of the assets' photos folder is in the app's photos folder, byte for byte. */
    private static void assertPhotosCopied(PortalScene portal) throws Exception {
        String[] names = portal.getAssets().list("photos");
        // Guards against an empty assets folder, which would let the loop below pass without
        // checking anything.
        assertTrue(names.length > 0);
        for (String name : names) {
            try (InputStream in = portal.getAssets().open("photos/" + name)) {
                File copy = new File(portal.mFilePath, "photos/" + name);
                assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    /**
     * Opens its own data source per call and closes it in finally; the second argument "0" is the
     * same login id the tests open the portal with.
     */
    private static FoodObj food(int id) {
        MySQLDataSource data = new MySQLDataSource(RuntimeEnvironment.getApplication());
        data.open();
        try {
            return data.getFoodRecord(id, "0");
        } finally {
            data.close();
        }
    }

    /** Runs the food data update from the given version, as the portal does, and gives its answer. */
    private static Object[] update(PortalScene portal, int version) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("version", String.valueOf(version)));
        // The callback fills this array on the main thread, and waitFor polls until answer[0] is
        // set, failing after 10 seconds. An array is used because the lambda can only capture an
        // effectively final variable.
        final Object[] answer = new Object[2];
        new SyncTask(portal, params, (changed, newVersion) -> {
            answer[0] = changed;
            answer[1] = newVersion;
        }).execute();
        waitFor(() -> answer[0] != null, 10000);
        return answer;
    }

    @Test
    public void firstBuildCopiesPhotosAndBringsTheNewerFood() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        assertPhotosCopied(portal);
        // openPortal has already waited for foodVersion to rise above the seed's 21; the stub
        // serves exactly 22.
        assertEquals(22, prefs().getInt("foodVersion", 0));

        portal.pageParams("food_name", "tofu");
        assertTrue(texts(page(portal, 11).getView()).contains("Firm tofu"));

        // After the update, each of food 13's three photo columns holds the absolute path of a
        // file under mFilePath, named by id and use, holding the bytes served by the stub.
        FoodObj tofu = food(13);
        byte[] served = Files.readAllBytes(Paths.get("stubs/services/food_photo.png"));
        String[] photos = {tofu.getFileName(), tofu.getFileSearch(), tofu.getFileBookmark()};
        String[] names = {"13_record.png", "13_search.png", "13_bookmark.png"};
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(portal.mFilePath, names[i]).getAbsolutePath(), photos[i]);
            assertArrayEquals(served, Files.readAllBytes(Paths.get(photos[i])));
        }
        // Nothing newer than 22: no change is reported.
        assertArrayEquals(new Object[] {false, 0}, update(portal, 22));
    }

    @Test
    public void offlineTheFoodDataStaysAsItWas() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the portal's sync stops early, so foodVersion never rises and
        // openPortal's wait cannot be used.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putString("loginID", "0").putBoolean("skip_intro", true).commit();
        PortalScene portal = Robolectric.buildActivity(PortalScene.class).setup().get();
        final String syncText = portal.getString(R.string.sync_text);
        // Waits instead for the sync progress dialog, picked out by its message, to be closed.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof ProgressDialog && !d.isShowing()
                    && syncText.equals(shadowOf((ProgressDialog) d).getMessage().toString());
        }, 15000);

        assertPhotosCopied(portal);
        assertFalse(prefs().contains("foodVersion"));
        // No row for 13 exists before the update, so the object returned for it carries id 0.
        assertEquals(0, food(13).getId());
        assertFalse(new File(portal.mFilePath, "13_record.png").exists());
        assertArrayEquals(new Object[] {false, 0}, update(portal, 21));
    }
}
