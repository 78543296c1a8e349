/*
 * Splash screen that applies the saved language and then decides which screen comes next. It reads
 * skip_intro and localeControl from the "user_data" preferences and forces that locale onto the
 * base context before the layout is inflated. It then tries a silent login with the user name and
 * password stored by the co.galveren.e2care_portal package. If that package is absent or its
 * preferences can't be read, or the login fails, it waits two seconds and opens LoginScene or
 * IntroScene. A successful login instead forwards the account details to PortalScene or
 * IntroScene, and both paths finish this activity so it leaves the back stack.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SecondScene extends Activity {

    /**
     * Whether to bypass IntroScene, read from skip_intro with a default of false; it picks the
     * target screen in both the redirect and the portal path.
     */
    private Boolean mSkipIntro;
    /**
     * Language code for the app locale, read from localeControl with a default of "en".
     */
    private String mLocaleControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the locale block, which builds its Locale from mLocaleControl.
        initPreferences();

        // Locale Control //
        Locale locale = new Locale(mLocaleControl);
        // The locale is applied before setContentView so that the inflated layout resolves strings
        // for the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // ========================//

        setContentView(R.layout.activity_second_scene);
        try {
            // The catch keeps a failure here, such as getActionBar() returning null under a theme
            // without an action bar, from stopping startup.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A false result means no login request was started, so the timed redirect is the only way
        // forward; when it is true, the login callback decides where to go.
        if (!checkPortalLogin())
            startDelayRedirect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_second_scene, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true as soon as a login request has been started, not when the login succeeds;
     * returns false when the portal package has no launch intent or reading its preferences
     * throws.
     */
    private Boolean checkPortalLogin() {
        try {
            PackageManager manager = getApplication().getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage("co.galveren.e2care_portal");
            if (intent == null)
                return false;

            // A context for the other package gives access to its "e2care_data" preferences; a
            // missing key gives an empty string, which is still sent as a login parameter.
            Context ct = createPackageContext("co.galveren.e2care_portal", Context.MODE_PRIVATE);
            SharedPreferences portalPreferences = ct.getSharedPreferences("e2care_data",
                    Context.MODE_PRIVATE);
            String mName = portalPreferences.getString("mName", "");
            String mPwd = portalPreferences.getString("mPwd", "");

            // Check authorization //
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "login"));
            params.add(new BasicNameValuePair("user_name", mName));
            params.add(new BasicNameValuePair("user_pwd", mPwd));
            OnCallService onCallService = new OnCallService(this,
                    params, new OnCallService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean valid, String result, String message) {
                    // On a valid result, the id, token, name and gender from the JSON are passed
                    // on. An invalid or unreadable result falls back to the same delayed redirect
                    // as the no-portal case.
                    if (valid) {
                        try {
                            JSONObject object = new JSONObject(result);

                            Bundle bundle = new Bundle();
                            bundle.putString("loginID", object.getString("id"));
                            bundle.putString("loginToken", object.getString("token"));
                            bundle.putString("loginName", object.getString("name"));
                            bundle.putInt("loginGender", object.getInt("gender"));
                            gotoPortal(bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            startDelayRedirect();
                        }
                    } else
                        startDelayRedirect();
                }
            });
            // Starts the request; the callback above does the navigation once it finishes.
            onCallService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The Handler is bound to the thread that creates it, and the redirect runs 2000 ms, two
     * seconds, later; finish() then removes the splash from the back stack.
     */
    private void startDelayRedirect() {
        // Delay Redirect //
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (mSkipIntro)
                    intent = new Intent(getBaseContext(), LoginScene.class);
                else
                    intent = new Intent(getBaseContext(), IntroScene.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    /**
     * With skip_intro set, the login details go to PortalScene; otherwise IntroScene receives the
     * same extras.
     */
    private void gotoPortal(Bundle bundle) {
        Intent intent;
        if (mSkipIntro)
            intent = new Intent(getBaseContext(), PortalScene.class);
        else
            intent = new Intent(getBaseContext(), IntroScene.class);

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void initPreferences() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
            mSkipIntro = sharedPreferences.getBoolean("skip_intro", false);
            mLocaleControl = sharedPreferences.getString("localeControl", "en");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
