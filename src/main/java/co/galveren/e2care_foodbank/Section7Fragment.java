/*
 * Shows the user's bookmarked foods as photo tiles, lets the user pick one and enter amounts for
 * six meals on a chosen date, and stores those amounts in the local database and, when a login
 * token exists, on a remote service. On each resume it sends unsynced bookmarks and records to the
 * server, merges the reply into the local store, and only then rebuilds the tiles through
 * getDBRecord and updateList; with no token it rebuilds from the local store at once. Tapping a
 * tile selects it through highlightItem and loads its stored amounts through initItem and
 * initRecord, after which the update button runs updateRecord. Tile photos come from the camera,
 * the gallery, a library page or a reset, and the result returns through onActivityResult using
 * the shared fields mCamera, mView and mViewID. The "user_data" preferences supply the login id,
 * token, gender, theme and target date.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
 * Fragment that the host activity shows as page 7. The host must implement both
 * onPanelActionListener and onPageChangeListener, or onAttach throws.
 */
public class Section7Fragment extends Fragment {

    /**
     * Activity kept from onAttach. SyncFailMsg and checkNetworkConnection use it instead of
     * getActivity(), and so do the sync callbacks.
     */
    private Activity mActivity;
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;
    /**
     * Two formats: mDMY is the on-screen and preference form dd-MM-yyyy, and mYMD is the
     * yyyy-MM-dd form sent to the database and server. onAttach creates them before getPreference
     * needs mDMY for its default date.
     */
    private SimpleDateFormat mDMY, mYMD;
    private TextView mDateText, mSortBtn;
    private LinearLayout mSortMenu;
    /**
     * Sort option currently drawn with inverted colours; null until the first sort choice.
     */
    private TextView mSelectedSort;
    private ScrollView mContent;
    private TextView mMsg;
    //favorite
    private LinearLayout mLayout;
    /**
     * Bookmarked, non-disabled foods loaded by getDBRecord in the order given by mOrder. Set to
     * null in onDestroyView, which makes later getDBRecord calls return early.
     */
    private List<FoodObj> mFood;
    /**
     * Tile views that highlightItem walks through to show or hide each tile's controls. updateList
     * appends to it and onResume replaces it with a new list.
     */
    private List<View> mList;
    /**
     * Bookmark set for the logged-in user, read from the database by getDBRecord and changed in
     * place by updateFavorite.
     */
    private BookmarkObj mFavorite;
    /**
     * Food whose amounts the inputs currently show. initItem sets it, and updateRecord does
     * nothing while it is null.
     */
    private FoodObj mSelectedFood;
    //edit
    private EditText mInputBreakfast;
    private EditText mInputLightBreak;
    private EditText mInputLunch;
    private EditText mInputTea;
    private EditText mInputDinner;
    private EditText mInputNightSnack;
    private ImageView mIconBreakfast;
    private ImageView mIconLightBreak;
    private ImageView mIconLunch;
    private ImageView mIconTea;
    private ImageView mIconDinner;
    private ImageView mIconNightSnack;
    private TextView mBreakfastUnit;
    private TextView mLightBreakUnit;
    private TextView mLunchUnit;
    private TextView mTeaUnit;
    private TextView mDinnerUnit;
    private TextView mNightSnackUnit;
    private Button mUpdate;
    //system
    private int mPreviousPage;
    /**
     * Text size choice for tiles: 1 picks the small size, 2 the normal medium size, and any other
     * value the large size. The default is 2.
     */
    protected int mThemeControl;
    /**
     * Holds the photo target file while the camera or gallery activity is open. onResume treats a
     * non-null value as a return from that activity and skips the reload.
     */
    private CameraObj mCamera;
    /**
     * Tile currently selected, or null. The update button does nothing while it is null.
     */
    private View mOnView;
    private String mLoginID;
    private String mLoginToken;
    private int mLoginGender;
    /**
     * Food id passed in as "food_id". updateList clicks that food's tile automatically so its
     * selection comes back.
     */
    private int mReturnID;
    /**
     * Food id and tile image that a pending camera or gallery result belongs to. They are set
     * before the external activity starts and read in onActivityResult and updateFoodPhoto.
     */
    private int mViewID;
    private ImageView mView;
    /**
     * Sort key passed to getFoodList. It is empty until a sort option is tapped.
     */
    private String mOrder;
    private String mTargetDate;
    public Toast toast;
    /**
     * Static, so one countdown is shared by every instance, and each SyncFailMsg call replaces the
     * reference.
     */
    static CountDownTimer timer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mLayout.removeAllViews();
            mFood.clear();
            mFood = null;
            mList.clear();
            mList = null;
            mFavorite = null;
            mSelectedFood = null;
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyCustomActivity) getActivity()).changeSelected(7);
        if (mCamera != null) {
            mCamera = null;
        } else {
            mFood = new ArrayList<>();
            mList = new ArrayList<>();
            mSelectedFood = null;
            initFavorite();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires every control once per view creation. The tile list itself is built later in
        // onResume.
        View _view = inflater.inflate(R.layout.fragment_section7, container, false);
        // One length filter is shared by all six meal inputs and caps each at 4 characters, for
        // example "12.5" or "1000", with one decimal place.
        InputFilter[] FilterArray = new InputFilter[2];
        // Each EditText below is given a single DecimalInputFilter first and later this shared
        // array. setFilters replaces the whole set, so the shared array is what stays in effect.
        FilterArray[0] = new InputFilter.LengthFilter(4);
        FilterArray[1] = new DecimalInputFilter(1);

        // button actions
        (_view.findViewById(R.id.btn_panel_left)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });
        (_view.findViewById(R.id.btn_panel_right)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });
        (_view.findViewById(R.id.btn_search)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page numbers passed to pageChange are handled by the host activity: 1 from the
                // search button, 2 from the record button.
                mChange.pageChange(1);
            }
        });
        (_view.findViewById(R.id.btn_record)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageChange(2);
            }
        });
        (_view.findViewById(R.id.backBtn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.backBtnClick();
            }
        });

        // available elements control
        mDateText = (TextView) _view.findViewById(R.id.date_input);
        // Shows the date read from preferences in getPreference, or today's date in dd-MM-yyyy
        // form when none is stored.
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent = new Intent(getActivity(), DatePickerActivity.class);
                // Request code 1 sends the picked date back to onActivityResult.
                startActivityForResult(_intent, 1);
            }
        });
        (_view.findViewById(R.id.btn_calendar)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(_intent, 1);
            }
        });
        mSortMenu = (LinearLayout) _view.findViewById(R.id.sort_menu);
        mSortBtn = (TextView) _view.findViewById(R.id.btn_sort);
        mSortBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sort menu open or shut. refreshListView also hides it after a
                // choice.
                if (mSortMenu.getVisibility() == View.VISIBLE) {
                    mSortMenu.setVisibility(View.GONE);
                } else {
                    mSortMenu.setVisibility(View.VISIBLE);
                }
            }

        });
        (_view.findViewById(R.id.sortMenu_1)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the eight sort options stores its key in mOrder before refreshListView
                // reloads the list with it. The key is passed as is to the data source.
                mOrder = "Calcium_d";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_2)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Calcium_a";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_3)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Magnesium_d";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_4)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Magnesium_a";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_5)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Potassium_d";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_6)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Potassium_a";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_7)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Sodium_d";
                refreshListView(v);
            }
        });
        (_view.findViewById(R.id.sortMenu_8)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Sodium_a";
                refreshListView(v);
            }
        });

        //favorite
        mContent = (ScrollView) _view.findViewById(R.id.mainContent);
        mMsg = (TextView) _view.findViewById(R.id.empty_msg);

        //record
        mInputBreakfast = (EditText) _view.findViewById(R.id.input_breakfast);
        mInputBreakfast.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconBreakfast = (ImageView) _view.findViewById(R.id.icon_breakfast);
        mIconBreakfast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputBreakfast.requestFocus();
                showKeyboard();
            }
        });
        mInputBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A field that is empty, unparsable or zero gets the grey "_off" icon, and any
                // other number gets the lit icon. For example "0.0" shows off and "0.5" shows lit.
                // The other five meals repeat this pattern with their own icons.
                if (formatInput(mInputBreakfast.getText().toString()) == 0) {
                    mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                } else {
                    mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1));
                }
            }
        });
        // Replaces the single filter set two lines above with the shared length and decimal
        // filters.
        mInputBreakfast.setFilters(FilterArray);

        mInputLightBreak = (EditText) _view.findViewById(R.id.input_lightbreak);
        mInputLightBreak.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconLightBreak = (ImageView) _view.findViewById(R.id.icon_lightbreak);
        mIconLightBreak.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputLightBreak.requestFocus();
                showKeyboard();
            }
        });
        mInputLightBreak.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatInput(mInputLightBreak.getText().toString()) == 0) {
                    mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                } else {
                    mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2));
                }
            }
        });
        mInputLightBreak.setFilters(FilterArray);

        mInputLunch = (EditText) _view.findViewById(R.id.input_lunch);
        mInputLunch.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconLunch = (ImageView) _view.findViewById(R.id.icon_lunch);
        mIconLunch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputLunch.requestFocus();
                showKeyboard();
            }
        });
        mInputLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatInput(mInputLunch.getText().toString()) == 0) {
                    mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                } else {
                    mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3));
                }
            }
        });
        mInputLunch.setFilters(FilterArray);

        mInputTea = (EditText) _view.findViewById(R.id.input_tea);
        mInputTea.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconTea = (ImageView) _view.findViewById(R.id.icon_tea);
        mIconTea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputTea.requestFocus();
                showKeyboard();
            }
        });
        mInputTea.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatInput(mInputTea.getText().toString()) == 0) {
                    mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                } else {
                    mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4));
                }
            }
        });
        mInputTea.setFilters(FilterArray);

        mInputDinner = (EditText) _view.findViewById(R.id.input_dinner);
        mInputDinner.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconDinner = (ImageView) _view.findViewById(R.id.icon_dinner);
        mIconDinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputDinner.requestFocus();
                showKeyboard();
            }
        });
        mInputDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatInput(mInputDinner.getText().toString()) == 0) {
                    mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                } else {
                    mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5));
                }
            }
        });
        mInputDinner.setFilters(FilterArray);

        mInputNightSnack = (EditText) _view.findViewById(R.id.input_nightsnack);
        mInputNightSnack.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mIconNightSnack = (ImageView) _view.findViewById(R.id.icon_nightsnack);
        mIconNightSnack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputNightSnack.requestFocus();
                showKeyboard();
            }
        });
        mInputNightSnack.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatInput(mInputNightSnack.getText().toString()) == 0) {
                    mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));
                } else {
                    mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6));
                }
            }
        });
        mInputNightSnack.setFilters(FilterArray);

        mBreakfastUnit = (TextView) _view.findViewById(R.id.unit_breakfast);
        mLightBreakUnit = (TextView) _view.findViewById(R.id.unit_lightbreak);
        mLunchUnit = (TextView) _view.findViewById(R.id.unit_lunch);
        mTeaUnit = (TextView) _view.findViewById(R.id.unit_tea);
        mDinnerUnit = (TextView) _view.findViewById(R.id.unit_dinner);
        mNightSnackUnit = (TextView) _view.findViewById(R.id.unit_nightsnack);

        // favorite
        mLayout = (LinearLayout) _view.findViewById(R.id.favorite_list);
        mUpdate = (Button) _view.findViewById(R.id.btn_update);
        mUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a selected tile. The button is only dimmed to half alpha when nothing is
                // selected, so this check is what blocks the click.
                if (mOnView == null) {
                    return;
                }
                // Leaves the page only when updateRecord returns true. It first marks page 7 as
                // the origin, then opens page 2.
                if (updateRecord()) {
                    mChange.pageParams("from_page", "7");
                    mChange.pageChange(2);
                }
            }
        });
        return _view;
    }

    /**
     * Finds which of the eight long sort labels the tapped text matches and shows the matching
     * short label on the sort button; text that matches none resets the button to its default
     * label. It also restores the previous option to white with red text and paints the new one
     * red with white text.
     */
    public void highlightSortItem(TextView pText) {
        if (mSelectedSort != null) {
            mSelectedSort.setBackgroundColor(getResources().getColor(android.R.color.white));
            mSelectedSort.setTextColor(getResources().getColor(R.color.light_red));
        }
        // The comparison is against localized string resources, so the menu items' text must use
        // exactly those strings for a match. For example, text equal to sorting_list3 puts
        // sorting_short3 on the button.
        if (pText.getText().equals(getResources().getString(R.string.sorting_list1))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short1));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list2))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short2));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list3))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short3));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list4))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short4));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list5))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short5));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list6))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short6));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list7))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short7));
        } else if (pText.getText().equals(getResources().getString(R.string.sorting_list8))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short8));
        } else {
            mSortBtn.setText(getResources().getString(R.string.str_sort_btn));
        }
        mSelectedSort = pText;
        mSelectedSort.setBackgroundColor(getResources().getColor(R.color.light_red));
        mSelectedSort.setTextColor(getResources().getColor(android.R.color.white));

    }

    /**
     * Reloads the favorites with the current mOrder, marks the tapped option when a view is given,
     * and closes the sort menu. The tapped view must be a TextView.
     */
    public void refreshListView(View v) {
        getDBRecord();
        if (v != null) {
            highlightSortItem((TextView) v);
        }
        mSortMenu.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        // The order matters: both date formats must exist before getPreference, which formats
        // today's date with mDMY. The listener type checks run only after preferences and
        // arguments have been read.
        super.onAttach(activity);
        mActivity = activity;
        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mOrder = "";
        // getActivity() is already usable here because super.onAttach has run.
        getPreference();
        getParams();
        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String _selectedDate = data.getStringExtra("date");
                    // Parsing and formatting again stores the date in strict dd-MM-yyyy form. A
                    // missing extra or unparsable text is caught and leaves the shown date and the
                    // preference unchanged.
                    Date _setDate = mDMY.parse(_selectedDate);
                    mDateText.setText(mDMY.format(_setDate));
                    // Only the preference is updated here. Inputs already filled for a selected
                    // food are not reloaded for the new date.
                    updatePreference(mDMY.format(_setDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Goes on only when mCamera.rewrite() reports success. Then it shows the new photo
                // on the remembered tile, links it to food mViewID and adds it to the photo
                // library table.
                if (mCamera.rewrite()) {
                    CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mView, "");
                    updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                    saveLibraryPhoto(mCamera.getFile().getAbsolutePath());

                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Asks the media store for the file path of the picked image through the DATA
                // column. If the query returns a null cursor, the close in the finally block
                // throws.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                try {
                    // A pick with no row or no DATA column ends in the catch, and the cursor is
                    // closed on every path.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    File mFile = new File(picturePath);
                    // The picked image is copied into a new CameraObj file under the activity's
                    // file directory, so the stored path points to an app-owned copy and not the
                    // gallery original.
                    String imgPath = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
                    mCamera = new CameraObj(imgPath);
                    if (copy(mFile, mCamera.getFile())) {
                        updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                        saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                        CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mView, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        ((MyCustomActivity) getActivity()).keepLocale();
    }

    private void getPreference() {
        // Reads the "user_data" preferences. An empty token marks a logged-out user, and every
        // sync path checks for that.
        SharedPreferences _userData = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = _userData.getString("loginID", "0");
        mLoginToken = _userData.getString("loginToken", "");
        mPreviousPage = _userData.getInt("from_page", 0);
        mTargetDate = _userData.getString("target_date", mDMY.format(new Date()));
        mThemeControl = _userData.getInt("themeControl", 2);
        mLoginGender = _userData.getInt("loginGender", -1);
    }

    /**
     * Writes mPreviousPage back as "from_page" without blocking, because apply() saves
     * asynchronously.
     */
    private void savePreference() {
        SharedPreferences _userData = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _userData.edit();
        _editor.putInt("from_page", mPreviousPage);
        _editor.apply();
    }

    /**
     * Stores the chosen date as "target_date" in dd-MM-yyyy form, so getPreference shows it again
     * the next time the page opens.
     */
    private void updatePreference(String pDate) {
        SharedPreferences _userData = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _userData.edit();
        _editor.putString("target_date", pDate);
        _editor.apply();
    }

    private void getParams() {
        try {
            Bundle _params = getArguments();
            if (_params != null) {
                // Both ids arrive as strings. A value that is not numeric throws, the exception is
                // caught, and savePreference is skipped; if only food_id is bad, mPreviousPage is
                // already changed.
                mPreviousPage = Integer.valueOf(_params.getString("from_page", "0"));
                mReturnID = Integer.valueOf(_params.getString("food_id", "0"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a login token, this sends the local unsynced data and waits for the server reply before
     * it reloads. The reload through getDBRecord runs on each path: success, a failed call, a
     * parse error or an error while starting the call.
     */
    private void initFavorite() {
        if (mLoginToken.isEmpty()) {
            getDBRecord();
        } else {
            try {
                String _dbData = getNonSyncData();
                List<NameValuePair> _para = new ArrayList<>();
                _para.add(new BasicNameValuePair("action", "sync"));
                _para.add(new BasicNameValuePair("user_id", mLoginID));
                _para.add(new BasicNameValuePair("user_token", mLoginToken));
                _para.add(new BasicNameValuePair("data", _dbData));
                new OnCallService(getActivity(), _para, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean pResult, String pResponse, String pText) {
                        // A successful reply can carry a "bookmark" object and a "record" array,
                        // and either one is optional. Each is written to the local database marked
                        // as synced, replacing the local bookmark list and the records for the
                        // matching dates.
                        if (pResult) {
                            MySQLDataSource _datasource = new MySQLDataSource(mActivity);
                            try {
                                _datasource.open();
                                JSONObject _json = new JSONObject(pResponse);
                                // favorites
                                if (_json.has("bookmark")) {
                                    JSONObject _fJSON = _json.getJSONObject("bookmark");
                                    BookmarkObj _bObj = _datasource.getFavorite(mLoginID);
                                    _bObj.clearBookmark();
                                    _bObj.setBookmark(_fJSON.getString("bookmark_list"));
                                    _bObj.setUpdateDate(_fJSON.getString("last_update"));
                                    _bObj.setNonSync(0);
                                    // An id of 0 means no local bookmark row exists yet, so the
                                    // overload that takes the login id is used. Otherwise the
                                    // existing row is updated.
                                    if (_bObj.getId() == 0) {
                                        _datasource.updateBookmark(mLoginID, _bObj);
                                    } else {
                                        _datasource.updateBookmark(_bObj);
                                    }
                                }
                                // record
                                if (_json.has("record")) {
                                    JSONArray _rJSON = _json.getJSONArray("record");
                                    for (int i = 0; i < _rJSON.length(); i++) {
                                        JSONObject _jObj = _rJSON.getJSONObject(i);
                                        String _date = _jObj.getString("record_dt");
                                        // The server sends weight as a string. A non-numeric value
                                        // throws, which stops the remaining records from being
                                        // merged, but the reload in the finally block still runs.
                                        float _weight = Float.parseFloat(_jObj.getString("weight"));
                                        RecordObj _rObj = _datasource.getRecord(mLoginID, _date);
                                        _rObj.setWeight(_weight);
                                        _rObj.setIsKg(_jObj.getInt("is_kg"));
                                        _rObj.syncSelection(_jObj.getString("selection"));
                                        _rObj.setCreateDate(_jObj.getString("create_dt"));
                                        _rObj.setUpdateDate(_jObj.getString("update_dt"));
                                        _rObj.setRecordDate(_jObj.getString("record_dt"));
                                        _rObj.setNonSync(0);
                                        _rObj.setGender(mLoginGender);
                                        // As with bookmarks, id 0 means the date has no local
                                        // record yet, so the overload with the login id creates
                                        // it.
                                        if (_rObj.getId() == 0) {
                                            _datasource.syncRecord(mLoginID, _rObj);
                                        } else {
                                            _datasource.syncRecord(_rObj);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                _datasource.close();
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
        }
    }

    /**
     * Builds the sync payload as text: "[{" followed by the bookmarks and records sections joined
     * with ", ", then "}]". For example, one unsynced record and no bookmark gives [{"records":
     * [{...}]}]. With nothing unsynced, or on a database error, it returns an empty string.
     */
    private String getNonSyncData() {
        MySQLDataSource _datasource = new MySQLDataSource(mActivity);
        try {
            _datasource.open();
            List<BookmarkObj> _BLIST = _datasource.getNonSyncBookmark(mLoginID);
            List<RecordObj> _RLIST = _datasource.getNonSyncRecord(mLoginID);
            String _json = "";
            String _jBookmark = "";
            String _jRecord = "";
            // bookmark
            for (BookmarkObj _b : _BLIST) {
                // Each pass assigns instead of appending, so the section holds only the last
                // bookmark row returned.
                _jBookmark = "\"bookmarks\": ["
                                + "{\"bookmark_list\": \"" + _b.getBookmark() + "\", "
                                + "\"last_update\": \"" + _b.getUpdateDate() + "\"}"
                                + "]";
            }
            // record
            if (_RLIST.size() > 0) {
                _jRecord = "\"records\": [";
                int cnt = 0;
                for (RecordObj _r : _RLIST) {
                    // The counter puts ", " between record objects but not before the first one.
                    if (cnt > 0) {
                        _jRecord += ", ";
                    }
                    // Values are inserted as they are, without JSON escaping, so the server
                    // receives whatever the record getters return.
                    _jRecord += "{\"today_weight\": \"" + _r.getWeight() + "\", "
                            + "\"is_kg\": \"" + _r.getIsKg() + "\", "
                            + "\"food_selection\": \"" + _r.getSelection() + "\", "
                            + "\"create_date\": \"" + _r.getCreateDate() + "\", "
                            + "\"record_date\": \"" + _r.getRecordDate() + "\", "
                            + "\"last_date\": \"" + _r.getUpdateDate() + "\"}";
                    cnt++;
                }
                _jRecord += "]";
            }
            // assemble
            if (!_jBookmark.isEmpty()) {
                _json += _jBookmark;
            }
            if (!_jRecord.isEmpty()) {
                _json += (_json.isEmpty() ? "" : ", ") + _jRecord;
            }

            _json = (_json.isEmpty() ? "" : "[{" + _json + "}]");
            return _json;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
        return "";
    }

    private void getDBRecord() {
        // A sync that answers after the page was left finds the lists released and shows nothing.
        if (mFood == null)
            return;
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            _datasource.open();
            mFavorite = _datasource.getFavorite(mLoginID);
            String _idList = "";
            List<String> _checkList = new ArrayList<>();
            if (mFavorite.getList().size() > 0) {
                for (String _ID : mFavorite.getList()) {
                    // Ids are normalized and deduplicated before they go into the query. For
                    // example, "7", "07" and "7" give the single condition " t1.id = '7'", and a
                    // non-numeric id such as "x" is dropped.
                    String _key = toFoodId(_ID);
                    if (_key != null && !_checkList.contains(_key)) {
                        _idList += (_idList.isEmpty() ? " t1.id = '" + _key + "'" : " OR t1.id = '" + _key + "'");
                        _checkList.add(_key);
                    }
                }
                // The food list is cleared only when the bookmark list has entries. When it is
                // empty, updateList shows the empty message instead.
                mFood.clear();
                if (!_idList.isEmpty()) {
                    for (FoodObj _food : _datasource.getFoodList(_idList, mLoginID, mOrder)) {
                        // Foods flagged as disabled are left off the screen even when they are
                        // bookmarked.
                        if (_food.getIsDisabled() == 1) {
                            continue;
                        }
                        mFood.add(_food);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
            updateList();
        }
    }

    /**
     * Returns the id as a plain integer string, so "0012" becomes "12", and returns null for
     * anything Integer.parseInt rejects, such as "", "1.5" or a value past the int range.
     */
    private String toFoodId(String pId) {
        try {
            return String.valueOf(Integer.parseInt(pId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rebuilds the tiles from mFood, keeping only foods still marked in mFavorite. It must run
     * after mFavorite is loaded, because it reads the bookmark list first.
     */
    private void updateList() {
        mLayout.removeAllViews();
        if (mFavorite.getList().size() > 0) {
            View _selectView = null;
            for (FoodObj _food : mFood) {
                // Checking against the bookmark again lets a removed favorite vanish when this
                // runs straight after updateFavorite, without another database query.
                if (mFavorite.checkBookmark(String.valueOf(_food.getId()))) {
                    View _view = createItem(_food);
                    mLayout.addView(_view);
                    mList.add(_view);
                    // If the fragment was opened with a food id, that tile is clicked once the
                    // list is built, which selects it and loads its amounts.
                    if (_food.getId() == mReturnID) {
                        _selectView = _view;
                    }
                }
            }
            if (_selectView != null) {
                _selectView.callOnClick();
            }
            // The empty message appears only when the bookmark list itself is empty. A list whose
            // foods are all disabled or all unmatched shows an empty scroll area instead.
            mContent.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one 300 px high tile. It stacks the food photo, a hidden edit button on the left, a
     * hidden remove button on the right, a translucent name bar with a hidden detail button, and a
     * transparent dark overlay. The fixed view ids let highlightItem find these parts again.
     */
    private RelativeLayout createItem(final FoodObj pFood) {

        // size setting
        int _textSize = 0;
        if(mThemeControl == 1) {
            _textSize = getActivity().getResources().getDimensionPixelSize(R.dimen.themeSmall_small);
        } else if(mThemeControl == 2) {
            _textSize= getActivity().getResources().getDimensionPixelSize(R.dimen.themeNormal_medium);
        } else {
            _textSize = getActivity().getResources().getDimensionPixelSize(R.dimen.themeSmall_large);
        }

        // photo
        RelativeLayout.LayoutParams _LP1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _LP1.addRule(RelativeLayout.CENTER_VERTICAL);
        _LP1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final ImageView _photo = new ImageView(getActivity());
        _photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        _photo.setId(R.id.itemPhoto);
        _photo.setLayoutParams(_LP1);
        // Loads the saved photo path for the food, with "bookmark/<id>.jpg" as the name passed
        // alongside it.
        CameraObj.displayPhoto(pFood.getFileBookmark(), _photo, "bookmark/" + String.valueOf(pFood.getId()) + ".jpg");
        // edit
        RelativeLayout.LayoutParams _LP2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _LP2.addRule(RelativeLayout.CENTER_VERTICAL);
        _LP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        _LP2.setMargins(20, 0, 0, 0);
        ImageView _edit = new ImageView(getActivity());
        _edit.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit_photo));
        _edit.setLayoutParams(_LP2);
        _edit.setVisibility(View.INVISIBLE);
        _edit.setId(R.id.itemEdit);
        _edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button opens the photo source chooser for this tile's image and food
                // id.
                openSelector(_photo, pFood.getId());
            }
        });
        // remove
        RelativeLayout.LayoutParams _LP3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _LP3.addRule(RelativeLayout.CENTER_VERTICAL);
        _LP3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        _LP3.setMargins(0, 0, 20, 0);
        ImageView _remove = new ImageView(getActivity());
        _remove.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_remove));
        _remove.setLayoutParams(_LP3);
        _remove.setVisibility(View.INVISIBLE);
        _remove.setId(R.id.itemRemove);
        _remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity());
                _builder.setTitle(getActivity().getResources().getString(R.string.alert_title));
                _builder.setMessage(getActivity().getResources().getString(R.string.remove_favorite));
                _builder.setNegativeButton(getActivity().getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                _builder.setPositiveButton(getActivity().getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String _fid = String.valueOf(pFood.getId());
                        // After the user confirms, the bookmark change is saved, and the tiles are
                        // rebuilt only if that save succeeded.
                        if (updateFavorite(_fid)) {
                            updateList();
                        }
                    }
                });
                _builder.create().show();
            }
        });
        // information bar
        RelativeLayout.LayoutParams _LP4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _LP4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LinearLayout _line = new LinearLayout(getActivity());
        _line.setOrientation(LinearLayout.HORIZONTAL);
        _line.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        _line.setAlpha(0.7f);
        _line.setLayoutParams(_LP4);
        // name layout
        LinearLayout.LayoutParams _LP5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 75f);
        _LP5.gravity = Gravity.CENTER_VERTICAL;
        TextView _name = new TextView(getActivity());
        _name.setPadding(10, 10, 10, 10);
        _name.setLayoutParams(_LP5);
        _name.setText(pFood.getName());
        _name.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
        _name.setTextColor(getResources().getColor(android.R.color.white));
        _name.setSingleLine(true);
        _name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        _name.setMarqueeRepeatLimit(-1);
        _name.setFocusable(true);
        _name.setFocusableInTouchMode(true);
        // A marquee TextView scrolls only while it is selected, so setting it selected makes a
        // long name scroll without focus; a repeat limit of -1 makes it repeat without end.
        _name.setSelected(true);
        _line.addView(_name);
        // detail button
        LinearLayout.LayoutParams _LP6 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 25f);
        _LP6.gravity = Gravity.CENTER;
        TextView _detail = new TextView(getActivity());
        _detail.setPadding(10, 10, 10, 10);
        _detail.setGravity(Gravity.CENTER_HORIZONTAL);
        _detail.setLayoutParams(_LP6);
        _detail.setText(getResources().getString(R.string.str_detail));
        _detail.setBackgroundColor(getResources().getColor(R.color.lighter_grey));
        _detail.setVisibility(View.GONE);
        _detail.setId(R.id.itemDetail);
        _detail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the food id and page 7 as the origin before opening page 3, so the
                // destination page can come back to this tile through the food_id argument.
                mChange.pageParams("food_id", String.valueOf(pFood.getId()));
                mChange.pageParams("from_page", "7");
                mChange.pageChange(3);
            }
        });
        _line.addView(_detail);
        // overlay
        RelativeLayout.LayoutParams _LP7 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout _holder = new RelativeLayout(getActivity());
        _holder.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        _holder.setLayoutParams(_LP7);
        // The overlay is added last, so it draws above the other parts. highlightItem raises its
        // alpha to 0.5 to dim the tiles that are not selected.
        _holder.setAlpha(0.0f);
        _holder.setId(R.id.itemOverlay);
        // content holder
        RelativeLayout.LayoutParams _LP8 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 300);
        RelativeLayout _item = new RelativeLayout(getActivity());
        _item.setLayoutParams(_LP8);
        _item.addView(_photo);
        _item.addView(_edit);
        _item.addView(_remove);
        _item.addView(_line);
        _item.addView(_holder);
        _item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // highlightItem runs first so that mOnView shows the new state. Tapping the
                // selected tile again clears the selection, and then no record is loaded.
                highlightItem(v);
                if (mOnView != null) {
                    initItem(pFood.getId());
                }
            }
        });
        return _item;
    }

    /**
     * Toggles the selection. Tapping the current tile clears mOnView, hides every tile's controls,
     * empties all six inputs and units, and dims the update button. Tapping any other tile makes
     * it current, shows its controls, dims the others and fully shows the update button.
     */
    private void highlightItem(View pSelectView) {
        try {
            if (pSelectView == mOnView) {
                mOnView = null;
                for (View _view : mList) {
                    ImageView _edit = (ImageView) _view.findViewById(R.id.itemEdit);
                    ImageView _remove = (ImageView) _view.findViewById(R.id.itemRemove);
                    TextView _detail = (TextView) _view.findViewById(R.id.itemDetail);
                    RelativeLayout _holder = (RelativeLayout) _view.findViewById(R.id.itemOverlay);
                    _edit.setVisibility(View.INVISIBLE);
                    _remove.setVisibility(View.INVISIBLE);
                    _holder.setAlpha(0.0f);
                    _detail.setVisibility(View.GONE);
                }
                mBreakfastUnit.setText(null);
                // Setting the text to null fires each field's watcher, but the icon is set again
                // to the off drawable right after anyway.
                mInputBreakfast.setText(null);
                mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                mLightBreakUnit.setText(null);
                mInputLightBreak.setText(null);
                mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                mLunchUnit.setText(null);
                mInputLunch.setText(null);
                mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                mTeaUnit.setText(null);
                mInputTea.setText(null);
                mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                mDinnerUnit.setText(null);
                mInputDinner.setText(null);
                mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                mNightSnackUnit.setText(null);
                mInputNightSnack.setText(null);
                mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));
                mUpdate.setAlpha(0.5f);
            } else {
                for (View _view : mList) {
                    ImageView _edit = (ImageView) _view.findViewById(R.id.itemEdit);
                    ImageView _remove = (ImageView) _view.findViewById(R.id.itemRemove);
                    TextView _detail = (TextView) _view.findViewById(R.id.itemDetail);
                    RelativeLayout _holder = (RelativeLayout) _view.findViewById(R.id.itemOverlay);
                    if (_view == pSelectView) {
                        mOnView = pSelectView;
                        _edit.setVisibility(View.VISIBLE);
                        _remove.setVisibility(View.VISIBLE);
                        _holder.setAlpha(0.0f);
                        _detail.setVisibility(View.VISIBLE);
                    } else {
                        _edit.setVisibility(View.INVISIBLE);
                        _remove.setVisibility(View.INVISIBLE);
                        _holder.setAlpha(0.5f);
                        _detail.setVisibility(View.GONE);
                    }
                }
                mUpdate.setAlpha(1.0f);
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    /**
     * Finds the food with this id in mFood and, when its display unit is not empty, loads its
     * amounts and shows the unit beside all six inputs. If no food matches or the unit is empty,
     * the inputs and units keep their current values, although mSelectedFood may still change.
     */
    private void initItem(int pId) {
        String _unit = "";
        for (FoodObj _food : mFood) {
            if (_food.getId() == pId) {
                _unit = _food.getDisplayUnit();
                mSelectedFood = _food;
                break;
            }
        }
        if (!_unit.isEmpty()) {
            initRecord(mSelectedFood.getId());
            mBreakfastUnit.setText(_unit);
            mLightBreakUnit.setText(_unit);
            mLunchUnit.setText(_unit);
            mTeaUnit.setText(_unit);
            mDinnerUnit.setText(_unit);
            mNightSnackUnit.setText(_unit);
        }
    }

    private void initRecord(final int pId) {
        // With no login token, amounts come from the local record for the shown date. Otherwise
        // the server is asked first, and each failure path falls back to the same local read.
        if (mLoginToken.isEmpty()) {
            getDBRecord(pId);
        } else {
            try {
                Date _setDate = mDMY.parse(mDateText.getText().toString());
                List<NameValuePair> _para = new ArrayList<>();
                _para.add(new BasicNameValuePair("action", "check_food_selection"));
                _para.add(new BasicNameValuePair("user_id", mLoginID));
                _para.add(new BasicNameValuePair("user_token", mLoginToken));
                _para.add(new BasicNameValuePair("food_id", String.valueOf(pId)));
                _para.add(new BasicNameValuePair("record_dt", mYMD.format(_setDate)));
                new OnCallService(getActivity(), _para, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean pResult, String pResponse, String pText) {
                        if (pResult) {
                            try {
                                // The reply must hold keys "a" to "f", which fill breakfast, light
                                // break, lunch, tea, dinner and night snack in that order. A
                                // missing key throws, and the local read then refills all six
                                // inputs.
                                JSONObject _json = new JSONObject(pResponse);
                                mInputBreakfast.setText(_json.getString("a"));
                                mInputLightBreak.setText(_json.getString("b"));
                                mInputLunch.setText(_json.getString("c"));
                                mInputTea.setText(_json.getString("d"));
                                mInputDinner.setText(_json.getString("e"));
                                mInputNightSnack.setText(_json.getString("f"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                getDBRecord(pId);
                            }
                        } else {
                            getDBRecord(pId);
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
                getDBRecord(pId);
            }
        }
    }

    /**
     * Fills the six inputs from the local record for the shown date, using the same "a" to "f"
     * meal keys as the server reply. A date parse error or a database error leaves the inputs as
     * they were.
     */
    private void getDBRecord(int pId) {
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            _datasource.open();
            Date _setDate = mDMY.parse(mDateText.getText().toString());
            RecordObj _rObj = _datasource.getRecord(mLoginID, mYMD.format(_setDate));
            String _foodID = String.valueOf(pId);
            mInputBreakfast.setText(_rObj.checkSelection("a", _foodID));
            mInputLightBreak.setText(_rObj.checkSelection("b", _foodID));
            mInputLunch.setText(_rObj.checkSelection("c", _foodID));
            mInputTea.setText(_rObj.checkSelection("d", _foodID));
            mInputDinner.setText(_rObj.checkSelection("e", _foodID));
            mInputNightSnack.setText(_rObj.checkSelection("f", _foodID));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
    }

    /**
     * Returns true only after the record is saved locally. It returns false with a toast when
     * nothing changed or when every amount is zero, and false without a toast on an error or when
     * no food is selected.
     */
    private Boolean updateRecord() {
        if (mSelectedFood != null) {
            MySQLDataSource _datasource = new MySQLDataSource(getActivity());
            try {
                // Empty or unparsable fields count as 0, so a cleared field means zero for that
                // meal.
                float _a = formatInput(mInputBreakfast.getText().toString());
                float _b = formatInput(mInputLightBreak.getText().toString());
                float _c = formatInput(mInputLunch.getText().toString());
                float _d = formatInput(mInputTea.getText().toString());
                float _e = formatInput(mInputDinner.getText().toString());
                float _f = formatInput(mInputNightSnack.getText().toString());
                SimpleDateFormat _datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String _recordDate = "";
                try {
                    Date _setDate = mDMY.parse(mDateText.getText().toString());
                    // Converts the shown dd-MM-yyyy date to yyyy-MM-dd. If parsing fails, the
                    // empty string is used as the record date.
                    _recordDate = mYMD.format(_setDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String _food = mSelectedFood.getName();
                String _foodID = String.valueOf(mSelectedFood.getId());
                _datasource.open();
                RecordObj _rObj = _datasource.getRecord(mLoginID, _recordDate);
                // every stored value is parsed before comparing
                float _oldA = Float.parseFloat(_rObj.checkSelection("a", _foodID));
                float _oldB = Float.parseFloat(_rObj.checkSelection("b", _foodID));
                float _oldC = Float.parseFloat(_rObj.checkSelection("c", _foodID));
                float _oldD = Float.parseFloat(_rObj.checkSelection("d", _foodID));
                float _oldE = Float.parseFloat(_rObj.checkSelection("e", _foodID));
                float _oldF = Float.parseFloat(_rObj.checkSelection("f", _foodID));
                if (_oldA != _a ||
                        _oldB != _b ||
                        _oldC != _c ||
                        _oldD != _d ||
                        _oldE != _e ||
                        _oldF != _f) {
                    // At least one meal must be non-zero. Setting all six meals of a food to zero
                    // is refused with the no-data toast, even when amounts were stored before.
                    if (_a != 0 || _b != 0 || _c != 0 || _d != 0 || _e != 0 || _f != 0) {
                        _rObj.updateData("a", _food, _foodID, _a, mSelectedFood.getDisplayUnit());
                        _rObj.updateData("b", _food, _foodID, _b, mSelectedFood.getDisplayUnit());
                        _rObj.updateData("c", _food, _foodID, _c, mSelectedFood.getDisplayUnit());
                        _rObj.updateData("d", _food, _foodID, _d, mSelectedFood.getDisplayUnit());
                        _rObj.updateData("e", _food, _foodID, _e, mSelectedFood.getDisplayUnit());
                        _rObj.updateData("f", _food, _foodID, _f, mSelectedFood.getDisplayUnit());
                        // A logged-in user offline gets the record marked unsynced (1) so that the
                        // next initFavorite sends it. Logged-out records are marked 0 because they
                        // are never sent.
                        if (!mLoginToken.isEmpty()) {
                            _rObj.setNonSync(checkNetworkConnection() ? 0 : 1);
                        } else {
                            _rObj.setNonSync(0);
                        }
                        // Id 0 means no record exists for this date yet. The new row gets the
                        // record date, a date-only creation stamp and a full date-time update
                        // stamp; an existing row only gets a new update stamp.
                        if (_rObj.getId() == 0) {
                            _rObj.setRecordDate(_recordDate);
                            _rObj.setCreateDate(mYMD.format(new Date()));
                            _rObj.setUpdateDate(_datetime.format(new Date()));
                            _datasource.updateRecord(mLoginID, _rObj);
                        } else {
                            _rObj.setUpdateDate(_datetime.format(new Date()));
                            _datasource.updateRecord(_rObj);
                        }
                        String _s = _foodID + "_a" + "@" + _a + "!" +
                                _foodID + "_b@" + _b + "!" +
                                _foodID + "_c@" + _c + "!" +
                                _foodID + "_d@" + _d + "!" +
                                _foodID + "_e@" + _e + "!" +
                                _foodID + "_f@" + _f;
                        // A logged-out save also has nonSync 0, but syncRecord does nothing
                        // without a token.
                        if (_rObj.getNonSync() == 0) {
                            syncRecord(_recordDate, _s);
                        } else {
                            SyncFailMsg();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_data), Toast.LENGTH_LONG).show();
                        return false;
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_modify), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _datasource.close();
            }
        }
        return false;
    }

    /**
     * Sends one food's six amounts for a date. It runs in the background, so a failure only shows
     * the offline message, and the local record stays marked as synced.
     */
    private void syncRecord(String pDate, String pSelection) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> _para = new ArrayList<>();
                _para.add(new BasicNameValuePair("action", "update_food_selection"));
                _para.add(new BasicNameValuePair("user_id", mLoginID));
                _para.add(new BasicNameValuePair("user_token", mLoginToken));
                _para.add(new BasicNameValuePair("selection", pSelection));
                _para.add(new BasicNameValuePair("record_dt", pDate));
                new OnCallService(getActivity(), _para, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean pResult, String pResponse, String pText) {
                        if (!pResult) {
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
     * Applies the bookmark change for this food id to mFavorite, stamps the time, stores the row
     * and then syncs or shows the offline message. It returns true once the local write succeeds,
     * before the server call finishes.
     */
    private Boolean updateFavorite(String pFoodID) {
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            _datasource.open();
            SimpleDateFormat _datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            mFavorite.updateBookmark(String.valueOf(pFoodID));
            mFavorite.setUpdateDate(_datetime.format(new Date()));
            if (!mLoginToken.isEmpty()) {
                // Same rule as in updateRecord: offline while logged in marks the change unsynced
                // for the next full sync.
                mFavorite.setNonSync(checkNetworkConnection() ? 0 : 1);
            } else {
                mFavorite.setNonSync(0);
            }
            _datasource.updateBookmark(mFavorite);
            if (mFavorite.getNonSync() == 0) {
                syncFavorite(pFoodID);
            } else {
                SyncFailMsg();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
        return false;
    }

    private void syncFavorite(String pFavorite) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> _para = new ArrayList<>();
                _para.add(new BasicNameValuePair("action", "update_bookmark"));
                _para.add(new BasicNameValuePair("user_id", mLoginID));
                _para.add(new BasicNameValuePair("user_token", mLoginToken));
                _para.add(new BasicNameValuePair("bookmark", pFavorite));
                // Sent with insert set to "0", the only value this page sends.
                _para.add(new BasicNameValuePair("insert", "0"));
                new OnCallService(getActivity(), _para, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean pResult, String pResponse, String pText) {
                        if (!pResult) {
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
     * Links the new photo file to food mViewID for the user. If no image row exists yet (id 0),
     * the login and food ids are filled in so the update call has them.
     */
    private void updateFoodPhoto(String pFile) {
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat _datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            _datasource.open();
            FoodImageObj _record = _datasource.getFoodImage(mLoginID, mViewID);
            if (_record.getId() == 0) {
                _record.setLoginID(mLoginID);
                _record.setFoodID(mViewID);
            }
            _record.setFile(pFile);
            _record.setUpdateDate(_datetime.format(new Date()));
            _datasource.updateFoodImage(_record);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
    }

    /**
     * Camera request: mCamera, mView and mViewID are set before the intent starts, because
     * onActivityResult and onResume read them once the camera returns. Nothing starts if CameraObj
     * yields no file.
     */
    private void takePhoto(ImageView pView, int pId) {
        try {
            String imgPath = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
            mCamera = new CameraObj(imgPath);
            if (mCamera.getFile() != null) {
                mView = pView;
                mViewID = pId;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image straight to this file URI, so request code 2
                // reads the photo from mCamera's file and not from the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state; it does not force it open.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Parses a meal amount, and anything Float.parseFloat rejects gives 0. For example "2.5" gives
     * 2.5, "2." gives 2.0, and "", "." or null give 0.
     */
    private float formatInput(String pText) {
        try {
            return Float.parseFloat(pText);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds each new camera or gallery photo as a separate row in the user's photo library table,
     * apart from the food image link saved by updateFoodPhoto.
     */
    private void saveLibraryPhoto(String pFile) {
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            _datasource.open();
            SimpleDateFormat _datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PhotoObj _photo = new PhotoObj();
            _photo.setFileName(pFile);
            _photo.setCreateDate(_datetime.format(new Date()));
            _photo.setLastUpdate(_datetime.format(new Date()));
            _datasource.createPhotoRecord(mLoginID, _photo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
    }

    /**
     * Has the data source restore this food's image for the user, then redraws the tile with an
     * empty path and the same "bookmark/<id>.jpg" name that createItem uses.
     */
    private void restorePhoto(ImageView pView, int pId) {
        MySQLDataSource _datasource = new MySQLDataSource(getActivity());
        try {
            _datasource.open();
            _datasource.restoreFoodImage(mLoginID, pId);
            CameraObj.displayPhoto("", pView, "bookmark/" + String.valueOf(pId) + ".jpg");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _datasource.close();
        }
    }

    /**
     * Offers four photo sources by list position: 0 is the camera, 1 the gallery pick with request
     * code 3, 2 the library page, and 3 a reset. The gallery case stores mView and mViewID itself,
     * because mCamera is created only when that result arrives.
     */
    private void openSelector(final ImageView pView, final int pId) {
        AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity());
        _builder.setTitle(getActivity().getResources().getString(R.string.photo_source));
        ArrayAdapter<String> _selector = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        _selector.add(getActivity().getResources().getString(R.string.photo_source1));
        _selector.add(getActivity().getResources().getString(R.string.photo_source2));
        _selector.add(getActivity().getResources().getString(R.string.photo_source3));
        _selector.add(getActivity().getResources().getString(R.string.photo_source4));
        _builder.setNegativeButton(getActivity().getResources().getString(R.string.photo_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        _builder.setAdapter(_selector, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // open camera for taking new photo
                        takePhoto(pView, pId);
                        break;
                    case 1: // open application to select photo
                        mView = pView;
                        mViewID = pId;
                        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 3);
                        break;
                    case 2: // open library photos
                        // The library choice goes to page 5 with the food id and an action the
                        // page receives as "SELECT_PHOTO_FAVORITE", so any photo change there is
                        // handled by that page.
                        mChange.pageParams("food_id", String.valueOf(pId));
                        mChange.pageParams("action", "SELECT_PHOTO_FAVORITE");
                        mChange.pageChange(5);
                        break;
                    case 3: // reset photo
                        restorePhoto(pView, pId);
                        break;
                }
            }
        });
        _builder.create().show();
    }

    /**
     * Copies pFrom to pTo in 1024-byte chunks, creating pTo first if needed. It returns false when
     * the source file does not exist or any I/O step fails, in which case pTo may be left partly
     * written.
     */
    private Boolean copy(File pFrom, File pTo) {
        try {
            if (pFrom.exists()) {
                if (!pTo.exists()) {
                    pTo.createNewFile();
                }
                // Both streams are closed also when a read or write fails.
                try (InputStream in = new FileInputStream(pFrom);
                     OutputStream out = new FileOutputStream(pTo)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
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

    private void SyncFailMsg() {
        // Builds a custom toast with a grey box and white text. The later setGravity call is the
        // one that applies, placing it at the bottom, 100 px up.
        toast = new Toast(mActivity);
        TextView _message = new TextView(mActivity);
        _message.setTextColor(Color.WHITE);
        _message.setBackgroundColor(Color.DKGRAY);
        _message.setTextSize(16f);
        _message.setPadding(25, 25, 25, 25);
        _message.setText(mActivity.getResources().getString(R.string.offline_mode));
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(_message);
        // A single toast lasts only a short time, so calling show() on every 1-second tick keeps
        // the message up for about 5 seconds until onFinish cancels it.
        timer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            public void onFinish() {
                toast.cancel();
            }
        };
        timer.start();
        }
    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * network, a null manager or any other exception gives false.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager _cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo _info = _cm.getActiveNetworkInfo();
            if (_info != null && _info.isConnected()) {
                return true;
            } else {
                throw new Exception("No Network Connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
