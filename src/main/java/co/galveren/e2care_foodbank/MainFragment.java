/*
 * Builds the home layout and wires its buttons to the host activity, which onAttach captures as
 * the two listeners. The panel and page buttons call back into the host, the terms button opens
 * PopupActivity, and the share button hands three localized strings to the host's shareApp.
 * onResume marks page 0 in the host's menu each time this page comes back to the front, including
 * after Back.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Home page (page 0): the two panel buttons, one button for each of the pages 1, 2, 4, 5, 6, 7
 * and 8, the terms of use popup and sharing the app.
 */
public class MainFragment extends Fragment {

    private onPanelActionListener mListener;
    private onPageChangeListener mChange;

    @Override
    public void onResume() {
        // After the super call the host is cast to MyCustomActivity, so any other host throws
        // ClassCastException here.
        super.onResume();
        ((MyCustomActivity) getActivity()).changeSelected(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ImageView btnLeft = (ImageView) view.findViewById(R.id.btn_panel_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach, which runs before onCreateView, so it is set by
                // the time a click arrives.
                mListener.onLeftPanelClicked();
            }
        });

        ImageView btnRight = (ImageView) view.findViewById(R.id.btn_panel_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        // Each call binds one layout button to a page index that MyCustomActivity.createPage turns
        // into a fragment.
        setPageButton(view, R.id.btn_page_1, 1);
        setPageButton(view, R.id.btn_page_2, 2);
        setPageButton(view, R.id.btn_page_4, 4);
        setPageButton(view, R.id.btn_page_5, 5);
        setPageButton(view, R.id.btn_page_6, 6);
        setPageButton(view, R.id.btn_page_7, 7);
        setPageButton(view, R.id.btn_page_8, 8);

        Button btnTerms = (Button) view.findViewById(R.id.btn_terms);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PopupActivity shows the string resource given as "title".
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                // The resource id is passed as an int extra, not the resolved text.
                intent.putExtra("title", R.string.main_terms_title);
                startActivity(intent);
            }
        });

        Button btnShare = (Button) view.findViewById(R.id.btn_share_app);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strings are resolved here in the current locale, and shareApp puts them into
                // an ACTION_SEND chooser.
                mChange.shareApp(getResources().getString(R.string.main_share_title),
                        getResources().getString(R.string.main_share_text),
                        getResources().getString(R.string.main_share_subject));
            }
        });

        return view;
    }

    private void setPageButton(View view, int buttonId, final int page) {
        Button button = (Button) view.findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo library opens to browse, not to pick a food's photo.
                if (page == 5)
                    mChange.pageParams("action", "");
                // pageChange puts the page on the back stack, so Back returns to this home page.
                mChange.pageChange(page);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement both listener interfaces.
        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        // Checked separately, so a host with only one of the two interfaces still fails here and
        // not at the first click.
        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }
}
