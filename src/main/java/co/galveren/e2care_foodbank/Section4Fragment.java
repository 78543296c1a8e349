/*
 * Shows a nutrient analysis of the food record for one chosen day: six nutrients, one at a time in
 * a pie chart, with advice text, audio buttons and an embedded web page built from the same
 * record. Each onResume runs a chain: initRecord uploads unsynced local bookmarks and records and
 * merges what the server returns into the local database. getDBRecord then loads the day's record,
 * checks network, food and weight, and calls analyze, whose callback fills six JSON fields and
 * draws them through initLayout and showPieChart. The shown date lives in mDateText and in the
 * "target_date" preference, so a date picker result changes which record the next pass reads. The
 * host activity must implement both listener interfaces and be a MyCustomActivity, since page
 * changes, side panels and the selected tab all go through it.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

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
 * State is filled in stages: preferences and arguments in onAttach, views in onCreateView, the
 * record in getDBRecord and the six nutrient results in the analyze callback, so each later stage
 * relies on the earlier ones.
 */
public class Section4Fragment extends Fragment {

    /**
     * Holds the chosen day in dd-MM-yyyy form; getDBRecord parses it back with mDMY to find the
     * record, so any text set here must match that pattern.
     */
    private TextView mDateText;

    private onPageChangeListener mChange;
    private onPanelActionListener mListener;
    private Activity mActivity;
    /**
     * Index of the nutrient in the chart, 1 to 6 in the order calcium, magnesium, potassium,
     * fiber, sodium, cholesterol; the arrow buttons wrap around and initLayout resets it to 1.
     */
    private int mItem;

    /**
     * Login id defaults to "0" and the token to an empty string when no login is stored; an empty
     * token makes initRecord skip the server sync.
     */
    private String mLoginID, mLoginToken, mLocaleControl, mTargetDate;
    /**
     * mLoginGender defaults to -1 when unset and is copied onto every synced record; mPreviousPage
     * comes from the arguments or the stored "from_page" value.
     */
    private int mLoginGender, mPreviousPage;
    /**
     * The record for the displayed day, replaced on each getDBRecord pass; setWebParams reads it,
     * so the web page and the web button both depend on a getDBRecord pass having set it.
     */
    private RecordObj mObj;
    private WebView mWebview;
    private TextView mMsg;
    private ScrollView mScroll;
    private LinearLayout mContainer;
    private TextView mAdvice, mElement, mDetail1, mDetail2, mDetail3, mDetail4, mDetail5, mDetail6;
    private PieGraph mPieGraph;
    /**
     * Server analysis per nutrient, each read for its "audio", "suggestion" and "percentage"
     * values; all stay null until an analyze call succeeds and are cleared again in onDestroyView,
     * and the play and chart code catch the resulting exceptions.
     */
    private JSONObject mCalcium, mMagnesium, mPotassium, mFiber, mSodium, mCholesterol;

