/*
 * Robolectric tests of the portal's food pages as the guest login "0" on the fixed date DAY: group
 * list and search (page 1), food list and sorting (11), food detail (3), meal logging into the
 * diary (2), bookmark toggle, photo replace and restore, and favourites (7). guest() must run
 * first in each test because it stores the target date that diary writes use. detail() passes its
 * arguments through pageParams before page 3 is opened. exec and sql reach the app's SQLite tables
 * directly through MySQLiteHelper, to seed rows and to check what the pages stored. shown() waits
 * until an image view holds a bitmap of the expected width and returns that bitmap.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each food job: groups and search, sorted list, detail, meal log, bookmark, photo, favourites. */
public class FoodJobsTest extends AppTest {

    /** A fixed diary date, so these records meet no other test's day on the shared API stand-in. */
    static final String DAY = "15-03-2021", YMD = "2021-03-15";

    /**
     * The target date is stored before the portal opens; the portal is opened for guest id "0"
     * with an empty token and gender -1.
     */
    static PortalScene guest() throws Exception {
        prefs().edit().putString("target_date", DAY).commit();
        return openPortal("0", "", -1);
    }

    /**
     * from_page "1" and the food id are set first; page 3 is opened afterwards.
     */
    static Fragment detail(PortalScene portal, int foodId) {
        portal.pageParams("from_page", "1");
        portal.pageParams("food_id", String.valueOf(foodId));
        return page(portal, 3);
    }

    /**
     * Sets the text only; callers idle themselves when the change must be processed.
     */
    static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs the work it posted, so asserts see the result.
     */
    static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    /** Runs a change on the app's database. */
    static void exec(String query, Object... args) {
        // Each call opens the database through a new helper; arguments are bound to the ?
        // placeholders.
        new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(query, args);
    }

    /** The first column of each row the query gives, as text. */
    static List<String> sql(String query, String... args) {
        // Collects column 0 of each row as text and closes the cursor; no rows gives an empty
        // list.
        List<String> rows = new ArrayList<>();
        Cursor c = new MySQLiteHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(query, args);
        while (c.moveToNext())
            rows.add(c.getString(0));
        c.close();
        return rows;
    }

    /**
     * Reads every item from the adapter, including rows not laid out on screen, as FoodObj names.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FoodObj) adapter.getItem(i)).getName());
        return names;
    }

    /**
     * The bitmap's width is what shows which image was loaded: 720 for the default photo in these
     * tests, 64 for the camera picture.
     */
    static Bitmap shown(ImageView view, int width) throws Exception {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width, 5000);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    // Page 1 lists the seed's groups; a category opens page 11 with its foods; a search by name too.
    @Test
    public void groupsOpenTheirCategoriesAndSearchFindsFoodsByName() throws Exception {
        PortalScene portal = guest();
        Fragment groups = page(portal, 1);
        ExpandableListView list = groups.getView().findViewById(R.id.item_list);
        assertEquals(Arrays.asList("Grains", "Vegetables", "Fruits", "Milk and Protein"), texts(list));

        // Clicking group 3 expands it; its three children follow it at the end of the rows.
        list.performItemClick(list.getChildAt(3), 3, 3);
        idle();
        List<String> rows = texts(list);
        assertEquals(Arrays.asList("Milk and Protein", "Milk Products", "Meat and Fish", "Soy Products"),
                rows.subList(rows.size() - 4, rows.size()));
        // Turns child 0 of group 3 into a flat position, then into a child index by subtracting
        // the first visible position.
        int milk = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
        list.performItemClick(list.getChildAt(milk - list.getFirstVisiblePosition()), milk, milk);
        idle();
        assertTrue(current(portal) instanceof Section1Fragment_detail);
        assertEquals(Arrays.asList("Low-fat milk", "Low-fat plain yogurt"),
                texts(current(portal).getView().findViewById(R.id.section1_food_list)));

        // Back on the groups page, a search from the box opens the food list for "bread".
        portal.backBtnClick();
        idle();
        AutoCompleteTextView box = current(portal).getView().findViewById(R.id.search_box);
        box.setText("bread");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // White bread also matches, but it is disabled.
        assertEquals(Arrays.asList("Whole wheat bread"),
                texts(current(portal).getView().findViewById(R.id.section1_food_list)));
    }

