/*
 * Shows a month calendar and returns the tapped day as a "dd-MM-yyyy" string in the result Intent.
 * Today and the stored target date are marked. On each month change, that month's records for the
 * logged-in user are read from MySQLDataSource, and days with food get record marks. Each day has
 * one drawable, chosen from its mix of today, target and record, kept in mList and passed to
 * Caldroid by refreshView.
 */
package co.galveren.e2care_foodbank;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DatePickerActivity extends FragmentActivity {
    private String mTarget;
    private String mLoginID;
    private String mCurrent;
    /**
     * Read from the "with_weight" extra (default false) and passed to the monthly record query.
     */
    private Boolean mWithWeight;

    private SimpleDateFormat mDMY, mYMD;
    private CaldroidFragment caldroidFragment;
    /**
     * Marks keyed by dates at midnight, holding drawable resource ids; a later put for the same
     * day replaces the earlier mark.
     */
    private HashMap<Date, Integer> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mList = new HashMap<Date, Integer>();

        // Must come after mDMY is created, because getPreference uses it to format the default
        // target date.
        getPreference();
        mWithWeight = getIntent().getBooleanExtra("with_weight", false);

        // Sets the Traditional Chinese (Taiwan) locale for the whole process before the layout is
        // inflated, so the calendar and resources use it.
        Locale locale = new Locale("zh", "TW");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_date_picker);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get 1-12 for mCurrent and the fragment
        // arguments.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The fields are not zero-padded; dd-MM-yyyy still parses them because SimpleDateFormat
        // accepts fewer digits in numeric fields.
        mCurrent = day + "-" + month + "-" + year;

        Bundle args = new Bundle();
        args.putInt("month", month);
        args.putInt("year", year);

        caldroidFragment = new CaldroidFragment();
        caldroidFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                String s = dateFormat.format(date);
                Intent data = new Intent();

                data.putExtra("date", s);
                // Returns the chosen day under "date" and closes at once.
                setResult(RESULT_OK, data);
                finish();

            }

            @Override
            public void onChangeMonth(int month, int year) {
                getMonthlyRecord(month, year);
            }
        };
        caldroidFragment.setCaldroidListener(listener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_date_picker, menu);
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

    private void getPreference() {
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);

        mLoginID = pref.getString("loginID", "0");
        // loginID defaults to "0", and target_date defaults to today in dd-MM-yyyy.
        mTarget = pref.getString("target_date", mDMY.format(new Date()));
    }

    private void getMonthlyRecord(int month, int year) {
        RecordObj mRecord;
        MySQLDataSource datasource = new MySQLDataSource(this);
        try {
            mList.clear();
            Date currentDate = mDMY.parse(mCurrent);
            Date targetDate = mDMY.parse(mTarget);
            // Dates parsed with these patterns fall at midnight, so equals compares whole days.
            if (currentDate.equals(targetDate)) {
                mList.put(currentDate, R.drawable.calendar_cs_item);
            } else {
                mList.put(currentDate, R.drawable.calendar_c_item);
                mList.put(targetDate, R.drawable.calendar_s_item);
            }

            datasource.open();

            List<RecordObj> record = datasource.getMonthlyRecord(mLoginID, month, year, mWithWeight);
            for (int i=0; i<record.size(); i++) {
                mRecord = record.get(i);
                // Records without food get no mark.
                if (!mRecord.foodInRecord()) {
                    continue;
                }
                int icon = R.drawable.calendar_r_item;
                Date recordDate = mYMD.parse(mRecord.getRecordDate());

                // Combined icons cover today plus target plus record, today plus record, and
                // target plus record; any other record day gets the plain record icon.
                if (recordDate.equals(currentDate)) {
                    // Current date
                    if (recordDate.equals(targetDate)) {
                        // Current and Target date
                        icon = R.drawable.calendar_crs_item;
                    } else {
                        // Current date
                        icon = R.drawable.calendar_cr_item;
                    }
                } else if (recordDate.equals(targetDate)) {
                    // Target date
                    icon = R.drawable.calendar_rs_item;
                }
                // Replaces the today or target mark set above when the record falls on the same
                // day.
                mList.put(recordDate, icon);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when parsing or the query fails, so the database is closed and the marks
            // gathered so far are still shown.
            datasource.close();
            refreshView();

        }
    }

    private void refreshView() {
        // Caldroid 3.0.1 takes the marks as drawables.
        HashMap<Date, Drawable> marks = new HashMap<Date, Drawable>();
        // Turns each resource id into a Drawable, because the fragment takes drawables, then
        // redraws.
        for (Date date : mList.keySet())
            marks.put(date, getResources().getDrawable(mList.get(date)));
        caldroidFragment.setBackgroundDrawableForDates(marks);
        caldroidFragment.refreshView();
    }
}
