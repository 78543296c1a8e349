package co.galveren.e2care_foodbank;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the portal screen. It holds the theme and locale settings, the page switching of the
 * fragments in R.id.frame_container, the left panel (page menu) and the right panel (settings).
 * The subclass sets its theme and content view, then calls init().
 */
public class MyCustomActivity extends FragmentActivity implements onPanelActionListener, onPageChangeListener {

    /**
     * Text size: 1 smaller, 2 normal, 3 larger.
     */
    protected int mThemeControl;
    /**
     * Language: "en" or "zh".
     */
    protected String mLocaleControl;

    /**
     * Scroll state of the food group list, kept here while Section1Fragment's view is destroyed.
     */
    public Bundle mFoodExpandList;

    /**
     * Folder for photos: external files dir + /foodbank/ when mounted, else the files dir.
     */
    public File mFilePath;

    /**
     * Parameters collected by pageParams for the next pageChange.
     */
    private Bundle mParams;

    /**
     * False until the first init(), so the start services run once and not on a refresh.
     */
    private Boolean mStarted = false;

    private View mLeftPanel, mRightPanel, mOverlay;

    // Pages of the left panel and their menu entries, in the same order.
    private static final int[] MENU_PAGES = {0, 1, 2, 4, 5, 6, 7, 8};
    private static final int[] MENU_IDS = {R.id.menu_page_0, R.id.menu_page_1, R.id.menu_page_2,
            R.id.menu_page_4, R.id.menu_page_5, R.id.menu_page_6, R.id.menu_page_7, R.id.menu_page_8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the subclass sets its theme and locale.
        initPreferences();
        saveLoginData();

        mParams = new Bundle();

        // Same folder rule as SyncTask.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            mFilePath = new File(getExternalFilesDir(null), "/foodbank/");
        else
            mFilePath = new File(getFilesDir(), "/foodbank/");

        if (!mFilePath.exists()) mFilePath.mkdirs();

        // CameraObj.displayPhoto needs an initialised ImageLoader.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
    }