    // Calendar
    private SimpleDateFormat mDMY, mYMD;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the record and analysis results together with the view, so a new view shows
        // nothing until its own analysis returns.
        try {
            // Object
            mObj = null;
            mCalcium = null;
            mMagnesium = null;
            mPotassium = null;
            mFiber = null;
            mSodium = null;
            mCholesterol = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MyCustomActivity) getActivity()).changeSelected(4);

        // Hides results while the sync and analysis calls run, so data from an earlier date or
        // session is not left on screen.
        mContainer.setVisibility(View.INVISIBLE);
        mScroll.setVisibility(View.GONE);

        // Starts the load chain on every resume, including the return from the date picker, whose
        // result is already in mDateText because onActivityResult is delivered before onResume.
        initRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_section4, container, false);
        ImageView btn_panel_left = (ImageView) view.findViewById(R.id.btn_panel_left);
        btn_panel_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });
        ImageView btn_panel_right = (ImageView) view.findViewById(R.id.btn_panel_right);
        btn_panel_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });
        ImageView btn_search = (ImageView) view.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageChange(1);
            }
        });
        ImageView btn_record = (ImageView) view.findViewById(R.id.btn_record);
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageChange(2);
            }
        });
        RelativeLayout backBtn = (RelativeLayout) view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.backBtnClick();
            }
        });

        // date input
        mDateText = (TextView) view.findViewById(R.id.date_input);
        // mTargetDate was read from preferences in onAttach and defaults to today in dd-MM-yyyy
        // when nothing is stored.
        mDateText.setText(mTargetDate);
        // The date text and the calendar icon both open the picker with request code 1, the only
        // code onActivityResult handles.
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("with_weight", true);
                startActivityForResult(intent, 1);
            }
        });

        ImageView btn_calendar = (ImageView) view.findViewById(R.id.btn_calendar);
        btn_calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("with_weight", true);
                startActivityForResult(intent, 1);
            }
        });

        mMsg = (TextView) view.findViewById(R.id.empty_msg);
        mScroll = (ScrollView) view.findViewById(R.id.scroll_view);
        mContainer = (LinearLayout) view.findViewById(R.id.container);
        mAdvice = (TextView) view.findViewById(R.id.advice_text);
        mElement = (TextView) view.findViewById(R.id.element_name);
        mPieGraph = (PieGraph) view.findViewById(R.id.graph);

        mDetail1 = (TextView) view.findViewById(R.id.detail_1);
        mDetail2 = (TextView) view.findViewById(R.id.detail_2);
        mDetail3 = (TextView) view.findViewById(R.id.detail_3);
        mDetail4 = (TextView) view.findViewById(R.id.detail_4);
        mDetail5 = (TextView) view.findViewById(R.id.detail_5);
        mDetail6 = (TextView) view.findViewById(R.id.detail_6);

        ImageView btn_left = (ImageView) view.findViewById(R.id.btn_left);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the six nutrients with wraparound: from 1 it goes to 6,
                // otherwise 3 becomes 2 and so on.
                mItem = mItem == 1 ? 6 : --mItem;
                showPieChart(mItem);
            }
        });
        ImageView btn_right = (ImageView) view.findViewById(R.id.btn_right);
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward with wraparound: 6 goes to 1, otherwise 4 becomes 5 and so on.
                mItem = mItem == 6 ? 1 : ++mItem;
                showPieChart(mItem);
            }
        });

        // Result
        final LinearLayout container_1 = (LinearLayout) view.findViewById(R.id.container_1);
        final LinearLayout container_detail_1 = (LinearLayout) view.findViewById(R.id.container_detail_1);
        // Each of the six rows toggles its own detail panel and swaps its arrow icon to match;
        // rows 1 to 6 follow the same nutrient order as the chart.
        container_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_1);
                if (container_detail_1.getVisibility() == View.VISIBLE) {
                    container_detail_1.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_1.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_1 = (ImageView) view.findViewById(R.id.btn_play_1);
        btn_play_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The nutrient's "audio" value is appended to the fixed audio path; before an
                    // analysis has arrived mCalcium is null, the exception is caught and the tap
                    // does nothing.
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mCalcium.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final LinearLayout container_2 = (LinearLayout) view.findViewById(R.id.container_2);
        final LinearLayout container_detail_2 = (LinearLayout) view.findViewById(R.id.container_detail_2);
        container_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_2);
                if (container_detail_2.getVisibility() == View.VISIBLE) {
                    container_detail_2.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_2.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_2 = (ImageView) view.findViewById(R.id.btn_play_2);
        btn_play_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the first play button, using the magnesium result; the
                    // remaining play buttons follow with potassium, fiber, sodium and cholesterol.
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mMagnesium.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final LinearLayout container_3 = (LinearLayout) view.findViewById(R.id.container_3);
        final LinearLayout container_detail_3 = (LinearLayout) view.findViewById(R.id.container_detail_3);
        container_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_3);
                if (container_detail_3.getVisibility() == View.VISIBLE) {
                    container_detail_3.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_3.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_3 = (ImageView) view.findViewById(R.id.btn_play_3);
        btn_play_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mPotassium.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final LinearLayout container_4 = (LinearLayout) view.findViewById(R.id.container_4);
        final LinearLayout container_detail_4 = (LinearLayout) view.findViewById(R.id.container_detail_4);
        container_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_4);
                if (container_detail_4.getVisibility() == View.VISIBLE) {
                    container_detail_4.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_4.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_4 = (ImageView) view.findViewById(R.id.btn_play_4);
        btn_play_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mFiber.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final LinearLayout container_5 = (LinearLayout) view.findViewById(R.id.container_5);
        final LinearLayout container_detail_5 = (LinearLayout) view.findViewById(R.id.container_detail_5);
        container_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_5);
                if (container_detail_5.getVisibility() == View.VISIBLE) {
                    container_detail_5.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_5.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_5 = (ImageView) view.findViewById(R.id.btn_play_5);
        btn_play_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mSodium.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final LinearLayout container_6 = (LinearLayout) view.findViewById(R.id.container_6);
        final LinearLayout container_detail_6 = (LinearLayout) view.findViewById(R.id.container_detail_6);
        container_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) v.findViewById(R.id.btn_open_6);
                if (container_detail_6.getVisibility() == View.VISIBLE) {
                    container_detail_6.setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_off));
                } else {
                    container_detail_6.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_white_on));
                }
            }
        });

        ImageView btn_play_6 = (ImageView) view.findViewById(R.id.btn_play_6);
        btn_play_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String audioUrl = "https://www.nutrition-service.example/foodbank_apps/_api/_audio/" + mCholesterol.getString("audio");
                    playAudio(audioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebview = (WebView) view.findViewById(R.id.webview);
        // JavaScript is on for the page getDBRecord loads; setInitialScale takes a percentage, so
        // the page opens at 200 percent.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setInitialScale(200);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The account is given only to the app's own web host; any other host is refused.
                if (host.equalsIgnoreCase(Uri.parse(getResources().getString(R.string.domain_url)).getHost()))
                    handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
                else
                    handler.cancel();
            }
        });
        // Returning true only for ACTION_MOVE consumes drags before the web view handles them,
        // while taps and other actions still reach it.
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        Button btn_web = (Button) view.findViewById(R.id.web);
        btn_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // Opens the same parameters in a separate WebActivity along with the language, so
                // this button relies on a getDBRecord pass having set mObj.
                intent.putExtra("params", setWebParams());
                intent.putExtra("lang", mLocaleControl);
                startActivity(intent);
            }
        });
        Button btn_analyze = (Button) view.findViewById(R.id.analyze);
        btn_analyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageChange(8);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The date formats are created before getPreference because the default target date is
        // formatted with mDMY.
        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Starts each attach on the first nutrient.
        mItem = 1;
        getPreference();
        // Runs after getPreference so a "from_page" argument overrides the stored value and is
        // written back.
        getParams();
        // The host must implement both interfaces; otherwise attaching fails with a
        // ClassCastException.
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
        // Only the date picker result is handled and only on RESULT_OK, so a cancelled picker
        // leaves the shown date unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String result = data.getStringExtra("date");

                    // Parsing and reformatting with the same pattern normalises the picked text; a
                    // null or unparseable extra throws, is caught, and leaves both the text and
                    // the preference untouched.
                    Date date = mDMY.parse(result);
                    mDateText.setText(mDMY.format(date));

                    // save new target date to preference
                    updatePreference(mDMY.format(date));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ((MyCustomActivity) getActivity()).keepLocale();
    }

    private void getPreference() {
        // refresh preference
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = pref.getString("loginID", "0");
        mLoginToken = pref.getString("loginToken", "");
        mLocaleControl = pref.getString("localeControl", "en");
        mLoginGender = pref.getInt("loginGender", -1);
        mPreviousPage = pref.getInt("from_page", 0);
        mTargetDate = pref.getString("target_date", mDMY.format(new Date()));
    }

    /**
     * Writes only the previous page; other keys in the file are left as they are.
     */
    private void savePreference() {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("from_page", mPreviousPage);
        editor.apply();
    }

    /**
     * Stores the date in dd-MM-yyyy form, the same form getPreference reads back into mTargetDate.
     */
    private void updatePreference(String date) {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("target_date", date);
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle params = getArguments();
            if (params != null) {
                // A "from_page" value that is not a number throws NumberFormatException, which is
                // caught, leaving the stored value and saving nothing.
                mPreviousPage = Integer.valueOf(params.getString("from_page", "0"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecord() {
        // Without a token the sync is skipped and the local record is shown as it stands.
        if (!mLoginToken.isEmpty()) {
            try {
                // Empty when nothing is pending or the local read fails; it is still sent as the
                // data parameter.
                String data = getNonSyncData();

                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("action", "sync"));
                parameters.add(new BasicNameValuePair("user_id", mLoginID));
                parameters.add(new BasicNameValuePair("user_token", mLoginToken));
                parameters.add(new BasicNameValuePair("data", data));

                // The callback runs when the service call finishes; each path through it, success,
                // failure or a parse exception, ends in getDBRecord.
                OnCallService service = new OnCallService(getActivity(), parameters, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String json, String message) {
                        if (success) {
                            MySQLDataSource dataSource = new MySQLDataSource(mActivity);
                            try {
                                dataSource.open();

                                JSONObject result = new JSONObject(json);
                                // The server's bookmark replaces the local one wholesale and is
                                // marked synced; an id of 0 routes to the updateBookmark overload
                                // that also takes the login id.
                                if (result.has("bookmark")) {
                                    JSONObject object = result.getJSONObject("bookmark");
                                    BookmarkObj obj = dataSource.getFavorite(mLoginID);
                                    obj.clearBookmark();
                                    obj.setBookmark(object.getString("bookmark_list"));
                                    obj.setUpdateDate(object.getString("last_update"));
                                    obj.setNonSync(0);
                                    if (obj.getId() == 0) {
                                        dataSource.updateBookmark(mLoginID, obj);
                                    } else {
                                        dataSource.updateBookmark(obj);
                                    }
                                }
                                // Each server record is matched to a local one by login id and its
                                // "record_dt" value, overwritten field by field and marked synced;
                                // gender comes from the login preference rather than the server.
                                if (result.has("record")) {
                                    JSONArray array = result.getJSONArray("record");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        String date = object.getString("record_dt");
                                        // The weight arrives as text; a non-numeric value throws
                                        // and the catch abandons the remaining records, though the
                                        // finally block still closes the database and continues.
                                        float weight = Float.parseFloat(object.getString("weight"));
                                        RecordObj obj = dataSource.getRecord(mLoginID, date);
                                        obj.setWeight(weight);
                                        obj.setIsKg(object.getInt("is_kg"));
                                        obj.syncSelection(object.getString("selection"));
                                        obj.setCreateDate(object.getString("create_dt"));
                                        obj.setUpdateDate(object.getString("update_dt"));
                                        obj.setRecordDate(object.getString("record_dt"));
                                        obj.setNonSync(0);
                                        obj.setGender(mLoginGender);
                                        // An id of 0 routes to the syncRecord overload that also
                                        // takes the login id; other records use the plain
                                        // overload.
                                        if (obj.getId() == 0) {
                                            dataSource.syncRecord(mLoginID, obj);
                                        } else {
                                            dataSource.syncRecord(obj);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Closing and continuing in finally means a parse failure midway
                                // still leads to the record being shown.
                                dataSource.close();

                                // continue flow
                                getDBRecord();
                            }
                        } else {
                            // continue flow
                            getDBRecord();
                        }
                    }
                });
                service.execute();
            } catch (Exception e) {
                e.printStackTrace();

                // continue flow
                getDBRecord();
            }
        } else {
            // continue flow
            getDBRecord();
        }
    }
    /**
     * Builds the sync payload by hand as JSON text from rows not yet synced. One bookmark and two
     * records give [{"bookmarks": [{...}], "records": [{...}, {...}]}]; records alone give
     * [{"records": [...]}]; nothing pending gives "".
     */
    private String getNonSyncData() {
        MySQLDataSource dataSource = new MySQLDataSource(mActivity);
        try {
            dataSource.open();

            List<BookmarkObj> listBookmark = dataSource.getNonSyncBookmark(mLoginID);
            List<RecordObj> listRecord = dataSource.getNonSyncRecord(mLoginID);

            String str = "";
            // bookmark
            for (BookmarkObj bookmark : listBookmark) {
                // Each pass assigns rather than appends, so the payload carries only the last
                // bookmark of the list.
                str = "\"bookmarks\": [" +
                        "{" +
                        "\"bookmark_list\": \"" + bookmark.getBookmark() + "\", " +
                        "\"last_update\": \"" + bookmark.getUpdateDate() + "\"" +
                        "}" +
                        "]";
            }

            String records = "";
            if (listRecord.size() > 0) {
                records += "\"records\": [";
                int count = 0;

                for (RecordObj record : listRecord) {
                    // The counter puts ", " before every record but the first.
                    if (count > 0) {
                        records += ", ";
                    }
                    // Every value, numbers included, is written as a quoted string, so a weight of
                    // 62.5 is sent as "62.5".
                    records += "{" +
                            "\"today_weight\": \"" + record.getWeight() + "\", " +
                            "\"is_kg\": \"" + record.getIsKg() + "\", " +
                            "\"food_selection\": \"" + record.getSelection() + "\", " +
                            "\"create_date\": \"" + record.getCreateDate() + "\", " +
                            "\"record_date\": \"" + record.getRecordDate() + "\", " +
                            "\"last_date\": \"" + record.getUpdateDate() + "\"" +
                            "}";
                    count++;
                }

                records += "]";
            }

            // join all
            String data = "";
            if (!str.isEmpty()) data += str;
            // The comma is added only when a bookmark part already exists, so records alone start
            // the object without a leading separator.
            if (!records.isEmpty()) data += (data.isEmpty() ? "" : ", ") + records;
            // Wraps the joined parts in one object inside an array; an empty join stays "".
            data = data.isEmpty() ? "" : "[{" + data + "}]";

            return data;
        } catch (Exception e) {
            e.printStackTrace();

            return "";
        } finally {
            dataSource.close();
        }
    }

    private void getDBRecord() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            // The shown dd-MM-yyyy text is re-keyed to yyyy-MM-dd for the lookup; unparseable text
            // throws, is caught and skips the analysis.
            Date date = mDMY.parse(mDateText.getText().toString());
            mObj = dataSource.getRecord(mLoginID, mYMD.format(date));

            // if offline
            if (!checkNetworkConnection()) {
                mContainer.setVisibility(View.INVISIBLE);
                mScroll.setVisibility(View.GONE);
                mMsg.setText(mActivity.getResources().getString(R.string.offline_analyze));
                mMsg.setVisibility(View.VISIBLE);
                return;
            }

            // An id of 0 or a record without food both show the no-analysis message.
            if (mObj.getId() == 0 || !mObj.foodInRecord()) {
                mContainer.setVisibility(View.INVISIBLE);
                mScroll.setVisibility(View.GONE);
                mMsg.setText(mActivity.getResources().getString(R.string.str_no_analyze));
                mMsg.setVisibility(View.VISIBLE);
                return;
            }

            // A stored weight of zero or less sends the user to page 2 with a "warning" parameter
            // instead of analysing; a null weight passes through to analyze.
            if (mObj.getWeight() != null && mObj.getWeight() <= 0F){
                mChange.pageParams("warning", "true");
                mChange.pageChange(2);
                return;
            }

            // Any gender other than 0, including the -1 default, is sent as 1.
            int gender = (mObj.getGender() == 0) ? 0 : 1;
            Float weight = mObj.getWeight();
            int isKg = mObj.getIsKg();
            String meal = mObj.getSelection();

            // analyze
            analyze(weight, isKg, gender, meal);

            // The scroll area is shown now, but the results container stays hidden until
            // initLayout runs in the analysis callback.
            mScroll.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            dataSource.close();

            // "en" in any letter case loads the English page; any other locale value loads the
            // other page, with the record's parameters appended.
            String page = mLocaleControl.equalsIgnoreCase("en") ? "/foodbank_hk/appView1.php" : "/foodbank_cn/appView1_cn.php";
            mWebview.loadUrl(getResources().getString(R.string.domain_url) + page + setWebParams());
        }
    }

    /**
     * Sends the record to the server's "analyse" action; on failure nothing changes on screen and
     * the results container stays hidden.
     */
    private void analyze(Float weight, int isKg, int gender, String selection) {
        try {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("action", "analyse"));
            parameters.add(new BasicNameValuePair("today_weight", String.valueOf(weight)));
            parameters.add(new BasicNameValuePair("is_kg", String.valueOf(isKg)));
            parameters.add(new BasicNameValuePair("sex", String.valueOf(gender)));
            parameters.add(new BasicNameValuePair("selection", selection));
            Log.d("check_select",selection);

            OnCallService service = new OnCallService(getActivity(), parameters, new OnCallService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String json, String message) {
                    if (status) {
                        try {
                            JSONObject response = new JSONObject(json);
                            // getJSONObject throws on a missing key, so the fields are set in
                            // order up to the first missing one and initLayout is not reached.
                            mCalcium = response.getJSONObject("calcium");
                            mMagnesium = response.getJSONObject("magnesium");
                            mPotassium = response.getJSONObject("potassium");
                            mFiber = response.getJSONObject("fiber");
                            mSodium = response.getJSONObject("sodium");
                            mCholesterol = response.getJSONObject("cholesterol");
                            initLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLayout() {
        // Resets the chart to calcium each time new results arrive.
        mItem = 1;
        mContainer.setVisibility(View.VISIBLE);
        // Brings the top of the scroll area back into view after a reload.
        mScroll.fullScroll(ScrollView.FOCUS_UP);
        // description
        try {
            // The advice line is picked from words inside the "audio" value, checked in order
            // "less", "more", then "over" for calcium only; a value with none of them keeps the
            // current text. A value containing both "less" and "more" picks the less advice.
            if (mCalcium.getString("audio").contains("less")) {
                mDetail1.setText(getResources().getString(R.string.str_calcium_advice_less));
            } else if (mCalcium.getString("audio").contains("more")) {
                mDetail1.setText(getResources().getString(R.string.str_calcium_advice_more));
            } else if (mCalcium.getString("audio").contains("over")) {
                mDetail1.setText(getResources().getString(R.string.str_calcium_advice_over));
            }
            if (mMagnesium.getString("audio").contains("less")) {
                mDetail2.setText(getResources().getString(R.string.str_magnesium_advice_less));
            } else if (mMagnesium.getString("audio").contains("more")) {
                mDetail2.setText(getResources().getString(R.string.str_magnesium_advice_more));
            }
            if (mPotassium.getString("audio").contains("less")) {
                mDetail3.setText(getResources().getString(R.string.str_potassium_advice_less));
            } else if (mPotassium.getString("audio").contains("more")) {
                mDetail3.setText(getResources().getString(R.string.str_potassium_advice_more));
            }
            if (mFiber.getString("audio").contains("less")) {
                mDetail4.setText(getResources().getString(R.string.str_fiber_advice_less));
            } else if (mFiber.getString("audio").contains("more")) {
                mDetail4.setText(getResources().getString(R.string.str_fiber_advice_more));
            }
            if (mSodium.getString("audio").contains("less")) {
                mDetail5.setText(getResources().getString(R.string.str_sodium_advice_less));
            } else if (mSodium.getString("audio").contains("more")) {
                mDetail5.setText(getResources().getString(R.string.str_sodium_advice_more));
            }
            if (mCholesterol.getString("audio").contains("less")) {
                mDetail6.setText(getResources().getString(R.string.str_cholesterol_advice_less));
            } else if (mCholesterol.getString("audio").contains("more")) {
                mDetail6.setText(getResources().getString(R.string.str_cholesterol_advice_more));
            }
        } catch (Exception e) {
            // One failure, such as a null field, skips the remaining rows, but the chart below is
            // still drawn.
            e.printStackTrace();
        }
        // pie chart
        showPieChart(mItem);
    }

    /**
     * Draws nutrient 1 to 6 as one coloured slice plus a grey remainder; any other number leaves
     * the reference null and the chart unchanged.
     */
    private void showPieChart(int item) {
        try {
            JSONObject ref = null;
            String title = "", text = "";
            int color;
            switch (item) {
                case 1:
                    ref = mCalcium;
                    title = getActivity().getResources().getString(R.string.str_elm_calcium);
                    // Calcium, magnesium and potassium share the first template, fiber uses the
                    // second, sodium and cholesterol the third.
                    text = getResources().getString(R.string.str_analyse_text1);
                    break;
                case 2:
                    ref = mMagnesium;
                    title = getActivity().getResources().getString(R.string.str_elm_magnesium);
                    text = getResources().getString(R.string.str_analyse_text1);
                    break;
                case 3:
                    ref = mPotassium;
                    title = getActivity().getResources().getString(R.string.str_elm_potassium);
                    text = getResources().getString(R.string.str_analyse_text1);
                    break;
                case 4:
                    ref = mFiber;
                    title = getActivity().getResources().getString(R.string.str_fiber);
                    text = getResources().getString(R.string.str_analyse_text2);
                    break;
                case 5:
                    ref = mSodium;
                    title = getActivity().getResources().getString(R.string.str_elm_sodium);
                    text = getResources().getString(R.string.str_analyse_text3);
                    break;
                case 6:
                    ref = mCholesterol;
                    title = getActivity().getResources().getString(R.string.str_elm_cholesterol);
                    text = getResources().getString(R.string.str_analyse_text3);
                    break;
            }
            if (ref != null) {
                String audio = ref.getString("audio");
                boolean over;
                // The first four nutrients are red unless the audio value contains "more"; sodium
                // and cholesterol are red unless it contains "less". So a potassium value
                // containing "less" is red, while a sodium value containing "less" is green.
                if (item >= 1 && item <= 4) {
                    over = !audio.contains("more");
                } else {
                    over = !audio.contains("less");
                }

                // set appropriate color for pie-slice
                color = over ? R.color.light_red : R.color.light_green;

                // set advice text
                text = text.replace("@@@", ref.getString("suggestion"));
                // Every "@@@" in the template is replaced by the server's "suggestion" text.
                mAdvice.setText(text);

                // calculate percentage
                int percent = Math.round(Float.parseFloat(ref.getString("percentage")));
                int remain = 100 - percent;

                // set percentage for n result
                mElement.setText(title + "\n" + percent + "%");

                // show pie chart
                mPieGraph.removeSlices();

                PieSlice slice = new PieSlice();
                slice.setColor(getResources().getColor(color));
                slice.setValue(percent);
                mPieGraph.addSlice(slice);
                // At 100 percent or more the remainder is zero or negative, so only the coloured
                // slice is drawn.
                if (remain > 0) {
                    PieSlice remain_slice = new PieSlice();
                    remain_slice.setColor(getResources().getColor(R.color.lighter_grey));
                    remain_slice.setValue(remain);
                    mPieGraph.addSlice(remain_slice);
                }

                // set inner pie chart
                mPieGraph.setInnerCircleRatio(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is the full audio URL; the host activity starts the player, so no result comes back
     * to this fragment.
     */
    private void playAudio(String path) {
        Intent intent = new Intent(getActivity(), AudioActivity.class);
        intent.putExtra("audio_path", path);
        getActivity().startActivity(intent);
    }

    /**
     * The where text is passed through as an SQL condition; null comes back when opening or
     * querying fails, and the database is closed either way.
     */
    private List<FoodObj> getFoodList(String where) {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            return dataSource.getFoodList(where, mLoginID, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            dataSource.close();
        }
    }

    /**
     * Builds the web page's query string from mObj's meal lists "a" to "f". full lists every item
     * of every meal in order as id@qty!, repeats included, so items 12 with qty 2 and 7 with qty 1
     * give "12@2!7@1!".
     */
    private String setWebParams() {
        List<RecordObj.FoodItem> items_1 = mObj.getMealList("a");
        List<RecordObj.FoodItem> items_2 = mObj.getMealList("b");
        List<RecordObj.FoodItem> items_3 = mObj.getMealList("c");
        List<RecordObj.FoodItem> items_4 = mObj.getMealList("d");
        List<RecordObj.FoodItem> items_5 = mObj.getMealList("e");
        List<RecordObj.FoodItem> items_6 = mObj.getMealList("f");

        String full = "";
        // Keeps each food id once, so the name lookup asks for it only once.
        List<String> food_id = new ArrayList<>();
        for (RecordObj.FoodItem item : items_1) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }
        for (RecordObj.FoodItem item : items_2) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }
        for (RecordObj.FoodItem item : items_3) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }
        for (RecordObj.FoodItem item : items_4) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }
        for (RecordObj.FoodItem item : items_5) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }
        for (RecordObj.FoodItem item : items_6) {
            if (!food_id.contains(item.id)) {
                food_id.add(item.id);
            }
            full += item.id + "@" + item.qty + "!";
        }

        // load food name
        String query = "";
        for (String id : food_id) {
            // sqlEscapeString quotes each id and escapes quotes inside it; ids 12 and 7 give "
            // t1.id = '12' OR t1.id = '7'".
            String quotedId = DatabaseUtils.sqlEscapeString(id);
            query += query.isEmpty() ? " t1.id = " + quotedId : " OR t1.id = " + quotedId;
        }
        List<FoodObj> list = getFoodList(query);

        String a = "";
        String b = "";
        String c = "";
        String d = "";
        String e = "";
        String f = "";
        // For each meal the names are joined with "!" in item order; an item listed twice adds its
        // name twice, and an id with no matching food adds nothing.
        for (RecordObj.FoodItem item : items_1) {
            for (FoodObj obj : list) {
                // Item ids are compared as text with the food's id, ignoring case.
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    a += obj.getName() + "!";
                }
            }
        }
        for (RecordObj.FoodItem item : items_2) {
            for (FoodObj obj : list) {
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    b += obj.getName() + "!";
                }
            }
        }
        for (RecordObj.FoodItem item : items_3) {
            for (FoodObj obj : list) {
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    c += obj.getName() + "!";
                }
            }
        }
        for (RecordObj.FoodItem item : items_4) {
            for (FoodObj obj : list) {
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    d += obj.getName() + "!";
                }
            }
        }
        for (RecordObj.FoodItem item : items_5) {
            for (FoodObj obj : list) {
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    e += obj.getName() + "!";
                }
            }
        }
        for (RecordObj.FoodItem item : items_6) {
            for (FoodObj obj : list) {
                if (item.id.equalsIgnoreCase(String.valueOf(obj.getId()))) {
                    f += obj.getName() + "!";
                }
            }
        }

        String params = "?tid=1029384756";

        params = params + "&isRequest=1";
        // Weight and unit flag are appended as they are; the text values below are encoded so
        // names with spaces, & or = stay inside their own parameter.
        params = params + "&weight=" + mObj.getWeight();
        params = params + "&weight_val=" + mObj.getIsKg();
        // A gender of 0 sends 女. Any other value sends 男. Text values are URL-encoded.
        params = params + "&gender=" + Uri.encode(mObj.getGender() == 0 ? "女" : "男");
        params = params + "&full=" + Uri.encode(full);
        params = params + "&a=" + Uri.encode(a);
        params = params + "&b=" + Uri.encode(b);
        params = params + "&c=" + Uri.encode(c);
        params = params + "&d=" + Uri.encode(d);
        params = params + "&e=" + Uri.encode(e);
        params = params + "&f=" + Uri.encode(f);

        return params;
    }

    /**
     * Returns true only with an active, connected network; no network or any exception, such as a
     * missing connectivity service, gives false.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else {
                // Throwing here routes the no-network case into the same catch as real failures.
                throw new Exception("No Network Connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