    // The sort menu reorders the found foods by the chosen nutrient.
    @Test
    public void sortMenuReordersTheFoodListByANutrient() throws Exception {
        PortalScene portal = guest();
        // The food_name "e" filter gives the eight foods that the sort then orders.
        portal.pageParams("food_name", "e");
        Fragment foods = page(portal, 11);
        ListView list = foods.getView().findViewById(R.id.section1_food_list);
        View menu = foods.getView().findViewById(R.id.sort_menu);

        // The sort button shows the menu; choosing item 5 hides it again and relabels the button.
        click(foods, R.id.btn_sort);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(foods, R.id.sortMenu_5);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("Potassium ↓", ((TextView) foods.getView().findViewById(R.id.btn_sort)).getText().toString());
        assertEquals(Arrays.asList("Spinach, boiled", "Salmon, steamed", "Broccoli, boiled", "Choi sum, boiled",
                "Orange", "Steamed brown rice", "Whole wheat bread", "Steamed white rice"), names(list));
    }

    // Page 3 shows a food's nutrients for the amount entered, and its tips popup.
    @Test
    public void foodDetailShowsNutrientsForTheAmountAndOpensTips() throws Exception {
        PortalScene portal = guest();
        // Food 10 starts at the amount 1 with 102.00 kcal.
        Fragment food = detail(portal, 10);
        ListView elements = food.getView().findViewById(R.id.elements_list);
        assertTrue(texts(food.getView()).containsAll(Arrays.asList("Low-fat milk", "1 glass (about 240 ml)")));
        assertEquals("1", ((EditText) food.getView().findViewById(R.id.convert_input)).getText().toString());
        assertEquals(Arrays.asList("Energy", "102.00 kcal"), texts(elements).subList(0, 2));

        // 2.5 × 102 = 255, so the amount scales every nutrient row.
        type(food, R.id.convert_input, "2.5");
        idle();
        assertEquals(Arrays.asList("Energy", "255.00 kcal"), texts(elements).subList(0, 2));
        // An emptied amount counts as 0, also when the user leaves the app and comes back.
        type(food, R.id.convert_input, "");
        // Pausing and resuming with the amount field empty still shows 0.00 kcal.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(portal);
        host.callActivityOnResume(portal);
        idle();
        assertEquals(Arrays.asList("Energy", "0.00 kcal"), texts(elements).subList(0, 2));

        // The example button opens the tips activity.
        click(food, R.id.btn_example);
        Activity tips = next(portal, 1000);
        assertTrue(tips instanceof Section3_TipsActivity);
        assertTrue(texts(tips.getWindow().getDecorView()).contains("How to estimate an amount"));
    }

    // The meal amounts of a food are stored in the day's record, then the diary opens.
    @Test
    public void mealAmountsAreLoggedIntoTheDaysRecord() throws Exception {
        PortalScene portal = guest();
        // Food 8 gets breakfast 1 and lunch 0.5, and both amounts go into one selection string.
        Fragment food = detail(portal, 8);
        type(food, R.id.input_breakfast, "1");
        type(food, R.id.input_lunch, "0.5");
        click(food, R.id.btn_update);

        assertTrue(current(portal) instanceof Section2Fragment);
        assertEquals(Arrays.asList("8_a@1.0!8_c@0.5!"),
                sql("SELECT food_selection FROM app_fb_records WHERE login_id = ? AND record_date = ?", "0", YMD));
        // The record is the only row in the table, and its non_sync flag is 0.
        assertEquals(Arrays.asList("0"), sql("SELECT non_sync FROM app_fb_records"));
    }

