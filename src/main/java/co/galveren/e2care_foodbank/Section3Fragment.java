/*
 * Shows one food item's nutrient figures scaled to an amount the user types, lets the user enter
 * per-meal quantities of that food for a chosen date, and manages the food's bookmark state and
 * photo. onAttach picks the food id from fragment arguments or SharedPreferences and loads the
 * food and the user's bookmark object from MySQLDataSource. onCreateView wires the views, and
 * onResume fills the meal fields from the local record for the shown date and rebuilds the
 * nutrient list. Every save is written to the local database first, with a nonSync flag set when
 * logged in but offline, and then posted to the server through OnCallService; a failed or skipped
 * post shows an offline toast. Photo results come back through onActivityResult under request
 * codes 1 to 3.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement both onPanelActionListener and onPageChangeListener, or
 * onAttach throws. It must also be a MyCustomActivity, because onResume, onActivityResult and the
 * photo code cast to it.
 */
public class Section3Fragment extends Fragment {

    /**
     * Kept from onAttach and used by the server callbacks, the offline toast, getNonSyncData and
     * checkNetworkConnection instead of calling getActivity() there.
     */
    private Activity mActivity;
    private ListView mListView;
    private TextView mDateText;
    /**
     * mDMY ("dd-MM-yyyy") formats the date shown on screen and stored under target_date. mYMD
     * ("yyyy-MM-dd") formats the key used to look up records in the database. Text is always
     * parsed with mDMY and re-emitted with mYMD.
     */
    private SimpleDateFormat mDMY, mYMD;

    /**
     * Read from the "user_data" preferences. Every method that would contact the server checks
     * mLoginToken first and skips the network entirely when it is empty.
     */
    private String mLoginID, mLoginToken, mTargetDate;
    /**
     * Defaults to -1 and is copied onto each record merged in from the server during sync.
     */
    private int mLoginGender;
    /**
     * Page index that onResume returns to when the loaded food has id 0; it comes from the
     * from_page argument or preference.
     */
    private int mPreviousPage;
    /**
     * Chosen in getParams or getPreference, defaulting to 0. It selects the food record, the
     * bookmark entry, the food image row and the selection keys sent to the server.
     */
    private int mFoodId;
    /**
     * Loaded once in getData and read by almost every method for its name, id, unit, reference
     * quantity, ratio and nutrient strings.
     */
    private FoodObj mObj;
    /**
     * Created on the first calculateElement and refilled in place afterwards. onDestroyView sets
     * it to null so that the next calculateElement builds a new adapter and attaches it to the new
     * view's ListView.
     */
    private ElementAdapter mAdapter;

    // Data Binding
    private ImageView mPhoto, mBookmark;
    /**
     * The amount that the nutrient list is scaled to; see setupElement for the formula.
     */
    private EditText mConvertInput;
    /**
     * The six meal fields correspond, in declaration order, to the selection keys "a" to "f" used
     * by getDBRecord, updateRecord and the server selection string.
     */
    private EditText mInputBreakfast, mInputLightBreak, mInputLunch, mInputTea, mInputDinner, mInputNightSnack;

    // personal library
    private BookmarkObj mFavorite;
    /**
     * True when this food is bookmarked. It decides which bookmark icon shows and whether a tap
     * sends type 1 or type 0 to updateFavorite.
     */
    private Boolean mBookmarkIsOn;

    // call camera
    private CameraObj mCamera;
    /**
     * Last result code from the camera or gallery request. onResume reads it together with mCamera
     * to decide whether to show a freshly saved photo.
     */
    private int mResult;

    // listener
    private onPanelActionListener mListener;
    /**
     * Page-navigation callbacks on the host activity, used for page switches and to pass string
     * parameters to the next page.
     */
    private onPageChangeListener mChange;

    /**
     * The pause marker used by onResume and onPause.
     */
    private String mPauseMark;

    // show offline message
    static CountDownTimer timer;
    /**
     * Shared by SyncFailMsg and its CountDownTimer. Each call replaces both the toast and the
     * static timer.
     */
    public Toast toast;

    /**
     * Set just before the tips activity starts, so that the following onResume skips reloading
     * once and keeps whatever the user had typed.
     */
    private Boolean mTips = false;

