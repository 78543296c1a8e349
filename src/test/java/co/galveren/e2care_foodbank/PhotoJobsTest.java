package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo library (page 5) and one photo (page 51). */
public class PhotoJobsTest extends AppTest {

    /**
     * The device's media scanner: starting a camera intent, Android 15 asks it (MediaStore.scanFile)
     * about a file:// output of an app that targets API 22 and uses its answer; this one answers
     * with the file's own URI, which Robolectric's empty media provider would not.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mediaScanner() {
        // Runs before each test, so the provider is in place whenever a test starts the camera.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Clicks the camera button of the shown page and plays the camera: a JPEG to the output, OK. */
    private static File takePhoto(PortalScene portal) throws Exception {
        current(portal).getView().findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
        File file = new File(output.getPath());
        // A blank 64×48 JPEG at the requested path gives the app a non-empty file to store.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The result carries an empty Intent, because the photo is already where the app asked for
        // it.
        shadowOf(portal).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
        idle();
        return file;
    }

    private static List<PhotoObj> photos(String loginID) {
        // A separate source is closed in finally, so a failed query does not leave it open.
        MySQLDataSource data = new MySQLDataSource(RuntimeEnvironment.getApplication());
        data.open();
        try {
            return data.getPhotoList(loginID);
        } finally {
            data.close();
        }
    }

    private static GridView grid(PortalScene portal) {
        GridView grid = (GridView) current(portal).getView().findViewById(R.id.gridview);
        // Idles after the lookup so that pending adapter changes reach the grid before its
        // children are counted.
        idle();
        return grid;
    }

    @Test
    public void takeDescribeShareAndDeleteAPhoto() throws Exception {
        PortalScene portal = openPortal("2", "", 0);
        page(portal, 5);
        File file = takePhoto(portal);
        // A successful capture opens the new photo's page, and the file lies in the portal's photo
        // folder.
        assertTrue(current(portal) instanceof Section5Fragment_detail);
        assertTrue(file.getParentFile().equals(portal.mFilePath) && file.length() > 0);

        View detail = current(portal).getView();
        ((EditText) detail.findViewById(R.id.input_desc)).setText("Lunch box");
        detail.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("Lunch box", share.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(file), streams.get(0));

        // Going back stores the description typed on the photo page.
        portal.backBtnClick();
        idle();
        List<PhotoObj> stored = photos("2");
        assertEquals(1, stored.size());
        assertEquals(file.getAbsolutePath(), stored.get(0).getFileName());
        assertEquals("Lunch box", stored.get(0).getDesc());

        GridView grid = grid(portal);
        assertEquals(1, grid.getChildCount());
        View delete = current(portal).getView().findViewById(R.id.btn_delete);
        // Checking a cell makes the delete button fully opaque. Deleting then removes the row, the
        // grid cell and the file.
        grid.getChildAt(0).findViewById(R.id.item_check).performClick();
        assertEquals(1f, delete.getAlpha(), 0f);
        delete.performClick();
        idle();
        assertEquals(0, grid(portal).getChildCount());
        assertTrue(photos("2").isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void aLibraryPhotoBecomesAFoodsPhoto() throws Exception {
        PortalScene portal = openPortal("2", "", 0);
        page(portal, 5);
        File file = takePhoto(portal);

        // Passes food 5 to the food page. Item 2 of its edit dialog opens the library to pick a
        // photo for it.
        portal.pageParams("food_id", "5");
        page(portal, 3).getView().findViewById(R.id.btn_edit).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        Fragment library = current(portal);
        assertTrue(library instanceof Section5Fragment);
        // In pick mode the camera button is not clickable and the check boxes are hidden.
        assertFalse(library.getView().findViewById(R.id.btn_photo).isClickable());
        GridView grid = grid(portal);
        View cell = grid.getChildAt(0);
        assertEquals(View.GONE, cell.findViewById(R.id.item_check).getVisibility());

        // Opening a cell in pick mode shows the confirm panel, and OK returns to the food page.
        grid.performItemClick(cell, 0, 0);
        idle();
        View detail = current(portal).getView();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.control_panel).getVisibility());
        detail.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(current(portal) instanceof Section3Fragment);
        assertTrue(texts(current(portal).getView()).contains("Spinach, boiled"));
        MySQLDataSource data = new MySQLDataSource(portal);
        data.open();
        FoodObj food = data.getFoodRecord(5, "2");
        String other = data.getFoodRecord(5, "1").getFileBookmark();
        data.close();
        // The photo becomes user 2's name and bookmark image for food 5, while user 1 still sees
        // an empty bookmark image.
        assertEquals(file.getAbsolutePath(), food.getFileBookmark());
        assertEquals(file.getAbsolutePath(), food.getFileName());
        assertEquals("", other);

        // From the menu, the library opens to browse again.
        portal.findViewById(R.id.menu_page_5).performClick();
        idle();
        assertTrue(current(portal).getView().findViewById(R.id.btn_photo).isClickable());
        assertEquals(View.VISIBLE, grid(portal).getChildAt(0).findViewById(R.id.item_check).getVisibility());
    }

