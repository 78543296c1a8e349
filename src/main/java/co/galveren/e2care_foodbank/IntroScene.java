/*
 * Applies the saved language and shows the intro layout. The start button records that the intro
 * is done, then goes to the portal or the login screen. It finishes itself so Back does not return
 * here.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

/**
 * A short introduction shown until it is passed once. Its button goes on to the portal when a
 * login came with the intent (SecondScene's gotoPortal), else to the login screen.
 */
public class IntroScene extends Activity {

    private String mLocaleControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Falls back to "en" when no language was chosen yet.
        mLocaleControl = sharedPreferences.getString("localeControl", "en");

        // Locale Control //
        Locale locale = new Locale(mLocaleControl);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Set before setContentView, so the layout's strings are read in the chosen language.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // ========================//

        setContentView(R.layout.activity_intro_scene);

        Button btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                editor.putBoolean("skip_intro", true);
                editor.apply();

                Intent intent;
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("loginID")) {
                    intent = new Intent(getBaseContext(), PortalScene.class);
                    // All extras go on unchanged, so the portal's saveLoginData stores whatever
                    // login values came with them, using its defaults for any missing key.
                    intent.putExtras(extras);
                } else {
                    intent = new Intent(getBaseContext(), LoginScene.class);
                }
                startActivity(intent);
                // finish() removes the intro from the back stack, so Back from the next screen
                // does not reopen it.
                finish();
            }
        });
    }
}