    /**
     * Releases the photo bitmap and empties the nutrient adapter when the view goes away. The try
     * block covers the case where no adapter was ever built, for example when onResume left early
     * for a food with id 0.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mPhoto.setImageBitmap(null);
            mAdapter.clear();
            mAdapter = null;
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Chooses one of three resume paths. A successful camera or gallery result only shows the new
     * photo. A return from the tips screen only clears mTips. Any other resume either leaves a
     * food with id 0 or reloads the record and recomputes the nutrients.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MyCustomActivity) getActivity()).changeSelected(1);

        // mCamera is cleared right after the photo is shown, so only the first resume after a
        // successful capture or pick takes this branch, even though mResult keeps its value.
        if (mCamera != null && mResult == Activity.RESULT_OK) {
            CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mPhoto, "");
            mCamera = null;
        } else {

            if (mTips) {
                mTips = false;
            } else {

                // A food with id 0 has nothing to show, so control goes back to the page recorded
                // in mPreviousPage.
                if (mObj.getId() == 0) {
                    mChange.pageChange(mPreviousPage);
                } else {
                    // mPauseMark is null before the first resume, and onPause sets it to "1". So
                    // initRecord (the server sync plus reloading the meal fields) runs only on the
                    // first resume of this instance, and later resumes keep what the user typed.
                    if (mPauseMark != "1") {
                        initRecord();
                        mPauseMark = "0";
                    } else {
                        mPauseMark = "0";
                    }

                    // Recomputes the element list from the current convert amount after the meal
                    // fields are refreshed. An empty field computes as 0, as when typing.
                    calculateElement(formatInput(mConvertInput.getText().toString()));
                }
            }

        }

    }

    /**
     * Marks the pause so that the next onResume does not repeat the server sync and record reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPauseMark = "1";
    }


    /**
     * Builds the view from fragment_section3 and wires every control. It relies on mObj and
     * mTargetDate, which onAttach set before the view was created. The meal fields stay empty
     * here; onResume fills them from the database.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Caps each meal quantity field at four characters and one decimal place.
        final InputFilter[] limitNumber = new InputFilter[]{new InputFilter.LengthFilter(4), new DecimalInputFilter(1)};

        View rootView = inflater.inflate(R.layout.fragment_section3, container, false);

        ImageView mLeftPanelButton = (ImageView) rootView
                .findViewById(R.id.btn_panel_left);
        // The two panel buttons only forward the tap to the host's onPanelActionListener.
        mLeftPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView mRightPanelButton = (ImageView) rootView
                .findViewById(R.id.btn_panel_right);
        mRightPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        ImageView mSearchButton = (ImageView) rootView
                .findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search and record buttons only ask the host to switch pages; the page
                // indexes are defined by the host.
                mChange.pageChange(1);
            }
        });

        ImageView mRecordButton = (ImageView) rootView
                .findViewById(R.id.btn_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(2);
            }
        });

        RelativeLayout mBackBtn = (RelativeLayout) rootView
                .findViewById(R.id.backBtn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.backBtnClick();
            }
        });

        mDateText = (TextView) rootView.findViewById(R.id.date_input);
        // Starts with the date from preferences, in dd-MM-yyyy. getDBRecord and updateRecord parse
        // this text back with mDMY, so anything written here must keep that format.
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), DatePickerActivity.class);
                // Request code 1 is handled in onActivityResult, which expects a "date" extra in
                // dd-MM-yyyy.
                startActivityForResult(i, 1);
            }
        });

        ImageView mCalendarButton = (ImageView) rootView
                .findViewById(R.id.btn_calendar);
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(i, 1);
            }
        });

        mPhoto = (ImageView) rootView.findViewById(R.id.photo);
        // Passes the stored bookmark file path and a fallback path built from the food id; for
        // example, id 12 gives "bookmark/12.jpg".
        CameraObj.displayPhoto(mObj.getFileBookmark(), mPhoto, "bookmark/" + String.valueOf(mObj.getId()) + ".jpg");

        TextView mDesc = (TextView) rootView.findViewById(R.id.food_desc);
        mDesc.setSelected(true);
        mDesc.setText(mObj.getName());

        // A single unit label is shared by all six meal rows and the convert field.
        String unit = mObj.getDisplayUnit();
        TextView mMealUnit = (TextView) rootView.findViewById(R.id.unit_breakfast);
        mMealUnit.setText(unit);
        mMealUnit = (TextView) rootView.findViewById(R.id.unit_lightbreak);
        mMealUnit.setText(unit);
        mMealUnit = (TextView) rootView.findViewById(R.id.unit_lunch);
        mMealUnit.setText(unit);
        mMealUnit = (TextView) rootView.findViewById(R.id.unit_tea);
        mMealUnit.setText(unit);
        mMealUnit = (TextView) rootView.findViewById(R.id.unit_dinner);
        mMealUnit.setText(unit);
        mMealUnit = (TextView) rootView.findViewById(R.id.unit_nightsnack);
        mMealUnit.setText(unit);

        mInputBreakfast = (EditText) rootView
                .findViewById(R.id.input_breakfast);
        mInputBreakfast.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconBreakfast = (ImageView) rootView
                .findViewById(R.id.icon_breakfast);
        // Tapping a meal's icon focuses that meal's field and raises the soft keyboard. The other
        // five meals repeat this pattern with their own field and icon.
        iconBreakfast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputBreakfast.requestFocus();
                showKeyboard();
            }
        });
        mInputBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The icon switches to its _off drawable whenever the text parses to 0, and
                // formatInput also returns 0 for empty or unparsable text. For example, "" and
                // "0.0" show the off icon, while "1.5" shows the on icon. The same rule drives the
                // other five icons.
                if (formatInput(mInputBreakfast.getText().toString()) == 0) {
                    iconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                } else {
                    iconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1));
                }
            }
        });
        mInputBreakfast.setFilters(limitNumber);

        mInputLightBreak = (EditText) rootView
                .findViewById(R.id.input_lightbreak);
        mInputLightBreak.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconLightbreak = (ImageView) rootView
                .findViewById(R.id.icon_lightbreak);
        iconLightbreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputLightBreak.requestFocus();
                showKeyboard();
            }
        });
        mInputLightBreak.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatInput(mInputLightBreak.getText().toString()) == 0) {
                    iconLightbreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                } else {
                    iconLightbreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2));
                }
            }
        });
        mInputLightBreak.setFilters(limitNumber);

        mInputLunch = (EditText) rootView.findViewById(R.id.input_lunch);
        mInputLunch.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconLunch = (ImageView) rootView
                .findViewById(R.id.icon_lunch);
        iconLunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputLunch.requestFocus();
                showKeyboard();
            }
        });
        mInputLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatInput(mInputLunch.getText().toString()) == 0) {
                    iconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                } else {
                    iconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3));
                }
            }
        });
        mInputLunch.setFilters(limitNumber);

        mInputTea = (EditText) rootView
                .findViewById(R.id.input_tea);
        mInputTea.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconTea = (ImageView) rootView
                .findViewById(R.id.icon_tea);
        iconTea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputTea.requestFocus();
                showKeyboard();
            }
        });
        mInputTea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatInput(mInputTea.getText().toString()) == 0) {
                    iconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                } else {
                    iconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4));
                }
            }
        });
        mInputTea.setFilters(limitNumber);

        mInputDinner = (EditText) rootView
                .findViewById(R.id.input_dinner);
        mInputDinner.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconDinner = (ImageView) rootView
                .findViewById(R.id.icon_dinner);
        iconDinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputDinner.requestFocus();
                showKeyboard();
            }
        });
        mInputDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatInput(mInputDinner.getText().toString()) == 0) {
                    iconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                } else {
                    iconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5));
                }
            }
        });
        mInputDinner.setFilters(limitNumber);

        mInputNightSnack = (EditText) rootView
                .findViewById(R.id.input_nightsnack);
        mInputNightSnack.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        final ImageView iconNightsnack = (ImageView) rootView
                .findViewById(R.id.icon_nightsnack);
        iconNightsnack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputNightSnack.requestFocus();
                showKeyboard();
            }
        });
        mInputNightSnack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatInput(mInputNightSnack.getText().toString()) == 0) {
                    iconNightsnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));
                } else {
                    iconNightsnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6));
                }
            }
        });
        mInputNightSnack.setFilters(limitNumber);

        ImageView mEditButton = (ImageView) rootView.findViewById(R.id.btn_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the four-way photo source dialog built in openSelector.
                openSelector();
            }
        });

        // 我的最愛
        mBookmark = (ImageView) rootView.findViewById(R.id.btn_favorite);
        // mBookmarkIsOn was computed in onAttach, so the icon is correct as soon as the view
        // exists.
        updateBookmarkIcon();
        mBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 1 to add the bookmark when it is off and 0 to remove it when it is on.
                // updateFavorite flips mBookmarkIsOn only on success, so the icon refresh must
                // come after it. The saved toast also shows when the server post is deferred
                // because the device is offline.
                if (updateFavorite(!mBookmarkIsOn ? 1 : 0)) { // toggle
                    updateBookmarkIcon();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bookmarkSaved), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button mUpdateButton = (Button) rootView.findViewById(R.id.btn_update);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when updateRecord returns true, which means at least one
                // meal amount was non-zero and the local save did not throw. The next page
                // receives the food id and a from_page value of "3".
                if (updateRecord()) {
                    mChange.pageParams("food_id", String.valueOf(mFoodId));
                    mChange.pageParams("from_page", "3");
                    mChange.pageChange(2);
                }
            }
        });

        TextView mConvertDesc = (TextView) rootView.findViewById(R.id.convert_desc_top);
        mConvertDesc.setSelected(true);
        mConvertDesc.setText(mObj.getReference());
        TextView mConvertUnit = (TextView) rootView.findViewById(R.id.convert_desc_unit);
        mConvertUnit.setText(unit);
        mConvertInput = (EditText) rootView.findViewById(R.id.convert_input);
        mConvertInput.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        // The field starts at the food's reference quantity, so the initial scale factor
        // target/quantity is 1. This text is set before the watcher is added, so it does not
        // trigger calculateElement; the list is first built in onResume.
        mConvertInput.setText(String.valueOf(mObj.getQuantity()));
        mConvertInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit rebuilds the whole nutrient list. An empty or partial entry such as
                // "." computes as 0.
                calculateElement(formatInput(mConvertInput.getText().toString()));
            }
        });

        // The list is filled later by calculateElement, not here.
        mListView = (ListView) rootView.findViewById(R.id.elements_list);

        ImageView mExampleBtn = (ImageView) rootView.findViewById(R.id.btn_example);
        mExampleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before startActivity, because returning from the tips
                // screen triggers onResume.
                mTips = true;
                Intent intent = new Intent(getActivity(), Section3_TipsActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * The order of these steps matters. Both date formats must exist before getPreference, which
     * uses mDMY for the default date. getPreference runs before getParams so that fragment
     * arguments can override the stored values and be saved back. getData needs mFoodId and
     * mLoginID, and the bookmark check needs the mFavorite that getData loads.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        mBookmarkIsOn = false;

        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        getPreference();
        getParams();
        getData();
        mBookmarkIsOn = mFavorite.checkBookmark(String.valueOf(mFoodId));

        // Both casts fail with a ClassCastException if the host does not implement the interface,
        // so the fragment cannot attach to an unsuitable activity.
        try {
            mListener = (onPanelActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }

        try {
            mChange = (onPageChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dispatches on the request code: 1 is the date picker, 2 is the camera capture started in
     * takePhoto, and 3 is the gallery pick started from openSelector.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Parsing and re-formatting with the same pattern normalises the text and
                    // rejects bad input. A parse error goes to the catch, which leaves both the
                    // label and the preference unchanged. The new date is stored in target_date so
                    // that later screens open on it.
                    String _date = intent.getStringExtra("date");
                    Date tmp = mDMY.parse(_date);
                    mDateText.setText(mDMY.format(tmp));
                    updatePreference(mDMY.format(tmp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            // Stored for onResume, which shows the new photo only when this code is RESULT_OK.
            mResult = resultCode;
            if (resultCode == Activity.RESULT_OK) {
                // The image row and library entry are written only when CameraObj.rewrite()
                // reports success for the captured file.
                if (mCamera.rewrite()) {
                    updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                    saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                }
            }
        } else if (requestCode == 3) {
            mResult = resultCode;
            if (resultCode == Activity.RESULT_OK && intent != null) {

                Uri mImageUri = intent.getData();
                // The MediaStore DATA column gives the picked image's file path on the device.
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor mCursor = getActivity().getContentResolver().query(mImageUri, projection, null, null, null);
                try {
                    // A pick with no row or no DATA column ends in the catch, and the cursor is
                    // closed on every path.
                    mCursor.moveToFirst();
                    String mPhotoPath = mCursor.getString(mCursor.getColumnIndex(projection[0]));
                    File source = new File(mPhotoPath);

                    // The picked image is copied into a new file under the host's mFilePath, and
                    // the food image and photo library rows point at that copy rather than at the
                    // gallery file. mCamera is set here so that onResume can display it.
                    String root = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
                    mCamera = new CameraObj(root);
                    if (copy(source, mCamera.getFile())) {
                        updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                        saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mCursor.close();
                }
            }
        }
        ((MyCustomActivity) getActivity()).keepLocale();
    }

    // parameters
    private void getPreference() {
        // Defaults when a key is missing: login id "0", empty token, from_page 0, today's date in
        // dd-MM-yyyy, food_id 0 and gender -1.
        SharedPreferences settings = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = settings.getString("loginID", "0");
        mLoginToken = settings.getString("loginToken", "");
        mPreviousPage = settings.getInt("from_page", 0);
        mTargetDate = settings.getString("target_date", mDMY.format(new Date()));
        mFoodId = settings.getInt("food_id", 0);
        mLoginGender = settings.getInt("loginGender", -1);

    }

    /**
     * Saves the current food and return page so that a later instance created without arguments
     * reopens the same food. apply() writes asynchronously.
     */
    private void savePreference() {
        SharedPreferences.Editor settings = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        settings.putInt("from_page", mPreviousPage);
        settings.putInt("food_id", mFoodId);
        settings.apply();
    }

