/*
 * Shows one day's food diary and lets the user remove logged foods, enter body weight, unit and
 * sex, and go on to an analysis page. On each resume, initRecord sends any locally pending
 * bookmark and record changes to the server for a logged-in user and merges the reply into the
 * local database. It then hands off to getDBRecord, which reads the day's record, and to
 * updateLists, which rebuilds six meal sections of tiles made by createItem. The selected date,
 * the login and the page hand-off values live in the "user_data" shared preferences, and
 * navigation goes through the host activity's two listener interfaces. Removals and weight updates
 * are saved locally first and sent to the server only when a logged-in user is online; otherwise
 * the record is flagged as pending and an offline notice appears.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Section2Fragment extends Fragment {

    // properties
    private Activity mActivity;

    /**
     * Host callbacks for the two side panel buttons. onAttach sets this and throws
     * ClassCastException when the activity does not implement the interface.
     */
    private onPanelActionListener mListener;
    /**
     * Host navigation: pageParams passes a key and value to the next page, and pageChange switches
     * by page number. onAttach sets and checks this the same way.
     */
    private onPageChangeListener mChange;

    /**
     * Day-month-year format used by the date field, the picker result and the "target_date"
     * preference.
     */
    private SimpleDateFormat mDMY;
    /**
     * Year-month-day key used for database lookups and for the record_dt values sent to the
     * server.
     */
    private SimpleDateFormat mYMD;

    /**
     * Starting text of the date field, read from "target_date", or today's date in mDMY format
     * when nothing is stored.
     */
    private String mTargetDate;
    private String mLoginID;
    /**
     * An empty token marks a guest. Guests skip the server sync and never get a record flagged as
     * pending.
     */
    private String mLoginToken;
    /**
     * Stored gender. -1 leaves both sex buttons free; 1 preselects male and any other value
     * preselects female in onCreateView.
     */
    private int mLoginGender;
    private int mPreviousPage;
    private int mFoodId;
    /**
     * 1 for the first unit button and 2 for the second. updateRecord saves these as is_kg 1 and 0.
     */
    private int mUnitSelected;
    /**
     * -1 until a sex button is chosen, then 1 for male or 0 for female. The analyze button refuses
     * to go on while it is -1.
     */
    private int mSexSelected;
    /**
     * Taken from the "warning" argument. onResume shows the str_chk1 message once and then resets
     * this flag.
     */
    private Boolean mWarning = false;

    /**
     * Tiles whose checkbox is checked. removeItem zeroes these items in the record and then
     * empties the list.
     */
    private List<RecordObj.FoodItem> mDeleteList;
    /**
     * The six meal lists take record.getMealList keys "a" to "f" in field order. A null mBreakfast
     * tells getDBRecord that the view is gone.
     */
    private List<RecordObj.FoodItem> mBreakfast;
    private List<RecordObj.FoodItem> mLightbreak;
    private List<RecordObj.FoodItem> mLunch;
    private List<RecordObj.FoodItem> mTea;
    private List<RecordObj.FoodItem> mDinner;
    private List<RecordObj.FoodItem> mNightsnack;

    /**
     * Food rows for every food id in the loaded record. createItem reads each tile's unit, image
     * file and disabled flag from here.
     */
    private List<FoodObj> mFood;

    // toast
    public Toast toast;
    /**
     * Static, so all instances share it. Each SyncFailMsg call replaces it with a new five-second
     * timer.
     */
    static CountDownTimer timer;

    // view
    private ImageView mBtnDelete;
    private TextView mDateText;
    private LinearLayout mContent;
    private TextView mMsg;
    private Button mUnit1;
    private Button mUnit2;
    private TextView mWeight;
    private ImageView maleBtn;
    private ImageView femaleBtn;

    // menu lists
    private LinearLayout mBreakfastLabel;
    private LinearLayout mBreakfastList;
    private LinearLayout mLightbreakLabel;
    private LinearLayout mLightbreakList;
    private LinearLayout mLunchLabel;
    private LinearLayout mLunchList;
    private LinearLayout mTeaLabel;
    private LinearLayout mTeaList;
    private LinearLayout mDinnerLabel;
    private LinearLayout mDinnerList;
    private LinearLayout mNightsnackLabel;
    private LinearLayout mNightsnackList;

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        try {
            mFood.clear();
            mFood = null;
            mBreakfast.clear();
            mBreakfast = null;
            mBreakfastList.removeAllViews();
            mLightbreak.clear();
            mLightbreak = null;
            mLightbreakList.removeAllViews();
            mLunch.clear();
            mLunch = null;
            mLunchList.removeAllViews();
            mTea.clear();
            mTea = null;
            mTeaList.removeAllViews();
            mDinner.clear();
            mDinner = null;
            mDinnerList.removeAllViews();
            mNightsnack.clear();
            mNightsnack = null;
            mNightsnackList.removeAllViews();
            mDeleteList.clear();
            mDeleteList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only asks the runtime to collect garbage; the call may do nothing.
        System.gc();
    }

    @Override
    public void onResume () {
        super.onResume();
        ((MyCustomActivity)getActivity()).changeSelected(2);
        // New lists on every resume are required because onDestroyView nulled them, and
        // updateLists, the checkbox listeners and the delete button all use them.
        mDeleteList = new ArrayList<>();
        mBreakfast = new ArrayList<>();
        mLightbreak = new ArrayList<>();
        mLunch = new ArrayList<>();
        mTea = new ArrayList<>();
        mDinner = new ArrayList<>();
        mNightsnack = new ArrayList<>();
        initRecord();
        // This is the same str_chk1 text the analyze button shows when the weight is missing or
        // zero.
        if (mWarning) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_chk1), Toast.LENGTH_LONG).show();
            mWarning = false;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section2, container, false);

        ((ImageView)view.findViewById(R.id.btn_panel_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });

        ((ImageView)view.findViewById(R.id.btn_panel_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        ((ImageView)view.findViewById(R.id.btn_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is also where the add button sends the user through backToFoodList.
                mChange.pageChange(1);
            }
        });

        ((ImageView)view.findViewById(R.id.btn_favorite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageChange(7);
            }
        });

        ((RelativeLayout)view.findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.backBtnClick();
            }
        });

        mDateText = (TextView) view.findViewById(R.id.date_input);
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult matches to read the picked date.
                Intent nextPage = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(nextPage,1);
            }
        });
        ((ImageView) view.findViewById(R.id.btn_calendar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextPage = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(nextPage, 1);
            }
        });

        mBtnDelete = (ImageView) view.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while no tile is checked. After a successful removal the day is
                // reloaded, so removed foods disappear and the delete button dims again.
                if (mDeleteList.size() > 0) {
                    if (removeItem()) {
                        initRecord();
                        checkDeleteList();
                    }
                }
            }
        });

        mBreakfastLabel = (LinearLayout) view.findViewById(R.id.label1);
        mLightbreakLabel = (LinearLayout) view.findViewById(R.id.label2);
        mLunchLabel = (LinearLayout) view.findViewById(R.id.label3);
        mTeaLabel = (LinearLayout) view.findViewById(R.id.label4);
        mDinnerLabel = (LinearLayout) view.findViewById(R.id.label5);
        mNightsnackLabel = (LinearLayout) view.findViewById(R.id.label6);

        mContent = (LinearLayout) view.findViewById(R.id.mainContent);
        mMsg = (TextView) view.findViewById(R.id.empty_msg);
        mBreakfastList = (LinearLayout) view.findViewById(R.id.list_breakfast);
        mLightbreakList = (LinearLayout) view.findViewById(R.id.list_lightbreak);
        mLunchList = (LinearLayout) view.findViewById(R.id.list_lunch);
        mTeaList = (LinearLayout) view.findViewById(R.id.list_tea);
        mDinnerList = (LinearLayout) view.findViewById(R.id.list_dinner);
        mNightsnackList = (LinearLayout) view.findViewById(R.id.list_nightsnack);

        ((ImageView) view.findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToFoodList();
            }
        });

        mWeight = (TextView) view.findViewById(R.id.result);
        // The LengthFilter caps the text at 5 characters, such as "123.4". Empty or unparsable
        // text counts as weight 0 when analyzing.
        mWeight.setFilters(new InputFilter[]{
                new DecimalInputFilter(1),
                new InputFilter.LengthFilter(5)});

        mUnit1 = (Button) view.findViewById(R.id.section_unit_select1);
        mUnit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit buttons only change which button is highlighted. The choice is saved
                // when analyze runs updateRecord.
                mUnitSelected = 1;
                updateUnitIcon();
            }
        });

        mUnit2 = (Button) view.findViewById(R.id.section_unit_select2);
        mUnit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUnitSelected = 2;
                updateUnitIcon();
            }
        });

        maleBtn = (ImageView) view.findViewById(R.id.male);
        femaleBtn = (ImageView) view.findViewById(R.id.female);
        // Starts with no sex chosen. For guests, getDBRecord may restore it from the saved record.
        mSexSelected = -1;

        maleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking an already selected button does nothing, so the images are not
                // reloaded.
                if(mSexSelected != 1) {
                    maleBtn.setImageResource(R.drawable.icon_male_on);
                    femaleBtn.setImageResource(R.drawable.icon_female);
                    mSexSelected = 1;
                }
            }
        });
        femaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSexSelected != 0) {
                    maleBtn.setImageResource(R.drawable.icon_male);
                    femaleBtn.setImageResource(R.drawable.icon_female_on);
                    mSexSelected = 0;
                }
            }
        });

        // A stored login gender preselects its button through that button's own listener. Both
        // listeners are then removed, which fixes the choice for this login, and later callOnClick
        // calls on these buttons do nothing.
        if(mLoginGender != -1){
            if(mLoginGender == 1){
                maleBtn.callOnClick();
            }else{
                femaleBtn.callOnClick();
            }

            maleBtn.setOnClickListener(null);
            femaleBtn.setOnClickListener(null);
        }

        ((Button) view.findViewById(R.id.btn_analyze)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "" or "abc" gives weight 0 and the str_chk1 message. "62.5" with no sex
                // chosen gives str_chk2. Only when both are set does updateRecord run.
                float weight = 0;
                try{
                    weight = Float.parseFloat(mWeight.getText().toString());
                }catch(Exception e){
                    weight = 0;
                }

                if(weight == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_chk1), Toast.LENGTH_LONG).show();
                }else if(mSexSelected == -1){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_chk2), Toast.LENGTH_LONG).show();
                }else {
                    // updateRecord returns false when there is no saved record for the date or a
                    // database error occurs. In that case the page stays put.
                    if (updateRecord()) {
                        mChange.pageParams("from_page", "2");
                        mChange.pageChange(4);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        getPreference();
        getParams();
        if (activity instanceof onPanelActionListener)
            mListener = (onPanelActionListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        if (activity instanceof onPageChangeListener)
            mChange = (onPageChangeListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Parses the picker's "date" extra as day-month-year and formats it again, so the field
        // and "target_date" keep that format. A missing or malformed extra is caught and leaves
        // both unchanged. The record reloads when onResume calls initRecord next.
        if (requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                try {
                    String input = data.getStringExtra("date");
                    Date convert = mDMY.parse(input);
                    mDateText.setText(mDMY.format(convert));
                    updatePreference(mDMY.format(convert));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ((MyCustomActivity)getActivity()).keepLocale();
    }

    /**
     * Defaults when nothing is stored: login id "0", an empty token (guest), gender -1, from_page
     * 0, food_id 0 and today's date.
     */
    private void getPreference () {
        SharedPreferences sp = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = sp.getString("loginID", "0");
        mLoginToken = sp.getString("loginToken", "");
        mLoginGender = sp.getInt("loginGender", -1);
        mPreviousPage = sp.getInt("from_page", 0);
        mTargetDate = sp.getString("target_date", mDMY.format(new Date()));
        mFoodId = sp.getInt("food_id", 0);
    }
    /**
     * Persists only from_page and food_id. apply() writes in the background.
     */
    private void savePreference () {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("from_page", mPreviousPage);
        editor.putInt("food_id", mFoodId);
        editor.apply();
    }
    private void updatePreference (String date) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("target_date", date);
        editor.apply();
    }
    /**
     * Arguments arrive as strings. A non-numeric from_page or food_id throws
     * NumberFormatException, which is caught and skips the remaining assignments and the save. The
     * warning is true only for "true" in any letter case.
     */
    private void getParams () {
        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                mPreviousPage = Integer.valueOf(bundle.getString("from_page", "0"));
                mFoodId = Integer.valueOf(bundle.getString("food_id", "0"));
                mWarning = Boolean.valueOf(bundle.getString("warning", "false"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecord () {
        // A logged-in user posts action "sync" with the pending data from getNonSyncData. The
        // callback merges the reply, then calls getDBRecord on both success and failure, so the
        // day is drawn only after the merge. Guests, and any exception while starting the call, go
        // straight to the local read.
        if (!mLoginToken.isEmpty()) {
            try {
                String data = getNonSyncData();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "sync"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("data", data));
                OnCallService syncCall = new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String response, String message) {
                        if (success) {
                            MySQLDataSource datasource = new MySQLDataSource(mActivity);
                            try {
                                datasource.open();
                                JSONObject data = new JSONObject(response);
                                // The reply's bookmark replaces the local list with the server's
                                // bookmark_list and last_update. nonSync 0 marks the bookmark as
                                // matching the server.
                                if (data.has("bookmark")) {
                                    JSONObject bookmark = data.getJSONObject("bookmark");
                                    BookmarkObj bm = datasource.getFavorite(mLoginID);
                                    bm.clearBookmark();
                                    bm.setBookmark(bookmark.getString("bookmark_list"));
                                    bm.setUpdateDate(bookmark.getString("last_update"));
                                    bm.setNonSync(0);
                                    // A zero id takes the overload that also receives mLoginID; a
                                    // nonzero id updates through the object alone.
                                    if (bm.getId() == 0) {
                                        datasource.updateBookmark(mLoginID, bm);
                                    } else {
                                        datasource.updateBookmark(bm);
                                    }
                                }
                                if (data.has("record")) {
                                    JSONArray records = data.getJSONArray("record");
                                    if (records.length() > 0) {
                                        for (int i = 0; i < records.length(); i++) {
                                            JSONObject item = records.getJSONObject(i);
                                            // Each server record overwrites the local record for
                                            // its record_dt: weight, unit, selection and
                                            // timestamps. Gender comes from the login, not from
                                            // the server.
                                            String date = item.getString("record_dt");
                                            float weight = Float.parseFloat(item.getString("weight"));
                                            RecordObj record = datasource.getRecord(mLoginID, date);
                                            record.setWeight(weight);
                                            record.setIsKg(item.getInt("is_kg"));
                                            record.syncSelection(item.getString("selection"));
                                            record.setCreateDate(item.getString("create_dt"));
                                            record.setUpdateDate(item.getString("update_dt"));
                                            record.setRecordDate(item.getString("record_dt"));
                                            record.setNonSync(0);
                                            record.setGender(mLoginGender);
                                            if (record.getId() == 0) {
                                                datasource.syncRecord(mLoginID, record);
                                            } else {
                                                datasource.syncRecord(record);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Closing the database and reloading the day also run when the
                                // reply is not valid JSON or lacks a field, so a bad reply still
                                // shows the local data.
                                datasource.close();
                                getDBRecord("Complete Sync");
                            }
                        } else {
                            getDBRecord("Fail Sync1");
                        }
                    }
                });
                syncCall.execute();
            } catch (Exception e) {
                e.printStackTrace();
                getDBRecord("Fail Sync2");
            }
        } else {
            getDBRecord("Guest User");
        }
    }

    private String getNonSyncData () {
        // Builds the "data" parameter as JSON text by string joining. With one pending bookmark
        // and two pending records the result is [{"bookmarks": [{…}], "records": [{…}, {…}]}].
        // When nothing is pending, or the database throws, it returns the empty string.
        MySQLDataSource datasource = new MySQLDataSource(mActivity);
        try {
            datasource.open();
            List<BookmarkObj> bookmark = datasource.getNonSyncBookmark(mLoginID);
            List<RecordObj> record = datasource.getNonSyncRecord(mLoginID);
            String bookmarkValue = "";
            String recordValue = "";
            String content = "";
            // only the last unsynced bookmark entry is sent
            for (BookmarkObj bm : bookmark) {
                bookmarkValue = "\"bookmarks\": [";
                bookmarkValue += "{\"bookmark_list\": \"" + bm.getBookmark() + "\", ";
                bookmarkValue += "\"last_update\": \"" + bm.getUpdateDate() + "\"}";
                bookmarkValue += "]";
            }
            if (record.size() > 0) {
                recordValue += "\"records\": [";
                int i = 0;
                for (RecordObj rc : record) {
                    // Puts a separator before every record except the first. Three records give
                    // {…}, {…}, {…}.
                    recordValue += (i > 0) ? ", " : "";
                    recordValue += "{\"today_weight\": \"" + rc.getWeight() + "\", ";
                    recordValue += "\"is_kg\": \"" + rc.getIsKg() + "\", ";
                    recordValue += "\"food_selection\": \"" + rc.getSelection() + "\", ";
                    recordValue += "\"create_date\": \"" + rc.getCreateDate() + "\", ";
                    recordValue += "\"record_date\": \"" + rc.getRecordDate() + "\", ";
                    recordValue += "\"last_date\": \"" + rc.getUpdateDate() + "\"}";
                    i++;
                }
                recordValue += "]";
            }
            if (!bookmarkValue.isEmpty()) {
                content += bookmarkValue;
            }
            if (!recordValue.isEmpty()) {
                // The comma between the two sections appears only when both sections are present.
                content += (content.isEmpty()) ? "" : ", ";
                content += recordValue;
            }
            content = (content.isEmpty()) ? "" : "[{" + content + "}]";
            return content;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return "";
    }

    /**
     * Loads the record for the date in mDateText (dd-MM-yyyy, looked up as yyyy-MM-dd) and fills
     * the meal lists, weight, unit and food details. The finally block always calls updateLists,
     * so the views match whatever state the lists ended in, even after a parse or database error.
     * A sync that answers after the page was left finds the lists released and shows nothing.
     */
    private void getDBRecord (String status) {
        if (mBreakfast == null)
            return;
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            datasource.open();
            Date target = mDMY.parse(mDateText.getText().toString());
            RecordObj record = datasource.getRecord(mLoginID, mYMD.format(target));
            // Applies only to guests, and only when the saved record has a positive weight. The
            // record's gender (0 female, 1 male) is restored by clicking the matching button,
            // which also sets mSexSelected.
            if(mLoginToken.isEmpty() && record.getWeight() != null && record.getWeight() > 0){
                if(record.getGender() == 0){
                    femaleBtn.callOnClick();
                }else if(record.getGender() == 1){
                    maleBtn.callOnClick();
                }
            }
            // A zero id means no saved record for this date. The else branch then empties the
            // lists and the weight field.
            if (record.getId() != 0) {
                mBreakfast = record.getMealList("a");
                mLightbreak = record.getMealList("b");
                mLunch = record.getMealList("c");
                mTea = record.getMealList("d");
                mDinner = record.getMealList("e");
                mNightsnack = record.getMealList("f");
                // Collects distinct food ids across all six meals in first-seen order. A food
                // logged at both breakfast and dinner is fetched once.
                List<String> foodIdList = new ArrayList<>();
                for (RecordObj.FoodItem item : mBreakfast) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                for (RecordObj.FoodItem item : mLightbreak) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                for (RecordObj.FoodItem item : mLunch) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                for (RecordObj.FoodItem item : mTea) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                for (RecordObj.FoodItem item : mDinner) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                for (RecordObj.FoodItem item : mNightsnack) {
                    if (!foodIdList.contains(item.id)) {
                        foodIdList.add(item.id);
                    }
                }
                // When the day's saved weight is 0, the field shows the weight of the record
                // getLastRecord returns for this date. It is left empty when that record has id 0.
                if (record.getWeight() == 0) {
                    RecordObj lastRecord = datasource.getLastRecord(mLoginID, mYMD.format(target));
                    mWeight.setText((lastRecord.getId() == 0) ? null : String.valueOf(lastRecord.getWeight()));
                } else {
                    mWeight.setText(String.valueOf(record.getWeight()));
                }
                // is_kg 1 highlights the first unit button; any other value highlights the second.
                mUnitSelected = (record.getIsKg() == 1) ? 1 : 2;
                updateUnitIcon();
                String query = "";
                // Builds the WHERE fragment and quotes each id with sqlEscapeString. Ids 12 and 30
                // give " t1.id = '12' OR t1.id = '30'".
                for (String id : foodIdList) {
                    String quotedId = DatabaseUtils.sqlEscapeString(id);
                    query += (query.isEmpty()) ? " t1.id = " + quotedId : " OR t1.id = " + quotedId;
                }
                // Replaces mFood with the rows for this record, which createItem then searches for
                // each tile.
                mFood = datasource.getFoodList(query, mLoginID, "");
            } else {
                mBreakfast.clear();
                mLightbreak.clear();
                mLunch.clear();
                mTea.clear();
                mDinner.clear();
                mNightsnack.clear();
                mWeight.setText(null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
            updateLists();
        }
    }

    private void updateLists () {
        // A meal's label shows only when its list is non-empty. Every container is cleared and
        // refilled, so after each call the tiles and their checkboxes are new and unchecked. With
        // all six lists empty, the main content hides and the empty message shows.
        Boolean inserted = false;
        if (mBreakfast.size() > 0) {
            inserted = true;
            mBreakfastLabel.setVisibility(View.VISIBLE);
        } else {
            mBreakfastLabel.setVisibility(View.GONE);
        }
        if (mLightbreak.size() > 0) {
            inserted = true;
            mLightbreakLabel.setVisibility(View.VISIBLE);
        } else {
            mLightbreakLabel.setVisibility(View.GONE);
        }
        if (mLunch.size() > 0) {
            inserted = true;
            mLunchLabel.setVisibility(View.VISIBLE);
        } else {
            mLunchLabel.setVisibility(View.GONE);
        }
        if (mTea.size() > 0) {
            inserted = true;
            mTeaLabel.setVisibility(View.VISIBLE);
        } else {
            mTeaLabel.setVisibility(View.GONE);
        }
        if (mDinner.size() > 0) {
            inserted = true;
            mDinnerLabel.setVisibility(View.VISIBLE);
        } else {
            mDinnerLabel.setVisibility(View.GONE);
        }
        if (mNightsnack.size() > 0) {
            inserted = true;
            mNightsnackLabel.setVisibility(View.VISIBLE);
        } else {
            mNightsnackLabel.setVisibility(View.GONE);
        }
        mBreakfastList.removeAllViews();
        for (final RecordObj.FoodItem item : mBreakfast) {
            mBreakfastList.addView(createItem(item));
        }
        mLightbreakList.removeAllViews();
        for (final RecordObj.FoodItem item : mLightbreak) {
            mLightbreakList.addView(createItem(item));
        }
        mLunchList.removeAllViews();
        for (final RecordObj.FoodItem item : mLunch) {
            mLunchList.addView(createItem(item));
        }
        mTeaList.removeAllViews();
        for (final RecordObj.FoodItem item : mTea) {
            mTeaList.addView(createItem(item));
        }
        mDinnerList.removeAllViews();
        for (final RecordObj.FoodItem item : mDinner) {
            mDinnerList.addView(createItem(item));
        }
        mNightsnackList.removeAllViews();
        for (final RecordObj.FoodItem item : mNightsnack) {
            mNightsnackList.addView(createItem(item));
        }
        if (!inserted) {
            mContent.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        }
    }

    private LinearLayout createItem (final RecordObj.FoodItem item) {
        // Finds the food by comparing its numeric id, as text, with item.id. With no match, the
        // unit and file name stay empty and the tile stays enabled. The tile is a square of
        // R.dimen.diary_item with a weight sum of 100: the photo with a bottom-right checkbox
        // takes 80, and a grey bar takes 20, split 2:1 between quantity and unit.
        String foodUnit = "";
        String fileName = "";
        Boolean isEnabled = true;
        for (FoodObj model : mFood) {
            if (String.valueOf(model.getId()).equalsIgnoreCase(item.id)) {
                foodUnit = model.getDisplayUnit();
                fileName = model.getFileName();
                if (model.getIsDisabled() == 1) {
                    isEnabled = false;
                }
                break;
            }
        }
        // create small item
        RelativeLayout.LayoutParams smallParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        ImageView smallIcon = new ImageView(getActivity());
        smallIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        smallIcon.setLayoutParams(smallParams);

        // isEnabled stays true unless the food's getIsDisabled() is 1. In that case a tap shows a
        // message instead of opening the detail page.
        if (isEnabled) {
            smallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An enabled tile opens page 3 with this food's id and from_page "2".
                    mChange.pageParams("from_page", "2");
                    mChange.pageParams("food_id", item.id);
                    mChange.pageChange(3);
                }
            });
        } else {
            smallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (FoodObj model : mFood) {
                        // Finds the food again by integer id to put its name in the message.
                        // Nothing shows when no id matches.
                        if (model.getId() == Integer.parseInt(item.id)) {
                                AlertMsg(model.getName() + "\n" + getResources().getString(R.string.str_disable_food));
                                break;
                        }
                    }
                }
            });
        }
        // Gets the tile's file name and a "record/<id>.jpg" path, e.g. "record/12.jpg" for id 12.
        CameraObj.displayPhoto(fileName, smallIcon, "record/" + item.id + ".jpg");

        RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setLayoutParams(checkboxParams);
        checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.chkbox_style));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking adds the item and unchecking removes it. The delete button brightens
                // while at least one tile is checked.
                if (isChecked) {
                    mDeleteList.add(item);
                } else {
                    mDeleteList.remove(item);
                }
                checkDeleteList();
            }
        });

        // Height 0 with weight 80 gives the photo 80 of the tile's 100 weight units.
        LinearLayout.LayoutParams smallContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 80f);
        RelativeLayout smallContent = new RelativeLayout(getActivity());
        smallContent.setLayoutParams(smallContentParams);
        smallContent.addView(smallIcon);
        smallContent.addView(checkBox);

        // create large item
        LinearLayout.LayoutParams largeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 20f);
        LinearLayout largeContent = new LinearLayout(getActivity());
        largeContent.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 3 with child weights 2 and 1 gives the quantity two thirds of the bar
        // and the unit one third.
        largeContent.setWeightSum(3F);
        largeContent.setBackgroundColor(getResources().getColor(R.color.grey));
        largeContent.setLayoutParams(largeParams);

        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
        leftParams.gravity = Gravity.CENTER_VERTICAL;
        // setMargins takes pixels, so these gaps do not scale with screen density.
        leftParams.setMargins(10, 5, 10, 5);
        TextView left = new TextView(getActivity());
        left.setGravity(Gravity.CENTER);
        left.setText(item.qty);
        left.setBackgroundColor(getResources().getColor(R.color.deep_grey));
        left.setTextColor(getResources().getColor(android.R.color.white));
        left.setLayoutParams(leftParams);

        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        rightParams.gravity = Gravity.CENTER_VERTICAL;
        TextView right = new TextView(getActivity());
        right.setGravity(Gravity.CENTER);
        right.setText(foodUnit);
        right.setTextColor(getResources().getColor(android.R.color.white));
        right.setLayoutParams(rightParams);

        largeContent.addView(left);
        largeContent.addView(right);

        // getDimension returns pixels as a float; truncating it gives the tile's width and height.
        int length = (int) getResources().getDimension(R.dimen.diary_item);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(length, length);
        LinearLayout parentContent = new LinearLayout(getActivity());
        parentContent.setOrientation(LinearLayout.VERTICAL);
        parentContent.setWeightSum(100F);
        parentContent.setLayoutParams(parentParams);

        parentContent.addView(smallContent);
        parentContent.addView(largeContent);
        return parentContent;
    }

    private void backToFoodList () {
        // Opens page 1 with from_page "2", the same hand-off value the tiles and analyze button
        // use.
        mChange.pageParams("from_page", "2");
        mChange.pageChange(1);
    }

    private Boolean removeItem () {
        // Needs a saved record for the date; otherwise the thrown exception is caught and false is
        // returned with the checked set unchanged. Each checked item is written back through
        // updateData with amount 0f. The record is then stamped with the current time, saved, and
        // the removal is sent to the server.
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String record_date = "";
            // If the date text does not parse, record_date stays "" and the lookup uses it.
            try {
                Date target = mDMY.parse(mDateText.getText().toString());
                record_date = mYMD.format(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            datasource.open();
            RecordObj record = datasource.getRecord(mLoginID, record_date);
            if (record.getId() == 0) {
                throw new Exception("Record Not Found.");
            }
            for (RecordObj.FoodItem item : mDeleteList) {
                record.updateData(item.type, item.name, item.id, 0f, item.unit);
            }
            // A logged-in user who is offline gets nonSync 1, so getNonSyncData sends the record
            // on a later sync. Guests always get 0.
            if (!mLoginToken.isEmpty()) {
                record.setNonSync((checkNetworkConnection()) ? 0 : 1);
            } else {
                record.setNonSync(0);
            }
            record.setUpdateDate(df.format(new Date()));
            datasource.updateRecord(record);
            String selection = "";
            for (RecordObj.FoodItem item : mDeleteList) {
                // Example: id 12 in meal a and id 30 in meal c give "12_a!30_c!".
                selection += item.id + "_" + item.type + "!";
            }
            // Guests also take this branch; syncRemoveItem returns at once for an empty token.
            if (record.getNonSync() == 0) {
                syncRemoveItem(record_date, selection);
            } else {
                SyncFailMsg();
            }
            mDeleteList.clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return false;
    }

    private void syncRemoveItem (String record_date, String selection) {
        // Posts action "remove_food_selection" with the selection string and date. A failed reply
        // only shows the offline notice, and the local record keeps nonSync 0.
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "remove_food_selection"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("selection", selection));
                params.add(new BasicNameValuePair("record_dt", record_date));
                OnCallService syncCall = new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String response, String message) {
                        if (!success) {
                            SyncFailMsg();
                        }
                    }
                });
                syncCall.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Boolean updateRecord () {
        // Works like removeItem. It needs a saved record, writes the weight, unit, sex and a
        // timestamp through submitRecord, then either syncs right away or flags the record as
        // pending and shows the offline notice.
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String record_date = "";
            try {
                Date target = mDMY.parse(mDateText.getText().toString());
                record_date = mYMD.format(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            datasource.open();
            RecordObj record = datasource.getRecord(mLoginID, record_date);
            if (record.getId() == 0) {
                throw new Exception("Record Not Found.");
            }
            Float weight;
            try {
                weight = Float.parseFloat(mWeight.getText().toString());
            } catch (Exception e) {
                weight = 0F;
            }
            // mUnitSelected 1 gives is_kg 1; any other value gives 0.
            int unit = (mUnitSelected == 1) ? 1 : 0;
            record.setUpdateDate(df.format(new Date()));
            record.setWeight(weight);
            record.setIsKg(unit);
            record.setGender(mSexSelected);
            if (!mLoginToken.isEmpty()) {
                record.setNonSync((checkNetworkConnection()) ? 0 : 1);
            } else {
                record.setNonSync(0);
            }
            datasource.submitRecord(record);
            if (record.getNonSync() == 0) {
                syncRecord(weight, unit, record_date);
            } else {
                SyncFailMsg();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return false;
    }

    private void syncRecord (Float weight, int unit, String record_date) {
        // Posts action "update_record" with weight, is_kg and date. A failed reply shows the
        // offline notice.
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "update_record"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("today_weight", String.valueOf(weight)));
                params.add(new BasicNameValuePair("is_kg", String.valueOf(unit)));
                params.add(new BasicNameValuePair("record_dt", record_date));
                OnCallService syncCall = new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String response, String message) {
                        if (!success) {
                            SyncFailMsg();
                        }
                    }
                });
                syncCall.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateUnitIcon () {
        // The blue background marks the chosen unit. Any value other than 1 highlights the second
        // button.
        if (mUnitSelected == 1) {
            mUnit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_round));
            mUnit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_white_round));
        } else {
            mUnit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_round));
            mUnit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_white_round));
        }
    }

    private void checkDeleteList () {
        // Full opacity means the delete button will act; 0.5 shows that no tile is checked.
        if (mDeleteList.size() > 0) {
            mBtnDelete.setAlpha(1f);
        } else {
            mBtnDelete.setAlpha(0.5f);
        }
    }

    private void SyncFailMsg () {
        // Builds a toast from a dark grey TextView holding the offline_mode text. The second
        // setGravity call is the one that takes effect: bottom, 100 pixels up. A 5000 ms
        // CountDownTimer with 1000 ms ticks shows the toast again on each tick so it stays up for
        // about five seconds, then cancels it.
        toast = new Toast(mActivity);
        TextView view = new TextView(mActivity);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextSize(16);
        view.setPadding(25, 25, 25, 25);
        view.setText(mActivity.getResources().getString(R.string.offline_mode));
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(view);
        timer = new CountDownTimer(5000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }
            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    private void AlertMsg(String text){
        // A plain long toast, used for the disabled-food message.
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    private Boolean checkNetworkConnection () {
        // Returns true only when an active network reports connected. The no-network case throws
        // inside the try and falls through to false, as does any other exception.
        try {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else {
                throw new Exception("No Network Connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
