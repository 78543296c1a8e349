/*
 * Food list for one category, narrowed by an optional name search and ordered by a chosen nutrient
 * sort. The category, name and from_page come from the fragment arguments when present and are
 * saved to "user_data"; otherwise they are read back from those preferences, as is the login ID.
 * onResume reloads the suggestion words and food rows from MySQLDataSource and rebuilds both
 * adapters. Searching or picking a sort sets mName or mOrder and goes through refreshListView,
 * which reloads the rows and hides the sort menu. Tapping a food passes its id to the host and
 * switches to page 3.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class Section1Fragment_detail extends Fragment {

    /**
     * Host callbacks for the panel buttons, assigned in onAttach.
     */
    private onPanelActionListener mListener;
    /**
     * Host callbacks for back navigation, page parameters and page switches, assigned in onAttach.
     */
    private onPageChangeListener mChange;

    /**
     * Kept in step with from_page in the preferences; when arguments are present but lack the key,
     * "1" is used.
     */
    private int mPreviousPage;
    /**
     * Category whose foods are listed; it is also passed to the suggestion query.
     */
    private String mCategory;

    private FoodAdapter mAdapter;
    /**
     * Rows handed to mAdapter; getFoodList refills this same list in place instead of replacing
     * it.
     */
    private List<FoodObj> mData;
    private String[] mTextList;

    /**
     * Name filter for the food query, set from the arguments, the preferences or the search box.
     */
    private String mName;
    /**
     * Sort code for the food query: a nutrient name with a _d or _a suffix set by a sort menu
     * item, or empty when no sort is chosen.
     */
    private String mOrder;
    /**
     * Login ID passed to the food query, "0" when none is stored.
     */
    private String mLoginID;

    private LinearLayout mSortMenu;
    private AutoCompleteTextView mSearchBox;
    private ListView mListView;

    private TextView mSortBtn;
    /**
     * The sort menu item now highlighted, null until a sort is first picked.
     */
    private TextView mSelectedSort;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextList = null;
        mData.clear();
        mData = null;
        mAdapter.clear();
        mAdapter = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyCustomActivity myActivity = (MyCustomActivity) getActivity();
        myActivity.changeSelected(1);

        mData = new ArrayList<>();
        // The sort is reset on each resume, while mName keeps its last value.
        mOrder = "";
        // Both loads must finish before the adapters are built, since getSuggestList replaces
        // mTextList and getFoodList fills mData.
        getSuggestList();
        getFoodList();

        // Arrays //
        ArrayAdapter<String> txtAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mTextList);
        mAdapter = new FoodAdapter(getActivity(), mData);

        mSearchBox.setAdapter(txtAdapter);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_section1_fragment_detail, container, false);

        ImageView mPanelLeft = (ImageView) view.findViewById(R.id.btn_panel_left);
        mPanelLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView mPanelRight = (ImageView) view.findViewById(R.id.btn_panel_right);
        mPanelRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout mBack = (RelativeLayout) view.findViewById(R.id.backBtn);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.backBtnClick();
            }
        });

        final ImageView searchBtn = (ImageView) view.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mName = mSearchBox.getText().toString();
                // A null view marks a search rather than a sort, so the current sort highlight is
                // left unchanged.
                refreshListView(null);
            }
        });

        mSearchBox = (AutoCompleteTextView) view.findViewById(R.id.search_box);
        mSearchBox.setThreshold(1);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        mSortMenu = (LinearLayout) view.findViewById(R.id.sort_menu);
        mSortBtn = (TextView) view.findViewById(R.id.btn_sort);
        mSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the dropdown of sort options; refreshListView hides it again after any
                // choice.
                if (mSortMenu.getVisibility() == View.VISIBLE)
                    mSortMenu.setVisibility(View.GONE);
                else
                    mSortMenu.setVisibility(View.VISIBLE);
            }
        });

        TextView sortAction1 = (TextView) view.findViewById(R.id.sortMenu_1);
        sortAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sort item pairs a nutrient with a direction suffix, and getFoodList passes
                // that code unchanged as the order argument.
                mOrder = "Calcium_d";
                refreshListView(v);
            }
        });

        TextView sortAction2 = (TextView) view.findViewById(R.id.sortMenu_2);
        sortAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Calcium_a";
                refreshListView(v);
            }
        });

        TextView sortAction3 = (TextView) view.findViewById(R.id.sortMenu_3);
        sortAction3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Magnesium_d";
                refreshListView(v);
            }
        });

        TextView sortAction4 = (TextView) view.findViewById(R.id.sortMenu_4);
        sortAction4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Magnesium_a";
                refreshListView(v);
            }
        });

        TextView sortAction5 = (TextView) view.findViewById(R.id.sortMenu_5);
        sortAction5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Potassium_d";
                refreshListView(v);
            }
        });

        TextView sortAction6 = (TextView) view.findViewById(R.id.sortMenu_6);
        sortAction6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Potassium_a";
                refreshListView(v);
            }
        });

        TextView sortAction7 = (TextView) view.findViewById(R.id.sortMenu_7);
        sortAction7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Sodium_d";
                refreshListView(v);
            }
        });

        TextView sortAction8 = (TextView) view.findViewById(R.id.sortMenu_8);
        sortAction8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = "Sodium_a";
                refreshListView(v);
            }
        });

        mListView = (ListView) view.findViewById(R.id.section1_food_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView rightArrow = (ImageView) view.findViewById(R.id.btn_arrow);
                // The tapped row and its arrow are recoloured at once so the tap shows before the
                // page changes.
                view.setBackgroundColor(getResources().getColor(R.color.lighter_green));
                rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_right2_on));

                ListAdapter mAdapter = (ListAdapter) parent.getAdapter();
                FoodObj data = (FoodObj) mAdapter.getItem(position);
                // Passes from_page "1" and the food's id as page parameters, then switches to page
                // 3.
                mChange.pageParams("from_page", "1");
                mChange.pageParams("food_id", String.valueOf(data.getId()));
                mChange.pageChange(3);
            }
        });

        return view;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Preferences are read first, then the arguments, so values given as arguments win and are
        // saved for later.
        getPreference();
        getParams();

        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the previous item to a white background with light_red text, inverts the colours of
     * the new one and puts a short label on the sort button. The label is picked by comparing the
     * item's displayed text with sorting_list1 to sorting_list8, so an item's text must match one
     * of those strings exactly or the generic str_sort_btn label is shown. For example, an item
     * showing sorting_list3 sets the button to sorting_short3.
     */
    public void highlightSortItem(TextView selected) {
        if (mSelectedSort != null) {
            mSelectedSort.setBackgroundColor(getResources().getColor(android.R.color.white));
            mSelectedSort.setTextColor(getResources().getColor(R.color.light_red));
        }

        if (selected.getText().equals(getResources().getString(R.string.sorting_list1))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short1));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list2))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short2));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list3))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short3));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list4))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short4));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list5))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short5));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list6))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short6));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list7))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short7));
        } else if (selected.getText().equals(getResources().getString(R.string.sorting_list8))) {
            mSortBtn.setText(getResources().getString(R.string.sorting_short8));
        } else {
            mSortBtn.setText(getResources().getString(R.string.str_sort_btn));
        }

        mSelectedSort = selected;
        mSelectedSort.setBackgroundColor(getResources().getColor(R.color.light_red));
        mSelectedSort.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * The adapter is cleared, mData is reloaded with the current name and order, and
     * notifyDataSetChanged redraws the list; the sort menu is hidden whether the call came from a
     * search or a sort.
     */
    public void refreshListView(View v) {
        mAdapter.clear();
        getFoodList();
        mAdapter.notifyDataSetChanged();
        if (v != null)
            highlightSortItem((TextView) v);
        mSortMenu.setVisibility(View.GONE);
    }

    private void getPreference() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE);
        // Defaults when a key is absent: loginID "0", from_page 0, and empty category and name.
        mLoginID = sharedPreferences.getString("loginID", "0");
        mPreviousPage = sharedPreferences.getInt("from_page", 0);
        mCategory = sharedPreferences.getString("food_category", "");
        mName = sharedPreferences.getString("food_name", "");
    }

    private void savePreference() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("from_page", mPreviousPage);
        editor.putString("food_category", mCategory);
        editor.putString("food_name", mName);
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A non-numeric from_page throws on this line, so category and name are not read
                // from the arguments and nothing is saved.
                mPreviousPage = Integer.valueOf(bundle.getString("from_page", "1"));
                mCategory = bundle.getString("food_category", "");
                mName = bundle.getString("food_name", "");
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSuggestList() {
        MySQLDataSource source = new MySQLDataSource(getActivity());
        try {
            source.open();
            // Suggestions are requested for the current mCategory.
            List<String> mData = source.getAutoTextList(mCategory);
            mTextList = new String[mData.size()];
            for (int i = 0; i < mData.size(); i++) {
                mTextList[i] = mData.get(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            source.close();
        }
    }

    private void getFoodList() {
        MySQLDataSource source = new MySQLDataSource(getActivity());
        try {
            source.open();
            // mData is cleared in place, not replaced, so the adapter built over it in onResume
            // keeps the same list.
            mData.clear();
            // All four filters are passed as they stand, including an empty name or order.
            List<FoodObj> tempList = source.getFoodList(mCategory, mName, mOrder, mLoginID);
            for (FoodObj item : tempList) {
                // Rows whose getIsDisabled() returns 1 are left out; any other value is listed.
                if (item.getIsDisabled() == 1)
                    continue;
                mData.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            source.close();
        }
    }
}
