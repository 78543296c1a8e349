/*
 * Drives a PortalScene through its home page buttons, side panels, settings, nutrient tables,
 * organisation page, terms popup and share button, checking which fragment is current and what the
 * views show after each action. Every test starts from openPortal with the same arguments. The
 * private helpers at the bottom wrap the shared steps: click presses a view inside the current
 * fragment and idles, setting opens the right panel before pressing a setting, marked compares an
 * entry's background with lighter_green, and textSize reads the first home button's size. Any step
 * that changes the page is followed by idle() before the page is inspected.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home page, side panels, settings, tables, organisation, popup, share. */
public class PortalJobsTest extends AppTest {

    /** Each home page button opens its page, and back returns home. */
    @Test
    public void homeButtonsOpenTheirPages() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        // The two arrays are parallel, so buttons[i] must open pages[i]; page 3 has no button
        // here, and btn_page_6 leads to OrganisationFragment rather than a numbered section.
        int[] buttons = {R.id.btn_page_1, R.id.btn_page_2, R.id.btn_page_4, R.id.btn_page_5,
                R.id.btn_page_6, R.id.btn_page_7, R.id.btn_page_8};
        Class<?>[] pages = {Section1Fragment.class, Section2Fragment.class, Section4Fragment.class,
                Section5Fragment.class, OrganisationFragment.class, Section7Fragment.class,
                Section8Fragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(portal, buttons[i]);
            assertSame(pages[i], current(portal).getClass());
            // Back is called on the scene directly, and idle() follows so each loop pass starts
            // again from MainFragment.
            portal.backBtnClick();
            idle();
            assertTrue(current(portal) instanceof MainFragment);
        }
    }

    /** The left panel opens and closes, and its menu changes the page and marks its entry. */
    @Test
    public void leftPanelMenuChangesPage() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        View panel = portal.findViewById(R.id.left_panel);
        // The same button toggles the panel, so whether it shows depends on how many presses came
        // before.
        click(portal, R.id.btn_panel_left);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(portal, R.id.btn_panel_left);
        assertEquals(View.GONE, panel.getVisibility());

        // Choosing a menu entry must close the panel and also move the highlight from menu_page_0
        // to menu_page_8, which marked reads from each entry's background colour.
        click(portal, R.id.btn_panel_left);
        portal.findViewById(R.id.menu_page_8).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(current(portal) instanceof Section8Fragment);
        assertTrue(marked(portal, R.id.menu_page_8));
        assertFalse(marked(portal, R.id.menu_page_0));

        // Pressing the left button while the right panel is open hides the right one and shows the
        // left, so only one panel is open at the end of this sequence.
        click(portal, R.id.btn_panel_right);
        assertEquals(View.VISIBLE, portal.findViewById(R.id.right_panel).getVisibility());
        click(portal, R.id.btn_panel_left);
        assertEquals(View.GONE, portal.findViewById(R.id.right_panel).getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /**
     * The settings save the text size and language and rebuild the page shown, keeping its
     * type, in the new size and language.
     */
    @Test
    public void settingsChangeTextSizeAndLanguage() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        float normal = textSize(portal);
        // themeControl is stored as 3 for larger and 1 for smaller; each size is read again after
        // the setting, so the final check needs smaller < normal < larger.
        setting(portal, R.id.setting_text_larger);
        assertEquals(3, prefs().getInt("themeControl", 0));
        float larger = textSize(portal);
        setting(portal, R.id.setting_text_smaller);
        assertEquals(1, prefs().getInt("themeControl", 0));
        assertTrue(textSize(portal) < normal && normal < larger);

        // The language is switched while page 8 is shown, so the test checks that Section8Fragment
        // is kept and that both its text and the left menu's label are reloaded in Chinese, with
        // the zh entry marked.
        page(portal, 8);
        setting(portal, R.id.setting_lang_zh);
        assertEquals("zh", prefs().getString("localeControl", ""));
        assertTrue(current(portal) instanceof Section8Fragment);
        assertTrue(texts(current(portal).getView()).contains("營養素含量表"));
        assertEquals("營養素列表", ((TextView) portal.findViewById(R.id.menu_page_8)).getText().toString());
        assertTrue(marked(portal, R.id.setting_lang_zh));
    }

    /**
     * Each table button shows its own table and hides the one shown before; the page
     * shows its tables again when Back returns to it.
     */
    @Test
    public void nutrientTableButtonsSwitchTable() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        View page = page(portal, 8).getView();
        int[] tables = {R.id.table_calcium, R.id.table_magnesium, R.id.table_potassium,
                R.id.table_fiber, R.id.table_sodium, R.id.table_cholesterol};
        int[] buttons = {R.id.calcium_btn, R.id.magnesium_btn, R.id.potassium_btn,
                R.id.fiber_btn, R.id.sodium_btn, R.id.cholesterol_btn};
        assertEquals(View.VISIBLE, page.findViewById(R.id.table_calcium).getVisibility());
        // The buttons are pressed out of order, so each press must hide a table that is not next
        // to it; for button b only tables[b] may be visible, e.g. after b = 5 only
        // table_cholesterol shows.
        for (int b : new int[]{1, 5, 0, 3}) {
            page.findViewById(buttons[b]).performClick();
            for (int t = 0; t < tables.length; t++)
                assertEquals("button " + b + " table " + t, t == b ? View.VISIBLE : View.GONE,
                        page.findViewById(tables[t]).getVisibility());
        }

        // After Search opens Section1Fragment and backBtn returns, the page view is fetched again,
        // and calcium shows rather than fiber, the table chosen last.
        page.findViewById(R.id.btn_search).performClick();
        idle();
        assertTrue(current(portal) instanceof Section1Fragment);
        click(portal, R.id.backBtn);
        assertTrue(current(portal) instanceof Section8Fragment);
        page = current(portal).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.table_calcium).getVisibility());
        page.findViewById(R.id.sodium_btn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.table_sodium).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.table_calcium).getVisibility());
    }

    /** The organisation page shows its text and opens the side panels. */
    @Test
    public void organisationPage() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        View page = page(portal, 6).getView();
        assertTrue(texts(page).contains(portal.getString(R.string.header_organisation)));
        assertTrue(texts(page).contains(portal.getString(R.string.org_body)));
        // The panel buttons inside the organisation page open the same scene-level panels as those
        // on the home page.
        page.findViewById(R.id.btn_panel_right).performClick();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.right_panel).getVisibility());
        page.findViewById(R.id.btn_panel_left).performClick();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.left_panel).getVisibility());
    }

    /** The terms button opens the popup with its title, and the close button ends it. */
    @Test
    public void termsPopupShowsTitleAndCloses() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        click(portal, R.id.btn_terms);
        // The popup is a separate activity taken from next, not a fragment; btn_close must leave
        // it finishing.
        Activity popup = next(portal, 1000);
        assertTrue(popup instanceof PopupActivity);
        assertEquals(portal.getString(R.string.main_terms_title),
                ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        popup.findViewById(R.id.btn_close).performClick();
        assertTrue(popup.isFinishing());
    }

    /** The share button offers the app's text to the apps that take text. */
    @Test
    public void shareButtonSendsText() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        click(portal, R.id.btn_share_app);
        // Sharing starts a chooser intent; the ACTION_SEND with type text/plain and
        // main_share_text is nested in its EXTRA_INTENT.
        Intent chooser = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(portal.getString(R.string.main_share_title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(portal.getString(R.string.main_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * backBtnClick pops the back stack, or shows the home page when it is empty; pageParams reach
     * only the next page.
     */
    @Test
    public void backAndPageParams() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        // After pageBack(8) the back stack holds no entry, so the next Back has nothing to pop and
        // shows MainFragment.
        portal.pageBack(8);
        idle();
        assertEquals(0, portal.getSupportFragmentManager().getBackStackEntryCount());
        current(portal).getView().findViewById(R.id.backBtn).performClick();
        idle();
        assertTrue(current(portal) instanceof MainFragment);

        // The parameter set here reaches page 6's arguments, but page 8, opened next, gets null
        // arguments, so a parameter is used once; Back from page 8 then returns the same page 6
        // instance, not a new one.
        portal.pageParams("food_id", "3");
        Fragment withParams = page(portal, 6);
        assertEquals("3", withParams.getArguments().getString("food_id"));
        assertNull(page(portal, 8).getArguments());
        current(portal).getView().findViewById(R.id.backBtn).performClick();
        idle();
        assertSame(withParams, current(portal));
    }

    private static void click(PortalScene portal, int id) {
        // The view is looked up in the current fragment's view, so ids inside the scene's panels
        // need portal.findViewById instead.
        current(portal).getView().findViewById(id).performClick();
        idle();
    }

    private static boolean marked(PortalScene portal, int id) {
        // This assumes the entry's background is a ColorDrawable; the cast throws for any other
        // drawable.
        ColorDrawable background = (ColorDrawable) portal.findViewById(id).getBackground();
        return background.getColor() == portal.getResources().getColor(R.color.lighter_green);
    }

    private static void setting(PortalScene portal, int id) {
        // The setting ids are then looked up on the scene, the same way right_panel is.
        current(portal).getView().findViewById(R.id.btn_panel_right).performClick();
        portal.findViewById(id).performClick();
        idle();
    }

    private static float textSize(PortalScene portal) {
        // btn_page_1 sits on the home page, so this must be called while MainFragment is current.
        return ((TextView) current(portal).getView().findViewById(R.id.btn_page_1)).getTextSize();
    }
}
