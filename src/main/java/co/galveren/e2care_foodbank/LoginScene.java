/*
 * Applies the saved language, then offers two ways in. The login button posts the typed name and
 * password through OnCallService and, on a valid reply, passes the returned id, token, name and
 * gender to the portal as extras. The guest button writes a guest login straight into the
 * user_data preferences. Both paths start the portal and finish this screen, so Back does not come
 * back to login.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Login with user name and password against the API, or entry as a guest.
 */
public class LoginScene extends Activity {

    private String mLocaleControl;
    private EditText mUserName, mUserPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Falls back to "en" before any language was chosen.
        mLocaleControl = sharedPreferences.getString("localeControl", "en");

        // Locale Control //
        Locale locale = new Locale(mLocaleControl);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Runs before setContentView, so the inflated layout picks up strings of the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // ========================//

        setContentView(R.layout.activity_login_scene);

        mUserName = (EditText) findViewById(R.id.input_user_name);
        mUserPwd = (EditText) findViewById(R.id.input_user_pwd);

        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        Button btnGuest = (Button) findViewById(R.id.btn_guest);
        btnGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest has login "0" and no token, so nothing is synced.
                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                editor.putString("loginID", "0");
                editor.putString("loginToken", "");
                editor.putString("loginName", "");
                // Gender -1 matches the default saveLoginData applies when the extra is missing.
                editor.putInt("loginGender", -1);
                editor.apply();

                // No extras are added, so the portal's saveLoginData leaves the guest values just
                // written in place.
                Intent intent = new Intent(getBaseContext(), PortalScene.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Sends the login as SecondScene does. A valid answer opens the portal with the login extras;
     * otherwise the message is shown.
     */
    private void login() {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", "login"));
        // The fields are sent as typed, without trimming or an empty check; an empty name still
        // goes to the server.
        params.add(new BasicNameValuePair("user_name", mUserName.getText().toString()));
        params.add(new BasicNameValuePair("user_pwd", mUserPwd.getText().toString()));

        // The callback both opens the portal and reports failure, so every outcome of the login is
        // handled inside onFinished.
        OnCallService onCallService = new OnCallService(this, params, new OnCallService.OnCallBackInterface() {
            @Override
            public void onFinished(Boolean valid, String result, String message) {
                if (valid) {
                    try {
                        // A missing key or a non-integer gender in the reply throws inside the
                        // try; the stack trace is printed and the screen stays open with no
                        // message.
                        JSONObject object = new JSONObject(result);

                        Bundle bundle = new Bundle();
                        bundle.putString("loginID", object.getString("id"));
                        bundle.putString("loginToken", object.getString("token"));
                        bundle.putString("loginName", object.getString("name"));
                        bundle.putInt("loginGender", object.getInt("gender"));

                        Intent intent = new Intent(getBaseContext(), PortalScene.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An invalid answer shows the message from OnCallService with an OK button
                    // that only dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginScene.this);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.login_ok, null);
                    builder.show();
                }
            }
        });
        onCallService.execute();
    }
}