    /**
     * A capture from the library and from a photo's page survives the portal being rebuilt while
     * the camera runs (e.g. on rotation), and a photo tagged as turned by 270 degrees is saved upright.
     */
    @Test
    public void aCaptureSurvivesARebuiltPortalAndIsSavedUpright() throws Exception {
        PortalScene portal = openPortal("2", "", 0);
        page(portal, 5);
        // Runs twice, so the second capture is added to the first instead of replacing it.
        for (int shot = 1; shot <= 2; shot++) {
            current(portal).getView().findViewById(R.id.btn_photo).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(portal).getNextStartedActivityForResult();
            File file = new File(((Uri) sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // Tags the file as turned 270 degrees before the app reads it.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
            exif.saveAttributes();

            // recreate returns a new portal, so the local reference is replaced. The old one no
            // longer receives results.
            portal = portalController.recreate().get();
            // The rebuilt portal holds just one page in its container, not a restored page plus a
            // new one.
            assertEquals(1, ((ViewGroup) portal.findViewById(R.id.frame_container)).getChildCount());
            // Delivers the result with the original request code, which the rebuilt portal must
            // still recognise.
            shadowOf(portal).callOnActivityResult(sent.requestCode, Activity.RESULT_OK, new Intent());
            idle();
            assertTrue(current(portal) instanceof Section5Fragment_detail);
            assertEquals(shot, photos("2").size());
            BufferedImage saved = ImageIO.read(file);
            // The saved pixels are turned upright, so the 64×48 capture becomes 48 wide and 64
            // high.
            assertEquals(Arrays.asList(48, 64), Arrays.asList(saved.getWidth(), saved.getHeight()));
        }
    }

    @Test
    public void deleteWaitsForOkAndACancelledOrLostPhotoLeavesNothing() throws Exception {
        PortalScene portal = openPortal("2", "", 0);
        page(portal, 5);
        File file = takePhoto(portal);
        View detail = current(portal).getView();
        View panel = detail.findViewById(R.id.control_panel);
        detail.findViewById(R.id.btn_delete).performClick();
        // Delete only shows the confirm panel. Cancel hides it and keeps the row, and only OK
        // deletes the photo and its file.
        assertEquals(View.VISIBLE, panel.getVisibility());
        detail.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, photos("2").size());
        detail.findViewById(R.id.btn_delete).performClick();
        detail.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(current(portal) instanceof Section5Fragment);
        assertTrue(photos("2").isEmpty());
        assertFalse(file.exists());

        // The camera sent back without a photo: no row, the page stays.
        current(portal).getView().findViewById(R.id.btn_photo).performClick();
        // A cancelled camera with no data adds no row and leaves the library showing.
        shadowOf(portal).receiveResult(shadowOf(portal).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(current(portal) instanceof Section5Fragment);
        assertTrue(photos("2").isEmpty());

        // A photo whose file is gone does not open: the home page shows instead.
        file = takePhoto(portal);
        portal.backBtnClick();
        idle();
        // The row stays but its file is removed, so opening the cell falls back to the home page.
        assertTrue(file.delete());
        grid(portal).performItemClick(grid(portal).getChildAt(0), 0, 0);
        idle();
        assertTrue(current(portal) instanceof MainFragment);
    }
}
