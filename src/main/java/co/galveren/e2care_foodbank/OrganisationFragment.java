/*
 * Shows the organisation page and forwards taps on its left and right arrow images to the hosting
 * activity. The host must implement both onPanelActionListener and onPageChangeListener. onAttach
 * stores the host as both and throws otherwise, so the click handlers can call it without checks.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class OrganisationFragment extends Fragment {

    private onPanelActionListener mListener;
    private onPageChangeListener mChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_organisation, container, false);

        final ImageView btnLeft = (ImageView) layout.findViewById(R.id.btn_panel_left);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the host stored in onAttach; the fragment does not move panels itself.
                mListener.onLeftPanelClicked();
            }
        });

        final ImageView btnRight = (ImageView) layout.findViewById(R.id.btn_panel_right);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the left arrow, to the host's right-panel handler.
                mListener.onRightPanelClicked();
            }
        });

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throwing here stops attachment to a host that lacks either interface, instead of failing
        // later on the first tap.
        if(activity instanceof onPanelActionListener){
            mListener = (onPanelActionListener)activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        if(activity instanceof onPageChangeListener){
            mChange = (onPageChangeListener)activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