    private void initPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        mThemeControl = sharedPreferences.getInt("themeControl", 2);
        mLocaleControl = sharedPreferences.getString("localeControl", "en");
    }

    /**
     * Keeps the login this screen was started with (from LoginScene, IntroScene or SecondScene).
     * Without the extras the stored login stays as it is.
     */
    private void saveLoginData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("loginID")) {
            SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
            editor.putString("loginID", extras.getString("loginID", "0"));
            editor.putString("loginToken", extras.getString("loginToken", ""));
            editor.putString("loginName", extras.getString("loginName", ""));
            editor.putInt("loginGender", extras.getInt("loginGender", -1));
            editor.apply();
        }
    }

    /**
     * Wires the side panels of the current content view. On the first call only, the photos are
     * copied from the assets and then the food data is updated.
     */
    protected void init() {
        initLeftPanel();
        initRightPanel();

        if (!mStarted) {
            mStarted = true;

            OnStartService startService = new OnStartService(this, new OnStartService.OnCallBackInterface() {
                @Override
                public void onFinished() {
                    syncFoodData();
                }
            });
            startService.execute();
        }
    }

    /**
     * Asks for the food rows newer than the stored version and keeps the version reported back.
     */
    private void syncFoodData() {
        final SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        final int version = sharedPreferences.getInt("foodVersion", 21);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("version", String.valueOf(version)));

        SyncTask syncTask = new SyncTask(this, params, new SyncTask.OnCallBackInterface() {
            @Override
            public void onFinished(Boolean isChanged, int newVersion) {
                // Only a successful sync that brought rows newer than the stored version is saved.
                if (isChanged && newVersion > version) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("foodVersion", newVersion);
                    editor.apply();
                }
            }
        });
        syncTask.execute();
    }

    private void initLeftPanel() {
        mLeftPanel = findViewById(R.id.left_panel);
        mRightPanel = findViewById(R.id.right_panel);
        mOverlay = findViewById(R.id.panel_overlay);

        // A tap beside an open panel closes it.
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanels();
            }
        });

        for (int i = 0; i < MENU_IDS.length; i++) {
            final int page = MENU_PAGES[i];
            findViewById(MENU_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePanels();
                    // The photo library opens to browse, not to pick a food's photo.
                    if (page == 5)
                        pageParams("action", "");
                    pageChange(page);
                }
            });
        }
    }

    private void initRightPanel() {
        setSettingClick(R.id.setting_text_smaller, 1, null);
        setSettingClick(R.id.setting_text_normal, 2, null);
        setSettingClick(R.id.setting_text_larger, 3, null);
        setSettingClick(R.id.setting_lang_en, 0, "en");
        setSettingClick(R.id.setting_lang_zh, 0, "zh");

        // Marks the current choices.
        markEntry(R.id.setting_text_smaller, mThemeControl == 1);
        markEntry(R.id.setting_text_normal, mThemeControl != 1 && mThemeControl != 3);
        markEntry(R.id.setting_text_larger, mThemeControl == 3);
        markEntry(R.id.setting_lang_en, mLocaleControl.equalsIgnoreCase("en"));
        markEntry(R.id.setting_lang_zh, !mLocaleControl.equalsIgnoreCase("en"));
    }

    /**
     * A theme of 0 leaves the text size alone; a null locale leaves the language alone.
     */
    private void setSettingClick(int viewId, final int theme, final String locale) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                if (theme != 0) {
                    mThemeControl = theme;
                    editor.putInt("themeControl", theme);
                }
                if (locale != null) {
                    mLocaleControl = locale;
                    editor.putString("localeControl", locale);
                }
                editor.apply();

                closePanels();
                refreshView();
            }
        });
    }

    private void markEntry(int viewId, Boolean selected) {
        TextView entry = (TextView) findViewById(viewId);
        if (selected)
            entry.setBackgroundColor(getResources().getColor(R.color.lighter_green));
        else
            entry.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    private void closePanels() {
        mLeftPanel.setVisibility(View.GONE);
        mRightPanel.setVisibility(View.GONE);
        mOverlay.setVisibility(View.GONE);
    }

    /**
     * Marks the entry of the given page in the left panel.
     */
    public void changeSelected(int page) {
        for (int i = 0; i < MENU_IDS.length; i++) {
            markEntry(MENU_IDS[i], MENU_PAGES[i] == page);
        }
    }

    /**
     * Applies mLocaleControl again, e.g. after DatePickerActivity switched the locale.
     */
    public void keepLocale() {
        Locale locale = new Locale(mLocaleControl);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds the screen after a settings change; PortalScene overrides it.
     */
    protected void refreshView() {
    }

    @Override
    public void onLeftPanelClicked() {
        if (mLeftPanel.getVisibility() == View.VISIBLE) {
            closePanels();
        } else {
            mRightPanel.setVisibility(View.GONE);
            mLeftPanel.setVisibility(View.VISIBLE);
            mOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRightPanelClicked() {
        if (mRightPanel.getVisibility() == View.VISIBLE) {
            closePanels();
        } else {
            mLeftPanel.setVisibility(View.GONE);
            mRightPanel.setVisibility(View.VISIBLE);
            mOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the fragment of a page; null for an unknown index.
     */
    private Fragment createPage(int index) {
        switch (index) {
            case 0:
                return new MainFragment();
            case 1:
                return new Section1Fragment();
            case 11:
                return new Section1Fragment_detail();
            case 2:
                return new Section2Fragment();
            case 3:
                return new Section3Fragment();
            case 4:
                return new Section4Fragment();
            case 5:
                return new Section5Fragment();
            case 51:
                return new Section5Fragment_detail();
            case 6:
                return new OrganisationFragment();
            case 7:
                return new Section7Fragment();
            case 8:
                return new Section8Fragment();
            default:
                return null;
        }
    }

    /**
     * Hands the collected parameters, if any, to the fragment and empties them.
     */
    private void takeParams(Fragment fragment) {
        if (!mParams.isEmpty()) {
            fragment.setArguments(mParams);
            mParams = new Bundle();
        }
    }

    @Override
    public void pageChange(int index) {
        showPage(index, true);
    }

    @Override
    public void pageBack(int index) {
        showPage(index, false);
    }

    /**
     * Replaces the page in R.id.frame_container, on the back stack when asked.
     */
    private void showPage(int index, Boolean backStack) {
        Fragment fragment = createPage(index);
        if (fragment == null)
            return;

        takeParams(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment);
        if (backStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void pageParams(String key, String value) {
        mParams.putString(key, value);
    }

    @Override
    public void backBtnClick() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0)
            manager.popBackStack();
        else
            pageBack(0);
    }

    @Override
    public void shareApp(String title, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, title));
    }
}
