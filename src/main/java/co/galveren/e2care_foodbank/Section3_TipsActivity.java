/*
 * Shows the tips screen as a dialog-styled activity with no title bar and a see-through window,
 * sized by the themeControl value saved in the user_data preferences.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class Section3_TipsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences p = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
    	// Value 1 picks the smaller dialog theme and 3 the larger one; anything else, including
    	// the default of 2 when nothing is stored, gets the normal one. setTheme must run before
    	// setContentView to take effect.
    	int themeControl = p.getInt("themeControl", 2);
        switch(themeControl) {
        	case 1:
            	setTheme(R.style.SmallerDialog);
            	break;
        	case 3:
            	setTheme(R.style.LargerDialog);
            	break;
        	default:
        		setTheme(R.style.NormalDialog);
   	    		break;
        }
		// Must be requested before setContentView, which would otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_section3_tips);
		// A transparent window, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_section3_tips, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
