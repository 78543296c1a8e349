/*
 * Food browsing screen that shows food groups as an expandable list, with their categories as
 * children, beside an auto-complete search box. Each onResume reloads the suggestion words, the
 * groups and every group's categories from MySQLDataSource and rebuilds both adapters. It then
 * restores the scroll and expansion state that onPause stored in the host MyCustomActivity's
 * mFoodExpandList. Picking a category or searching hands a food_category or food_name value to the
 * host through pageParams and switches to page 11. The host must implement both
 * onPanelActionListener and onPageChangeListener, which onAttach enforces; onAttach also
 * reconciles from_page between the fragment arguments and the "user_data" preferences.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class Section1Fragment extends Fragment {

    /**
     * Host callbacks for the left and right panel buttons, assigned in onAttach.
     */
    private onPanelActionListener mListener;
    /**
     * Host callbacks for back navigation, page parameters and page switches, assigned in onAttach.
     */
    private onPageChangeListener mChange;

    /**
     * Kept in step with the from_page value in the "user_data" preferences.
     */
    private int mPreviousPage;
    /**
     * Categories for each food group, keyed by the group's getName() value; ExpandAdapter receives
     * it together with mListHeader.
     */
    private HashMap<String, List<FoodObj>> mListChild;
    private List<FoodObj> mListHeader;
    /**
     * Suggestion strings for the search box's dropdown.
     */
    private String[] mTextList;

    private AutoCompleteTextView mSearchBox;
    private ExpandableListView mListView;

    /**
     * The containers are cleared and nulled here and recreated at the start of the next onResume.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextList = null;

        mListHeader.clear();
        mListHeader = null;

        mListChild.clear();
        mListChild = null;
        System.gc();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResume() {
        super.onResume();
        MyCustomActivity myActivity = (MyCustomActivity) getActivity();
        // Reports section 1 to the host as the selected section.
        myActivity.changeSelected(1);

        // Fresh containers on every resume; getListData replaces them when it succeeds.
        mTextList = new String[0];
        mListHeader = new ArrayList<>();
        mListChild = new HashMap<>();
        // If a database read throws, the fields keep the empty values set above or a partial load,
        // for example groups loaded while the category map is still empty.
        getListData();

        // Arrays //
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mTextList);
        ExpandAdapter expandAdapter = new ExpandAdapter(getActivity(),
                mListHeader, mListChild);

        try {
            mSearchBox.setAdapter(mAdapter);
            mListView.setAdapter(expandAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The state saved by onPause is kept on the activity, so it outlives this fragment's
            // view when that view is destroyed and created again.
            Bundle listState = myActivity.mFoodExpandList;
            if (listState != null) {
                Parcelable listViewState = listState.getParcelable("listState");
                // Expansion state is restored first, then the scroll. setSelectionFromTop puts the
                // saved first visible row at its saved pixel offset; for example position 4 with
                // offset -30 shows row 4 with 30 pixels cut off above the top.
                mListView.onRestoreInstanceState(listViewState);
                mListView.setSelectionFromTop(listState.getInt("listPosition"),
                        listState.getInt("itemPosition"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first on-screen row's top gives the partial scroll offset; on an empty list there is
        // no such row, so 0 is stored.
        View child = mListView.getChildAt(0);

        Parcelable savedState = mListView.onSaveInstanceState();
        int listPosition = mListView.getFirstVisiblePosition();
        int listTop = (child != null) ? child.getTop() : 0;

        Bundle listStates = new Bundle();
        listStates.putParcelable("listState", savedState);
        listStates.putInt("listPosition", listPosition);
        listStates.putInt("itemPosition", listTop);

        MyCustomActivity myActivity = (MyCustomActivity) getActivity();
        myActivity.mFoodExpandList = listStates;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_section1, container, false);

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
                // The typed text is passed on as food_name before page 11 opens.
                mChange.pageParams("food_name", mSearchBox.getText().toString());
                mChange.pageChange(11);
            }
        });

        mSearchBox = (AutoCompleteTextView) view.findViewById(R.id.search_box);
        // Suggestions appear after one typed character.
        mSearchBox.setThreshold(1);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the button's click handler, so both routes
                // navigate the same way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // Group List //
        mListView = (ExpandableListView) view.findViewById(R.id.item_list);
        // The default indicator is hidden; onGroupClick swaps the btn_down image in its place.
        mListView.setGroupIndicator(null);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                try {
                    ImageView btn = (ImageView) v.findViewById(R.id.btn_down);
                    ExpandAdapter adapter = (ExpandAdapter) parent.getExpandableListAdapter();
                    // ExpandAdapter's mSelected holds group positions as strings. A group already
                    // in it gets btn_down back, otherwise btn_down_on is shown.
                    if (adapter.mSelected.contains(String.valueOf(groupPosition))) {
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_down));
                    } else {
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_down_on));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets the list run its own expand or collapse after the icon
                // change.
                return false;
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                LinearLayout selected = (LinearLayout) v.findViewById(R.id.child_container);
                selected.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.group_food_child_on));

                ExpandableListAdapter mAdapter = parent.getExpandableListAdapter();
                // The category's name, not an id, is what is passed on as food_category.
                FoodObj item = (FoodObj) mAdapter.getChild(groupPosition, childPosition);
                mChange.pageParams("food_category", item.getName());

                mChange.pageChange(11);

                return false;
            }
        });

        return view;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Preferences are read first so that a from_page given in the arguments overrides them.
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

    private void getPreference() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE);
        mPreviousPage = sharedPreferences.getInt("from_page", 0);
    }

    private void savePreference() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("from_page", mPreviousPage);
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The argument is a string, "0" when missing; a non-numeric value throws, is
                // caught, and the preference is then not saved.
                mPreviousPage = Integer.valueOf(bundle.getString("from_page", "0"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getListData() {
        MySQLDataSource source = new MySQLDataSource(getActivity());
        try {
            source.open();
            // Called with an empty filter here, while the detail screen passes its category.
            List<String> mData = source.getAutoTextList("");
            mTextList = new String[mData.size()];
            for (int i = 0; i < mData.size(); i++) {
                mTextList[i] = mData.get(i);
            }

            mListHeader = source.getFoodGroup();
            HashMap<String, List<FoodObj>> tempList = new HashMap<>();
            List<FoodObj> categoryList;
            // One query runs per group; the results go into a new map that replaces mListChild
            // only after every group has loaded.
            for (FoodObj group : mListHeader) {
                categoryList = source.getFoodCategory(group.getName());
                tempList.put(group.getName(), categoryList);
            }
            mListChild = tempList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The source is closed whether or not a read throws.
            source.close();
        }
    }
}