    // The favourite button adds the food to the bookmarks, and a second press removes it.
    @Test
    public void favouriteButtonTogglesTheBookmark() throws Exception {
        // Food 12 starts with the add icon; the first press stores "12" as the guest's list and
        // shows a toast.
        PortalScene portal = guest();
        Fragment food = detail(portal, 12);
        ImageView button = food.getView().findViewById(R.id.btn_favorite);
        assertEquals(R.drawable.btn_bookmark_add, shadowOf(button.getDrawable()).getCreatedFromResId());
        click(food, R.id.btn_favorite);
        assertEquals(Arrays.asList("12"), sql("SELECT bookmark_list FROM app_fb_bookmark WHERE login_id = ?", "0"));
        assertEquals("Your favourites have been updated.", ShadowToast.getTextOfLatestToast());

        // A fresh page shows the stored state, and a second press removes the bookmark.
        food = detail(portal, 12);
        // A new detail page reads the stored bookmark and shows the remove icon.
        button = food.getView().findViewById(R.id.btn_favorite);
        assertEquals(R.drawable.btn_bookmark_remove, shadowOf(button.getDrawable()).getCreatedFromResId());
        click(food, R.id.btn_favorite);
        // Removing the last bookmark leaves the row with an empty list instead of deleting it.
        assertEquals(Arrays.asList(""), sql("SELECT bookmark_list FROM app_fb_bookmark"));
        assertEquals(R.drawable.btn_bookmark_add, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    // A camera photo replaces the food's photo; restore brings the default back.
    @Test
    public void cameraPhotoReplacesTheFoodPhotoAndRestoreUndoesIt() throws Exception {
        // The default photo of food 3 has to load (width 720) before it is edited.
        PortalScene portal = guest();
        Fragment food = detail(portal, 3);
        ImageView photo = food.getView().findViewById(R.id.photo);
        shown(photo, 720);

        // The edit dialog offers four choices; item 0 starts an image capture for a result.
        click(food, R.id.btn_edit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Camera", "Gallery", "Photo library", "Restore default photo"),
                texts(dialog.getListView()));
        shadowOf(dialog).clickOnItem(0);
        idle();
        Intent camera = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture writes to the EXTRA_OUTPUT path, so the test puts a 64×48 JPEG there itself.
        String file = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera app covers the portal while it runs.
        Instrumentation host = new Instrumentation();
        // The result is delivered while the portal is paused, then the portal resumes.
        host.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(camera, Activity.RESULT_OK, new Intent());
        host.callActivityOnResume(portal);
        idle();

        // The file path is stored in both the image table and the photo table for this food.
        assertEquals(Arrays.asList(file), sql("SELECT file_name FROM app_fb_usr_img WHERE login_id = ? AND food_id = ?", "0", "3"));
        assertEquals(Arrays.asList(file), sql("SELECT file_name FROM app_fb_usr_photo"));
        // The new bitmap is 64 wide and 48 high, matching the written JPEG.
        assertEquals(48, shown(photo, 64).getHeight());

        // Item 3 restores the default: the row is deleted, and the 720-wide photo, 238 high,
        // returns.
        click(food, R.id.btn_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals(0, sql("SELECT file_name FROM app_fb_usr_img").size());
        assertEquals(238, shown(photo, 720).getHeight());
    }

    // Page 7 lists the bookmarked foods, sorts them, logs amounts of one and removes another.
    @Test
    public void favouritesListSortLogAndRemove() throws Exception {
        PortalScene portal = guest();
        // Seeds bookmarks for foods 10, 5 and 4 directly; the list shows only two of them.
        exec("INSERT INTO app_fb_bookmark (login_id, bookmark_list, last_update, non_sync) VALUES (?, ?, ?, ?)",
                "0", "10,5,4", "2021-03-01 10:00:00", 0);
        Fragment favourites = page(portal, 7);
        View list = favourites.getView().findViewById(R.id.favorite_list);
        // White bread (4) is disabled; the others come in id order.
        assertEquals(Arrays.asList("Spinach, boiled", "Low-fat milk"), texts(list));

        // Sort item 1 reverses the order, putting milk before spinach.
        click(favourites, R.id.btn_sort);
        click(favourites, R.id.sortMenu_1);
        assertEquals(Arrays.asList("Low-fat milk", "Spinach, boiled"), texts(list));

        // After the sort, spinach is child 1; tapping it exposes itemRemove, and the dialog's
        // positive button confirms the removal.
        View spinach = ((android.view.ViewGroup) list).getChildAt(1);
        spinach.performClick();
        spinach.findViewById(R.id.itemRemove).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Low-fat milk"), texts(list));
        // Only id 5 leaves the stored list; id 4 stays although it is not shown.
        assertEquals(Arrays.asList("10,4"), sql("SELECT bookmark_list FROM app_fb_bookmark"));

        ((android.view.ViewGroup) list).getChildAt(0).performClick();
        // Tapping milk opens its amount inputs, with its unit "glass"; lunch 2 is logged as the
        // day's only selection, and the diary opens.
        idle();
        assertEquals("glass", ((TextView) favourites.getView().findViewById(R.id.unit_lunch)).getText().toString());
        type(favourites, R.id.input_lunch, "2");
        click(favourites, R.id.btn_update);
        assertTrue(current(portal) instanceof Section2Fragment);
        assertEquals(Arrays.asList("10_c@2.0!"),
                sql("SELECT food_selection FROM app_fb_records WHERE login_id = ? AND record_date = ?", "0", YMD));
    }
}