    /**
     * Stores the date picked in onActivityResult under the same key that getPreference reads.
     */
    private void updatePreference(String date) {
        SharedPreferences.Editor settings = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        settings.putString("target_date", date);
        settings.apply();
    }

    /**
     * Arguments arrive as strings, for example "12" for food id 12. A non-numeric value makes
     * Integer.valueOf throw, and the catch then keeps the values from preferences. If from_page
     * parses but food_id does not, only mPreviousPage changes and nothing is saved.
     */
    private void getParams() {
        try {
            Bundle p = this.getArguments();
            if (p != null) {
                mPreviousPage = Integer.valueOf(p.getString("from_page", "0"));
                mFoodId = Integer.valueOf(p.getString("food_id", "0"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database, reads the food record and the user's bookmark object, and always closes
     * it. On an error the fields keep their earlier values.
     */
    private void getData() {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            mSQLDataSource.open();
            mObj = mSQLDataSource.getFoodRecord(mFoodId, mLoginID);
            mFavorite = mSQLDataSource.getFavorite(mLoginID);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLDataSource.close();
        }

    }

    /**
     * Builds the nutrient rows in a fixed order, fourteen in all, each scaled by setupElement with
     * the same ratio, reference quantity and target amount. Calcium, magnesium and potassium get
     * the tag_icon_2 marker above fixed limits, and sodium gets tag_icon_1. The result replaces
     * the adapter's contents or creates the adapter.
     */
    private void calculateElement(float _nums) {
        // 清單
        List<ElementObj> mList = new ArrayList<>();
        float mRatio = 0;
        int mQuantity = mObj.getQuantity();

        try {
            // A ratio that does not parse as a float becomes 0, which scales every numeric row to
            // 0.
            mRatio = Float.parseFloat(mObj.getRatio());
        } catch (Exception e) {
            mRatio = 0;
        }

        // setup elements
        mList.add(setupElement(R.string.str_elm_calorie, mRatio, mObj.getCalorie(), mQuantity, _nums, R.string.str_unit_calorie));

        mList.add(setupElement(R.string.str_elm_fat, mRatio, mObj.getFat(), mQuantity, _nums, R.string.str_unit_fat));

        mList.add(setupElement(R.string.str_elm_cholesterol, mRatio, mObj.getCholesterol(), mQuantity, _nums, R.string.str_unit_cholesterol));

        mList.add(setupElement(R.string.str_elm_saturated_fat, mRatio, mObj.getSaturatedFat(), mQuantity, _nums, R.string.str_unit_saturated_fat));

        mList.add(setupElement(R.string.str_elm_trans_fats, mRatio, mObj.getTransFat(), mQuantity, _nums, R.string.str_unit_trans_fats));

        mList.add(setupElement(R.string.str_elm_sugar, mRatio, mObj.getSugar(), mQuantity, _nums, R.string.str_unit_sugar));

        mList.add(setupElement(R.string.str_elm_dietary_fiber, mRatio, mObj.getDietaryFiber(), mQuantity, _nums, R.string.str_unit_dietary_fiber));

        mList.add(setupElement(R.string.str_elm_carbohydrate, mRatio, mObj.getCarbohydrate(), mQuantity, _nums, R.string.str_unit_carbohydrate));

        mList.add(setupElement(R.string.str_elm_protein, mRatio, mObj.getProtein(), mQuantity, _nums, R.string.str_unit_protein));

        ElementObj calcium = setupElement(R.string.str_elm_calcium, mRatio, mObj.getCalcium(), mQuantity, _nums, R.string.str_unit_calcium);
        // The comparison is strict, so a value of exactly 200 gets no icon; 0 means no icon.
        // Magnesium, potassium and sodium below follow the same rule with their own limits.
        calcium.setIcon(calcium.getValue() > 200f ? R.drawable.tag_icon_2 : 0);
        mList.add(calcium);

        ElementObj magnesium = setupElement(R.string.str_elm_magnesium, mRatio, mObj.getMagnesium(), mQuantity, _nums, R.string.str_unit_magnesium);
        magnesium.setIcon(magnesium.getValue() > 40f ? R.drawable.tag_icon_2 : 0);
        mList.add(magnesium);

        ElementObj potassium = setupElement(R.string.str_elm_potassium, mRatio, mObj.getPotassium(), mQuantity, _nums, R.string.str_unit_potassium);
        potassium.setIcon(potassium.getValue() > 540f ? R.drawable.tag_icon_2 : 0);
        mList.add(potassium);

        ElementObj sodium = setupElement(R.string.str_elm_sodium, mRatio, mObj.getSodium(), mQuantity, _nums, R.string.str_unit_sodium);
        sodium.setIcon(sodium.getValue() > 480f ? R.drawable.tag_icon_1 : 0);
        mList.add(sodium);

        mList.add(setupElement(R.string.str_elm_vitamin_c, mRatio, mObj.getVitaminC(), mQuantity, _nums, R.string.str_unit_vitamin_c));

        // bind adapter
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(mList);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new ElementAdapter(getActivity(), mList);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Computes value × ratio × target / quantity and shows it with two decimals followed by the
     * unit string. For example, value "120", ratio 1, quantity 100 and target 50 give 120 × 1 × 50
     * / 100 = 60, shown as "60.00" plus the unit. A value that does not parse keeps its raw text
     * with a numeric value of 0. Float division by a zero quantity does not throw, so it produces
     * Infinity or NaN instead of taking the catch path.
     */
    private ElementObj setupElement(int name, float ratio, String value, int quantity, float target, int unit) {
        ElementObj obj = new ElementObj();
        obj.setIcon(0);
        obj.setName(getResources().getString(name));
        try {
            Float div = Float.parseFloat(value) * ratio;
            div = div * target / quantity;
            obj.setValue(div);
            obj.setQuantity(String.format("%.2f", div) + getResources().getString(unit));
        } catch (Exception e) {
            obj.setValue(0.0f);
            obj.setQuantity(value);
        }
        return obj;
    }

    /**
     * With a login token, posts the locally unsynced data under action "sync". On success it
     * merges the returned bookmark and records into the local database before reloading. Every
     * path, whether no token, a failed call, a thrown exception or a finished merge, ends in
     * getDBRecord, so the meal fields are filled even when offline. The reload happens
     * asynchronously after the response, which may be after onResume has returned.
     */
    private void initRecord() {
        if (!mLoginToken.isEmpty()) {
            try {
                String mData = getNonSyncData();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "sync"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("data", mData));
                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean done, String response, String error) {
                        if (done) {
                            // Uses the activity saved in onAttach for the database inside the
                            // asynchronous callback.
                            MySQLDataSource db = new MySQLDataSource(mActivity);
                            try {
                                db.open();
                                JSONObject result = new JSONObject(response);
                                if (result.has("bookmark")) {
                                    JSONObject _bookmark = result.getJSONObject("bookmark");
                                    BookmarkObj favorite = db.getFavorite(mLoginID);
                                    // The server's bookmark list replaces the local list entirely
                                    // and is marked as synced.
                                    favorite.clearBookmark();
                                    favorite.setBookmark(_bookmark.getString("bookmark_list"));
                                    favorite.setUpdateDate(_bookmark.getString("last_update"));
                                    favorite.setNonSync(0);
                                    // An id of 0 means no local row exists yet, so the variant
                                    // that takes the login id is used; otherwise the existing row
                                    // is updated. updateFavorite uses the same split.
                                    if (favorite.getId() == 0) {
                                        db.updateBookmark(mLoginID, favorite);
                                    } else {
                                        db.updateBookmark(favorite);
                                    }
                                }
                                if (result.has("record")) {
                                    JSONArray _record = result.getJSONArray("record");
                                    // Each server record is merged into the local record for its
                                    // record_dt. A weight that does not parse throws, which skips
                                    // the remaining records, but the finally block still closes
                                    // the database and reloads the fields.
                                    for (int i = 0; i < _record.length(); i++) {
                                        JSONObject mRecord = _record.getJSONObject(i);
                                        String _date = mRecord.getString("record_dt");
                                        float _value = Float.parseFloat(mRecord.getString("weight"));
                                        RecordObj record = db.getRecord(mLoginID, _date);
                                        record.setWeight(_value);
                                        record.setIsKg(mRecord.getInt("is_kg"));
                                        record.syncSelection(mRecord.getString("selection"));
                                        record.setCreateDate(mRecord.getString("create_dt"));
                                        record.setUpdateDate(mRecord.getString("update_dt"));
                                        record.setRecordDate(mRecord.getString("record_dt"));
                                        record.setNonSync(0);
                                        record.setGender(mLoginGender);
                                        if (record.getId() == 0) {
                                            db.syncRecord(mLoginID, record);
                                        } else {
                                            db.syncRecord(record);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The database is closed before getDBRecord opens its own
                                // connection.
                                db.close();
                                getDBRecord();
                            }
                        } else {
                            getDBRecord();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
                getDBRecord();
            }
        } else {
            getDBRecord();
        }
    }

    /**
     * Builds the sync payload by string concatenation from the bookmarks and records marked
     * unsynced. Only the last bookmark from the loop is kept. Records are joined with ", ", and
     * the two parts are wrapped as [{...}]. With nothing unsynced, or on a database error before
     * assembly, it returns an empty string.
     */
    private String getNonSyncData() {
        String data = "";
        String bookmarkData = "";
        String recordData = "";
        MySQLDataSource db = new MySQLDataSource(mActivity);
        try {
            db.open();
            List<BookmarkObj> mBookmark = db.getNonSyncBookmark(mLoginID);
            List<RecordObj> mRecord = db.getNonSyncRecord(mLoginID);

            // bookmark 一次只傳一筆
            for (BookmarkObj bookmark : mBookmark) {
                bookmarkData = "\"bookmarks\": [{\"bookmark_list\": \"" + bookmark.getBookmark() +
                        "\", \"last_update\": \"" + bookmark.getUpdateDate() + "\"}]";
            }

            // records
            if (mRecord.size() > 0) {
                int k = 0;
                recordData = "\"records\": [";
                for (RecordObj obj : mRecord) {
                    // A separator goes before every record except the first; with three records, k
                    // takes the values 0, 1 and 2, and two separators are added.
                    if (k > 0) {
                        recordData = recordData + ", ";
                    }
                    recordData = recordData + "{\"today_weight\": \"" + obj.getWeight() +
                            "\", \"is_kg\": \"" + obj.getIsKg() +
                            "\", \"food_selection\": \"" + obj.getSelection() +
                            "\", \"create_date\": \"" + obj.getCreateDate() +
                            "\", \"record_date\": \"" + obj.getRecordDate() +
                            "\", \"last_date\": \"" + obj.getUpdateDate() + "\"}";
                    k++;
                }
                recordData = recordData + "]";
            }

            if (!bookmarkData.isEmpty()) {
                data = data + bookmarkData;
            }
            if (!recordData.isEmpty()) {
                // The comma is added only when a bookmark part already exists, so a records-only
                // payload starts directly with "records".
                data = data + (data.isEmpty() ? "" : ", ") + recordData;
            }
            if (!data.isEmpty()) {
                data = "[{" + data + "}]";
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        // [{"bookmarks": [], "records": [{}, {}, ...]}]
        return data;
    }

    /**
     * Turns the displayed dd-MM-yyyy date into the yyyy-MM-dd key, loads that day's record, and
     * puts this food's amount for each meal key "a" to "f" into the six fields. Setting the text
     * fires each TextWatcher, so the meal icons update too. If the date does not parse, the fields
     * stay as they were.
     */
    private void getDBRecord() {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            mSQLDataSource.open();
            Date tmp = mDMY.parse(mDateText.getText().toString());
            RecordObj mRecord = mSQLDataSource.getRecord(mLoginID, mYMD.format(tmp));
            String id = String.valueOf(mObj.getId());
            mInputBreakfast.setText(mRecord.checkSelection("a", id));
            mInputLightBreak.setText(mRecord.checkSelection("b", id));
            mInputLunch.setText(mRecord.checkSelection("c", id));
            mInputTea.setText(mRecord.checkSelection("d", id));
            mInputDinner.setText(mRecord.checkSelection("e", id));
            mInputNightSnack.setText(mRecord.checkSelection("f", id));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * Gets the image row for this user and food, filling in the login and food ids when the row is
     * new (id 0). It then points the row at the new file with the current timestamp.
     */
    private void updateFoodPhoto(String filename) {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            mSQLDataSource.open();
            FoodImageObj image = mSQLDataSource.getFoodImage(mLoginID, mFoodId);
            if (image.getId() == 0) {
                image.setLoginID(mLoginID);
                image.setFoodID(mFoodId);
            }
            image.setFile(filename);
            image.setUpdateDate(datetime.format(new Date()));
            mSQLDataSource.updateFoodImage(image);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * Saves the six meal amounts for the displayed date. If every amount is 0, it shows a message
     * and returns false without writing. Otherwise it updates or creates that day's record, sets
     * its sync flag, and either posts the selections or shows the offline toast. The database is
     * closed in finally on every path, including the early return.
     */
    private Boolean updateRecord() {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            // 取得數值
            float breakfast = formatInput(mInputBreakfast.getText().toString());
            float lightBreak = formatInput(mInputLightBreak.getText().toString());
            float lunch = formatInput(mInputLunch.getText().toString());
            float tea = formatInput(mInputTea.getText().toString());
            float dinner = formatInput(mInputDinner.getText().toString());
            float nightSnack = formatInput(mInputNightSnack.getText().toString());

            if (breakfast == 0 && lightBreak == 0 && lunch == 0 && tea == 0 && dinner == 0 && nightSnack == 0) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_data), Toast.LENGTH_LONG).show();
                return false;
            } else {
                SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String mDate;
                // 檢查日期格式
                try {
                    Date tmpDate = mDMY.parse(mDateText.getText().toString());
                    mDate = mYMD.format(tmpDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the displayed date does not parse, the record is looked up and saved with
                    // an empty date key.
                    mDate = "";
                }

                String mName = mObj.getName();
                String mRef = String.valueOf(mObj.getId());

                mSQLDataSource.open();
                RecordObj record = mSQLDataSource.getRecord(mLoginID, mDate);
                record.updateData("a", mName, mRef, breakfast, mObj.getDisplayUnit());
                record.updateData("b", mName, mRef, lightBreak, mObj.getDisplayUnit());
                record.updateData("c", mName, mRef, lunch, mObj.getDisplayUnit());
                record.updateData("d", mName, mRef, tea, mObj.getDisplayUnit());
                record.updateData("e", mName, mRef, dinner, mObj.getDisplayUnit());
                record.updateData("f", mName, mRef, nightSnack, mObj.getDisplayUnit());

                // The row is flagged unsynced only when a token exists and there is no network.
                // Without a token the flag is 0, and syncRecord then sends nothing.
                if (!mLoginToken.isEmpty()) {
                    record.setNonSync(checkNetworkConnection() ? 0 : 1);
                } else {
                    record.setNonSync(0);
                }

                // An id of 0 means a new record. The create date is stored as yyyy-MM-dd only,
                // while update dates carry the time.
                if (record.getId() == 0) {
                    // create new record
                    record.setRecordDate(mDate);
                    record.setCreateDate(mYMD.format(new Date()));
                    record.setUpdateDate(datetime.format(new Date()));
                    mSQLDataSource.updateRecord(mLoginID, record);
                } else {
                    // update old record
                    record.setUpdateDate(datetime.format(new Date()));
                    mSQLDataSource.updateRecord(record);
                }

                // sync to server
                String selections = String.valueOf(mFoodId) + "_a@" + breakfast + "!";
                selections += String.valueOf(mFoodId) + "_b@" + lightBreak + "!";
                selections += String.valueOf(mFoodId) + "_c@" + lunch + "!";
                selections += String.valueOf(mFoodId) + "_d@" + tea + "!";
                selections += String.valueOf(mFoodId) + "_e@" + dinner + "!";
                selections += String.valueOf(mFoodId) + "_f@" + nightSnack;
                // An offline save is not posted; the record keeps nonSync 1 and the user sees the
                // offline message.
                if(record.getNonSync() == 0) {
                    syncRecord(mDate, selections);
                } else {
                    SyncFailMsg();
                }

                // Returns true once the local save is done. The server post is asynchronous, and
                // its failure only shows the toast.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * Posts the day's selections under action "update_food_selection". A failed call shows the
     * offline toast but does not change the local record's sync flag.
     */
    private void syncRecord(String mDate, String selection) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_food_selection"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("selection", selection));
                params.add(new BasicNameValuePair("record_dt", mDate));
                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean done, String response, String error) {
                        if (!done) {
                            SyncFailMsg();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds a custom toast view with white text on dark grey. It then re-shows the toast on each
     * tick of a countdown of 5000 ms at 1000 ms intervals, which keeps it visible for about five
     * seconds before cancelling it.
     */
    private void SyncFailMsg() {
        toast = new Toast(mActivity);
        TextView textView = new TextView(mActivity);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setTextSize(16f);
        textView.setPadding(25, 25, 25, 25);


        textView.setText(mActivity.getResources().getString(R.string.offline_mode));
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(textView);

        timer = new CountDownTimer(5000, 1000) {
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

    /**
     * Updates the local bookmark object for this food, stamps it, and sets its sync flag the same
     * way updateRecord does. A new row is inserted and the returned object replaces mFavorite, so
     * later calls see its id. The object is then either posted to the server or followed by the
     * offline toast. mBookmarkIsOn changes only after these steps succeed; on an exception it
     * returns false, and the caller leaves the icon unchanged.
     */
    private Boolean updateFavorite(int type) {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            mSQLDataSource.open();
            SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            mFavorite.updateBookmark(String.valueOf(mFoodId));
            mFavorite.setUpdateDate(datetime.format(new Date()));
            if (!mLoginToken.isEmpty()) {
                mFavorite.setNonSync(checkNetworkConnection() ? 0 : 1);
            } else {
                mFavorite.setNonSync(0);
            }
            if (mFavorite.getId() == 0) {
                // new bookmark
                mFavorite.setLoginID(mLoginID);
                mFavorite = mSQLDataSource.updateBookmark(mLoginID, mFavorite);
            } else {
                // update
                mSQLDataSource.updateBookmark(mFavorite);
            }
            if (mFavorite.getNonSync() == 0) {
                syncFavorite(type);
            } else {
                SyncFailMsg();
            }

            mBookmarkIsOn = type == 1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * Posts this food id with insert 1 to add or 0 to remove, under action "update_bookmark". A
     * failure shows the offline toast.
     */
    private void syncFavorite(int type) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_bookmark"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("bookmark", String.valueOf(mFoodId)));
                params.add(new BasicNameValuePair("insert", String.valueOf(type)));
                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean done, String response, String error) {
                        if (!done) {
                            SyncFailMsg();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the target file under the host's mFilePath and asks the camera app to write the
     * picture into it. mCamera must stay set until onActivityResult (request 2) and onResume read
     * its file. If no file could be created, no camera is launched.
     */
    private void takePhoto() {
        try {
            String root = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
            mCamera = new CameraObj(root);
            if (mCamera.getFile() != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forces the soft keyboard open for the field that was just focused by a meal icon tap.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Format Input Value
     */
    private float formatInput(String string) {
        float value;
        try {
            value = Float.parseFloat(string);
        } catch (Exception e) {
            value = 0F;
        }
        return value;
    }

    /**
     * Shows the remove drawable while the food is bookmarked and the add drawable otherwise.
     */
    private void updateBookmarkIcon() {
        if (mBookmarkIsOn) {
            mBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_remove));
        } else {
            mBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_add));
        }
    }

    /**
     * Adds a new photo library row for each successful capture or pick, with matching create and
     * update timestamps.
     */
    private void saveLibraryPhoto(String filename) {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            mSQLDataSource.open();
            SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PhotoObj photo = new PhotoObj();
            photo.setFileName(filename);
            photo.setCreateDate(datetime.format(new Date()));
            photo.setLastUpdate(datetime.format(new Date()));
            mSQLDataSource.createPhotoRecord(mLoginID, photo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * Asks the database to restore the food's image row, then redisplays using an empty file path
     * and only the id-based bookmark path.
     */
    private void restorePhoto() {
        MySQLDataSource mSQLDataSource = new MySQLDataSource(getActivity());
        try {
            mSQLDataSource.open();
            mSQLDataSource.restoreFoodImage(mLoginID, mFoodId);
            CameraObj.displayPhoto("", mPhoto, "bookmark/" + String.valueOf(mObj.getId()) + ".jpg");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLDataSource.close();
        }
    }

    /**
     * The position of each option in the list decides what it does. Position 0 is the camera
     * (request 2), 1 is the gallery pick (request 3), 2 hands off to page 5 with the food id and
     * action "SELECT_PHOTO", and 3 restores the photo. Reordering the strings requires changing
     * the switch to match.
     */
    private void openSelector() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        mDialog.setTitle(getActivity().getResources().getString(R.string.photo_source));
        // This local adapter shadows the field of the same name; the nutrient list adapter is not
        // touched.
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        mAdapter.add(getActivity().getResources().getString(R.string.photo_source1));
        mAdapter.add(getActivity().getResources().getString(R.string.photo_source2));
        mAdapter.add(getActivity().getResources().getString(R.string.photo_source3));
        mAdapter.add(getActivity().getResources().getString(R.string.photo_source4));

        mDialog.setNegativeButton(
                getActivity().getResources().getString(R.string.photo_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mDialog.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 3);
                        break;
                    case 2:
                        mChange.pageParams("food_id", String.valueOf(mFoodId));
                        mChange.pageParams("action", "SELECT_PHOTO");
                        mChange.pageChange(5);
                        break;
                    case 3:
                        restorePhoto();
                        break;
                }
            }
        });

        mDialog.create().show();
    }

    /**
     * Copies s to d in 1024-byte chunks, creating d if it does not exist; FileOutputStream
     * truncates an existing d. A missing source is turned into an exception so that it reaches the
     * same catch as I/O errors, and both cases return false.
     */
    private Boolean copy(File s, File d) {
        try {
            if (s.exists()) {
                if (!d.exists()) {
                    d.createNewFile();
                }
                // Both streams are closed also when a read or write fails.
                try (InputStream in = new FileInputStream(s);
                     OutputStream out = new FileOutputStream(d)) {
                    byte[] buf = new byte[1024];
                    int le;
                    while ((le = in.read(buf)) > 0) {
                        out.write(buf, 0, le);
                    }
                }
                return true;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected. A missing
     * network is routed through the catch so that every failure returns false. updateRecord and
     * updateFavorite use the result to set the nonSync flag.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (!(activeNetwork != null && activeNetwork.isConnected())) {
                throw new Exception("No Network Connection");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
