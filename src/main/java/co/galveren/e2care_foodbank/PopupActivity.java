/*
 * Shows a dialog-like screen with a title and a close button, drawn on a transparent window so the
 * screen below stays visible. The text-size theme comes from the saved "themeControl" preference.
 * The title text comes from a string resource id that the caller passes as the "title" extra.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the theme setting from preferences.
        SharedPreferences userData = getSharedPreferences("user_data", MODE_PRIVATE);
        // 2 is used when nothing is saved; 1 and 3 pick smaller and larger text, and any other
        // value picks the normal theme.
        int themeControl = userData.getInt("themeControl", 2);

        // The theme must be set before setContentView so the layout inflates with it.
        switch (themeControl){
            case 1:
                setTheme(R.style.SmallerTheme);
                break;
            case 3:
                setTheme(R.style.LargerTheme);
                break;
            default:
                setTheme(R.style.NormalTheme);
                break;
        }

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView btnBack = (ImageView)findViewById(R.id.btn_close);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras with a string resource id under "title"; without
        // extras this line throws, and a missing key reads as 0, which names no string.
        int titleID = extras.getInt("title");

        TextView popupTitle = (TextView)findViewById(R.id.popup_title);
        popupTitle.setText(getResources().getString(titleID));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_condition, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
